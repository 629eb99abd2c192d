/*
 * Maps parameter names between the spelling a caller or server uses and one canonical spelling,
 * ignoring case. canonicalNames is filled once in the static block and reverseNames is derived
 * from it. ApiRequest applies toCanonicalName to outgoing names and ResponseParser applies
 * toParameterName to incoming ones. Names missing from the table pass through unchanged.
 */
package unnamed;

import java.util.Iterator;
import java.util.TreeMap;

public final class ParameterNames {
   /**
    * Case-insensitive keys: "username" and "USERNAME" both find "UserName".
    */
   private static final TreeMap canonicalNames = new TreeMap(String.CASE_INSENSITIVE_ORDER);
   private static final TreeMap reverseNames = new TreeMap(String.CASE_INSENSITIVE_ORDER);

   /**
    * E.g. "last4ssn" gives "Last4SSN", while "Foo" comes back as "Foo".
    */
   public static String toCanonicalName(String name) {
      String canonical = (String)canonicalNames.get(name);
      return canonical != null?canonical:name;
   }

   public static String toParameterName(String canonicalName) {
      String paramName = (String)reverseNames.get(canonicalName);
      return paramName != null?paramName:canonicalName;
   }

   static {
      canonicalNames.put("OperationID", "OperationID");
      canonicalNames.put("UserName", "UserName");
      canonicalNames.put("UserNameOrMobileNumber", "UserNameOrMobileNumber");
      canonicalNames.put("MobileNumber", "MobileNumber");
      canonicalNames.put("Password", "Password");
      canonicalNames.put("ConfirmNewPassword", "ConfirmNewPassword");
      canonicalNames.put("TempPassword", "TempPassword");
      canonicalNames.put("NewPassword", "NewPassword");
      canonicalNames.put("ChallengeQuestionId", "ChallengeQuestionId");
      canonicalNames.put("ChallengeQuestionAnswer", "ChallengeQuestionAnswer");
      canonicalNames.put("ChallengeQuestionText", "ChallengeQuestionText");
      canonicalNames.put("Role", "Role");
      canonicalNames.put("ZipCode", "ZipCode");
      canonicalNames.put("Last4SSN", "Last4SSN");
      canonicalNames.put("InvokeSMS", "InvokeSMS");
      canonicalNames.put("BillingSystemPassword", "BillingSystemPassword");
      canonicalNames.put("CurrentToken", "CurrentToken");
      canonicalNames.put("ReturnCode", "ReturnCode");
      canonicalNames.put("SentSMS", "SentSMS");
      canonicalNames.put("ErrorMessage", "ErrorMessage");
      canonicalNames.put("NewToken", "NewToken");
      canonicalNames.put("Token", "Token");
      canonicalNames.put("ChallengeQuestionArray", "ChallengeQuestionArray");
      // Builds reverseNames by swapping each key and value; since every entry maps a name to
      // itself, both tables hold the same pairs.
      Iterator iterator = canonicalNames.keySet().iterator();

      while(iterator.hasNext()) {
         String name = (String)iterator.next();
         reverseNames.put(canonicalNames.get(name), name);
      }

   }
}
