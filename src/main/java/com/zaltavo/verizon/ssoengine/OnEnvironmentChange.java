package com.zaltavo.verizon.ssoengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AccountDatabase;

/**
 * @purpose This class receives requests to change the server environment
 *
 */
public class OnEnvironmentChange extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Get the new desired environment from the intent
		String desiredEnvironment = intent.getStringExtra("DesiredEnvironment");

		// Check if valid environment name
		if (desiredEnvironment != null
				&& !"".equals(desiredEnvironment) && 
				(desiredEnvironment.equals("Testing") || 
						desiredEnvironment.equals("Testing SSL") ||
						desiredEnvironment.equals("Staging") || 
						desiredEnvironment.equals("Production"))) {

			// If so update the environment
			AccountDatabase store = new AccountDatabase(context);
			store.putValue("environment", desiredEnvironment);
			store.close();
		}
	}
}
