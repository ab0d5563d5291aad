/*
 * Keeps one in-memory connected flag that wired-plug broadcasts and Bluetooth ACL broadcasts both
 * drive, so either source can raise or clear it. Each handled event follows the same order: notify
 * the listener if the flag is about to change, write the new state through a fresh DataController,
 * update the flag, then log. The listener is taken from the receiving context on every call rather
 * than being set once.
 */
package com.galtevex.weyiandroid.receivers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.listeners.HeadsetConnectionChangeListener;

/**
 * Tracks wired headset plugs and Bluetooth ACL events, persists the result through DataController
 * on every such event, and notifies the listener only when the connected state flips.
 */
public class HeadsetStateReceiver extends BroadcastReceiver {

	
	private static final String ACTION_HEADSET_PLUG_STATE = "android.intent.action.HEADSET_PLUG";
	/**
	 * Only remembers the last state while this same instance keeps receiving. A wired plug
	 * followed by an ACL connect notifies the listener once but persists true twice.
	 */
	private boolean headsetConnected = false;
	private HeadsetConnectionChangeListener mListener;
	private BluetoothHeadset mBluetoothHeadset;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Precondition: the context delivering the broadcast must implement
		// HeadsetConnectionChangeListener, or this cast throws ClassCastException before any state
		// is touched.
		this.mListener = (HeadsetConnectionChangeListener)context;
		String action = intent.getAction();
		DataController dCTRL = new DataController(context);
		
		if(action.equals(Intent.ACTION_HEADSET_PLUG)){
			// The "state" extra is 0 for unplugged and 1 for plugged. A missing extra yields -1,
			// which falls to the default branch and is treated as disconnected.
			switch(intent.getIntExtra("state", -1)){
				
				case 0:
					if(headsetConnected){
						if(this.mListener != null) this.mListener.onConnectionChange(false);
					}
					dCTRL.setHeadSetConnectionStatus(false);
					headsetConnected = false;
					WeyiLoggingHandler.getInstance().sendLogToHandler("Headset is unplugged.",'d',"Weyi-HeadSetStateRcv",false);
					
					break;
				case 1:
					if(!headsetConnected){
						if(this.mListener != null) this.mListener.onConnectionChange(true);
					}
					dCTRL.setHeadSetConnectionStatus(true);
					headsetConnected = true;
					WeyiLoggingHandler.getInstance().sendLogToHandler("Headset is plugged.",'d',"Weyi-HeadSetStateRcv",false);
				    break;
			    default:
			    	if(headsetConnected){
			    		if(this.mListener != null) this.mListener.onConnectionChange(false);
					}
			    	dCTRL.setHeadSetConnectionStatus(false);
					headsetConnected = false;
					WeyiLoggingHandler.getInstance().sendLogToHandler("I have no idea what the plugged headset state is.",'d',"Weyi-HeadSetStateRcv",false);
			
			}
		} else {
			// The device extra is read for every non-plug action because each branch below logs
			// the device name.
			BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A device found by a scan is only logged: nothing has connected.
			if(BluetoothDevice.ACTION_FOUND.equals(action)){
				WeyiLoggingHandler.getInstance().sendLogToHandler(bluetoothDevice.getName()+ " Device found",'d',"Weyi-HeadSetStateRcv",false);
			} else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
				if(!headsetConnected){
					if(this.mListener != null) this.mListener.onConnectionChange(true);
				}
				dCTRL.setHeadSetConnectionStatus(true);
				headsetConnected = true;
				WeyiLoggingHandler.getInstance().sendLogToHandler(bluetoothDevice.getName()+ " Device is now connected",'d',"Weyi-HeadSetStateRcv",false);
			} else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)){
				if(headsetConnected){
					if(this.mListener != null) this.mListener.onConnectionChange(false);
				}
				dCTRL.setHeadSetConnectionStatus(false);
				headsetConnected = false;
				WeyiLoggingHandler.getInstance().sendLogToHandler(bluetoothDevice.getName()+ " Device is about to disconnect",'d',"Weyi-HeadSetStateRcv",false);
				
			} else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
				if(headsetConnected){
					if(this.mListener != null) this.mListener.onConnectionChange(false);
				}
				dCTRL.setHeadSetConnectionStatus(false);
				headsetConnected = false;
				WeyiLoggingHandler.getInstance().sendLogToHandler(bluetoothDevice.getName()+ " Device has disconnected",'d',"Weyi-HeadSetStateRcv",false);
				
			}
		}
		
	}
	
	/**
	 * Returns the in-memory flag, not the value stored through DataController, so a new instance
	 * reports false until its first event.
	 */
	public boolean isHeadsetConnected(){
		return this.headsetConnected;
	}
}
