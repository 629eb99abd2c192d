/*
 * Checks the stored account against the device's SIM serial and phone number before a token is
 * handed out or an API call is made. getToken runs DeviceValidator.validate on the stored user
 * data and clears the token or mdn as the mismatch requires. It then broadcasts for the matching
 * entry screen and returns AccountDatabase.buildSignedToken. validateOnPreApiCall fills a missing
 * stored iccid or mdn from the device, clears or updates stored values on a mismatch, and throws
 * when an identifier cannot be established. Each method opens its own AccountDatabase and closes
 * it in a finally block.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Hashtable;

public final class ValidationHandler {

    /**
     * Result map from the most recent getToken or validateOnPreApiCall; each call replaces it.
     */
    private Hashtable validationResults;
    private boolean loggingEnabled = false;
    private Context context;

    public ValidationHandler(Context context) {
        this.context = context;
        // The logging switch is read once at construction and is not refreshed later.
        loggingEnabled = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"));
    }

    private static boolean isEmpty(String value) {
        return (value == null || "".equals(value));
    }

    /**
     * The branches are tried in order and the first match wins. Example: iccid match with msisdn
     * does_not_match fails the first branch on msisdn, passes over the two iccid branches, and
     * lands in the fourth.
     */
    public final String getToken() {
        final AccountDatabase database = new AccountDatabase(context);
        String result;
        try {
            final DeviceValidator deviceValidator = new DeviceValidator(context);
            validationResults = deviceValidator.validate(database.loadUserData());
            // Whenever airplane mode is on, this branch runs whatever the comparison found, so
            // nothing is reset. launchUserEntry then broadcasts only if no token is stored.
            if ((validationResults.get("iccid") == "match" && validationResults.get("msisdn") == "match") || NetworkProcessor.isAirplaneModeOn(context)) {
                if (loggingEnabled) {
                    Log.i("Zaltavo.ValidationHandler - validateOnGetToken:",
                            "ICCID and MSISDN validation passes OR device is in airplanes mode. " +
                                    "Get token from db and launch applicable UI activity if token doesn't exist.");
                }
                DeviceValidator.launchUserEntry(context, database.loadUserData(), false);
            } else if (validationResults.get("iccid") == "not_found" && !NetworkProcessor.isAirplaneModeOn(context)) {
                if (loggingEnabled) {
                    Log.i("Zaltavo.ValidationHandler - validateOnGetToken:",
                            "ICCID is missing and device is not in airplane mode. Wipe userdata and launch Main UI activity."
                    );
                }
                // This branch uses resetToken, whereas the msisdn branches only set the token
                // field to null.
                database.resetToken();
                DeviceValidator.broadcastOperation(context, "main");
            } else if (validationResults.get("iccid") == "does_not_match") {
                if (loggingEnabled) {
                    Log.i("Zaltavo.ValidationHandler - validateOnGetToken:",
                            "ICCID doesn't match with value in db. Wipe userdata and launch applicable UI activity."
                    );
                }
                database.resetToken();
                // User data is loaded again after resetToken, so launchUserEntry decides on the
                // stored state as it is after the reset.
                DeviceValidator.launchUserEntry(context, database.loadUserData(), false);
            } else if (validationResults.get("msisdn") == "does_not_match") {
                if (loggingEnabled) {
                    Log.i("Zaltavo.ValidationHandler - validateOnGetToken:",
                            "MSISDN doesn't match with value in db. Wipe userdata and launch applicable UI activity."
                    );
                }
                // The token is cleared and the mdn is replaced with the device's number. The next
                // validate then compares against the new number, and the reload below finds no
                // token.
                database.putValue("token", null);
                database.putValue("mdn", NetworkProcessor.getPhoneNumber(context));
                DeviceValidator.launchUserEntry(context, database.loadUserData(), false);
            } else if (validationResults.get("msisdn") == "not_found") {
                if (loggingEnabled) {
                    Log.i("Zaltavo.ValidationHandler - validateOnGetToken:",
                            "MSISDN is missing. Wipe userdata and launch Login UI activity."
                    );
                }
                database.putValue("token", null);
                DeviceValidator.broadcastOperation(context, "login");
            }
            // The signed token is built after whichever reset or broadcast ran, so it reflects the
            // updated database.
            result = database.buildSignedToken();
        } finally {
            database.close();
        }
        return result;
    }

    /**
     * Unlike getToken, this method never broadcasts. It only corrects stored values or throws so
     * the caller can stop before the API call.
     */
    public final void validateOnPreApiCall() throws Exception {

        AccountDatabase database = new AccountDatabase(context);
        DeviceValidator deviceValidator = new DeviceValidator(context);
        // validate runs before the backfill below. Example: with no stored iccid and a device
        // iccid present, validate reports does_not_match, the backfill stores the device value,
        // and the first branch still calls resetToken.
        validationResults = deviceValidator.validate(database.loadUserData());
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // A stored value is filled only when it is empty and the device value is non-empty. An
            // existing stored value is not overwritten by these two steps.
            if (isEmpty(database.getValue("iccid")) && !isEmpty(telephonyManager.getSimSerialNumber()))
                database.putValue("iccid", telephonyManager.getSimSerialNumber());
            if (isEmpty(database.getValue("mdn")) && !isEmpty(NetworkProcessor.getPhoneNumber(context)))
                database.putValue("mdn", NetworkProcessor.getPhoneNumber(context));
            // After the backfill, both identifiers must exist in storage, or the call cannot go
            // ahead.
            if (isEmpty(database.getValue("iccid")) || isEmpty(database.getValue("mdn")))
                throw new Exception();
            if (validationResults.get("iccid") == "does_not_match") {
                if (loggingEnabled) {
                    Log.i("Zaltavo.ValidationHandler - validateOnPreApiCall:",
                            "ICCID doesn't match with value in db. Wipe userdata."
                    );
                }
                database.resetToken();
            } else if (validationResults.get("iccid") == "not_found" && !NetworkProcessor.isAirplaneModeOn(context)) {
                if (loggingEnabled) {
                    Log.i("Zaltavo.ValidationHandler - validateOnPreApiCall:",
                            "ICCID is missing device is not in airplane mode. Return to UI activity with errorCode=1000."
                    );
                }
                throw new Exception();
            } else if (validationResults.get("msisdn") == "does_not_match") {
                if (loggingEnabled) {
                    Log.i("Zaltavo.ValidationHandler - validateOnPreApiCall:",
                            "MSISDN doesn't match with value in db. Unset token in userdata and reset msisdn to current device value"
                    );
                }
                database.putValue("token", null);
                database.putValue("mdn", NetworkProcessor.getPhoneNumber(context));
            } else if (validationResults.get("msisdn") == "not_found") {
                if (loggingEnabled) {
                    Log.i("Zaltavo.ValidationHandler - validateOnPreApiCall:",
                            "MSISDN is missing. Return to UI activity with errorCode=1000."
                    );
                }
                throw new Exception();
            }
        } catch (Exception e) {
            throw new Exception();
        } finally {
            database.close();
        }
    }

}
