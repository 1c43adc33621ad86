/*
 * Stand-in for JVerification's auth page listener (cn.jiguang.verifysdk.api).
 */
package cn.jiguang.verifysdk.api;

public abstract class AuthPageEventListener {
    public abstract void onEvent(int code, String msg);
}
