/*
 * Converts a protobuf picture message into a Picture holding the decoded bitmap, rating and versus
 * statistics split by gender, and an embedded Profile. Averages are computed on demand from the
 * stored points and counts. The constructor runs once per message through getPictureList, and
 * afterwards only the favorite flag can change. A static helper goes the other way, compressing a
 * bitmap into Base64 text.
 */
package de.alretra.ratemypicture2.container;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import de.alretra.ratemypicture2.protobuf.RmpProtobuf;
import de.alretra.ratemypicture2.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Picture extends ListItem {

    private static final long serialVersionUID = 2214433607530038888L;

    public enum Source {UNKNOWN, CAMERA, GALLERY}

    public enum Status {OK, WAITING_FOR_REVIEW, BLOCKED, DELETED}

    public enum Gender {MALE, FEMALE, UNDEFINED};

    private Gender gender = Gender.UNDEFINED;
    private Status status;
    private boolean favorite;
    private Bitmap picture;
    private Date creationDate;
    private String username = "";
    private String deviceId = "";
    /**
     * Starts as ten zeros, but the message constructor clears it and copies the message's
     * distribution. After construction it holds exactly what the message sent, which may be fewer
     * or more than ten entries.
     */
    private ArrayList<Integer> ratingData = new ArrayList<>(Arrays.asList(0,0,0,0,0,0,0,0,0,0));
    private int ratingCount;
    private int ratingPoints;
    private float betterThan;
    private int commentCount;
    private int favoriteCount;
    private Date latestCommentDate;
    private int ratingCountMale;
    private int ratingPointsMale;
    private int ratingCountFemale;
    private int ratingPointsFemale;
    private int profilePictureCount;
    private Date onlineSince;
    private Profile profile;
    private int versusCountMale;
    private int versusPointsMale;
    private int versusCountFemale;
    private int versusPointsFemale;
    private int versusCount;
    private int versusPoints;
    private Theme theme;
    private float aspectratio;

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public Picture(RmpProtobuf.Picture picture) {
        this.id = picture.getId();
        this.deviceId = picture.getDeviceId();
        this.username = picture.getUsername();
        this.gender = Gender.valueOf(picture.getGender().toString());
        this.status = Status.valueOf(picture.getStatus().toString());
        this.ratingCount = picture.getRatingCount();
        this.ratingPoints = picture.getRatingPoints();
        // Scales the integer from the message down by 1000, e.g. 875 becomes 0.875.
        this.betterThan = (float) picture.getBetterThan() / 1000.0f;
        this.commentCount = picture.getCommentCount();
        this.favoriteCount = picture.getFavoriteCount();
        // The clear must come first, or the ten initial zeros would stay ahead of the received
        // values.
        this.ratingData.clear();
        this.ratingData.addAll(picture.getRatingDistributionList());
        // Decoded eagerly, so each Picture holds its bitmap in memory from construction on.
        setPicture(picture.getPicture().toByteArray());
        this.latestCommentDate = Tools.setDateFromLong(picture.getLatestCommentDate());
        this.ratingCountMale = picture.getRatingCountMale();
        this.ratingPointsMale = picture.getRatingPointsMale();
        this.ratingCountFemale = picture.getRatingCountFemale();
        this.ratingPointsFemale = picture.getRatingPointsFemale();
        this.profilePictureCount = picture.getProfilePictureCount();
        this.onlineSince = Tools.setDateFromLong(picture.getOnlineSince());
        // The nested Profile constructor in turn converts that profile's picture list, so nested
        // messages are converted in full.
        this.profile = new Profile(picture.getProfile());
        this.versusCountMale = picture.getVersusCountMale();
        this.versusPointsMale = picture.getVersusPointsMale();
        this.versusCountFemale = picture.getVersusCountFemale();
        this.versusPointsFemale = picture.getVersusPointsFemale();
        this.versusCount = picture.getVersusCount();
        this.versusPoints = picture.getVersusPoints();
        // Theme stays null when the message has no theme, so callers of getTheme must handle null.
        if (picture.hasTheme()) {
            this.theme = new Theme(picture.getTheme());
        }
        this.aspectratio = picture.getAspectratio();
    }

    public static List<Picture> getPictureList(List<RmpProtobuf.Picture> pictures) {
        List<Picture> result = new ArrayList<>();
        for (RmpProtobuf.Picture p : pictures) {
            result.add(new Picture(p));
        }
        return result;
    }

    /**
     * Divides points by count and rounds to two decimals by multiplying, rounding and dividing.
     * For example, 23 points over 3 ratings gives 7.666…, 766.67 rounds to 767, and the result is
     * 7.67. Zero ratings gives 0.0.
     */
    public float getAverageRating() {
        return getRatingCount() == 0 ? 0.0f : (float) Math.round((float) getRatingPoints() / getRatingCount() * 100.0f) / 100.0f;
    }

    public float getAverageRatingMale() {
        return getRatingCountMale() == 0 ? 0.0f : (float) Math.round((float) getRatingPointsMale() / getRatingCountMale() * 100.0f) / 100.0f;
    }

    public float getAverageRatingFemale() {
        return getRatingCountFemale() == 0 ? 0.0f : (float) Math.round((float) getRatingPointsFemale() / getRatingCountFemale() * 100.0f) / 100.0f;
    }

    /**
     * favorite is not taken from the message; it stays false until this setter is called.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * decodeByteArray returns null when the bytes are not a decodable image, including an empty
     * array, so getPicture may return null.
     */
    private void setPicture(byte[] picture) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        this.picture = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
    }

    public Bitmap getPicture() {
        return picture;
    }

    public int getRatingPoints() {
        return ratingPoints;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Gender getGender() {
        return gender;
    }

    public float getBetterThan() {
        return betterThan;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public Date getLatestCommentDate() {
        return latestCommentDate;
    }

    public Status getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public ArrayList<Integer> getRatingData() {
        return ratingData;
    }

    public int getProfilePictureCount() {
        return profilePictureCount;
    }

    /**
     * Compresses as JPEG at quality 80 and encodes with DEFAULT flags, which wrap the text with
     * line breaks. Each call compresses the bitmap again.
     */
    public static String getPictureBase64(Bitmap picture) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }

    public int getRatingPointsMale() {
        return ratingPointsMale;
    }

    public int getRatingCountMale() {
        return ratingCountMale;
    }

    public int getRatingPointsFemale() {
        return ratingPointsFemale;
    }

    public int getRatingCountFemale() {
        return ratingCountFemale;
    }

    public Date getOnlineSince() {
        return onlineSince;
    }

    public Profile getProfile() {
        return profile;
    }

    public int getVersusCountMale() {
        return versusCountMale;
    }

    public int getVersusPointsMale() {
        return versusPointsMale;
    }

    public int getVersusCountFemale() {
        return versusCountFemale;
    }

    public int getVersusPointsFemale() {
        return versusPointsFemale;
    }

    public int getVersusCount() {
        return versusCount;
    }

    public int getVersusPoints() {
        return versusPoints;
    }

    /**
     * Returns -1 instead of dividing when there are no versus results; otherwise, for example, 3
     * points over 4 gives 0.75.
     */
    public float getVersusAverage() {
        return (versusCount == 0 ? -1 : (float) versusPoints / versusCount);
    }

    /**
     * Projects the average as if one more result were counted: with 3 points over 4, a win gives
     * 4/5 = 0.8 and a loss gives 3/5 = 0.6. Unlike getVersusAverage it needs no zero check, since
     * the divisor is at least 1 for non-negative counts.
     */
    public float getVersusAverageWithVote(boolean winner) {
        int increase = winner ? 1 : 0;
        return (float) (versusPoints + increase) / (versusCount + 1);
    }

    public Theme getTheme() {
        return theme;
    }

    public float getAspectratio() {
        return aspectratio;
    }
}
