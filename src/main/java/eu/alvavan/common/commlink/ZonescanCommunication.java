/*
 * Drives a commlink device over a DeviceConnection and turns its reply frames into listener
 * events. Outgoing requests are queued on the Commlink, and every reply comes back through
 * onPacket, which sends it to a handler chosen by frame.command. Three flows share that path and
 * the fields below. The logger synchronization is a step machine that runSyncStep advances once
 * per finished reply. Firmware transfers are active while transferActive is set, and their frames
 * go first to handleLoggerResponse. Wrapped 0x40 packets are read according to lastCommand, so
 * each wrapped reply is interpreted by whichever sendPacket call came last.
 */
package eu.alvavan.common.commlink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import eu.alvavan.common.data.codec.AdpcmCodec;
import eu.alvavan.common.data.device.DeviceModel;
import eu.alvavan.common.device.Checksum;
import eu.alvavan.common.device.DeviceConnection;
import eu.alvavan.common.device.DeviceStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZonescanCommunication implements ConnectionListener {
	
    private static final Logger log = LoggerFactory.getLogger(ZonescanCommunication.class); 
	
	private LinkEventDispatcher listeners = new LinkEventDispatcher();
	
	private ConnectionState connectionState = ConnectionState.DISCONNECTED;
	
	/**
	 * Filled from 0x01 and 0x2D replies. getValue() is compared with thresholds such as 233, 234,
	 * 236 and 0xe8 to pick which commands to send, and it is logged as value/100 "." value%100, so
	 * 236 logs as "2.36".
	 */
	private SensorReading commlinkInfo = new SensorReading();
	/**
	 * Holds the second "|"-separated part of the matched port entry, or the raw link name. It is
	 * reported with every link state change and cleared to null after a disconnect or
	 * connection-info event.
	 */
	private String portName = null;

	Commlink link;

	/**
	 * Index into loggersToSync when autoStart is off. It is incremented each time LOGGERLOCK moves
	 * on to the next logger.
	 */
	private int syncIndex;
	private boolean loggerInSyncList;
	/**
	 * Address of the logger being synchronized. In autoStart mode, 0 means the search has not
	 * reported a logger yet.
	 */
	private int currentLogger;
	private LoggerInfo loggerInfo; 
	/**
	 * Correlation header and signal blocks, filled by 0x28/0x51 and 0x29/0x52 replies. It is reset
	 * to null for every logger so that the previous logger's data is never reported again.
	 */
	private SignalBlockHeader counters;
	private DayHistogram[] histograms;
	/**
	 * Starts at -1 in GETCORRSETTINGS so that the first increment in GETCORRSIGNAL requests block
	 * 0.
	 */
	private int corrIndex;
	private int ampDistIndex;
	/**
	 * In autoStart mode, each logger is removed once its lock is acknowledged, and the sync ends
	 * when the list is empty.
	 */
	private ArrayList<Integer> loggersToSync;
	/**
	 * Shared between sync search retries in onPacket and the firmware search retries in
	 * handleLoggerResponse.
	 */
	private int retryCount;
	
	private SyncStep syncStep;
	private boolean syncRunning;
	private boolean stopRequested;
	/**
	 * When set, SETRADIOPARAMS sends the time or correlation settings. It starts from isReady()
	 * and is also forced when the logger clock is more than 60 s off.
	 */
	private boolean resyncNeeded;

	/**
	 * While set, every 0x14 reply received outside a sync queues another search of loggerAddress,
	 * so the search repeats until clearSyncFlag() is called.
	 */
	private boolean connectPending;
	private boolean connectAfterPair;
	private boolean connectionTestRunning;

	private MeasurementSettings loggerSettings;

	/**
	 * Starts as NOT_FOUND for each logger. It becomes ERROR_WHILE_SYNCHRONIZING once the logger
	 * state is read, and SUCCESSFUL only after an acknowledged 0x08 lock.
	 */
	private ProgressEvent.SyncResult syncResult;

	boolean connected = false;

	private int loggerAddress;

	private DeviceSettings deviceSettings;

	/**
	 * Flags byte of the most recent sendPacket. handleResponse and handleAlphaResponse decide what
	 * a 0x40 reply means from this value, so a new sendPacket before the reply arrives changes how
	 * that reply is read.
	 */
	private int lastCommand;

	private int modemAddress;
	private boolean expectReply;

	/**
	 * Chooses a 1200 ms or 11000 ms base time in sendSearchRequest. handleRemoteLoggerState
	 * updates it after each test result.
	 */
	private boolean fastPolling;

	private ConnectionTest connectionTestInfo;

	/**
	 * Reset to -1 when level polling starts, so that the first level reply is always reported.
	 */
	private int lastLevel;
	private boolean restartPending;
	/**
	 * Settings held back by startSync while a stopping sync finishes. runSyncStep starts them once
	 * it reaches the end.
	 */
	private MeasurementSettings pendingSync;
	/**
	 * Countdown length in seconds for the connection test, derived in sendSearchRequest and
	 * consumed by CountdownTask.
	 */
	private int searchSeconds;
	private Timer wakeupTimer;
	private int wakeupSeconds;
	private int searchElapsed;
	private Timer searchTimer;
	private int wakeupElapsed;
	private ResponseBuffer responseBuffer;
	private int testLogger;
	private CommandType commandState;
	private boolean eraseMode;
	/**
	 * CRC of the firmware image. It is compared with the cache CRCs returned in 0x17 and 0x1A
	 * replies.
	 */
	private int commlinkCrc;
	private DeviceType deviceType;
	private boolean transferActive;
	private FirmwareImage transferData;
	/**
	 * Byte position in the firmware image of the next block to send. Acknowledgements move it
	 * forward, and CRC or position mismatches move it back.
	 */
	private int transferSize;
	private int transferOffset;
	/**
	 * Gap that updateTransferToCommlink keeps between commlinkPos and transferOffset.
	 */
	private int chunkSize;
	/**
	 * Cache write position last set with command 0x2C. It is advanced by 32 together with
	 * transferOffset on every acknowledged block.
	 */
	private int commlinkPos;
	/**
	 * Checksum of the last alpha block payload. The 0x37 reply is compared against it to decide
	 * whether the block must be resent.
	 */
	private int blockCrc;
	/**
	 * Decodes 4-bit sound samples from 0x3B frames. The first nibble of each frame is decoded with
	 * that frame's bias and limit, and the remaining nibbles without them.
	 */
	private AdpcmCodec soundDecoder = new AdpcmCodec();

	/**
	 * handleRadioData moves TRANSMITTING_SOUND to TRANSMITTING_LEVEL, which starts level polling.
	 * It moves WAITING_FOR_STOP_TRANSMITTING to OFF and sends the stop command.
	 */
	public enum TransmitState
	{
		OFF,
		TRANSMITTING_SOUND,
		TRANSMITTING_LEVEL,
		WAITING_FOR_STOP_TRANSMITTING
	};

	/**
	 * Command byte of the last sendLoggerCommand. A 0x35 reply is reported as counters only when
	 * this is 0x0D.
	 */
	private int counterCommand;
	private TransmitState transmitState;

	private int targetAddress;

	/**
	 * Records which modem request was sent (2 for off, 6 for on), so that the 0x46 reply can be
	 * turned into the matching notice.
	 */
	private int modemOp;

	PendingCommand pendingCommandType;

	/**
	 * With READ_MODEMINITRESULT, the reply to the next wrapped 0x01 triggers a 0x23 read instead
	 * of being reported as an AlphaState. The value is consumed once.
	 */
	private enum PendingCommand {
		READ_MODEMINITRESULT,
		NONE
	};
	
	public enum DeviceType {
		LOGGER, COMMLINK, ALPHAV2, ALPHA_GSM, ALPHA_ETHERNET
	};
	
	/**
	 * A single wakeupTimer is created here and reused by every startWakeup; searchTimer is created
	 * on first use.
	 */
	public ZonescanCommunication(DeviceConnection deviceConnection)
	{
		link = new Commlink(deviceConnection);
		wakeupTimer = new Timer();
		log.info("ZonescanCommunication");
	}
	
	/**
	 * When link.isConnected() is true, the known port names are searched: each entry is split on
	 * "|" and linkName is used as a regular expression that must match a whole part. For the entry
	 * "Device|COM5" with linkName "COM5", the match on part 1 sets portName to "COM5" and connects
	 * using the whole entry. A null list reports BLUETOOTH_OFF, and no match reports
	 * COMMLINK_NOT_PAIRED. Otherwise linkName is used directly as both port and connection name.
	 */
	void connectLink(String linkName, boolean connectDevice) {
		this.connectAfterPair = connectDevice;
		transferActive = false;
		transmitState = TransmitState.OFF;
		String commlink = linkName;
		if (link.isConnected()) {
			String[] commList = link.getPortNames();
			boolean found = false;
			if (commList == null) {
				connectionState = ConnectionState.BLUETOOTH_OFF;
				listeners.fireLinkState(this, connectionState, "");
				return;
			}
			log.info("starting Communication");
			for (int i = 0; i < commList.length; i++) {
				String name = commList[i];
				String[] parts = name.split("\\|");
				for (int k = 0; k < parts.length; k++) {
					if (parts[k].matches(linkName)) {
						// An entry with only one part leaves portName at its previous value.
						if (parts.length >= 2) {
							portName = parts[1];
						}
						commlink = commList[i];
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}
			if (!found) {
				log.warn("Link '" + linkName + "' not found in "
						+ Arrays.toString(commList));
				commlink = null;
			}
		} else {
			portName = linkName;
		}
		if (commlink == null) {
			connectionState = ConnectionState.COMMLINK_NOT_PAIRED;
			listeners.fireLinkState(this, connectionState, portName);
		} else {
			link.connect(commlink, this);
			connectionState = ConnectionState.CONNECTING;
			listeners.fireLinkState(this, connectionState, portName);
		}
	}

	/**
	 * Connects and then sends the start command once onConnected fires.
	 */
	public void connectLink(String commlink) {
		connectLink(commlink, true);
	}
	
	public void disconnectLink() {
		// Zeroing wakeupSeconds makes any running WakeupProgressTask cancel itself on its next
		// tick.
		wakeupSeconds = 0;
		link.disconnect(false);
	}

	public void addListener( LoggerEventListener listener ) {
		listeners.addListener( listener );
	}

	public void removeListener( LoggerEventListener listener ) {
		listeners.removeListener( listener );
	}
	
	/**
	 * Compares the four values that sendSetRange writes, pairing startOffset/offset,
	 * stopOffset/interval, gain/sensitivity and threshold/flags. Any difference makes the sync
	 * send a new range.
	 */
	boolean matchesLoggerInfo( MeasurementSettings settings, LoggerInfo logger ) {
		return (
				   settings.startOffset == logger.offset
				&& settings.stopOffset == logger.interval
				&& settings.gain == logger.sensitivity
				&& settings.threshold == logger.flags 
				);
	}
	
	/**
	 * Pairs channelLow with logger.gain and channelHigh with logger.threshold. A mismatch leads to
	 * sendSetChannelLimits when the default channel configuration is used.
	 */
	boolean matchesChannelRange( MeasurementSettings settings, LoggerInfo logger ) {
		return (
				   settings.channelLow == logger.gain
				&& settings.channelHigh == logger.threshold 
				);
	}
	
	boolean isInSyncList( int logger ) {
		// contains() boxes the int and compares by value; removal at LOGGERLOCK also uses
		// Integer.valueOf so that it removes by value rather than by index.
		return loggersToSync.contains( logger );
	}

	/**
	 * Steps are listed roughly in the order one logger passes through them. GETCORRSETTINGS and
	 * GETCORRSIGNAL form a side branch taken from GETAMPDIST.
	 */
	enum SyncStep { 
		STARTSYNC, SETCOMMLINKTIME, WAKEUP, STARTNEXTLOGGERSYNC, SEARCHLOGGER, GETLOGGERSTATE, GETCOUNTERS,
		GETAMPDIST, GETCORRSETTINGS, GETCORRSIGNAL, SETLOGGERPARAMS, SETRADIOPARAMS, SETTIME, SETCORRELATION, LOGGERLOCK, SYNCEND 
	};
	
	/**
	 * Advances the sync by one reply; ok tells whether that reply was acknowledged. Cases fall
	 * through on purpose. A "break" queues one command and leaves the loop, returning true to wait
	 * for its reply, while "continue" re-enters the switch at the new step without waiting. The
	 * method returns false only when the sync has ended and no restart is pending, and onPacket
	 * stores that result in syncRunning.
	 */
	boolean runSyncStep( boolean ok ) {
		synchronized(this) {
			boolean done = false;
			while (true) {
				// After a stop request, done is set. The LOGGERLOCK step is still allowed to run,
				// so a logger that was just locked gets reported, but done keeps it from advancing
				// to another logger.
				if ( stopRequested ) {
					if ( syncStep == SyncStep.SEARCHLOGGER && loggerSettings.autoStart ) {
						sendCancel();
					}
					done = true;
					if ( syncStep != SyncStep.LOGGERLOCK ) {
						break;
					}
				}
				switch (syncStep) {
				// If the settings are not ready, the clock is not sent and control falls straight
				// into the wakeup check. Otherwise the 0x02 reply, which counts only at
				// SETCOMMLINKTIME, brings control back here.
				case STARTSYNC:
					log.info( "STARTSYNC");
					syncIndex = 0;
					loggersToSync = loggerSettings.getSelectedChannels();
					loggerInSyncList = true;
					if ( loggerSettings.isReady() ) {
						sendCommlinkTime();
						syncStep = SyncStep.SETCOMMLINKTIME;
						break;
					}
				case SETCOMMLINKTIME:
					// A positive sampleCount is used as the wakeup duration in seconds. The 0x27
					// or 0x3E reply then resumes at WAKEUP, which falls through to the first
					// logger.
					if ( loggerSettings.sampleCount > 0 ) {
						syncStep = SyncStep.WAKEUP;
						startWakeup( loggerSettings.sampleCount );
						listeners.fireOperation(this, LoggerEventType.WAKEUP, 0, 0, 0);
						return true;
					}
				case WAKEUP:
					log.info( "WAKEUP");
				case STARTNEXTLOGGERSYNC:
					// Clears the previous logger's data so that LOGGERLOCK cannot report it
					// against this logger.
					histograms = null;
					counters = null;
					resyncNeeded = loggerSettings.isReady();
					log.info( "STARTNEXTLOGGERSYNC");
					if ( stopRequested ) {
						if ( loggerSettings.autoStart ) {
							sendCancel();
						}
						listeners.fireOperation(this, LoggerEventType.SYNC_FINISHED, 0, 0, 0);
						done = true;
					} else if ( loggersToSync.size() == 0 ) {
						listeners.fireOperation(this, LoggerEventType.SYNC_FINISHED, 0, 0, 0);
						done = true;
					} else {
						// In autoStart mode the commlink is switched into sync mode (0x05), and
						// its reply enters SEARCHLOGGER with currentLogger 0, which starts a broad
						// search.
						syncResult = ProgressEvent.SyncResult.NOT_FOUND;
						if ( loggerSettings.autoStart ) {
							syncStep = SyncStep.SEARCHLOGGER;
							currentLogger = 0;
							link.setFastPolling( false );
							sendSetSyncMode( loggerSettings.repeat );
							if ( loggerInSyncList ) {
								listeners.fireOperation(this, LoggerEventType.SEARCHREACHABLE, 0, 0, 0);
							}
							break;
						} else if ( syncIndex < loggersToSync.size() ) {
							currentLogger = loggersToSync.get(syncIndex);
							loggerInSyncList = true;
							syncStep = SyncStep.GETLOGGERSTATE;
							retryCount = 0;
							if ( loggerSettings.repeat ) {
								sendSearchSpecific(currentLogger );
							} else {
								sendSearchLogger(currentLogger );
							}
							listeners.fireOperation(this, LoggerEventType.SEARCHSPECIFIC, currentLogger, 0, 0);
							break;
						} else {
							listeners.fireOperation(this, LoggerEventType.SYNC_FINISHED, 0, 0, 0);
							done = true;
						}
					}
					break;
				case SEARCHLOGGER:
					// currentLogger is still 0 when the last 0x32 reply named no logger, so the
					// broad search is repeated until a logger answers or a stop is requested.
					if ( currentLogger == 0 ) {
						if ( stopRequested ) {
							if ( loggerSettings.autoStart ) {
								sendCancel();
							}
							listeners.fireOperation(this, LoggerEventType.SYNC_FINISHED, 0, 0, 0);
							done = true;
							break;
						}
						sendSearchAll();
						return true;
					}
					loggerInSyncList = isInSyncList( currentLogger );
					log.info("Logger found: " + currentLogger + " in sync list: " + loggerInSyncList );
					// A logger that answered but is not in the list is only locked, with all three
					// flags false, and LOGGERLOCK then moves on without reporting it.
					if ( !loggerInSyncList ) {
						syncStep = SyncStep.LOGGERLOCK;
						sendLoggerLock(currentLogger, loggerSettings.range, false, false, false );
						return true;
					}
					link.setFastPolling( true );
					syncStep = SyncStep.GETLOGGERSTATE;
				case GETLOGGERSTATE:
					log.info( "GETLOGGERSTATE");
					syncResult = ProgressEvent.SyncResult.ERROR_WHILE_SYNCHRONIZING;
					
					// Check if clocks are synchronized more precisely than 1 minute
					long diffSeconds = (Math.abs(new Date().getTime() - loggerInfo.date.getTime()) / 1000);
					if (diffSeconds > 60)
						resyncNeeded = true;
					
					// Uses the first histogram, which handleLoggerInfo builds for the most recent
					// day, or -1 when no histograms were read.
					int histLevel = histograms != null ? histograms[0].getLevel() : -1;
					listeners.fireOperation(this, LoggerEventType.FOUND, currentLogger, histLevel, 0);
					syncStep = SyncStep.GETAMPDIST;
					ampDistIndex = 0;
				case GETAMPDIST:
					log.info( "GETAMPDIST " + ampDistIndex );
					// Index 0 arrives inside the logger info frame, so only indexes 1 and above
					// are requested, one per reply. With histogramCount 3, indexes 1 and 2 are
					// requested and the third visit goes on.
					if ( loggerSettings.repeat && (loggerInfo.histogramCount > ampDistIndex+1)) {
						ampDistIndex++;
						log.info( "Get AmpDist " + currentLogger + " " + (ampDistIndex+1) + "/" + loggerInfo.histogramCount );
						sendHistogramRequest(currentLogger, ampDistIndex );
						listeners.fireOperation(this, LoggerEventType.READING_HISTOGRAM, currentLogger, ampDistIndex, loggerInfo.histogramCount );
						break;
					} else if ( loggerSettings.inverted && loggerInfo.recordingStored ) {
						syncStep = SyncStep.GETCORRSETTINGS;
						// Commlinks reporting 234 or more are asked with 0x51, older ones with
						// 0x28. Both replies are parsed into counters.
						if ( commlinkInfo.getValue() >= 234 ) {
							sendGetLoggerSettings(currentLogger);
						} else {
							sendGetCorrSettings(currentLogger);
						}
						break;
					}
					syncStep = SyncStep.SETLOGGERPARAMS;
					if ( !matchesLoggerInfo( loggerSettings, loggerInfo ) ) {
						sendSetRange( currentLogger, loggerSettings );
						break;
					}
					// Range already matches, so the next step runs at once without a round trip.
					continue;
				case SETLOGGERPARAMS:
					log.info( "SETLOGGERPARAMS");
					syncStep = SyncStep.SETRADIOPARAMS;
					// A default configuration needs only the low and high limits, and only when
					// they differ. A custom configuration is sent in full when the logger firmware
					// is at least 0x0035 and the commlink value at least 0xe8; otherwise only the
					// limits are sent and warning 1 is raised.
					if ( loggerSettings.channelConfig.isDefaultConfig() ) {
						if ( !matchesChannelRange( loggerSettings, loggerInfo ) ) {
							sendSetChannelLimits( currentLogger, loggerSettings );
							break;
						}
					} else {
						if (loggerInfo.firmwareVersion >= 0x0035 && commlinkInfo.getValue() >= 0xe8) {
							sendSetChannelConfig( currentLogger, loggerSettings );
							break;
						}
						sendSetChannelLimits( currentLogger, loggerSettings );
						listeners.fireWarning(this, 1);
						break;
					}
				case SETRADIOPARAMS:
					log.info( "SETRADIOPARAMS");
					// Correlation settings are sent whenever correlation is enabled; otherwise the
					// time is sent only when a resync is needed, and with neither the step falls
					// through.
					resyncNeeded = resyncNeeded || loggerSettings.enabled;
					if ( resyncNeeded ) {
						if ( loggerSettings.enabled ) {
							syncStep = SyncStep.SETCORRELATION;
							sendSetCorrelation( currentLogger, loggerSettings );
							break;
						}
						syncStep = SyncStep.SETTIME;
						sendSetTime( currentLogger );
						break;
					}
				case SETTIME:
				case SETCORRELATION:
					log.info( "" + syncStep );
					// Busy loggers get a 0x0D logger command, whose 0x35 reply reports the
					// counters before the lock is sent.
					if ( loggerSettings.isBusy() ) {
						sendLoggerCommand( currentLogger, 0x0D, null );
						syncStep = SyncStep.GETCOUNTERS;
						log.info("Reading counters");
						break;
					}
				case GETCOUNTERS:
					syncStep = SyncStep.LOGGERLOCK;
					// The lock is queued without the true wait flag used by most sync commands.
					// Its 0x08 reply sets syncResult to SUCCESSFUL when acknowledged.
					sendLoggerLock(currentLogger, loggerSettings.range, 
							true, true, true);
					break;
				case LOGGERLOCK:
					log.info("LOGGERLOCK");
					if ( loggerInSyncList ) {
						if ( loggerSettings.autoStart && ok) {
							loggersToSync.remove( Integer.valueOf(currentLogger) );
						}
						// Day data is reported only after a successful lock and only if histograms
						// or counters were read.
						if ( ok && (histograms != null || counters != null) ) {
							listeners.fireDayHistograms(this, currentLogger, histograms, counters, loggerInfo );
						}
						listeners.fireOperationStatus(this, LoggerEventType.LOGGER_FINISHED, currentLogger, 0, 0, syncResult );
					}
					if ( !done ) {
						syncStep = SyncStep.STARTNEXTLOGGERSYNC;
						syncIndex++;
						continue;
					}
					break;
				case GETCORRSETTINGS:
					log.info("GETCORRSETTINGS");
					corrIndex = -1;
					syncStep = SyncStep.GETCORRSIGNAL;
				case GETCORRSIGNAL:
					corrIndex++;
					log.info("GETCORRSIGNAL " + corrIndex);
					// One block per 256 bytes: totalBytes 1024 gives blocks 0 to 3. Compression
					// modes 1 to 5 read 256 bytes at corrIndex*256 with the "more" flag cleared on
					// the last block. Other modes request the block by index. Progress is
					// (corrIndex+1)*25600/totalBytes, here 25, 50, 75 and 100.
					if ( corrIndex < counters.getTotalBytes() / 256 ) {
						if ( counters.getCompressionMode() == 1 || counters.getCompressionMode() == 2 || counters.getCompressionMode() == 5
								|| counters.getCompressionMode() == 3 || counters.getCompressionMode() == 4
								 ) {
							sendReadSoundSignal( currentLogger, corrIndex * 64 * 4, corrIndex+1<(counters.getTotalBytes() / 256) );
						} else {
							sendCorrSignalRequest( currentLogger, corrIndex );
						}
						listeners.fireOperation(this, LoggerEventType.READINGSOUNDSIGNAL, currentLogger, (corrIndex+1)*100*64*4 / counters.getTotalBytes(), 0);
						break;
					}
					syncStep = SyncStep.SETLOGGERPARAMS;
					if ( !matchesLoggerInfo( loggerSettings, loggerInfo ) ) {
						sendSetRange( currentLogger, loggerSettings );
						break;
					}
					continue;
				default:
					break;
				}
				break;
			}
			if ( !done ) {
				return true;
			}
			// A pending restart is started here because syncRunning is already false, so startSync
			// accepts it. Reentering this synchronized method from the same thread does not block.
			syncRunning  = false;
			if ( restartPending ) {
				log.info( "starting Sync again");
				startSync( pendingSync );
				return true;
			}
			syncStep = SyncStep.SYNCEND;
			link.setFastPolling( false );
			log.info( "SYNCEND");
			return false;
		}
	}

	/**
	 * While a sync is running, a new request is queued only if a stop was already asked for;
	 * otherwise it is refused with false. A fresh sync clears the connect and connection-test
	 * modes, enables fast polling and runs the first step immediately.
	 */
	public synchronized boolean startSync( MeasurementSettings settings ) {
		if ( syncRunning ) {
			if ( stopRequested ) {
				restartPending = true;
				log.info( "restarted Sync");
				pendingSync = settings;
				listeners.fireOperation(this, LoggerEventType.WAITING_FOR_PREVIOUS_SYNC_TO_END, 0, 0, 0);
				return true;
			}
			return false;
		}
		loggerSettings = settings;
		syncRunning = true;
		stopRequested = false;
		restartPending = false;
		syncStep = SyncStep.STARTSYNC;
		connectPending = false;
		connectionTestRunning = false;
		log.info( "Start Synchronization");
		link.setFastPolling( true );
		runSyncStep( true );
		return true;
	}

	public synchronized void stopSync() {
		log.info( "Stop Sync");
		// Only sets the flag. The sync reacts on its next runSyncStep call, which happens when the
		// next reply arrives.
		stopRequested = true;
	}

	public synchronized boolean isSyncStopped() {
		return stopRequested;
	}

	public void searchLogger(int loggerAddress) {
		// Clears both modes so that the 0x14 reply is only reported and not followed by further
		// searches.
		connectionTestRunning = false;
		connectPending = false;
		sendSearchLogger( loggerAddress );
	}

	public void connectLogger(int logger) {
		loggerAddress = logger;
		connectionTestRunning  = false;
		connectPending = true;
		sendSearchLogger( loggerAddress );
	}

	public void clearSyncFlag() {
		connectPending = false;
	}

	/**
	 * The test cycles: the 0x14 reply for the master sends a 0x17 search request. The
	 * acknowledgement of that request starts a countdown, and when it expires a 0x18 request
	 * fetches the result. The result is published, then after 2 s the next 0x17 request is sent.
	 * While it runs, handleResponse handles only replies to 0x17 and 0x18.
	 */
	public void startConnectionTest( int logger, int rlogger, int test ) {
		loggerAddress = logger;
		testLogger = rlogger;
		connectionTestRunning = true;
		connectionTestInfo = new ConnectionTest();
		connectionTestInfo.setTestType( test );
		connectionTestInfo.setState( ConnectionTest.TestState.SEARCHING_MASTER );
		listeners.fireConnectionTest(this, connectionTestInfo);
 		connectPending = false;
		fastPolling = false;
		log.info("Connection Test " + rlogger + " via " + logger);
		sendSearchLogger( loggerAddress );
	}
	
	/**
	 * AL820_ETH devices are addressed with flags 0x20 and ack byte 0x40, all others with 0x01 and
	 * 0x10. Only a 0x01 reply goes through sendModemInit, so a pending command takes effect only
	 * on that path.
	 */
	public void startModem(int address, DeviceModel model, PendingCommand command) {
		pendingCommandType = command;
		if (command != PendingCommand.NONE)
			modemAddress = address;
		if ( model == DeviceModel.AL820_ETH ) {
			sendPacket(address, 0x20, 0, 0x40, null, 333, true);
		} else {
			sendPacket(address, 0x01, 0, 0x10, null, 333, true);
		}
	}

	public void startModem(int address, DeviceModel model) {
		startModem(address, model, PendingCommand.NONE);
	}

	public void sendSetValue(int address, int value) {
		// Sends the value as two little-endian bytes, so 300 becomes {0x2C, 0x01} and bits above
		// 16 are dropped.
		sendPacket( address, 36, 2, 0, new int[]{value & 0xff, (value >> 8) & 0xff}, 200, true );
	}

	public void sendReadInfo(int address) {
		sendPacket( address, 37, 0, 0, null, 200, true );
	}
	public void sendReadStatus( int address ) {
		sendPacket( address, 9, 0, 0, null, 200, true );
	}

	public void beginDeviceSettings(int address, DeviceModel model) {
		deviceSettings = new DeviceSettings(address, model);
		// Starts the read chain at 0x03; each reply then selects the next read in sendAlphaUpdate.
		sendAlphaUpdate( 0 );
	}

	public void startDeviceUpdate(DeviceSettings settings) {
		deviceSettings = settings;
		// Starts the write chain at 0x02; each acknowledgement then selects the next write in
		// sendCommlinkUpdate.
		sendCommlinkUpdate( 0 );
	}
	
	public void startSearchLoggerCheck( int address ) {
		startModem(address, DeviceModel.AL820_GSM, PendingCommand.READ_MODEMINITRESULT);
	}

	/**
	 * Images of up to 24 KiB get a 40 KiB chunk gap, larger ones 24 KiB: 20000 bytes gives 40960,
	 * 30000 gives 24576. Loggers start by checking the commlink cache CRC. Alpha devices start
	 * with an active search. Any other type erases the commlink cache first. Setting
	 * transferActive routes every following frame through handleLoggerResponse first.
	 */
	public void startTransfer(DeviceType t, FirmwareImage image, int address) {
		deviceType = t;
		transferActive = true;
		eraseMode = false;
		transferData = image;
		transferSize = image.getSize();  
		chunkSize = ( transferSize <= 24*1024 ? 40*1024 : 24*1024 );
		commlinkCrc = image.getCrc();
		targetAddress = address;
		int bytesToTransfer = chunkSize;

		if ( t == DeviceType.LOGGER ) {
			commandState = CommandType.TEST_COMMLINK_CACHE;
			link.enqueue(0x17); // GET_COMMLINK_CACHE_CRC
		} else if ( t == DeviceType.ALPHAV2 || t == DeviceType.ALPHA_GSM || t == DeviceType.ALPHA_ETHERNET ) {
			commandState = CommandType.SEARCH_ALPHA;
			sendPacket( targetAddress, 0x01, 0, 0x10, null, 11000, true ); // ALPHA_ACTIVESEARCH
		} else {
			commandState = CommandType.ERASE_COMMLINK_CACHE;
			link.enqueue(0x1B); // ERASE_COMMLINK_CACHE
		}
		FirmwareUpdateStatus status = new FirmwareUpdateStatus(targetAddress, commandState);
		listeners.fireResult(this, status, -1);
	}

	/**
	 * Erased 32-byte runs are skipped. When the image end is reached, the cache CRC is requested.
	 * If the cache position is not transferOffset+chunkSize, it is set first with 0x2C, whose
	 * reply calls back here to send the data. With chunk 24576, offset 0 sets position 24576, and
	 * consecutive 32-byte blocks then stay aligned until an erased run is skipped.
	 */
	private void updateTransferToCommlink() {
		log.debug("UpdateTransferToCommlink");
		int bytesToTransfer;
		FirmwareUpdateStatus status;
		while (transferOffset < transferSize && transferData.isRangeErased(transferOffset, 32))
			transferOffset += 32;
		if (transferOffset >= transferSize) {
			link.setFastPolling(false);
			link.enqueue(0x17); // GET_COMMLINK_CACHE_CRC
		} else if (commlinkPos != transferOffset + chunkSize) {
			commlinkPos = transferOffset + chunkSize;
			link.enqueue(0x2C, 2, new int[] { commlinkPos & 0xff, (commlinkPos >> 8) & 0xff }); // Command_SetCachePos
		} else {
			bytesToTransfer = 32; 
			int[] data = transferData.getRange(transferOffset, bytesToTransfer);
			link.enqueue(0x2B, bytesToTransfer, data, 2000, true); // SEND_TO_COMMLINK_CACHE
			status = new FirmwareUpdateStatus(targetAddress, commandState);
			// Progress counts the block being sent, so 32 bytes into a 3200-byte image reports 1%.
			listeners.fireResult(this, status, ((transferOffset + 32) * 100) / transferSize);
		}
	}

	/**
	 * Reports progress, capped at 100, before checking for the end, so the last call reports 100
	 * and returns false. Each block carries marker 0x43, the word index offset/4 in three
	 * little-endian bytes, and 64 data bytes. Offset 256 gives index 64, sent as 0x40,0,0.
	 */
	private boolean sendAlphaTransferBlock() {
		int percent;
		percent = (transferOffset * 100) / transferSize;
		if (percent > 100)
			percent = 100;
		FirmwareUpdateStatus status = new FirmwareUpdateStatus(targetAddress, commandState);
		listeners.fireResult(this, status, percent);
		if ( !(transferOffset < transferSize))
			return false;
		int blockSize = 64;
		int bip = (transferOffset / 4);
		int[] payload = new int[4+ blockSize]; 
		payload[0] = 0x43;
		payload[1] = bip & 0xff;
		payload[2] = (bip >> 8) & 0xff;
		payload[3] = (bip >> 16) & 0xff;
		int[] data = transferData.getRange(transferOffset, blockSize);
		System.arraycopy(data, 0, payload, 4, blockSize);
		blockCrc = Checksum.compute(payload, payload.length);
		transferOffset += blockSize;
		sendPacket( targetAddress, 0x3D, payload.length, 4, payload, 400, true );
		return true;
	}

	/**
	 * Erased 64-byte blocks are skipped. The target address is 0x5C00 plus the byte offset, in
	 * four little-endian bytes, so offset 128 gives 0x80,0x5C,0,0. The checksum of the whole
	 * payload is kept in blockCrc for the 0x37 reply check.
	 */
	private boolean sendAlphaTransferBlockAlt() {
		int percent;
		percent = (transferOffset * 100) / transferSize;
		if (percent > 100)
			percent = 100;
		FirmwareUpdateStatus status = new FirmwareUpdateStatus(targetAddress, commandState);
		listeners.fireResult(this, status, percent);
		int blockSize = 64;
		while (transferOffset < transferSize && transferData.isRangeErased(transferOffset, blockSize))
			transferOffset += blockSize;
		if ( !(transferOffset < transferSize))
			return false;
		int bip = 0x5C00 + transferOffset;
		int[] payload = new int[4+ blockSize]; 
		payload[0] = bip & 0xff;
		payload[1] = (bip >> 8) & 0xff;
		payload[2] = (bip >> 16) & 0xff;
		payload[3] = (bip >> 24) & 0xff;
		int[] data = transferData.getRange(transferOffset, blockSize);
		System.arraycopy(data, 0, payload, 4, blockSize);
		blockCrc = Checksum.compute(payload, payload.length);
		transferOffset += blockSize;
		sendPacket( targetAddress, 0x37, payload.length, 0x02, payload, 200, true );
		return true;
	}

	private void fireUpdateStatus() {
		listeners.fireResult(this, new FirmwareUpdateStatus(targetAddress, commandState), -1);
	}

	/**
	 * Only acknowledged replies advance the alpha update, using lastCommand to find the step. V2
	 * devices go search, 0x3C, blocks with 0x3D, then finish with 0x3E. GSM and Ethernet devices
	 * go search, 0x32, blocks with 0x37, cache CRC with 0x34, then update with 0x35. Any other NAK
	 * ends the transfer with ERROR.
	 */
	private void handleAlphaResponse(TimedFrame frame) {
		if (frame.ack == 0) {
			switch (lastCommand) {
			case 0x01:
				if (deviceType == DeviceType.ALPHAV2) {
					int[] payload = {196, 236};
					sendPacket(targetAddress, 0x3C, 2, 0, payload, 200, true);
				} else if (deviceType == DeviceType.ALPHA_GSM || deviceType == DeviceType.ALPHA_ETHERNET) {
					sendPacket(targetAddress, 0x32, 0, 0, null, 200, true);
				}
				break;
			case 0x32:
				transferSize = transferData.getSize();
				transferOffset = 0;
				commandState = CommandType.TRANSFER_TO_ALPHA;
				link.setFastPolling(true);
				sendAlphaTransferBlockAlt();
				break;
			case 0x37:
				if (frame.getUnsignedShort(0) != blockCrc) {
					// Stepping back exactly one block resends the block whose checksum did not
					// match, because transferOffset was advanced by 64 right after it was built.
					transferOffset -= 64;
					log.warn("Update CrC wrong Updatepos: " + transferOffset);
				}
				if (!sendAlphaTransferBlockAlt()) {
					link.setFastPolling(false);
					sendPacket(targetAddress, 0x34, 0, 2, null, 200, true);
				}
				break;
			case 0x34:
				// The update command is sent only when the device's cache CRC equals the image
				// CRC; otherwise the transfer stops in ERROR.
				if (frame.getUnsignedShort(0) == transferData.getCrc()) {
					log.info("CrC Cache OK (" + frame.getUnsignedShort(0) + "). Send Alpha Update Command");
					commandState = CommandType.UPDATE_ALPHA;
					int[] payload = {transferData.getCrc() & 0xff, (transferData.getCrc() >> 8) & 0xff};
					sendPacket(targetAddress, 0x35, 2, 0, payload, 200, true);
					fireUpdateStatus();
					break;
				}
				commandState = CommandType.ERROR;
				fireUpdateStatus();
				break;
			case 0x35:
				commandState = CommandType.COMPLETED;
				transferActive = false;
				fireUpdateStatus();
				break;
			case 0x3C:
				transferSize = transferData.getSize();
				transferOffset = 0;
				commandState = CommandType.TRANSFER_TO_ALPHA;
				link.setFastPolling(true);
				sendAlphaTransferBlock();
				break;
			case 0x3D: {
				// The device confirms a word index, so it is multiplied by 4 to get bytes. The
				// offset only ever moves back: if 16 is confirmed (64 bytes) while the offset is
				// 128, the second block is sent again.
				int confirmed = frame.getInt(0) * 4;
				if (transferOffset != confirmed && transferOffset > confirmed) {
					transferOffset = confirmed;
				}
				if (!sendAlphaTransferBlock()) {
					link.setFastPolling(false);
					commandState = CommandType.UPDATE_ALPHA;
					sendPacket(targetAddress, 0x3E, 0, 2, null, 500, true);
					fireUpdateStatus();
				}
				break;
			}
			case 0x3E:
				commandState = CommandType.COMPLETED;
				transferActive = false;
				fireUpdateStatus();
				break;
			default:
				break;
			}
		} else {
			// a NAK (8) after the final update command still means the update was applied
			if ((lastCommand == 0x3E || lastCommand == 0x35) && frame.ack == 8) {
				commandState = CommandType.COMPLETED;
				transferActive = false;
			} else {
				commandState = CommandType.ERROR;
				transferActive = false;
			}
			fireUpdateStatus();
		}
	}

	/**
	 * Returns true when the frame belonged to the transfer, and false so that onPacket dispatches
	 * it normally. A NAKed search is retried while retryCount stays below 6, reporting 16, 33, 50,
	 * 66 and 83 percent, and the sixth NAK ends in ERROR.
	 */
	private boolean handleLoggerResponse(TimedFrame frame) {
		if (frame.command == 0x40) {
			handleAlphaResponse(frame);
			return true;
		}
		if (frame.ack != 0) {
			if (frame.command == 0x14) {
				retryCount++;
				if (retryCount < 6) {
					sendSearchLogger(targetAddress);
					FirmwareUpdateStatus status = new FirmwareUpdateStatus(targetAddress, commandState);
					listeners.fireResult(this, status, retryCount * 100 / 6);
				} else {
					transferActive = false;
					listeners.fireResult(this, new FirmwareUpdateStatus(targetAddress, CommandType.ERROR), -1);
				}
			} else if (frame.command == 0x19) {
				eraseMode = true;
				retryCount = 0;
				commandState = CommandType.SEARCH_LOGGER_AFTER_UPDATE;
				sendSearchLogger(targetAddress);
				fireUpdateStatus();
			} else {
				transferActive = false;
				listeners.fireResult(this, new FirmwareUpdateStatus(targetAddress, CommandType.ERROR), -1);
			}
			return true;
		}
		switch (frame.command) {
		case 0x08:
			transferActive = false;
			// Progress is 100 only after the post-update search in eraseMode; a lock sent because
			// the versions already matched reports -1.
			listeners.fireResult(this, new FirmwareUpdateStatus(targetAddress, CommandType.COMPLETED), eraseMode ? 100 : -1);
			break;
		case 0x14: {
			LoggerInfo info = new LoggerInfo(frame);
			FirmwareUpdateStatus status = new FirmwareUpdateStatus(targetAddress, commandState);
			if (eraseMode) {
				status.setNewMajorVersion(info.firmwareVersion);
			} else {
				status.setCurrentMajorVersion(info.firmwareVersion);
			}
			listeners.fireResult(this, status, -1);
			// Reply 0x14 carries the logger version; the 0x15 delay request that follows returns
			// the major, minor and build numbers checked below.
			sendSetDelay(targetAddress, 61440);
			break;
		}
		case 0x15: {
			int major = frame.getByte(1);
			int minor = frame.getByte(2);
			int build = frame.getUnsignedShort(3);
			listeners.fireSignal(this, targetAddress, -1, -1, major, minor, build);
			if (eraseMode) {
				sendLoggerLock(targetAddress, 2, false, false, false);
				break;
			}
			// An image whose major, minor and serial number match the logger is not sent again;
			// the logger is only locked.
			if (transferData.getFirmwareMajor() == major && transferData.getFirmwareMinor() == minor
					&& transferData.getSerialNo() == build) {
				sendLoggerLock(targetAddress, 2, false, false, false);
				break;
			}
			log.info("Updating logger");
			link.enqueue(0x18, 4, newPayload(targetAddress, 4), 11000, true);
			// Raw mode stays on until the 0x18 reply arrives, which switches it off and asks for
			// the logger cache CRC.
			link.setRawMode(true);
			commandState = CommandType.TRANSFER_TO_LOGGER;
			break;
		}
		case 0x17:
			if (commlinkCrc == frame.getUnsignedShort(0)) {
				if (deviceType == DeviceType.LOGGER) {
					commandState = CommandType.SEARCH_LOGGER;
					retryCount = 0;
					sendSearchLogger(targetAddress);
					fireUpdateStatus();
					break;
				}
				if (deviceType == DeviceType.COMMLINK) {
					commandState = CommandType.UPDATE_COMMLINK;
					int[] payload = new int[2];
					putUInt16(payload, 0, commlinkCrc);
					link.enqueueAtEnd(0x1E, 2, payload, 1000);
					listeners.fireResult(this, new FirmwareUpdateStatus(-1, commandState), -1);
				}
				break;
			}
			// A cache CRC mismatch erases the cache, and the 0x1B reply restarts the transfer from
			// offset 0.
			link.enqueue(0x1B);
			commandState = CommandType.ERASE_COMMLINK_CACHE;
			break;
		case 0x18:
			link.setRawMode(false);
			link.enqueueAtEnd(0x1A, 4, newPayload(targetAddress, 4), 5000);
			commandState = CommandType.GET_LOGGER_CACHE_CRC;
			fireUpdateStatus();
			break;
		case 0x1A:
			if (frame.getUnsignedShort(0) == commlinkCrc) {
				int[] payload = newPayload(targetAddress, 6);
				putUInt16(payload, 4, commlinkCrc);
				link.enqueueAtEnd(0x19, 6, payload, 10000);
				commandState = CommandType.UPDATE_LOGGER;
				fireUpdateStatus();
				break;
			}
			transferActive = false;
			listeners.fireResult(this, new FirmwareUpdateStatus(targetAddress, CommandType.ERROR), -1);
			break;
		case 0x1B:
			commandState = CommandType.TRANSFER_TO_COMMLINK;
			transferOffset = 0;
			commlinkPos = 0;
			link.setFastPolling(true);
			updateTransferToCommlink();
			break;
		case 0x2B:
			transferOffset += 32;
			commlinkPos += 32;
			updateTransferToCommlink();
			break;
		case 0x2C:
			updateTransferToCommlink();
			break;
		case 500:
			// Passes byte 0 of the frame as the progress value.
			listeners.fireResult(this, new FirmwareUpdateStatus(targetAddress, commandState), frame.getByte(0));
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Writes value little-endian into payload[0..3].
	 */
	void putInt32(int[] payload, int value) {
		payload[0] = value & 0xff;
		payload[1] = (value >> 8) & 0xff;
		payload[2] = (value >> 16) & 0xff;
		payload[3] = (value >> 24) & 0xff;
	}

	/**
	 * Writes the low 16 bits little-endian at pos; 0x1234 gives 0x34,0x12 and higher bits are
	 * lost.
	 */
	void putUInt16(int[] payload, int pos, int value) {
		payload[pos++] = value & 0xff;
		payload[pos++] = (value >> 8) & 0xff;
	}

	void putUInt32(int[] payload, int pos, int value) {
		payload[pos++] = value & 0xff;
		payload[pos++] = (value >> 8) & 0xff;
		payload[pos++] = (value >> 16) & 0xff;
		payload[pos++] = (value >> 24) & 0xff;
	}

	int[] toLittleEndianBytes(int value) {
		return newPayload( value, 4 );
	}

	/**
	 * Puts the 4-byte address first and leaves the rest zero; size must be at least 4.
	 */
	int[] newPayload( int value, int size ) {
		int[] payload = new int[size]; 
		putInt32( payload, value );
		return payload;
	}
	
	/**
	 * Builds a wrapped frame for link command 0x40: address in bytes 0 to 3, device timeout in
	 * bytes 4 and 5, 1+dataCount in byte 6, ackByte in byte 7, flags in byte 8, then the data. The
	 * link waits timeout*32 ms, so sendReadStatus gives a 9-byte frame and 6400 ms. data must hold
	 * at least dataCount values.
	 */
	boolean sendPacket(int address, int flags, int dataCount, int ackByte, int[] data, int timeout, boolean expectResponse ) {
		int byteCount = dataCount + 9;
		expectReply = expectResponse; 
		int[] payload = new int[byteCount]; 
		putInt32( payload, address );
		putUInt16( payload, 4, timeout );
		payload[6] = 1 + dataCount;
		payload[7] = ackByte;
		payload[8] = flags;
		lastCommand = flags;
		if ( dataCount > 0 ) {
			for (int i = 0; i < dataCount; i++) {
				payload[9+i] = data[i];
			}
		}
		return link.enqueueAtEnd(0x40, byteCount, payload, timeout*32);
	}

	private void sendSearchRequest() {
		// With fastPolling false and step size 1, the 11000 ms base gives searchSeconds 12, and
		// 11000/33 = 333 goes to the device and as packet timeout. With fastPolling true, 1200
		// gives searchSeconds 2 and a timeout of 36.
		int timeout = ( fastPolling? 1200: 11000 ) * connectionTestInfo.getStepSize();
		searchSeconds = ( timeout + 1000 ) / 1000;
		int length = 7;
		int[] payload = newPayload( testLogger, length );
		timeout /= 33;
		putUInt16( payload, 4, timeout );
		payload[6] = connectionTestInfo.getTestType();
		sendPacket( loggerAddress, 0x17, length, 0, payload, timeout, true );
	}

	public void switchModemOn(int address) {
		int[] payload = {3, 6, 1, 0};
		modemOp = 6;
		sendPacket(address, 0x46, 4, 0, payload, 333, true);
	}

	public void switchModemOff(int address) {
		int[] payload = {1, 2};
		modemOp = 2;
		sendPacket(address, 0x46, 2, 0, payload, 333, true);
	}

	private void handleConnectionFrame(TimedFrame frame) {
		// A reply with ack 8 repeats the master search instead of starting a test round.
		if (frame.ack == 8) {
			sendSearchLogger(loggerAddress);
			return;
		}
		connectionTestInfo.updateFromFrame(frame);
		sendSearchRequest();
	}

	private void requestRemoteLoggerState() {
		// Its reply is recognized by lastCommand 0x18 in handleResponse while the connection test
		// is running.
		sendPacket(loggerAddress, 0x18, 0, 0x24, null, 333, true);
	}

	void sendStartCommand() {
		// Its reply goes to handleCommlinkInfo, which starts the 0x2D status reads.
		link.enqueue(0x01);
	}

	void sendStopCommand() {
		// While transmitState is OFF, each 0x2D reply queues another 0x2D in
		// handleCommlinkVersion, so the status is read again and again.
		link.enqueue(0x2D);
	}

	void sendLevelRequest(int address) {
		link.enqueue(0x3F, 4, toLittleEndianBytes(address));
	}

	public void sendSetDelay(int address, int delay) {
		// The delay is written as 16 bits, so values above 65535 are cut; the update flow uses
		// 61440.
		int[] payload = newPayload( address, 6 );
		putUInt16( payload, 4, delay );
		link.enqueue( 0x15, payload.length, payload ); // Command_SetDelay
	}

	void sendSearchLogger(int address) {
		// Queued at the end with a 13000 ms link timeout.
		link.enqueueAtEnd(0x14, 4, toLittleEndianBytes(address), 13000);
	}

	void sendSearchSpecific(int address) {
		link.enqueue(0x33, 4, toLittleEndianBytes(address), true);
	}

	void sendSearchAll() {
		link.enqueue(0x32, true);
	}

	void sendHistogramRequest(int address, int index) {
		int[] payload = newPayload(address, 5);
		payload[4] = index;
		link.enqueue(0x31, 5, payload, true);
	}

	void sendGetCorrSettings(int address) {
		link.enqueue(0x28, 4, toLittleEndianBytes(address), true);
	}

	void sendGetLoggerSettings(int address) {
		link.enqueue(0x51, 4, toLittleEndianBytes(address), true);
	}

	void sendCorrSignalRequest(int address, int index) {
		int[] payload = newPayload(address, 5);
		payload[4] = index;
		link.enqueue(0x29, 5, payload, true);
	}

	void sendReadSoundSignal(int address, int offset, boolean more) {
		int[] payload = newPayload(address, 9);
		putUInt32(payload, 4, offset);
		payload[8] = more ? 1 : 0;
		log.info("Queue Read SPI");
		link.enqueue(0x52, 9, payload, true);
	}

	void sendSetTime(int address) {
		link.enqueue(0x10, 4, toLittleEndianBytes(address), true);
	}

	/**
	 * Always 20 bytes: address, command, then up to 15 data bytes, with unused bytes filled with
	 * 0x55 and longer data cut to 15. The command is remembered in counterCommand for the 0x35
	 * reply.
	 */
	public void sendLoggerCommand(int address, int command, int[] data) {
		int[] payload = newPayload(address, 20);
		payload[4] = command;
		counterCommand = command;
		Arrays.fill(payload, 5, 20, 0x55);
		if (data != null) {
			int length = data.length;
			System.arraycopy(data, 0, payload, 5, length > 15 ? 15 : length);
		}
		link.enqueue(0x35, 20, payload, true);
	}

	void sendSetRange(int address, MeasurementSettings settings) {
		int[] payload = newPayload(address, 12);
		putUInt16(payload, 4, settings.startOffset);
		putUInt16(payload, 6, settings.stopOffset);
		payload[8] = settings.gain;
		payload[9] = settings.threshold;
		// Bytes 10 and 11 are always sent as zero.
		putUInt16(payload, 10, 0);
		link.enqueue(0x34, 12, payload, true);
	}

	void sendSetChannelLimits(int address, MeasurementSettings settings) {
		int[] payload = newPayload(address, 8);
		putUInt16(payload, 4, settings.channelLow);
		putUInt16(payload, 6, settings.channelHigh);
		link.enqueue(0x26, 8, payload, true);
	}

	void sendSetChannelConfig(int address, MeasurementSettings settings) {
		sendChannelConfig(address, settings.channelConfig);
	}

	public void sendChannelConfig(int address, ChannelConfig config) {
		int[] payload = newPayload(address, 35);
		// Copies exactly 31 bytes, so toBytes() must return at least 31.
		System.arraycopy(config.toBytes(), 0, payload, 4, 31);
		link.enqueue(0x3D, 35, payload, true);
	}

	void sendSetCorrelation(int address, MeasurementSettings settings) {
		int[] payload = newPayload(address, 11);
		putUInt16(payload, 4, settings.windowSize);
		payload[6] = settings.windowStep;
		payload[7] = settings.delayCode;
		putUInt16(payload, 8, settings.mode);
		payload[10] = settings.filter;
		log.debug("sendSetCorrelation " + Checksum.formatTime(settings.windowSize) + " durationFac=" + settings.filter
				+ " sampfact=" + settings.windowStep + " blockPause=" + settings.mode + " blocks=" + settings.delayCode);
		link.enqueue(0x2A, 11, payload, true);
	}

	void sendLoggerLock(int address, int range, boolean first, boolean second, boolean third) {
		int[] payload = newPayload(address, 8);
		payload[4] = range;
		payload[5] = first ? 1 : 0;
		payload[6] = second ? 1 : 0;
		payload[7] = third ? 1 : 0;
		link.enqueue(0x08, 8, payload);
	}

	void sendSetSyncMode(boolean repeat) {
		int[] payload = {repeat ? 2 : 0};
		link.enqueue(0x05, 1, payload);
	}

	void sendCancel() {
		link.enqueue(0x06);
	}

	/**
	 * Durations below 1 are ignored. Commlinks below 236 first receive 0x03 with {12,128}. Below
	 * 233 only a fixed 30 s wakeup (0x27) exists, and other durations raise warning 2 and are
	 * shown as 30 s. Newer commlinks get the duration with a timeout one second longer, so 45 s
	 * waits 46000 ms. A progress task is scheduled on the shared timer for every call.
	 */
	public void startWakeup(int seconds) {
		if (seconds < 1) {
			return;
		}
		wakeupSeconds = seconds;
		if (commlinkInfo.getValue() < 236) {
			link.enqueue(0x03, 2, new int[]{12, 128}, 1000);
		}
		if (commlinkInfo.getValue() < 233) {
			// older commlinks only support a fixed wakeup of 30 seconds
			link.enqueue(0x27, 31000);
			if (seconds != 30) {
				listeners.fireWarning(this, 2);
				wakeupSeconds = 30;
			}
		} else {
			int[] payload = new int[2];
			putUInt16(payload, 0, seconds);
			link.enqueueAtEnd(0x3E, 2, payload, seconds * 1000 + 1000);
		}
		wakeupElapsed = 0;
		wakeupTimer.schedule(new WakeupProgressTask(), 1000L, 1000L);
	}

	/**
	 * Sends the local time as day, month (Calendar months start at 0, hence +1), year, minutes
	 * since midnight and seconds. 14:05:30 gives minutes 845, sent as 0x4D,0x03.
	 */
	private void sendCommlinkTime() {
		int[] data = new int[7];
		Calendar calendar = new GregorianCalendar();
		data[0] = calendar.get(Calendar.DAY_OF_MONTH);
		data[1] = calendar.get(Calendar.MONTH) + 1;
		putUInt16( data, 2, calendar.get(Calendar.YEAR));
		putUInt16( data, 4, calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
		data[6] = calendar.get(Calendar.SECOND);
		link.enqueue( 0x02, data.length, data, true );
	}

	/**
	 * A running sound transfer is not cut off: the state becomes WAITING_FOR_STOP_TRANSMITTING,
	 * and handleRadioData calls back here after the last block. Otherwise 0x54 is sent to the
	 * logger when its address is positive.
	 */
	public void stopTransmitting() {
		if ( transmitState == TransmitState.TRANSMITTING_SOUND ||
			 transmitState == TransmitState.WAITING_FOR_STOP_TRANSMITTING ) {
			transmitState = TransmitState.WAITING_FOR_STOP_TRANSMITTING;
		} else {
			transmitState = TransmitState.OFF;
			if ( loggerAddress > 0 ) {
				link.enqueue(0x54, 4, toLittleEndianBytes(loggerAddress));
			}
		}
	}
	
	private double convertVoltage(int voltage) {
	   // Scales a raw value in steps of 10 above 2730, times 3 over 4095; raw 100 gives
	   // 3730*3/4095, about 2.73.
	   return ( (2730.0 + ((double)voltage) * 10.0) * 3.0 / 4095.0 );
	}

	private double convertTemperature(int temperature) {
	   // Half-degree steps offset by 30; raw 110 gives 25.0.
	   return ( ((temperature / 2.0) - 30.0 ) );
	}
	
	/**
	 * 0x32 and 0x33 frames carry the histogram date at offset 230, 0x31 frames at offset 0, and
	 * any other command is ignored. Data for a date without a matching histogram is dropped.
	 */
	private void dispatchLoggerData(TimedFrame frame, DayHistogram[] histograms) {
		int offset = 0;
		if ( frame.command == 0x32 || frame.command == 0x33 ) {
			offset = 230;
		} else if ( frame.command != 0x31 ) {
			return;
		}
		int day = frame.getByte(offset + 0);
		int month = frame.getByte(offset + 1);
		int year = frame.getUnsignedShort(offset + 2);
		DayHistogram hist = null;
		for (DayHistogram h: histograms) {
			if (h.matchesDate(year, month, day)) {
				hist = h;
				break;
			}
		}
		if (hist == null)
			return;
		hist.readHistogram(frame, offset);
	}
	
	private void handleLoggerInfo(TimedFrame frame) {
		loggerInfo = new LoggerInfo( frame );
		// Builds one histogram per day, walking back from the date at offset 0x24: with dayCount 3
		// and date the 10th, entries are the 10th, 9th and 8th. Day i uses six bytes starting at
		// 40+6i, so day 2 reads bytes 52 to 57.
		if ( loggerSettings.repeat && loggerInfo.dayCount > 0 ) {
			histograms = new DayHistogram[loggerInfo.dayCount];
			Date date = frame.readDate(0x24);
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			int bandlow = frame.getUnsignedShort(20); 
			int bandhigh = frame.getUnsignedShort(22);
			int fmin = frame.getByte(24);
			int fmax = frame.getByte(25);
			for (int i = 0; i < loggerInfo.dayCount; i++) {
				histograms[i] = new DayHistogram(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 
						calendar.get(Calendar.DAY_OF_MONTH), bandlow, bandhigh, fmin, fmax, 
						frame.getByte(40 + i * 6), frame.getByte(40 + i * 6 + 1) / 2.0,
						convertVoltage(frame.getByte(40 + i * 6 + 2)),
						convertTemperature(frame.getByte(40 + i * 6 + 3)), 
						convertTemperature(frame.getByte(40 + i * 6 + 4)),
						frame.getByte(40 + i * 6 + 5));
				calendar.add(Calendar.DAY_OF_MONTH, -1);
			}
			if ( loggerInfo.histogramCount > 0 ) {
				dispatchLoggerData( frame, histograms );
			}
		} else {
			histograms = null;
		}
	}

	private void handleHistogram( TimedFrame frame ) {
		dispatchLoggerData( frame, histograms );
	}
	
	private void handleCorrelation(TimedFrame frame) {
			counters = new SignalBlockHeader();
			counters.parseHeader(frame);
	}
	
	private void handleCorrSignal( TimedFrame frame ) {
		counters.readBlock( frame, corrIndex );
	}

	private void handleLoggerState(TimedFrame frame) {
		// Address 0 means no logger answered. Loggers outside the sync list leave loggerInfo and
		// histograms as they were.
		currentLogger = frame.getInt(0);
		if (currentLogger != 0) {
			if (isInSyncList(currentLogger)) {
				handleLoggerInfo(frame);
			}
		}
	}

    /**
     * NAKed replies are ignored. The clock is resent when it is more than 60 s off or isCharging()
     * is false, but only while nothing is being transmitted. The link state event fires only when
     * isActive() changes READY to INITIALIZING or back.
     */
    private void handleCommlinkVersion(TimedFrame frame) {
		if (frame.ack != 0) {
			return;
		}
		commlinkInfo.parse( frame );
		long tdiff = Math.abs(new Date().getTime() - commlinkInfo.getTimestamp().getTime());
		log.debug( "TimeDiff " + tdiff + " TimeOK: " + commlinkInfo.isCharging() );
		if ( transmitState == TransmitState.OFF ) {
			if ( tdiff > 60*1000 || !commlinkInfo.isCharging() ) {
				sendCommlinkTime();
			}
			sendStopCommand();
		}
		listeners.fireReading( this, commlinkInfo );
		if ( commlinkInfo.isActive() && connectionState != ConnectionState.READY ) {
			connectionState = ConnectionState.READY;
			listeners.fireLinkState(this, connectionState, portName);
		}
		if ( !commlinkInfo.isActive() && connectionState != ConnectionState.INITIALIZING ) {
			connectionState = ConnectionState.INITIALIZING;
			listeners.fireLinkState(this, connectionState, portName);
		}
    }

    private void handleCommlinkInfo(TimedFrame frame) {
    	// Reset before parsing so that fields from an earlier reply do not carry over.
    	commlinkInfo.reset();
		commlinkInfo.parse( frame );
		log.info("Commlink Version: " + ( commlinkInfo.getValue() / 100 ) + "." + ( commlinkInfo.getValue() % 100 ) );
		sendStopCommand();
    }

	private void handleDataResponse(TimedFrame frame) {
		if (frame.ack == 0) {
			listeners.fireDataArray(this, frame.getData());
		}
	}

	/**
	 * Ticks once per second and publishes the remaining time. When the elapsed count reaches
	 * searchSeconds, it cancels itself and requests the remote logger state. A zero length cancels
	 * it at once.
	 */
	class CountdownTask extends TimerTask {
		
		@Override
		public void run() {
			int total = searchSeconds;
			if ( total == 0 ) {
				this.cancel();
				return;
			}
			searchElapsed++;
			connectionTestInfo.setWaitingTime( total - searchElapsed );
			listeners.fireConnectionTest(this, connectionTestInfo);
			if ( searchElapsed >= total ) {
				this.cancel();
				requestRemoteLoggerState();
			}
		}
	}

	/**
	 * Publishes elapsed*100/total each second: a 30 s wakeup reports 50 at tick 15. It stops when
	 * the total is reached or wakeupSeconds has been zeroed by a wakeup reply or a disconnect.
	 */
	class WakeupProgressTask extends TimerTask {
		
		@Override
		public void run() {
			int total = wakeupSeconds;
			if ( total == 0 ) {
				this.cancel();
				return;
			}
			wakeupElapsed++;
			listeners.fireOperation(this, LoggerEventType.WAKEUP, 0, (wakeupElapsed*100)/total, 0);
			if ( wakeupElapsed >= total ) {
				this.cancel();
			}
		}
	}

	private void startSearchCountdown() {
		if ( searchTimer == null ) {
			searchTimer = new Timer();
		}
		searchElapsed = 0;
		connectionTestInfo.setWaitingTime( searchSeconds );
		connectionTestInfo.setState( ConnectionTest.TestState.WAITING );
		listeners.fireConnectionTest(this, connectionTestInfo);
		searchTimer.schedule(new CountdownTask(), 1000, 1000);
	}

	/**
	 * A non-zero first value enables fast polling before the next request is sent. The 2 s pause
	 * blocks the thread delivering this packet, and interruptions are ignored. A zero value turns
	 * fast polling off only after that request, so the request still uses the previous speed.
	 */
	private void handleRemoteLoggerState( TimedFrame frame ) {
		int len = (int) frame.getUnsignedInt( 0 );
		log.info( "remoteLoggerState: " + len );
		if ( len != 0 ) {
			fastPolling  = true;
		}
		connectionTestInfo.parseTestResult( frame );
		connectionTestInfo.setState( ConnectionTest.TestState.RESULT );
		listeners.fireConnectionTest(this, connectionTestInfo);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		sendSearchRequest();
		if ( len == 0 ) {
			fastPolling  = false;
		}
	}

	/**
	 * Each acknowledged read selects the next one: 0, then 0x03, 0x0F, 0x11, 0x13, 0x15, 0x1C and
	 * 0x1E. After 0x1E it returns false, and the caller publishes the collected settings. Packets
	 * go to the address returned by deviceSettings.getDeviceType().
	 */
	private boolean sendAlphaUpdate(int lastcmd) {
		if ( deviceSettings == null ) {
			return false;
		}
		int replyCode = 0;
		int command = 0;
		int timeout = 200;
		switch (lastcmd) {
		case 0:
			command = 0x03;
			replyCode = 0x54;
			timeout = 360;
			break;
		case 0x03:
			command = 0x0F;
			replyCode = 0x52;
			break;
		case 0x0F:
			command = 0x11;
			replyCode = 0x40;
			break;
		case 0x11:
			command = 0x13;
			replyCode = 0x6C;
			break;
		case 0x13:
			command = 0x15;
			replyCode = 0x40;
			break;
		case 0x15:
			command = 0x1C;
			replyCode = 0x6C;
			break;
		case 0x1C:
			command = 0x1E;
			replyCode = 0x3C;
			break;
		}
		if ( command == 0 ) {
			return false;
		}
		return sendPacket(deviceSettings.getDeviceType(), command, 0, replyCode, null, timeout, true);
	}

	/**
	 * Same chaining for writes: 0, then 0x02, 0x04, 0x10, 0x12, 0x14, 0x16, 0x1D and 0x1F. It
	 * stops early if toPayload returns null. The acknowledgement of 0x1F is reported as ready.
	 */
	private boolean sendCommlinkUpdate(int lastcmd) {
		if ( deviceSettings == null ) {
			return false;
		}
		int command = 0;
		int timeout = 200;
		switch (lastcmd) {
		case 0:
			command = 0x02;
			timeout = 360;
			break;
		case 0x02:
			command = 0x04;
			break;
		case 0x04:
			command = 0x10;
			break;
		case 0x10:
			command = 0x12;
			break;
		case 0x12:
			command = 0x14;
			break;
		case 0x14:
			command = 0x16;
			break;
		case 0x16:
			command = 0x1D;
			break;
		case 0x1D:
			command = 0x1F;
			break;
		}
		if ( command == 0 ) {
			return false;
		}
		int[] payload = deviceSettings.toPayload( command );
		if ( payload == null ) {
			return false;
		}
		return sendPacket(deviceSettings.getDeviceType(), command, payload.length, 0, payload, timeout, true);
	}

	public void startModemTransfer(int address) {
		modemAddress = address;
		responseBuffer = new ResponseBuffer();
		// Position -1 is sent as 0xFF,0xFF for the first request.
		sendCommlinkWrite( -1 );
	}

	private boolean sendCommlinkWrite(int position) {
		int[] payload = new int[2]; 
		payload[0] = (position & 0xff);
		payload[1] = (position >> 8) & 0xff;
		return sendPacket(modemAddress, 0x47, payload.length, 0x44, payload, 200, true);
	}

	/**
	 * Bytes 0 and 1 hold a length that includes a 2-byte header, and bytes 2 and 3 hold the next
	 * position. A length of 34 appends bytes 4 to 35 and requests the next position. A length of 2
	 * or less publishes the collected buffer. Frames shorter than 4 bytes end the exchange without
	 * an event.
	 */
	private void handleBufferedResponse(TimedFrame frame) {
		if (frame.dataLength < 4) {
			return;
		}
		int length = frame.getUnsignedShort(0);
		if (length >= 2) {
			length -= 2;
		} else {
			length = 0;
		}
		int offset = frame.getSignedShort(2);
		if ( length > 0) {
			responseBuffer.addAll(frame.getDataRange(4, 4 + length));
			sendCommlinkWrite( offset );
		} else {
			listeners.fireMode( this, responseBuffer );
		}
	}

	private void handleDeviceSettingsResponse(TimedFrame frame) {
		deviceSettings.parsePayload( lastCommand, frame );
		if (!sendAlphaUpdate(lastCommand)) {
			listeners.fireCommand(this, deviceSettings);
		}
	}

	/**
	 * Consumes the pending command whether or not anything was sent.
	 */
	private boolean sendModemInit() {
		boolean sent = true;
		switch (pendingCommandType) {
		case READ_MODEMINITRESULT:
			sendPacket(modemAddress, 0x23, 0, 0x20, null, 200, true);
			break;
		default:
			sent = false;
			break;
		}
		pendingCommandType = PendingCommand.NONE;
		return sent;
	}

	private void handleModemState(TimedFrame frame) {
		switch (modemOp) {
		case 2:
			listeners.fireNotice(this, new DeviceInfo(DeviceInfo.PowerState.OFF));
			break;
		case 3:
			listeners.fireNotice(this, new DeviceInfo(frame));
			break;
		case 6:
			listeners.fireNotice(this, new DeviceInfo(DeviceInfo.PowerState.SWITCHING_ON));
			break;
		}
	}

	/**
	 * Handles wrapped 0x40 replies by the flags of the last sendPacket. During a connection test
	 * only 0x17 and 0x18 are acted on. A NAK ends with fireTestFinished. Unknown commands, or
	 * replies when no reply was expected, are passed on raw with lastCommand.
	 */
	private void handleResponse(TimedFrame frame) {
		boolean unhandled = true;
		
		if ( connectionTestRunning ) {
			switch (lastCommand) {
			case 0x17:
				startSearchCountdown();
				break;
			case 0x18:
				handleRemoteLoggerState( frame );
				break;
			}
			return;
		}
		if (expectReply) {
			if (frame.ack != 0) {
				listeners.fireTestFinished();
				return;
			}
			unhandled = false;
			switch (lastCommand) {
			case 0x01:
				if ( !sendModemInit() ) {
					listeners.fireMeasurement(this, new AlphaState(frame));
				}
				break;
			case 0x03:
			case 0x0F:
			case 0x11:
			case 0x13:
			case 0x15:
			case 0x1C:
			case 0x1E:
				handleDeviceSettingsResponse(frame);
				break;
			case 0x02:
			case 0x04:
			case 0x10:
			case 0x12:
			case 0x14:
			case 0x16:
			case 0x1D:
				sendCommlinkUpdate( lastCommand );
				break;
			case 0x1F:
				listeners.fireReady(this);
				break;
			case 0x09:
					listeners.fireError(this);
				break;
			case 0x24:
				listeners.fireBusy(this);
				break;
			case 0x46:
				handleModemState( frame );
				break;
			case 0x47:
				handleBufferedResponse(frame);
				break;
			default:
				unhandled = true;
			}
		}
		if (unhandled) {
			listeners.fireDataEvent(this, lastCommand, frame.getData(), frame.ack);
		}
	}

	/**
	 * A NAK is reported as the negated ack. Ack 8 keeps the transmit state and runs the
	 * end-of-block handling. The header holds the position in its top 4 bits and the code in its
	 * low 12. Field 0 becomes MAX_VALUE and field 1 becomes 0, the value that marks the last
	 * block. Each data byte from offset 6 yields two samples, low nibble first, so 10 data bytes
	 * give 20 samples.
	 */
	private void handleRadioData( TimedFrame frame ) {
		int header;
		int code,pos,count,channel,bias,lim;
		int[] d;
		if ( frame.ack != 0 ) {
			if ( frame.ack != 8 ) {
				transmitState = TransmitState.OFF;
			}
			listeners.fireCodeData( this, -frame.ack, 0, null );
			if ( frame.ack != 8 ) {
				return;
			}
			
		}
		pos = 0;
		if (frame.ack == 0) {
			header = frame.getUnsignedShort(0);
			pos = ( header >> 12 ) & 0xf;
			if ( pos <= 0 ) {
				pos = Integer.MAX_VALUE;
			} else {
				pos--;
			}
			code = header & 0x0fff;
			bias = frame.getSignedShort(2);
			lim = frame.getUnsignedShort(4);
			count = frame.dataLength - 6;
			if ( count < 1 ) {
				return;
			}
			d =  new int[count*2];
			channel = frame.getByte(6);
			d[0] = soundDecoder.decode(channel & 0x0f, bias, lim);
			d[1] = soundDecoder.decode((channel >> 4) & 0x0f);
			for (int i = 1; i < count; i++) {
				channel = frame.getByte(i + 6);
				d[i*2] = soundDecoder.decode(channel & 0x0f);
				d[i*2+1] = soundDecoder.decode((channel >> 4) & 0x0f);
			}
			listeners.fireCodeData( this, code, pos, d );
		}
		if ( pos == 0 ) {
			switch ( transmitState ) {
			case TRANSMITTING_SOUND:
				log.info( "Start reading level" );
				transmitState = TransmitState.TRANSMITTING_LEVEL;
				lastLevel = -1;
				sendLevelRequest( loggerAddress );
				break;
			case WAITING_FOR_STOP_TRANSMITTING:
				transmitState = TransmitState.OFF;
				stopTransmitting();
				break;
			default:
				break;
			}
			listeners.fireUpdate();
		}
	}

	/**
	 * Reports only when the level at offset 4 changes, together with the square root of the 32-bit
	 * value at 0 divided by 1024 (1048576 gives 32). It requests the next level after every
	 * accepted reply.
	 */
	private void handleLevel( TimedFrame frame ) {
		if ( transmitState != TransmitState.TRANSMITTING_LEVEL || frame.ack != 0) {
			return;
		}
		int level = frame.getUnsignedShort(4);
		if ( level != lastLevel ) {
			lastLevel = level;
 
			listeners.fireCode(this, (int) Math.sqrt(frame.getUnsignedInt(0)/1024.0), level);
		}
		sendLevelRequest( loggerAddress );
	}

	private void handleCounters( TimedFrame frame ) {
		if (frame.ack != 0) {
			return;
		}
		if ( counterCommand == 0x0D ) {
			listeners.fireTransfer(this, currentLogger, frame.getUnsignedInt(0), frame.getUnsignedInt(4), 
					frame.getUnsignedShort(8), frame.getUnsignedShort(10));
			log.info("Counters RXSearch: " + frame.getUnsignedInt(0) + " RXCount: " + frame.getUnsignedInt(4)
					+ " corr: " + frame.getUnsignedShort(8) + " listen: " + frame.getUnsignedShort(10));
		}
	}
	
	@Override
	public void onConnectionInfo(DeviceStatus state) {
		switch (state) {
		case CONNECTIONDEVICE_NOT_AVAILABLE:
			connectionState = ConnectionState.BLUETOOTH_OFF;
			break;
		case REMOTE_DEVICE_NOT_IN_LIST:
			connectionState = ConnectionState.COMMLINK_NOT_PAIRED;
			break;
		case REMOTE_DEVICE_NOT_FOUND:
			connectionState = ConnectionState.COMMLINK_NOT_FOUND;
			break;
		default:
			connectionState = ConnectionState.DISCONNECTED;
		}
		listeners.fireLinkState(this, connectionState, portName);
		portName = null;
	}
	
	@Override
	public void onConnected() {
		log.info("Commlink connected");
		connected = true;
		// A connect with the start command begins the info and status reads; otherwise only fast
		// polling is switched on.
		if ( connectAfterPair ) {
			sendStartCommand();
		} else {
			link.setFastPolling( true);
		}
		connectionState = ConnectionState.CONNECTED;
		listeners.fireLinkState(this, connectionState, portName);
	}
	
	@Override
	public void onDisconnected() {
		log.info("Commlink disconnected");
		connected = false;
		connectionState = ConnectionState.DISCONNECTED;
		listeners.fireLinkState(this, connectionState, portName);
		portName = null;
	}
	
	@Override
	public void onPacket(TimedFrame frame) {
		// Flagged frames are passed on unchanged and skip all other handling.
		if ( frame.getFlag() ) {
			listeners.fireTimedFrame(this, frame);
			return;
		}
		if ( transferActive ) {
			if ( handleLoggerResponse(frame) ) {
				return;
			}
		}
		// done marks a reply that completes the current sync step; only then is runSyncStep called
		// below.
		boolean done = false;
		switch ( frame.command ) {
		case 0x01:
			handleCommlinkInfo( frame );
			break;
		case 0x02: // clock result
			// Counts only at SETCOMMLINKTIME, because handleCommlinkVersion can also send the
			// clock.
			done = ( syncStep == SyncStep.SETCOMMLINKTIME );
			break;
		case 0x05:
		case 0x10:
		case 0x26:
		case 0x2A:
		case 0x34:
		case 0x3D:
			done = true;
			break;
		case 0x08:
			if (frame.ack == 0) {
				syncResult = ProgressEvent.SyncResult.SUCCESSFUL;
			}
			done = true;
			break;
		case 0x14:
			// During a sync, a plain search reply only refreshes loggerInfo; outside a sync it is
			// published and may trigger the repeat search or a test round.
			if ( syncRunning ) {
				loggerInfo = new LoggerInfo(frame);
				done = true;
				break;
			}
			listeners.fireResponseFrame(this,  new LoggerInfo(frame));
			if (connectPending) {
				sendSearchLogger(loggerAddress);
			}
			if ( connectionTestRunning ) {
				handleConnectionFrame( frame );
			}
			break;
		case 0x15:
			handleDataResponse( frame );
			break;
		case 0x27:
		case 0x3E:
			wakeupSeconds = 0;
			if ( !syncRunning ) {
				listeners.fireOperation(this, LoggerEventType.WAKEUP, 0, -1, 0);
			}
			done = true;
			break;
		case 0x28:
		case 0x51:
			if ( frame.ack == 0 ) {
				handleCorrelation( frame );
			}
			done = true;
			break;
		case 0x29:
		case 0x52:
			if ( frame.ack == 0 ) {
				handleCorrSignal( frame );
			}
			done = true;
			break;
		case 0x2D:
			handleCommlinkVersion( frame );
			break;
		case 0x31:
			if ( frame.ack == 0 ) {
				handleHistogram( frame );
			}
			done = true;
			break;
		case 0x32: // Loggerstate
			if ( frame.ack == 0 ) {
				handleLoggerState( frame );
			}
			done = true;
			break;
		case 0x33:
			if ( frame.ack == 0 ) {
				handleLoggerInfo( frame );
			}
			done = true;
			break;
		case 0x35:
			handleCounters( frame );
			done = true;
			break;
		case 0x36:
			listeners.fireNotice(this, new DeviceInfo(frame));
			break;
		case 0x3A:
			link.enqueue(0x3B);
			break;
		case 0x3B:
			handleRadioData( frame );
			break;
		case 0x3F:
			handleLevel( frame );
			break;
		case 0x40:
			handleResponse( frame );
			break;
		default:
			break;
		}
		// NAKed searches (0x14 or 0x33) are retried twice with 0x33 before the logger is given up.
		// Any other NAK goes straight to LOGGERLOCK, which then runs with ok false.
		if ( frame.ack != 0 && syncRunning && done ) {
			if ( ( frame.command == 0x14 || frame.command == 0x33 ) 
					&& !stopRequested ) {
				if ( ++retryCount < 3 ) {
					sendSearchSpecific( currentLogger);
					done = false;
				} else {
					syncStep = SyncStep.LOGGERLOCK;
				}
			} else {
				syncStep = SyncStep.LOGGERLOCK;
			}
		}
		if ( done && syncRunning ) {
			 // The return value decides whether later replies keep advancing the sync.
			 syncRunning = runSyncStep(frame.ack == 0);
		}
	}
}
