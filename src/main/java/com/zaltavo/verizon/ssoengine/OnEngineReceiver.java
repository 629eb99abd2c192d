package com.zaltavo.verizon.ssoengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;
import java.util.Iterator;

import unnamed.AccountDatabase;
import unnamed.DeviceValidator;
import unnamed.SsoConfig;

/**
 * @purpose This class contains default handler methods for incoming intent
 * messages related to the Login Engine module
 * 
 */
public class OnEngineReceiver extends BroadcastReceiver {

	private boolean logging = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		this.logging = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"));

		if (this.logging) {
			Log.d("Acme.OnEngineReceiver: ",
					"Engine has received the following Intent...");
			Log.d("Acme.OnEngineReceiver:", "Action=" + intent.getAction());

			// Only the keys are logged, the values may hold user credentials
			Iterator<String> i = intent.getExtras() != null ? intent.getExtras().keySet().iterator() : null;
			while (i != null && i.hasNext()) {
				String key = i.next();
				Log.d("Acme.OnEngineReceiver:", "Key: " + key);
			}
		}

		if ("com.zaltavo.verizon.ssoengine.GET_ACCOUNT_STATUS".equals(intent
				.getAction())) {
			// Retrieve user data
			AccountDatabase store = new AccountDatabase(context);
			Hashtable userData = store.loadUserData();
			store.close();

			// Validate the device
			DeviceValidator.launchUserEntry(context, userData, true);
		} else if ("com.zaltavo.verizon.ssoengine.SEND_USER_ENTRY".equals(intent.getAction())) {
			intent.setClass(context, ProcessUserEntryService.class);
			context.startService(intent);
		}
	}
}
