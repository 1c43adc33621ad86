package cn.com.priberix.haijiyunci.wxapi;

/**
 * WeChat starts <package>.wxapi.WXPayEntryActivity with its reply to a payment request; it is
 * handed on as WXEntryActivity hands on a sign-in reply.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
