/*
 * Holds the login's certificate settings. EMMDataParser fills it from the page's JSON,
 * queryUserCertFile sets certPath after saving the file, and EMMHttpClient reads the path and
 * password to build its TLS key.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

public class AppCanCertInfo {
    private boolean isCaAuth;
    private String userName;
    private String certPath;
    private String certPassword;

    public boolean getIsCaAuth() {
        return isCaAuth;
    }

    public void setIsCaAuth(boolean isCaAuth) {
        this.isCaAuth = isCaAuth;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public String getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }
}
