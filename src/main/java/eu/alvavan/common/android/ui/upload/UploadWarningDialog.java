/*
 * Shows the warnings as one alert message, one warning per line, with a single OK button, and
 * keeps the list across recreation through the saved instance state.
 */
package eu.alvavan.common.android.ui.upload;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import eu.alvavan.common.android.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the lines of the server's warning reply to an upload.
 */
public class UploadWarningDialog extends DialogFragment {

    private static final String KEY_WARNINGS = "warnings";

    /**
     * Empty by default, so a dialog shown without setWarnings has no message text.
     */
    private List<String> warnings = new ArrayList<>();

    public void setWarnings(List<String> warnings) {
        // Copies the list, so later changes by the caller do not reach the dialog; it must be
        // called before the dialog is shown, because onCreateDialog reads the field.
        this.warnings = new ArrayList<>(warnings);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved because a recreated fragment loses its fields; the saved list lets it show the
        // same lines again.
        outState.putStringArrayList(KEY_WARNINGS, new ArrayList<>(warnings));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getStringArrayList(KEY_WARNINGS) != null) {
            // A saved list replaces the field; a first creation uses what setWarnings gave.
            warnings = savedInstanceState.getStringArrayList(KEY_WARNINGS);
        }
        // OK has a null listener, so it only dismisses; String.join puts each warning on its own
        // line.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Alvavan_cloud_upload)
                .setIcon(R.drawable.status_warning)
                .setMessage(String.join("\n", warnings))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
