/*
 * Base support-library fragment that logs every lifecycle callback through an SLF4J logger named
 * after the runtime subclass. It also offers helpers that reach the host activity: action-bar
 * messages when the host is a BaseActivity, the support action bar of an AppCompatActivity,
 * toasts, and a progress dialog. The progress dialog is a TutorialDialog with this fragment as its
 * listener and is built on the UI thread. It is kept in progressDialog, so showing a new one
 * dismisses the old one, and the finish and skip callbacks close it.
 */
package eu.alvavan.common.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.ui.dialogs.TutorialDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFragment extends Fragment implements TutorialDialog.TutorialListener {
    /**
     * Holds the latest dialog shown; it is replaced on each show and dismissed by onFinished and
     * onSkipped.
     */
    protected TutorialDialog progressDialog;
    /**
     * getClass() returns the runtime subclass, so a ContactDeviceFragment logs under its own class
     * name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    public BaseFragment() {
    }

    /**
     * Each lifecycle override calls super first and then logs, so the log line appears only after
     * the framework step has run.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.logger.info("onAttach of " + this.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.logger.info("onCreate of " + this.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment's default onCreateView returns no view, so subclasses that need a layout
        // inflate their own.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        this.logger.info("onCreateView of " + this.toString());
        return result;
    }

    /**
     * Resolves the string resource and sends it through the String overload, which sets the action
     * bar title.
     */
    protected void showMessage(int stringId) {
        this.showMessage(this.getString(stringId));
    }

    protected void showMessage(String message) {
        // On a host that is not a BaseActivity the message is dropped without notice.
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity)this.getActivity()).setActionBarTitle(message);
        }

    }

    protected void showMessage(int textResource, int logoResource) {
        // Passes both resource ids to the host, which builds a custom action bar view from them.
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity)this.getActivity()).setCustomActionBarView(textResource, logoResource);
        }

    }

    protected boolean isHostConnected() {
        // Gives the host's tutorial-shown flag, and false for any other host or when detached,
        // because instanceof is false for null.
        return this.getActivity() instanceof BaseActivity ? ((BaseActivity)this.getActivity()).isTutorialShown() : false;
    }

    /**
     * Gives null both for a host that is not an AppCompatActivity and for one without a support
     * action bar, so callers must check.
     */
    protected ActionBar getSupportActionBarSafe() {
        if (this.getActivity() instanceof AppCompatActivity) {
            ActionBar actionbar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();
            if (actionbar != null) {
                return actionbar;
            }
        }

        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.logger.info("onActivityCreated of " + this.toString() + " called on " + this.getActivityDescription());
    }

    @Override
    public void onStart() {
        super.onStart();
        this.logger.info("onStart of " + this.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        this.logger.info("onResume of " + this.toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        this.logger.info("onPause of " + this.toString());
    }

    @Override
    public void onStop() {
        super.onStop();
        this.logger.info("onStop of " + this.toString());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.logger.info("onSaveInstanceState of " + this.toString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.logger.info("onDestroyView of " + this.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.logger.info("onDestroy of " + this.toString());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.logger.info("onDetach of " + this.toString());
    }

    private String getActivityDescription() {
        // Wraps the activity's text in brackets for the log, or gives an empty string when
        // detached.
        return this.getActivity() != null?"[ " + this.getActivity().toString() + " ]":"";
    }

    public void showProgressDialog(String title, String message, boolean cancelable) {
        // Arguments are copied into final locals for the lambda; when detached nothing happens,
        // and otherwise the dialog is built on the UI thread, so callers may be on any thread.
        final Context ctx = this.getActivity();
        final String msg = message;
        final boolean cancel = cancelable;
        final String ti = title;
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(() -> BaseFragment.this.showProgressDialogOnUiThread(ti, ctx, cancel, msg));
        }

    }

    private void showProgressDialogOnUiThread(String title, Context ctx, boolean cancel, String msg) {
        // Checked again on the UI thread because the fragment may have been detached between
        // posting and running.
        if (!this.isDetached()) {
            // Closes the earlier dialog so only one stays on screen.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }

            this.progressDialog = new TutorialDialog(title, ctx, this);
            this.progressDialog.setCancelable(cancel);
            this.progressDialog.setExtraText(msg);
            this.progressDialog.show();
        }

    }

    public void showProgressDialog(String messageHeader, String message) {
        // Defaults to a cancelable dialog.
        this.showProgressDialog(messageHeader, message, true);
    }

    public void showProgressMessage(String title) {
        // Shows only a title, with empty extra text, and the dialog can be cancelled.
        this.showProgressDialog(title, "", true);
    }

    public void showToast(String message) {
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.getActivity(), message, 0).show();
    }

    public void showToast(int messageId) {
        Toast.makeText(this.getActivity(), messageId, 0).show();
    }

    @Override
    public void onFinished(String title) {
        // Both tutorial callbacks close the current dialog whatever title they carry.
        this.progressDialog.dismiss();
    }

    @Override
    public void onSkipped(String title) {
        this.progressDialog.dismiss();
    }
}
