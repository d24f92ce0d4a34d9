/*
 * Sends requests to a bound remote service and posts each reply bundle to a handler. A request
 * submitted while no connection is up is queued in order, and a bind is started. When
 * onServiceConnected arrives, the queue is drained back through submit. A four-state status,
 * changed under a lock, decides whether bind, unbind and the connection callbacks act. close
 * empties the queue before unbinding.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.melvavan.commons.services.ICommonService;

import java.util.ArrayList;

/**
 * Abstract class to be used to send requests safely over the Android bind/unbind service model.
 */
public abstract class BindServiceHelper extends CommonServiceHelper implements
		ServiceConnection {
	/**
	 * The what code of each reply message, whose object and data are both the reply bundle.
	 */
	public static final int SERVICE_RESPONSE_MESSAGE = 0;

	private static final String TAG = "melvavan-" + BindServiceHelper.class.getSimpleName();

	/**
	 * May be null, in which case a successful reply is not delivered anywhere.
	 */
	protected Handler handler;
	protected ICommonService serviceInterface;
	protected BindStatus bindStatus;
	/**
	 * Requests waiting for a connection, in submission order, guarded by pendingRequestsMutex and
	 * taken from the front.
	 */
	protected ArrayList<CommonServiceRequest> pendingRequests;

	/**
	 * Guards status transitions and the interface set on connect; close takes it nested inside
	 * pendingRequestsMutex through unbind.
	 */
	private Object bindStatusMutex = new Object();
	private Object pendingRequestsMutex = new Object();

	/**
	 * ID of the current bind status, fundamental to determine if the remote service can be called now or not.
	 */
	protected enum BindStatus {DISCONNETED, CONNETING, CONNECTED, DISCONNETING}

	/**
	 * Constructor.
	 *
	 * @param context Application context.
	 * @param handler Where callbacks are to be messaged.
	 */
	public BindServiceHelper(Context context, Handler handler) {
		super(context);
		this.handler = handler;
		serviceInterface = null;
		bindStatus = BindStatus.DISCONNETED;
		pendingRequests = new ArrayList<CommonServiceRequest>();

	}

	/**
	 * Acts only from DISCONNETED or DISCONNETING, so repeated submits while connecting start a
	 * single bind.
	 */
	private void bind() {
		synchronized (bindStatusMutex) {
			switch (bindStatus) {
				case DISCONNETING:
				case DISCONNETED:
					bindStatus = BindStatus.CONNETING;
					Intent bindIntent = getServiceIntent();
					bindIntent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
					// BIND_AUTO_CREATE creates the service if needed; the binder arrives later
					// through onServiceConnected.
					getContext().bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
					break;
			}
		}
	}

	/**
	 * Only a started bind is released; the interface is cleared when onServiceDisconnected sees
	 * DISCONNETING.
	 */
	private void unbind() {
		synchronized (bindStatusMutex) {
			switch (bindStatus) {
				case CONNETING:
				case CONNECTED:
					bindStatus = BindStatus.DISCONNETING;
					getContext().unbindService(this);
					break;
			}
		}
	}

	@Override
	public void close() {
		// Queued requests are discarded, not sent, before the binding is released.
		synchronized (pendingRequestsMutex) {
			pendingRequests.clear();
			unbind();
		}
	}

	protected boolean isBinded() {
		return bindStatus.equals(BindStatus.CONNECTED);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		synchronized (bindStatusMutex) {
			switch (bindStatus) {
				case CONNETING:
					Log.v(TAG, "Remote service connected");
					bindStatus = BindStatus.CONNECTED;
					serviceInterface = ICommonService.Stub.asInterface(binder);
					break;
			}
		}
		// Runs outside the status lock; each queued request goes back through submit, now on the
		// connected path.
		performPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		synchronized (bindStatusMutex) {
			switch (bindStatus) {
				case DISCONNETING:
					Log.v(TAG, "Remote service disconnected");
					bindStatus = BindStatus.DISCONNETED;
					serviceInterface = null;
					break;
				case CONNECTED:
					// The service's process died. The binding stays, so the system connects the
					// restarted service through onServiceConnected; until then requests are queued.
					bindStatus = BindStatus.CONNETING;
					serviceInterface = null;
					break;
			}
		}
	}

	@Override
	public boolean submit(CommonServiceRequest action) {
		// Both the status and the interface must be set; otherwise the request is queued.
		if (serviceInterface != null && bindStatus == BindStatus.CONNECTED) {
			try {
				Bundle bundle = action.toBundle();
				Bundle result = serviceInterface.sendRequest(bundle);
				if (handler != null) {
					Message message = Message.obtain(handler, SERVICE_RESPONSE_MESSAGE, result);
					message.setData(result);
					message.sendToTarget();
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot perform the the request.", e);
				// A failing request is neither retried nor queued.
				return false;
			}
		} else {
			synchronized (pendingRequestsMutex) {
				pendingRequests.add(action);
			}
			bind();
			// The service may have connected, and its queue been replayed, since the check above.
			if (isBinded()) {
				performPendingRequests();
			}
		}
		// Queued requests also report true before they are sent.
		return true;
	}

	private int performPendingRequests() {
		CommonServiceRequest action;
		int count = 0;
		// Takes requests from the front until none remain; the first failed submit stops the
		// drain, that request is not put back, and later ones stay queued.
		do {
			action = getNextAction();
			if (action != null) {
				if (submit(action)) {
					++count;
				} else {
					return count;
				}
			}
		} while (action != null);
		return count;
	}

	private CommonServiceRequest getNextAction() {
		CommonServiceRequest result = null;
		synchronized (pendingRequestsMutex) {
			if (pendingRequests.size() > 0) {
				result = pendingRequests.remove(0);
			}
		}
		return result;
	}
}
