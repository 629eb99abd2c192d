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
      String[] tokenPair = null;
      Object values = new Hashtable();
      String escapedQuestions;
      String challengeQuestions;
      if(response != null && !"".equals(response)) {
         tokenPair = new String[2];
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
            tokenPair[0] = response.replaceFirst(escapedQuestions, "");
            tokenPair[1] = challengeQuestions;
         } else {
            tokenPair[0] = response;
            tokenPair[1] = "";
         }

         String[] parts;
         int count;
         int index;
         String[] params;
         if(!"".equals(tokenPair[0]) && tokenPair[0] != null) {
            params = tokenPair[0].split("&");
            parts = params;
            count = params.length;

            for(index = 0; index < count; ++index) {
               String pair = parts[index];
               // For "Token=" split drops the trailing empty string and gives one element, stored
               // as an empty value; for "a=b=c" only "b" is kept.
               String[] nameMap = pair.split("=");
               if(nameMap.length > 0) {
                  String decodedValue;
                  if(nameMap.length == 1 && nameMap[0] != null) {
                     ((Hashtable)values).put(ParameterNames.toParameterName(nameMap[0]), "");
                  } else if(nameMap[0] != null) {
                     try {
                        decodedValue = URLDecoder.decode(nameMap[1], "UTF-8");
                     } catch (Exception e) {
                        decodedValue = nameMap[1];
                     }

                     ((Hashtable)values).put(ParameterNames.toParameterName(nameMap[0]), decodedValue);
                  }
               }
            }
         }

         // Decoded as one string, names and separators included, and stored under
         // ChallengeQuestionArray.
         if(!"".equals(tokenPair[1]) && tokenPair[1] != null) {
            try {
               challengeQuestions = URLDecoder.decode(tokenPair[1], "UTF-8");
            } catch (Exception e) {
               challengeQuestions = tokenPair[1];
            }

            ((Hashtable)values).put("ChallengeQuestionArray", challengeQuestions);
         }
      }

      // Set when the reply carried no ReturnCode, so getReturnCode on the result gives 1000
      // instead of 0.
      if(!((Hashtable)values).containsKey("ReturnCode")) {
         ((Hashtable)values).put("ReturnCode", "1000");
         ((Hashtable)values).put("ErrorMessage", "Services are temporarily unavailable. Please try again later.");
      }

      return new ApiResponse((Hashtable)values);
   }
}
