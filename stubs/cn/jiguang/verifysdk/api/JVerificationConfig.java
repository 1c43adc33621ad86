/*
 * Stand-in for JVerification's init settings (cn.jiguang.verifysdk.api): the app key only.
 */
package cn.jiguang.verifysdk.api;

public class JVerificationConfig {
    private String jAppKey;

    public void setjAppKey(String appKey) {
        this.jAppKey = appKey;
    }

    String getjAppKey() {
        return this.jAppKey;
    }
}
