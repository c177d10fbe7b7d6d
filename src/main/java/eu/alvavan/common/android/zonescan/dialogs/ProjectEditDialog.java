/*
 * Edits the name, operating type and HiScan flag of a new or existing project, then hands them to
 * a ProjectEditListener when OK is pressed. The constructor copies the project's name and type.
 * setReadOnly has to be called before the dialog is created to take effect. onCreate builds the
 * spinner from the operating types the running app allows, selects the current type and shows its
 * description text, and onItemSelected keeps that text up to date. OK rejects names that are not
 * Latin-1 and keeps the dialog open for them; otherwise it reads the type from the spinner, calls
 * the listener and closes.
 */
package eu.alvavan.common.android.zonescan.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.project.Project2;

import java.util.ArrayList;
import java.util.List;

class ProjectEditDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    public interface ProjectEditListener {
        void onOk(String name, OperatingType operatingType, String originalName, boolean hiscan);
    }

    private int titleResId;
    private ProjectEditListener listener;
    private EditText nameEdit;
    /**
     * Default for a new project, replaced by the project's own type when editing.
     */
    private OperatingType operatingType = OperatingType.LIFT_AND_SHIFT;
    private ArrayAdapter<OperatingTypeItem> typeAdapter;
    private Spinner typeSpinner;
    /**
     * Stays empty for a new project. It is passed back to the listener so an edit can find the
     * project under its old name.
     */
    private String originalName = "";
    private TextView detailsText;
    private boolean readOnly;
    private Project2 project;
    private CheckBox hiScanCheckBox;

    ProjectEditDialog(Context context, Project2 project, int titleResId, ProjectEditListener listener) {
        super(context);

        this.titleResId = titleResId;
        this.listener = listener;
        if(project != null) {
            this.project = project;
            this.originalName = project.getName();
            this.operatingType = project.getOperatingType();
        }
    }

    /**
     * readOnly is only read in onCreate, so it must be set before the dialog is first shown.
     */
    ProjectEditDialog setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(titleResId);
        setContentView(ZonescanResources.LayoutIds.new_project_layout);

        nameEdit = (EditText) findViewById(ZonescanResources.IdRes.nameText);
        nameEdit.setText(originalName);

        final Button okBtn = (Button) findViewById(ZonescanResources.IdRes.okBtn);
        final Button cancelBtn = (Button)findViewById(ZonescanResources.IdRes.cancelBtn);

        detailsText = ((TextView) findViewById(ZonescanResources.IdRes.operatingTypeDetails));
        typeSpinner = (Spinner) findViewById(ZonescanResources.IdRes.operatingTypeSpinner);
        // The app-mode check further down also keeps readOnly in effect for the spinner.
        typeSpinner.setEnabled(!readOnly);

        hiScanCheckBox = (CheckBox) findViewById(ZonescanResources.IdRes.cbHiScan);
        boolean is21ProApp = AppUtils.matchesAppName(getContext(), AppUtils.ScanMode.ZONESCAN_SMART);
        // The HiScan box is visible only in the ZONESCAN_SMART app. When hidden, its checked state
        // is still passed to the listener.
        hiScanCheckBox.setVisibility(is21ProApp ? View.VISIBLE : View.GONE);

        List<OperatingTypeItem> items = new ArrayList<>();
        items.add(new OperatingTypeItem(OperatingType.LIFT_AND_SHIFT, getContext().getString(ZonescanResources.StringIds.Lift_and_Shift)));
        // Drive-by is offered only in the ZONESCAN_SMART and MULTISCAN apps; other apps get a
        // single Lift and Shift entry.
        if (AppUtils.matchesAppName(getContext(), AppUtils.ScanMode.ZONESCAN_SMART, AppUtils.ScanMode.MULTISCAN)) {
            items.add(new OperatingTypeItem(OperatingType.DRIVEBY, getContext().getString(ZonescanResources.StringIds.Drive_By)));
        }
        typeAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setEnabled(!readOnly && AppUtils.matchesAppName(getContext(), AppUtils.ScanMode.ZONESCAN_SMART, AppUtils.ScanMode.MULTISCAN));

        final OperatingTypeItem selected;
        // Any type other than LIFT_AND_SHIFT maps to the Drive-by item. If that item is not in the
        // adapter, indexOfType falls back to row 0.
        if (operatingType == OperatingType.LIFT_AND_SHIFT) {
            selected = new OperatingTypeItem(OperatingType.LIFT_AND_SHIFT, getContext().getString(ZonescanResources.StringIds.Lift_and_Shift));
        } else {
            selected = new OperatingTypeItem(OperatingType.DRIVEBY, getContext().getString(ZonescanResources.StringIds.Drive_By));
        }
        // selected is a fresh item, so indexOfType matches it by operating type, not by identity.
        updateDetails(selected);
        typeSpinner.setSelection(indexOfType(selected));
        typeSpinner.setOnItemSelectedListener(this);

        if(project != null) {
            // An existing project's HiScan state comes from its stored settings; a new project
            // keeps the checkbox's initial state.
            boolean hiScan = AppSettings.isProjectHiscan(project.getId());
            hiScanCheckBox.setChecked(hiScan);
        }

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ZonescanResources.IdRes.okBtn) {
            // Only the invalid-name path clears this flag. If the listener throws, the finally
            // block still dismisses.
            boolean dismissDialog = true;
            try {
                String projectName = nameEdit.getText().toString().trim();

                // Bad input only shows a toast and returns, and the dialog stays open so the
                // name can be corrected.
                if (!PreferenceHelper.canEncodeLatin1(projectName)) {
                    Toast.makeText(getContext(), ZonescanResources.StringIds.Invalid_project_name, Toast.LENGTH_LONG).show();
                    dismissDialog = false;
                    return;
                }

                // Falls back to UNDEFINED when the adapter has no item at the selected position.
                OperatingType currentOperatingType = OperatingType.UNDEFINED;
                int position = typeSpinner.getSelectedItemPosition();
                final OperatingTypeItem item = typeAdapter.getItem(position);
                if (item != null) {
                    currentOperatingType = item.getOperatingType();
                }

                // Passes the trimmed name together with the name the dialog was opened with.
                listener.onOk(projectName, currentOperatingType, originalName, hiScanCheckBox.isChecked());
            }
            finally {
                if (dismissDialog) {
                    dismiss();
                }
            }
        } else if (v.getId() == ZonescanResources.IdRes.cancelBtn) {
            dismiss();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final OperatingTypeItem item = typeAdapter.getItem(position);
        updateDetails(item);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing
    }

    /**
     * Only the two known types change the text; any other type, or a null item, leaves it as it
     * was.
     */
    private void updateDetails(OperatingTypeItem item) {
        if (item != null) {
            switch (item.getOperatingType()) {
                case LIFT_AND_SHIFT:
                    detailsText.setText(ZonescanResources.StringIds.Tutorial_Lift_Shift_Project);
                    break;
                case DRIVEBY:
                    detailsText.setText(ZonescanResources.StringIds.Tutorial_DriveBy_Project);
                    break;
            }
        }
    }

    /**
     * Returns the first row with the same operating type, or 0 when none matches.
     */
    private int indexOfType(final OperatingTypeItem item) {
        for (int i = 0; i < typeAdapter.getCount(); i++) {
            final OperatingTypeItem otItem = typeAdapter.getItem(i);
            if (otItem != null) {
                if (item.getOperatingType() == otItem.getOperatingType()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Pairs a type with its label; toString returns the label, which the ArrayAdapter shows as the
     * row text.
     */
    private class OperatingTypeItem {

        private OperatingType operatingType;
        private String label;

        OperatingTypeItem(OperatingType operatingType, String label) {
            this.operatingType = operatingType;
            this.label = label;
        }

        OperatingType getOperatingType() {
            return operatingType;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
