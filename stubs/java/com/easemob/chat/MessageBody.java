// Stand-in for the easemob IM SDK 2.x message body base class.
package com.easemob.chat;

public abstract class MessageBody {
}
