/*
 * Title-less dialog that asks for a pipe diameter in the small length unit of the current unit
 * system. On OK the text is read with a comma allowed as decimal mark. It is converted to
 * millimetres unless the system is metric, and handed to the listener before the dialog closes.
 * Empty or non-numeric input shows a toast and leaves the dialog open.
 */
package eu.alvavan.common.android.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.units.UnitSystem;

/***
 * Dialog for the user to enter a custom pipe diameter.
 */
public class PipeDiameterDialog  extends Dialog
        implements View.OnClickListener
{

    private DiameterListener listener;
    private Context context;

    public PipeDiameterDialog(Context context, DiameterListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background and shape show.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(UiResources.LayoutIds.new_pipedia_layout);
        TextView tvNewDia = findViewById(UiResources.UiIds.tvNewDia);
        // The prompt's placeholder gets the unit label, so the user types the number in that unit.
        tvNewDia.setText(String.format(
            this.context.getString(UiResources.StringIds.Enter_diameter), 
            UnitFormatter.getInstance().getSmallLengthUnit()));
        Button ok = (Button) findViewById(UiResources.UiIds.btn_ok);
        ok.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        // Only the OK button is registered with this listener.
        if (v.getId() == UiResources.UiIds.btn_ok) {
            EditText etDia = (EditText) findViewById(UiResources.UiIds.etNewDia);
            String text = etDia.getText().toString();
            // Whitespace-only input counts as empty. Example: "12,5" parses to 12.5.
            if (!text.trim().isEmpty()) {
                // A decimal comma is read as a point; input that is not a number, such as "12a",
                // is rejected.
                double value;
                try {
                    value = Double.parseDouble(text.replace(',', '.'));
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), UiResources.StringIds.Invalid_Pipe_Diameter, Toast.LENGTH_LONG).show();
                    return;
                }
                // With any non-metric system the number is taken as inches: 2 becomes 50.8 mm.
                if (UnitFormatter.getInstance().getUnitSystem() != UnitSystem.METRIC) {
                    // inches to millimetres
                    value = value * 25.4;
                }
                this.listener.onCustomPipeDiaSelected(value);
                // Dismissed only after the listener has received the value.
                dismiss();
            } else {
                Toast.makeText(getContext(), UiResources.StringIds.Invalid_Pipe_Diameter, Toast.LENGTH_LONG).show();
            }
        }
    }

    //listener to convey entered values.
    public interface DiameterListener {
        void onCustomPipeDiaSelected(double value);
    }

}
