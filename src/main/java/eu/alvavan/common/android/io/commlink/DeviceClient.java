/*
 * Bound client that starts one CommlinkService operation, chosen by the CommlinkCommand given at
 * construction, and turns the service's message codes into DeviceListener callbacks. Call
 * setLoggerNo and setAlphaType before startDeviceService, because handleServiceConnected reads
 * those fields when the connection arrives and starts the operation right then. Incoming messages
 * reach dispatchMessage through the base ReplyHandler. It switches on msg.what and hands codes it
 * does not know to the base class, which drops them. Each handler checks that the listener is
 * present before calling it through getListener.
 */
package eu.alvavan.common.android.io.commlink;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Message;

import eu.alvavan.common.android.io.bluetooth.CommlinkService;
import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.commlink.AlphaState;
import eu.alvavan.common.commlink.CommandEvent;
import eu.alvavan.common.commlink.ConnectionTestEvent;
import eu.alvavan.common.commlink.DeviceSettingsEvent;
import eu.alvavan.common.commlink.LoggerEventType;
import eu.alvavan.common.commlink.LoggerInfo;
import eu.alvavan.common.commlink.PercentEvent;
import eu.alvavan.common.commlink.ProgressEvent;
import eu.alvavan.common.commlink.TimeRecordTable;
import eu.alvavan.common.data.device.DeviceModel;

public class DeviceClient extends CommlinkClient {

	/**
	 * Fixed at construction; it decides which operation starts on each service connection,
	 * including reconnections after the service restarts.
	 */
	private CommlinkCommand command;

	/**
	 * -1 marks unset. CONTACT_LOGGER and CONTACT_REPEATER need a value of at least 100000 and log
	 * an error otherwise.
	 */
	private int loggerNo = -1;

	private DeviceModel alphaType;

	/**
	 * -1 marks unset; it is passed unchanged to startConnectionTest as the remote serial number.
	 */
	private int remoteSerialNo = -1;

	/**
	 * -1 marks unset; it is passed only to startConnectionTest.
	 */
	private int masterAntennaConnector = -1;

	/**
	 * The DeviceListener is stored in the base field as a BaseListener, and getListener casts it
	 * back.
	 */
	public DeviceClient(CommlinkCommand command, Context context,
			DeviceListener listener) {
		super(context, listener);
		this.command = command;
	}

	public void startDeviceService() {
		log.info("Start device comm service");
		startAndBind(CommlinkService.class);
	}

	@Override
	protected void handleServiceConnected(ComponentName className,
			IBinder binder) {
		log.info("onServiceConnected");

		// interact with the service from here
		CommlinkService.LocalBinder local = (CommlinkService.LocalBinder) binder;
		setService(local.getService());

		if (getService() != null) {
			// Registers replyMessenger in place of the client's own messenger when one was set;
			// unbind later removes the same choice.
			getService().addMessenger(replyMessenger != null ? replyMessenger : messenger);
		}

		// Without a saved link pattern no command starts, CONNECT_COMMLINK included, although the
		// messenger has already been registered.
		String linkNo = LoggerUtils.getLinkPattern(getContext());
		if (linkNo == null) {
			return;
		}

		switch (command) {
		case CONTACT_LOGGER:
		case CONTACT_REPEATER:
			// Example: a loggerNo left at -1, or set to 99999, only logs an error, while 100000
			// starts the continuous state.
			if (loggerNo < 100000) {
				log.error("wrong logger no for logger state {}", loggerNo);
			} else {
				startContinuousState(loggerNo, linkNo);
			}
			break;
		case CONNECTION_TEST:
			startConnectionTest(loggerNo, remoteSerialNo,
					masterAntennaConnector, linkNo);
			break;
		case CONTACT_ALPHA:
			startAlphaState(loggerNo, alphaType, linkNo);
			break;
		// connectLink builds its own name from the saved pattern and does not use linkNo.
		case CONNECT_COMMLINK:
			connectLink();
			break;
		// Commands such as NONE or LIST start nothing here; the client only listens for messages.
		default:
			// nothing
			break;
		}
	}

	/**
	 * Public so callers can start it directly after binding; like the other start methods, it does
	 * nothing while the service is null.
	 */
	public void startContinuousState(int loggerNo, String linkNo) {
		log.info(
				"start continuous logger or repeater state for {} over Commlink {}",
				loggerNo, linkNo);
		if (getService() != null) {
			getService().startLoggerState(loggerNo, linkNo);
		}
	}

	/**
	 * Has no effect while unbound; otherwise it asks the service to stop its current operation.
	 */
	public void stopContinuousState() {
		log.info("stop continuous logger or repeater state");
		if (getService() != null) {
			getService().stopCurrentOperation();
		}
	}

	public void startAlphaState(int loggerNo, DeviceModel alphaType,
			String linkNo) {
		log.info(
				"start alpha state for alpha {} of type {} over Commlink {}",
				loggerNo, alphaType, linkNo);
		if (getService() != null) {
			getService().startAlphaState(loggerNo, alphaType, linkNo);
		}
	}

	public void startConnectionTest(int loggerNo, int remoteLoggerNo,
			int masterAntennaConnector, String linkNo) {
		log.info(
				"start connection test with serial no {} and remote serial no {} masterAntennaConnector {} over Commlink {}",
				loggerNo, remoteLoggerNo, masterAntennaConnector, linkNo);
		if (getService() != null) {
			getService().startConnectionTest(loggerNo, remoteLoggerNo,
					masterAntennaConnector, linkNo);
		}
	}

	@Override
	protected void handleServiceDisconnected(ComponentName className) {
		log.info("onDeviceServiceDisconnected");
		super.handleServiceDisconnected(className);
	}

	public void setLoggerNo(int loggerNo) {
		this.loggerNo = loggerNo;
	}

	public void setAlphaType(DeviceModel alphaType) {
		this.alphaType = alphaType;
	}

	@Override
	protected void dispatchMessage(Message msg) {
		// Codes 2, 3, 9 and 10 cast msg.obj without checking it, so the service must send exactly
		// LoggerInfo, ProgressEvent, ConnectionTestEvent and AlphaState for them. Codes 8, 11, 15
		// and 18 check the type first and ignore a mismatch.
		switch (msg.what) {
		case 1:
			handleLinkStatus(msg);
			break;
		case 2:
			handleLoggerState((LoggerInfo) msg.obj);
			break;
		case 3:
			handleWakeup((ProgressEvent) msg.obj);
			break;
		case 8:
			handleFirmwareUpdate(msg);
			break;
		case 9:
			handleConnectionTest((ConnectionTestEvent) msg.obj);
			break;
		case 10:
			handleAlphaState((AlphaState) msg.obj);
			break;
		// ALPHA results
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			handleAlphaMessage(msg);
			break;
		default:
			super.dispatchMessage(msg);
			break;
		}
	}

	private void handleWakeup(ProgressEvent event) {
		if (listener == null) {
			log.info("communication client listener is null ");
			return;
		}
		// Only WAKEUP-type events are forwarded, and the event total is reported as the progress
		// value.
		if(event.getType() == LoggerEventType.WAKEUP){
			getListener().onProgress(event.getTotal());
		}
	}
	
	private void handleFirmwareUpdate(Message msg) {
		// The type is checked before the listener, so a wrong payload returns without logging.
		if (!(msg.obj instanceof PercentEvent)) {
			return;
		}
		PercentEvent event = (PercentEvent) msg.obj;
		if (listener == null) {
			log.info("communication client listener is null ");
			return;
		}
		log.info("onFirmwareUpdateProgress  " + event);
		getListener().onFirmwareProgress(event);
	}

	private void handleLoggerState(LoggerInfo result) {
		if (listener == null) {
			log.info("Sync listener is null ");
			return;
		}
		log.info("onLoggerOrRepeaterState result received  " + result);
		getListener().onLoggerState(result);
	}

	private void handleAlphaState(AlphaState result) {
		if (listener == null) {
			log.info("Sync listener is null ");
			return;
		}
		log.info("onAlphaState result received  " + result);
		getListener().onAlphaState(result);
	}

	private void handleConnectionTest(ConnectionTestEvent result) {
		if (listener == null) {
			log.info("Sync listener is null ");
			return;
		}
		log.info("onConnectionTest result received  " + result);
		getListener().onConnectionTest(result);
	}

	private void handleAlphaMessage(Message msg) {
		if (listener == null) {
			log.info("Sync listener is null ");
			return;
		}

		// Switches on msg.what a second time inside the 11–18 range. Codes 11, 15 and 18 carry a
		// payload and are ignored silently when its type does not match; codes 12, 13, 14, 16 and
		// 17 carry none.
		switch (msg.what) {
		case 11:
			if (!(msg.obj instanceof DeviceSettingsEvent)) {
				return;
			}
			DeviceSettingsEvent settings = (DeviceSettingsEvent) msg.obj;
			log.info("onAlphaSettingsReceived result received  " + settings);
			// Passes the DeviceSettings unwrapped from the event, not the event itself.
			getListener().onDeviceResult(settings.getDeviceSettings());
			break;
		case 12:
			log.info("onAlphaSettingsTransferred result received  ");
			getListener().onAlphaSettingsTransferred();
			break;
		case 13:
			log.info("onAlphaTestEmailRequestCompleted result received  ");
			getListener().onAlphaTestEmailSent();
			break;
		case 14:
			log.info("onAlphaInstallationMode result received  ");
			getListener().onAlphaInstallationMode();
			break;
		case 15:
			if (!(msg.obj instanceof CommandEvent)) {
				return;
			}
			CommandEvent response = (CommandEvent) msg.obj;
			log.info("onAlphaLogFileReceived result received  " + response);
			getListener().onAlphaStatus(response.getBuffer());
			break;
		case 16:
			log.error("onAlphaNotReached result received  ");
			getListener().onAlphaNotReached();
			break;
		case 17:
			log.info("onAlphaAntennaSearchStarted result received  ");
			getListener().onAlphaAntennaSearchStarted();
			break;
		case 18:
			if (!(msg.obj instanceof TimeRecordTable)) {
				return;
			}
			TimeRecordTable slot = (TimeRecordTable) msg.obj;
			log.info("onAlphaModelInitResult result received  " + slot);
			getListener().onAlphaModelInit(slot);
			break;
		default:
			break;
		}
	}

	/**
	 * The cast holds because the constructor accepts only a DeviceListener; callers reach it only
	 * after the null check on listener.
	 */
	private DeviceListener getListener() {
		return ((DeviceListener) listener);
	}
}
