/*
 * Edits one pipe segment's length, material and diameter, and reports navigation and save requests
 * to the hosting activity, which must implement DataInputListener. During attachment, onCreate
 * builds the diameter model, onCreateView fills the spinners from it, and onActivityCreated takes
 * the default diameter and material from PipeSettings before firing onDataReady. On a click, the
 * typed length is compared with the last value passed to setLength. A large enough change is
 * reported through onButtonClicked, otherwise the button's own action runs via handleButtonClick.
 * showPipe loads an existing segment into the form, and the getters expose the current choices.
 */
package eu.alvavan.common.android.ui.pipe2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.alvavan.common.android.model.calc.PipeSettings;
import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.dialogs.PipeDiameterDialog;
import eu.alvavan.common.android.ui.pipe.DiameterModel;
import eu.alvavan.common.android.ui.pipe.DiameterSpinnerAdapter;
import eu.alvavan.common.android.ui.pipe.MaterialLabels;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.units.UnitFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipeDataInputFragment
        extends PipeLengthBase
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private DataInputListener listener;

    private EditText lengthInput;

    private Spinner materialSpinner;
    private ArrayAdapter<PipeMaterial> materialAdapter;

    /**
     * Built in onCreate only when an activity is present. populateSpinners, onActivityCreated and
     * showPipe all read it.
     */
    private DiameterModel diameterRepository;
    private Spinner diameterSpinner;
    private ArrayAdapter<DiameterModel.DiameterItem> diameterAdapter;
    private Button saveButton;
    private Logger logger2 = LoggerFactory.getLogger(getClass());
    private ImageButton previousPipeButton;
    private ImageButton nextPipeButton;
    private Button selectNextButton;
    /**
     * Current choices, set from PipeSettings at start, by the spinners and by showPipe. Diameter
     * items are the same objects the adapter holds, so writing a custom value into one also
     * changes what the spinner shows.
     */
    private PipeMaterial selectedMaterial;
    private DiameterModel.DiameterItem selectedDiameter;

    public PipeDataInputFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity() != null) {
            diameterRepository =  new DiameterModel(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pipe_datainput_wizard, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Depends on the repository built in onCreate. The saved diameter's millimetre value picks
        // the matching item.
        selectedDiameter = diameterRepository.findItem(PipeSettings.getPipeDiameter(getActivity()).getDiameterMm());
        selectedMaterial = PipeSettings.getPipeMaterial(getActivity());
        listener.onDataReady();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (DataInputListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {

        // The length is parsed on every click, so all four buttons refuse a non-positive length
        // and show a toast instead.
        Double currentValue = parseLength(lengthInput.getText().toString());

        if(currentValue > 0) {
            // hasLengthChanged also stores the typed value as currentLength, so getLength returns
            // it whichever branch runs.
            if(hasLengthChanged(currentValue)) {
                // A changed length is passed to the host together with the raw button id, instead
                // of being acted on here.
                listener.onButtonClicked(view.getId());
            } else {
                if(currentLength != null) {
                    handleButtonClick(view.getId());
                }
            }
        } else {
            Toast.makeText(getActivity(), R.string.Invalid_Pipe_Segment_Length, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a button id to its listener call. bSelectNextPipe and bNextPipe both lead to
     * onNextPipe, and unknown ids do nothing.
     */
    public void handleButtonClick(int buttonId) {

        if(buttonId == R.id.bSaveMixedPipeData) {
            listener.onSaveMixedPipe();
        } else if(buttonId == R.id.bSelectNextPipe) {
            listener.onNextPipe();
        } else if(buttonId == R.id.bNextPipe) {
            listener.onNextPipe();
        } else if(buttonId == R.id.bPreviousPipe) {
            listener.onPreviousPipe();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // Both spinners share this listener, so the parent's id tells them apart.
        int spinnerId = parent.getId();
        if (spinnerId == R.id.spPipeMaterialMixed) {
            selectedMaterial = (PipeMaterial) materialSpinner.getSelectedItem();
            logger2.info("Material selected: " + selectedMaterial.toString());
        } else if (spinnerId == R.id.spPipeDiameterMixed) {
            selectedDiameter = (DiameterModel.DiameterItem) diameterSpinner.getSelectedItem();
            logger2.info("PipeDiameter selected: " + selectedDiameter.getDiameterType());
            // Choosing the custom entry opens a dialog. The entered value is written into that
            // item only when the dialog reports it.
            if (selectedDiameter.getDiameterType() == PipeDiameter.DIAM_CUSTOM) {
                new PipeDiameterDialog(getActivity(),
                        new PipeDiameterDialog.DiameterListener() {

                            @Override
                            public void onCustomPipeDiaSelected(double value) {
                                applyDiameterValue(value);
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Changes the selected item in place and notifies the adapter, so the spinner redraws the
     * item's text with the new value.
     */
    private void applyDiameterValue(double value) {
        selectedDiameter.setDiameter(value);
        diameterAdapter.notifyDataSetChanged();
    }

    private void bindViews(View view) {

        saveButton = (Button) view.findViewById(R.id.bSaveMixedPipeData);
        selectNextButton = (Button) view.findViewById(R.id.bSelectNextPipe);
        nextPipeButton = (ImageButton) view.findViewById(R.id.bNextPipe);
        previousPipeButton = (ImageButton) view.findViewById(R.id.bPreviousPipe);

        materialSpinner = (Spinner) view.findViewById(R.id.spPipeMaterialMixed);
        materialSpinner.setOnItemSelectedListener(this);

        diameterSpinner = (Spinner) view.findViewById(R.id.spPipeDiameterMixed);
        diameterSpinner.setOnItemSelectedListener(this);

        // The form starts with select-next shown and save hidden. showSaveButton swaps the two.
        saveButton.setVisibility(View.GONE);
        selectNextButton.setVisibility(View.VISIBLE);

        lengthInput = (EditText) view.findViewById(R.id.etPipeLength);

        TextView lengthUnit = (TextView) view.findViewById(R.id.tvUnit);
        TextView diameterUnit = (TextView) view.findViewById(R.id.tvDiamUnit);

        // The unit labels follow the formatter's current unit system for length and for small
        // lengths.
        lengthUnit.setText(UnitFormatter.getInstance().getLengthUnit());
        diameterUnit.setText(UnitFormatter.getInstance().getSmallLengthUnit());

        saveButton.setOnClickListener(this);
        selectNextButton.setOnClickListener(this);
        nextPipeButton.setOnClickListener(this);
        previousPipeButton.setOnClickListener(this);

        populateSpinners();
    }

    public void showSaveButton() {

        selectNextButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Custom diameters share one item, so the pipe's own size is written into it before it is
     * selected. A standard size simply selects its existing item.
     */
    public void showPipe(Pipe pipe) {
        selectedDiameter = diameterRepository.findItem(pipe.getDiameterMm());
        if (selectedDiameter.getDiameterType() == PipeDiameter.DIAM_CUSTOM) {
            selectedDiameter.setDiameter(pipe.getDiameterMm());
        }
        diameterAdapter.notifyDataSetChanged();
        diameterSpinner.setSelection(diameterAdapter.getPosition(selectedDiameter));

        selectedMaterial = pipe.getMaterial();
        materialSpinner.setSelection(materialAdapter.getPosition(selectedMaterial));

        // setLength also resets the reference, so the loaded length counts as unchanged until it
        // is edited.
        setLength(pipe.getPipeLength());
    }

    private void populateSpinners() {

        // Populate material spinner
        PipeMaterial[] materials = PipeMaterial.knownMaterials.toArray(new PipeMaterial[PipeMaterial.knownMaterials.size()]);
        MaterialLabels.applyMaterialLabels(getActivity(), materials);

        materialAdapter = new ArrayAdapter<PipeMaterial>(
                getActivity(),
                R.layout.simple_spinner_item,
                materials);

        materialAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        materialSpinner.setAdapter(materialAdapter);

        // Populate diameter spinner
        diameterAdapter = new DiameterSpinnerAdapter(
                getActivity(),
                R.layout.simple_spinner_item,
                diameterRepository.getItems());

        diameterAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        diameterSpinner.setAdapter(diameterAdapter);
    }

    public PipeMaterial getSelectedMaterial() {
        return selectedMaterial;
    }

    public DiameterModel.DiameterItem getSelectedDiameter() {
        return selectedDiameter;
    }

    public Double getLength() {
        return currentLength;
    }

    /**
     * Sets both the current and the reference length, so hasLengthChanged measures later edits
     * from this value. For example, after setLength(50.0), a parsed value of 58 counts as
     * unchanged and 60 counts as changed.
     */
    public void setLength(Double length) {
        currentLength = length;
        referenceLength = length;
        lengthInput.setText(UnitFormatter.getInstance().formatDistanceValue(length));
    }

    /**
     * With 3 segments, index 0 enables only next, index 2 only previous, and index 1 both. With
     * one segment or none, both are dimmed. selectedIndex is unboxed, so it must not be null when
     * there are two or more segments.
     */
    public void updateNavigationButtons(int segmentCount, Integer selectedIndex) {

        if(segmentCount > 1) {
                if(selectedIndex == 0) {
                    nextPipeButton.setClickable(true);
                    nextPipeButton.setAlpha(1f);
                    previousPipeButton.setClickable(false);
                    previousPipeButton.setAlpha(0.34f);
                } else if (selectedIndex == segmentCount - 1) {
                    previousPipeButton.setClickable(true);
                    previousPipeButton.setAlpha(1f);
                    nextPipeButton.setClickable(false);
                    nextPipeButton.setAlpha(0.34f);
                } else {
                    previousPipeButton.setClickable(true);
                    previousPipeButton.setAlpha(1f);
                    nextPipeButton.setClickable(true);
                    nextPipeButton.setAlpha(1f);
                }
        } else {
            nextPipeButton.setClickable(false);
            nextPipeButton.setAlpha(0.34f);
            previousPipeButton.setClickable(false);
            previousPipeButton.setAlpha(0.34f);
        }
    }

    /**
     * Implemented by the hosting activity. onAttach throws a ClassCastException when the activity
     * does not implement it.
     */
    public interface DataInputListener {

        /**
         * Receives the id of a button pressed after a large enough length change.
         */
        void onButtonClicked(Integer id);

        void onDataReady();

        void onNextPipe();

        void onPreviousPipe();

        void onSaveMixedPipe();
    }
}
