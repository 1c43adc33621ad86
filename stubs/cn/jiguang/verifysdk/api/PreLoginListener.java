/*
 * Stand-in listener of the JVerification stand-in (cn.jiguang.verifysdk.api): pre-login's answer.
 */
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

public interface PreLoginListener {
    void onResult(int code, String msg, JSONObject content);
}
