/*
 * Holds fixed default settings as strings, plus small string helpers. The defaults table is filled
 * once in the static block and only read through getDefault, which returns null for an unknown
 * key; NetworkProcessor reads ssoclient.logging from it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SsoConfig {
   private static final Hashtable defaults = new Hashtable();

   private SsoConfig() {
   }

   public static String getDefault(String key) {
      return (String)defaults.get(key);
   }

   public static String extractUserId(String token) {
      String userId = null;
      if(token != null && !"".equals(token)) {
         // Case-insensitive, so "User ID is ab12" yields "ab12". Returns null for a null or empty
         // token or no match; because * allows zero characters, the id itself may be empty.
         Pattern pattern = Pattern.compile("user id is ([A-Za-z0-9]*)", Pattern.CASE_INSENSITIVE);
         Matcher matcher = pattern.matcher(token);
         if(matcher.find()) {
            userId = matcher.group(1);
         }
      }

      return userId;
   }

   public static String extractCode(String message) {
      String code = null;
      if(message != null && !"".equals(message)) {
         // Takes the first run of 6 to 10 digits or '+' signs with whitespace on both sides. "code
         // 123456 sent" gives "123456", but a code at the very start or end of the message is not
         // found.
         Pattern pattern = Pattern.compile("\\s([\\d+]{6,10})\\s");
         Matcher matcher = pattern.matcher(message);
         if(matcher.find()) {
            code = matcher.group(1);
         }
      }

      return code;
   }

   public static boolean isNullOrEmpty(String str) {
      return str == null || "".equals(str);
   }

   static {
      // All values are strings that callers must parse, as NetworkProcessor does with
      // Boolean.parseBoolean.
      defaults.put("ssoclient.simulateCalls", "false");
      defaults.put("ssoclient.logging", "false");
      defaults.put("ssoclient.bypassTokenProviderPermission", "false");
      defaults.put("ssoclient.tokenRenewalInterval", "1209600000");
      defaults.put("ssoclient.tokenRenewalRetryInterval", "86400000");
      defaults.put("ssoclient.keyRenewalInterval", "864000000");
      defaults.put("ssoclient.processIncomingMessageTimeout", "60000");
   }
}
