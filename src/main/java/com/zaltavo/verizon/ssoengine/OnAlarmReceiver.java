/*
 * Turns a renewal alarm broadcast into a wakeful start of one of the two renewal services, chosen
 * by the "serviceClass" extra.
 */
package com.zaltavo.verizon.ssoengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import unnamed.RenewalType;

public class OnAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String className = intent.getExtras().getString("serviceClass");
		// Without that extra, no service is started.
		if(className != null){
			Intent startServiceIntent = null;
			// Only the exact string form of TOKEN_RENEWAL selects token renewal; any other
			// non-null value starts encryption key renewal.
			if (RenewalType.TOKEN_RENEWAL.toString().equals(className)) {
				startServiceIntent = new Intent(context, TokenRenewalService.class);
			} else {
				startServiceIntent = new Intent(context, EncryptionKeyRenewalService.class);
			}
			// The wakeful helper keeps the device awake until the chosen service's doWakefulWork
			// runs.
			WakefulIntentService.sendWakefulWork(context, startServiceIntent);
		}

	}

}
