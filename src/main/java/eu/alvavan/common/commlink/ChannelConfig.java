/*
 * Holds five channel settings plus a trigger level and turns them into a 31-value array, one value
 * per byte. The copy constructor builds new ChannelSetting objects, so a copy shares none of them
 * with its source. isDefaultConfig recognises the levels and trigger level that the no-argument
 * constructor sets.
 */
package eu.alvavan.common.commlink;

public class ChannelConfig {

    /**
     * Fixed at five entries; setChannel ignores and getChannel rejects any index outside 0 to 4.
     */
    ChannelSetting[] channels = new ChannelSetting[5];
    int triggerLevel;

    public ChannelConfig() {
        for (int i = 0; i < 5; i++) {
            channels[i] = new ChannelSetting(3000, 3000, 255, 255);
        }
        // Channel 0 gets different defaults from the other four; isDefaultConfig checks only the
        // levels of these, plus the trigger level.
        channels[0].set(0x474, 0x47E, 5, 255);
        triggerLevel = 30;
    }

    public ChannelConfig(ChannelConfig config) {
        for (int i = 0; i < 5; i++) {
            channels[i] = new ChannelSetting(config.channels[i].getLow(), config.channels[i].getHigh(), config.channels[i].getLevel(), config.channels[i].getMaxLevel());
        }
        triggerLevel = config.triggerLevel;
    }

    public boolean isDefaultConfig() {
        if (triggerLevel != 30) {
            return false;
        }
        for (int i = 1; i < 5; i++) {
            if (channels[i].getLevel() != 255) {
                return false;
            }
        }
        return channels[0].getLevel() == 5;

    }

    public void setChannel(int no, int startL, int startH, int endL, int endH) {
        if (no < 0 || no >= 5) {
            return;
        }
        channels[no].set(startL, startH, endL, endH);
    }

    public void setTriggerLevel(int triggerLevel) {
        this.triggerLevel = triggerLevel;
    }

    public ChannelSetting getChannel(int no) {
        if (no < 0 || no >= 5) {
            return null;
        }
        return channels[no];
    }

    public int[] toBytes() {
        int[] bytes = new int[31];
        for (int i = 0; i < 5; i++) {
            // Each channel takes six values: low times four, split into low then high byte; the
            // same for high; then level and max level. For example, low 3000 becomes 12000, stored
            // as 224 and 46.
            int x = channels[i].getLow() *4;
            bytes[i*6] = x%256;
            bytes[i*6 +1] = x/256;
            x = channels[i].getHigh() *4;
            bytes[i*6 +2] = x%256;
            bytes[i*6 +3] = x/256;
            bytes[i*6 +4] = channels[i].getLevel();
            bytes[i*6 +5] = channels[i].getMaxLevel();
        }
        // The trigger level fills index 30, the slot after five channels of six values each.
        bytes[bytes.length-1] = triggerLevel;
        return bytes;
    }
}
