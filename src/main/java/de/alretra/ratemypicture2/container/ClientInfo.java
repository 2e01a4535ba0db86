/*
 * Holds the client state carried by one protobuf ClientInfo message: the user's name, the latest
 * dates for several lists, a pending action, the user's profile and theme, the latest version
 * number and an image-sending flag. The message constructor fills every field at once. Afterwards
 * only the action can change, through clearAction.
 */
package de.alretra.ratemypicture2.container;

import de.alretra.ratemypicture2.protobuf.RmpProtobuf;
import de.alretra.ratemypicture2.utils.Tools;

import java.util.Date;

public class ClientInfo {

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    private static final long serialVersionUID = 2214433607530038888L;

    public enum Action {
        NONE,
        REREGISTER_GCM,
    }

    private String username;
    private Date latestMyPicsCommentDate;
    private Date latestChatCommentDate;
    private Date latestChatMessageDate;
    private Date latestMyRatingsDate;
    private Action action;
    private Profile profile;
    private int latestVersion;
    private Theme theme;
    private boolean canSendImages;


    /**
     * Dates pass through Tools.setDateFromLong. Profile and theme are rebuilt as local objects, so
     * the nested Profile constructor also converts that profile's pictures.
     */
    public ClientInfo(RmpProtobuf.ClientInfo ci) {
        this.username = ci.getUsername();
        this.latestMyPicsCommentDate = Tools.setDateFromLong(ci.getLatestMyPicsCommentDate());
        this.latestChatCommentDate = Tools.setDateFromLong(ci.getLatestChatCommentDate());
        this.latestMyRatingsDate = Tools.setDateFromLong(ci.getLatestMyRatingsDate());
        // valueOf throws IllegalArgumentException when the message carries an action name that
        // Action does not declare.
        this.action = Action.valueOf(ci.getAction().toString());
        this.profile = new Profile(ci.getProfile());
        this.latestVersion = ci.getLatestVersion();
        this.latestChatMessageDate = Tools.setDateFromLong(ci.getLatestChatMessageDate());
        this.theme = new Theme(ci.getTheme());
        this.canSendImages = ci.getCanSendImages();
    }

    public String getUsername() {
        return username;
    }

    public Date getLatestMyPicsCommentDate() {
        return latestMyPicsCommentDate;
    }

    public Date getLatestChatCommentDate() {
        return latestChatCommentDate;
    }

    public Date getLatestMyRatingsDate() {
        return latestMyRatingsDate;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    public Profile getProfile() {
        return profile;
    }

    public Action getAction() {
        return action;
    }

    public Date getLatestChatMessageDate() {
        return latestChatMessageDate;
    }

    /**
     * Resets the action to NONE, so getAction returns NONE from then on for this instance.
     */
    public void clearAction() {
        this.action = Action.NONE;
    }

    public Theme getTheme() {
        return theme;
    }

    public boolean isCanSendImages() {
        return canSendImages;
    }
}
