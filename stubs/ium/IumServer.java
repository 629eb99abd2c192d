/*
 * Stand-in for the IUM sign-in server (IUMServlet), which is not rebuilt here: a plain in-memory
 * account table behind an SSLServerSocket, so that the engine's NetworkProcessor can run against
 * this machine. It reads the form body of each POST and answers name=value&... text as
 * ResponseParser reads it, computed from the request. Users are kept by MobileNumber. The SMS that
 * the operator would send for forgotPassword and forgotUserName is printed and kept in lastSms.
 * Start it alone with: java -cp target/classes ium.IumServer PORT KEYSTORE PASSWORD
 */
package ium;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class IumServer extends Thread {

    public static final String SMS_SENDER = "900080004007";

    private static final String[] QUESTIONS = {
            "What is the name of your first school?",
            "What is your favorite food?",
            "What is the name of your first pet?" };

    private final SSLServerSocket serverSocket;
    private final Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();
    private final Set<String> tokens = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();

    /**
     * The text of the last SMS the operator would have sent.
     */
    public volatile String lastSms;

    public IumServer(int port, String keystore, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port);
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        IumServer server = new IumServer(Integer.parseInt(args[0]), args[1], args[2].toCharArray());
        System.out.println("IUM stand-in listening on port " + args[0]);
        server.run();
    }

    public void close() throws Exception {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            // Each connection carries one request and is served to the end on this thread before
            // the next accept, so requests never overlap and keep-alive is not offered, unlike a
            // servlet container, which handles concurrent connections.
            try (Socket socket = serverSocket.accept()) {
                Map<String, String> form = readForm(socket.getInputStream(), socket.getOutputStream());
                byte[] body = answer(form).getBytes("UTF-8");
                String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n";
                // Headers and body in one write, as a servlet container sends a small buffered reply
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(head.getBytes("US-ASCII"));
                reply.write(body);
                OutputStream out = socket.getOutputStream();
                out.write(reply.toByteArray());
                out.flush();
            } catch (Exception e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static Map<String, String> readForm(InputStream in, OutputStream out) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // The request line and headers are read but the method and path are never checked, so any
        // request, GET included, gets an answer; a servlet container routes by path and calls
        // doPost only for POST.
        while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new Exception("Connection closed in the headers");
            }
            head.write(b);
        }
        // Only Content-Length sets the body size, so a body sent with chunked Transfer-Encoding is
        // left unread and the form comes out empty, whereas a servlet container decodes chunked
        // bodies before the servlet reads parameters.
        int length = 0;
        for (String line : head.toString("US-ASCII").split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            } else if (line.equalsIgnoreCase("expect: 100-continue")) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("US-ASCII"));
                out.flush();
            }
        }
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new Exception("Connection closed in the body");
            }
            read += n;
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, "US-ASCII").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String pair(String name, String value) throws Exception {
        return "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
    }

    private static String error(int code, String message) throws Exception {
        return "ReturnCode=" + code + pair("ErrorMessage", message);
    }

    private String issueToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String token = Base64.getEncoder().encodeToString(bytes);
        tokens.add(token);
        return token;
    }

    private void sendSms(String text) {
        lastSms = text;
        System.out.println("SMS from " + SMS_SENDER + ": " + text);
    }

    String answer(Map<String, String> form) throws Exception {
        String operation = form.get("OperationID");
        Map<String, String> user = users.get(form.get("MobileNumber"));

        if ("createProfile".equals(operation)) {
            user = new HashMap<String, String>();
            user.put("UserName", form.get("UserName"));
            user.put("Password", form.get("Password"));
            users.put(form.get("MobileNumber"), user);
            String reply = "ReturnCode=1&ErrorMessage=";
            for (int i = 0; i < QUESTIONS.length; i++) {
                reply += pair("ChallengeQuestionId", Integer.toString(i + 1)) + pair("ChallengeQuestionText", QUESTIONS[i]);
            }
            return reply;
        }
        if ("renewToken".equals(operation)) {
            if (!tokens.remove(form.get("CurrentToken"))) {
                return error(-6, "Token not found");
            }
            return "ReturnCode=1&ErrorMessage=" + pair("NewToken", issueToken());
        }
        if (user == null) {
            return error(-2, "No profile for this mobile number");
        }
        if ("completeProfile".equals(operation)) {
            user.put("ChallengeQuestionId", form.get("ChallengeQuestionId"));
            user.put("ChallengeQuestionAnswer", form.get("ChallengeQuestionAnswer"));
            return "ReturnCode=1&ErrorMessage=" + pair("Token", issueToken());
        }
        if ("login".equals(operation)) {
            if (!user.get("UserName").equals(form.get("UserName")) || !user.get("Password").equals(form.get("Password"))) {
                return error(-12, "Invalid user name or password");
            }
            return "ReturnCode=1&ErrorMessage=" + pair("Token", issueToken()) + pair("Role", "AccountHolder")
                    + pair("ChallengeQuestionText", questionText(user));
        }
        if ("forgotPassword".equals(operation)) {
            String code = Integer.toString(10000000 + random.nextInt(90000000));
            user.put("TempPassword", code);
            sendSms("Your temporary password is " + code + " and is valid for 24 hours.");
            return "ReturnCode=1&ErrorMessage=&SentSMS=True";
        }
        if ("forgotUserName".equals(operation)) {
            sendSms("Your user id is " + user.get("UserName"));
            return "ReturnCode=1&ErrorMessage=&SentSMS=True";
        }
        if ("modifyTempPassword".equals(operation)) {
            String code = user.get("TempPassword");
            if (code == null || !code.equals(form.get("TempPassword"))) {
                return error(-5, "Temporary password does not match");
            }
            user.remove("TempPassword");
            user.put("Password", form.get("NewPassword"));
            return "ReturnCode=1&ErrorMessage=";
        }
        if ("retrieveUserChallengeQuestion".equals(operation)) {
            return "ReturnCode=1&ErrorMessage=" + pair("ChallengeQuestionText", questionText(user)) + pair("Role", "AccountHolder");
        }
        return error(-1, "Unknown operation");
    }

    private static String questionText(Map<String, String> user) {
        try {
            return QUESTIONS[Integer.parseInt(user.get("ChallengeQuestionId")) - 1];
        } catch (Exception e) {
            return "";
        }
    }
}
