/*
 * Runs a Bluetooth LE GATT link to one device that offers either the BRSP service or the MWM
 * service, and moves bytes over it like a serial line. connect opens the link, and the GATT
 * callback object then drives service discovery. enableTXNotification turns on indications or
 * notifications for the receive characteristic, and onDescriptorWrite then marks the session
 * STATE_SEARCH_COMPLETE: for BRSP it first writes DATA mode, and for the MWM service it injects a
 * 0xAA byte. Incoming bursts are appended to a 1024-byte receive buffer that callers read with
 * readBytes and reset with clearRxBuffer. writeBytes splits outgoing data into 20-byte bursts on a
 * queue; each completed transmit write sends the next burst, and failed starts are retried on a
 * handler. State changes, received data and errors all reach the caller through MWMBLECallbacks.
 */
package com.prirevel.mwm_service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Extends Service but is built through its own constructor from a Context and a callback object,
 * and the instance itself is passed as the Context to connectGatt.
 */
public class MWMBLESession  extends Service
{
	private final static String TAG = MWMBLESession.class.getSimpleName();


	/**
	 * Descriptor written in enableTXNotification to switch on indications or notifications for the
	 * chosen receive characteristic.
	 */
	public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	//MWM Service
	public final static UUID MWM_SERVICE_UUID 	= UUID.fromString("DCFF0001-B574-3B39-A8EA-E179E8642C4B");
	/**
	 * Transmit characteristic used only when the BRSP service is absent; completed writes to it
	 * advance the transmit queue.
	 */
	public final static UUID MWM_TX_CHAR_UUID  	= UUID.fromString("DCFF0002-B574-3B39-A8EA-E179E8642C4B"); //Write Only (!?)
	/**
	 * Receive characteristic of the MWM service; notifications, not indications, are enabled on
	 * it, and its changed values are appended to RxBuffer.
	 */
	public final static UUID MWM_RX_CHAR_UUID  	= UUID.fromString("DCFF0003-B574-3B39-A8EA-E179E8642C4B"); //Get Indicate 
	
	//Vendor Extension
	public final static UUID BRSP_SERVICE_UUID 			= UUID.fromString("DA2B84F1-6279-48DE-BDC0-AFBEA0226079");
	private final static UUID BRSP_READ_REQUEST_UUID	= UUID.fromString("99564A02-DC01-4D3C-B04E-3BB1EF0571B2"); //To be ignored
	/**
	 * Written once with BRSP_MODE_DATA in onDescriptorWrite; this UUID matches neither branch of
	 * onCharacteristicWrite, so that write's completion does not advance the transmit queue.
	 */
	private final static UUID BRSP_SET_MODE_UUID 		= UUID.fromString("A87988B9-694C-479C-900E-95DFA6C00A24"); //Write only 
	/**
	 * BRSP transmit characteristic, chosen over the MWM one whenever the BRSP service is present.
	 */
	private final static UUID BRSP_TX_CHAR_UUID			= UUID.fromString("BF03260C-7205-4C25-AF43-93B1C299D159"); //Write only
	/**
	 * BRSP receive characteristic; indications are enabled on it and its values go to RxBuffer.
	 */
	private final static UUID BRSP_RX_CHAR_UUID 		= UUID.fromString("18CDA784-4BD3-4370-85BB-BFED91EC86AF"); //Get Indicate

	//Unknown/unused.
	private final static UUID UNUSED_UUID_A = UUID.fromString("0A1934F5-24B8-4F13-9842-37BB167C6AFF");
	private final static UUID UNUSED_UUID_B = UUID.fromString("FDD6B4D3-046D-4330-BDEC-1FD0C90CB43B");
	
	//Int. Error Codes
	public final static int  ERROR_NONE							= 0; //Cleared Errors
	/**
	 * Codes stored in mErrorState by errorEvent just before onError fires; callers read them back
	 * with getErrorState.
	 */
	public final static int  ERROR_RX_SERVICE_NOT_FOUND 		= 1;//Service not found
	public final static int  ERROR_RX_CHARACTERISTICS_NOT_FOUND = 2;//Characteristics not found
	public final static int  ERROR_INTERNAL 					= 3;//Other Internal. Application Exception
	
	
	//BRSP Mode Values
	public final static int BRSP_MODE_IDLE = 0;
	/**
	 * This value is the single byte written to the set-mode characteristic after indications are
	 * enabled.
	 */
	public final static int BRSP_MODE_DATA = 1;
	public final static int BRSP_MODE_COMMAND = 2;
	public final static int BRSP_MODE_FIRMWARE_UPDATE = 4;
	
	//Active Service Values
	public final static int ACTIVE_SERVICE_NONE = 0;
	/**
	 * Shares the value 1 with BRSP_MODE_DATA; enableTXNotification sets one of these constants and
	 * onDescriptorWrite branches on it.
	 */
	public final static int ACTIVE_SERVICE_BRSP = BRSP_MODE_DATA;
	public final static int ACTIVE_SERVICE_NORDIC_UART = 2;
	
	
	//Internal Connection State
	public final static int STATE_DISCONNECTED = 0;
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_CONNECTED = 2;
	
	/**
	 * Reached only in onDescriptorWrite, after the receive descriptor write completes;
	 * STATE_CONNECTED means only that the link is up and discovery has been started.
	 */
	public final static int STATE_SEARCH_COMPLETE = 3;
	
	//Postpone handling Setting
	public final static boolean USE_POSTPONE_HANDLING = false;
	
	//BLE Parameters
	public final static int MAX_BURST_SIZE = 20;
	/**
	 * Delay in milliseconds before a burst whose write failed to start is tried again.
	 */
	public final static int WRITE_DELAY_mS = 200;
	/**
	 * A failed start raises an error once writeerrorcount exceeds this, so from the fourth
	 * consecutive failure onward.
	 */
	public final static int MAX_WRITE_ERRORS = 3;
	
	/**
	 * Static, so every instance shares one queue. It has no bound, so populateTransmitQueue queues
	 * every burst of a write before the first is sent.
	 */
	private static BlockingQueue<byte[]> transmitQueue = new LinkedBlockingQueue<byte[]>();
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	/**
	 * Set by connect, or adopted from the connected callback when null; close releases it and sets
	 * it to null.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Written only through setActiveService from enableTXNotification; decides which setup path
	 * onDescriptorWrite takes.
	 */
	private int mActiveService = ACTIVE_SERVICE_NONE; //1 = BRSP , 2 = NORDIC UART
	private int mConnectionState = STATE_DISCONNECTED;
	private int mErrorState = ERROR_NONE;
	/**
	 * Number of valid bytes at the front of RxBuffer and also the next write position; it only
	 * grows until clearRxBuffer resets it.
	 */
	private int RxBufferIdx = 0;
	private byte [] RxBuffer = new byte[1024];
	
	/**
	 * Address from the latest connect call, reused by reconnect.
	 */
	private String LastUsedAddress = "";
	
	MWMBLESession.RxPostpone mRxPostpone = null;	
	
	//Write Error Handler
	private int writeerrorcount = 0; //counter of the write errors.
	
	/**
	 * Counts disconnects reported with status 133; it is only ever incremented.
	 */
	public int _133ErrCount = 0;
	/**
	 * Counts burst starts that failed after MAX_WRITE_ERRORS was already exceeded, one per such
	 * failure.
	 */
	public int _transmitBurstErrorCount = 0;
	
	/**
	 * Invoked directly from the GATT callbacks, so on whatever thread the platform delivers them.
	 */
	private MWMBLECallbacks mBLECallbacks;
	private Context mContext;
	
	// Implements callback methods for GATT events.
	private final BluetoothGattCallback mGattCallback = 
			new BluetoothGattCallback() {
		
		// Tracks link state: a repeated CONNECTED is ignored, CONNECTED starts service discovery,
		// and DISCONNECTED drops queued bursts; each real change is reported through
		// onConnectionStateChanged.
		@Override 
		public void onConnectionStateChange (BluetoothGatt gatt, int status, int newState) {
			try{
				if (newState == BluetoothProfile.STATE_CONNECTED) 
				{
					// The platform can report CONNECTED more than once; a second discovery run
					// would repeat the whole setup chain.
					if(mConnectionState==STATE_CONNECTED)
					{
						return; //Already connected. Don't do that again.
					}
					mConnectionState=STATE_CONNECTED;
					
					// After close this field is null, so the connection object delivered here is
					// adopted; discovery below needs it.
					if(mBluetoothGatt == null)
					{
						// With no connection object at all, a fresh connection is requested and
						// the session reports disconnected until that attempt calls back.
						if(gatt==null) //Error condition. Try to reconnect...
						{
							reconnect();
							//------------------------------
							//Disconnect handling here
							{
								mConnectionState = MWMBLESession.STATE_DISCONNECTED;

								MLog.i(TAG, "Disconnected from GATT server. status"+status);
								mBLECallbacks.onConnectionStateChanged(MWMBLESession.this);
							}
							
							//------------------------------
							return;
						}
						else
						{
							mBluetoothGatt = gatt;
						}
					}
					
					{
					// discoverServices is called inside the log expression below, so removing that
					// log line would also stop discovery; the result continues in
					// onServicesDiscovered.
					MLog.i(TAG, "Connected to GATT server.");
					// Attempts to discover services after successful connection.
					MLog.i(TAG,  "Attempting to start service discovery:"+ 
							mBluetoothGatt.discoverServices());
					mBLECallbacks.onConnectionStateChanged(MWMBLESession.this);
					}
				}
				else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
				{
					//------------------------------
					//Disconnect
					{
						mConnectionState = STATE_DISCONNECTED;
						
						MLog.i(TAG, "Disconnected from GATT server. status: "+status);
						// Status 133 is only counted here; it is handled like any other
						// disconnect.
						if(status == 133)
						{
							_133ErrCount++;
						}
						
						// Bursts left from an interrupted write are discarded so they are not sent
						// on the next connection; mBluetoothGatt itself stays open until close.
						transmitQueue.clear();
						
						mBLECallbacks.onConnectionStateChanged(MWMBLESession.this);
					}
					//------------------------------
					
				}
			}
			catch(Exception ee)
			{
				// Any exception in a callback is logged and turned into ERROR_INTERNAL instead of
				// propagating to the platform's callback thread.
				if(MLog.isDebugging()){
					ee.printStackTrace();}
				MLog.e(TAG,ee.toString());
				errorEvent(ERROR_INTERNAL);
			}
		}

		// useIssue1595DelaySolution is a true constant, so a successful discovery always leads to
		// enableTXNotification, delayed by ISSUE_1595_DELAY_MS for addresses matched by
		// isBlueRadiosModuleAddress. A failed status only logs and leaves the session in
		// STATE_CONNECTED.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			try
			{
				if (status == BluetoothGatt.GATT_SUCCESS) 
				{
					MLog.w(TAG,"mBluetoothGatt = " + mBluetoothGatt);
					MLog.w(TAG,"onServicesDiscovered BluetoothGatt services " + gatt.getServices());
					
					//Issue #1595
					if(useIssue1595DelaySolution)
					{
						String addr = gatt.getDevice().getAddress();
						if(isBlueRadiosModuleAddress(addr))
						{
							//Inserting a 50ms delay before enabling Indications fixes Issue #1595
							MLog.i(TAG, "50ms delay inserted to avoid issue 1595");
							// The delayed call runs on mIssue1595Handler, that is on the thread
							// that constructed this session, not on the GATT callback thread.
							mIssue1595Handler.postDelayed( new Runnable() {
									@Override
									public void run() {
										enableTXNotification();
										}
									}, ISSUE_1595_DELAY_MS );
						}
						else
						{
							enableTXNotification();	
						}
					}
				}
				else
				{
					MLog.w(TAG,"onServicesDiscovered received: " + status);
				}
			}
			catch(Exception ee)
			{
				if(MLog.isDebugging()){
					ee.printStackTrace();}
				MLog.e(TAG,ee.toString());
				errorEvent(ERROR_INTERNAL);
			}
		
			
		}



		// Only logs the outcome; received data arrives through onCharacteristicChanged instead.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			try
			{
				if (status == BluetoothGatt.GATT_SUCCESS) {
					MLog.w(TAG,"onCharacteristicRead == BluetoothGatt.GATT_SUCCESS");
					MLog.i(TAG,"Characteristic Read : " + characteristic.getValue().toString());
				}
				else
				{
					MLog.e(TAG,"onCharacteristicRead Error!!");
				}
			}
			catch(Exception ee)
			{
				if(MLog.isDebugging()){
					ee.printStackTrace();}
				MLog.e(TAG,ee.toString());
				errorEvent(ERROR_INTERNAL);
			}
			
		}

		// Drives the burst chain: SendFromTransmitQueue removes a burst as soon as its write is
		// accepted, so whatever peek returns here is the next burst. For 45 bytes, writeBytes
		// sends the first 20 and two completions here send the next 20 and the last 5.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			try
			{
				if(characteristic.getUuid().equals(BRSP_TX_CHAR_UUID)) //BRSP Service
				{
					if(transmitQueue.peek()!=null)
					{
						MLog.i(TAG,"BRSP Tx Complete. But still work to be done : " + MWMHandler.Util.ByteArrayToHexString(transmitQueue.peek()));
						SendFromTransmitQueue();
					}
				}
				else if(characteristic.getUuid().equals(MWM_TX_CHAR_UUID)) //Nordic UART Service
				{
					//Write data until empty
					if(transmitQueue.peek()!=null)
					{
						MLog.i(TAG,"Nordic Tx Complete. But still work to be done : " + MWMHandler.Util.ByteArrayToHexString(transmitQueue.peek()));
						SendFromTransmitQueue();
					}
				}
			}
			catch(Exception ee)
			{
				if(MLog.isDebugging()){
					ee.printStackTrace();}
				MLog.e(TAG,ee.toString());
				errorEvent(ERROR_INTERNAL);
			}
		}

		// Finishes setup once the receive descriptor write completes. For BRSP it starts the DATA
		// mode write; for the MWM service it puts a 0xAA byte into RxBuffer in place of the
		// device's ready message, so the caller's data handling starts as if the device had sent
		// it.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			//The initial magic starts here:
			try
			{
				if(getActiveService() == ACTIVE_SERVICE_BRSP)
				{
					MLog.i(TAG,"onDescriptorWrite......");
		            BluetoothGattService BRSPService = mBluetoothGatt.getService(BRSP_SERVICE_UUID);
					MLog.i(TAG,"Try to enable BRSP DATA mode.....");
					
		            //Tím kódem enable data mode.
		    		BluetoothGattCharacteristic BrspChar = BRSPService.getCharacteristic(BRSP_SET_MODE_UUID);
		    		// The set-mode characteristic is looked up only now, so a device with the BRSP
		    		// service but without it reaches this error after indications are already on.
		    		if(BrspChar == null)
		    		{
		    			MLog.e(TAG, "BRSP_WRITE_REQUEST charateristic not found!");
		    			errorEvent(ERROR_RX_CHARACTERISTICS_NOT_FOUND);
		    		}
		    		else
		    		{
		    			byte [] valuearray = new byte[1];
		    			valuearray[0]=BRSP_MODE_DATA;
		    			
		    			BrspChar.setValue(valuearray);
		    			// STATE_SEARCH_COMPLETE is reported right after the mode write is started,
		    			// without waiting for it to complete.
		    			mBluetoothGatt.writeCharacteristic(BrspChar);
		    			
		    			mConnectionState = STATE_SEARCH_COMPLETE;
		    			mBLECallbacks.onConnectionStateChanged(MWMBLESession.this);
		    		}
				}
				else if(getActiveService() ==ACTIVE_SERVICE_NORDIC_UART )	
				{
					//BLE initially sends a x"AA" message...
					mConnectionState = STATE_SEARCH_COMPLETE;
					mBLECallbacks.onConnectionStateChanged(MWMBLESession.this);
					MLog.w(TAG, "Ready Byte faked to get the show on the road.");
					// The injected byte obeys the same capacity check as received bursts.
					if(RxBufferIdx >= RxBuffer.length)
					{
						MLog.e(TAG, "Rx buffer full, ready byte dropped.");
						errorEvent(ERROR_INTERNAL);
						return;
					}
	    			RxBuffer[RxBufferIdx++]=(byte)0xAA; //simulate readyness message
					mBLECallbacks.onDataReceived(MWMBLESession.this);
				}
			}
			catch(Exception ee)
			{
				if(MLog.isDebugging()){
					ee.printStackTrace();}
				MLog.e(TAG,ee.toString());
				errorEvent(ERROR_INTERNAL);
			}
		}

		// Appends each notified or indicated burst from either receive characteristic to RxBuffer
		// and then tells the caller; a burst is kept whole or dropped whole.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			try {
		    	if (MWM_RX_CHAR_UUID.equals(characteristic.getUuid()) || BRSP_RX_CHAR_UUID.equals(characteristic.getUuid())) 
		    	{
	                byte[] burst = characteristic.getValue();
	                int burstlength =burst.length;
	                MLog.i(TAG, "Bytes received : " + burstlength);
	                // Example: with RxBufferIdx at 1010 only 14 bytes fit, so a 20-byte burst is
	                // dropped, ERROR_INTERNAL is raised and the buffer is left unchanged.
	                if(burstlength > RxBuffer.length - RxBufferIdx)
	                {
	                	MLog.e(TAG, "Rx buffer overflow, " + burstlength + " bytes dropped.");
	                	errorEvent(ERROR_INTERNAL);
	                	return;
	                }
	    			for(int c = 0; c< burstlength; c++)
	    			{
	    				RxBuffer[RxBufferIdx++] = burst[c];  //memcpy
	    			}
	    			
	    			mBLECallbacks.onDataReceived(MWMBLESession.this);
	        	}
			}
			catch(Exception ee)
			{
				if(MLog.isDebugging()){
					ee.printStackTrace();}
				MLog.e(TAG,ee.toString());
				errorEvent(ERROR_INTERNAL);
			}
		}

	};
	

	/**
	 * mContext must be set before initialize, which uses it for the system service lookup. Both
	 * handlers use new Handler(), so they bind to the constructing thread's Looper, which that
	 * thread must have.
	 */
	MWMBLESession(Context c, MWMBLECallbacks cb)
	{
		MLog.i(TAG, "Constructor...");
		
		mContext=c;
		initialize();
		mBLECallbacks = cb;
		mRxPostpone = new RxPostpone();
		
		//Issue 1595 Solution
		mIssue1595Handler = new Handler();
		mRetransmitHandler = new Handler();
	}
	
	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		
		// Resets the receive buffer on every call, including the one each connect makes, so unread
		// bytes are lost when connecting. The manager is looked up once and reused, while the
		// adapter is fetched again each time.
		boolean RetVal = true;
		
		try
		{
			MLog.i(TAG, "initialize");
			
			clearRxBuffer();
			
			// For API level 18 and above, get a reference to BluetoothAdapter through
			// BluetoothManager.
			if (mBluetoothManager == null) {
				mBluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
				if (mBluetoothManager == null) {
					MLog.e(TAG, "Unable to initialize BluetoothManager.");
					return false;
				}
			}
	
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				MLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
				RetVal = false;
			}
			else
				MLog.i(TAG, "success");
		}
		catch(Exception ee)
		{
			if(MLog.isDebugging()){
				ee.printStackTrace();}
			MLog.e(TAG,ee.toString());
			errorEvent(ERROR_INTERNAL);
			RetVal = false;
		}
		
		return RetVal;
	}

	/**
	 * close clears mBluetoothGatt and mBluetoothDeviceAddress, so connect skips its keep-existing
	 * branch and opens a new connection to the last address used.
	 */
	public boolean reconnect()
	{
		close();
		return connect(LastUsedAddress);
	}
	
	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The connection result
	 *         is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address) {
		
		// Stays false both on failure and when the same address already has a connection object,
		// since that branch never sets it.
		boolean Retval = false;
		
		// Stamped on every call, including ones that then fail.
		last_connection_attempt = System.currentTimeMillis();
		
		try
		{
			// Saved before validation, so reconnect retries this address even when this attempt
			// fails.
			LastUsedAddress = address;
			
			initialize(); //Just for sure...
			MLog.i(TAG, " Connect("+address+")");
			
			if (mBluetoothAdapter == null || address == null) {
				MLog.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
				return false;
			}
	
			// Previously connected device. Keep the existing connection.
			if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
					&& mBluetoothGatt != null) {
				MLog.e(TAG, "Trying to use an existing mBluetoothGatt for connection. Do nothing...");
			}
			
			else
			{
				final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				if (device == null) {
					MLog.w(TAG, "Device not found.  Unable to connect.");
					return false;
				}
				// We want to directly connect to the device, so we are setting the autoConnect
				// parameter to false.
				
				mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
				
				
				// autoConnect is false in the call above, so the platform makes a direct attempt;
				// its result arrives in onConnectionStateChange.
				MLog.d(TAG, "Trying to create a new connection.");
				mBluetoothDeviceAddress = address;
				mConnectionState = STATE_CONNECTING;
				mBLECallbacks.onConnectionStateChanged(this);
		
				Retval = true;
			}
		}
		catch(Exception ee)
		{
			if(MLog.isDebugging()){
				ee.printStackTrace();}
			MLog.e(TAG,ee.toString());
			errorEvent(ERROR_INTERNAL);
			Retval = false;
		}
		
		return Retval;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		
		try
		{

			// With no connection object, reports STATE_DISCONNECTED at once, because no callback
			// would come.
			if (mBluetoothAdapter == null || mBluetoothGatt == null) 
			{
				MLog.w(TAG, "BluetoothAdapter not initialized");
				
				//SHOULD NOT OCCUR
				mConnectionState = MWMBLESession.STATE_DISCONNECTED;
				mBLECallbacks.onConnectionStateChanged(this);
				return;
			}
			int statebeforeattempt = getConnectionState();
			
			// Only a live or pending link is disconnected; the platform then reports through
			// onConnectionStateChange, which sets the state.
			if(statebeforeattempt!=MWMBLESession.STATE_DISCONNECTED)
				mBluetoothGatt.disconnect(); //Results in an onConnectionStateChange callback.
				
			// A pending connection is marked disconnected immediately instead of waiting for that
			// callback.
			if(statebeforeattempt==MWMBLESession.STATE_CONNECTING)
			{
				//SHOULD NOT OCCUR
				//but sometimes nordic complains, that the device is not in the connected, nor disconnected state,
				//when it attempts to connect. This expectation overrides this problem.
				
				mConnectionState = MWMBLESession.STATE_DISCONNECTED;
				mBLECallbacks.onConnectionStateChanged(this);
				return;
			}
		}
		catch(Exception ee)
		{
			if(MLog.isDebugging()){
				ee.printStackTrace();}
			MLog.e(TAG,ee.toString());
			errorEvent(ERROR_INTERNAL);
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
		
		try
		{
			// Does nothing when there is no connection object, so calling it twice is harmless.
			if (mBluetoothGatt != null) 
			{
				MLog.w(TAG, "mBluetoothGatt closed");
				mBluetoothDeviceAddress = null;
				
				mBluetoothGatt.close();
				mBluetoothGatt = null;
				
				// Pending retry runnables are removed too, so a delayed SendFromTransmitQueue
				// cannot run after mBluetoothGatt is set to null.
				transmitQueue.clear();
				mRetransmitHandler.removeCallbacksAndMessages(null);
			}
		}
		catch(Exception ee)
		{
			if(MLog.isDebugging()){
				ee.printStackTrace();}
			MLog.e(TAG,ee.toString());
			errorEvent(ERROR_INTERNAL);
		}
	}

	public void enableTXNotification()
	{
		try
		{
			// Only warns when not connected and then carries on.
			if(mConnectionState!=MWMBLESession.STATE_CONNECTED)
			{
				MLog.w(TAG, "enableTXNotification called when not connected.");
			}
			MLog.e(TAG, "mBluetoothGatt services: " + mBluetoothGatt.getServices());
	        BluetoothGattService NordicUartService = null;
			BluetoothGattService BRSPService = mBluetoothGatt.getService(BRSP_SERVICE_UUID);
			NordicUartService = mBluetoothGatt.getService(MWM_SERVICE_UUID);

			// getService sees only discovered services, so this must run after
			// onServicesDiscovered.
			if((BRSPService==null) && (NordicUartService==null))
			{
				MLog.e(TAG, "Neither NordicUART or BRSP Service found!!");
				errorEvent(ERROR_RX_SERVICE_NOT_FOUND);
				return;
			}
			
			BluetoothGattCharacteristic RxChar = null;
			// BRSP wins when both services exist; SendFromTransmitQueue uses the same rule, so
			// receiving and sending stay on one service.
			if(BRSPService!=null)
			{
				setActiveService(ACTIVE_SERVICE_BRSP);

				RxChar = BRSPService.getCharacteristic(BRSP_RX_CHAR_UUID);
				if(RxChar==null)
				{
					MLog.e(TAG, "BRSP_RX_CHAR_UUID charateristic not found!");
					errorEvent(ERROR_RX_CHARACTERISTICS_NOT_FOUND);
					return;
				}

				// This enables delivery on the phone side only; the descriptor write below asks
				// the device to send, and its completion triggers onDescriptorWrite. Failures are
				// reported but the steps continue.
				if (!mBluetoothGatt.setCharacteristicNotification(RxChar,true)) 
				{
					errorEvent(ERROR_INTERNAL);
					MLog.e(TAG, "mBluetoothGatt.setCharacteristicNotification(RxChar,true) == false");
				}
				RxChar = BRSPService.getCharacteristic(BRSP_RX_CHAR_UUID);
				BluetoothGattDescriptor descriptor  = RxChar.getDescriptor(CCCD);
				if(descriptor==null)
				{
					errorEvent(ERROR_INTERNAL);
					MLog.e(TAG, "descriptor == null");
				}
				// BRSP uses indications, which the receiver acknowledges; the MWM branch below
				// uses notifications.
				if(!descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
				{
					errorEvent(ERROR_INTERNAL);
					MLog.e(TAG, "descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) == false");
				}
				
				if(!mBluetoothGatt.writeDescriptor(descriptor)) 
				{
					errorEvent(ERROR_INTERNAL);
					MLog.e(TAG, "mBluetoothGatt.writeDescriptor(descriptor) == false");
				}

			}
			else if(NordicUartService!=null)
			{
				MLog.i(TAG, "--- - Nordic UART Service Discovered - ---");
				setActiveService(ACTIVE_SERVICE_NORDIC_UART);
				RxChar = NordicUartService.getCharacteristic(MWM_RX_CHAR_UUID);
				
				if(RxChar==null)
				{
					MLog.e(TAG, "Rx charateristic not found!");
					errorEvent(ERROR_RX_CHARACTERISTICS_NOT_FOUND);
					return;
				}

				if (!mBluetoothGatt.setCharacteristicNotification(RxChar,true)) 
				{
					errorEvent(ERROR_INTERNAL);
					MLog.e(TAG, "mBluetoothGatt.setCharacteristicNotification(RxChar,true) == false");
				}
				
				BluetoothGattDescriptor descriptor  = RxChar.getDescriptor(CCCD);
				if(descriptor==null)
				{
					errorEvent(ERROR_INTERNAL);
					MLog.e(TAG, "descriptor == null");
				}
				if(!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
				{
					errorEvent(ERROR_INTERNAL);
					MLog.e(TAG, "descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == false");
				}
				
				if(!mBluetoothGatt.writeDescriptor(descriptor)) 
				{
					errorEvent(ERROR_INTERNAL);
					MLog.e(TAG, "mBluetoothGatt.writeDescriptor(descriptor) == false");
				}
			}
		}
		catch(Exception ee)
		{
			if(MLog.isDebugging()){
				ee.printStackTrace();}
			MLog.e(TAG,ee.toString());
			errorEvent(ERROR_INTERNAL);
		}
		
	}
	
	/**
	 * The burst count is the length divided by MAX_BURST_SIZE, rounded up: 45 bytes give (44/20)+1
	 * = 3 bursts covering 0–19, 20–39 and 40–44. An empty array gives (-1/20)+1 = 1, because Java
	 * integer division truncates toward zero, so one empty burst is queued.
	 */
	private void populateTransmitQueue(byte[] value)
	{
		// Leftover bursts from an earlier write are discarded, so a writeBytes call made before
		// the previous data has gone out cuts that data short.
		if(!transmitQueue.isEmpty())
		{
			MLog.w(TAG,"TransmitQueue was not empty?!");
			transmitQueue.clear();
		}
		//Split the data into bursts of at most MAX_BURST_SIZE bytes
		for(int c = 0; c < (((value.length - 1)/MAX_BURST_SIZE) + 1); c++)
		{
			int ble_head = c*MAX_BURST_SIZE;
			int ble_tail = (c + 1)*MAX_BURST_SIZE;
			
			// Clamps the last burst to the end of the data.
			if(ble_tail>value.length)
				ble_tail = value.length;
	
			try {
				// The queue has no bound, so put does not block here.
				transmitQueue.put ( memcpybyte(0,value,ble_head,ble_tail-ble_head) );
			} catch (Exception e) {
				MLog.e(TAG, "Error inserting in Transmit Queue : " + e.getMessage());
			}
		}
	}
	
	/**
	 * Starts one write of the head burst and returns whether the platform accepted it; completion
	 * arrives in onCharacteristicWrite, which calls this again while bursts remain.
	 */
	private boolean SendFromTransmitQueue()
	{
		boolean result = false;
		BluetoothGattService NordicUartService = null;
		
		//TODO: add state check. we should be connected.
		
		NordicUartService = mBluetoothGatt.getService(MWM_SERVICE_UUID);
		BluetoothGattService BRSPService = mBluetoothGatt.getService(BRSP_SERVICE_UUID);
		BluetoothGattCharacteristic TxChar =null;
		
		if((BRSPService==null) && (NordicUartService==null))
		{
			MLog.e(TAG, "Neither NordicUART or BRSP Service found!");
			errorEvent(ERROR_RX_SERVICE_NOT_FOUND);
			return false;
		}
		else
		{
			if(BRSPService!=null)
			{
				MLog.i(TAG, "Transmitting using the BRSP Service Tx Characteristic");
				TxChar = BRSPService.getCharacteristic(BRSP_TX_CHAR_UUID);
			}
			else if(NordicUartService!=null)
			{
				MLog.i(TAG, "Transmitting using the NordicUART Service Tx Characteristic");
				TxChar = NordicUartService.getCharacteristic(MWM_TX_CHAR_UUID);
			}
		}
				
		
		
		if(TxChar==null)
		{
			errorEvent(ERROR_INTERNAL);
			return false;
		}
		
		TxChar.setValue(transmitQueue.peek());
		boolean status = mBluetoothGatt.writeCharacteristic(TxChar);
		
		// The head is removed once the write is accepted, not when it completes, and a success
		// resets the consecutive-failure count.
		if(status)
		{
			MLog.i(TAG,"mBluetoothGatt.write Burst : " + MWMHandler.Util.ByteArrayToHexString(transmitQueue.peek()));
			try
			{
				transmitQueue.remove();
				writeerrorcount=0;
			}
			catch (Exception e) {
				MLog.e(TAG, "Error removing from  Transmit Queue : " + e.getMessage());
			}

			result=true;
		}
		else{
			// The failed burst stays at the head for the retry.
			MLog.e(TAG,"STATUS False when transmitting burst : " + MWMHandler.Util.ByteArrayToHexString(transmitQueue.peek()));	
			writeerrorcount++;
			
			// The retry runs after WRITE_DELAY_mS on mRetransmitHandler and is skipped if a later
			// success has reset writeerrorcount to 0; a retry that fails again schedules another
			// one.
			mRetransmitHandler.postDelayed( new Runnable() {
				@Override
				public void run() {
					if(writeerrorcount!=0)
					{
						MLog.w(TAG, "Retransmit from mRetransmitHandler");
						SendFromTransmitQueue();
					}
				}
			}, WRITE_DELAY_mS*1 );
			
			// With MAX_WRITE_ERRORS at 3, failures one to three are retried silently, while the
			// fourth and each later consecutive failure also raise ERROR_INTERNAL.
			if(writeerrorcount>MAX_WRITE_ERRORS)
			{
				_transmitBurstErrorCount++;
				errorEvent(ERROR_INTERNAL);	
			}
		}
		
		return result;
	}
	
	/**
	 * Send data to the (currently) BLE Serial interface
	 * Triggers the onCharacteristicWrite callback, to handle following data in case of more than MAX_BURST_SIZE bytes of data.
	 *
	 * @param value The data bytes to be written
	 */
	public void writeBytes(byte[] value)
	{
		// The queue must be filled first so SendFromTransmitQueue picks up the new first burst.
		populateTransmitQueue(value);
		SendFromTransmitQueue();
	}

	
	/**
	 * Get internal connection state
	 * @return State of the internal connection
	 */
	public int getConnectionState()
	{
		return mConnectionState;
	}
	
	/**
	 * Get Error state
	 * @return State of the internal Error
	 */
	public int getErrorState()
	{
		return mErrorState;
	}
	
	
	public byte [] readBytes()
	{
		// Returns a copy of the valid bytes without consuming them; they stay until clearRxBuffer,
		// so a later read returns them again together with newer bytes.
		return memcpybyte(0,RxBuffer,0,RxBufferIdx);
	}
	
	public int getActiveService() {
		return mActiveService;
	}

	public void setActiveService(int mActiveService) {
		this.mActiveService = mActiveService;
	}
	
	public void clearRxBuffer()
	{
		// Only the index is reset; old bytes are overwritten by later bursts.
		RxBufferIdx = 0;
	}
	
	/**
	 * Copies num bytes starting at sourceIndex into a new array of length num; each call here
	 * passes 0 as destinationIndex, and a larger value would index past the new array.
	 */
	private static byte [] memcpybyte (int destinationIndex, byte [] source, int sourceIndex, int num)
	{
		byte returnarr [] = new byte [num];
		for(int ii = 0; ii<num; ii++)
		{
			returnarr[destinationIndex+ii] = source[sourceIndex+ii];
		}
		
		return returnarr;
	}
	
	/**
	 * Stores the code before calling onError so the callback can read it through getErrorState;
	 * the value stays until the next error replaces it.
	 */
	private void errorEvent(int ErrorID)
	{
		mErrorState = ErrorID;
		mBLECallbacks.onError(this);
	}
	
	/**
	 * Returns null, so binding to this service yields no interface.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		// Not used
		return null;
	}

	/**
	 * Compares the first 8 characters of the address with a fixed prefix; an address shorter than
	 * 8 characters throws, and onServicesDiscovered's catch turns that into ERROR_INTERNAL.
	 */
	private static boolean isBlueRadiosModuleAddress(String address)
	{
		return address.substring(0, 8).compareTo("EC:FE:7E")==0; //BlueRadios MAC addresses start with EC:FE:7E
	}

	/**
	 * Delay applied before enableTXNotification for addresses matched by
	 * isBlueRadiosModuleAddress.
	 */
	public final static int ISSUE_1595_DELAY_MS = 50; //ms
	private Handler mIssue1595Handler;
	/**
	 * Runs delayed burst retries; close removes its pending runnables.
	 */
	private Handler mRetransmitHandler;
	
	/**
	 * When executed, sleeps 150 ms off the main thread and then calls onDataReceived from
	 * onPostExecute on the main thread. An AsyncTask instance can be executed only once, so the
	 * one built in the constructor can delay at most one callback.
	 */
	private class RxPostpone extends AsyncTask<Void, Void, Void> 
	{
	    @Override
	    protected void onProgressUpdate(Void... values) {
	       super.onProgressUpdate(values);
	    }

	    @Override
	    protected Void doInBackground(Void... params) {
	        try {
	        	//Wait some time before dispatching.
	            Thread.sleep(150);
	        } catch (InterruptedException e) {
				if(MLog.isDebugging()){
					e.printStackTrace();}
				MLog.e(TAG,e.getMessage());
	        }

	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	mBLECallbacks.onDataReceived(MWMBLESession.this);
	        super.onPostExecute(result);
	    }
	}
	
	/**
	 * A true constant, so onServicesDiscovered always continues to enableTXNotification after a
	 * successful discovery.
	 */
	public final static boolean useIssue1595DelaySolution = true;	
	/**
	 * System.currentTimeMillis value taken at the start of the latest connect call.
	 */
	public long last_connection_attempt = 0;
}
