package com.zaltavo.verizon.ssoengine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPackageManager;

import unnamed.AccountDatabase;
import unnamed.ApiRequest;
import unnamed.MockNetworkProcessor;
import unnamed.SsoConfig;

/**
 * Test helper: the device's state on Robolectric's shadows, and intents and started services
 * delivered to the engine's components as Android delivers them.
 */
final class Device {

    static final String MDN = "2125550123";
    static final String ICCID = "89014103211118510720";
    static final String SIGNER = "0a0b0c0d";
    static final String REQUEST_USER_ENTRY = "com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY";

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A phone with a SIM and a line-1 number, whose engine is signed like the permissions package.
     */
    static void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setPhone(ICCID, MDN);
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[] { new Signature(SIGNER) };
        install("com.verizon.permissions.sso", SIGNER);
    }

    static void setPhone(String iccid, String mdn) {
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimSerialNumber(iccid);
        shadowOf(phone).setLine1Number(mdn);
    }

    /**
     * Sets the engine's ssoclient.logging default, which every component reads when it runs.
     */
    static void setLogging(boolean on) throws Exception {
        Field defaults = SsoConfig.class.getDeclaredField("defaults");
        defaults.setAccessible(true);
        ((Hashtable) defaults.get(null)).put("ssoclient.logging", Boolean.toString(on));
    }

    static void install(String packageName, String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] { new Signature(signer) };
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static void send(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent userEntry(String operation, String... namesAndValues) {
        Intent intent = new Intent("com.zaltavo.verizon.ssoengine.SEND_USER_ENTRY");
        intent.putExtra("OperationID", operation);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            intent.putExtra(namesAndValues[i], namesAndValues[i + 1]);
        }
        return intent;
    }

    /**
     * Sends a user entry to OnEngineReceiver, runs the services it starts and returns the reply.
     */
    static Intent enter(String operation, String... namesAndValues) throws Exception {
        send(userEntry(operation, namesAndValues));
        runStartedServices();
        return lastRequest();
    }

    /**
     * The last REQUEST_USER_ENTRY broadcast, or null when there was none.
     */
    static Intent lastRequest() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (REQUEST_USER_ENTRY.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * Creates and starts each service that was started, in order, and waits until an
     * IntentService has done its work. Returns the last service that is left running.
     */
    static Service runStartedServices() throws Exception {
        Service running = null;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService) {
                long end = System.currentTimeMillis() + 120000;
                while (!shadowOf(service).isStoppedBySelf()) {
                    assertTrue(type.getSimpleName() + " did not finish", System.currentTimeMillis() < end);
                    Thread.sleep(20);
                }
            } else {
                running = service;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return running;
    }

    /**
     * An SMS_RECEIVED broadcast holding one 3GPP SMS-DELIVER PDU.
     */
    static Intent sms(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x81); // unknown number type
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0); // protocol
        pdu.write(0); // GSM 7-bit
        pdu.write(new byte[] { 0x62, 0x21, 0x61, 0, 0, 0, 0 }); // 2026-12-16 00:00:00
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
        return intent;
    }

    /**
     * Stores the simulated server's login token as ProcessUserEntryService stores a reply.
     */
    static void signIn() throws Exception {
        AccountDatabase store = new AccountDatabase(app());
        ApiRequest request = new ApiRequest(userEntry("login", "UserName", "jdoe", "Password", "secret"), store.loadUserData(), MDN);
        store.storeServerResponse(new MockNetworkProcessor().create(request, app()).values);
        store.close();
    }

    static String stored(String column) {
        AccountDatabase store = new AccountDatabase(app());
        String value = store.getValue(column);
        store.close();
        return value;
    }

    static void store(String column, String value) {
        AccountDatabase store = new AccountDatabase(app());
        store.putValue(column, value);
        store.close();
    }
}
