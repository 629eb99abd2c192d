package com.zaltavo.verizon.ssoengine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import unnamed.LocalBinder;
import unnamed.ServiceTimeoutThread;
import unnamed.SmsReceiver;

/**
 * @purpose This service runs a background thread and listens for incoming
 *          SMS messages for the operation it was started with.
 * 
 */
public class ProcessIncomingMessageService extends Service {

    private final IBinder binder = new LocalBinder();
    public Service service;
    private Thread thread;
    // Operation that started this service
    public String operationId;

	@Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private BroadcastReceiver smsReceiver = new SmsReceiver(this);

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new ServiceTimeoutThread(this);
        thread.start();

        // Create an IntentFilter instance.
        IntentFilter intentFilter = new IntentFilter();

        // Add SMS received action.
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");

        // Register the broadcast receiver with the intent filter object.
        registerReceiver(smsReceiver, intentFilter);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if(thread != null){
            thread.interrupt();
        }

        // Unregister the SMS receiver
        unregisterReceiver(smsReceiver);

    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        service = this;
        operationId = intent.getStringExtra("OperationID");

		// Do not restart this service once it has been killed
        return Service.START_NOT_STICKY;
	}



}
