/*
 * Stand-in listener of the JVerification stand-in (cn.jiguang.verifysdk.api): a code and a message.
 */
package cn.jiguang.verifysdk.api;

public interface ResultListener {
    void onResult(int code, String msg);
}
