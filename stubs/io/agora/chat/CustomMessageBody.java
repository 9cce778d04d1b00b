// Stand-in for the Agora Chat SDK (not served here): a custom body, an event name with string parameters.
package io.agora.chat;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomMessageBody extends MessageBody {
    private final String event;
    private final Map<String, String> params = new LinkedHashMap<>();

    public CustomMessageBody(String event) {
        this.event = event;
    }

    public String event() {
        return event;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params.clear();
        if (params != null) this.params.putAll(params);
    }
}
