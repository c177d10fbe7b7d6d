package eu.alvavan.common.commlink;

/**
 * One radio channel of a ChannelConfig: low and high bound, level and maximum level.
 */
public class ChannelSetting {
    private int low;
    private int high;
    private int level;
    private int maxLevel;

    public ChannelSetting(int low, int high, int level, int maxLevel) {
        set(low, high, level, maxLevel);
    }

    public void set(int low, int high, int level, int maxLevel) {
        this.low = low;
        this.high = high;
        this.level = level;
        this.maxLevel = maxLevel;
    }

    public int getLow() {
        return low;
    }

    public int getHigh() {
        return high;
    }

    public int getLevel() {
        return level;
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
