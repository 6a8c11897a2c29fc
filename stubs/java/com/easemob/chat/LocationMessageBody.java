// Stand-in for the easemob IM SDK 2.x location message body.
package com.easemob.chat;

public class LocationMessageBody extends MessageBody {
    private String address;
    private double latitude;
    private double longitude;

    public LocationMessageBody(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }
}
