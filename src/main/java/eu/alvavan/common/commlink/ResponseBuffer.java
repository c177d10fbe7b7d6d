/*
 * Collects received values in arrival order, boxing each int into a growing list.
 */
package eu.alvavan.common.commlink;

import java.util.ArrayList;

public class ResponseBuffer {

    private ArrayList<Integer> values = new ArrayList<>();

    public void addAll(int[] received) {
        for (int i = 0; i < received.length; i++)
            values.add(received[i]);
    }

}
