/*
 * SQLite helper over a one-row account table holding an encrypted user token and account fields.
 * getValue caches the whole row in a Hashtable until putValue or resetToken clear the cache, and
 * putValue updates every row. The stored token is the hex key, phone number and SIM serial joined
 * by "@", then encrypted by CryptoHelper; buildSignedToken and getTokenKey decrypt it and use its
 * parts. storeServerResponse stores new tokens and schedules renewal alarms, and clearing the
 * token cancels them. The constructor opens a writable database, so each instance needs close.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.zaltavo.verizon.ssoengine.account.TokenProvider;

import java.util.Hashtable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores and manages User Data.  Accesses encrypted User Token to build a "Signed" token.
 */

public final class AccountDatabase extends SQLiteOpenHelper
{   
    public static final String DATABASE_NAME                         = "account.db";
    /**
     * Any version change runs onUpgrade, which drops the table and all stored data.
     */
    public static final int    DATABASE_VERSION                      = 3;

    public static final String TABLE_NAME                            = "account";

    public static final String ID_COLUMN                             = "_id";
    public static final String USER_TOKEN_COLUMN                     = "token";
    public static final String ICCID_COLUMN                          = "iccid";
    public static final String MDN_COLUMN                            = "mdn";

    public static final String VERIZON_FLAG_COLUMN                   = "verizonflag";
    public static final String SMS_PASSWORD_FLAG_COLUMN              = "smspasswordflag";
    public static final String TOKEN_RENEWAL_RETRY_COUNT_COLUMN      = "tokenrenewalretrycount";
    public static final String QUESTION_TEXT_COLUMN                  = "questiontext";
    public static final String ROLE_COLUMN  	                     = "role";
    
    // Time Period Values
    public static final String TOKEN_RENEWAL_START_TIME_COLUMN       = "tokenrenewalstarttime";
    public static final String KEY_RENEWAL_START_TIME_COLUMN         = "keyrenewalstarttime";
    	
    public static final String DEFAULT_TOKEN_RENEWAL_RETRY_VALUE     = "0";

    private Context context;
    private String simSerial;
    private String mdn;
    private SQLiteDatabase database;

    // This Hashtable stores userData columns and their values.
    // Hashtable initially set to null.
    private Hashtable userData;
    
    // Turn on logging for debugging. Default: off.
    private boolean logging = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"));

    public AccountDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;

        TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM serial and phone number are captured once here and used only for default row
        // values.
        this.simSerial = manager.getSimSerialNumber();
        this.mdn = NetworkProcessor.getPhoneNumber(this.context);

        // On first use this runs onCreate, which inserts the default row, so the table starts with
        // one row.
        this.database = getWritableDatabase();
    }   // AccountDatabase()

    /**
     * The token is left out, so a fresh row has a null token and a retry count of "0".
     */
    private ContentValues defaultValues() {
        ContentValues cv = new ContentValues();
        cv.put(ICCID_COLUMN, this.simSerial);
        cv.put(MDN_COLUMN, this.mdn);
        cv.put(TOKEN_RENEWAL_RETRY_COUNT_COLUMN, DEFAULT_TOKEN_RENEWAL_RETRY_VALUE);
        return cv;
    }
    
    @Override
    public final void close() {
        // The isOpen check makes a second close do nothing.
        if (this.database.isOpen()) {
            this.database.close();
        }
    }   // close()

    public final String buildSignedToken() {
        // Stored tokens are encrypted.
        // Decrypt the token and sign the current timestamp with its key
        try {
            String token = getValue(USER_TOKEN_COLUMN);
            if (token != null && !"".equals(token)) {
                String[] tokenParts = new CryptoHelper(this.context).decrypt(token).split("@");
                // The decrypted form is "key@mdn@iccid", so "K@M@S" signs with key K and number M.
                // If decryption fails or there are fewer than two parts, the catch below clears
                // the token, which also cancels the alarms, and null is returned.
                return signTimestamp(tokenParts[0], tokenParts[1]);
            }
        }
        catch (Exception ex) {
            // Something is wrong with this token; reset it
            putValue(USER_TOKEN_COLUMN, null);
        }
        return null;
    }   // buildSignedToken()

    /**
     * Signs "timestamp@mdn" with HMAC-SHA1 under the hex key and returns "timestamp@" plus the hex
     * form of the 20-byte MAC. For example, at 12345 ms with number M the MAC input is "12345@M".
     * Any missing input or crypto failure gives null.
     */
    private static String signTimestamp(String key_hex, String mdn) {
        if (key_hex == null || mdn == null || key_hex.length() == 0 || mdn.length() == 0) {
            return null;
        }
        
        String timestamp = Long.toString(System.currentTimeMillis());
        String signature = null;
        String token = null;

        try {
            String key_data = timestamp + "@" + mdn;

            SecretKeySpec secretKeySpec = new SecretKeySpec(CryptoHelper.hexToBytes(key_hex), "HmacSHA1");
            Mac sha = Mac.getInstance("HmacSHA1");

            sha.init(secretKeySpec);

            // getBytes uses the platform default charset.
            byte[] signature_bytes = sha.doFinal(key_data.getBytes());
            signature = CryptoHelper.toHexString(signature_bytes);
            token = timestamp + "@" + signature;

            return token;
        }
        catch (Exception ex) {
            return null;
        }
    }   // signTimestamp
    
    /**
     * The first call loads the row, and later calls read the cache; an absent column or null cell
     * gives null.
     */
    public final String getValue(String columnName) {
        if (this.userData == null) {
            loadUserData();
        }
        return this.userData != null ? (String) this.userData.get(columnName) : null;
    }

    public final void putValue(String columnName, String value) {
        ContentValues cv = new ContentValues();
        cv.put(columnName, value);

        // With a null where clause every row is updated; clearing userData makes the next getValue
        // reload.
        this.database.update(TABLE_NAME, cv, null, null);
        this.userData = null;

        // The literal "token" is USER_TOKEN_COLUMN, and storing a null or empty token cancels both
        // renewal alarms.
        if (cv.containsKey("token") && (cv.get("token") == null || "".equals(cv.get("token")))) {
            RenewalAlarm.cancel(this.context);
        }
    }   // putValue()

    /**
     * Returns the cached map if present; otherwise only the first row is read, and an empty table
     * yields an empty map.
     */
    public final Hashtable loadUserData() {
        if (userData == null) {
	        this.userData = new Hashtable();
	
	        Cursor cursor = this.database.query(TABLE_NAME, null, null, null, null, null, null);
	
	        if ( cursor.moveToFirst() ) {
	            String[] columnNames = cursor.getColumnNames();
	            for (String columnName : columnNames) {
	                int index = cursor.getColumnIndex(columnName);
	                String data = cursor.getString(index);
	
	                // Handles default values.
	                if (data == null || "".equals(data)) {
	                    // Empty cells are dropped from the map, except role, which becomes
	                    // "AccountHolder", and environment, which becomes "Production".
	                    if (ROLE_COLUMN.equals(columnName)) {
	                        data = "AccountHolder";
	                    }
	                    else if ("environment".equals(columnName)) {
	                        data = "Production";
	                    }
	                }
	
	                if (logging && data != null) {
	                    Log.d("Acme.DatabaseHelper - retrieveUserData", "Column Data: " + columnName + "=" + data);
	                }
	
	                if (data != null) {
	                    userData.put(columnName, data);
	                }
	            }   // for
	        }   // if ( cursor.moveToFirst() )
	
	        // The cursor is closed whether or not a row was found.
	        if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
        }
        return this.userData;
    }   // loadUserData()

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + TABLE_NAME           + 
                                   "(" + ID_COLUMN              + " INTEGER PRIMARY KEY AUTOINCREMENT, " +                               
                                         USER_TOKEN_COLUMN     + " TEXT, " +
                                         ICCID_COLUMN          + " TEXT, " +
                                         MDN_COLUMN            + " TEXT, " +
                                         VERIZON_FLAG_COLUMN   + " TEXT, " +
                                         SMS_PASSWORD_FLAG_COLUMN    + " TEXT, " +
                                         TOKEN_RENEWAL_RETRY_COUNT_COLUMN + " TEXT, " +
                                         QUESTION_TEXT_COLUMN + " TEXT, " +
                                         ROLE_COLUMN + " TEXT, " +
                                         TOKEN_RENEWAL_START_TIME_COLUMN + " TEXT, " +
                                         KEY_RENEWAL_START_TIME_COLUMN + " TEXT, " +
                                         "environment" + " TEXT" +
                                   ");");

        // USER_TOKEN_COLUMN is the null-column hack, so the insert still succeeds with no token
        // value.
        database.insert(TABLE_NAME, AccountDatabase.USER_TOKEN_COLUMN, defaultValues());
    }   // onCreate(SQLiteDatabase)

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }   // onUpgrade(SQLiteDatabase, int, int)
    
    /**
     * Replaces the row with fresh defaults, which wipes the token, role, question and renewal
     * times. It then drops the cache and cancels both alarms.
     */
    public final void resetToken() {
        database.delete(TABLE_NAME, null, null);   // Remove old record.
        database.insert(TABLE_NAME, AccountDatabase.USER_TOKEN_COLUMN, defaultValues());  // Add new one back.
        userData = null;

        RenewalAlarm.cancel(this.context);
    }   // resetToken()

    public final String getTokenKey() {
        try {
            String token = getValue(USER_TOKEN_COLUMN);
            if (token != null && !"".equals(token)) {
                // The first "@" part is the hex key, turned into bytes and Base64-encoded without
                // line breaks: "0a0b" becomes "Cgs=". Unlike buildSignedToken, a failure here
                // leaves the stored token as it is.
                token = new CryptoHelper(context).decrypt(token).split("@")[0];
                token = Base64.encodeToString(CryptoHelper.hexToBytes(token), Base64.NO_WRAP);
                return token;
            }
        }
        catch (Exception ex) {
            return null;
        }
        return null;
    }

    public final void storeServerResponse(Hashtable response) {
        if ( response != null ) {
            // "Token" is preferred, and "NewToken" is used only when "Token" is missing or empty.
            String token = (String) response.get( "Token" );
            if (token == null || token.length() == 0) {
                token = (String) response.get( "NewToken" );
            }

            if (token != null && !"".equals(token)) {
                // We got a new token. Need to store it for later use.
                token = CryptoHelper.toHexString( Base64.decode(token, Base64.DEFAULT) ) + "@" + this.getValue(MDN_COLUMN) + "@" + this.getValue(ICCID_COLUMN);

                try {
                    CryptoHelper helper = new CryptoHelper(this.context);

                    // Schedule exactly one recurring Service alarm to periodically renew the User Token
                    RenewalAlarm setupTokenAlarm = new RenewalAlarm();
                    // A token renewal alarm is set for every new token, replacing any earlier one.
                    setupTokenAlarm.schedule(this.context, RenewalType.TOKEN_RENEWAL, RenewalSource.FROM_PROPERTIES_RENEWAL);

                    // No previous token - Create a new key and schedule recurring Service alarm.
                    String oldToken = getValue(USER_TOKEN_COLUMN);
                    if (oldToken == null || "".equals(oldToken)) {
                        helper.generateKeyFile();
                        RenewalAlarm setupKeyAlarm = new RenewalAlarm();
                        setupKeyAlarm.schedule(this.context, RenewalType.ENCRYPTION_KEY_RENEWAL, RenewalSource.FROM_PROPERTIES_RENEWAL);
                    }

                    // PUT new token
                    putValue(AccountDatabase.USER_TOKEN_COLUMN, helper.encrypt(token));

                    // Observers registered on TokenProvider.contentUri are told to re-query.
                    this.context.getContentResolver().notifyChange(TokenProvider.contentUri, null);
                } catch (Exception ex) {
                    // A failure is only printed; question text and role below are still stored.
                    ex.printStackTrace();
                }
            }

            String questionText = (String) response.get( "ChallengeQuestionText" );
            // Question text and role are saved independently of the token, and empty values leave
            // stored ones unchanged.
            if (questionText != null && questionText.length() != 0) {
                putValue(AccountDatabase.QUESTION_TEXT_COLUMN, questionText);
            }
            String role = (String) response.get( "Role" );
            if (role != null && role.length() != 0) {
                putValue(AccountDatabase.ROLE_COLUMN, role);
            }
        }
    }   // storeServerResponse()
}   // class AccountDatabase
