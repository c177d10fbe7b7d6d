/*
 * Event carrying a level and a block number, both private and readable only through toString,
 * which prints them as "level= x blockNo=y".
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class LevelEvent extends EventObject {
    private int level;
    private int blockNo;

    public LevelEvent(Object source, int level, int blockNo) {
        super(source);
        this.level = level;
        this.blockNo = blockNo;
    }

    @Override
    public String toString() {
        return "level= " + level +" blockNo="  + blockNo;
    }
}
