/*
 * Event for one frame of sound data, with its frame number and the count of remaining frames.
 * toString prints both counts and adds the data length only when the array is non-null.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class SoundFrameEvent extends EventObject {
    private int[] soundData;
    private int frameNo;
    private int remainingFrames;

    public SoundFrameEvent(Object source, int frameNo, int remainingFrames, int[] soundData) {
        super(source);
        this.soundData = soundData;
        this.frameNo = frameNo;
        this.remainingFrames = remainingFrames;
    }

    @Override
    public String toString() {
        String text = "frameNo= " + frameNo +" remainingFrames="  + remainingFrames;
        if (soundData != null) {
            text += " soundData size=" + soundData.length;
        }
        return text;
    }
}
