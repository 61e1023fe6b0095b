// Stand-in for the push SDK's message (com.umeng.umengsdk.flurry), which cannot be had here.
package com.umeng.umengsdk.flurry;

import java.util.Map;

public class PushMessage {

    public Map<String, String> extra;
    private final String messageId;

    public PushMessage(String messageId, Map<String, String> extra) {
        this.messageId = messageId;
        this.extra = extra;
    }

    public String getMessageId() {
        return messageId;
    }
}
