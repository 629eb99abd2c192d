/*
 * Holds an operation id and the name/value pairs that NetworkProcessor form-encodes into a POST
 * body. One constructor takes a ready list. The other builds the list from an Intent's extras plus
 * a mobile number and, for the two forgot operations, extra fields. Both finish by rewriting every
 * name to its canonical spelling through ParameterNames, and toString renders the pairs as a
 * URL-encoded query string.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class ApiRequest {
    public String operationId;
    /**
     * Must hold NameValuePair items, since canonicalizeNames and toString cast each element.
     */
    ArrayList params = new ArrayList();

    /**
     * Keeps the given list itself, which must be an ArrayList or the cast throws
     * ClassCastException; null gives an empty list. operationId stays null here.
     */
    public ApiRequest(List params) {
        if(params != null) {
            this.params = (ArrayList)params;
        } else {
            this.params = new ArrayList();
        }

        this.canonicalizeNames();
    }

    /**
     * Throws RuntimeException when there is no intent, no extras or no "OperationID" extra. Every
     * extra, OperationID included, becomes a pair read with getString.
     */
    public ApiRequest(Intent intent, Hashtable creds, String mobileNumber) {
        Bundle extras = intent != null?intent.getExtras():null;
        this.operationId = extras != null?extras.getString("OperationID"):null;
        if(extras == null || this.operationId == null) {
            throw new RuntimeException("Invalid request!");
        }

        Set keys = extras.keySet();
        Iterator keyIterator = keys.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            // Any MobileNumber extra is skipped, so the mobileNumber argument is the only one
            // sent.
            if(!"MobileNumber".equals(key)) {
                this.params.add(new BasicNameValuePair(key, extras.getString(key)));
            }
        }
        this.params.add(new BasicNameValuePair("MobileNumber", mobileNumber));
        if("forgotPassword".equals(this.operationId) || "forgotUserName".equals(this.operationId)) {
            // creds must be non-null for these two operations; its "role" entry is sent as Role.
            String role = (String)creds.get("role");
            this.params.add(new BasicNameValuePair("Role", role));
            ArrayList expectedFields = new ArrayList();
            Iterator paramIterator;
            if("forgotPassword".equals(this.operationId)) {
                expectedFields.add("OperationID");
                expectedFields.add("MobileNumber");
                expectedFields.add("Role");
                expectedFields.add("ZipCode");
                expectedFields.add("BillingSystemPassword");
                expectedFields.add("Last4SSN");
                expectedFields.add("NewPassword");
                expectedFields.add("ConfirmNewPassword");
                expectedFields.add("ChallengeQuestionAnswer");
                expectedFields.add("InvokeSMS");
            } else if("forgotUserName".equals(this.operationId)) {
                expectedFields.add("OperationID");
                expectedFields.add("MobileNumber");
                expectedFields.add("Role");
                expectedFields.add("ZipCode");
                expectedFields.add("BillingSystemPassword");
                expectedFields.add("Last4SSN");
                expectedFields.add("ChallengeQuestionAnswer");
                expectedFields.add("InvokeSMS");
            }

            // Missing fields are sent with empty values
            paramIterator = expectedFields.iterator();

            while(paramIterator.hasNext()) {
                String param = (String)paramIterator.next();
                // MobileNumber and Role were added above, and OperationID is always present, so
                // only the other listed fields the intent lacks get a pair; e.g. forgotUserName
                // without ZipCode sends ZipCode with "".
                if(!extras.containsKey(param) && !param.equals("MobileNumber") && !param.equals("Role")) {
                    this.params.add(new BasicNameValuePair(param, ""));
                }
            }
        }

        this.canonicalizeNames();
    }

    private void canonicalizeNames() {
        int i = 0;

        // set() only replaces elements, so the iterator stays valid while i tracks the same
        // position.
        for(Iterator iterator = this.params.iterator(); iterator.hasNext(); ++i) {
            NameValuePair nameValuePair = (NameValuePair)iterator.next();
            String name = nameValuePair.getName();
            this.params.set(i, new BasicNameValuePair(ParameterNames.toCanonicalName(name), nameValuePair.getValue()));
        }

    }

    /**
     * Builds name=value& for each pair, with UTF-8 URL-encoded values and names left as they are,
     * keeping a trailing "&"; UserName "a b" gives "UserName=a+b&". A value that fails to encode,
     * such as null, is appended as it stands.
     */
    @Override
    public final String toString() {
        String paramsString = "";

        for(Iterator iterator = this.params.iterator(); iterator.hasNext(); ) {
            NameValuePair nameValuePair = (NameValuePair)iterator.next();
            String encodedValue;
            try {
                encodedValue = URLEncoder.encode(nameValuePair.getValue(), "UTF-8");
            } catch (Exception e) {
                encodedValue = nameValuePair.getValue();
            }
            paramsString = paramsString + nameValuePair.getName() + "=" + encodedValue + "&";
        }
        return paramsString;
    }
}
