/*
 * Wraps the string name/value pairs of one server reply, with typed readers for the return code
 * and the SMS flag. The constructor copies entries into the object's own table, so later changes
 * to the passed table do not show here. values is public, and NetworkProcessor writes to it
 * directly.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Iterator;

public final class ApiResponse {
   public Hashtable values = new Hashtable();

   public ApiResponse(Hashtable values) {
      if(values != null) {
         Iterator iterator = values.keySet().iterator();

         while(iterator.hasNext()) {
            String key = (String)iterator.next();
            this.values.put(key, values.get(key));
         }
      }

   }

   /**
    * Returns 0 when ReturnCode is missing or not an integer, since parseInt throws
    * NumberFormatException in both cases.
    */
   public final int getReturnCode() {
      int retCode = 0;

      try {
         retCode = Integer.parseInt(this.getValue("ReturnCode"));
      } catch (NumberFormatException e) {
         ;
      }

      return retCode;
   }

   /**
    * Boolean.valueOf gives true only for "true" in any case, and a missing value gives false.
    */
   public final boolean isSentSms() {
      boolean sentSms = false;

      try {
         sentSms = Boolean.valueOf(this.getValue("SentSMS")).booleanValue();
      } catch (Exception e) {
         ;
      }

      return sentSms;
   }

   public final String getValue(String name) {
      return (String)this.values.get(name);
   }

   @Override
   public final String toString() {
      String valueString = "";

      String key;
      // Every entry ends with "&", the last one included, in the table's iteration order.
      for(Iterator iterator = this.values.keySet().iterator(); iterator.hasNext(); valueString = valueString + key + "=" + this.getValue(key) + "&") {
         key = (String)iterator.next();
      }

      return valueString;
   }
}
