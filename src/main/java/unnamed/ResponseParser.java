/*
 * Turns a server reply of the form name=value&name=value into an ApiResponse. The
 * challenge-question section is cut out first and its text kept whole. The rest is split on & and
 * =, with names mapped through ParameterNames and values URL-decoded. A reply with no ReturnCode,
 * including a null or empty one, gets a fixed code and message.
 */
package unnamed;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResponseParser {

   public static ApiResponse parse(String response) {
      String[] sections = null;
      Hashtable values = new Hashtable();
      String escapedQuestions;
      String challengeQuestions;
      if(response != null && !"".equals(response)) {
         sections = new String[2];
         // The challenge question part is split off before the rest is parsed as name=value pairs
         Pattern responseMatcher = Pattern.compile("ChallengeQuestionId=.*&ChallengeQuestionText=.+?(&|$)");
         // The greedy .* runs to the last "&ChallengeQuestionText=", then the lazy .+? stops at
         // the next & or the end, so the match spans all ids and texts up to that point.
         Matcher matcher = responseMatcher.matcher(response);
         if(matcher.find()) {
            challengeQuestions = matcher.group();
            // replaceFirst reads its first argument as a regex, so the question text is quoted to
            // match literally, whatever characters it holds.
            escapedQuestions = Pattern.quote(challengeQuestions);
            sections[0] = response.replaceFirst(escapedQuestions, "");
            sections[1] = challengeQuestions;
         } else {
            sections[0] = response;
            sections[1] = "";
         }

         if(!"".equals(sections[0]) && sections[0] != null) {
            String[] pairs = sections[0].split("&");

            for(int index = 0; index < pairs.length; ++index) {
               String pair = pairs[index];
               // For "Token=" split drops the trailing empty string and gives one element, stored
               // as an empty value; for "a=b=c" only "b" is kept.
               String[] nameValue = pair.split("=");
               if(nameValue.length > 0) {
                  String decodedValue;
                  if(nameValue.length == 1 && nameValue[0] != null) {
                     values.put(ParameterNames.toParameterName(nameValue[0]), "");
                  } else if(nameValue[0] != null) {
                     try {
                        decodedValue = URLDecoder.decode(nameValue[1], "UTF-8");
                     } catch (Exception e) {
                        decodedValue = nameValue[1];
                     }

                     values.put(ParameterNames.toParameterName(nameValue[0]), decodedValue);
                  }
               }
            }
         }

         // Decoded as one string, names and separators included, and stored under
         // ChallengeQuestionArray.
         if(!"".equals(sections[1]) && sections[1] != null) {
            try {
               challengeQuestions = URLDecoder.decode(sections[1], "UTF-8");
            } catch (Exception e) {
               challengeQuestions = sections[1];
            }

            values.put("ChallengeQuestionArray", challengeQuestions);
         }
      }

      // Set when the reply carried no ReturnCode, so getReturnCode on the result gives 1000
      // instead of 0.
      if(!values.containsKey("ReturnCode")) {
         values.put("ReturnCode", "1000");
         values.put("ErrorMessage", "Services are temporarily unavailable. Please try again later.");
      }

      return new ApiResponse(values);
   }
}
