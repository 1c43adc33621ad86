/*
 * Stand-in for JVerification's privacy clause (cn.jiguang.verifysdk.api): its three texts.
 */
package cn.jiguang.verifysdk.api;

public class PrivacyBean {
    private final String name;
    private final String url;
    private final String separator;

    public PrivacyBean(String name, String url, String separator) {
        this.name = name;
        this.url = url;
        this.separator = separator;
    }

    @Override
    public String toString() {
        return this.name + "|" + this.url + "|" + this.separator;
    }
}
