/*
 * Shows a reprogram button and a deploy/finish/results button and passes clicks to the hosting
 * Activity through RetryActionListener. The setters must be called before onCreateView, because
 * labels, visibility and click handling are decided once there. The same deployed and finishMode
 * flags pick both the second button's label and which callback onClick invokes.
 */
package eu.alvavan.common.android.zonescan.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Set;

import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.zonescan.ZonescanResources;

/**
 * Displays buttons to select the next Fragment in the deployment process.
 */
public class RetryCommunicationFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Set in onAttach; a host that does not implement RetryActionListener makes attaching fail.
	 */
	private RetryActionListener listener;
	/**
	 * Logger numbers offered for reprogramming; the reprogram button only gets a listener when
	 * this holds at least one.
	 */
	private Set<Integer> loggerIds;
	private boolean finishMode;
	private boolean deployed;

	/**
	 * Defines the interface for the listener.
	 */
	public interface RetryActionListener {
		public void onReprogramLoggers(Set<Integer> loggerNumberCollection);

		public void onDeployLoggers();
		
		public void onViewResults();
		
		public void onFinish();
	}
	
	/**
	 * Set the way the finish button is labeled.
	 */
	public void setDeployed(boolean deployed) {
	    this.deployed = deployed;
	}

	/**
	 * Set the ids to reprogram.
	 */
	public void setLoggerIds(Set<Integer> loggerIds){
	    this.loggerIds = loggerIds;
	}
	
	/**
	 * Set the way the finish button is labeled.
	 */
	public void setFinishMode(boolean finishMode) {
	    this.finishMode = finishMode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View rootView = inflater.inflate(ZonescanResources.LayoutIds.fragment_retry_communication,
				container, false);
		
		setupButtons(rootView);

		return rootView;
	}

	private void setupButtons(View rootView) {
		Button reprogramButton = (Button) rootView.findViewById(ZonescanResources.IdRes.btReprogramLoggers);
		Button deployButton = (Button) rootView.findViewById(ZonescanResources.IdRes.btDeployLoggers);
		
		// With null or empty ids the button keeps the layout's visibility and has no click
		// listener.
		if (loggerIds != null && !loggerIds.isEmpty()) {
			reprogramButton.setVisibility(View.VISIBLE);			
			// The id count fills the Retry_loggers format, e.g. three ids give the text with 3.
			reprogramButton.setText(String.format(getResources().getString(ZonescanResources.StringIds.Retry_loggers),
					loggerIds.size()));
			reprogramButton.setOnClickListener(this);
		}

		// Label: not deployed gives Results, deployed with finishMode gives Finish, deployed alone
		// keeps Deploy_Loggers.
		deployButton.setText(getResources().getString(ZonescanResources.StringIds.Deploy_Loggers));
		if (deployed && finishMode) {
	        deployButton.setText(getResources().getString(ZonescanResources.StringIds.Finish));
		}
		if (!deployed)
            deployButton.setText(getResources().getString(ZonescanResources.StringIds.Results));

		deployButton.setOnClickListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (RetryActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ZonescanResources.IdRes.btReprogramLoggers) {
			listener.onReprogramLoggers(loggerIds);
		} else if (v.getId() == ZonescanResources.IdRes.btDeployLoggers) {
			// Same flag combinations as the labels: Finish calls onFinish, Deploy_Loggers calls
			// onDeployLoggers, Results calls onViewResults.
			if (this.deployed && this.finishMode) {
				listener.onFinish();
			} else if (this.deployed) {
				listener.onDeployLoggers();
			} else {
				listener.onViewResults();
			}
		} 
	}

}
