/*
 * Collects a pipe segment's length, diameter, material and optional sound velocity, and hands the
 * resulting Pipe to a listener. onCreate builds the diameter table, onCreateView inflates the
 * layout and calls bindViews, which wires the views and fills both spinners; only then is a preset
 * segment shown. The spinner callback keeps material and selectedDiameter current, and a custom
 * diameter entry opens a second dialog whose value is written back into that same diameter item.
 * On OK the preset segment is updated, or a new one is created through the repository, and the
 * listener learns which case applied.
 */
package eu.alvavan.common.android.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.pipe.DiameterModel;
import eu.alvavan.common.android.ui.pipe.DiameterSpinnerAdapter;
import eu.alvavan.common.android.ui.pipe.MaterialLabels;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.units.UnitSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog to create or edit a pipe segment.
 */
public class PipeSegmentDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Cleared in onDetach; while null, onClick shows the invalid-length toast instead of saving.
     */
    private PipeSegmentListener listener;
    private Spinner diameterSpinner;
    /**
     * An item of diameterTable; for the custom type its own diameter value holds the entered size,
     * which onClick passes to setDiameterMm.
     */
    private DiameterModel.DiameterItem selectedDiameter;
    private PipeMaterial material;
    private Spinner materialSpinner;
    private ArrayAdapter<PipeMaterial> materialAdapter;
    private EditText lengthText;
    private EditText velocityText;
    private DiameterModel diameterTable;
    private ArrayAdapter<DiameterModel.DiameterItem> diameterAdapter;
    /**
     * When non-null the dialog edits this Pipe in place and reports an update; when null, OK
     * creates a new segment.
     */
    private Pipe pipeSegment;
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before onCreateView, because populateSpinners takes the diameter spinner's items
        // from this table.
        diameterTable = new DiameterModel(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(UiResources.LayoutIds.pipe_data_chooser, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getDialog().getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
        }
        bindViews(v);

        // Must follow bindViews, since showPipeSegment selects positions in the adapters that
        // populateSpinners creates.
        if (pipeSegment != null) {
            showPipeSegment(pipeSegment);
        }

        return v;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public PipeSegmentDialogFragment setListener(PipeSegmentListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only pre-fills the fields if called before onCreateView, but it always decides create versus
     * update in onClick.
     */
    public void setPipeSegment(Pipe pipeSegment) {
        this.pipeSegment = pipeSegment;
    }

    private void bindViews(View view) {
        materialSpinner = (Spinner) view
                .findViewById(UiResources.UiIds.spPipeMaterialMixed);
        materialSpinner.setOnItemSelectedListener(this);
        diameterSpinner = (Spinner) view
                .findViewById(UiResources.UiIds.spPipeDiameterMixed);
        diameterSpinner.setOnItemSelectedListener(this);
        lengthText = (EditText) view.findViewById(UiResources.UiIds.etPipeLength);
        LinearLayout soundLayout = (LinearLayout) view.findViewById(UiResources.UiIds.llVelocity);
        // The velocity row is only hidden, not removed; for a new segment its text stays empty, so
        // onClick leaves the sound velocity unset.
        soundLayout.setVisibility(LoggerUtils.isSoundVelocitySupported(getActivity()) ? View.VISIBLE
                : View.GONE);
        velocityText = (EditText) view.findViewById(UiResources.UiIds.etVelocity);

        TextView tvPipeLength = (TextView) view.findViewById(UiResources.UiIds.tvUnit);
        TextView tvPipeDia = (TextView) view.findViewById(UiResources.UiIds.tvDiamUnit);
        TextView tvVelocity = (TextView) view.findViewById(UiResources.UiIds.tvVelocityUnit);

        tvPipeLength.setText(UnitFormatter.getInstance().getLengthUnit());
        tvPipeDia.setText(UnitFormatter.getInstance().getSmallLengthUnit());
        tvVelocity.setText(UnitFormatter.getInstance().getSpeedUnit());

        Button button = (Button) view.findViewById(UiResources.UiIds.btOk);
        button.setOnClickListener(this);

        populateSpinners();
    }

    private void showPipeSegment(Pipe pipeSegment) {
        // The item is looked up by millimetre value; a custom-type result gets the segment's exact
        // diameter, and notifyDataSetChanged redraws the spinner with it.
        selectedDiameter = diameterTable.findItem(pipeSegment.getDiameterMm());
        if (selectedDiameter.getDiameterType() == PipeDiameter.DIAM_CUSTOM) {
            selectedDiameter.setDiameter(pipeSegment.getDiameterMm());
        }
        diameterAdapter.notifyDataSetChanged();
        diameterSpinner.setSelection(diameterAdapter.getPosition(selectedDiameter));

        material = pipeSegment.getMaterial();
        materialSpinner.setSelection(materialAdapter.getPosition(material));

        // Shown in the user's unit system; parseLengthInput performs the reverse conversion when
        // saving.
        lengthText.setText(UnitFormatter.getInstance()
                .formatDistanceValue(Double.valueOf(pipeSegment.getPipeLength())));

        String velocity = Double.toString(pipeSegment.getSoundVelocity());
        velocityText.setText(velocity);
    }

    private void populateSpinners() {
        // Copied into an array so MaterialLabels can label each material before the adapter shows
        // them.
        PipeMaterial[] materials = PipeMaterial.knownMaterials
                .toArray(new PipeMaterial[PipeMaterial.knownMaterials.size()]);
        MaterialLabels.applyMaterialLabels(getActivity(), materials);
        materialAdapter = new ArrayAdapter<PipeMaterial>(getActivity(),
                UiResources.LayoutIds.simple_spinner_item, materials);
        materialAdapter
                .setDropDownViewResource(UiResources.LayoutIds.simple_spinner_dropdown_item);
        materialSpinner.setAdapter(materialAdapter);

        diameterAdapter = new DiameterSpinnerAdapter(getActivity(),
                UiResources.LayoutIds.simple_spinner_item, diameterTable.getItems());
        diameterAdapter
                .setDropDownViewResource(UiResources.LayoutIds.simple_spinner_dropdown_item);
        diameterSpinner.setAdapter(diameterAdapter);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        int parentId = parent.getId();
        // One listener serves both spinners, and the parent view id tells them apart.
        if (parentId == UiResources.UiIds.spPipeMaterialMixed) {
            material = (PipeMaterial) materialSpinner.getSelectedItem();
            logger.info("Material selected: " + material.toString());
        } else if (parentId == UiResources.UiIds.spPipeDiameterMixed) {
            selectedDiameter = (DiameterModel.DiameterItem) diameterSpinner.getSelectedItem();
            logger.info("PipeDiameter selected: " + selectedDiameter.getDiameterType());
            // The custom size is applied only when PipeDiameterDialog calls back; until then the
            // item keeps whatever diameter it held before.
            if (selectedDiameter.getDiameterType() == PipeDiameter.DIAM_CUSTOM) {
                new PipeDiameterDialog(getActivity(), new PipeDiameterDialog.DiameterListener() {
                    @Override
                    public void onCustomPipeDiaSelected(double diameter) {
                        applyCustomDiameter(diameter);
                    }
                }).show();
            }
        }
    }

    /**
     * Changes the shared item inside diameterAdapter, so the custom value persists if the custom
     * entry is selected again.
     */
    private void applyCustomDiameter(double diameter) {
        selectedDiameter.setDiameter(diameter);
        diameterAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Metric input is returned unchanged; imperial input is divided by the length factor, so with
     * a factor f an entry of 10 becomes 10 / f.
     */
    protected Double parseLengthInput(final String input) {
        double result = UnitFormatter.getInstance().parseNumber(input).doubleValue();
        if (UnitFormatter.getInstance().getUnitSystem() == UnitSystem.IMPERIAL) {
            return result / UnitFormatter.getInstance().getLengthFactor();
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == UiResources.UiIds.btOk) {
            // On a missing listener or an empty length, the dialog stays open and nothing is
            // saved.
            if (listener == null || lengthText.getText().toString().isEmpty()) {
                Toast.makeText(getActivity(), UiResources.StringIds.Invalid_Pipe_Segment_Length,
                        Toast.LENGTH_LONG).show();
            } else {
                // A new segment comes from the repository with all three arguments null, and its
                // fields are filled in below.
                Pipe toSave = pipeSegment != null ? pipeSegment : SelectionModel.getInstance()
                        .getPipeNetworkRepository().createSegment(null, null, null);
                toSave.setPipeLength(parseLengthInput(lengthText.getText().toString()));
                // Custom diameters are stored as millimetres, while standard entries store the
                // diameter type constant.
                if (selectedDiameter.getDiameterType() == PipeDiameter.DIAM_CUSTOM) {
                    toSave.setDiameterMm(selectedDiameter.getDiameter());
                } else {
                    toSave.setDiameter(selectedDiameter.getDiameterType());
                }
                toSave.setMaterial(material);
                // An empty field keeps the segment's current sound velocity, because the setter is
                // skipped.
                if (!velocityText.getText().toString().isEmpty()) {
                    Number velocity = UnitFormatter.getInstance()
                            .parseNumber(velocityText.getText().toString());
                    toSave.setSoundVelocity(velocity.doubleValue());
                }
                // The choice rests on the preset segment, not on toSave, which is non-null in both
                // branches.
                if (pipeSegment == null) {
                    listener.onPipeSegmentCreated(toSave);
                } else {
                    listener.onPipeSegmentUpdated(toSave);
                }

                dismiss();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, the fragment can no longer call into the old host; a later OK click
        // only shows the toast.
        listener = null;
    }


    /**
     * Receives the Pipe filled in by onClick; exactly one of the two methods is called for each
     * successful save.
     */
    public interface PipeSegmentListener {
        void onPipeSegmentCreated(Pipe pipeSegment);
        void onPipeSegmentUpdated(Pipe pipeSegment);
    }
}
