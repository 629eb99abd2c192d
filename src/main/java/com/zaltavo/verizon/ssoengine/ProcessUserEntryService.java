package com.zaltavo.verizon.ssoengine;

import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.zaltavo.verizon.ssoengine.account.TokenProvider;

import java.util.Hashtable;
import java.util.Set;

import unnamed.AccountDatabase;
import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.MockNetworkProcessor;
import unnamed.NetworkProcessor;
import unnamed.NoNetworkException;
import unnamed.ServiceFactory;
import unnamed.SsoConfig;
import unnamed.ValidationHandler;

/**
 * IntentService that posts user entries to the SSO services and populates results into the 
 * intent for broadcasting.
 * 
 *
 */
public class ProcessUserEntryService extends IntentService {

    private ServiceFactory client;
    private Hashtable userData = new Hashtable();
    private boolean logging = false;

    /**
     * Constructor.
     */
    public ProcessUserEntryService() {
        super("ProcessUserEntryService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Do a general-purpose delegation based on the command and arguments that were included
        // in the Intent we've been asked to handle

        this.logging = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"));

    	if (logging)
    		Log.d("Acme.ProcessUserEntryService: ", "Engine Service started");

        // Check if we are testing
        boolean simulateCalls = false;
        try {
            simulateCalls = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.simulateCalls"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get user data
        AccountDatabase store = new AccountDatabase(this);
        this.userData = store.loadUserData();
        store.close();

        // Based on user data choose which client to use
        String environment = (String) this.userData.get("environment");
        this.client = (simulateCalls) ? new MockNetworkProcessor() : new NetworkProcessor(environment, (byte) 0);

        if (intent != null) 
        {
        	// Get the user's phone number
			String mobileNumber = NetworkProcessor.getPhoneNumber(this);

			// Create an API request
			ApiRequest request = new ApiRequest(intent, userData, mobileNumber);
			String operationID = request.operationId;

			// This will not be posted, do device time change rather than make a network call
			if("changeTime".equals(operationID)){
				Settings.System.putInt(this.getContentResolver(), Settings.System.AUTO_TIME, 1);
				String token = new ValidationHandler(this).getToken();
				if(token != null && !"".equals(token)){
					 getContentResolver().notifyChange(TokenProvider.contentUri, null);
				}
			} else {
				
				Intent response = new Intent("com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY");
				ApiResponse result = null;

				try {
					Hashtable table = null;

					// Special case for this method
					if("retrieveUserChallengeQuestion".equals(operationID)){
						String questionText = (String)userData.get("questiontext");
						boolean noQuestionText = questionText == null || "".equals(questionText);
						if(!noQuestionText){
							String challengeQuestionText = (String) userData.get("questiontext");
							String role = (String) userData
									.get("role");
							if (challengeQuestionText == null || challengeQuestionText.length() == 0)
								table = null;
							else {
								table = new Hashtable();
								table.put("ChallengeQuestionText", challengeQuestionText);
								table.put("Role", role);
								table.put("ReturnCode", "1");
							}
						}
					}

					// If we found it, return immediately, else hit server
					if (table != null) {
						result = new ApiResponse(table);
						if (operationID != null)
							result.values.put("OperationID", operationID);
					} else {
						// Run the pre-call validation
						new ValidationHandler(this).validateOnPreApiCall();

						// Execute the specific API call
						result = this.client.create(request, this);

						// Handle post API call requirements
						if (result != null 
								&& result.getReturnCode() == 1) {
							// Store server data
							AccountDatabase db = new AccountDatabase(this);
							db.putValue("token", null);
							db.storeServerResponse(result.values);
							db.close();
						}
					}

					// Throw an error if the result is empty
					if (result == null)
						throw new Exception();

					String role = (String) this.userData.get("role");

					// Do not broadcast the token
					result.values.remove("Token");
					result.values.remove("NewToken");
					
					// Set back the role
					if ("retrieveUserChallengeQuestion".equals(result.getValue("OperationID"))) {
						result.values.put("Role", role);
					} else {
						result.values.remove("ChallengeQuestionText");
						result.values.remove("Role");
					}

					// Notify of error
					if (result.getReturnCode() != 1)
						Log.i("Acme.Result - Return Code: ", result.getValue("ReturnCode"));

					if (result.isSentSms()) { // Wait for the incoming SMS
						String smsOperationID = (String) result.values.get("OperationID");
						if ("forgotPassword".equals(smsOperationID)) {
							AccountDatabase db = new AccountDatabase(this);
							db.putValue("smspasswordflag", "true");
							db.close();
						}
						Intent incomingMessageIntent = new Intent(this, ProcessIncomingMessageService.class);
						incomingMessageIntent.putExtra("OperationID", smsOperationID);
						this.startService(incomingMessageIntent);
					}

					// Reset the SMS password flag to null
					if (("modifyTempPassword".equals(operationID) ||"forgotPassword".equals(operationID))
							&& (result.getReturnCode() == 1 || result.getReturnCode() == -105)) {
						if (!result.isSentSms()) {
							AccountDatabase db = new AccountDatabase(this);
							db.putValue("smspasswordflag", null);
							db.close();
						}
					}

					if (("login".equals(operationID) || "createProfile".equals(operationID)) && result.getReturnCode() == 1) {
						AccountDatabase db = new AccountDatabase(this);
						db.putValue("verizonflag", "1");
						db.close();
					}

                    // Set Successful return to new intent
                    for (String key : (Set<String>) result.values.keySet()) {
                        String value = result.getValue(key);
                        response.putExtra(key, value);
                    }
                } catch (NoNetworkException e) {
                	//  Set error in response
                	response = new Intent("com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY");
                	response.putExtra("OperationID", intent.getStringExtra("OperationID"));
                	response.putExtra("ReturnCode", "1001");
                	response.putExtra("ErrorMessage", "Unable to use mobile network");
                } catch (Exception e) { 
                	//  Set error in response
                	response = new Intent("com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY");
                	response.putExtra("OperationID", intent.getStringExtra("OperationID"));
                	response.putExtra("ReturnCode", "1000");
                	response.putExtra("ErrorMessage", "Services are temporarily unavailable. Please try again later.");
                }

                if (this.logging) {
                    String extrasString = "";
                    for (String key : response.getExtras().keySet()) {
                        extrasString += key + "=" + response.getStringExtra(key) + "&";
                    }

                    Log.i("Acme.ProcessUserEntryService - Extras passed to Login UI: ", extrasString);
                }

                sendBroadcast(response, getString(R.string.VERIZON_PERMISSION));
			}

        }
    }

}
