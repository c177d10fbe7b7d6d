/*
 * Receives a task's result as a Bundle, as MeasurementPeriodTask does when it finishes.
 */
package eu.alvavan.common.android.model.calculation;

import android.os.Bundle;

public abstract interface ResultCallback {

    void onResult(Bundle data);

}
