/*
 * Runs one lock command at a time over a BLE session and reports progress to an MWMCallbacks
 * listener. Each command method checks that no MWMHandler is active, creates one for the key,
 * loads a login base sequence plus the command's own sequence, and connects. BLE callbacks then
 * feed received bytes into the handler, and its result decides whether the next prepared bytes are
 * written, an error is reported, or the session ends. A shared SessionTimer is started on
 * connecting, kicked on every other state change and stopped on disconnect; if it fires, the link
 * is dropped. Results are read through the getters after onStateChanged or onError.
 */
package com.prirevel.mwm_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Main MWM Service.
 */
public class MWMService extends Service {

	static final private String TAG = MWMService.class.getSimpleName();

	private Context mContext;
	/**
	 * Receives onStateChanged and onError with this service as argument; the listener reads state,
	 * errors and devices through the getters.
	 */
	private MWMCallbacks mMWMCallbacks;
	private MWMBLESession mMWMBLESession;
	/**
	 * Non-null while a command session owns the service: MWMReady checks it, and every disconnect,
	 * error and cancel path sets it back to null.
	 */
	public MWMHandler mMWMHandler = null;
	public int _133Count;
	// connection timeout constants & timer
	static class TimeHandler extends  Handler{
		  @Override
		  public void handleMessage(Message msg) {
			  mSessionTimer.checkMessage();
		  }
	};
	/**
	 * Static so the static TimeHandler can reach it; every MWMService construction replaces it.
	 */
	private static SessionTimer mSessionTimer;

	/**
	 * Watchdog with at most one pending TIMER_ID message; Active records whether a countdown has
	 * been scheduled.
	 */
	private class SessionTimer {
		static private final int TIMER_ID = 1;	
	    private TimeHandler thandler;
	    /**
	     * Milliseconds, set per connection phase by the callbacks: 5000 while connecting, 3500
	     * once connected, 900 after service search.
	     */
	    private long DelayTime;
	    private boolean Active;
	    
	    SessionTimer(long time)
		{
	    	Active = false;
	    	DelayTime = time;
	    	thandler = new TimeHandler();
		}

	    /**
	     * A second Start while active does nothing, so the deadline keeps counting from the first
	     * call.
	     */
	    private void Start()
		{
			if (!Active)
			{
				MLog.w(TAG, "Timer started");
				thandler.sendEmptyMessageDelayed(TIMER_ID, DelayTime);
				Active = true;
			}
			else
			{
				MLog.w(TAG, "Timer not started(already active)");
			}
		}
	    
	    /**
	     * Works when inactive too; it just removes nothing and clears the flag.
	     */
	    private void Stop()
		{
	    	MLog.w(TAG, "Timer stopped");
			thandler.removeMessages(TIMER_ID);
			Active = false;
		}
	    
	    /**
	     * Restarts the countdown with the current DelayTime, but only while active; after Stop,
	     * kicks are ignored until Start runs again.
	     */
	    private void Kick()
		{
			if (Active)
			{
				MLog.w(TAG, "Timer kicked");
				thandler.removeMessages(TIMER_ID);
				thandler.sendEmptyMessageDelayed(TIMER_ID, DelayTime);	
			}
		}
	    
	    /**
	     * Affects only later Start or Kick calls; an already pending message keeps its old delay.
	     */
	    private void Update(long delay)
		{
			DelayTime = delay;
		}
	    
	    /**
	     * Runs when no state change kicked the timer within DelayTime. Every branch disconnects
	     * and they differ only in the log line. Active stays set; the STATE_DISCONNECTED handling
	     * that follows a disconnect calls Stop, which clears it.
	     */
	    private void checkMessage()
		{
			switch (getSessionState())
			{
			case STATE_CONNECTING:
				MLog.w(TAG, "Timeout in connection state. What do we do..? Retry? Why did it not go well?!");
				disconnectOnUIthread();
				break;
			case STATE_CONNECTED:
				MLog.w(TAG, "Timeout in connected state. Should we wait longer for service discovery?");
				disconnectOnUIthread();
				break;
				case STATE_CONNECTION_READY:
					MLog.e(TAG, "Timeout in connection ready state. Did we mis the ready byte?");
					MWMService.this.disconnectOnUIthread();
					break;
			default:
				disconnectOnUIthread();
				break;
			}
		}
	}	

    
    /**
     * Caller-supplied id stored per command and returned by getLogEventID; set to 0 by commands
     * without an id and when retries run out.
     */
    public int LogEventID = 0;
	
	// Session constants
	public static final int STATE_NONE = 0;
	/**
	 * The connection callbacks set CONNECTING, CONNECTED, CONNECTION_READY and DISCONNECTED. The
	 * other codes reach setSessionState through the handler's getmReportID, and each
	 * MWMSessionSequence below takes one of them as its last argument.
	 */
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_BRSP_OPENED = 3;
	public static final int STATE_DANALOCK_READY = 4;
	public static final int STATE_DANALOCK_LOGIN = 5;
	public static final int STATE_EXCHANGING_KEYS = 6;
	public static final int STATE_COMMAND_EXCHANGE = 7;
	public static final int STATE_DISCONNECTED = 8;
	public static final int STATE_INFO_RECEIVED = 9;
	public static final int STATE_EK_RECEIVED = 10;
	public static final int STATE_COMMAND_COMPLETE = 11;
	public static final int STATE_SETUP_RETURNED = 12;
	public static final int STATE_BATTERY_RETURNED = 13;
	public static final int STATE_BLUETOOTH_RETURNED = 14;
	public static final int STATE_CONNECTION_READY = 15;
	public static final int STATE_KEY_RESET_RETURNED = 16;
	public static final int STATE_ZWAVE_SEND_RETURNED = 17;
	public static final int LOCK_ROTATION_SENSOR_RETURNED = 18;
	public static final int STATE_ZWAVE_REMOTE_RETURNED = 19;	
	public static final int STATE_CONFIRM_IDENTIFY_RETURNED = 20;
	public static final int CUSTOM_COMMAND_REQUEST_RETURNED = 21;
	public static final int PIN_RETURNED = 22;
	public static final int KEYPAD_APPROVAL_CONFIRMED = 23;
	public static final int KEY_FOB_APPROVAL_CONFIRMED = 24;
	public static final int STATE_SCHEDULE_SET_USER_PIN = 25;
	public static final int STATE_SCHEDULE_REMOVE_USER_PIN = 26;
	public static final int TIME_ZONE_AND_DST_RETURNED = 27;
	public static final int EVENT_ID_RETURN_UNIVERSAL_V1 = 28;
	public static final int EVENT_ID_RETURN_UNIVERSAL_V2 = 29;
	
	/**
	 * Changed only through setSessionState, which also drives the timer.
	 */
	private int mSessionState = STATE_NONE;
	
	// Errors and error constants
	public static final int ERROR_NONE = 0;
	/**
	 * Stored in mErrorState: ERROR_ABORTED when retries run out, ERROR_INTERNAL when connect or
	 * reconnect throws, otherwise the handler's getmErrorID.
	 */
	public static final int ERROR_UNKNOWN = 1;
	public static final int ERROR_NOT_IN_INCLUSION_MODE = 2;
	public static final int ERROR_ALREADY_INCLUDED = 3;
	public static final int ERROR_PLCIR_LOGIN_FAILED = 4;
	public static final int ERROR_ENCRYPTION_ERROR = 5;
	public static final int ERROR_TIMEOUT = 6;
	public static final int ERROR_ABORTED = 7;
	public static final int ERROR_INTERNAL = 8;
	public static final int ERROR_MWM_NOT_READY = 9;
	
	private int mErrorState = 0;
	private int mLockErrorEventID = 0;
	/**
	 * Taken from the handler on a command error, or set to 133 or 134 from the session's counters
	 * when retries run out and it is still 0.
	 */
	private int mErrCodeFromLock = 0;
	
	/**
	 * Device from the last finished sequence. It outlives mMWMHandler being cleared, and the setup
	 * getters below read it. It is null until a sequence has finished.
	 */
	private MWMDevice latest_mwm = null;
	
	/**
	 * Must run on a thread with a Looper, because new Handler() binds to the current thread's
	 * looper. The timer starts with 3500 ms, and the BLE session's callbacks below drive the whole
	 * command flow.
	 */
	public MWMService(Context context, MWMCallbacks callback) {
		super();
		mContext = context;
		mMWMCallbacks = callback;
		mSessionTimer = new SessionTimer(3500);
		mAnotherHandler = new Handler();
		mMWMBLESession = new MWMBLESession(mContext, new MWMBLECallbacks() {
			@Override
			public void onConnectionStateChanged(MWMBLESession session) {
				// Disconnect while the handler is still running means the sequence ended early; it
				// is either retried or reported as aborted.
				if(session.getConnectionState() == MWMBLESession.STATE_DISCONNECTED) {
					MLog.i(TAG, "MWMBLESession.STATE_DISCONNECTED");
					if(mMWMHandler!=null&&mMWMHandler.mMWMSessionControl.isRunning()) {
						if(mMWMHandler.mMWMSessionControl.checkRetries()) {
							MLog.w(TAG, "Disconnected before finished the session. Retry");
							// Stops the watchdog during the reconnect wait. State is not set to
							// DISCONNECTED here, so the listener does not see this drop.
							mSessionTimer.Stop();
							
							// Elapsed time since the last connection attempt minus 800 ms. With
							// 1200 ms elapsed the result is 400, so the reconnect is posted at
							// once; with 500 ms it is -300, so the reconnect waits 1000 ms.
							if((System.currentTimeMillis()-mMWMBLESession.last_connection_attempt)-800>0L){
								MLog.i("", "retry connection, time-diff: "+((System.currentTimeMillis()-mMWMBLESession.last_connection_attempt)-800)+" > 0");
								reconnectOnUIthread();
								}
							else{
								MLog.i("", "retry connection, time-diff: "+((System.currentTimeMillis()-mMWMBLESession.last_connection_attempt)-800)+" =< 0");
								mAnotherHandler.postDelayed(new Runnable(){
									@Override
									public void run() {
										reconnectOnUIthread();		
									}
								}, 1000);
							}
						} else {
							// No retries left: the session ends as aborted.
							LogEventID = 0;
							mErrorState = ERROR_ABORTED;
							// A code already reported by the lock is kept. Otherwise the 133 error
							// count takes precedence over the burst error count, and if both are
							// zero the code stays 0.
							if(mErrCodeFromLock == 0) {
								if(mMWMBLESession._133ErrCount > 0) {
									mErrCodeFromLock = 133;
								} else if(mMWMBLESession._transmitBurstErrorCount > 0) {
									mErrCodeFromLock = 134;
								}
							}
							MLog.d("133Error", "_133ErrCount: "+mMWMBLESession._133ErrCount+", _transmitBurstErrorCount: "+mMWMBLESession._transmitBurstErrorCount);
							// onError is called before the DISCONNECTED state change, so the
							// listener sees the error state first.
							mMWMCallbacks.onError(MWMService.this);
							setSessionState(STATE_DISCONNECTED);
							mMWMCallbacks.onStateChanged(MWMService.this);
							// Closing and clearing the handler makes the service ready for a new
							// command before the disconnect is posted to the main looper.
							session.close();
							mMWMHandler = null;
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								public void run() {
									mMWMBLESession.disconnect();
								}
							});
						}
					} else {
						// Normal end, or no session at all: report the state, close, free the
						// service.
						setSessionState(STATE_DISCONNECTED);
						mMWMCallbacks.onStateChanged(MWMService.this);
						session.close();
						mMWMHandler = null;
					}
				} else if(session.getConnectionState() == MWMBLESession.STATE_CONNECTING) {
					MLog.i(TAG, "MWMBLESession.STATE_CONNECTING");
					// Update comes before setSessionState, so the Start it triggers schedules 5000
					// ms, not the previous delay.
					mSessionTimer.Update(5000);
					setSessionState(STATE_CONNECTING);
					mMWMCallbacks.onStateChanged(MWMService.this);
				} else if(session.getConnectionState() == MWMBLESession.STATE_CONNECTED) {
					MLog.i(TAG, "MWMBLESession.STATE_CONNECTED");
					// The 3500 ms takes effect at the Kick done inside setSessionState.
					mSessionTimer.Update(3500);
					setSessionState(STATE_CONNECTED);
					mMWMCallbacks.onStateChanged(MWMService.this);				
				} else if(session.getConnectionState() == MWMBLESession.STATE_SEARCH_COMPLETE) {
					MLog.i(TAG, "MWMBLESession.STATE_SEARCH_COMPLETE");
					// Search complete is reported as STATE_CONNECTION_READY. The next expected
					// step gets the shortest window, 900 ms.
					mSessionTimer.Update(900);
					setSessionState(STATE_CONNECTION_READY);
					mMWMCallbacks.onStateChanged(MWMService.this);
				}
			}
			
			@Override
			public void onDataReceived(MWMBLESession session) {
				MLog.i(TAG, "onDataReceived");
				// Bytes go to the handler only while its sequence runs. The else below belongs to
				// this if, because the switch is its only statement.
				if(mMWMHandler!=null&&mMWMHandler.mMWMSessionControl.isRunning())
				switch(mMWMHandler.handleCommand(session.readBytes())) {
					case MWMHandler.MWM_HANDLER_ERR: {
						// Sets the retry count to 0, as cancel does before disconnecting, before
						// the error details are copied from the handler and reported.
						mMWMHandler.mMWMSessionControl.setRetries(0);
						session.clearRxBuffer();
						mErrorState = mMWMHandler.getmErrorID();
						mLockErrorEventID = mMWMHandler.getLockEventErrorID();
						mErrCodeFromLock = mMWMHandler.getErrCodeFromLock();
						mMWMCallbacks.onError(MWMService.this);
						break;
					}
					// Intermediate step. The receive buffer is cleared before the next prepared
					// bytes are written, and a STATE_NONE report id is applied silently without
					// calling onStateChanged.
					case MWMHandler.MWM_HANDLER_OK: {
						session.clearRxBuffer();
						setSessionState(mMWMHandler.getmReportID());
						if(mSessionState != STATE_NONE) {
							mMWMCallbacks.onStateChanged(MWMService.this);
						}
						session.writeBytes(mMWMHandler.getPreparedBytes());
						break;
					}
					// Final reply. The device is saved to latest_mwm before onStateChanged, so the
					// getters already work inside the callback.
					case MWMHandler.MWM_HANDLER_DONE: {
						session.clearRxBuffer();
						setSessionState(mMWMHandler.getmReportID());
						if(mSessionState != STATE_NONE) {
							latest_mwm = mMWMHandler.mMWMDevice;
							if(mMWMHandler.mMWMDevice == null) {
								MLog.e(TAG, "mMWMHandler.mMWMDevice");
							}
							mMWMCallbacks.onStateChanged(MWMService.this);
						}
						// The link is dropped here only when the active service is Nordic UART.
						if(session.getActiveService() == MWMBLESession.ACTIVE_SERVICE_NORDIC_UART) {
							session.disconnect();
							MLog.i(TAG, "Disconnect from app.");
						}
						break;
					}
					// The receive buffer is left uncleared here, unlike in the other cases, so the
					// missing bytes can join what has arrived.
					case MWMHandler.MWM_HANDLER_INCOMPLETE: {
						MLog.i(TAG, "Incomplete command. Wait for the rest...");
						break;
					}
					default: {
						break;
					}
				}
				else {
					MLog.w(TAG, "Data received after finished the last sequence : "+MWMHandler.Util.ByteArrayToHexString(session.readBytes()));
				} 
			}

			@Override
			public void onError(MWMBLESession session) {
				// The handler is cleared first, so the disconnect that follows takes the plain
				// STATE_DISCONNECTED branch: no retry and no onError to the listener.
				MLog.e(TAG, "Error : " + session.getErrorState() + " close");
				mMWMHandler = null;
				disconnectOnUIthread();
			}
		});
	}

	/**
	 * Unlike getMWMDevice, this still returns the last finished device after the session has
	 * ended.
	 */
	public MWMDevice getLatestMWMDevice(){
		return latest_mwm;
	}
	
	/**
	 * Requires a finished sequence; latest_mwm is null before one.
	 */
	public MWMDevice.LockSetup getLockSetup() {
		return latest_mwm.getmLockSetup();
	}

	public MWMDevice.BluetoothSetup getBluetoothSetup() {
		return latest_mwm.mBluetoothSetup;
	}

	public MWMDevice.BatterySetup getBatterySetup() {
		return latest_mwm.getmBatterySetup();
	}
	
	/**
	 * True means no session owns the service; false only logs, and each caller decides what to do.
	 */
	private boolean MWMReady() {
		if(mMWMHandler == null)
			return true;
		else {
			MLog.w(TAG, "mMWMHandler already busy... Ignore....");
			return false;
		}
	}
	
	 /**
     * Requests a key reset on the lock.
     * 
     * @param key for the lock
     * @param logeventid event id reported back through getLogEventID()
     */
	public void remoteKeyReset(Key key, int logeventid) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(key);
			LogEventID = logeventid;
			// The sequence pairs the packet to send with the handler event id expected back, a
			// flag, an error code and the session state to report. loadSequences puts it after the
			// SESSION_BASE_PLCIR_LOGIN steps, and the same pattern repeats in the commands below.
			MWMHandler.MWMSessionSequence KeyResetSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x03, 0x0b, 0),  
                    MWMHandler.EVT_ID_KEY_RESET_RETURNED, true, ERROR_ENCRYPTION_ERROR, STATE_KEY_RESET_RETURNED);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, KeyResetSequence);
			connectOnUIthread(key);
		} else {
			toastPrintWaitToFinishCmd();
		}
	}
	
	 /**
     * Starts an automatic calibration of the lock rotation sensor.
     * 
     * @param k for the lock
     * @param LogEventID event id reported back through getLogEventID()
     */
	public void lockAutoCalibrate(Key k, int LogEventID) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			this.LogEventID = LogEventID;
			// Subcommand 0. lockCustomCalibrate sends subcommand 1 with the same event id and
			// final state.
			MWMHandler.MWMSessionSequence RotationPointSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x01, 0x07, MWMAPI_COMMAND_LOCK_ROTATION_SENSOR_SUBCOMMAND_AUTO_CALIBRATE),
					MWMHandler.EVT_ID_ROTATION_SENSOR_RETURNED, true, ERROR_ENCRYPTION_ERROR, LOCK_ROTATION_SENSOR_RETURNED);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, RotationPointSequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}
	}
	
	private static final int MWMAPI_COMMAND_LOCK_ROTATION_SENSOR_SUBCOMMAND_AUTO_CALIBRATE = 0;
	private static final int MWMAPI_COMMAND_LOCK_ROTATION_SENSOR_SUBCOMMAND_SET_POINT = 1;
	
	public void zWaveRemote(Key k, int LogEventID) {
		if(MWMReady()) {
			this.LogEventID = LogEventID;
			mMWMHandler = new MWMHandler(k);
			MWMHandler.MWMSessionSequence ZWaveRemoteSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x07, 0x03, 0x01),  
                    MWMHandler.EVT_ID_ZWAVE_REMOTE_RETURNED, true, ERROR_ENCRYPTION_ERROR, STATE_ZWAVE_REMOTE_RETURNED);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, ZWaveRemoteSequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}
	}
	
	/**
	 * Loads only MWM_CLASS_BASIC_COMMAND_REQUEST_IDENTIFY, with no login base. It connects on the
	 * calling thread, so an exception from connect reaches the caller instead of becoming
	 * ERROR_INTERNAL.
	 */
	public void pingLockRequestIdentify(Key key) {
		if(MWMReady()) {
			MLog.i(TAG, "Start lockRequestIdentify session... ");
			LogEventID = 0;
			mMWMHandler = new MWMHandler(key);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.MWM_CLASS_BASIC_COMMAND_REQUEST_IDENTIFY);
			mMWMBLESession.connect(key.getMac());
		} else {
			toastPrintWaitToFinishCmd();
		}
	}

	/**
	 * When the service is busy this method returns without any action. Its sequence passes false
	 * and ERROR_NONE and ends in STATE_INFO_RECEIVED.
	 */
	public void securePingLockRequestIdentify(Key key) {
		if(MWMReady()) {
			LogEventID = 0;
			MLog.e("alright bob", "" + key.getMcuLevel());
			mMWMHandler = new MWMHandler(key);
			MWMHandler.MWMSessionSequence RequestIdentifySession = new MWMHandler.MWMSessionSequence(new MWMPacket(0x03, 0x11),  
	                MWMHandler.EVT_ID_CONFIRM_IDENTIFY_RETURNED, false, ERROR_NONE, STATE_INFO_RECEIVED);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, RequestIdentifySession);
			connectOnUIthread(key);
		}
	}
	
	/**
	 * Once the sequence finishes, the device is in latest_mwm and getLockSetup reads from it.
	 */
	public void lockGetSetup(Key key) {
		if(MWMReady()) {
			LogEventID = 0;
			mMWMHandler = new MWMHandler(key);
			MWMHandler.MWMSessionSequence GetSetupSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x01, 0x05),  
					MWMHandler.EVT_ID_LOCK_SETUP_RETURNED, true, ERROR_ENCRYPTION_ERROR, STATE_SETUP_RETURNED);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, GetSetupSequence);
			connectOnUIthread(key);
		} else {
			toastPrintWaitToFinishCmd();
		}
	}
	
	public void lockSetSetup(Key key, MWMDevice.LockSetup setup, int LogEventID) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(key);
			this.LogEventID = LogEventID;
			// The payload comes from setup.getPayload(); the event id and final state are the same
			// as in lockGetSetup.
			MWMHandler.MWMSessionSequence SetSetupSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x01, 0x04, setup.getPayload()),  
                    MWMHandler.EVT_ID_LOCK_SETUP_RETURNED, true, ERROR_ENCRYPTION_ERROR, STATE_SETUP_RETURNED);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, SetSetupSequence);
			connectOnUIthread(key);
		} else {
			toastPrintWaitToFinishCmd();
		}
	}

	public void lockOperationStart(Key key, int OperationDirection, int LogEventID) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(key);
			this.LogEventID = LogEventID;
			// OperationDirection is sent as the single payload value; completion is reported as
			// STATE_COMMAND_COMPLETE.
			MWMHandler.MWMSessionSequence LockOperationSession = new MWMHandler.MWMSessionSequence(new MWMPacket(0x0c, 0x01, OperationDirection),  
                    MWMHandler.EVT_ID_LOCK_CMD_RETURNED, true, ERROR_ENCRYPTION_ERROR, STATE_COMMAND_COMPLETE);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, LockOperationSession);
			connectOnUIthread(key);
		} else {
			toastPrintWaitToFinishCmd();
		}
	}
	
	public void toastPrintWaitToFinishCmd() {
		
	}
	
	/**
	 * Bound to the constructing thread's looper; used for the 1000 ms delayed reconnect.
	 */
	private Handler mAnotherHandler;
	
	/**
	 * Posts connect to the main looper whatever the calling thread, and returns before it runs, so
	 * the log line comes first. A thrown exception sets ERROR_INTERNAL, frees the service and
	 * calls onError.
	 */
	public void connectOnUIthread(final Key key){
		Handler handler = new Handler(Looper.getMainLooper());
		
		handler.post(new Runnable() {
			public void run() {
				try {
					mMWMBLESession.connect(key.getMac());
				} catch (Exception err) {
					if(MLog.isDebugging())
						err.printStackTrace();
					MLog.i(TAG, err.toString());
					mErrorState = ERROR_INTERNAL;
					mMWMHandler = null;
					mMWMCallbacks.onError(MWMService.this);
				}
			}
		});
		
		MLog.i(TAG, "Connect on UI thread");
		
	}
	/**
	 * Same handling as connectOnUIthread, but calls reconnect on the existing session.
	 */
	public void reconnectOnUIthread(){
		Handler handler = new Handler(Looper.getMainLooper());
		
		handler.post(new Runnable() {
			public void run() {
				try {
					mMWMBLESession.reconnect();
				} catch (Exception err) {
					if(MLog.isDebugging())
						err.printStackTrace();
					MLog.i(TAG, err.toString());
					mErrorState = ERROR_INTERNAL;
					mMWMHandler = null;
					mMWMCallbacks.onError(MWMService.this);
				}
			}
		});
		
		MLog.i(TAG, "Re-Connect on  UI thread");
		
	}

	/**
	 * Counts RuntimeExceptions from disconnect across all calls and is never reset. Counter values
	 * 0 to 2 are logged and swallowed; on the fourth failure (counter 3 > 2) the exception is
	 * rethrown on the main thread.
	 */
	int crashCounter = 0;
	public void disconnectOnUIthread(){
		
		Handler handler = new Handler(Looper.getMainLooper());
				
		handler.post(new Runnable() {
			public void run() {
				try {
					mMWMBLESession.disconnect();
				} catch (RuntimeException err) {
					if(crashCounter++ > 2) {
						throw err;
					}
					MLog.i(TAG, err.toString());
					if(MLog.isDebugging())
					err.printStackTrace();
				}
			}
		});
		
		MLog.i(TAG, "Re-Connect on  UI thread");
		
	}
	
	/**
	 * Loads only SESSION_BASE_GET_SLEK and connects on the calling thread, like
	 * pingLockRequestIdentify.
	 */
	public void includeLockOnline(Key key) {
		
		if(MWMReady()) {
			MLog.i(TAG, "Start includeLockOnline session... ");
			LogEventID = 0;
			mMWMHandler = new MWMHandler(key);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_GET_SLEK);
			mMWMBLESession.connect(key.getMac());	
		} else {
			toastPrintWaitToFinishCmd();
		}
		
	}

	/**
	 * Every state change touches the watchdog: CONNECTING starts it, DISCONNECTED stops it, and
	 * any other code, STATE_NONE included, restarts the countdown. Each step must therefore arrive
	 * within the current DelayTime.
	 */
	public void setSessionState(int sessionstate) {
		if(sessionstate == STATE_CONNECTING) {
			mSessionTimer.Start();
		}else if(sessionstate == STATE_DISCONNECTED) {
			mSessionTimer.Stop();
		} else {
			mSessionTimer.Kick();
		}
		mSessionState = sessionstate;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public int getSessionState() {
		return mSessionState;
	}

	public int getErrorState() {
		return mErrorState;
	}
	
	public int getLockErrorEventID() {
		return mLockErrorEventID;
	}
	
	public int getErrCodeFromLock() {
		return mErrCodeFromLock;
	}
	
	public int getLogEventID() {
		return LogEventID;
	}
	
	/**
	 * The device of the session in progress; it becomes null once the handler is cleared.
	 */
	public MWMDevice getMWMDevice() {
		if(mMWMHandler != null && mMWMHandler.mMWMDevice != null)
			return mMWMHandler.mMWMDevice;
		else
			return null;
	}

	/**
	 * When connected, retries are zeroed and the disconnect is posted, so the final state arrives
	 * through the BLE callback. Otherwise DISCONNECTED is reported at once and the session is
	 * closed.
	 */
	public void cancel() {
		MLog.w(TAG,"Attempt to disconnect");		
		if(mMWMBLESession != null) {
			if(mMWMBLESession.getConnectionState() == MWMBLESession.STATE_CONNECTED) {
				mMWMHandler.mMWMSessionControl.setRetries(0);
				disconnectOnUIthread();
			} else {
				setSessionState(STATE_DISCONNECTED);
				mMWMCallbacks.onStateChanged(MWMService.this);
				mMWMBLESession.close();
				mMWMHandler = null;
			}
		}
	}
	
	public void lockCustomCalibrate(Key k, int LogEventID) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			this.LogEventID = LogEventID;
			MWMHandler.MWMSessionSequence RotationPointSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x01, 0x07, MWMAPI_COMMAND_LOCK_ROTATION_SENSOR_SUBCOMMAND_SET_POINT),
					MWMHandler.EVT_ID_ROTATION_SENSOR_RETURNED, true, ERROR_ENCRYPTION_ERROR, LOCK_ROTATION_SENSOR_RETURNED);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, RotationPointSequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}
		
	}
	
	/**
	 * The byte at position 2, hex characters 4 and 5; for "0105FF" it returns 0xFF = 255.
	 */
	private int getPayLoad(String cmd){
		return getIntValFromPosInCmd(cmd,2);
	}
	
	/**
	 * Drops the first four hex characters (class and command), then parses each following pair.
	 * For "01090A0B" it parses "0A0B" into [10, 11], and an odd trailing character is ignored.
	 * Input shorter than four characters throws StringIndexOutOfBoundsException.
	 */
	private int[] getPayLoads(String cmd){
		cmd = cmd.substring(4);
		int byteArrayLen = Math.max(cmd.length()/2,0);
		int [] ints = new int[byteArrayLen];
		
		for (int i=0; i < byteArrayLen; i++){
			ints[i] = getIntValFromPosInCmd(cmd,i);
		}
		return ints; 
	}
	
	/**
	 * pos counts bytes of two hex characters each. Position 1 of "0105" is "05", which gives 5.
	 * Non-hex text throws NumberFormatException.
	 */
	private int getIntValFromPosInCmd(String cmd, int pos){
		return Integer.parseInt(cmd.substring(pos*2, (pos+1)*2),16);
	}

	/**
	 * The string holds the class byte, the command byte and optional payload bytes in hex. For
	 * "0C0102": class 12, command 1, one payload byte, so the single-int packet constructor gets
	 * 2. Several payload bytes use the array constructor, and none uses the two-argument one.
	 */
	public void sendCustomCMD(Key k, String strCmd, int logEventID) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			this.LogEventID = logEventID;
			int[] payloads = getPayLoads(strCmd);
			int cmdClass = getIntValFromPosInCmd(strCmd, 0);
			int cmd = getIntValFromPosInCmd(strCmd, 1);
			MWMPacket packet;
				if(payloads.length > 1){
					MLog.d("KN", "payload: "+Arrays.toString(payloads));
					packet = new MWMPacket(cmdClass, cmd, payloads);
				}else if(payloads.length == 1){
					packet = new MWMPacket(cmdClass, cmd, getPayLoad(strCmd));
				}else{
					packet = new MWMPacket(cmdClass, cmd);
				}
			
			MWMHandler.MWMSessionSequence sequence = new MWMHandler.MWMSessionSequence(packet,
					MWMHandler.EVT_ID_CUSTOM_COMMAND_RETURNED, true, ERROR_ENCRYPTION_ERROR, CUSTOM_COMMAND_REQUEST_RETURNED);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, sequence);
			connectOnUIthread(k);
		} else {
			// Toast.show needs a thread with a Looper.
			Toast.makeText(mContext, "Dude! Klap lige hesten", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void getPinCode(Key k, int pinIndex, int logEventID) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			this.LogEventID = logEventID;
			MWMHandler.MWMSessionSequence getPinCodeSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x02, 0x02, pinIndex),
					MWMHandler.EVT_ID_PIN_RETURN, true, ERROR_ENCRYPTION_ERROR, PIN_RETURNED);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, getPinCodeSequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}
		
	}
	
	public void keyPadApproval(Key k,  int[] pin, int logEventID) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			// For pin {1,2,3,4} the payload is {1,1,2,3,4}.
			int[] payload = new int[pin.length+1]; // Don't forget to increase length by 1 when changing this
			payload[0] = 1;
			System.arraycopy(pin, 0, payload, 1, pin.length);
			this.LogEventID = logEventID;
			MWMHandler.MWMSessionSequence keypadApprovalSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x10, 0x01, payload),
					MWMHandler.EVT_ID_PIN_KEYPAD_APPROVAL, true, ERROR_ENCRYPTION_ERROR, KEYPAD_APPROVAL_CONFIRMED);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, keypadApprovalSequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}
		
	}
	
	public void keyFobApproval(Key k, int pinOffset, int[] pin, int logEventID) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			// Leading 1, then the offset, then the pin; offset 2 with pin {5,6} gives {1,2,5,6}.
			int[] payload = new int[pin.length+2];
			payload[0] = 1;
			payload[1] = pinOffset;
			System.arraycopy(pin, 0, payload, 2, pin.length);
			this.LogEventID = logEventID;
			MWMHandler.MWMSessionSequence keyFobApprovalSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x10, 0x03, payload),
					MWMHandler.EVT_ID_PIN_KEY_FOB_APPROVAL, true, ERROR_ENCRYPTION_ERROR, KEY_FOB_APPROVAL_CONFIRMED);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, keyFobApprovalSequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}
		
	}
	
	
	public void setSceduleUserPin(Key k, int[] payload, TimeZoneDSTHandler tzdst, int logEventID) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			this.LogEventID = logEventID;
			MWMHandler.MWMSessionSequence timeZoneDSTSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x05, 0x0A, tzdst.getPayload()),
					MWMHandler.EVT_ID_TIMEZONE_DST_SAT, true, ERROR_ENCRYPTION_ERROR, TIME_ZONE_AND_DST_RETURNED);
			MWMHandler.MWMSessionSequence scheduleSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x0f, 0x03, payload),
					MWMHandler.EVT_ID_SCHEDULE_SAT, true, ERROR_ENCRYPTION_ERROR, STATE_SCHEDULE_SET_USER_PIN);
			// The two sequences run after login in argument order, time zone and DST first, then
			// the schedule; each reports its own final state.
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, timeZoneDSTSequence, scheduleSequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}
	}
	
	public void removeSchedule(Key k, int scheduleId, int logEventID) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			this.LogEventID = logEventID;
			// scheduleId is sent as the single payload value.
			MWMHandler.MWMSessionSequence removeScheduleSequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x0f, 0x06, scheduleId),
					MWMHandler.EVT_ID_SCHEDULE_REMOVED, true, ERROR_ENCRYPTION_ERROR, STATE_SCHEDULE_REMOVE_USER_PIN);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, removeScheduleSequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}
	}
	
	public void getSettingsUniversalV2(Key k, int eventid) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			this.LogEventID = eventid;
			// Get and set share the event id and final state and differ in command byte, 0x06
			// versus 0x05, and in the payload.
			MWMHandler.MWMSessionSequence getUniversalV2Sequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x11, 0x06),
					MWMHandler.EVT_ID_UNIVERSAL_SETTINGS_V2_RETURNED, true, ERROR_ENCRYPTION_ERROR, EVENT_ID_RETURN_UNIVERSAL_V2);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, getUniversalV2Sequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}		
	}
	
	public void setSettingsUniversalV2(Key k, int[] payload, int eventid) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			this.LogEventID = eventid;
			MWMHandler.MWMSessionSequence setUniversalV2Sequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x11, 0x05, payload),
					MWMHandler.EVT_ID_UNIVERSAL_SETTINGS_V2_RETURNED, true, ERROR_ENCRYPTION_ERROR, EVENT_ID_RETURN_UNIVERSAL_V2);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, setUniversalV2Sequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}
	}
	
	public void getSettingsUniversalV1(Key k, int eventid) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			this.LogEventID = eventid;
			// Class 0x01: 0x0a reads and 0x09 writes, both ending in EVENT_ID_RETURN_UNIVERSAL_V1.
			MWMHandler.MWMSessionSequence getUniversalV1Sequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x01, 0x0a),
					MWMHandler.EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED, true, ERROR_ENCRYPTION_ERROR, EVENT_ID_RETURN_UNIVERSAL_V1);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, getUniversalV1Sequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}		
	}
	
	public void setSettingsUniversalV1(Key k, int[] payload, int eventid) {
		if(MWMReady()) {
			mMWMHandler = new MWMHandler(k);
			this.LogEventID = eventid;
			MWMHandler.MWMSessionSequence setUniversalV1Sequence = new MWMHandler.MWMSessionSequence(new MWMPacket(0x01, 0x09, payload),
					MWMHandler.EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED, true, ERROR_ENCRYPTION_ERROR, EVENT_ID_RETURN_UNIVERSAL_V1);
			mMWMHandler.mMWMSessionControl.loadSequences(MWMHandler.SessionControl.SESSION_BASE_PLCIR_LOGIN, setUniversalV1Sequence);
			connectOnUIthread(k);
		} else {
			toastPrintWaitToFinishCmd();
		}
		
	}
}
