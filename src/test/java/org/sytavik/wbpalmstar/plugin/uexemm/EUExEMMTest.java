/*
 * Drives the plugin through page.call with a method name and a JSON array of string arguments,
 * collecting the callback lines the page would run. Meanwhile page.server records each request's
 * path and body. Each test starts a fresh Page and stops its server afterwards. The assertions pin
 * exact callback texts, so a change to key order, what codes or error wording shows up here.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;

/** The page's jobs, called as the engine calls them, against the EMM server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EUExEMMTest {
    /**
     * org.json accepts single-quoted strings, so this parses as an ordinary login object.
     */
    private static final String AMY = "{'loginName':'amy','password':'pw1234','domainName':'corp'}";
    private static final String OK = "\"status\":\"ok\"";
    /**
     * Includes the closing parenthesis so it can match the end of a callback line.
     */
    private static final String NETWORK_ERROR =
            "{\"status\":\"fail\",\"info\":\"Network error, please try again later\"})";
    private Page page;

    @Before
    public void start() throws Exception {
        page = new Page();
    }

    @After
    public void stop() {
        page.server.stop();
    }

    private String call(String method, String... args) throws Exception {
        // Example: call("regist", AMY) sends regist followed by a one-string array and joins the
        // callback lines with newlines; no callback gives "".
        return String.join("\n", page.call(method + " " + new JSONArray(Arrays.asList(args))));
    }

    private static JSONObject data(String callback) throws Exception {
        // Takes the text from the first { to the last ), so cbLogin(0,1,{...}) gives {...}.
        return new JSONObject(callback.substring(callback.indexOf('{'), callback.lastIndexOf(')')));
    }

    @Test
    public void startReportWaitsForInitEMMAndKeepsThePolicy() throws Exception {
        // Before initEMM the start-report answers are queued, so no line comes back; initEMM then
        // returns them after its own callback, report before patch.
        assertEquals("", call("widgetStartReport"));
        String init = call("initEMM");
        assertTrue(init.startsWith("uexEMM.cbInitEMM(0,0,null)\nuexEMM.onStartReportComplete(0,1,{" + OK));
        assertTrue(init.endsWith("\nuexEMM.onWidgetPatchUpdate(0,1,{\"version\":\"1.0.1\",\"url\":\"\\/patch\\/1.0.1.zip\"})"));
        // The saved report and the saveData fields are read back later without another request.
        assertTrue(call("getWidgetReportResult").contains("\"disableWindows\":[\"settings\"]"));
        assertEquals("uexEMM.cbUpdateParams(0,1,{\"theme\":\"blue\",\"homePage\":\"index.html\"})",
                call("updateParams"));
        assertEquals("uexEMM.cbGetDisablePlugins(0,1,[\"uexCamera\"])", call("getDisablePlugins"));
        assertEquals("uexEMM.cbGetDisableWindows(0,1,[\"settings\"])", call("getDisableWindows"));
    }

    @Test
    public void serverDownGivesTheNetworkError() throws Exception {
        // With the server stopped, the page is expected to answer the network-error object, both
        // for a direct call and, with status 1, for the queued start report.
        page.server.stop();
        assertEquals("uexEMM.cbRegist(0,1," + NETWORK_ERROR, call("regist", AMY));
        call("widgetStartReport");
        assertTrue(call("initEMM").endsWith("\nuexEMM.onStartReportComplete(1,1," + NETWORK_ERROR));
    }

    @Test
    public void loginPropertyIsKeptForOffline() throws Exception {
        assertTrue(call("getLoginProperty").contains("\"loginType\":\"password\"}}"));
        // With the network off, the answer comes from what the first call kept and carries
        // isOfflineLogin.
        call("network off");
        assertTrue(call("getLoginProperty").contains("\"loginType\":\"password\"},\"isOfflineLogin\":\"true\"}"));
    }

    @Test
    public void registLoginAccessTokenAndOfflineLogin() throws Exception {
        assertTrue(call("regist", AMY).contains(OK));
        assertTrue(call("login", AMY.replace("pw1234", "bad")).contains("wrong loginName or password"));
        String token = data(call("login", AMY)).getString("accessToken");
        assertEquals("uexEMM.cbGetAccessToken(0,0," + token + ")", call("getAccessToken"));
        call("removeAccessToken");
        // removeAccessToken clears the stored value, so getAccessToken answers an empty string.
        assertEquals("uexEMM.cbGetAccessToken(0,0,)", call("getAccessToken"));
        call("network off");
        // Offline, the same credentials log in again with the earlier token, while a different
        // password fails.
        assertTrue(call("login", AMY).contains(token + "\",\"isOfflineLogin\":\"true\"}"));
        assertTrue(call("login", AMY.replace("pw1234", "other")).contains("Offline login failed"));
    }

    @Test
    public void caLoginFetchesAndKeepsTheCertificate() throws Exception {
        call("regist", AMY);
        String certInfo = "{'isCaAuth':true,'certPassword':'secret1'}";
        assertTrue(call("login", "{'password':'pw1234'}", certInfo).contains("Parameter error"));
        assertTrue(call("login", AMY, certInfo).contains(OK));
        // The path is looked up where queryUserCertFile keeps it: cert_infor under the MD5 of the
        // user name.
        String path = AppCanSPreferences.getString(page.context, "cert_infor", MD5Encryption.getMD5Code("amy"));
        // Loading with the password shows the saved bytes form a valid PKCS12 store.
        KeyStore.getInstance("PKCS12").load(new FileInputStream(path), "secret1".toCharArray());
        int served = page.server.requests.size();
        assertTrue(call("login", AMY, certInfo).contains(OK));
        // The second CA login makes exactly one request, so no second certificate fetch happens.
        assertEquals(served + 1, page.server.requests.size());
        new File(path).delete();
        // After the file is deleted, a direct fetch answers on cbLogin with this text and writes
        // the file again.
        assertEquals("uexEMM.cbLogin(0,0,Could not get the user's certificate file)",
                call("queryUserCertFile", "{'userName':'amy','certPassword':'secret1'}"));
        assertTrue(new File(path).exists());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("secret1")));
    }

    @Test
    public void accountCallsGoThroughTheServer() throws Exception {
        call("regist", AMY);
        call("login", AMY);
        // ssoLogin gets no token from the page, so it relies on the one that login stored.
        assertTrue(call("ssoLogin", "{}").contains("\"loginName\":\"amy\""));
        assertTrue(call("changePassword", "{'loginName':'amy','oldPassword':'pw1234','newPassword':'x'}").contains(OK));
        assertTrue(call("bindUserRelation", "{'loginName':'amy','phone':'555'}").contains(OK));
        assertTrue(call("validateBindCode", "{'code':'1'}").contains("wrong bind code"));
        assertTrue(call("boundOtherInfo", "{'loginName':'amy','email':'amy@corp'}").contains(OK));
        String image = data(call("getVerificationImage")).getString("image");
        String svg = new String(Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1)));
        // The code is read from the digits between > and < in the decoded SVG.
        assertTrue(call("validateCode", "{'code':'" + svg.replaceAll(".*>(\\d+)<.*", "$1") + "'}").contains(OK));
        assertTrue(call("logout").contains(OK));
        // After logout the server no longer accepts the stored token.
        assertTrue(call("ssoLogin", "{}").contains("unknown accessToken"));
    }

    @Test
    public void fileEncryptAndDecrypt() throws Exception {
        File plain = new File(page.widget.m_widgetPath, "a.txt");
        plain.getParentFile().mkdirs();
        Files.write(plain.toPath(), "secret data".getBytes());
        assertEquals("uexEMM.cbFileEncrypt(0,0," + plain.getAbsolutePath() + ")", call("fileEncrypt", "wgt://a.txt"));
        assertTrue(!new String(Files.readAllBytes(plain.toPath())).contains("secret data"));
        File copy = new File(plain.getParent(), "b.txt");
        assertEquals("uexEMM.cbFileDecrypt(0,0," + copy.getAbsolutePath() + ")",
                call("fileDecrypt", "file://" + plain, copy.getPath()));
        assertEquals("secret data", new String(Files.readAllBytes(copy.toPath())));
        call("fileDecrypt", plain.getPath(), plain.getPath());
        assertEquals("secret data", new String(Files.readAllBytes(plain.toPath())));
        // A second in-place decrypt finds no marker and answers with an empty path.
        assertEquals("uexEMM.cbFileDecrypt(0,0,)", call("fileDecrypt", plain.getPath(), plain.getPath()));
        // A relative path without a scheme isn't resolved, so nothing is encrypted.
        assertEquals("uexEMM.cbFileEncrypt(0,0,)", call("fileEncrypt", "a.txt"));
    }

    @Test
    public void softTokenAndWidgetInfo() throws Exception {
        String softToken = call("getSoftToken");
        // 32 lowercase hex digits from MD5 through HexConverter; the second call must match
        // because the token is kept.
        assertTrue(softToken.matches("uexEMM\\.cbGetSoftToken\\(0,0,[0-9a-f]{32}\\)"));
        assertEquals(softToken, call("getSoftToken"));
        assertEquals("uexEMM.cbGetWidgetInfo(0,1,{\"appId\":\"demoApp\",\"channelCode\":\"web\",\"version\":\"1.0.0\"})",
                call("getWidgetInfo"));
    }

    @Test
    public void eventsAndErrorReportsReachTheServer() throws Exception {
        call("setEvent", "click", "{'button':'ok'}");
        call("beginEvent", "read", "page1");
        call("endEvent", "read", "page1");
        String served = String.join("\n", page.server.requests);
        // setEvent passes no keyWord, so the body goes straight from eventId to attributes.
        assertTrue(served.contains("/event {\"appId\":\"demoApp\",\"eventId\":\"click\",\"attributes\":{\"button\":\"ok\"}"));
        assertTrue(served.matches("(?s).*\"keyWord\":\"page1\".*\"duration\":\\d+}"));
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<Throwable>();
        // A recording handler is installed first so the test sees what the reporter hands on.
        Thread.UncaughtExceptionHandler previous = (thread, e) -> handedOn.add(e);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            call("setErrorReport", "1");
            RuntimeException boom = new RuntimeException("boom");
            // Called directly on the test thread; the reporter joins its send, so the last request
            // already holds the trace.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertTrue(page.server.requests.get(page.server.requests.size() - 1).contains("RuntimeException: boom"));
            assertEquals(Arrays.asList(boom), handedOn);
            call("setErrorReport", "0");
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            // Puts back the runner's own handler even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
