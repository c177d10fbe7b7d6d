/*
 * Defines progress callbacks for calculation tasks. AbstractProgressListener is a base that stores
 * max and progress, ignores start, message and finish, and turns the stored values into a
 * percentage.
 */
package eu.alvavan.common.android.model.calculation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ProgressListener {

    void start();

    void setMessage(String message);

    void finish();

    void setMax(int max);

    void setProgress(int progress);

    class AbstractProgressListener implements ProgressListener {

        protected Logger log = LoggerFactory.getLogger(getClass());
        private int progress;
        /**
         * Until setMax is called, the maximum is so large that percentText gives 0%.
         */
        private int max = Integer.MAX_VALUE;

        @Override
        public void start() {
            // no implementation
        }

        @Override public void setMessage(String message) {
            // no implementation
        }

        @Override
        public void finish() {
            // no implementation
        }

        @Override
        public void setMax(int max) {
            this.max = max;
        }

        @Override
        public void setProgress(int progress) {
            this.progress = progress;
        }

        protected String percentText() {
            if (max == 0) return "0%";
            // Adds 1 to treat progress as a zero-based index and uses integer division. Example:
            // progress 4 with max 10 gives 50%, and progress 0 gives 10%.
            return Integer.toString((progress+1) * 100 / max) + "%";
        }
    }

}
