/*
 * Stand-in for TalkingData's collection switches (com.tendcloud.tenddata); its setters chain.
 */
package com.tendcloud.tenddata;

public class TalkingDataSDKConfig {
    private boolean imeiAndMeidEnabled;
    private boolean macEnabled;
    private boolean appListEnabled;
    private boolean wifiEnabled;

    public TalkingDataSDKConfig setIMEIAndMEIDEnabled(boolean enabled) {
        this.imeiAndMeidEnabled = enabled;
        return this;
    }

    public TalkingDataSDKConfig setMACEnabled(boolean enabled) {
        this.macEnabled = enabled;
        return this;
    }

    public TalkingDataSDKConfig setAppListEnabled(boolean enabled) {
        this.appListEnabled = enabled;
        return this;
    }

    public TalkingDataSDKConfig setWifiEnabled(boolean enabled) {
        this.wifiEnabled = enabled;
        return this;
    }

    @Override
    public String toString() {
        return "imeiAndMeid=" + this.imeiAndMeidEnabled + " mac=" + this.macEnabled
                + " appList=" + this.appListEnabled + " wifi=" + this.wifiEnabled;
    }
}
