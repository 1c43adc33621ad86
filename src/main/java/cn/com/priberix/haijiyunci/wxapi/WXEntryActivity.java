package cn.com.priberix.haijiyunci.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.com.priberix.haijiyunci.services.WechatSDKService;

/**
 * WeChat starts <package>.wxapi.WXEntryActivity with its reply to a sign-in request. The reply is
 * handed to WechatSDKService, which passes it on to the script.
 */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handOn(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handOn(intent);
    }

    private void handOn(Intent intent) {
        // A reply can arrive in a new process, before the game's activity has started the service.
        if (WechatSDKService.getInstance() != null) {
            WechatSDKService.getInstance().handleWechatIntent(intent);
        }
        finish();
    }
}
