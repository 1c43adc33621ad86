/*
 * Stand-in listener of the JVerification stand-in (cn.jiguang.verifysdk.api): the SMS login's result.
 */
package cn.jiguang.verifysdk.api;

public interface SmsListener {
    void onResult(int code, String msg, String phone);
}
