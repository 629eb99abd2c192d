/*
 * Runs the engine's network jobs end to end against an IumServer on port 8181, reached after setUp
 * switches the engine to the Testing environment. Each test registers or signs in through
 * Device.enter, which broadcasts a user entry and runs the services it starts. It then checks the
 * reply's ReturnCode and extras, the AccountDatabase columns and the alarms. SMS steps replay the
 * server's lastSms as an SMS_RECEIVED broadcast from IumServer.SMS_SENDER. tearDown closes the
 * server, and several tests close it earlier to make it unreachable.
 */
package com.zaltavo.verizon.ssoengine;

import static com.zaltavo.verizon.ssoengine.Device.app;
import static com.zaltavo.verizon.ssoengine.Device.enter;
import static com.zaltavo.verizon.ssoengine.Device.lastRequest;
import static com.zaltavo.verizon.ssoengine.Device.send;
import static com.zaltavo.verizon.ssoengine.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ium.IumServer;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.AccountDatabase;
import unnamed.ApiRequest;
import unnamed.CryptoHelper;
import unnamed.NetworkProcessor;
import unnamed.RenewalType;

/**
 * The network jobs, against the stand-in IUM server on this machine (the Testing environment).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private IumServer server;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // The keystore path comes from the ium.keystore system property; the engine reaches this
        // server only once the broadcast below selects Testing.
        server = new IumServer(8181, System.getProperty("ium.keystore"), "changeit".toCharArray());
        server.start();
        send(new Intent("com.zaltavo.verizon.ssoengine.CHANGE_ENVIRONMENT").putExtra("DesiredEnvironment", "Testing"));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Creates the profile, then completes it with challenge question 2. Both must return code 1,
     * and the completion is what stores the token.
     */
    private static void register() throws Exception {
        assertEquals("1", enter("createProfile", "UserName", "jdoe", "Password", "secret1").getStringExtra("ReturnCode"));
        assertEquals("1", enter("completeProfile", "ChallengeQuestionId", "2", "ChallengeQuestionAnswer", "pizza").getStringExtra("ReturnCode"));
    }

    /**
     * Opens and closes its own AccountDatabase, so each call reads the value the renewal service
     * last stored.
     */
    private static String tokenKey() {
        AccountDatabase store = new AccountDatabase(app());
        String key = store.getTokenKey();
        store.close();
        return key;
    }

    /**
     * Delivers the token renewal alarm's broadcast and runs the service it starts. Sent here rather
     * than through the alarm's PendingIntent: Robolectric keeps the one Intent that
     * RenewalAlarm.cancel hands to both of its PendingIntents, so a later schedule of either type
     * rewrites the extra of both.
     */
    private static void renewToken() throws Exception {
        // serviceClass carries the renewal type's toString value, and the explicit component sends
        // the broadcast straight to OnAlarmReceiver.
        send(new Intent(app(), OnAlarmReceiver.class).putExtra("serviceClass", RenewalType.TOKEN_RENEWAL.toString()));
        // Runs the started TokenRenewalService to completion before the caller checks the store.
        Device.runStartedServices();
    }

    @Test
    public void signInStoresTheServersTokenEncrypted() throws Exception {
        Intent created = enter("createProfile", "UserName", "jdoe", "Password", "secret1");
        assertEquals("1", created.getStringExtra("ReturnCode"));
        assertTrue(created.getStringExtra("ChallengeQuestionArray").contains("ChallengeQuestionText=What is your favorite food?"));

        // A wrong password gives -12 and stores no token, even after a successful createProfile.
        assertEquals("-12", enter("login", "UserName", "jdoe", "Password", "wrong").getStringExtra("ReturnCode"));
        assertNull(stored("token"));

        Intent completed = enter("completeProfile", "ChallengeQuestionId", "2", "ChallengeQuestionAnswer", "pizza");
        assertEquals("1", completed.getStringExtra("ReturnCode"));
        // The token is kept in the store and never returned to the client in the reply.
        assertFalse(completed.hasExtra("Token"));
        String token = stored("token");
        // The decrypted token ends with @MDN@ICCID, while the stored ciphertext does not reveal
        // the MDN.
        assertTrue(new CryptoHelper(app()).decrypt(token).endsWith("@" + Device.MDN + "@" + Device.ICCID));
        assertFalse(token.contains(Device.MDN));
        assertEquals(2, Device.alarms().size());
        assertEquals("1", stored("verizonflag"));

        Intent login = enter("login", "UserName", "jdoe", "Password", "secret1");
        assertEquals("1", login.getStringExtra("ReturnCode"));
        assertFalse(login.hasExtra("Token"));
        // A second login leaves a different stored value.
        assertNotEquals(token, stored("token"));
        assertEquals("What is your favorite food?", stored("questiontext"));

        // A processor used again answers with the reply to its new request
        NetworkProcessor processor = new NetworkProcessor("Testing", (byte) 0);
        assertEquals(-12, processor.create(new ApiRequest(Device.userEntry("login", "UserName", "jdoe", "Password", "wrong"), new Hashtable(), Device.MDN), app()).getReturnCode());
        // The wrong password goes first, so if the first reply had been kept, this call would also
        // report -12.
        assertEquals(1, processor.create(new ApiRequest(Device.userEntry("login", "UserName", "jdoe", "Password", "secret1"), new Hashtable(), Device.MDN), app()).getReturnCode());
    }

    @Test
    public void forgottenPasswordIsReplacedThroughTheSmsCode() throws Exception {
        register();

        Intent sent = enter("forgotPassword", "UserName", "jdoe");
        assertEquals("True", sent.getStringExtra("SentSMS"));
        // A sent SMS sets smspasswordflag, which makes the account status ask for
        // modifyTempPassword until it is cleared.
        assertEquals("true", stored("smspasswordflag"));

        // Replays the server's message as an SMS from its sender, so the listener started by
        // forgotPassword extracts the code.
        send(Device.sms(IumServer.SMS_SENDER, server.lastSms));
        Intent code = lastRequest();
        assertEquals("modifyTempPassword", code.getStringExtra("OperationID"));
        String tempPassword = code.getStringExtra("TempPassword");

        // A wrong code must fail. The code from the SMS then succeeds, clears smspasswordflag and
        // makes the new password valid for login.
        assertNotEquals("1", enter("modifyTempPassword", "TempPassword", "00000000", "NewPassword", "secret2").getStringExtra("ReturnCode"));
        assertEquals("1", enter("modifyTempPassword", "TempPassword", tempPassword, "NewPassword", "secret2").getStringExtra("ReturnCode"));
        assertNull(stored("smspasswordflag"));
        assertEquals("1", enter("login", "UserName", "jdoe", "Password", "secret2").getStringExtra("ReturnCode"));
    }

    @Test
    public void forgottenUserNameComesBySms() throws Exception {
        register();

        // Only ZipCode is given; the other forgotUserName fields go out empty.
        assertEquals("True", enter("forgotUserName", "ZipCode", "10001").getStringExtra("SentSMS"));
        send(Device.sms(IumServer.SMS_SENDER, server.lastSms));

        assertEquals("login", lastRequest().getStringExtra("OperationID"));
        assertEquals("jdoe", lastRequest().getStringExtra("UserName"));
    }

    @Test
    public void challengeQuestionComesFromTheServerUntilOneIsStored() throws Exception {
        register();

        Intent fromServer = enter("retrieveUserChallengeQuestion");
        assertEquals("1", fromServer.getStringExtra("ReturnCode"));
        assertEquals("What is your favorite food?", fromServer.getStringExtra("ChallengeQuestionText"));

        // With the server closed, the question comes back with code 1 from the store, which also
        // supplies the Role.
        server.close();
        Intent stored = enter("retrieveUserChallengeQuestion");
        assertEquals("1", stored.getStringExtra("ReturnCode"));
        assertEquals("What is your favorite food?", stored.getStringExtra("ChallengeQuestionText"));
        assertEquals("AccountHolder", stored.getStringExtra("Role"));
    }

    @Test
    public void tokenRenewalStoresTheNewToken() throws Exception {
        register();
        String key = tokenKey();

        renewToken();

        assertNotNull(tokenKey());
        // Renewal replaces the token key and resets the retry count to 0.
        assertNotEquals(key, tokenKey());
        assertEquals("0", stored("tokenrenewalretrycount"));
    }

    @Test
    public void tokenRenewalClearsATokenTheServerNeverIssued() throws Exception {
        Device.signIn();

        // signIn stored the simulated server's token, which this server never issued, so renewal
        // fails and the token is cleared.
        renewToken();

        assertNull(stored("token"));
    }

    @Test
    public void tokenRenewalRetriesOnceWhenTheServerIsUnreachable() throws Exception {
        register();
        server.close();
        long before = System.currentTimeMillis();

        renewToken();

        assertEquals("1", stored("tokenrenewalretrycount"));
        long retryAt = Long.parseLong(stored("tokenrenewalstarttime"));
        // One failure sets the retry count to 1 and reschedules renewal at least 86400000 ms (one
        // day) and less than 1209600000 ms (fourteen days) ahead. The token is kept.
        assertTrue(retryAt >= before + 86400000L && retryAt < before + 1209600000L);
        assertNotNull(stored("token"));
    }

    @Test
    public void userEntryFailsWith1001OffTheMobileNetworkAnd1000WithoutServer() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected mobile network gives 1001.
        shadowOf(connectivity).setNetworkInfo(0, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("1001", enter("createProfile", "UserName", "jdoe", "Password", "secret1").getStringExtra("ReturnCode"));

        shadowOf(connectivity).setNetworkInfo(0, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Connected, but with the server closed, the request fails with 1000.
        server.close();
        assertEquals("1000", enter("createProfile", "UserName", "jdoe", "Password", "secret1").getStringExtra("ReturnCode"));

        // A device without mobile network support has no network info for it
        shadowOf(connectivity).setNetworkInfo(0, null);
        // No mobile network info at all gives 1001, in the Testing environment and, after the
        // switch, in Production.
        assertEquals("1001", enter("createProfile", "UserName", "jdoe", "Password", "secret1").getStringExtra("ReturnCode"));
        send(new Intent("com.zaltavo.verizon.ssoengine.CHANGE_ENVIRONMENT").putExtra("DesiredEnvironment", "Production"));
        assertEquals("1001", enter("createProfile", "UserName", "jdoe", "Password", "secret1").getStringExtra("ReturnCode"));
    }
}
