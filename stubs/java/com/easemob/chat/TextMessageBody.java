// Stand-in for the easemob IM SDK 2.x text message body.
package com.easemob.chat;

public class TextMessageBody extends MessageBody {
    private String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
