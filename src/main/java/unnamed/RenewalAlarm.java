/*
 * Schedules one-shot AlarmManager broadcasts to OnAlarmReceiver for token or encryption-key
 * renewal. schedule stores its arguments in fields, then computeStartTime reads them to pick a
 * trigger time: either a time stored in the account database, or now plus a configured interval,
 * which it saves back. Each type's ordinal is its PendingIntent request code, so each type has at
 * most one pending alarm, and cancel clears both.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zaltavo.verizon.ssoengine.OnAlarmReceiver;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Schedules and cancels the renewal alarms.
 */

public final class RenewalAlarm
{
    /**
     * Set only by schedule; computeStartTime depends on them being assigned first.
     */
    private Context          context;
    private RenewalType   type;
    private RenewalSource source;

    private long computeStartTime() {
        // -1 means no usable time, and schedule then sets no alarm.
        long startTime = -1;
        String key = null;

        if (this.type == RenewalType.TOKEN_RENEWAL) {
            // These keys equal AccountDatabase's TOKEN_RENEWAL_START_TIME_COLUMN and
            // KEY_RENEWAL_START_TIME_COLUMN.
            key = "tokenrenewalstarttime";
        }
        else {
            key = "keyrenewalstarttime";
        }

        if (this.source == RenewalSource.FROM_USER_DATA) {
            // We already have the renewal time from user data
            try {
                AccountDatabase accountDatabase = new AccountDatabase(this.context);
                // A missing or non-numeric stored value makes parseLong throw, leaving startTime
                // at -1; the database is closed first.
                String storedTime = accountDatabase.getValue(key);
                accountDatabase.close();
                startTime = Long.parseLong(storedTime);
            }
            catch (Exception ex) {
                ;
            }
        }
        else {
            // We have to get the renewal time from properties and we need to
            // store it so we can retrieve it again later if needed
            long millisecondInterval = 0;

            try {
                String interval;

                // Token renewal uses the renewal or retry interval according to source; every
                // other combination, including key renewal, uses keyRenewalInterval.
                if (this.type == RenewalType.TOKEN_RENEWAL && this.source == RenewalSource.FROM_PROPERTIES_RENEWAL) {
                    interval = SsoConfig.getDefault("ssoclient.tokenRenewalInterval");
                }
                else if (this.type == RenewalType.TOKEN_RENEWAL && this.source == RenewalSource.FROM_PROPERTIES_RETRY) {
                    interval = SsoConfig.getDefault("ssoclient.tokenRenewalRetryInterval");
                }
                else {
                    interval = SsoConfig.getDefault("ssoclient.keyRenewalInterval");
                }

                // If parsing fails the interval stays 0, so the start time is the current moment.
                // The GMT calendar does not change getTimeInMillis, which is epoch milliseconds.
                millisecondInterval = Long.parseLong(interval);
            }
            catch (Exception ex) {
                ;
            }

            // Compute the next alarm time
            startTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() + millisecondInterval;

            // Store it in case we need to retrieve it later
            AccountDatabase accountDatabase = new AccountDatabase(this.context);
            // Saved as decimal text, for example now 1000000 plus interval 3600000 stores
            // "4600000", which FROM_USER_DATA later reads back.
            accountDatabase.putValue(key, Long.toString(startTime));
            accountDatabase.close();
        }

        return startTime;
    }

    /**
     * The pending intents built here match those from schedule: the same component and request
     * codes. Extras take no part in intent matching, so the missing serviceClass extra does not
     * matter.
     */
    public static void cancel(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent broadcast = new Intent(context, OnAlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, RenewalType.ENCRYPTION_KEY_RENEWAL.ordinal(), broadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pending);
        pending = PendingIntent.getBroadcast(context, RenewalType.TOKEN_RENEWAL.ordinal(), broadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pending);
    }   // cancel()

    public final void schedule(Context context, RenewalType type, RenewalSource source) {
        this.context = context;
        this.type = type;
        this.source = source;

        // Must follow the three assignments above, because computeStartTime reads those fields.
        long startTime = computeStartTime();

        if (startTime != -1) {
            // Schedule a new alarm based on renewal type and the timer
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent broadcast = new Intent(context, OnAlarmReceiver.class);
            // The receiver learns the renewal kind from the enum name, such as "TOKEN_RENEWAL".
            broadcast.putExtra("serviceClass", type.toString());
            // Request code 0 for TOKEN_RENEWAL and 1 for ENCRYPTION_KEY_RENEWAL keeps the two
            // alarms apart. Scheduling the same type again replaces that type's earlier alarm.
            PendingIntent pending = PendingIntent.getBroadcast(context, type.ordinal(), broadcast, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC: the alarm does not wake the device up
            manager.set(AlarmManager.RTC, startTime, pending);
        }
    }
}
