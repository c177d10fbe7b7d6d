package eu.alvavan.common.android.ui.correlation.calculation;

import android.content.Context;

import eu.alvavan.common.android.model.calculation.CorrelationCalculationTask;
import eu.alvavan.common.android.model.selection.SelectionListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.pipe.LeakCalculationResult;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.sensor.logger.deployment.CorrelationComment;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the recalculation of a correlation by means of
 * {@link CorrelationCalculationTask} execution.
 */
public class CorrelationCalculator implements SelectionListener {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Cleared by release; after release, startRecalculation and the result callbacks no longer
     * have a context or callback to use.
     */
    private Context context;

    private CalculationCallback callback;

	/**
	 * Comment taken from the original correlation, held until the new correlation id arrives and
	 * then cleared once it is saved.
	 */
	private CorrelationComment metaInfo;

    /**
     * Provides the calculated result after the selected correlation has been
     * recalculated.
     */
    public interface CalculationCallback {

        /**
         * Called when the recalculation succeeded
         *
         * @param result  the calculation result state
         * @param quality the quality of the selected correlation (after
         *                recalculation)
         */
        void onResult(LeakCalculationResult result, int quality);

        /**
         * Called whenever a recalculation fails.
         *
         * @param errorState  the error that occurred during calculation
         * @param errorString further details about the error
         */
        void onError(LeakCalculationResult errorState, String errorString);

    }


    public CorrelationCalculator(Context context, CalculationCallback callback) {
        this.context = context;
        this.callback = callback;
	}

    /**
     * @return returns the selected correlation, or null if none is selected
     */
	public SignalCorrelation getSelectedCorrelation() {
		SelectionModel instance = SelectionModel.getInstance();
		SignalCorrelation<Date> selectedCorrelation = instance.getCorrelation();
        if (selectedCorrelation != null) {
            log.info("selected correlation id " + selectedCorrelation.getId());
            return selectedCorrelation;
        } else {
            log.warn("No correlation selected ");
        }
		return null;
	}

	/**
	 * Registers this calculator for selection model notifications.
	 */
	private void registerListener() {
        SelectionModel.getInstance().addSelectionListener(this);
	}

	/**
	 * Unregisters this calculator from selection model notifications.
	 */
	private void unregisterListener() {
        SelectionModel.getInstance().removeSelectionListener(this);
	}

    /**
     * Unregisters the listener, so a running calculation no longer calls back into this
     * calculator.
     */
    public void release() {
        unregisterListener();
        this.context = null;
        this.callback = null;
    }

    /**
     * Starts a recalculation based on the logger deployments of the correlation with the given id.
	 *
	 * @param id
     * the id of the correlation to recalculate
     */
    public void startRecalculation(final Integer id) {
        log.info("startCorrelation Re-Calculation");
        // A null id, or an id with no stored correlation, starts nothing and registers no
        // listener.
        if (id != null) {
            MeasurementAccess<Date, Date> correlationAccess = SelectionModel.getInstance().getCorrelationRepository();
            SignalCorrelation<Date> originalCorrelation = correlationAccess.getCorrelation(id);
            if (originalCorrelation != null) {
                // Meta info is carried over only in EASYSCAN mode, from the old correlation to the
                // one created by the recalculation.
                if (AppUtils.matchesAppName(context, AppUtils.ScanMode.EASYSCAN)) {
                    CorrelationMetaInfoStore metaInfoStore = new CorrelationMetaInfoStore();
                    CorrelationComment metaInfo = metaInfoStore.findMetaInfoForCorrelation(originalCorrelation.getId());
                    if (metaInfo != null) {
                        log.info("Found correlation meta info for correlation id : " + metaInfo.getCorrelationId());
                        this.metaInfo = metaInfo;
                    }
                }
                // Do the correlation
                registerListener();
                CorrelationCalculationTask cct = new CorrelationCalculationTask(context, !AppUtils.matchesAppName(context, AppUtils.ScanMode.ZONESCAN_SMART));
                cct.execute(originalCorrelation.getLoggerDeploymentId1(), originalCorrelation.getLoggerDeploymentId2());
            }
        }
    }

    private LeakCalculationResult qualityToState(int quality) {
        LeakCalculationResult result;
        // Quality 70 and above counts as a leak, 30 to 69 as insufficient and below 30 as no leak;
        // for example 69.6 rounds to 70 and so counts as a leak.
        if (quality >= 70) {
            result = LeakCalculationResult.LEAK_FOUND;
        } else if (quality < 70 && quality >= 30) {
            result = LeakCalculationResult.INSUFFICIENT_QUALITY;
        } else {
            result = LeakCalculationResult.NO_LEAK_FOUND;
        }
        return result;
    }

    private int getSelectedQuality() {
        // With no selected correlation the quality is 0, which maps to NO_LEAK_FOUND.
        int selectedCorrelationQuality = 0;
        SignalCorrelation correlation = SelectionModel.getInstance().getCorrelation();
        if (correlation != null) {
            selectedCorrelationQuality = (int) Math.round(correlation.getQuality());
        }
        return selectedCorrelationQuality;
    }

    @Override
	public void onStatusChanged(int counter) {

		SelectionModel selectionModel = SelectionModel.getInstance();
		SignalCorrelation<Date> newCorrelation = selectionModel.getCorrelation();
		if (newCorrelation != null) {
			log.info("Calc success - new correlation id:" + newCorrelation.getId());
		}
		// finally - should unregister and notify calculation result;
		unregisterListener();
        notifyCalculationResult();
	}

    private void notifyCalculationResult() {
        int selectedCorrelationQuality = getSelectedQuality();
        LeakCalculationResult resultState = qualityToState(selectedCorrelationQuality);
        if (callback != null) {
            callback.onResult(resultState, selectedCorrelationQuality);
        }
    }

    @Override
	public void onNameChanged(int counter, String name) {
		log.info("Calc failed " + name);
		unregisterListener();
        if (callback != null) {
            callback.onError(LeakCalculationResult.CALCULATION_FAILED, name);
        }
	}

	@Override
	public void onCounterChanged(int counter, int newCorrelationId) {
		log.info("New correlation created with id:" + newCorrelationId);
		MeasurementAccess<Date, Date> correlationAccess = SelectionModel.getInstance().getCorrelationRepository();
		SignalCorrelation<Date> newCorrelation = correlationAccess.getCorrelation(newCorrelationId);
		SelectionModel.getInstance().selectCorrelation(newCorrelation);
		if (metaInfo != null) {
			saveMetaInfo(newCorrelationId);
		}
	}

	private void saveMetaInfo(int newCorrelationId) {
		CorrelationMetaInfoStore metaInfoStore = new CorrelationMetaInfoStore();
		metaInfoStore.saveMetaInfo(SelectionModel.getInstance().getCorrelationRepository().getCorrelation(newCorrelationId), metaInfo.getComment());
		metaInfo = null;
	}

	@Override
	public void onValueChanged(int dummy1, int dummy2, Double dummy3) {
	}

}
