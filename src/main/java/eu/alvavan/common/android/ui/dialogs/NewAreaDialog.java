package eu.alvavan.common.android.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.util.PreferenceHelper;

/**
 * Dialog asking for the name of a new area.
 */
public class NewAreaDialog extends Dialog {
    private AreaNameListener listener;

    /**
     * Create a new area dialog.
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param listener The listener to call when the user clicks the OK button.
     */
    public NewAreaDialog(Context context, AreaNameListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(UiResources.StringIds.New_Area);
        setContentView(UiResources.LayoutIds.new_area_layout);
        Button btOk = (Button) findViewById(UiResources.UiIds.okBtn);
        Button btCancel = (Button) findViewById(UiResources.UiIds.cancelBtn);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The dialog closes after OK in every case, including a rejected name, so the user
            // must reopen it to retry.
            try {
                String newName = ((EditText) findViewById(UiResources.UiIds.nameText))
                        .getText().toString().trim();
                // Names that cannot be encoded as Latin-1 are rejected, and the listener is not
                // called for them.
                if (!PreferenceHelper.canEncodeLatin1(newName)) {
                    Toast.makeText(getContext(),
                            UiResources.StringIds.Invalid_area_name,
                            Toast.LENGTH_LONG).show();
                } else {
                    listener.onOk(newName);
                }
            } finally {
                dismiss();
            }
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Callback listener, fired when the user presses the OK button.
     */
    public interface AreaNameListener{
        /**
         * Callback fired when user clicks the OK button.
         */
        void onOk(String name);
    }
}
