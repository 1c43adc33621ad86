/*
 * Stand-in for JVerification's login page settings (cn.jiguang.verifysdk.api). No page is drawn:
 * the settings are kept by name, and the config shows them as text.
 */
package cn.jiguang.verifysdk.api;

import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JVerifyUIConfig {
    private final Map<String, Object> settings;

    private JVerifyUIConfig(Map<String, Object> settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {
        return this.settings.toString();
    }

    public static class Builder {
        private final Map<String, Object> settings = new LinkedHashMap<>();

        private Builder set(String name, Object value) {
            this.settings.put(name, value);
            return this;
        }

        public Builder setTitleColor(int color) {
            return set("titleColor", color);
        }

        public Builder setTitleText(String text) {
            return set("titleText", text);
        }

        public Builder setTitleHidden(boolean hidden) {
            return set("titleHidden", hidden);
        }

        public Builder setPrivacyLink(String name, String url) {
            return set("privacyLink", name + "|" + url);
        }

        public Builder setPrivacyNameAndUrlBeanList(List<PrivacyBean> list) {
            return set("privacyNameAndUrlBeanList", list);
        }

        public Builder setSmsPrivacyBeanList(List<PrivacyBean> list) {
            return set("smsPrivacyBeanList", list);
        }

        public Builder setSmsGetVerifyCodeDialog(boolean show, Toast toast) {
            return set("smsGetVerifyCodeDialog", show);
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(new LinkedHashMap<>(this.settings));
        }
    }
}
