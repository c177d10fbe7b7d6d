/*
 * Orders the integer keys of a measurement map by the leak score of the measurement each key
 * points to. A measurement with no score sorts before any measurement that has one, and keys break
 * ties.
 */
package eu.alvavan.common.android.zonescan.comparators;

import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the keys of a measurement map by the leak score of their measurements, lowest first;
 * measurements without a leak score come first. Equal scores are ordered by key, so a sorted map
 * keeps every entry.
 */
public class LeakScoreComparator implements Comparator<Integer> {

    private final Map<Integer, ? extends SoundSignal2> measurements;

    public LeakScoreComparator(Map<Integer, ? extends SoundSignal2> measurements) {
        this.measurements = measurements;
    }

    @Override
    public int compare(Integer key1, Integer key2) {
        // Each key must be in the map, because a missing key gives null here and the getLeakScore
        // call then throws NullPointerException.
        Double score1 = measurements.get(key1).getLeakScore();
        Double score2 = measurements.get(key2).getLeakScore();
        int result;
        if (score1 == null) {
            result = score2 == null ? 0 : -1;
        } else {
            result = score2 == null ? 1 : score1.compareTo(score2);
        }
        // Breaking ties by key keeps the order total. For example, keys 3 and 7 with equal scores,
        // or with no score at all, compare as 3 before 7.
        return result != 0 ? result : key1.compareTo(key2);
    }
}
