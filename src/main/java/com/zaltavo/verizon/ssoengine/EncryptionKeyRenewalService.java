package com.zaltavo.verizon.ssoengine;

import android.content.Context;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import unnamed.AccountDatabase;
import unnamed.CryptoHelper;
import unnamed.RenewalAlarm;
import unnamed.RenewalSource;
import unnamed.RenewalType;
import unnamed.SsoConfig;

public class EncryptionKeyRenewalService extends WakefulIntentService {

	private boolean logging = false;
	private AccountDatabase store;
	private Context context;

	public EncryptionKeyRenewalService() {
		super("EncryptionKeyRenewalService");
	}

	@Override
	protected final void doWakefulWork() {

		this.context = getApplicationContext();

		// Open DB
		this.store = new AccountDatabase(context);

		// Check if we're logging
		this.logging = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"));

		// Clear the scheduled start time
		this.store.putValue("keyrenewalstarttime", null);

		// Get the encrypted token
		String token = this.store.getValue("token");

		// Decrypt the token
		CryptoHelper helper = new CryptoHelper(this.context);
		String plainToken = helper.decrypt(token);
		
		// If the client has a token, he should also have an encryption key
		if (plainToken != null && plainToken.length() != 0) {
			try {
				// Renew encryption key
				helper.generateKeyFile();
				
				// Encrypt the token with the new key
				String reencryptedToken = helper.encrypt(plainToken);
				
				// Store the re-encrypted token
				this.store.putValue("token", reencryptedToken);
				
				if (this.logging)
					Log.i("Acme.EncryptionKeyRenewalService: ", "Encryption Key has been renewed");
				
				// Schedule next job
				RenewalAlarm alarm = new RenewalAlarm();
				alarm.schedule(this.context, RenewalType.ENCRYPTION_KEY_RENEWAL, RenewalSource.FROM_PROPERTIES_RENEWAL);
				
			} catch (Exception e) {
				e.printStackTrace();
				
				//Clear the token
				this.store.putValue("token", null);
			}
		}
		this.store.close();
	}
}
