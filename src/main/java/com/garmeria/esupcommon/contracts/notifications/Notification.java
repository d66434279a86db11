package com.garmeria.esupcommon.contracts.notifications;

import java.util.Date;
import java.util.UUID;

/**
 * A message between users. It is listed by the notifications service and pushed as JSON on the
 * receiver's private topic (or the global topic when ReceiverGUID is null).
 */
public class Notification {
    private UUID GUID;
    private UUID SenderGUID;
    private String SenderName;
    private UUID ReceiverGUID;
    private String Title;
    private String Text;
    private Date CreationDate;

    public UUID getGUID() {
        return GUID;
    }

    public void setSenderGUID(UUID senderGUID) {
        SenderGUID = senderGUID;
    }

    public String getSenderName() {
        return SenderName;
    }

    public void setSenderName(String senderName) {
        SenderName = senderName;
    }

    public void setReceiverGUID(UUID receiverGUID) {
        ReceiverGUID = receiverGUID;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    public Date getCreationDate() {
        return CreationDate;
    }
}
