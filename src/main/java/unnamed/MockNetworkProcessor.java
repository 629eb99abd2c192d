/*
 * Acts as a stand-alone network service: instead of sending a request anywhere, it answers each
 * API request with a canned query-string style response taken from an in-memory table. The
 * constructor fills that table once. Each key is an operation name, sometimes followed by a test
 * suffix. The constructor also reads the logging switch from configuration. create copies the
 * request's name/value pairs into a map, picks a suffix from the first matching parameter in a
 * fixed priority order, and looks up the combined key. It hands the resulting string to
 * ResponseParser, then writes the request's operationId into the parsed response.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;

/**
 * Implements ServiceFactory, so it can be used wherever that interface's create(ApiRequest,
 * Context) is called. The Context argument is accepted but create never reads it.
 */
public final class MockNetworkProcessor implements ServiceFactory {
    /**
     * Maps a lookup key (the OperationID plus an optional suffix) to the raw response string
     * handed to ResponseParser. It is written only in the constructor and read only in create.
     * Some keys are put with a null value on purpose. HashMap.get returns null for those exactly
     * as it does for keys that were never put.
     */
    private HashMap cannedResponses;
    /**
     * When true, create logs the flattened input parameters and the chosen response. If the
     * response is null or empty, it logs an error line naming the lookup key instead. Set only in
     * the constructor.
     */
    private boolean loggingEnabled;

    public MockNetworkProcessor() {
        super();
        this.cannedResponses = new HashMap();
        this.loggingEnabled = false;
        // Boolean.parseBoolean returns true only for the string "true" in any letter case. A null
        // setting or any other text leaves logging off.
        this.loggingEnabled = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"));

        // Entries without a suffix are used when no parameter adds a suffix in create. For
        // example, OperationID=retrieveUserChallengeQuestion with no test values yields
        // ReturnCode=1 plus the question text.
        this.cannedResponses.put("retrieveUserChallengeQuestion", "ReturnCode=1&ErrorMessage=&ChallengeQuestionText=What is the question?");
        // The default createProfile answer is a success carrying a bracketed
        // ChallengeQuestionArray with six ChallengeQuestionId fields followed by six form-encoded
        // ChallengeQuestionText fields.
        this.cannedResponses.put("createProfile", "ReturnCode=1&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        // The testcaseN entries repeat the same question list and vary mainly the ReturnCode. A
        // test selects one by sending a value such as UserName=testcase3, which create appends to
        // turn createProfile into createProfiletestcase3 (ReturnCode=-3). The number after
        // testcase is only part of the key, not the code itself: createProfiletestcase12 returns
        // -16.
        this.cannedResponses.put("createProfiletestcase0", "ReturnCode=0&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase1", "ReturnCode=-1&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase2", "ReturnCode=-2&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase3", "ReturnCode=-3&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase4", "ReturnCode=-4&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase5", "ReturnCode=-5&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase6", "ReturnCode=-6&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase7", "ReturnCode=-7&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase9", "ReturnCode=-9&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase10", "ReturnCode=-10&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase11", "ReturnCode=-11&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase12", "ReturnCode=-16&ErrorMessage=ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase13", "ReturnCode=-17&ErrorMessage=ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        // This value does not survive construction. A later put with the same key, at the end of
        // the completeProfile entries, replaces it.
        this.cannedResponses.put("createProfiletestcase14", "ReturnCode=-1111&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        // Mapped to null deliberately. In create, this logs the "Response is empty" error (when
        // logging is on) and passes null to ResponseParser.parse.
        this.cannedResponses.put("createProfiletestcase15", null);
        // Reached only when OperationID is exactly createProfileTest and no parameter adds a
        // suffix. Any suffix makes the key longer than this one.
        this.cannedResponses.put("createProfileTest", "ReturnCode=-1&ErrorMessage=Error");

        // The default completeProfile success carries a Token field instead of a question list.
        this.cannedResponses.put("completeProfile", "ReturnCode=1&ErrorMessage=&Token=tok33432mine");
        // The completeProfile test variants are keyed independently of the createProfile ones.
        // From testcase8 on, the codes shift: testcase8 returns -9, testcase9 returns -10, and
        // testcase11 returns -16. So the same testcase number can give different codes for the two
        // operations.
        this.cannedResponses.put("completeProfiletestcase0", "ReturnCode=0&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase1", "ReturnCode=-1&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase2", "ReturnCode=-2&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase3", "ReturnCode=-3&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase4", "ReturnCode=-4&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase5", "ReturnCode=-5&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase6", "ReturnCode=-6&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase7", "ReturnCode=-7&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase8", "ReturnCode=-9&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase9", "ReturnCode=-10&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase10", "ReturnCode=-11&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase11", "ReturnCode=-16&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("completeProfiletestcase12", "ReturnCode=-17&ErrorMessage=ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        // These three puts use createProfile keys, not completeProfile keys. Because a HashMap
        // keeps one value per key, they replace the createProfiletestcase13, 14 and 15 values put
        // earlier. For 13 and 15 the stored value is the same as before. For 14 a lookup now
        // returns ReturnCode=-66666 instead of -1111.
        this.cannedResponses.put("createProfiletestcase13", "ReturnCode=-17&ErrorMessage=ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase14", "ReturnCode=-66666&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("createProfiletestcase15", null);

        // The default login success has ReturnCode=1 with Token, Role and ChallengeQuestionText
        // fields, and no ErrorMessage field.
        this.cannedResponses.put("login", "ReturnCode=1&Token=lz8FxyXZdukUH17vJK%2FaLPo8F1o%3D&Role=AccountMember&ChallengeQuestionText=What+is+your+favorite+food+%3F");
        // Login variants are chosen the same way as the others. For example, OperationID=login
        // with UserName=testcase2 builds logintestcase2 and gets ReturnCode=-12.
        this.cannedResponses.put("logintestcase0", "ReturnCode=0&ErrorMessage=");
        this.cannedResponses.put("logintestcase1", "ReturnCode=-1&ErrorMessage=");
        this.cannedResponses.put("logintestcase2", "ReturnCode=-12&ErrorMessage=");
        this.cannedResponses.put("logintestcase3", "ReturnCode=-13&ErrorMessage=");
        // testcase4 and testcase5 both return -105. testcase4 adds the question array, while
        // testcase5 ends with a bare &, so the parser sees the same code with and without the
        // extra field.
        this.cannedResponses.put("logintestcase4", "ReturnCode=-105&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("logintestcase5", "ReturnCode=-105&ErrorMessage=&");
        this.cannedResponses.put("logintestcase6", "ReturnCode=-106&ErrorMessage=");
        // A null response, handled the same way as the other null entries in create.
        this.cannedResponses.put("logintestcase7", null);
        // Holds the same string as logintestcase6.
        this.cannedResponses.put("logintestcase8", "ReturnCode=-106&ErrorMessage=");

        // The default reply and the dontremember variant are identical. dontremember is chosen
        // whenever InvokeSMS is non-empty and neither ChallengeQuestionAnswer nor UserName
        // contains testcase.
        this.cannedResponses.put("forgotPassword", "ReturnCode=1&ErrorMessage=&SentSMS=True");
        this.cannedResponses.put("forgotPassworddontremember", "ReturnCode=1&ErrorMessage=&SentSMS=True");
        this.cannedResponses.put("forgotPasswordtestcase1", "ReturnCode=1&ErrorMessage=&SentSMS=True");
        // The only forgotPassword variant that returns a UserPassword field; it also reports
        // SentSMS=False.
        this.cannedResponses.put("forgotPasswordtestcase2", "ReturnCode=1&ErrorMessage=&SentSMS=False&UserPassword=test1");
        this.cannedResponses.put("forgotPasswordtestcase3", "ReturnCode=0&ErrorMessage=&SentSMS=False");
        // Keyed by a zip code rather than a testcase value. OperationID=forgotPassword with
        // ZipCode=99991, and no higher-priority suffix, builds forgotPassword99991. Another zip
        // code containing 9999, such as 19999, builds a key with no entry and gets null.
        this.cannedResponses.put("forgotPassword99991", "ReturnCode=-1&ErrorMessage=&SentSMS=True");
        // No forgotPasswordtestcase0 or forgotPasswordtestcase4 entry is put, so those keys look
        // up null.
        this.cannedResponses.put("forgotPasswordtestcase5", "ReturnCode=-2&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotPasswordtestcase6", "ReturnCode=-6&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotPasswordtestcase7", "ReturnCode=-7&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotPasswordtestcase8", "ReturnCode=-8&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotPasswordtestcase9", "ReturnCode=-16&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotPasswordtestcase10", "ReturnCode=-18&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotPasswordtestcase11", "ReturnCode=-19&ErrorMessage=&SentSMS=False");

        // The default forgotUserName reply returns a UserName field with SentSMS=False. The
        // dontremember variant returns SentSMS=True with no UserName field.
        this.cannedResponses.put("forgotUserName", "ReturnCode=1&ErrorMessage=&SentSMS=False&UserName=johnsmith");
        this.cannedResponses.put("forgotUserNamedontremember", "ReturnCode=1&ErrorMessage=&SentSMS=True");
        // Numbering here starts at testcase0 and runs to testcase16, which is the null case.
        this.cannedResponses.put("forgotUserNametestcase0", "ReturnCode=1&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase1", "ReturnCode=1&ErrorMessage=&SentSMS=True");
        this.cannedResponses.put("forgotUserNametestcase2", "ReturnCode=-1&ErrorMessage=&SentSMS=True");
        this.cannedResponses.put("forgotUserNametestcase3", "ReturnCode=0&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase4", "ReturnCode=-1&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase5", "ReturnCode=-2&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase6", "ReturnCode=-3&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase7", "ReturnCode=-4&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase8", "ReturnCode=-5&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase9", "ReturnCode=-6&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase10", "ReturnCode=-7&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase11", "ReturnCode=-8&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase12", "ReturnCode=-16&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase13", "ReturnCode=-19&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase14", "ReturnCode=-104&ErrorMessage=&SentSMS=False");
        this.cannedResponses.put("forgotUserNametestcase15", "ReturnCode=-11111&ErrorMessage=&SentSMS=False");
        // A null response, so create logs the empty-response error when logging is on.
        this.cannedResponses.put("forgotUserNametestcase16", null);

        // The default modifyTempPassword reply has only a ReturnCode field. The testcase1 entry
        // adds an empty ErrorMessage.
        this.cannedResponses.put("modifyTempPassword", "ReturnCode=1");
        this.cannedResponses.put("modifyTempPasswordtestcase1", "ReturnCode=1&ErrorMessage=");
        this.cannedResponses.put("modifyTempPasswordtestcase2", "ReturnCode=0&ErrorMessage=");
        this.cannedResponses.put("modifyTempPasswordtestcase3", "ReturnCode=-1&ErrorMessage=");
        this.cannedResponses.put("modifyTempPasswordtestcase4", "ReturnCode=-2&ErrorMessage=");
        this.cannedResponses.put("modifyTempPasswordtestcase5", "ReturnCode=-3&ErrorMessage=");
        this.cannedResponses.put("modifyTempPasswordtestcase6", "ReturnCode=-4&ErrorMessage=");
        this.cannedResponses.put("modifyTempPasswordtestcase7", "ReturnCode=-5&ErrorMessage=");
        this.cannedResponses.put("modifyTempPasswordtestcase8", "ReturnCode=-8&ErrorMessage=");
        // Like the login entries, testcase9 and testcase10 share code -105; only testcase9
        // includes the question array.
        this.cannedResponses.put("modifyTempPasswordtestcase9", "ReturnCode=-105&ErrorMessage=&ChallengeQuestionArray=[ChallengeQuestionId=1&ChallengeQuestionId=4&ChallengeQuestionId=12&ChallengeQuestionId=13&ChallengeQuestionId=14&ChallengeQuestionId=15&ChallengeQuestionText=What+is+the+name+of+your+first+school%3F&ChallengeQuestionText=What+is+the+title+of+your+favorite+book%3F&ChallengeQuestionText=What+is+your+favorite+vacation+spot%3F&ChallengeQuestionText=What+is+your+favorite+food%3F&ChallengeQuestionText=What+is+the+name+of+your+first+pet%3F&ChallengeQuestionText=What+is+the+last+name+of+your+best+friend%3F&]");
        this.cannedResponses.put("modifyTempPasswordtestcase10", "ReturnCode=-105&ErrorMessage=&");

        // renew
        this.cannedResponses.put("renewToken", "ReturnCode=-66666&ErrorMessage=&NewToken=abet2$%token&ChallengeQuestionId=1&ChallengeQuestionText=Question+returned%3F");
    }

    /**
     * Returns a parsed canned reply for the request without any network access. The key is the
     * OperationID parameter plus at most one suffix, chosen by the branch chain below.
     */
    @Override
    public final ApiResponse create(ApiRequest request, Context context) {
        // Keeps only the last value seen for each parameter name. If a name appears twice, the
        // later pair decides key selection, while inputParams below still lists both pairs.
        HashMap params = new HashMap();
        // Used only for the input log line.
        String inputParams = "";
        // The cast expects request.params to hold NameValuePair elements. An element of another
        // type throws ClassCastException in the loop. An empty list leaves params empty, so every
        // get below returns null.
        for(NameValuePair pair : (ArrayList<NameValuePair>) request.params) {
            params.put(pair.getName(), pair.getValue());
            // Each pair is appended as name=value&, so the logged text always ends with &, for
            // example UserName=testcase1&OperationID=login&. Values are inserted as they are,
            // without encoding.
            inputParams = inputParams + pair.getName() + "=" + pair.getValue() + "&";
        }
        if(this.loggingEnabled) {
            Log.i("Zaltavo.MockNetworkProcessor - Input Params: ", inputParams);
        }
        // Each of these is null when the request lacks that parameter. The branches below test for
        // null before calling contains on them.
        String userName = (String)params.get("UserName");
        String challengeQuestionAnswer = (String)params.get("ChallengeQuestionAnswer");
        String zipCode = (String)params.get("ZipCode");
        // opId starts as the OperationID parameter. If that parameter is absent, opId is null, and
        // string concatenation turns a later append into a key such as nulltestcase1, which has no
        // entry. With no append, get(null) also finds nothing, because no null key is ever put.
        String opId = (String)params.get("OperationID");

        String userNameOrMobile = (String)params.get("UserNameOrMobileNumber");
        String invokeSms = (String)params.get("InvokeSMS");

        // Only the first matching branch runs, so the order sets the priority:
        // ChallengeQuestionAnswer, UserName, InvokeSMS, UserNameOrMobileNumber, then ZipCode.
        // contains is case-sensitive, so TESTCASE1 does not match. A matched value is appended in
        // lower case.
        if((challengeQuestionAnswer != null) && challengeQuestionAnswer.contains("testcase")) {
            // The whole answer is appended, not just its testcase part. An answer of testcase2 on
            // completeProfile gives completeProfiletestcase2. An answer of Mytestcase2 gives
            // completeProfilemytestcase2, which has no entry and yields null.
            opId = opId + challengeQuestionAnswer.toLowerCase();
        }
        else if((userName != null) && userName.contains("testcase")) {
            // For example, OperationID=createProfile with UserName=testcase3 builds
            // createProfiletestcase3, whose entry carries ReturnCode=-3.
            opId = opId + userName.toLowerCase();
        }
        else if((invokeSms != null) && !"".equals(invokeSms)) {
            // The InvokeSMS value itself is ignored; any non-empty string adds the fixed suffix
            // dontremember.
            opId = opId + "dontremember";
        }
        else if (userNameOrMobile != null && userNameOrMobile.contains("testcase")) {
            // This is checked after InvokeSMS, so a request with a non-empty InvokeSMS gets the
            // dontremember key even if this value contains testcase. For example,
            // OperationID=forgotUserName with UserNameOrMobileNumber=testcase12 builds
            // forgotUserNametestcase12, which returns ReturnCode=-16.
            opId = opId + userNameOrMobile.toLowerCase();
        }
        else if(zipCode != null && zipCode.contains("9999") ) {
            // The zip code is appended unchanged, not lowercased. For example, ZipCode=99991 on
            // forgotPassword gives forgotPassword99991.
            opId = opId + zipCode;
        }

        // A null here means either the key was never put or it was put with null. Both cases go on
        // to the parser.
        String response = (String) this.cannedResponses.get(opId);
        if(this.loggingEnabled) {
            // A null or empty response is logged at error level together with the key that was
            // looked up, which shows what key a test value actually produced.
            if ((response != null) && (response.length() != 0)) {
                Log.i("Zaltavo.MockNetworkProcessor - Response: ", response);
            } else {
                Log.e("Zaltavo.MockNetworkProcessor - Response: ", "Response is empty. opId = " + opId);
            }
        }
        // The parser receives the raw canned string, which may be null; the result in that case
        // depends on ResponseParser.
        ApiResponse apiResponse = ResponseParser.parse(response);
        // Read from the request's operationId field, not from the OperationID parameter used to
        // build the lookup key; the two are separate values.
        String operationId = request.operationId;
        //set the operationId from request into the response
        if (operationId != null) {
            // Replaces any OperationID the parsed string may have put into values. When
            // operationId is null, the response stays exactly as parsed.
            apiResponse.values.put("OperationID", operationId);
        }
        // The same fresh ApiResponse built by the parser for this call, now carrying the request's
        // operationId when it had one.
        return apiResponse;
    }
}
