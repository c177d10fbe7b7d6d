/*
 * Shows an info screen with a button that starts either the standard or the advanced
 * synchronization in the host activity. The version value passes from newInstance through the
 * fragment arguments into onCreate, and onClick reads it. The host activity must implement
 * SynchronizationListener.
 */
package eu.alvavan.common.android.ui.correlation.measurement;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.fragments.BaseFragment;

/**
 * Fragment showing information before a synchronization process is started. It
 * provides differing navigation based on the given fragment version parameter:
 * version 1 leads to the advanced synchronization, any other version to the standard one.
 */
public class SynchronizationInfoFragment extends BaseFragment implements OnClickListener {
	private SynchronizationListener listener;
	private int fragmentVersion;

	/**
	 * Optional resource ids for the title, heading and button text; while null, the layout's own
	 * texts are kept and showMessage is not called.
	 */
	private Integer titleRes;
	private Integer syncTitleRes;
	private Integer syncButtonRes;

	public interface SynchronizationListener {
		/**
		 * Called when the standard synchronization process is started.
		 */
		void onStandardSync();

		/**
		 * Called instead of onStandardSync when the fragment version is 1.
		 */
		void onAdvancedSync();
	}

	public static SynchronizationInfoFragment newInstance(final int fragmentVersion) {
		SynchronizationInfoFragment fragment = new SynchronizationInfoFragment();
		Bundle args = new Bundle();
		// This key has to match the one read in onCreate.
		args.putInt("fragmentVersion", fragmentVersion);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, the version stays 0, so the button starts the standard
		// synchronization.
		if (getArguments() != null) {
			fragmentVersion = getArguments().getInt("fragmentVersion");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		if (titleRes != null) {
			showMessage(titleRes);
		}
		View v = inflater.inflate(LayoutIds.fragment_synchronization_info, container, false);
		TextView syncTitle = (TextView) v.findViewById(UiIds.tvSyncInfoTitle);
		Button startSync = (Button) v.findViewById(UiIds.bStartSync);
		if (syncTitleRes != null) {
			syncTitle.setText(syncTitleRes);
		}
		if (syncButtonRes != null) {
			startSync.setText(syncButtonRes);
		}
		startSync.setOnClickListener(this);
		return v;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			listener = (SynchronizationListener) activity;
		} catch (ClassCastException e) {
			// A host that does not implement the interface fails here with a ClassCastException
			// naming the activity.
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps the fragment from holding the activity after it detaches.
		listener = null;
	}

	@Override
	public void onClick(final View v) {
		if (fragmentVersion == 1) {
			listener.onAdvancedSync();
		} else {
			listener.onStandardSync();
		}
	}

}
