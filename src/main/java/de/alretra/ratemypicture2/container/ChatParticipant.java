/*
 * Converts chat participant messages from the protobuf layer into ChatParticipant list items, or
 * builds an invited participant from a local Profile. The static list helper calls the message
 * constructor once per element and keeps the input order. Status is the only field that can change
 * after construction.
 */
package de.alretra.ratemypicture2.container;

import de.alretra.ratemypicture2.protobuf.RmpProtobuf;

import java.util.ArrayList;
import java.util.List;

public class ChatParticipant extends ListItem {

    private static final long serialVersionUID = 443303321193845443L;

    public long getSerialversionuid() {
        return serialVersionUID;
    }

    public enum Status {INVITED, ACCEPTED, DECLINED, BLOCKED, LEFT, REMOVED, OWNER, UPDATING}

    ;
    private String deviceId;
    private String username;
    private String profilePicture;
    private Status status;

    /**
     * Returns a new ArrayList in input order; an empty input gives an empty list.
     */
    public static List<ChatParticipant> getChatParticipantList(List<RmpProtobuf.ChatParticipant> chatParticipants) {
        List<ChatParticipant> result = new ArrayList<>();
        for (RmpProtobuf.ChatParticipant chatParticipant : chatParticipants) {
            result.add(new ChatParticipant(chatParticipant));
        }
        return result;
    }

    public ChatParticipant(RmpProtobuf.ChatParticipant chatParticipant) {
        this.id = chatParticipant.getId();
        // Maps the status by constant name: valueOf throws IllegalArgumentException if the
        // message's status name has no matching constant here.
        this.status = Status.valueOf(chatParticipant.getStatus().toString());
        this.deviceId = chatParticipant.getDeviceId();
        this.username = chatParticipant.getUsername();
        this.profilePicture = chatParticipant.getProfilePicture();
    }

    /**
     * Every participant built this way gets the same fixed id "from_profile", so id alone does not
     * tell such participants apart; the profile's id goes into deviceId instead.
     */
    public ChatParticipant(Profile profile) {
        this.id = "from_profile";
        this.deviceId = profile.getId();
        this.username = profile.getUsername();
        this.profilePicture = profile.getProfilePictureId();
        this.status = Status.INVITED;
    }

    public Status getStatus() {
        return status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
