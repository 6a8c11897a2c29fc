// Stand-in for the easemob IM SDK 2.x image message body (a picture file).
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {
    private String fileName;

    public ImageMessageBody(File file) {
        this.fileName = file.getName();
    }

    public String getFileName() {
        return fileName;
    }
}
