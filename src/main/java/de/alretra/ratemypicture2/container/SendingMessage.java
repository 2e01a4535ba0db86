/*
 * Represents a message being sent from this client. It stores text, color, type and a
 * caller-supplied request UUID, and tracks progress in a sending status that callers update.
 */
package de.alretra.ratemypicture2.container;

import java.util.UUID;

public class SendingMessage extends AbstractMessage {
    private static final long serialVersionUID = 445702121193845493L;

    public long getSerialversionuid() {
        return serialVersionUID;
    }

    public enum SendingStatus {SENDING, BLOCKED, NETWORK_ERROR, GENERIC_ERROR}

    public enum Type {TEXT, IMAGE}

    private UUID requestUUID;
    private SendingStatus sendingStatus;
    private Type type;


    /**
     * Every new instance starts in SENDING; callers move it to another status through
     * setSendingStatus.
     */
    public SendingMessage(String text, UUID requestUUID, Type type, int color) {
        super();
        this.text = text;
        this.requestUUID = requestUUID;
        this.sendingStatus = SendingStatus.SENDING;
        this.type = type;
        this.color = color;
    }


    public UUID getRequestUUID() {
        return requestUUID;
    }

    public SendingStatus getSendingStatus() {
        return sendingStatus;
    }

    public void setSendingStatus(SendingStatus sendingStatus) {
        this.sendingStatus = sendingStatus;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
