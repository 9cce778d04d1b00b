// Stand-in for the Agora Chat SDK (not served here): client options.
package io.agora.chat;

public class ChatOptions {
    private String appKey;
    private boolean autoLogin = true;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setUseAgoraChatDomain(boolean use) {
    }
}
