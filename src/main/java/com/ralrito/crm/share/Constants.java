package com.ralrito.crm.share;

public class Constants {

    /** A new, empty message for the caller to fill. */
    public static ShareMessage ShareMessage() {
        return new ShareMessage();
    }
}
