/*
 * Stand-in for the EMM server, which can't be had here: a small plain-HTTP server that answers
 * the plug-in's calls from the request and a little state in memory, and prints each request it
 * serves. Login properties and the start report come from the policy file (emm-policy.json).
 */
package emmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMServer {
    private final HttpServer mServer;
    private final JSONObject mPolicy;
    private final AtomicInteger mBusy = new AtomicInteger();
    /** Each request served, as it was printed. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> mPasswords = new HashMap<String, String>();
    private final Map<String, String> mTokenUsers = new HashMap<String, String>();
    private final Map<String, JSONObject> mUserFields = new HashMap<String, JSONObject>();
    private final SecureRandom mRandom = new SecureRandom();
    private String mCode;
    private String mBindCode;

    public EMMServer(int port, String policyFile) throws IOException, JSONException {
        mPolicy = new JSONObject(new String(Files.readAllBytes(Paths.get(policyFile)),
                StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public boolean isBusy() {
        return mBusy.get() > 0;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        mBusy.incrementAndGet();
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(path + " " + body);
            System.out.println("EMM server: " + path + " " + body);
            String answer;
            try {
                answer = answer(path.substring(1), new JSONObject(body)).toString();
            } catch (Exception e) {
                answer = "{\"status\":\"fail\",\"info\":" + JSONObject.quote(e.getMessage()) + "}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
            mBusy.decrementAndGet();
        }
    }

    private JSONObject answer(String call, JSONObject request) throws Exception {
        String user = request.optString("loginName");
        boolean known = mPasswords.containsKey(user);
        switch (call) {
            case "getLoginProperty":
                return ok().put("loginProperty", mPolicy.get("loginProperty"));
            case "regist":
                if (user.isEmpty() || known) {
                    return fail("loginName is empty or taken");
                }
                mPasswords.put(user, request.optString("password"));
                return ok();
            case "login":
                if (!known || !mPasswords.get(user).equals(request.optString("password"))) {
                    return fail("wrong loginName or password");
                }
                String token = UUID.randomUUID().toString();
                mTokenUsers.put(token, user);
                return ok().put("loginName", user).put("accessToken", token);
            case "ssoLogin":
                String owner = mTokenUsers.get(request.optString("accessToken"));
                return owner == null ? fail("unknown accessToken") : ok().put("loginName", owner);
            case "changePassword":
                if (!known || !mPasswords.get(user).equals(request.optString("oldPassword"))) {
                    return fail("wrong loginName or old password");
                }
                mPasswords.put(user, request.optString("newPassword"));
                return ok();
            case "logout":
                return mTokenUsers.remove(request.optString("accessToken")) == null
                        ? fail("not logged in") : ok();
            case "bindUserRelation":
            case "boundOtherInfo":
                if (!known) {
                    return fail("unknown loginName");
                }
                JSONObject fields = mUserFields.computeIfAbsent(user, k -> new JSONObject());
                for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, request.get(key));
                }
                if (call.equals("bindUserRelation")) {
                    mBindCode = code(6);
                    System.out.println("EMM server: text message to " + user + ": bind code " + mBindCode);
                }
                return ok();
            case "getVerificationImage":
                mCode = code(4);
                String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='120' height='40'>"
                        + "<rect width='120' height='40' fill='#dde'/><text x='24' y='29' "
                        + "font-size='24' fill='#113'>" + mCode + "</text></svg>";
                return ok().put("image", "data:image/svg+xml;base64,"
                        + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)));
            case "validateCode":
                return request.optString("code").equals(mCode) ? ok() : fail("wrong code");
            case "validateBindCode":
                return request.optString("code").equals(mBindCode) ? ok() : fail("wrong bind code");
            case "queryUserCertFile":
                if (!known) {
                    return fail("unknown loginName");
                }
                return ok().put("certFile", Base64.getEncoder().encodeToString(
                        certificate(user, request.optString("certPassword"))));
            case "startReport":
                JSONObject report = ok();
                for (String key : new String[]{"appParam", "disablePlugins", "disableWindows",
                        "isSupportOffLineLogin"}) {
                    report.put(key, mPolicy.get(key));
                }
                JSONObject patch = mPolicy.getJSONObject("patch");
                if (compareVersions(request.optString("version"), patch.getString("version")) < 0) {
                    report.put("patch", patch);
                }
                return report;
            case "event":
            case "errorReport":
                return ok();
            default:
                return fail("unknown call " + call);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject fail(String info) throws JSONException {
        return new JSONObject().put("status", "fail").put("info", info);
    }

    private String code(int digits) {
        return String.format("%0" + digits + "d", mRandom.nextInt((int) Math.pow(10, digits)));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** A PKCS12 file with a new key pair and certificate for the user, made by the JDK's keytool. */
    private static byte[] certificate(String user, String password) throws Exception {
        File store = File.createTempFile("emm-cert", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin",
                "keytool").toString(), "-genkeypair", "-alias", user, "-keyalg", "RSA",
                "-dname", "CN=" + user, "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("no certificate made: certPassword needs 6 characters or more");
        }
        try {
            return Files.readAllBytes(store.toPath());
        } finally {
            store.delete();
        }
    }
}
