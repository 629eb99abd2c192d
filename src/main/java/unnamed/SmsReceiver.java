/*
 * Reads SMS messages from the broadcast and, for those from one fixed sender address, extracts a
 * user name or a temporary password depending on the owning service's operationId. A found value
 * is rebroadcast as a REQUEST_USER_ENTRY intent, restricted to holders of the app's permission,
 * and the service is then stopped. Messages matching neither case are ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zaltavo.verizon.ssoengine.ProcessIncomingMessageService;
import com.zaltavo.verizon.ssoengine.R;

/**
 * Handles the incoming SMS message received by the device.
 */

public final class SmsReceiver extends BroadcastReceiver
{
    private ProcessIncomingMessageService service;

    public SmsReceiver(ProcessIncomingMessageService service) {
        super();

        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            // Each entry of "pdus" is one raw message part, parsed and checked separately.
            Object[] pdus = (Object[]) bundle.get("pdus");
            for (Object pdu : pdus) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                // The constant is on the left of equals, so a null originating address simply
                // fails the check.
                if ("900080004007".equals(sms.getOriginatingAddress()) &&
                    sms.getMessageBody() != null) {

                    String msgBody = sms.getMessageBody().trim();
                    boolean containsUserName = false;
                    boolean containsPassword = false;
                    String tempPassword = null;
                    String userName = null;
                    // Keyword matching ignores case through toUpperCase, so "your user id"
                    // contains "USER" and matches.
                    if ("forgotUserName".equals(this.service.operationId) &&
                         msgBody.toUpperCase().contains("USER")) {
                        userName = SsoConfig.extractUserId(msgBody);
                        // A null or empty result from extraction counts as no user name, and
                        // nothing is broadcast.
                        if (userName != null && !"".equals(userName)) {
                            containsUserName = true;
                        }
                    } else if ("forgotPassword".equals(this.service.operationId) &&
                                msgBody.toUpperCase().contains("PASSWORD")) {
                        tempPassword = SsoConfig.extractCode(msgBody);
                        // A null or empty code counts as no password, and nothing is broadcast.
                        if (tempPassword != null && !"".equals(tempPassword)) {
                            containsPassword = true;
                        }
                    }

                    if (containsUserName) {  // The SMS message contains new user name data.
                        // Broadcast the retrieved user name with the login operation
                        Intent loginScreenIntent = new Intent("com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY");
                        loginScreenIntent.putExtra("OperationID", "login");
                        // The "login" operation carries the extracted name so that the receiving
                        // screen gets it.
                        loginScreenIntent.putExtra("UserName", userName);
                        String permission = this.service.getString(R.string.VERIZON_PERMISSION);
                        this.service.sendBroadcast(loginScreenIntent, permission);

                        this.service.service.stopSelf();
                    }
                    else if(containsPassword) {  // The SMS message contains new password data.
                        // Broadcast the retrieved temporary password with the modifyTempPassword operation
                        Intent newPasswordScreenIntent = new Intent("com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY");
                        newPasswordScreenIntent.putExtra("OperationID", "modifyTempPassword");
                        // The "modifyTempPassword" operation carries the extracted code to its
                        // receiver.
                        newPasswordScreenIntent.putExtra("TempPassword", tempPassword);
                        String permission = this.service.getString(R.string.VERIZON_PERMISSION);
                        this.service.sendBroadcast(newPasswordScreenIntent, permission);

                        // The loop still goes on over any remaining PDUs of this same broadcast.
                        this.service.service.stopSelf();
                    }
                }
            }
        }
    }
}
