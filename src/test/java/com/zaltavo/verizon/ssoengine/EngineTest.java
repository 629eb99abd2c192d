/*
 * Exercises the engine's receivers, token content provider, renewal alarms and SMS listener under
 * Robolectric, with no server running. Device.setUp gives each test a phone with a SIM, a line-1
 * number and matching signatures, and Device.signIn stores the simulated server's login token
 * directly in the AccountDatabase. Each test then drives the engine as Android would, by sending
 * broadcasts, querying or deleting through TokenProvider.contentUri, firing scheduled
 * PendingIntents or running started services. It reads the outcome back from stored columns, the
 * scheduled alarms and the last REQUEST_USER_ENTRY broadcast. Settings.System.AUTO_TIME is set
 * explicitly wherever a token query depends on it.
 */
package com.zaltavo.verizon.ssoengine;

import static com.zaltavo.verizon.ssoengine.Device.alarms;
import static com.zaltavo.verizon.ssoengine.Device.app;
import static com.zaltavo.verizon.ssoengine.Device.lastRequest;
import static com.zaltavo.verizon.ssoengine.Device.runStartedServices;
import static com.zaltavo.verizon.ssoengine.Device.send;
import static com.zaltavo.verizon.ssoengine.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.zaltavo.verizon.ssoengine.account.TokenProvider;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBinder;

import unnamed.CryptoHelper;
import unnamed.RenewalType;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /** The simulated server's login token, which signIn stores. */
    private static final String MOCK_TOKEN = "lz8FxyXZdukUH17vJK/aLPo8F1o=";

    /**
     * Runs before every test, so each one starts from the same signed phone with a SIM and a
     * number.
     */
    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * Keeps the trigger times in the shadow's scheduling order, so two snapshots can be compared
     * with equals, as the boot test does.
     */
    private static List<Long> alarmTimes() {
        List<Long> times = new ArrayList<Long>();
        for (ScheduledAlarm alarm : alarms()) {
            times.add(alarm.getTriggerAtMs());
        }
        return times;
    }

    /**
     * Reads the OperationID of the latest REQUEST_USER_ENTRY. A missing broadcast would throw
     * NullPointerException here, so a null result means the reply carried no OperationID, not that
     * no reply was sent.
     */
    private static String accountStatus() {
        send(new Intent("com.zaltavo.verizon.ssoengine.GET_ACCOUNT_STATUS"));
        return lastRequest().getStringExtra("OperationID");
    }

    /**
     * Reads column 0 of the first row. The tests expect a null value when the provider withholds
     * the token, and a SecurityException from query for a refused caller.
     */
    private static String queryToken() {
        Cursor cursor = app().getContentResolver().query(TokenProvider.contentUri, null, null, null, null);
        cursor.moveToFirst();
        return cursor.getString(0);
    }

    /** Fires the renewal alarm of the given type and returns the service intent it started. */
    private static Intent fire(RenewalType type) throws Exception {
        // Clears earlier started services, so peekNextStartedService returns the one this alarm
        // starts and not one left over from signIn.
        shadowOf(app()).clearStartedServices();
        for (ScheduledAlarm alarm : alarms()) {
            // Alarms are told apart by their PendingIntent request code, which must equal the
            // RenewalType ordinal.
            if (shadowOf(alarm.operation).getRequestCode() == type.ordinal()) {
                alarm.operation.send();
                // The alarm's PendingIntent is a broadcast, so the main looper must idle before
                // its receiver starts the service.
                shadowOf(Looper.getMainLooper()).idle();
                // Peeks rather than takes, so runStartedServices can still create and run this
                // service afterwards.
                return shadowOf(app()).peekNextStartedService();
            }
        }
        // Reached when no scheduled alarm carries the type's request code, for example before
        // signIn has scheduled any.
        throw new AssertionError("No alarm for " + type);
    }

    @Test
    public void accountStatusAsksForTheEntryTheAccountNeeds() {
        // With an empty store the engine asks for main; verizonflag=1 turns this into login, and
        // smspasswordflag=true then overrides login with modifyTempPassword.
        assertEquals("main", accountStatus());

        Device.store("verizonflag", "1");
        assertEquals("login", accountStatus());

        Device.store("smspasswordflag", "true");
        assertEquals("modifyTempPassword", accountStatus());
    }

    @Test
    public void accountStatusWithATokenAsksForNoEntry() throws Exception {
        Device.signIn();
        // With a stored token, the status reply names no entry to ask for.
        assertNull(accountStatus());

        // With logging on, the request and the answer, neither of which has extras, are logged too
        Device.setLogging(true);
        try {
            assertNull(accountStatus());
        } finally {
            Device.setLogging(false);
        }
    }

    @Test
    public void environmentChangeKeepsOnlyKnownNames() {
        Intent change = new Intent("com.zaltavo.verizon.ssoengine.CHANGE_ENVIRONMENT");
        send(change.putExtra("DesiredEnvironment", "Testing SSL"));
        assertEquals("Testing SSL", stored("environment"));

        // Development is not an accepted name, so the earlier Testing SSL value stays stored.
        send(change.putExtra("DesiredEnvironment", "Development"));
        assertEquals("Testing SSL", stored("environment"));
    }

    @Test
    public void tokenProviderSignsTheTimeWithTheTokenKey() throws Exception {
        Device.signIn();
        // Automatic time must be on, or the provider withholds the token, as the next test shows.
        Settings.System.putInt(app().getContentResolver(), Settings.System.AUTO_TIME, 1);

        // The provided value has the form time@signature.
        String[] signed = queryToken().split("@");

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Base64.decode(MOCK_TOKEN, Base64.DEFAULT), "HmacSHA1"));
        // The signature is HMAC-SHA1 over time@MDN, keyed with the base64-decoded token and
        // hex-encoded. It therefore binds both the token and this phone's number.
        assertEquals(CryptoHelper.toHexString(mac.doFinal((signed[0] + "@" + Device.MDN).getBytes())), signed[1]);
    }

    @Test
    public void tokenProviderWithoutAutomaticTimeAsksForIt() throws Exception {
        Device.signIn();
        Settings.System.putInt(app().getContentResolver(), Settings.System.AUTO_TIME, 0);

        // With automatic time off, the query yields a null value and a changeTime request is
        // broadcast instead.
        assertNull(queryToken());
        assertEquals("changeTime", lastRequest().getStringExtra("OperationID"));
    }

    @Test
    public void tokenProviderRefusesACallerOfAnotherSigner() throws Exception {
        Device.signIn();
        Device.install("com.example.trusted", Device.SIGNER);
        Device.install("com.example.stranger", "0e0f");
        // Maps two caller uids to packages: one signed with the engine's own SIGNER, the other
        // with a different signature.
        shadowOf(app().getPackageManager()).setPackagesForUid(20001, "com.example.trusted");
        shadowOf(app().getPackageManager()).setPackagesForUid(20002, "com.example.stranger");

        // The provider sees this uid as the Binder calling uid, so its signature check runs
        // against the package mapped to it.
        ShadowBinder.setCallingUid(20001);
        Settings.System.putInt(app().getContentResolver(), Settings.System.AUTO_TIME, 1);
        assertTrue(queryToken().contains("@"));

        // A caller from a package with a different signature must get a SecurityException, not a
        // null value.
        ShadowBinder.setCallingUid(20002);
        try {
            queryToken();
            fail("A caller of another signer got the token");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void tokenProviderDeleteClearsTheTokenAndItsAlarms() throws Exception {
        Device.signIn();
        // signIn schedules two alarms, one per renewal type, and delete must cancel both along
        // with the stored token.
        assertEquals(2, alarms().size());

        app().getContentResolver().delete(TokenProvider.contentUri, null, null);

        assertNull(stored("token"));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void tokenCheckClearsTheTokenOnANewNumberAndTheAccountOnANewSim() throws Exception {
        Settings.System.putInt(app().getContentResolver(), Settings.System.AUTO_TIME, 1);
        Device.signIn();
        Device.store("verizonflag", "1");
        // Same SIM but a new line-1 number: the query clears the token, stores the new MDN and
        // asks for login.
        Device.setPhone(Device.ICCID, "2125550199");

        assertNull(queryToken());
        assertEquals("2125550199", stored("mdn"));
        assertEquals("login", lastRequest().getStringExtra("OperationID"));

        Device.signIn();
        // A new SIM serial clears the whole account, including verizonflag, so the engine falls
        // back to asking for main.
        Device.setPhone("89014103211118510799", "2125550199");

        assertNull(queryToken());
        assertNull(stored("verizonflag"));
        assertEquals("main", lastRequest().getStringExtra("OperationID"));
    }

    @Test
    public void userEntryWithoutASimFailsBeforeAnyCall() throws Exception {
        // The phone reports no SIM serial while one is stored, and no server runs in this test.
        // The reply is still a login reply, with code 1000.
        Device.setPhone(null, Device.MDN);
        Device.store("iccid", Device.ICCID);

        Intent reply = Device.enter("login", "UserName", "jdoe", "Password", "secret");

        assertEquals("login", reply.getStringExtra("OperationID"));
        assertEquals("1000", reply.getStringExtra("ReturnCode"));
    }

    @Test
    public void bootReschedulesBothAlarmsAtTheStoredTimes() throws Exception {
        Device.signIn();
        List<Long> scheduled = alarmTimes();
        // Cancels both alarms directly, so the boot broadcast has to recreate them.
        unnamed.RenewalAlarm.cancel(app());
        assertTrue(alarms().isEmpty());

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Boot must restore the same trigger times in the same order. Each restored time equals
        // one of the stored start-time columns.
        assertEquals(scheduled, alarmTimes());
        assertTrue(scheduled.contains(Long.parseLong(stored("tokenrenewalstarttime"))));
        assertTrue(scheduled.contains(Long.parseLong(stored("keyrenewalstarttime"))));
    }

    @Test
    public void alarmStartsTheRenewalServiceOfItsTypeAwake() throws Exception {
        Device.signIn();

        // Each alarm starts the service of its own type: the token alarm starts
        // TokenRenewalService, the key alarm starts EncryptionKeyRenewalService.
        assertEquals(TokenRenewalService.class.getName(), fire(RenewalType.TOKEN_RENEWAL).getComponent().getClassName());
        assertEquals(EncryptionKeyRenewalService.class.getName(), fire(RenewalType.ENCRYPTION_KEY_RENEWAL).getComponent().getClassName());
    }

    @Test
    public void keyRenewalReencryptsTheTokenUnderANewKey() throws Exception {
        Device.signIn();
        CryptoHelper crypto = new CryptoHelper(app());
        String token = stored("token");
        // The plaintext is captured under the current key. The same helper instance must later
        // decrypt the re-encrypted value to the same text.
        String plain = crypto.decrypt(token);

        fire(RenewalType.ENCRYPTION_KEY_RENEWAL);
        // Waits until the key renewal service stops itself, so the stored values below are final.
        runStartedServices();

        assertNotEquals(token, stored("token"));
        assertEquals(plain, crypto.decrypt(stored("token")));
        assertNotNull(stored("keyrenewalstarttime"));
        // Renewal reschedules, leaving two alarms again.
        assertEquals(2, alarms().size());
    }

    @Test
    public void smsListenerBroadcastsTheTemporaryPassword() throws Exception {
        // The listener is not an IntentService, so runStartedServices returns it still running.
        Service listener = startListener("forgotPassword");

        send(Device.sms("900080004007", "Your temporary password is 48151623 and is valid for 24 hours."));

        assertEquals("modifyTempPassword", lastRequest().getStringExtra("OperationID"));
        assertEquals("48151623", lastRequest().getStringExtra("TempPassword"));
        // Once it has broadcast the code, the listener stops itself.
        assertTrue(shadowOf(listener).isStoppedBySelf());
    }

    @Test
    public void smsListenerBroadcastsTheUserNameAndIgnoresOtherSenders() throws Exception {
        Service listener = startListener("forgotUserName");

        send(Device.sms("5551234567", "Your user id is mallory"));
        // A message from any other sender produces no request and leaves the listener running,
        // waiting for the accepted sender.
        assertNull(lastRequest());
        assertFalse(shadowOf(listener).isStoppedBySelf());

        send(Device.sms("900080004007", "Your user id is jdoe"));
        assertEquals("login", lastRequest().getStringExtra("OperationID"));
        assertEquals("jdoe", lastRequest().getStringExtra("UserName"));
        assertTrue(shadowOf(listener).isStoppedBySelf());
    }

    /**
     * Starts ProcessIncomingMessageService directly with the operation whose reply SMS it should
     * wait for.
     */
    private static Service startListener(String operation) throws Exception {
        app().startService(new Intent(app(), ProcessIncomingMessageService.class).putExtra("OperationID", operation));
        return runStartedServices();
    }

    @Test
    public void changeTimeTurnsAutomaticTimeOn() throws Exception {
        Settings.System.putInt(app().getContentResolver(), Settings.System.AUTO_TIME, 0);

        Intent reply = Device.enter("changeTime");

        // enter routes changeTime through the receiver and the services it starts, and AUTO_TIME
        // must go from 0 to 1.
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.AUTO_TIME, 0));
        // Not posted: with no token stored, only the token check's request for the main entry is sent
        assertEquals("main", reply.getStringExtra("OperationID"));
    }
}
