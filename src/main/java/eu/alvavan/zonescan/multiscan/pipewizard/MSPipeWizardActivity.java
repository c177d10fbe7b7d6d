/*
 * MultiScan pipe wizard. Once the wizard is finished it returns to a new navigation activity;
 * before that, each result only shows a saved toast.
 */
package eu.alvavan.zonescan.multiscan.pipewizard;

import android.content.Intent;

import eu.alvavan.common.android.ui.pipe.LeakCalculationResult;
import eu.alvavan.common.android.ui.pipe.PipeWizardActivity;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;
import eu.alvavan.zonescan.multiscan.R;

/**
 * MultiScan pipe wizard
 */
public class MSPipeWizardActivity extends PipeWizardActivity {
    @Override
    public void onResult(LeakCalculationResult result, int position) {
        if (finished) {
            // buildResultIntent itself starts the navigation activity and finishes this one.
            buildResultIntent();
        } else {
            showToast(getResources().getString(R.string.Pipe_Data_Saved));
        }
    }

    @Override
    protected Intent buildResultIntent() {
        Intent intent = super.buildResultIntent();
        // start default navigation activity
        intent.setClass(this, MSNavigationActivity.class);
        startActivity(intent);

        // animate activity transition and finish toolbar activity
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        finish();
        return intent;
    }
}
