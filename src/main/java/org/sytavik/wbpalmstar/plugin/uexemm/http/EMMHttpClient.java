/*
 * Sends every EMM request as a JSON POST and hands back the answer text; any error or non-200
 * status becomes "", so callers only ever parse strings. Once a certificate is set, HTTPS
 * connections present it as a client certificate. certificateContext loads the PKCS12 file at its
 * path with its password into a key manager for a fresh TLS context.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

public class EMMHttpClient {
    /**
     * Static and shared by every thread; while it is null, HTTPS uses the default socket factory.
     */
    private static AppCanCertInfo sCertInfo;

    /** The user's certificate that HTTPS connections present from now on. */
    public static void setAppCanCertificate(AppCanCertInfo certInfo) {
        sCertInfo = certInfo;
    }

    /** POSTs the JSON body and returns the answer's text, "" on any failure. */
    public static String post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The certificate is loaded again on every request, so a changed path or password
            // applies to the next call; a load failure lands in the catch and gives "".
            if (conn instanceof HttpsURLConnection && sCertInfo != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(certificateContext().getSocketFactory());
            }
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LogUtils.oe("EMMHttpClient " + url, e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static SSLContext certificateContext() throws Exception {
        char[] password = sCertInfo.getCertPassword().toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(sCertInfo.getCertPath())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the platform defaults, so server
        // checking stays as it was and only the client key is added.
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
