/*
 * Converts protobuf rating messages into Rating items holding who rated which picture, the score
 * and the date; the static helper maps a list element by element and keeps its order.
 */
package de.alretra.ratemypicture2.container;

import de.alretra.ratemypicture2.protobuf.RmpProtobuf;
import de.alretra.ratemypicture2.utils.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Rating extends ListItem {

    private static final long serialVersionUID = -323440383781380175L;

    private String username;
    private String deviceId;
    private String pictureId;
    private int rating;
    private Date date;

    public static List<Rating> getRatingList(List<RmpProtobuf.Rating> ratings) {
        List<Rating> result = new ArrayList<>();
        for (RmpProtobuf.Rating r : ratings) {
            result.add(new Rating(r));
        }
        return result;
    }

    public Rating(RmpProtobuf.Rating rating) {
        this.username = rating.getUsername();
        this.deviceId = rating.getDeviceId();
        this.pictureId = rating.getPictureId();
        this.rating = rating.getRating();
        this.date = Tools.setDateFromLong(rating.getDate());
    }

    /**
     * Substitutes "?" when username is null, so callers always get a non-null string.
     */
    public String getUsername() {
        return (username == null ? "?" : username);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Date getDate() {
        return date;
    }

    public int getRating() {
        return rating;
    }

    public String getPictureId() {
        return pictureId;
    }
}
