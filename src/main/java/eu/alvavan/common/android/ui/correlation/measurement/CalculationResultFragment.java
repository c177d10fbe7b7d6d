/*
 * Shows a progress view, runs a leak score calculation over the selected project's measurement
 * dates, and then switches to a finished view with an action button. The host activity must
 * implement CalculationResultListener, and the button's target depends on the final state. The
 * calculation starts in onActivityCreated, after onCreateView has cached the views. Progress
 * percentages come from the task's progress listener. Success or failure arrives through the
 * selection model's onStatusChanged and onNameChanged, and the fragment listens for these only
 * while its view exists. Both outcomes end in showState, which records the state used by onClick.
 */
package eu.alvavan.common.android.ui.correlation.measurement;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.alvavan.common.android.model.calculation.CalculationTask;
import eu.alvavan.common.android.model.calculation.LeakScoreCalculationTask;
import eu.alvavan.common.android.model.calculation.ProgressListener;
import eu.alvavan.common.android.model.selection.SelectionListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.StringIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.ui.pipe.LeakCalculationResult;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.util.AppUtils.ScanMode;

import java.util.Date;

/**
 * Fragment showing the progress and the outcome of a calculation for the measurements of the selected project.
 */
public class CalculationResultFragment extends BaseFragment implements OnClickListener, SelectionListener {
	/**
	 * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
	 * attached.
	 */
	private CalculationResultListener listener;

	private RelativeLayout finishedLayout;
	private ImageView failedIcon;
	private ImageView successIcon;
	private ProgressBar progressBar;
	private TextView statusText;
	private TextView progressText;
	/**
	 * Stays null until showState runs, and onClick ignores the button while it is null.
	 */
	private LeakCalculationResult state;
	private Button actionButton;
	/**
	 * Cached after the first lookup, so a later startCalculation reuses the same dates instead of
	 * querying the repository again.
	 */
	private Date[] measurementDates;

	public interface CalculationResultListener {
		/**
		 * Called when the user wants to see the result of a successful calculation.
		 */
		void onCalculationSucceeded();
		
		/**
		 * Called when the user wants to go back after a failed calculation.
		 */
		void onCalculationFailedBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showMessage(StringIds.Calculating_Result);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutIds.fragment_result_info, container, false);
		finishedLayout = (RelativeLayout) v.findViewById(UiIds.rlCalcFinished);
		failedIcon = (ImageView) v.findViewById(UiIds.ivCalcFailed);
		successIcon = (ImageView) v.findViewById(UiIds.ivCalcSuccess);
		statusText = (TextView) v.findViewById(UiIds.tvCalcStatus);
		progressBar = (ProgressBar) v.findViewById(UiIds.pbCalcProgress);
		progressText = (TextView) v.findViewById(UiIds.tvPCalcProgress);
		actionButton = (Button) v.findViewById(UiIds.bCalcFinished);
		actionButton.setOnClickListener(this);
		// Registration is tied to the view's lifetime and undone in onDestroyView, so selection
		// callbacks that call showState always find inflated views.
		SelectionModel.getInstance().addSelectionListener(this);
		return v;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here with a ClassCastException
			// naming the activity.
			listener = (CalculationResultListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Calling this after onCreateView matters because the branch with no dates calls showState
		// immediately, which needs the views.
		startCalculation();
	}

	private void startCalculation() {
		int pid = SelectionModel.getInstance().getProjectId();
		// Only a null cache triggers a repository lookup; if the repository also returns null, the
		// else branch below handles it.
		measurementDates = measurementDates == null ? SelectionModel.getInstance().getProjectRepository()
				.getDates(pid, true) : measurementDates;
		if (measurementDates != null) {
			// Leak scores are skipped for every app except ZONESCAN_SMART, and the task is limited
			// to the currently selected area.
			CalculationTask task = (CalculationTask) new LeakScoreCalculationTask(pid, getActivity(), true)
					.setAreaId(SelectionModel.getInstance().getAreaId())
					.setSkipLeakScores(!AppUtils.matchesAppName(getActivity(), ScanMode.ZONESCAN_SMART))
					.setUseMeasurementTime(true);
			task.setProgressListener(new ProgressListener.AbstractProgressListener() {

				@Override
				public void setProgress(final int percent) {
					super.setProgress(percent);
					final String text = percentText();
					// The text is built on the calling thread, while the view update is posted to
					// the main looper, because Android views may only be changed on the main
					// thread.
					Handler mainHandler = new Handler(Looper.getMainLooper());

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							showProgressText(text);
						}
					});
				}

				private void showProgressText(String text) {
					CalculationResultFragment.this.progressText.setText(text);
				}

				@Override
				public void setMessage(String msg) {
					statusText.setText(msg);
				}
			}).execute(measurementDates);
		} else {
			Toast.makeText(getActivity(), UiResources.StringIds.No_measurements_to_calculate, Toast.LENGTH_SHORT)
					.show();
			// With no measurements, the calculation is treated as a success with an empty error,
			// so the button leads on to the result screen.
			showState(LeakCalculationResult.CALCULATION_SUCCESS, "");
		}
	}

	@Override
	public void onClick(final View v) {
		// Only the finish button counts, and only once a state has been set.
		if (v.getId() == UiIds.bCalcFinished && state != null) {
			switch (state) {
				case CALCULATION_FAILED :
					listener.onCalculationFailedBack();
					break;
				case CALCULATION_SUCCESS :
					listener.onCalculationSucceeded();
					break;
				// Any other result state leaves the button without effect.
				default :
					break;
			}
		}
	}

	/**
	 * Shows the state of the current leak find using the views.
	 * 
	 * @param result
	 *            the current leak find result state
	 * @param error
	 *            the error message to show, if a CALCULATION_FAILED is given
	 *            via result
	 */
	private void showState(final LeakCalculationResult result, final String error) {
		this.state = result;
		finishedLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		// Every result except CALCULATION_FAILED gets the success layout.
		if (result != LeakCalculationResult.CALCULATION_FAILED) {
			actionButton.setText(StringIds.show_result);
			statusText.setText(getResources().getString(StringIds.Calculation_Finished));
			successIcon.setVisibility(View.VISIBLE);
		} else {
			actionButton.setText(StringIds.Back_To_Menu);
			// The failure text is the localized prefix, a newline, then the error string; an empty
			// error leaves only the prefix and newline.
			statusText.setText(getResources().getString(StringIds.Calculation_Failed_Due_To).concat("\n")
					.concat(error));
			failedIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStatusChanged(final int correlationId) {
		// The selection model reports a finished calculation through this callback, which is
		// always shown as a success.
		showState(LeakCalculationResult.CALCULATION_SUCCESS, "");
	}

	@Override
	public void onNameChanged(final int correlationId, final String name) {
		// The name argument carries the error text that is shown under the failure message.
		showState(LeakCalculationResult.CALCULATION_FAILED, name);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters what onCreateView registered, so callbacks stop once the views are gone.
		SelectionModel.getInstance().removeSelectionListener(this);
	}

	@Override
	public void onCounterChanged(final int correlationId, final int counter) {
		// not needed in this context
	}

	@Override
	public void onValueChanged(final int correlationId, final int akusId, final Double dataSetId) {
		// not needed in this context
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

}
