/*
 * Stand-in listener of the JVerification stand-in (cn.jiguang.verifysdk.api): loginAuth's result.
 */
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

public interface VerifyCallback {
    void onResult(int code, String msg, String operator, JSONObject content);
}
