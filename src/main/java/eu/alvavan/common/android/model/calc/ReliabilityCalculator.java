package eu.alvavan.common.android.model.calc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>ReliabilityCalculator</b>
 * <p>
 * Component that calculates a reliability score.
 * </p>
 */
public class ReliabilityCalculator {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Calculates the reliability score.
     *
     * @param completedCorrelations The number of completed correlations.
     * @param completedListenings   The number of completed listenings.
     * @param receivePoints         The number of receive points.
     * @param serialNumber          The serial number used to pick the attenuation.
     * @return The reliability score.
     * @throws IllegalArgumentException if one of the counts is less than zero.
     */
    public double estimateScore(int completedCorrelations, int completedListenings, long receivePoints, int serialNumber) {
        log.info("Count of completed correlations {}, completed listenings {}, and receive points {}",completedCorrelations,completedListenings,receivePoints);
        if (completedListenings < 0 || completedCorrelations < 0 || receivePoints < 0) {
            throw new IllegalArgumentException("completed correlations or listenings or receive points cannot be negative.");
        }
        // Starts at 5.2 and subtracts per-item weights, for example 100 correlations, 50
        // listenings and 1,000,000 points on a series-six unit: 5.2 - (0.1625 + 0.013 + 0.845) =
        // 4.1795. The score can go negative.
        return 5.2 - (
                completedCorrelations * (13e-4 * 1.25)
                        + completedListenings * (2e-4 * 1.3)
                        + receivePoints * getAttenuation(serialNumber)
        );
    }

    public double getAttenuation(int serialNumber){
        // Series-six serials use the higher per-point attenuation.
        return this.isSeriesSix(serialNumber) ? 8.450000000000001e-07 : 0.00000045500000;
    }

    /**
     * True when the sixth digit from the right is 6, e.g. 612345 or 1612345; serials shorter than
     * six digits, including negatives like -12345, give false.
     */
    private boolean isSeriesSix(int serialNumber) {
        String digitsMax6 = serialNumber + "";
        if(digitsMax6.length()<6){
            return false;
        }
        return digitsMax6.charAt(digitsMax6.length()-6) == '6';
    }



}
