/*
 * Compares the SIM serial number and phone number read from the device with the values stored for
 * the user, and asks the user interface to show an entry screen through a broadcast intent. The
 * constructor captures the device values, airplane mode and the logging switch once, so validate
 * reports the device state at construction time. launchUserEntry and broadcastOperation send the
 * same action under the permission named by a string resource. Both log the extras when logging is
 * on. ValidationHandler reads validate's result map to choose between the two broadcasts.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zaltavo.verizon.ssoengine.R;

import java.util.Hashtable;
import java.util.Iterator;

public final class DeviceValidator {
    private String msisdn,
            iccid;
    private boolean airplaneMode,
            loggingEnabled;

    private DeviceValidator() {
        msisdn = null;
        iccid = null;
        airplaneMode = false;
        loggingEnabled = false;
    }

    /**
     * Device values are read once here. A null or empty identifier later makes validate report
     * not_found for that key.
     */
    public DeviceValidator(Context context) {
        msisdn = null;
        iccid = null;
        airplaneMode = false;
        loggingEnabled = false;
        msisdn = NetworkProcessor.getPhoneNumber(context);
        iccid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        airplaneMode = NetworkProcessor.isAirplaneModeOn(context);
        loggingEnabled = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"));
    }

    /**
     * Sends the request-user-entry action carrying the given OperationID. Only receivers holding
     * the permission named by the string resource get it.
     */
    public static void broadcastOperation(Context context, String operation) {
        Intent intent = new Intent("com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY");
        intent.putExtra("OperationID", operation);
        if ("".equals(null))
            intent.putExtra("ReturnCode", (String) null);
        context.sendBroadcast(intent, context.getString(R.string.VERIZON_PERMISSION));
        // The log lists every extra as key=value followed by an ampersand, for example
        // OperationID=main&.
        if (Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"))) {
            String extras = "";
            String key;
            for (Iterator iterator = intent.getExtras().keySet().iterator(); iterator.hasNext(); extras = (new StringBuilder()).append(extras).append(key).append("=").append(intent.getStringExtra(key)).append("&").toString())
                key = (String) iterator.next();

            Log.i("Zaltavo.ProcessIntentToUI", (new StringBuilder()).append("Broadcasting to: com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY; With Extras = ").append(SsoConfig.isNullOrEmpty(extras) ? "null" : extras).toString());
        }
    }

    /**
     * Broadcasts only when alwaysBroadcast is true or no token is stored. When a token is stored
     * and alwaysBroadcast is false, the method sends nothing.
     */
    public static void launchUserEntry(Context context, Hashtable userData, boolean alwaysBroadcast) {
        String token = (String) userData.get("token");
        String verizonFlag = (String) userData.get("verizonflag");
        String smsPasswordFlag = (String) userData.get("smspasswordflag");
        Intent intent = new Intent("com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY");
        if (alwaysBroadcast || SsoConfig.isNullOrEmpty(token)) {
            // OperationID is added only when the token is missing, and is chosen by precedence. A
            // non-empty smspasswordflag gives modifyTempPassword, otherwise a non-empty
            // verizonflag gives login, otherwise main. Example: with both flags set, the result is
            // modifyTempPassword.
            if (SsoConfig.isNullOrEmpty(token)) {
                String operation;
                if (smsPasswordFlag != null && !"".equals(smsPasswordFlag))
                    operation = "modifyTempPassword";
                else if (verizonFlag != null && !"".equals(verizonFlag))
                    operation = "login";
                else
                    operation = "main";
                intent.putExtra("OperationID", operation);
            }
            context.sendBroadcast(intent, context.getString(R.string.VERIZON_PERMISSION));
            if (Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"))) {
                String extras = "";
                String key;
                // A broadcast sent while a token exists has no extras, so getExtras returns null
                // here and the log shows "null".
                if (intent.getExtras() != null)
                    for (Iterator iterator = intent.getExtras().keySet().iterator(); iterator.hasNext(); extras = (new StringBuilder()).append(extras).append(key).append("=").append(intent.getStringExtra(key)).append("&").toString())
                        key = (String) iterator.next();

                Log.i("Zaltavo.ProcessIntentToUI", (new StringBuilder()).append("Broadcasting to: com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY; With Extras = ").append(SsoConfig.isNullOrEmpty(extras) ? "null" : extras).toString());
            }
        }
    }

    /**
     * Returns a map with exactly the keys iccid and msisdn. Each is not_found when the device
     * value is null or empty, does_not_match when the stored iccid or mdn differs or is absent,
     * and match otherwise. Example: the device has a number but the stored mdn is missing, so
     * msisdn becomes does_not_match.
     */
    public final Hashtable validate(Hashtable userData) {
        Hashtable result = new Hashtable();
        if (SsoConfig.isNullOrEmpty(iccid))
            result.put("iccid", "not_found");
        else if (!iccid.equals(userData.get("iccid")))
            result.put("iccid", "does_not_match");
        else
            result.put("iccid", "match");
        if (SsoConfig.isNullOrEmpty(msisdn))
            result.put("msisdn", "not_found");
        else if (!msisdn.equals(userData.get("mdn")))
            result.put("msisdn", "does_not_match");
        else
            result.put("msisdn", "match");
        // Each entry is logged as key=value; in Hashtable order, then airplaneMode is appended.
        // airplaneMode appears only in this log and does not affect the returned map.
        if (loggingEnabled) {
            String summary = "";
            String key;
            for (Iterator iterator = result.keySet().iterator(); iterator.hasNext(); summary = (new StringBuilder()).append(summary).append(key).append("=").append((String) result.get(key)).append("; ").toString())
                key = (String) iterator.next();

            summary = (new StringBuilder()).append(summary).append("airplaneMode=").append(airplaneMode).toString();
            Log.i("Zaltavo.DeviceValidator - validate", (new StringBuilder()).append("DeviceValidator results in: ").append(summary).toString());
        }
        return result;
    }
}
