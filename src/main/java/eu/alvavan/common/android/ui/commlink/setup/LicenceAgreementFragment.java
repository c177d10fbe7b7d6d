/*
 * Displays the licence text and a checkbox, and reports acceptance to the host activity's
 * AgreementListener only when the confirm button is pressed while the box is ticked; otherwise a
 * toast asks the user to accept. bindViews builds the text from nine string resources joined by
 * newlines. The host is cast in onAttach and released in onDetach.
 */
package eu.alvavan.common.android.ui.commlink.setup;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.StringIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.util.AppUtils;

/**
 * This fragment displays the license agreement and enables the user to agree to it.
 */
public class LicenceAgreementFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Stored because onClick reads its checked state at the moment of the tap, not when the box
	 * changes.
	 */
	private CheckBox agreementCheckBox;

	private AgreementListener listener;

	public interface AgreementListener {
		public void onAgreementAccepted();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		showMessage(AppUtils.getAppName(getActivity()));
		View v = inflater.inflate(LayoutIds.fragment_licence_agreement,
				container, false);
		bindViews(v);
		return v;
	}

	private void bindViews(View v) {
		Button bCheckAgreement = (Button) v
				.findViewById(UiIds.bCheckAgreement);
		bCheckAgreement.setOnClickListener(this);

		TextView tvLicenseContent = (TextView) v
				.findViewById(UiIds.tvLicenseContent);

		Resources res = getActivity().getResources();

		// The order of the resources is the reading order of the agreement; each part is separated
		// by a single newline, with no newline after the last part.
		tvLicenseContent.setText(res.getString(UiResources.StringIds.Agreement_0)
				+ "\n" + res.getString(UiResources.StringIds.Agreement_1) + "\n"
				+ res.getString(UiResources.StringIds.Agreement_2) + "\n"
				+ res.getString(UiResources.StringIds.Agreement_2a) + "\n"
				+ res.getString(UiResources.StringIds.Agreement_2b) + "\n"
				+ res.getString(UiResources.StringIds.Agreement_2c) + "\n"
				+ res.getString(UiResources.StringIds.Agreement_3) + "\n"
				+ res.getString(UiResources.StringIds.Agreement_3a) + "\n"
				+ res.getString(UiResources.StringIds.Agreement_3b));

		agreementCheckBox = (CheckBox) v.findViewById(UiIds.cbAgreementAccepted);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Throws at attach time if the host cannot receive the acceptance callback.
			listener = (AgreementListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == UiIds.bCheckAgreement) {
			// If the box is unticked, the listener is not called and the user stays on this screen
			// after the toast.
			if(agreementCheckBox.isChecked())
				listener.onAgreementAccepted();
			else
				showToast(getString(StringIds.Accept_Licence_Agreement));
		}


	}
}
