package eu.alvavan.common.importer;

import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.data.chunk.records.RepeaterDayRecord;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.data.repository.CountRepository;
import eu.alvavan.common.data.project.deployment.radio.DeviceInfo;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.data.project.deployment.radio.RssiDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the day values of a repeater day record as measurements
 */
public class MeasurementImporter2<DT, TI> {
	
    private final static Logger log = LoggerFactory.getLogger(MeasurementImporter2.class);
    
    private ImportContext<?, DT, TI> context;
    
	
	public MeasurementImporter2(ImportContext<?, DT, TI> context) {
		this.context = context;
	}



	/**
	 * Each day value becomes one measurement: an existing one found via the end index map is
	 * refilled and stored again, otherwise a new one is stored. A null dayValues array imports
	 * nothing.
	 */
	public void importMeasurements(RepeaterDayRecord<DT, TI> dayRecord) {
		ExtendedDevice<DT, TI> repeaterDeployment = context.getCurrentRepeaterDeployment();
		
		if (dayRecord.dayValues != null) {
			
            CountRepository<?, DT> refBox = context.getSource().getCountRepository();

			for (int i=0; i<dayRecord.dayValues.length; i++) {

				// A fresh object is created and filled on every pass even when an existing
				// measurement is later reused, because its start time is needed for the future
				// check and the index lookup.
				RssiDevice<DT> dayValue = refBox.createMeasurement(context.getProject());
				
				fillMeasurement(i, dayRecord, dayValue);
				
				DateTimeType timeSource = context.getTimeSource();
				
				// skip measurements more than 2 units ahead of the current time
				if (timeSource.getExtendedArithmetic().isAfter(dayValue.getMeasStartTime(), timeSource.getExtendedArithmetic().plus(timeSource.now(), 2))) {
					
					log.warn("Measurement time {} is in the future... ignoring import of this measurement for repeater #{}.", dayValue.getMeasStartTime(), context.getRepeater().getSerialNo() ); 
					continue;
					
				}
				
				RssiDevice<DT> existingMeas = null;

				// Lookup of existing measurements only happens for a deployment that already has
				// an id; a new deployment always gets new measurements.
				if (repeaterDeployment.getId() != null && context.getEndIndexMap() != null) {
					
					Integer index = context.getEndIndexMap().get(dayValue.getMeasStartTime());
					
					if (index != null) {

						existingMeas = refBox.lookupMeasurementById(index);
							
					}
					
				}
				
				if (existingMeas == null) {
					
					dayValue.setDeployment(repeaterDeployment);
					
					refBox.save(dayValue);
					
				}
				else {
					
					// The existing measurement keeps its deployment; only its values, times and
					// RSSI are overwritten.
					fillMeasurement(i, dayRecord, existingMeas);
					
					refBox.save(existingMeas);
					
				}
					
			}
				
		}

	}


	/**
	 * Fills the measurement with the day value at index_ position
	 * 
	 * @param index_ position of the measurement
	 * @param days_ the day record that contains all measurements
	 * 
	 * @param dayValue_ the count measurement value
	 */
	private void fillMeasurement(int index_, RepeaterDayRecord<DT, TI> days_, RssiDevice<DT> dayValue_) {

		// The start time is computed from the record's start time and the position in the array,
		// so the order of dayValues defines the time of each measurement.
		RepeaterDayRecord.DayValues sample = days_.dayValues[index_];

		DeviceInfo<DT, TI> repeater = context.getRepeater();
		
		dayValue_.setMeasStartTime(
				context.getTimeSource().getExtendedArithmetic().computeMeasTime(days_.measStartTime, index_));
		
		// Read time is the import time, not a device value, so re-importing the same record
		// updates it.
		dayValue_.setReadTime(context.getTimeSource().now());
		dayValue_.setBattVoltage(sample.batteryVoltage);
		dayValue_.setTempMin(sample.minTemperature);
		dayValue_.setTempMax(sample.maxTemperature);
		
		dayValue_.setRssi(repeater.getRssi());
		
	}

}
