/*
 * Starts a new calculation for the correlation named by the "correlationId" extra and shows a
 * progress text while it runs. On success, the activity relaunches the package's launch activity
 * in a fresh task with the correlation id and a flag to show its details, then closes itself. On
 * failure, it stays open and shows the error text.
 */
package eu.alvavan.common.android.zonescan.correlation;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.ui.correlation.calculation.CorrelationCalculator;
import eu.alvavan.common.android.ui.pipe.LeakCalculationResult;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

/**
 * Correlates the two loggers of a correlation (extra "correlationId") again on request and then
 * returns to the map, which shows the new correlation in its details.
 */
public class ManualCorrelationActivity extends BaseActivity implements CorrelationCalculator.CalculationCallback {

    private CorrelationCalculator correlationCalculator;
    private TextView statusText;
    private Integer correlationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_correlation);
        statusText = findViewById(R.id.tvManualCorrelation);
        statusText.setText(R.string.Calculating_Result);

        // When the extra is missing, correlationId is null and that null is passed to the
        // calculator.
        correlationId = (Integer) getIntent().getSerializableExtra("correlationId");
        correlationCalculator = new CorrelationCalculator(this, this);
        correlationCalculator.startRecalculation(correlationId);
    }

    @Override
    protected void onDestroy() {
        // The calculator is released before the activity is torn down, so that it no longer holds
        // this activity as its callback.
        correlationCalculator.release();
        super.onDestroy();
    }

    @Override
    public void onResult(LeakCalculationResult result, int quality) {
        SignalCorrelation correlation = correlationCalculator.getSelectedCorrelation();
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            // Uses the id of the calculator's selected correlation when there is one, and
            // otherwise falls back to the id this activity received.
            intent.putExtra("correlationId", correlation != null ? correlation.getId() : correlationId);
            intent.putExtra("showDetailsFragment", true);
            // NEW_TASK together with CLEAR_TASK discards the existing task, so the launch activity
            // starts fresh and reads these extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // The activity finishes even when the package has no launch intent, and in that case
        // nothing else is started.
        finish();
    }

    @Override
    public void onError(LeakCalculationResult errorState, String errorString) {
        statusText.setText(getString(R.string.Calculation_Failed_Due_To) + " " + errorString);
    }
}
