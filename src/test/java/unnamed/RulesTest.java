/*
 * Checks the engine's request and response rules without a network. It covers
 * MockNetworkProcessor's canned answers, ResponseParser's grouping of challenge questions and its
 * default for a missing return code, and the fields ApiRequest.toString sends for each operation.
 * Every request is built from a SEND_USER_ENTRY intent with the AccountMember role and a fixed
 * MDN.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Reads namesAndValues as name, value pairs; an odd count makes the last name index past the
     * array and throws ArrayIndexOutOfBoundsException.
     */
    private static ApiRequest request(String operation, String... namesAndValues) {
        Intent intent = new Intent("com.zaltavo.verizon.ssoengine.SEND_USER_ENTRY").putExtra("OperationID", operation);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            intent.putExtra(namesAndValues[i], namesAndValues[i + 1]);
        }
        Hashtable creds = new Hashtable();
        creds.put("role", "AccountMember");
        return new ApiRequest(intent, creds, "2125550123");
    }

    @Test
    public void simulatedServerAnswersByOperationAndTestCase() {
        // The mock answers login with code 1 and the token that Device.signIn stores. The user
        // name testcase2 selects a failing case with -12.
        ApiResponse login = new MockNetworkProcessor().create(request("login", "UserName", "jdoe"), RuntimeEnvironment.getApplication());
        assertEquals(1, login.getReturnCode());
        assertEquals("lz8FxyXZdukUH17vJK/aLPo8F1o=", login.getValue("Token"));
        assertEquals("login", login.getValue("OperationID"));

        ApiResponse failed = new MockNetworkProcessor().create(request("login", "UserName", "testcase2"), RuntimeEnvironment.getApplication());
        assertEquals(-12, failed.getReturnCode());
    }

    @Test
    public void parserKeepsTheChallengeQuestionsWhole() {
        // Repeated ChallengeQuestionId and ChallengeQuestionText pairs are URL-decoded and joined
        // into one ChallengeQuestionArray value. An empty ErrorMessage stays an empty string.
        ApiResponse response = ResponseParser.parse("ReturnCode=1&ErrorMessage=&ChallengeQuestionId=1&ChallengeQuestionText=Your%20first%20pet%3F"
                + "&ChallengeQuestionId=2&ChallengeQuestionText=Your%20school%3F");

        assertEquals(1, response.getReturnCode());
        assertEquals("", response.getValue("ErrorMessage"));
        assertEquals("ChallengeQuestionId=1&ChallengeQuestionText=Your first pet?&ChallengeQuestionId=2&ChallengeQuestionText=Your school?",
                response.getValue("ChallengeQuestionArray"));

        // Form encoding sends spaces as +, and a question may hold other characters that regular expressions use
        response = ResponseParser.parse("ReturnCode=1&ChallengeQuestionId=1&ChallengeQuestionText=Your+first+pet+(or+car)%3F&Role=AccountHolder");
        // With a single question the array keeps a trailing &, + decodes to a space and
        // parentheses pass through. ChallengeQuestionText is not exposed on its own, while Role
        // still is.
        assertEquals("ChallengeQuestionId=1&ChallengeQuestionText=Your first pet (or car)?&", response.getValue("ChallengeQuestionArray"));
        assertEquals("AccountHolder", response.getValue("Role"));
        assertNull(response.getValue("ChallengeQuestionText"));
    }

    @Test
    public void parserGivesCode1000ToAReplyWithoutReturnCode() {
        // A null reply, or one without ReturnCode, gets 1000 and the generic unavailability
        // message, replacing any ErrorMessage the reply carried.
        assertEquals(1000, ResponseParser.parse(null).getReturnCode());
        ApiResponse response = ResponseParser.parse("ErrorMessage=partial");
        assertEquals(1000, response.getReturnCode());
        assertEquals("Services are temporarily unavailable. Please try again later.", response.getValue("ErrorMessage"));
    }

    @Test
    public void forgotRequestsSendTheirMissingFieldsEmpty() {
        // forgotUserName sends empty Last4SSN and InvokeSMS, the role from the credentials, and
        // the request's MDN instead of the MobileNumber extra. It sends no password fields;
        // forgotPassword sends them empty.
        String forgotUserName = request("forgotUserName", "ZipCode", "10001", "MobileNumber", "999").toString();
        assertTrue(forgotUserName.contains("ZipCode=10001&"));
        assertTrue(forgotUserName.contains("Last4SSN=&"));
        assertTrue(forgotUserName.contains("InvokeSMS=&"));
        assertTrue(forgotUserName.contains("Role=AccountMember&"));
        assertTrue(forgotUserName.contains("MobileNumber=2125550123&"));
        assertFalse(forgotUserName.contains("MobileNumber=999"));
        assertFalse(forgotUserName.contains("NewPassword"));

        String forgotPassword = request("forgotPassword", "UserName", "jdoe").toString();
        assertTrue(forgotPassword.contains("NewPassword=&"));
        assertTrue(forgotPassword.contains("ConfirmNewPassword=&"));

        // Fields of the forgot requests are not added to other operations, such as login.
        assertFalse(request("login", "UserName", "jdoe").toString().contains("ZipCode"));
    }
}
