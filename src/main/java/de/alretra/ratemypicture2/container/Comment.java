/*
 * Converts protobuf comment messages into Comment objects, filling the fields inherited from
 * AbstractMessage plus comment counts and an owner flag. A factory also creates placeholder
 * comments with SKIPPED status through the protected no-argument constructor. Equality and hashing
 * depend on id alone.
 */
package de.alretra.ratemypicture2.container;

import de.alretra.ratemypicture2.protobuf.RmpProtobuf;
import de.alretra.ratemypicture2.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class Comment extends AbstractMessage {

    private static final long serialVersionUID = 3903746849474387883L;

    private boolean ownerComment;
    private int deviceCommentCount;
    private int subsequentCommentCount;

    public static List<Comment> getCommentList(List<RmpProtobuf.Comment> comments) {
        List<Comment> result = new ArrayList<>();
        for (RmpProtobuf.Comment comment : comments) {
            result.add(new Comment(comment));
        }
        return result;
    }

    public Comment(RmpProtobuf.Comment comment) {
        super();
        this.id = comment.getId();
        this.itemId = comment.getPictureId();
        this.deviceId = comment.getDeviceId();
        this.username = comment.getUsername();
        this.text = comment.getText();
        this.color = comment.getColor();
        this.status = Status.valueOf(comment.getStatus().toString());
        this.profilePicture = comment.getAuthorPictureId();
        this.ownerComment = comment.getOwnerComment();
        this.own = comment.getOwnComment();
        this.deviceCommentCount = comment.getDeviceCommentCount();
        this.subsequentCommentCount = comment.getSubsequentCommentCount();
        this.date = Tools.setDateFromLong(comment.getDate());
        this.verifiedDevice = comment.getVerifiedDevice();
        // True only for texts of one or two UTF-16 chars whose first code point is above 255. A
        // single emoji stored as a surrogate pair counts, while "é" (233) or "ab" (97 first) does
        // not; empty text gives false.
        this.isOnlyEmoji = ((text.length() == 1 || text.length() == 2) && Character.codePointAt(text, 0) > 255);

    }

    /**
     * Only status is set; every other field keeps its default value.
     */
    public static Comment createSkippedComment() {
        Comment comment = new Comment();
        comment.setStatus(Status.SKIPPED);
        return comment;
    }

    protected Comment() {
    }

    public boolean isOwnerComment() {
        return ownerComment;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getDeviceCommentCount() {
        return deviceCommentCount;
    }


    public int getSubsequentCommentCount() {
        return subsequentCommentCount;
    }

    /**
     * Matches any AbstractMessage with an equal non-null id; two distinct objects with null ids
     * are never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractMessage)) return false;

        AbstractMessage comment = (AbstractMessage) o;

        return id != null && id.equals(comment.id);
    }

    /**
     * Uses only id, matching equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        int result;
        result = (id != null ? id.hashCode() : 0);

        return result;
    }


}
