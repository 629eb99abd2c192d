package com.zaltavo.verizon.ssoengine;

import android.content.Context;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import unnamed.AccountDatabase;
import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.MockNetworkProcessor;
import unnamed.NetworkProcessor;
import unnamed.RenewalAlarm;
import unnamed.RenewalSource;
import unnamed.RenewalType;
import unnamed.ServiceFactory;
import unnamed.SsoConfig;
import unnamed.ValidationHandler;

public class TokenRenewalService extends WakefulIntentService {

	private Context context;
	private ServiceFactory client;
	private Hashtable userData = null;

	public TokenRenewalService() {
		super("TokenRenewalService");
	}

	@Override
	protected final void doWakefulWork() {
		context = getApplicationContext();

		// Load user data
		AccountDatabase store = new AccountDatabase(context);
		this.userData = store.loadUserData();

		// Clear the scheduled start time
		store.putValue("tokenrenewalstarttime", null);
		
		store.close();
		
		// Check if we are testing
		boolean simulateCalls = false;
		try {
			simulateCalls = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.simulateCalls"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Based on user data choose which client to use
		String environment = (String) this.userData.get("environment");
		this.client = (simulateCalls) ? new MockNetworkProcessor() : new NetworkProcessor(environment, (byte) 0);

		try {
			// Run the pre-call validation
			new ValidationHandler(this).validateOnPreApiCall();

			// Open the storage engine
			AccountDatabase database = new AccountDatabase(context);

			// Retrieve the stored token
			String token = database.getTokenKey();
			String phoneNumber = NetworkProcessor.getPhoneNumber(context);

			// Close the DB
			database.close();

			// Check if there is a token in the DB
			if (token != null && !"".equals(token)) {

				//Build renew token request
				List<BasicNameValuePair> dataToPost = new ArrayList<BasicNameValuePair>();
				dataToPost.add(new BasicNameValuePair("OperationID", "renewToken"));
				dataToPost.add(new BasicNameValuePair("MobileNumber", phoneNumber));
				dataToPost.add(new BasicNameValuePair("CurrentToken", token));

				//Create the api request
				ApiRequest request = new ApiRequest(dataToPost);

				//Process the request
				ApiResponse result = this.client.create(request, this);
				
				// Grab the return code from the server
				String code = result.getValue("ReturnCode");
				
				if(result.getReturnCode() == 1){

					String newToken = result.getValue("NewToken");
					
					// Store the new token, else schedule another renewal
					if (newToken != null && !"".equals(newToken)){
						database = new AccountDatabase(context);
						database.storeServerResponse(result.values);
						database.putValue("tokenrenewalretrycount", "0");
						database.close();
					} else { // Success with no token in response, call again.
						RenewalAlarm alarm = new RenewalAlarm();
						alarm.schedule(context, RenewalType.TOKEN_RENEWAL, RenewalSource.FROM_PROPERTIES_RENEWAL);
					}
					
				} else { // Check for non-critical error codes
					
					if("0".equals(code) || "-6".equals(code) || "-101".equals(code)){
						//Clear token if request failed or if it is not found
						database = new AccountDatabase(context);
						database.putValue("token", null);
						database.putValue("tokenrenewalretrycount", "0");
						database.close();
					} else {
						//If other code, throw error to create an retry
						throw new Exception();
					}
				}
			}
		} catch (Exception e) {

			// Get Token Renewal Retry Count
			int count = 0;
			String newCount = "0";
			try {
				count = Integer.parseInt((String)userData.get("tokenrenewalretrycount"));
			} catch (Exception e2) {
				count = 0;
			}

			// Retry once, then clear count and fall back to the regular renewal
			if(count == 0){
				RenewalAlarm alarmSetUp = new RenewalAlarm();
				alarmSetUp.schedule(context, RenewalType.TOKEN_RENEWAL, RenewalSource.FROM_PROPERTIES_RETRY);
				count++;
				newCount = Integer.toString(count);
			} else {
				RenewalAlarm alarmSetUp = new RenewalAlarm();
				alarmSetUp.schedule(context, RenewalType.TOKEN_RENEWAL, RenewalSource.FROM_PROPERTIES_RENEWAL);
			}


			// Save count back to DB
			AccountDatabase store2 = new AccountDatabase(context);
			store2.putValue("tokenrenewalretrycount", newCount);
			store2.close();
		}
		
	}

}
