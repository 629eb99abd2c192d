package com.zaltavo.verizon.ssoengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AccountDatabase;
import unnamed.RenewalAlarm;
import unnamed.RenewalSource;
import unnamed.RenewalType;

/**
 * @purpose Reschedules the renewal jobs when a token is stored
 *
 */
public class OnBootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		AccountDatabase store = new AccountDatabase(context);
		// Check for a token and reschedule the renewal jobs
		String token = store.getValue("token");
		store.close();
		if(token != null && token.length() != 0){

			RenewalAlarm tokenRenewalAlarm = new RenewalAlarm();
			tokenRenewalAlarm.schedule(context, RenewalType.TOKEN_RENEWAL, RenewalSource.FROM_USER_DATA);

			RenewalAlarm encryptionRenewalAlarm = new RenewalAlarm();
			encryptionRenewalAlarm.schedule(context, RenewalType.ENCRYPTION_KEY_RENEWAL, RenewalSource.FROM_USER_DATA);
		}

	}

}
