/*
 * Runs the Bluetooth link to a Commlink device as an Android service. It owns one link object,
 * turns that object's callbacks into android.os.Message objects with integer what codes for every
 * registered Messenger, and starts syncs, connection tests, Alpha device commands and firmware
 * transfers. Each public start method saves its parameters and acts at once when the link is
 * READY. Otherwise it records a pendingState and connects, and onConnected replays that one
 * operation when READY arrives. During a sync each MeasurementEvent becomes a SyncUpdateTask on a
 * thread pool, and SYNC_FINISHED waits for all of them before clearing syncActive. Once the
 * service is unbound and no sync runs, a 15 s countdown stops it, and a notification shows battery
 * level and version meanwhile.
 */
package eu.alvavan.common.android.io.bluetooth;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import eu.alvavan.common.android.bluetooth.BluetoothConnection;
import eu.alvavan.common.android.io.R;
import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.io.wav.SoundEffectPlayer;
import eu.alvavan.common.android.io.wav.WavExporter;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.helper.DatabaseManager;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.device.DeviceModel;
import eu.alvavan.common.commlink.AlphaStateEvent;
import eu.alvavan.common.commlink.ChannelConfig;
import eu.alvavan.common.commlink.CommandEvent;
import eu.alvavan.common.commlink.CommandType;
import eu.alvavan.common.commlink.ConnectionSetup;
import eu.alvavan.common.commlink.ConnectionState;
import eu.alvavan.common.commlink.ConnectionTestEvent;
import eu.alvavan.common.commlink.DayHistogram;
import eu.alvavan.common.commlink.DeviceEvent;
import eu.alvavan.common.commlink.DeviceInfoEvent;
import eu.alvavan.common.commlink.DeviceSettings;
import eu.alvavan.common.commlink.DeviceSettingsEvent;
import eu.alvavan.common.commlink.FirmwareImage;
import eu.alvavan.common.commlink.FirmwareUpdateListenerAdapter;
import eu.alvavan.common.commlink.HistogramEvent;
import eu.alvavan.common.commlink.LevelEvent;
import eu.alvavan.common.commlink.LinkStateEvent;
import eu.alvavan.common.commlink.LoggerEventType;
import eu.alvavan.common.commlink.LoggerInfo;
import eu.alvavan.common.commlink.LoggerInfoEvent;
import eu.alvavan.common.commlink.MeasurementEvent;
import eu.alvavan.common.commlink.MeasurementSettings;
import eu.alvavan.common.commlink.PercentEvent;
import eu.alvavan.common.commlink.ProgressEvent;
import eu.alvavan.common.commlink.ReadingEvent;
import eu.alvavan.common.commlink.SignalBlockHeader;
import eu.alvavan.common.commlink.SoundFrameEvent;
import eu.alvavan.common.commlink.TimeRecordTable;
import eu.alvavan.common.commlink.WarningEvent;
import eu.alvavan.common.commlink.ZonescanCommunication;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.device.Checksum;
import eu.alvavan.common.datetime.DateUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class CommlinkService extends Service {

	/**
	 * The fixed id lets showNotification replace the same notification on each update and lets
	 * cancelNotification remove it.
	 */
	private static final int NOTIFICAION_ID = 57843909;
	

	/**
	 * Receives every callback from the link object, because connectCommlink registers this single
	 * instance as its listener. Each callback becomes a change to service state or a Message whose
	 * what code tells clients in messengers which event it carries.
	 */
	private class ServiceEventHandler extends FirmwareUpdateListenerAdapter {

		@Override
		public void onFound(ReadingEvent readingEvent) {
			// The reading's value is kept as firmwareVersion, which showNotification renders as
			// major.minor and getBatteryVoltageText scales by 0.01.
			firmwareVersion = readingEvent.getReading().getValue();
			updateBatteryLevel(readingEvent);
		}

		/**
		 * Updates the shown percentage only on a first reading or on a fall of more than one
		 * point, so small jitter does not re-post the notification. Example: with 80 stored, a
		 * reading of 79 keeps 80, a reading of 78 stores 78, and a rise to 85 is ignored. A
		 * negative reading always forces 0.
		 */
		private void updateBatteryLevel(ReadingEvent readingEvent) {
			final int currentValue = readingEvent.getReading().getPercent();
			if (currentValue < 0) {
				batteryLevel = 0;
				showNotification();
				return;
			}

			// -1 means no reading has arrived since the last CONNECTING state, so the first value
			// is always taken.
			if (batteryLevel == -1) {
				batteryLevel = currentValue;
				showNotification();
			} else if (batteryLevel - currentValue > 1) {
				batteryLevel = currentValue;
				showNotification();
			}
		}

		@Override
		public void onTime(LinkStateEvent linkEvent) {
			// The state is stored before it is forwarded as what 1 and acted on, because
			// onConnected and the start methods read connectionState.
			connectionState = linkEvent.getState();
			sendToMessengers(Message.obtain(null, 1, linkEvent));
			switch (connectionState) {
			case READY:
				// The queued operation runs only once the link reports READY. Resetting the
				// attempt counter gives a later drop a fresh five tries.
				showNotification();
				onConnected();
				reconnectAttempts = 0;
				break;
			case CONNECTING:
				// Clearing the level makes the first reading on this connection count as a first
				// reading again.
				batteryLevel = -1;
				break;
			case DISCONNECTED:
				// DISCONNECTED also removes the notification and then shares the teardown of the
				// three failure states below.
				cancelNotification();
				// fall through
			case COMMLINK_NOT_FOUND:
			case COMMLINK_NOT_PAIRED:
			case BLUETOOTH_OFF:
				// Teardown nulls connection and resets pendingState to NOTHING. The reconnect step
				// below must therefore set SYNCHRONIZE again after this, and connectCommlink
				// builds a new link object.
				disconnectCommlink();
				break;
			default:
				break;
			}
			// try reconnect
			if (connectionState == ConnectionState.DISCONNECTED
					&& syncTask != null
					&& syncTask.autoStart
					&& syncActive
					&& reconnectAttempts < 5) {
				// Only an automatically started sync that was still active when the link dropped
				// is resumed, at most five times in a row. The saved serial set is re-applied as
				// the selected channels, and the sync restarts through onConnected once READY
				// arrives.
				syncTask.setSelectedChannels(serialNumbers);
				pendingState = ServiceState.SYNCHRONIZE;
				connectCommlink(linkAddress);
				reconnectAttempts++;
				log.info("reconnecting link " + linkAddress + " try " + reconnectAttempts);
			}
		}

		@Override
		public void onProgress(ProgressEvent progressEvent) {
			// On SYNC_FINISHED, database work queued by onMeasurement is drained first. syncActive
			// therefore turns false only after every queued update has finished, so the countdown
			// cannot stop the service in the middle of a write.
			if (progressEvent.getType() == LoggerEventType.SYNC_FINISHED) {
				if (storeData == false) {
					// Blocks the calling callback thread until all queued futures complete.
					waitForDbUpdates();
				}
				log.info("SYNC_FINISHED");
				syncActive = false;
				// An unbound service starts its countdown here; a bound one waits for onUnbind
				// instead.
				if (!bound) {
					startCountdown();
				}
			}
			// Every progress event, SYNC_FINISHED included, reaches clients as what 3 before the
			// subclass hook sees it.
			sendToMessengers(Message.obtain(null, 3, progressEvent));
			if (syncTask != null && syncTask.autoStart) {
				syncNotifier.playSound(progressEvent);
			}
			onSyncEvent(progressEvent);
		}

		/**
		 * Waits for each submitted SyncUpdateTask in turn; a failed or interrupted one is logged
		 * and the rest are still awaited. The list is then emptied and the database backed up,
		 * which happens only when at least one update was pending.
		 */
		private void waitForDbUpdates() {
			if (!pendingUpdates.isEmpty()) {
				log.info("Waiting for db update threads to finish " + pendingUpdates.size());
				for (Future<Void> future : pendingUpdates) {
					try {
						future.get();
					} catch (InterruptedException | ExecutionException e) {
						log.error("database update interrupted " + ExceptionUtils.getStackTrace(e));
					}
				}
				pendingUpdates.clear();
				log.info("Finished waiting for db update threads. ");
				AppUtils.backupDatabase(CommlinkService.this,
						AppSettings.getDatabaseFileName(CommlinkService.this),
						AppSettings.getDatabaseVersion());
			}
		}

		@Override
		public void onInfo(LoggerInfoEvent infoEvent) {
			sendDeviceInfo(infoEvent.getInfo());
		}

		@Override
		public void onSoundFrame(SoundFrameEvent soundFrame) {
			onLinkEvent(soundFrame);
		}

		@Override
		public void onLevel(LevelEvent level) {
			onLoggerEvent(level);
		}

		@Override
		public void onMeasurement(MeasurementEvent measurementEvent) {
			// Database records are written only when storeData is false. Each event gets its own
			// SyncUpdateTask on dbExecutor, and its Future is kept so that SYNC_FINISHED can wait
			// for it.
			if (!storeData) {
				if (measurementEvent == null) {
					log.warn("SynchronizationDataEvent is null!");
				} else {
					log.info("started database update for the logger " + measurementEvent.getCode());
					final SyncUpdateTask updateTask = new SyncUpdateTask(measurementEvent);
					// When the executor queue of 200 is full, CallerRunsPolicy runs the task on
					// this callback thread instead, which slows event intake rather than rejecting
					// the update.
					pendingUpdates.add(dbExecutor.submit(updateTask));
				}
			}
		}

		@Override
		public void onSearch(WarningEvent warning) {
			// Only the warning code is forwarded, boxed as an Integer, under what 5.
			sendToMessengers(Message.obtain(null, 5, Integer.valueOf(
					warning.getCode())));
		}

		@Override
		public void onStarted() {
			// Link start-up reaches subclasses through the onIdle hook.
			onIdle();
		}

		@Override
		public void onUpdate(DeviceEvent deviceEvent) {
			sendToMessengers(Message.obtain(null, 7, deviceEvent));
		}

		@Override
		public void onLoggerState(ConnectionTestEvent test) {
			sendToMessengers(Message.obtain(null, 9, test));
		}

		@Override
		public void onSettings(AlphaStateEvent alphaEvent) {
			sendToMessengers(Message.obtain(null, 10, alphaEvent.getAlphaState()));

		}

		@Override
		public void onWakeup() {
			sendToMessengers(Message.obtain(null, 12, null));
		}
		
		@Override
		public void onError(DeviceSettingsEvent settingsEvent) {
			sendToMessengers(Message.obtain(null, 11, settingsEvent));
		}

		@Override
		public void onSearchDone() {
			sendToMessengers(Message.obtain(null, 14, null));
		}

		@Override
		public void onParameterSet() {
			sendToMessengers(Message.obtain(null, 13, null));
		}
	
		@Override
		public void onTimeout() {
			sendToMessengers(Message.obtain(null, 16, null));
		}

		@Override
		public void onMeasurementInfo(CommandEvent commandEvent) {
			sendToMessengers(Message.obtain(null, 15, commandEvent));
		}
		
		@Override
		public void onPercent(PercentEvent percentEvent) {
			log.info("Update: " + percentEvent.getDevice().getUpdateProgress() + " " + percentEvent.getPercent() + "%");
			sendToMessengers(Message.obtain(null, 8, percentEvent));
			// Logger firmware goes out one device at a time: the next logger's transfer starts
			// when the current one ends with COMPLETED or with ERROR, so one failed logger does
			// not halt the rest. firmwareImage is dereferenced here and must already be set.
			if ((percentEvent.getDevice().getUpdateProgress() == CommandType.COMPLETED 
					|| percentEvent.getDevice().getUpdateProgress() == CommandType.ERROR) 
					&& firmwareImage.getDeviceType() == FirmwareImage.DeviceType.LOGGER) {
				sendNextLoggerUpdate();
			}
		}
		
		@Override
		public void onHistogram(HistogramEvent histogramEvent) {
			// Only histogram channels 35 and 37 produce messages. Channel 35 sends what 18 with
			// the histogram wrapped in a TimeRecordTable, and channel 37 sends what 17 with no
			// payload; other channels are ignored.
			switch (histogramEvent.getChannel()) {
			case 35:
				sendToMessengers(Message.obtain(null, 18, new TimeRecordTable(histogramEvent.getHistogram()) ));
				break;
			case 37:
				sendToMessengers(Message.obtain(null, 17, null));
				break;
			}
		}
		
		@Override
		public void onTransfer(DeviceInfoEvent deviceInfoEvent) {
			sendToMessengers(Message.obtain(null, 19, deviceInfoEvent));
		}
	}

	/**
	 * Turns one MeasurementEvent into database records off the callback thread. It writes one
	 * Measurement per day histogram that falls inside a deployment of this logger in the selected
	 * project and attaches the recorded sound signal to one of them. It then notifies clients with
	 * DATA_AVAILABLE.
	 */
	private class SyncUpdateTask implements Callable {

		private final MeasurementEvent syncData;

		@Override
		public Object call() {
			// The result is always null; the task is a Callable only so that its Future can be
			// waited on.
			return runUpdate();
		}

		SyncUpdateTask(MeasurementEvent syncData) {
			this.syncData = syncData;
		}

		/**
		 * True when at least one histogram start lies inside a deployment of this logger in
		 * project p. runUpdate uses it to report skipped measurements only when nothing at all
		 * matches.
		 */
		private boolean hasMatchingMeasurement(Project2 p) {
			for (int i = 0; i < syncData.getHistogramCount(); ++i) {
				DayHistogram hist = syncData.getHistogram(i);
				if (SelectionModel.getInstance()
						.getLoggerDeploymentRepository()
						.findDeploymentAtTime(p.getId(), syncData.getCode(), hist.getStartDate()) != null) {
					return true;
				}
			}
			return false;
		}

		public Void runUpdate() {
			log.info("started database update for the logger " + syncData.getCode());
			SignalBlockHeader signalBlockHeader = syncData.getSession();
			SoundSignal signal = LoggerUtils.convertToSoundSignal(signalBlockHeader);
			// projectId is read from the service when the task runs, so it reflects the most
			// recent startSync at that moment.
			Project p = SelectionModel.getDatabaseManager().getDb().getProjectDao().queryForId(projectId);
			DataFactory<Date, Date, Date> dataFactory = SelectionModel.getInstance().getDataRepository();
			// dep carries the previous histogram's deployment into findDeployment, so consecutive
			// days inside one deployment skip a query. depTmp keeps the last deployment that
			// produced a measurement.
			boolean hasMatchingMeasurement = hasMatchingMeasurement(p);
			LoggerDeployment dep = null;
			LoggerDeployment depTmp = null;
			// create Measurement from histogram
			for (int i = 0; i < syncData.getHistogramCount(); ++i) {
				DayHistogram hist = syncData.getHistogram(i);
				dep = findDeployment(dep, p, syncData.getCode(), hist.getStartDate());
				// With no matching deployment the histogram is dropped. If no histogram matched at
				// all, each one is still reported to clients as MEASUREMENT_SKIPPED with its own
				// setup.
				if (dep == null) {
					// report the skipped measurement if no deployment matches any histogram
					if (!hasMatchingMeasurement) {
						final ProgressEvent event = new ProgressEvent(this,
								LoggerEventType.MEASUREMENT_SKIPPED,
								syncData.getCode(), 0, 0, ProgressEvent.SyncResult.SUCCESSFUL);
						event.setSetup(new ConnectionSetup(hist, signalBlockHeader));
						sendToMessengers(Message.obtain(null, 3, event));
					}
				} else {
					Measurement m = LoggerUtils.createMeasurement(dep, hist, syncData.getCode());
					// The period for the deployment's area is created or extended, with the
					// measurement start used as both ends and the fixed value 2160.
					dataFactory.getStreamAccess().createOrUpdateMeasurementPeriod(m.getMeasStartTime(),
							m.getMeasStartTime(), dep.getArea().getId(), 2160);
					// A negative scale skips saving the histogram values, while the measurement
					// itself is still kept.
					if (hist.getScale() >= 0) {
						LoggerUtils.saveHistogram(hist, m);
					}
					if (signalBlockHeader != null) {
						Date signalStartTime = signalBlockHeader.getTimestamp(0);
						Date histStartTime = m.getMeasStartTime();
						// attach the signal to the last measurement or to one that starts before or within 12 hours of it
						if (i == syncData.getHistogramCount() - 1
								|| histStartTime.before(signalStartTime)
								|| Math.abs(signalStartTime.getTime() - histStartTime.getTime()) <= 12 * 60 * 60 * 1000) {
							// Nulling the header after storing attaches the signal only to the
							// first qualifying measurement and tells the code after the loop that
							// it is done. The 12-hour window is 43,200,000 ms: with a signal at
							// 03:00, a histogram starting at 10:00 that day qualifies and one at
							// 16:00 does not, unless it is the last.
							storeSoundSignal(signalBlockHeader, signal, dep, m);
							signalBlockHeader = null; 
						}
					}
					depTmp = dep;
				}
			}
			// Logger metadata is refreshed from the last deployment that produced a measurement;
			// if none matched, depTmp is null and nothing is changed.
			updateLoggerFromDeployment(depTmp);
			// A signal still unattached here was taken by no histogram measurement, for example
			// because no histogram had a deployment. It then gets its own measurement, built from
			// the logger info and header and located at the signal's start time.
			if (signalBlockHeader != null) {
				dep = findDeployment(dep, p, syncData.getCode(), signal.getMeasStartTime());
				if (dep != null) {
					Measurement m = LoggerUtils.createMeasurement(dep, syncData.getInfo(),
							signalBlockHeader, syncData.getCode());
					dataFactory.getStreamAccess().createOrUpdateMeasurementPeriod(m.getMeasStartTime(),
							m.getMeasStartTime(), dep.getArea().getId(), 2160);
					storeSoundSignal(signalBlockHeader, signal, dep, m);
				} else {
					log.error("no deployment for logger " + syncData.getCode() + " at " + signal.getMeasStartTime());
				}
			}
			// send event after signal for sync close
			final ProgressEvent event = new ProgressEvent(this,
					LoggerEventType.DATA_AVAILABLE, syncData.getCode(), 0, 0, ProgressEvent.SyncResult.SUCCESSFUL);
			// DATA_AVAILABLE is sent only after the signal is stored, so clients see it after all
			// writes of this task.
			sendToMessengers(Message.obtain(null, 3, event));
			if (syncTask != null && syncTask.autoStart) {
				syncNotifier.playSound(event);
			}
			log.info("Finishing db update thread!!");
			return null;
		}

		/**
		 * Saves the signal blocks under measurement m, reloads the signal row, exports it as WAV,
		 * and then logs a summary.
		 */
		private void storeSoundSignal(SignalBlockHeader signalBlockHeader, SoundSignal signal,
				LoggerDeployment dep, Measurement m) {
			LoggerUtils.saveSignalBlocks(signalBlockHeader, signal, m);
			refreshSoundSignal(signal);
			// A serial of 0 in the log means the deployment has no device.
			int serial = (dep.getDevice() != null) ? dep.getDevice().getSerialNo() : 0;
			String duration = "0";
			if (signal.getSignalBlocks() != null && signal.getSignalBlocks().length > 0) {
				if (signal.getSamplingRate() != 0) {
					// The duration is block count times seconds per block. For example, 8 blocks
					// of 4096 values at 1024 Hz give "8 * 4.0s". It stays "0" when there are no
					// blocks or the rate is zero.
					duration = signal.getSignalBlocks().length + " * " +
							(signal.getSignalBlocks()[0].getValueCount() / signal.getSamplingRate()) + "s";
				}
			}
			log.info("createSoundSignal for logger {} start at {}  freq {}Hz  length {}  type {}",
					Integer.valueOf(serial), signal.getMeasStartTime(), Double.valueOf(signal.getSamplingRate()),
					duration, signal.getSoundSignalType());
		}

		private void refreshSoundSignal(SoundSignal signal) {
			DatabaseManager.getInstance().getDb().getSoundSignalDao().refresh(signal);
			WavExporter.exportSignal(signal, syncData.getCode());
		}

		/**
		 * Reuses lastDep when timestamp lies strictly after its deploy time and before its collect
		 * time; a deployment with no collect time counts as open-ended. Otherwise it queries the
		 * database. A null timestamp yields null without any query.
		 */
		private LoggerDeployment findDeployment(LoggerDeployment lastDep, Project p, int serialNo, Date timestamp) {
			if (timestamp == null) {
				return null;
			}
			if (lastDep != null
					&& lastDep.getDeployTime() != null
					&& lastDep.getDeployTime().before(timestamp)
					&& (lastDep.getCollectTime() == null || lastDep.getCollectTime().after(timestamp))) {
				return lastDep;
			}
			return SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao()
					.findLoggerDeploymentForProjectAndSerialNoAtTime(p.getId(),
							serialNo, timestamp);
		}

		/**
		 * Copies firmware version, device time and operating window from the synced LoggerInfo
		 * into the deployment's Logger. It then stamps the deployment with the current time as
		 * last data received.
		 */
		private void updateLoggerFromDeployment(LoggerDeployment dep) {
			if (dep == null) {
				return;
			}
			LoggerInfo info = syncData.getInfo();
			Logger l = dep.getLogger();
			l.setVersion(info.firmwareVersion);
			l.setDeviceTime(info.date);
			// info.gain and info.threshold are turned into dates with DateUtils.toDate and stored
			// as operate start and stop times.
			l.setOperateStartTime(DateUtils.toDate(info.gain));
			l.setOperateStopTime(DateUtils.toDate(info.threshold));
			SelectionModel.getInstance().getLoggerRepository().update(l);
			dep.setLastDataRcvd(new Date());
			SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().update(dep);
		}
	}

	/**
	 * Gives the service a grace period before stopping itself. It waits up to waitMillis on its
	 * own monitor and stops the service only if, when the wait ends, no client is bound and no
	 * sync runs. An interrupt ends the wait early and still runs that check.
	 */
	private class CountdownThread extends Thread {

		private int waitMillis = 15000;

		@Override
		public void run() {
			log.info("Countdown started");
			synchronized (this) {
				try {
					this.wait(waitMillis);
				} catch (InterruptedException iE) {
				}
			}
			log.info("Countdown stopped. isBound: " + bound + " syncActive: " + syncActive );
			if (!bound && !syncActive) {
				stopSelf();
			}
		}
	}

	/**
	 * Lets in-process clients get the service object after binding and call its public methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public CommlinkService getService() {
			// Return this instance so clients can call public methods
			return CommlinkService.this;
		}
	}

	/**
	 * An operation queued while the link is not READY. onConnected maps each value to one call on
	 * the link object and then resets the state to NOTHING.
	 */
	private enum ServiceState {
		NOTHING,
		LOGGER_STATE_CONTINOUS,
		LOGGER_STATE_SINGLE,
		SYNCHRONIZE,
		START_LOGGER_UPDATE,
		START_LINK_UPDATE,
		START_ALPHA_UPDATE,
		CONNECTION_TEST,
		ALPHA_STATE,
		ALPHA_READ_PARAMETER,
		ALPHA_WRITE_PARAMETER,
		ALPHA_SENDTESTMAIL,
		ALPHA_SET_INSTALLATIONMODE,
		ALPHA_READ_LOGFILE,
		SEND_WAKEUP,
		ALPHA_START_ANTENNASEARCH,
		ALPHA_READ_MODEMINITRESULT,
		ALPHA_START_GPS,
		ALPHA_GPS_STATE,
		ALPHA_STOP_GPS
	}

	private final IBinder binder = new LocalBinder();
	
	/**
	 * Holds the last state reported by the link through onTime, or DISCONNECTED as set by
	 * disconnectCommlink. Every start method uses it to decide whether to act now or defer.
	 */
	protected ConnectionState connectionState = ConnectionState.DISCONNECTED;
	
	private final BluetoothConnection contextHolder = new BluetoothConnection();
	
	/**
	 * -1 means no battery reading yet; showNotification then shows "Commlink connected" instead of
	 * a percentage.
	 */
	private int batteryLevel = -1;
	/**
	 * Client callbacks; sendToMessengers drops any client whose send fails.
	 */
	private final ArrayList<Messenger> messengers = new ArrayList<Messenger>();
	private ExecutorService dbExecutor;
	/**
	 * Futures of the SyncUpdateTasks submitted since the last drain; onMeasurement fills the list
	 * and waitForDbUpdates empties it.
	 */
	private Collection<Future<Void>> pendingUpdates;
	/**
	 * Null whenever no link exists; connectCommlink creates it and disconnectCommlink clears it.
	 */
	protected ZonescanCommunication connection;
	private final ServiceEventHandler eventHandler = new ServiceEventHandler();

	/**
	 * Set by the start methods when the link is not READY, and consumed by onConnected.
	 */
	private ServiceState pendingState;

	/**
	 * Parameters saved by the start methods so that onConnected can replay the call once the link
	 * is READY.
	 */
	private int loggerId;
	private int testMode;
	private int testParameter;
	private int firmwareVersion;
	private FirmwareImage firmwareImage;
	/**
	 * Logger serial list and the index of the next logger for the sequential firmware updates
	 * driven by sendNextLoggerUpdate.
	 */
	private int[] loggerIds;
	private int loggerIndex;
	private int alphaAddress;
	private DeviceModel alphaModel;
	private int alphaIndex;
	private DeviceSettings parameterWriteData;
	private int installationMode;
	private int wakeupDuration;

	/**
	 * bound is set by onBind and onRebind and cleared by onUnbind. Together with syncActive it
	 * decides whether the countdown may stop the service.
	 */
	protected boolean bound;
	private boolean syncActive;

	private CountdownThread countdownThread;
	private boolean notificationShown;
	private SoundEffectPlayer syncNotifier;
	/**
	 * Counts consecutive reconnect tries after a drop during a sync. onTime caps it at 5 and
	 * resets it on READY.
	 */
	private int reconnectAttempts;
	private int projectId;
	private MeasurementSettings syncTask;
	private String linkAddress;
	private final int timeoutMs = 15000;
	private boolean storeData;
	/**
	 * Loggers of the current sync, kept as a synchronized set so that onTime can re-select them
	 * after a reconnect.
	 */
	private Set<Integer> serialNumbers;
	protected final org.slf4j.Logger log;

	public CommlinkService() {
		log = LoggerFactory.getLogger(this.getClass());
		this.reconnectAttempts = 0;
		this.pendingUpdates = new LinkedList<>();
		this.pendingState = ServiceState.NOTHING;
	}

	@Override
	public IBinder onBind(Intent intent) {
		log.info("onBind");
		// Marking the service bound keeps a running countdown from stopping it; every client gets
		// the same LocalBinder.
		this.bound = true;
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The pool has one thread per processor and a bounded queue of 200. Core size equals
		// maximum size, so the one-minute keep-alive never retires threads.
		int processors = Runtime.getRuntime().availableProcessors();
		dbExecutor = new ThreadPoolExecutor(processors, processors,
				1, TimeUnit.MINUTES,
				new ArrayBlockingQueue<Runnable>(200, false), new ThreadPoolExecutor.CallerRunsPolicy());

		// Registered here and unregistered in onDestroy, so every link object built by
		// connectCommlink shares this application-level holder.
		contextHolder.register(getApplicationContext());

		// The app name serves as channel id here and in showNotification, so both places must
		// derive it the same way.
		final String channelId = AppUtils.getAppName(this.getApplicationContext());

		// NotificationChannels for Android 8.0
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// The user-visible name of the channel.
		CharSequence name = "Notifications";
		// The user-visible description of the channel.
		String description = "Alvavan Notify Channel";

		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		// Notification channels exist only from API 26 on; older versions post without one.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
			// Configure the notification channel.
			mChannel.setDescription(description);
		
			if (mNotificationManager != null) {
				mNotificationManager.createNotificationChannel(mChannel);
			}
		}
		syncNotifier = new SoundEffectPlayer(this);
	}

	@Override
	public void onDestroy() {
		// The notification and the Bluetooth registration are released first. The executor then
		// stops accepting work while already queued updates may still finish, and finally the link
		// is closed.
		log.info("onDestroy");
		cancelNotification();
		contextHolder.unregister();
		if (dbExecutor != null) {
			dbExecutor.shutdown();
		}
		if (connection != null) {
			connection.disconnectLink();
		}
		// Ends the countdown early and waits for it so the thread does not outlive the service.
		if (countdownThread != null) {
			countdownThread.interrupt();
			try {
				countdownThread.join();
			} catch (InterruptedException ignore) {
			}
		}
		if(syncNotifier != null) {
			syncNotifier.release();
		}
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		log.info("onRebind");
		this.bound = true;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		log.info("onStartCommand");
		// A start without any binding triggers the countdown at once, so a started but unused
		// service stops after 15 s.
		if(!bound && !syncActive) {
			startCountdown();
		}
        return 2; //START_NOT_STICKY
    }
	
	@Override
	public boolean onUnbind(Intent intent) {
		log.info("onUnbind");
		// Clearing bound before the countdown check lets an unbound, idle service stop after 15 s.
		this.bound = false;
		if(!syncActive) {
			startCountdown();
		}
		// Returning true asks the system to call onRebind rather than onBind on the next bind.
		return true;
	}

	public void addMessenger(Messenger messenger) {
		// A Messenger added twice receives every message twice; removeMessenger drops only one
		// occurrence.
		messengers.add(messenger);
	}
	
	public void removeMessenger(Messenger messenger) {
		messengers.remove(messenger);
	}

	/**
	 * Creates the link object on first use and lets its state callbacks drive onTime. For an
	 * existing link, it reconnects unless already CONNECTED or CONNECTING. In both of those later
	 * branches it echoes the current state to clients as what 1, so they learn it at once.
	 */
	public void connectCommlink(String address) {
		log.info("connectCommlink");
		if ( connection == null ) {
			log.info("zonescanCommunication == null");
			this.connection = new ZonescanCommunication(contextHolder);
			connection.addListener(eventHandler);
			connection.connectLink(address);
		} else if ( connectionState != ConnectionState.CONNECTED
				&& connectionState != ConnectionState.CONNECTING ) {
			log.warn("link not connected/connecting");
			connection.connectLink(address);
			sendToMessengers(Message.obtain(null, 1, new LinkStateEvent(this, connectionState, address)));
		} else {
			sendToMessengers(Message.obtain(null, 1, new LinkStateEvent(this, connectionState, address)));
		}
	}

	/**
	 * Ends any link and forgets the queued operation. The listener is removed before
	 * disconnectLink, so the DISCONNECTED state is set here instead of waiting for a callback.
	 */
	public void disconnectCommlink() {
		log.info("disconnectCommlink");
		pendingState = ServiceState.NOTHING;
		connectionState = ConnectionState.DISCONNECTED;
		if (connection != null) {
			connection.removeListener(eventHandler);
			connection.disconnectLink();
			connection = null;
		}
	}
	
	/**
	 * Same pattern as the other start methods: store parameters, act now when READY, or else queue
	 * the operation in pendingState and connect unless a connection is already under way. A later
	 * start call overwrites an earlier queued one.
	 */
	public void startLoggerState(int loggerId, String address) {
		this.loggerId = loggerId;
		if (connectionState == ConnectionState.READY) {
			connection.connectLogger(loggerId);
		} else {
			pendingState = ServiceState.LOGGER_STATE_CONTINOUS;
			if (connectionState != ConnectionState.CONNECTING
					&& connectionState != ConnectionState.CONNECTED) {
				connectCommlink(address);
			}
		}
	}
	
	public void stopCurrentOperation() {
		if (connection != null) {
			connection.clearSyncFlag();
		}
	}
	
	public void startConnectionTest(int loggerId, int testMode, int testParameter, String address) {
		this.loggerId = loggerId;
		this.testMode = testMode;
		this.testParameter = testParameter;
		if (connectionState == ConnectionState.READY) {
			connection.startConnectionTest(loggerId, testMode, testParameter);
		} else {
			pendingState = ServiceState.CONNECTION_TEST;
			if (connectionState != ConnectionState.CONNECTING
					&& connectionState != ConnectionState.CONNECTED) {
				connectCommlink(address);
			}
		}
	}

	public void startAlphaState(int alphaAddress, DeviceModel alphaModel, String address) {
		this.alphaAddress = alphaAddress;
		this.alphaModel = alphaModel;
		if (connectionState == ConnectionState.READY) {
			connection.startModem(alphaAddress, alphaModel);
		} else {
			pendingState = ServiceState.ALPHA_STATE;
			if (connectionState != ConnectionState.CONNECTING
					&& connectionState != ConnectionState.CONNECTED) {
				connectCommlink(address);
			}
		}
	}

	public boolean isBound() {
		return this.bound;
	}

	/**
	 * Bounds are inclusive: with 5..10, the values 5 and 10 pass, while 4 and 11 throw with the
	 * given label.
	 */
	private void checkRange(int value, int minimum, int maximum, String message) throws BluetoothException {
		if (value < minimum) {
			throw new BluetoothException(message + " " + value + " is below allowed Minimum");
		} else if (value > maximum) {
			throw new BluetoothException(message + " " + value + " is above allowed Maximum");
		}
	}

	private void startSynchronization(MeasurementSettings syncTask) {
		// syncActive is set before the sync starts so that countdowns and isSyncActive see it at
		// once; it is cleared on SYNC_FINISHED.
		syncActive = true;
		connection.startSync(syncTask);
	}

	public boolean isSyncActive() {
		return syncActive;
	}

	public boolean isDisconnected() {
		// True when there is no link, or when the link reports its sync as stopped.
		return connection == null || connection.isSyncStopped();
	}

	/**
	 * Builds the MeasurementSettings for a sync from the project's SyncSettings, validates them,
	 * and starts or queues the sync. Any out-of-range value throws BluetoothException before
	 * syncTask or the link is touched, but projectId, storeData, linkAddress and serialNumbers
	 * have already been replaced.
	 */
	public void startSync(int projectId, BluetoothQuery query, int[] loggers,
			String address, boolean storeData, boolean linkTime) throws BluetoothException {
		this.projectId = projectId;
		this.storeData = storeData;
		this.linkAddress = address;
		Project2<Date> p = SelectionModel.getInstance().getDataRepository().getRecordRepository().getEntity(projectId);
		if (p == null) {
			throw new BluetoothException("Could not find project " + projectId);
		}
		
		// This list goes into MeasurementSettings; the field set is a separate copy used for
		// reconnects.
		ArrayList<Integer> serialNumbers = new ArrayList<Integer>(loggers.length);
		this.serialNumbers = Collections.synchronizedSet(new HashSet<>());
		for (int sn : loggers) {
			serialNumbers.add(Integer.valueOf(sn));
			this.serialNumbers.add(Integer.valueOf(sn));
		}
		
		int startTime;
		int endTime;
		int reachabilityIntervalActive;
		int reachabilityIntervalStandby;

		SyncSettings settings = new SyncSettings();
		settings.load(p.getId());

		boolean radioWindowActive = settings.isWindowEnabled();
		// Times are minutes of the day, so 0..1439 covers 00:00 to 23:59. The active interval must
		// lie in 5..10 and the standby interval in 30..180.
		if (radioWindowActive) {
			startTime = DateUtils.toMinutes(settings.getOperationStart());
			endTime = DateUtils.toMinutes(settings.getOperationEnd());
			reachabilityIntervalActive = settings.getActiveInterval();
			reachabilityIntervalStandby = settings.getStandbyInterval();
			checkRange(reachabilityIntervalActive, 5, 10, "radio window interval while active");
			checkRange(reachabilityIntervalStandby, 30, 180, "radio window interval during standby");
			checkRange(startTime, 0, 1439, "radio window start time");
			checkRange(endTime, 0, 1439, "radio window end time");
		} else {
			// Without a radio window, a fixed window from minute 1139 to 1140 is used with the
			// lowest intervals the checks above accept.
			startTime = 1139;
			endTime = startTime + 1;
			reachabilityIntervalActive = 5;
			reachabilityIntervalStandby = 30;
		}
		ChannelConfig config = new ChannelConfig();
		ChannelConfig commlinkConfig = config;
		// Channel 0 carries the window and the active interval; the standby interval is passed as
		// the trigger level.
		commlinkConfig.setChannel(0, startTime, endTime,
				reachabilityIntervalActive, 255);
		commlinkConfig.setTriggerLevel(reachabilityIntervalStandby);
		log.info("StartSync isRadioWindowActive " + settings.isWindowEnabled());
		log.info("StartSync Radio " + Checksum.formatTime(startTime) + "-" + Checksum.formatTime(endTime) + "  standby interval "
				+ reachabilityIntervalStandby + "s" + "  active interval " + reachabilityIntervalActive + "s");
		
		boolean noiseMeasurementActive = settings.isNoiseEnabled();
		int measurementStart;
		int measurementEnd = 3000;
		int recordsRequested;
		int recordsInterval;
		if (noiseMeasurementActive) {
			measurementStart = DateUtils.toMinutes(settings.getNoiseStart());
			measurementEnd = DateUtils.toMinutes(settings.getNoiseEnd());
			recordsInterval = settings.getNoiseInterval();
			int diff = measurementEnd - measurementStart;
			// A window across midnight wraps around. For example, start 22:00 (1320) and end 06:00
			// (360) give -960 + 1440 = 480 minutes, and with an interval of 60 that is 480 * 60 /
			// 60 = 480 records.
			if (diff < 0) {
				diff += 1440;
			}
			recordsRequested = diff * 60 / recordsInterval;
			checkRange(measurementStart, 0, 1439, "noise measurement start time");
			checkRange(measurementEnd, 0, 1439, "noise measurement end time");
			checkRange(recordsInterval, 1, 65536, "noise measurement interval");
		} else {
			// disable noise measurement
			measurementStart = 120;
			// Only the ZONESCAN_SMART app keeps start 120 and gets end 121. Other apps move the
			// start to 3000 and keep the initial end of 3000. Both request 2 records with an
			// interval of 30, and none of these values is range-checked.
			recordsRequested = 2;
			
			if (!AppUtils.matchesAppName(getApplicationContext(), new AppUtils.ScanMode[]{AppUtils.ScanMode.ZONESCAN_SMART})) {
				// Zonescan Classic gets a deactivated noise interval
				measurementStart = 3000;
				recordsInterval = 30;
			} else {
				measurementEnd = 121;
				recordsInterval = 30;
			}
		}
		log.info("StartSync isNoiseMeasurementActive " + settings.isNoiseEnabled());
		log.info("StartSync Histo " + Checksum.formatTime(measurementStart) + "-" + Checksum.formatTime(measurementEnd)
				+ " interval=" + recordsInterval + " count=" + recordsRequested);
		
		boolean recordingActive = settings.isCorrelationActive();
		int startTimeCompressionRecording = DateUtils.toMinutes(settings.getCorrelationStart());
		checkRange(startTimeCompressionRecording, 0, 1439, "correlation start time");
		int downsampleFactor = settings.getCorrelationSampleFactor();
		checkRange(downsampleFactor, 4, 256, "correlation sampling factor");
		int blockSets = settings.getCorrelationTypes();
		checkRange(blockSets, 1, 4, "correlation blocks count");
		int blocksInterval = settings.getCorrelationPause();
		checkRange(blocksInterval, 1, 65535, "correlation blocks pause");
		// The cast applies to the sample rate alone, before multiplying. For example, a rate of
		// 4000 and a duration of 10 give 40000 / 1024 = 39 captures, which must fall within
		// 1..511.
		int captures = (int) SignalBlockHeader.sampleRateFor(downsampleFactor) * settings.getCorrelationDuration() / 1024;
		checkRange(captures, 1, 511, "correlation duration");
		int settingChannel = settings.getCorrelationSignalType();
		checkRange(settingChannel, 0, 5, "correlation signal type");
		// With recording active, the captures are split across the channels of the signal type;
		// otherwise the full count is kept.
		int recordingBlocks = recordingActive ? captures / SignalBlockHeader.channelsFor(settingChannel)
				: captures;

		int timeToLock = settings.getLoggerLockMinutes();
		checkRange(timeToLock, 0, 255, "logger lock minutes");
		int wakeupDuration = settings.getWakeupDuration();
		checkRange(wakeupDuration, 0, 180, "wakeup duration for loggers");
		
		log.info("StartSync isCorrelationRecordingActive " + settings.isCorrelationActive());
		log.info("StartSync Corr " + Checksum.formatTime(startTimeCompressionRecording) + " duration=" + settings.getCorrelationDuration()
				+ " sampfact=" + downsampleFactor + " type=" + settingChannel + " blockPause="
				+ blocksInterval + " blocks=" + blockSets);

		boolean softSync;
		// LIST never uses a soft sync and REACHABLE always does. Any other query follows the
		// project's operating type, with DRIVEBY projects synced softly.
		switch (query) {
		case LIST:
			softSync = false;
			break;
		case REACHABLE:
			softSync = true;
			break;
		default:
			softSync = p.getOperatingType() == OperatingType.DRIVEBY;
			break;
		}
		// The wakeup duration was range-checked before this reset, so an invalid setting fails
		// even a soft sync.
		if (softSync) {
			wakeupDuration = 0; // no wakeup for soft sync requests
		}

		log.info("StartSync Wakeup=" + wakeupDuration + " loggerLockMin=" + timeToLock + " setLinkTime="+ settings.isLinkTime());
		// syncTask is kept in a field so that onConnected and the reconnect in onTime can start it
		// later.
		syncTask = new MeasurementSettings(serialNumbers, wakeupDuration, softSync, !storeData, 
				measurementStart, recordsRequested, recordsInterval, 0, commlinkConfig,
				recordingActive, !storeData, startTimeCompressionRecording, downsampleFactor, blockSets, blocksInterval,
				recordingBlocks, settingChannel, timeToLock);
		// setReady gets the stored link-time setting, and setBusy gets the caller's linkTime flag.
		syncTask.setReady(settings.isLinkTime());
		syncTask.setBusy(linkTime);
		if (connectionState == ConnectionState.READY) {
			startSynchronization(syncTask);
		} else {
			pendingState = ServiceState.SYNCHRONIZE;
			if (connectionState != ConnectionState.CONNECTING
					&& connectionState != ConnectionState.CONNECTED) {
				connectCommlink(address);
			}
		}
	}

	public void finishPendingUpdates() {
		if (connection != null) {
			connection.stopSync();
		}
	}
	
	public void startLinkUpdate(String fileName, String address) {
		// Returns silently, with no message to clients, when the image is not a Commlink or
		// EasyScanLink image or did not load.
		firmwareImage = new FirmwareImage(fileName);
		if (firmwareImage.getDeviceType() != FirmwareImage.DeviceType.COMMLINK
				&& firmwareImage.getDeviceType() != FirmwareImage.DeviceType.EASYSCANLINK) {
			return;
		}
		if (firmwareImage.getLoadStatus() != FirmwareImage.LoadStatus.OK) {
			return;
		}
		if (connectionState == ConnectionState.READY) {
			sendCommlinkUpdate();
		} else {
			pendingState = ServiceState.START_LINK_UPDATE;
			if (connectionState != ConnectionState.CONNECTING
					&& connectionState != ConnectionState.CONNECTED) {
				connectCommlink(address);
			}
		}
	}

	public void sendCommlinkUpdate() {
		connection.startTransfer(ZonescanCommunication.DeviceType.COMMLINK, firmwareImage, 0);
	}

	public void startAlphaUpdate() {
		ZonescanCommunication.DeviceType deviceType;
		// AlphaV1Ethernet and AlphaV2 map to their own transfer types. Every other image type is
		// sent as ALPHA_GSM to the device at alphaIndex.
		switch (firmwareImage.getDeviceType()) {
		case AlphaV1Ethernet:
			deviceType = ZonescanCommunication.DeviceType.ALPHA_ETHERNET;
			break;
		case AlphaV2:
			deviceType = ZonescanCommunication.DeviceType.ALPHAV2;
			break;
		default:
			deviceType = ZonescanCommunication.DeviceType.ALPHA_GSM;
			break;
		}
		connection.startTransfer(deviceType, firmwareImage, alphaIndex);
	}

	private void sendNextLoggerUpdate() {
		// Example with loggerIds {7, 9}: the first call sends to 7 and sets loggerIndex to 1, the
		// second sends to 9, and the third returns because the index 2 equals the length.
		if (loggerIndex >= loggerIds.length) {
			return;
		}
		loggerIndex++;
		connection.startTransfer(ZonescanCommunication.DeviceType.LOGGER, firmwareImage, loggerIds[loggerIndex - 1]);
	}

	/**
	 * Synchronized so that two callers cannot both find no live thread. A countdown already
	 * running is neither restarted nor extended.
	 */
	private synchronized void startCountdown() {
		if (countdownThread == null || !countdownThread.isAlive()) {
			countdownThread = new CountdownThread();
			countdownThread.start();
		}
	}
	
	protected void sendToMessengers(android.os.Message msg) {
		for (int i = messengers.size() - 1; i>=0 ; i--) {
			try {
				// Each client receives its own copy, so a single Message instance is never sent
				// twice.
				Message clone = new Message();
				clone.copyFrom(msg);
				messengers.get(i).send(clone);
			}
			catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
				messengers.remove(i);
			}
		}
	}

	/**
	 * Posts or replaces the single notification. For example, battery 82 and version value 215
	 * show "Commlink Batt.: 82%  Vers.: 2.15". The value 1203 shows 12.03, because the minor part
	 * is padded to two digits.
	 */
	private void showNotification() {
		final String channelId = AppUtils.getAppName(this.getApplicationContext());
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Masking the time to 28 bits keeps the request code a non-negative int; the wrapped
		// intent is empty and immutable.
		PendingIntent notificationIntent = PendingIntent.getBroadcast(this, (int) (System.currentTimeMillis() & 0xfffffff), new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
		        .setSmallIcon(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP? R.drawable.alvavan_notify : R.drawable.ic_notify)
		        .setContentTitle(channelId)
		        .setContentText((batteryLevel != -1 ?
		        		String.format("Commlink Batt.: %d%%  Vers.: %d.%02d",
		        				Integer.valueOf(batteryLevel),
		        				Integer.valueOf(firmwareVersion / 100),
		        				Integer.valueOf(firmwareVersion % 100))
		        		: "Commlink connected"))
		        .setContentIntent(notificationIntent)
		        .setOngoing(false).setColor(Color.parseColor("#0277BD"));
		if (mNotificationManager != null) {
			mNotificationManager.notify(NOTIFICAION_ID, mBuilder.build());
			notificationShown = true;
		}
	}

	private void cancelNotification() {
		// Skips the system call when nothing was posted.
		if(notificationShown) {
			notificationShown = false;
			NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
				mNotificationManager.cancel(NOTIFICAION_ID);
			}
		}
	}

	/**
	 * Replays the queued operation with the parameters saved by its start method, then resets
	 * pendingState so the operation runs only once per READY. ALPHA_GPS_STATE and NOTHING do
	 * nothing.
	 */
	protected void onConnected() {
		log.info("Commlink connected doWhenConnected=" + pendingState);
		switch (pendingState) {
		case SYNCHRONIZE:
			startSynchronization(syncTask);
			break;
		case LOGGER_STATE_CONTINOUS:
			connection.connectLogger(loggerId);
			break;
		case CONNECTION_TEST:
			connection.startConnectionTest(loggerId, testMode, testParameter);
			break;
		case LOGGER_STATE_SINGLE:
			connection.searchLogger(loggerId);
			break;
		case START_LOGGER_UPDATE:
			sendNextLoggerUpdate();
			break;
		case START_LINK_UPDATE:
			sendCommlinkUpdate();
			break;
		case START_ALPHA_UPDATE:
			startAlphaUpdate();
			break;
		case ALPHA_STATE:
			connection.startModem(alphaAddress, alphaModel);
			break;
		case ALPHA_READ_PARAMETER:
			connection.beginDeviceSettings(alphaAddress, alphaModel);
			break;
		case ALPHA_WRITE_PARAMETER:
			connection.startDeviceUpdate(parameterWriteData);
			break;
		case ALPHA_SENDTESTMAIL:
			connection.sendReadStatus(alphaAddress);
			break;
		case ALPHA_SET_INSTALLATIONMODE:
			connection.sendSetValue(alphaAddress, installationMode);
			break;
		case ALPHA_READ_LOGFILE:
			connection.startModemTransfer(alphaAddress);
			break;
		case SEND_WAKEUP:
			connection.startWakeup(this.wakeupDuration);
			break;
		case ALPHA_START_ANTENNASEARCH:
			connection.sendReadInfo(alphaAddress);
			break;
		case ALPHA_READ_MODEMINITRESULT:
			connection.startSearchLoggerCheck(alphaAddress);
			break;
		case ALPHA_START_GPS:
			connection.switchModemOn(alphaAddress);
			break;
		case ALPHA_STOP_GPS:
			connection.switchModemOff(alphaAddress);
			break;
		case ALPHA_GPS_STATE:
		default:
			break;
		}
		pendingState = ServiceState.NOTHING;
	}

	protected void onSyncEvent(ProgressEvent progressEvent) {
		// hook for subclasses
	}

	protected void onLoggerEvent(LevelEvent level) {
		// hook for subclasses
	}

	protected void onLinkEvent(SoundFrameEvent soundFrame) {
		// hook for subclasses
	}

	protected void sendDeviceInfo(LoggerInfo info) {
		sendToMessengers(Message.obtain(null, 2, info));
	}
	
	protected void onIdle() {
		// hook for subclasses
	}

	/**
	 * Returns null when no reading has set firmwareVersion or the link is not CONNECTED,
	 * INITIALIZING or READY. Otherwise it scales that value by 0.01 in US format with at most two
	 * decimals, so 372 gives "3.72" and 370 gives "3.7".
	 */
	public String getBatteryVoltageText() {
		if (firmwareVersion == 0)
			return null;
		if (connectionState != ConnectionState.CONNECTED
				&& connectionState != ConnectionState.INITIALIZING
				&& connectionState != ConnectionState.READY)
			return null;
		final double voltage = firmwareVersion * 0.01;
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		format.setMaximumFractionDigits(2);
		return format.format(voltage);
	}

}
