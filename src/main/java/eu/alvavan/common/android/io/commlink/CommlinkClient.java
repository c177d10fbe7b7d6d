/*
 * Binds an Android component to a CommlinkService and relays the service's messages to a
 * BaseListener. startAndBind starts and binds the service, and the ServiceConnection forwards its
 * callbacks to handleServiceConnected and handleServiceDisconnected. Subclasses override those to
 * store the service and register a messenger with it. Incoming messages arrive on ReplyHandler,
 * which calls dispatchMessage; that method is empty here, so subclasses map message codes onto
 * handlers such as handleLinkStatus. The service field is shared state: every link operation
 * returns without effect while it is null, and unbind acts only while the service reports itself
 * bound. After clearListener, the handlers log and drop events.
 */
package eu.alvavan.common.android.io.commlink;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import eu.alvavan.common.android.io.R;
import eu.alvavan.common.android.io.bluetooth.CommlinkService;
import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.calc.ReliabilityCalculator;
import eu.alvavan.common.commlink.DeviceEvent;
import eu.alvavan.common.commlink.LinkStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommlinkClient {

	/**
	 * Messenger receiving the messages of the service.
	 */
	Messenger messenger;

	/**
	 * Messenger registered with the service instead of {@link #messenger}, if set.
	 */
	Messenger replyMessenger;

	/**
	 * Protected so subclasses log through the same logger; getClass() names it after the runtime
	 * subclass, not CommlinkClient.
	 */
	protected Logger log = LoggerFactory.getLogger(getClass());

	private CommlinkService service;

	/**
	 * Package-private so DeviceClient can cast it to its own listener type; it may become null
	 * through clearListener, so every handler checks it before use.
	 */
	BaseListener listener;

	private Context context;

	/**
	 * Creating ReplyHandler with no Looper argument ties it to the calling thread's Looper, so the
	 * client must be constructed on a Looper thread such as the main thread, or Handler
	 * construction throws.
	 */
	CommlinkClient(Context context, BaseListener listener) {
		this.context = context;
		this.listener = listener;
		messenger = new Messenger(new ReplyHandler());
	}

	public void setReplyMessenger(Messenger replyMessenger) {
		this.replyMessenger = replyMessenger;
	}

	/**
	 * startService comes before bindService so the service keeps running after the client unbinds;
	 * BIND_AUTO_CREATE creates it if it is not running yet.
	 */
	void startAndBind(Class clazz) {
		log.info("Starting service");
		final Intent intent = new Intent(context, clazz);
		context.startService(intent);
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			handleServiceConnected(className, iservice);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			handleServiceDisconnected(className);
		}
	};

	/**
	 * The base version only logs and never calls setService, so with this class alone the service
	 * stays null and every link method is a no-op.
	 */
	protected void handleServiceConnected(ComponentName className,
			IBinder binder) {
		log.info("onServiceConnected");

		// interact with the service from here
	}

	/**
	 * Clearing the service makes isConnected false and turns the link methods into early returns
	 * until the next connection.
	 */
	protected void handleServiceDisconnected(ComponentName className) {
		log.info("onServiceDisconnected");

		// The service has crashed, or was killed by the system.
		setService(null);
	}

	public CommlinkService getService() {
		return service;
	}

	public void setService(CommlinkService service) {
		this.service = service;
	}

	public Context getContext() {
		return context;
	}

	public boolean isConnected() {
		return service != null && service.isBound();
	}

	/**
	 * Removes replyMessenger when set, otherwise messenger, mirroring the choice DeviceClient
	 * makes when registering, so the same instance is taken off the service. The service field is
	 * not cleared here.
	 */
	public void unbind() {

		if (isConnected()) {
			if (replyMessenger != null)
				service.removeMessenger(replyMessenger);
			else
				service.removeMessenger(messenger);

			log.info("Unbinding from service");

			// Detach existing connection.
			context.unbindService(serviceConnection);
		}
	}

	/**
	 * Returns silently when there is no service or no saved link pattern; otherwise connects using
	 * the name built from the saved pattern.
	 */
	void connectLink() {
		if (service == null) {
			return;
		}

		String name = getSavedLinkNumber();
		if (null == name) {
			return;
		}
		log.info("Connecting to link " + name);
		service.connectCommlink(name);
	}

	/**
	 * Returns null and logs when nothing is saved; otherwise the stored value is passed through
	 * buildLinkPattern to form the name handed to the service.
	 */
	private String getSavedLinkNumber() {
		String linkNo = LoggerUtils.loadLinkPattern(context);
		if (null == linkNo) {
			log.error("no link # in prefs");
			return null;
		}
		return LoggerUtils.buildLinkPattern(context, linkNo);
	}

	/**
	 * Returns null while no service is set; otherwise the text comes straight from the service.
	 */
	public String getConnectedLinkName() {
		if (service == null)
			return null;
		return service.getBatteryVoltageText();
	}

	/**
	 * Needs both a running service and a saved link pattern; a missing service logs an error,
	 * while a missing pattern returns without starting the update.
	 */
	public void connectToLink(String linkNumber) {
		if (service == null) {
			log.error("service not running");
			return;
		}

		String name = getSavedLinkNumber();
		if (null == name) {
			return;
		}
		service.startLinkUpdate(linkNumber, name);
	}

	public void disconnectLink() {
		if (service == null) {
			return;
		}

		log.info("Disconnecting from link ");
		service.disconnectCommlink();
	}

	/**
	 * Messages whose obj is not a LinkStateEvent, including a null obj, are ignored. The listener
	 * first gets the readable text through onLinkChanged, then a category: CONNECTING maps to
	 * PROGRESS; COMMLINK_NOT_FOUND, DISCONNECTED, BLUETOOTH_OFF and COMMLINK_NOT_PAIRED map to
	 * FAILURE; CONNECTED, INITIALIZING and READY map to SUCCESS. Other states, such as BUSY,
	 * produce only the text callback.
	 */
	void handleLinkStatus(Message msg) {
		if (!(msg.obj instanceof LinkStateEvent)) {
			return;
		}
		LinkStateEvent event = (LinkStateEvent) msg.obj;
		log.info("LinkStatus " + event.getState());

		if (listener == null) {
			log.info("communication client listener is null ");
			return;
		}

		listener.onLinkChanged(describeLinkStatus(event));

		switch (event.getState()) {
		case COMMLINK_NOT_FOUND:
			listener.onLinkStatus(ClientEvent.FAILURE, event);
			break;
		case CONNECTING:
			listener.onLinkStatus(ClientEvent.PROGRESS, event);
			break;
		case DISCONNECTED:
			listener.onLinkStatus(ClientEvent.FAILURE, event);
			break;
		case BLUETOOTH_OFF:
			listener.onLinkStatus(ClientEvent.FAILURE, event);
			break;
		case COMMLINK_NOT_PAIRED:
			listener.onLinkStatus(ClientEvent.FAILURE, event);
			break;
		case CONNECTED:
			listener.onLinkStatus(ClientEvent.SUCCESS, event);
			break;
		case INITIALIZING:
			listener.onLinkStatus(ClientEvent.SUCCESS, event);
			break;
		case READY:
			listener.onLinkStatus(ClientEvent.SUCCESS, event);
			break;
		default:
			break;
		}
	}

	/**
	 * Like the other handlers this drops the data when the listener is null.
	 */
	void handleLoggerData(DeviceEvent event) {
		if (listener == null) {
			log.info("communication client listener is null ");
			return;
		}
		// A new calculator is made for each event; its arguments run b, c, a, d, and d() is also
		// passed on as the scanId of the measurement.
		ReliabilityCalculator calculator = new ReliabilityCalculator();
		double boxScore = calculator.estimateScore(event.b(), event.c(),
				event.a(), event.d());

		listener.onMeasurement(event.d(), boxScore);
	}

	/**
	 * Looks up a localized string for the state and appends a space and the link name. States
	 * without a case keep the English fallback, so an unmatched state gives "unknown connection
	 * status <linkName>".
	 */
	public String describeLinkStatus(LinkStateEvent event) {
		Resources res = context.getResources();
		String status = "unknown connection status";

		switch (event.getState()) {
		case COMMLINK_NOT_FOUND:
			status = res.getString(R.string.Commlink_not_found);
			break;
		case BUSY:
			status = res.getString(R.string.Busy);
			break;
		case CONNECTING:
			status = res.getString(R.string.Connecting);
			break;
		case DISCONNECTED:
			status = res.getString(R.string.Disconnected);
			break;
		case BLUETOOTH_OFF:
			status = res.getString(R.string.Bluetooth_off);
			// Returns early, so the Bluetooth-off text is the only state that carries no link
			// name.
			return status;
		case COMMLINK_NOT_PAIRED:
			status = res.getString(R.string.Commlink_not_paired);
			break;
		case CONNECTED:
			status = res.getString(R.string.Connected);
			break;
		case INITIALIZING:
			status = res.getString(R.string.Initializing);
			break;
		case READY:
			status = res.getString(R.string.Ready);
			break;
		default:
			break;
		}
		return status + " " + event.getLinkName();
	}

	/**
	 * The base client drops every message; only overrides give message codes any effect.
	 */
	protected void dispatchMessage(Message msg) {
		// overridden in derived classes
	}

	/**
	 * Handler of incoming messages from remote service.
	 */
	@SuppressLint("HandlerLeak")
	class ReplyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// the client's dispatchMessage, not the one this Handler inherits
			CommlinkClient.this.dispatchMessage(msg);
		}
	}

	/**
	 * Leaves the service binding in place; later messages are still received but are logged and
	 * dropped by the handlers.
	 */
	public void clearListener() {
		listener = null;
	}
}
