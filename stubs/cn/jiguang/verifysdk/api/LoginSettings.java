/*
 * Stand-in for JVerification's login settings (cn.jiguang.verifysdk.api).
 */
package cn.jiguang.verifysdk.api;

public class LoginSettings {
    private boolean autoFinish;
    private int timeout;
    private AuthPageEventListener authPageEventListener;

    public void setAutoFinish(boolean autoFinish) {
        this.autoFinish = autoFinish;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setAuthPageEventListener(AuthPageEventListener listener) {
        this.authPageEventListener = listener;
    }

    boolean isAutoFinish() {
        return this.autoFinish;
    }

    int getTimeout() {
        return this.timeout;
    }

    AuthPageEventListener getAuthPageEventListener() {
        return this.authPageEventListener;
    }
}
