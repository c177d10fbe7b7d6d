/*
 * Shows an about dialog with the app name and version, plus an underlined text that opens the
 * third-party licenses. The licenses are read from the assets as XML and XSL, transformed to HTML
 * and rendered in a WebView inside an alert dialog. The OK button and the license text both route
 * through onClick, which tells them apart by view id.
 */
package eu.alvavan.common.android.ui.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AboutDialog extends Dialog implements View.OnClickListener {
	private Logger log = LoggerFactory.getLogger(getClass());
	private Context context;

	AboutDialog(Context context) {
		super(context);
		// Kept for the headline in populateViews and cleared in onStop; the other methods use
		// getContext() instead.
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}
		setContentView(UiResources.LayoutIds.dialog_about);
		populateViews();
	}

	/**
	 * Set texts for TextViews and connect onClick listeners for buttons.
	 */
	private void populateViews() {
		// show version of the app
		String headline = AppUtils.getAppName(context) + "  " + AppUtils.getAppVersionName(context);
		((TextView) findViewById(UiResources.UiIds.about_headline)).setText(headline);
		((Button) findViewById(UiResources.UiIds.about_ok)).setOnClickListener(this);

		// style 3rd party license
		TextView tvThirdParty = (TextView) findViewById(UiResources.UiIds.about_third_party);
		SpannableString ss = new SpannableString("Open Source Licenses");
		// Underlines characters 0 to 20, which covers the whole of the 20-character text.
		ss.setSpan(new UnderlineSpan(), 0, 20, 0);
		tvThirdParty.setText(ss);
		tvThirdParty.setTextColor(getContext().getResources().getColor(UiResources.ColorIds.colorAccent));
		tvThirdParty.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		// One listener serves both views; the view id decides between closing the dialog and
		// showing the licenses.
		if (view.getId() == UiResources.UiIds.about_ok) {
			dismiss();
		} else if (view.getId() == UiResources.UiIds.about_third_party) {
			showLicenses(getContext());
		}
	}

	/**
	 * Show all third party license information.
	 */
	private void showLicenses(Context ctx) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// The layout root must be a WebView. It is inflated with no parent because the alert
		// dialog takes it as its content view.
		WebView wv = (WebView)inflater.inflate(UiResources.LayoutIds.dialog_licenses, null);
		// The charset is given inside the MIME type. With a null encoding, the data is not treated
		// as base64.
		wv.loadData(loadLicensesHtml(), "text/html; charset=UTF-8", null);
		new AlertDialog.Builder(ctx, UiResources.StyleIds.Theme_AppCompat_Light_Dialog_Alert)
				.setTitle("Open Source Licenses")
				.setView(wv)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Load third party licenses from asset directory and apply xslt transformation.
	 * @return html string which can be rendered by a WebView
	 */
	private String loadLicensesHtml() {
		String xmlString = AppUtils.readAssetFile(getContext(),"license/dependency-license.xml");
		String xsltString = AppUtils.readAssetFile(getContext(), "license/license.xsl");
		return AppUtils.transformLicenseXml(xsltString, xmlString);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops the stored context once the dialog stops.
		context = null;
	}

}
