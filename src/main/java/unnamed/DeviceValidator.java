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

    public DeviceValidator(Context context) {
        msisdn = null;
        iccid = null;
        airplaneMode = false;
        loggingEnabled = false;
        msisdn = NetworkProcessor.getPhoneNumber(context);
        iccid = ((TelephonyManager) context.getSystemService("phone")).getSimSerialNumber();
        airplaneMode = NetworkProcessor.isAirplaneModeOn(context);
        loggingEnabled = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"));
    }

    public static void broadcastOperation(Context context, String operation) {
        Intent intent1 = new Intent("com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY");
        intent1.putExtra("OperationID", operation);
        if ("".equals(null))
            intent1.putExtra("ReturnCode", (String) null);
        context.sendBroadcast(intent1, context.getString(R.string.VERIZON_PERMISSION));
        if (Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"))) {
            String s = "";
            String k;
            for (Iterator iterator = intent1.getExtras().keySet().iterator(); iterator.hasNext(); s = (new StringBuilder()).append(s).append(k).append("=").append(intent1.getStringExtra(k)).append("&").toString())
                k = (String) iterator.next();

            Log.i("Zaltavo.ProcessIntentToUI", (new StringBuilder()).append("Broadcasting to: com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY; With Extras = ").append(SsoConfig.isNullOrEmpty(s) ? "null" : s).toString());
        }
    }

    public static void launchUserEntry(Context context, Hashtable userData, boolean flag) {
        String s = (String) userData.get("token");
        String s1 = (String) userData.get("verizonflag");
        String s2 = (String) userData.get("smspasswordflag");
        Intent intent = new Intent("com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY");
        if (flag || SsoConfig.isNullOrEmpty(s)) {
            if (SsoConfig.isNullOrEmpty(s)) {
                String s3;
                if (s2 != null && !"".equals(s2))
                    s3 = "modifyTempPassword";
                else if (s1 != null && !"".equals(s1))
                    s3 = "login";
                else
                    s3 = "main";
                intent.putExtra("OperationID", s3);
            }
            context.sendBroadcast(intent, context.getString(R.string.VERIZON_PERMISSION));
            if (Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"))) {
                String s4 = "";
                String s5;
                if (intent.getExtras() != null)
                    for (Iterator iterator = intent.getExtras().keySet().iterator(); iterator.hasNext(); s4 = (new StringBuilder()).append(s4).append(s5).append("=").append(intent.getStringExtra(s5)).append("&").toString())
                        s5 = (String) iterator.next();

                Log.i("Zaltavo.ProcessIntentToUI", (new StringBuilder()).append("Broadcasting to: com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY; With Extras = ").append(SsoConfig.isNullOrEmpty(s4) ? "null" : s4).toString());
            }
        }
    }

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
        if (loggingEnabled) {
            String s = "";
            String key;
            for (Iterator iterator = result.keySet().iterator(); iterator.hasNext(); s = (new StringBuilder()).append(s).append(key).append("=").append((String) result.get(key)).append("; ").toString())
                key = (String) iterator.next();

            s = (new StringBuilder()).append(s).append("airplaneMode=").append(airplaneMode).toString();
            Log.i("Zaltavo.DeviceValidator - validate", (new StringBuilder()).append("DeviceValidator results in: ").append(s).toString());
        }
        return result;
    }
}
