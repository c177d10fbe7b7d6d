package eu.alvavan.common.android.io.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.MeasurementHistogram;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.commlink.DayHistogram;
import eu.alvavan.common.commlink.LoggerInfo;
import eu.alvavan.common.commlink.SignalBlockHeader;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.util.io.digest.StringEncoder;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static utility functions related to data of the logger, 
 * shared among application logic, import thread or activities
 *
 */

public class LoggerUtils {
	
	private static final Logger log = LoggerFactory.getLogger(LoggerUtils.class);
	

    /**
     * Returns {@code true} when the company name (pref key: "company.name")
     * in the shared preferences matches the special company value.
     *
     * @param context application context
     * @return true if the stored company name matches, false otherwise
     */
    public static boolean isSpecialCompany(Context context) {
        // A missing key yields null, so the comparison is null-guarded; only an exact,
        // case-sensitive match counts.
        String companyName = PreferenceManager.getDefaultSharedPreferences(context).
                getString("company.name", null);
        return companyName != null && companyName.equals(".emtec.");
    }


    /**
     * Whether files can be exported: the shared storage holding the downloads folder is mounted
     * and writable.
     *
     * @param context application context
     * @return true if the shared storage is mounted
     */
    public static boolean isExportEnabled(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
	
	/**
	 * Join the set of logger IDs into one string
	 * 
	 * @param idSet a set of logger IDs
	 * @return string containing all IDs from given set, each followed by a "&&" token
	 */
	public static String joinIdSet(Set<Integer> idSet) {
		// Every ID is followed by the separator, including the last one, so a set {3, 7} gives
		// "3&&7&&" and an empty set gives "".
		StringBuilder b = new StringBuilder();
		for( Integer id : idSet) {
			b.append(id).append("&&");
		}
		return b.toString();
	}
	
	/**
	 * Split a string of logger IDs into a Set
	 * 
	 * @return logger IDs
	 */
	public static Set<String> splitIdSet(String loggerProps) {
		Set<String> loggerIds = new HashSet<String>();
		if(loggerProps == null) {
			return loggerIds;
		}
		// A trailing "&&" leaves an empty last piece, which the blank check drops, so joinIdSet
		// output round-trips into string IDs.
		for(String loggerId : loggerProps.split("&&")) {
			if(!loggerId.trim().isEmpty()) {
				// The untrimmed value is stored, so an ID with surrounding spaces stays distinct
				// from the same ID without them.
				loggerIds.add(loggerId);
			}
		}
		return loggerIds;
	}
	
	
	/**
	 * Builds and saves a measurement from one day histogram. Keep this mapping in step with the
	 * code that reads these measurements back.
	 */
	public static Measurement createMeasurement(LoggerDeployment loggerDeployment, 
	                                            DayHistogram h, int loggerId) {
		
		Measurement measurement = new Measurement();
		
		measurement.setAmpLevel(h.getAmpLevel());
        measurement.setDeployment(loggerDeployment);
        measurement.setBattVoltage(h.getBattVoltage());
        measurement.setGpsQuality(loggerDeployment.getGpsQuality());
        // This start time is always overwritten by the next line, so only the converted start date
        // takes effect.
        measurement.setMeasStartTime(h.getDate());
        measurement.setMeasStartTime(DateUtils.toDate(h.getStartDate()));
        measurement.setMeasStopTime(h.getEndDate());
        measurement.setReadTime(new Date());
        measurement.setSamplingTime(h.getStepSeconds());	
        measurement.setTempMax(h.getMaxTemperature());
        measurement.setTempMin(h.getMinTemperature());
        measurement.setLeakValue(h.getLevel());
        // The dB bounds are set only for a non-negative scale; otherwise they keep the defaults of
        // a new Measurement.
        if(h.getScale() >= 0) {
        	measurement.setDbMax(h.getMaxIndex());
            measurement.setDbMin(h.getMinIndex());
        }

		// The measurement is persisted before it is returned, so saveHistogram can link to a
		// stored row.
		SelectionModel.getInstance().getMeasurementSeriesRepository().saveMeasurement(measurement, null);
		log.info("created measurement from logger {} start {} amp level {}", 
				 loggerId, measurement.getMeasStartTime(), measurement.getAmpLevel());
		
		return measurement;
	}

	
	/**
	 * Call this only after createMeasurement has saved the measurement, because the histogram row
	 * refers to it.
	 */
	public static void saveHistogram(DayHistogram h, Measurement measurement) {

		MeasurementHistogram measurementHistogram = new MeasurementHistogram();
	    measurementHistogram.setHistogramData(h.getScaledHistogram());
	    measurementHistogram.setMeasurement(measurement);
        SelectionModel.getDatabaseManager().getDb().getMeasurementHistogramDao().create(measurementHistogram);
	}
	
	/**
	 * Load raw link pattern from properties and build a full pattern 
	 * @param context activity, service etc
	 * @return full link pattern
	 */
	public static String getLinkPattern(Context context) {
		//load link pattern
		String pattern = loadLinkPattern(context);
		// Without a stored pattern the caller gets null, not an empty pattern, and must handle
		// that case.
		if(pattern == null) {
			log.error("no commLinkPattern found");	
			return null;
		}
		//build complete pattern
		return buildLinkPattern(context, pattern);
	}
	
	
	/**
	 * Stores the link pattern to the app prefs and database.
	 * @param context activity, service etc
	 * @param linkPattern the raw pattern
	 */
	public static void saveLinkPattern(Context context, String linkPattern) {
		//store in app prefs
		SharedPreferences.Editor editor = 
				PreferenceManager.getDefaultSharedPreferences(context).edit();
	    editor.putString("Link_Pref_Key", linkPattern);
	    // apply writes asynchronously, and the project property below is set whether or not that
	    // write has finished.
	    editor.apply();
	    //store in project settings
		SelectionModel.getInstance().setProjectProperty("Link_Pref_Key", linkPattern);
	}

    
    /**
     * Loads the link pattern from "Link_Pref_Key" app preference.
     * If there's no value in the app prefs, the value from the
     * project properties is loaded and stored in the app prefs.
     *
     * @param context application context
     * @return link pattern or null, if no pattern is stored
     */
    public static String loadLinkPattern(Context context) {
        String commLinkPattern = PreferenceManager.getDefaultSharedPreferences(context).
                getString("Link_Pref_Key", null);
        // A blank preference is treated like a missing one and falls back to the project property.
        if(commLinkPattern == null || commLinkPattern.trim().isEmpty()) {
        	//get commLinkPattern from DB 
        	commLinkPattern = (String) SelectionModel.getInstance().
        			getProjectProperty("Link_Pref_Key");
            if(commLinkPattern != null) {
            	// This copies the project value into the prefs, so later loads skip the database
            	// lookup.
            	saveLinkPattern(context, commLinkPattern);
            }            
        } 
        // This can still be blank, when both the prefs and the project hold no usable value.
        return commLinkPattern;
    }
    
    
    /**
     * Returns true when isLinkFound is set to true in the shared preferences.
     *
     * @param context application context
     * @return true if a link was found, false otherwise
     */
    public static boolean isLinkFound(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("isLinkFound", false);
    }


    /**
     * Returns true when the Downloads folder holds a backup of this app's database at its current
     * version, the file that AppUtils.restoreDatabase imports.
     */
    public static boolean hasImportableDatabase(Context context) {
        File backup = new File(AppUtils.getDownloadsDirectory() + "/vendor-backup-db/"
                + AppSettings.getDatabaseFileName(context) + "_" + AppSettings.getDatabaseVersion());
        return backup.exists();
    }


    /**
     * Returns the company name as stored in app preferences
     * @param context application context
     * @return name of the device company
     */
    public static String getCompanyName(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("company.name", "");
	}
    
    
    /**
     * Build the link pattern from stored, raw link name pattern
     */
    public static String buildLinkPattern(Context context, String rawLinkPattern) {
    	
    	// The raw pattern must not be null. For a non-numeric pattern it also needs at least two
    	// characters after trimming, or substring(0, 2) throws.
    	String linkPattern = rawLinkPattern.trim();
    	
        //numeric logger names may match anywhere in the name
        if(linkPattern.matches("^\\d{7}$")) {
            // Exactly seven digits, for example "1234567", becomes ".*1234567.*", which matches
            // those digits anywhere in the name.
            return ".*"+linkPattern+".*";
        }

        // Names of nine or more characters, and every name for the special company, match as
        // prefixes.
        if(isSpecialCompany(context) || linkPattern.length() >= 9) {
            linkPattern += ".*";
        }
        //for logger names starting with CL, make pattern also matching cl
        String prefix = linkPattern.substring(0, 2).toLowerCase(Locale.US);
        if(prefix.equals("cl")) {
        	linkPattern = "(CL|cl)" + linkPattern.substring(2);
        }
        else
        //for logger names starting with ZS, make pattern also matching zs
        if(prefix.equals("zs")) {
        	linkPattern = "(ZS|zs)" + linkPattern.substring(2);
        }
         
        return linkPattern;
    }
    
    /**
     * Builds and saves a measurement from a signal block header without a histogram. Temperature
     * min and max are both the single logger reading.
     */
    public static Measurement createMeasurement(LoggerDeployment loggerDeployment, 
    		                                    LoggerInfo logInfo, SignalBlockHeader signalBlockHeader,
    		                                    int loggerId) {
	    	
	    Measurement measurement = new Measurement();
    	
    	measurement.setDeployment(loggerDeployment);
        measurement.setBattVoltage(logInfo.voltage);
        measurement.setGpsQuality(loggerDeployment.getGpsQuality());
    	//Offset
        double offset = signalBlockHeader.getLengthAt(0); 
    	// The first block length is scaled into whole seconds of offset, for example 98304 gives
    	// 98304 / 65536 * 2 = 3.
    	offset = (offset / 65536d) * 2;
    	//shift the start time of the first block by the offset
    	Date start = DateUtils.shiftDate(signalBlockHeader.getTimestamp(0), 
    			                                        (int) Math.round(offset));
    	measurement.setMeasStartTime(start);
        //stop time is start time plus block length 
        measurement.setMeasStopTime(DateUtils.shiftDate(start, signalBlockHeader.getSampleCount()));  
        measurement.setReadTime(new Date());
        measurement.setTempMax(logInfo.temperature);
        measurement.setTempMin(logInfo.temperature);
     		
		SelectionModel.getInstance().getMeasurementSeriesRepository().saveMeasurement(measurement, null);
		log.info("created measurement from logger {} start {} no histogram", 
				 loggerId, measurement.getMeasStartTime());
		
		return measurement;
	}


	public static void saveSignalBlocks(SignalBlockHeader signalBlockHeader, 
			                            SoundSignal coSignal, Measurement measurement) {
		
		coSignal.setMeasurement(measurement);
    	SelectionModel.getDatabaseManager().getDb().getSoundSignalDao().create(coSignal);	
     	log.info(signalBlockHeader.getBlockCount() + " blocks in correlationSignal from " + coSignal.getMeasStartTime());
		
    	// Block indices run from 0 to blockCount - 1 and are stored with each block, in order,
    	// after the parent signal is created.
    	for (int i = 0; i < signalBlockHeader.getBlockCount(); i++) {
     		SignalMeasBlock block = new SignalMeasBlock(i, 
     				signalBlockHeader.getTimestamp(i),
 	        		signalBlockHeader.getLengthAt(i),
 	        		signalBlockHeader.getBlockData(i),
 	        		coSignal);

     		SelectionModel.getDatabaseManager().getDb().getSignalMeasBlockDao().create(block);
     	}	
	}
	

    /**
     * Returns null for a null header. Several header fields are stored in SoundSignal fields of
     * other names, so keep this mapping in step with any reader.
     */
    public static SoundSignal convertToSoundSignal(SignalBlockHeader h) {

        SoundSignal coSignal = null;

        if(h != null) {

            coSignal = new SoundSignal();
            coSignal.setMeasStartTime(h.getTimestamp(0));
            coSignal.setSamplingRate(h.getSampleRate());
            coSignal.setMeasDuration(h.getSampleCount());
            coSignal.setPrepareClockSyncTime(h.getEndTime());
            coSignal.setPrepareTime(h.getStopTime());
            coSignal.setPrepareTimeDiff(h.getRecordingCount());
            coSignal.setReadClockSyncTime(h.getStartTime());
            coSignal.setReadTime(h.getCreationDate());
            coSignal.setReadTimeDiff(h.getSerialNo());
            coSignal.setSoundSignalType(h.getCompressionType());
            
            log.info("converted CorrelationSignal to SoundSignal!");
        }
        return coSignal;

    }
    
    
    public static int calculateNoiseInterval(Date start, Date end) {
		
    	//calculate the interval
		double intervalMillis = end.getTime() - start.getTime();
		// The span is rounded up to whole seconds, for example 1500 ms gives 2 s.
		int interval = (int) Math.ceil(intervalMillis / 1000);
		//split into 360 segments, at least 3 sec each
		int segmentInterval = Math.max(interval / 360, 3);		
		log.info("calculated noise interval is " + segmentInterval + " sec");
		return segmentInterval;
	}
    
    
    /**
     * Encode given link pattern for check by android device.
     *
     * @param context  app context
     * @param linkName the link name, either as string of numbers or encoded
     * @return the encoded link string
     */
    public static String encodeForDevice(Context context,
                                         String linkName) {

        StringEncoder pattern = new StringEncoder();

        boolean ignoreApprovedKeyList;
        // Only the EASYSCAN app encodes the bare name; every other app adds the fixed prefix
        // first, so both sides must agree on the app mode.
        ignoreApprovedKeyList = !AppUtils.matchesAppName(context,
                new AppUtils.ScanMode[]{AppUtils.ScanMode.EASYSCAN});

        if(ignoreApprovedKeyList) {
            //encode with prefix of unapproved keys
            pattern.setInput("][}{?^*#" + linkName);
        } else {
            //encode without prefix
            pattern.setInput(linkName);
        }
        return pattern.encode();
    }
	
}
