/*
 * Represents a user's profile, built either from a protobuf Profile message or from just a name
 * and gender. The message constructor converts the embedded pictures through
 * Picture.getPictureList, and each Picture converts its own embedded profile, so conversion
 * follows the message nesting. Rating counts and points are kept per gender, and averages are
 * derived from them on demand. Follow status and picture count are the only fields changed after
 * construction.
 */
package de.alretra.ratemypicture2.container;

import de.alretra.ratemypicture2.protobuf.RmpProtobuf;
import de.alretra.ratemypicture2.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Profile extends ListItem {

    private static final long serialVersionUID = 4457035166193845493L;

    public enum FollowStatus {NOT_FOLLOWING, FOLLOWING}

    public enum VerificationStatus {UNVERIFIED, PENDING, DENIED, VERIFIED}

    private String username;

    /**
     * Filled only by the message constructor. The getter returns this same list, so changes made
     * by callers show up here.
     */
    private List<Picture> pictures = new ArrayList<>();

    private int ratingCountMale;
    private int ratingCountFemale;
    private int ratingPointsMale;
    private int ratingPointsFemale;
    private int activity;
    private boolean activityBonus;
    private String profilePictureId;
    private Picture.Gender gender;
    private String location;
    /**
     * The ten zeros remain only for profiles made from a name and gender; the message constructor
     * clears them and copies the message's distribution.
     */
    private ArrayList<Integer> ratingDistribution = new ArrayList<>(Arrays.asList(0,0,0,0,0,0,0,0,0,0));
    private int picCount;
    private FollowStatus followStatus;
    private Date lastSeen;
    private VerificationStatus verificationStatus;
    private int followedCount;
    private int followingCount;
    private ArrayList<Integer> badges = new ArrayList<>();
    private Date dateAdded;
    private int versusCount;
    private int versusCountMale;
    private int versusCountFemale;

    public Profile(RmpProtobuf.Profile profile) {
        this.username = profile.getUsername();
        this.id = profile.getDeviceId();
        this.ratingCountMale = profile.getRatingCountMale();
        this.ratingCountFemale = profile.getRatingCountFemale();
        this.ratingPointsMale = profile.getRatingPointsMale();
        this.ratingPointsFemale = profile.getRatingPointsFemale();
        this.activity = profile.getActivity();
        this.activityBonus = profile.getActivityBonus();
        // Each picture message becomes a Picture, which decodes its bitmap and builds its own
        // nested Profile.
        this.pictures.addAll(Picture.getPictureList(profile.getPictureList()));
        this.profilePictureId = profile.getProfilePictureId();
        this.gender = Picture.Gender.valueOf(profile.getGender().toString());
        this.location = profile.getLocation();
        this.picCount = profile.getPicCount();
        this.followStatus = FollowStatus.valueOf(profile.getFollowStatus().toString());
        this.lastSeen = Tools.setDateFromLong(profile.getLastSeenDate());
        this.dateAdded = Tools.setDateFromLong(profile.getDateAdded());
        this.followedCount = profile.getFollowedCount();
        this.followingCount = profile.getFollowingCount();
        this.verificationStatus = VerificationStatus.valueOf(profile.getVerificationStatus().toString());
        this.ratingDistribution.clear();
        this.ratingDistribution.addAll(profile.getRatingDistributionList());
        this.badges.addAll(profile.getBadgesList());
        this.versusCount = profile.getVersusCount();
        this.versusCountMale = profile.getVersusCountMale();
        this.versusCountFemale = profile.getVersusCountFemale();
    }

    /**
     * Only name and gender are set. Counts stay 0, statuses and dates stay null, the picture list
     * is empty and the rating distribution keeps its ten zeros.
     */
    public Profile(String username, Picture.Gender gender) {
        this.username = username;
        this.gender = gender;
    }

    public static List<Profile> getProfileList(List<RmpProtobuf.Profile> profiles) {
        List<Profile> result = new ArrayList<>();
        for (RmpProtobuf.Profile profile : profiles) {
            result.add(new Profile(profile));
        }
        return result;
    }


    /**
     * Male points over male count, rounded to two decimals. For example, 17 over 3 gives 5.666…,
     * 566.67 rounds to 567, and the result is 5.67. No male ratings gives 0.0.
     */
    public float getAverageRatingMale() {
        return getRatingCountMale() == 0 ? 0.0f : (float) Math.round((float) getRatingPointsMale() / getRatingCountMale() * 100.0f) / 100.0f;
    }

    public float getAverageRatingFemale() {
        return getRatingCountFemale() == 0 ? 0.0f : (float) Math.round((float) getRatingPointsFemale() / getRatingCountFemale() * 100.0f) / 100.0f;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public String getUsername() {
        return username;
    }

    public int getRatingCountMale() {
        return ratingCountMale;
    }

    public int getRatingCountFemale() {
        return ratingCountFemale;
    }

    public int getRatingPointsMale() {
        return ratingPointsMale;
    }

    public int getRatingPointsFemale() {
        return ratingPointsFemale;
    }

    public int getActivity() {
        return activity;
    }

    public boolean isActivityBonus() {
        return activityBonus;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public String getProfilePictureId() {
        return profilePictureId;
    }

    public Picture.Gender getGender() {
        return gender;
    }

    public String getLocation() {
        return location;
    }

    public int getPicCount() {
        return picCount;
    }

    /**
     * Decrements without a floor, so calling it at 0 gives -1.
     */
    public void decPicCount() {
        picCount--;
    }

    public FollowStatus getFollowStatus() {
        return followStatus;
    }

    public void setFollowStatus(FollowStatus followStatus) {
        this.followStatus = followStatus;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public VerificationStatus getVerificationStatus() {
        return verificationStatus;
    }

    public ArrayList<Integer> getRatingDistribution() {
        return ratingDistribution;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public int getFollowedCount() {
        return followedCount;
    }

    public ArrayList<Integer> getBadges() {
        return badges;
    }

    /**
     * Folds each char of id into a value from 0 to 99, starting from 7: result = (result*31 +
     * char%100) % 100. For id "ab": (7*31+97)%100 = 14, then (14*31+98)%100 = 32. An empty id
     * returns 7; a null id throws NullPointerException.
     */
    public int getVerificationCode() {
        int result = 7;
        for (int i = 0; i < id.length(); i++) {
            result = (result * 31 + id.charAt(i) % 100) % 100;
        }
        return result % 100;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public int getRatingCountTotal() {
        return ratingCountFemale + ratingCountMale;
    }

    /**
     * Combines both genders without the two-decimal rounding used by the per-gender averages: 23
     * points over 3 ratings gives about 7.6667. No ratings gives 0.0.
     */
    public float getAverageRatingTotal() {
        int ratingCt = ratingCountFemale + ratingCountMale;
        return (ratingCt == 0 ? 0.0f : (ratingPointsFemale + ratingPointsMale) / (float) ratingCt);
    }

    public int getVersusCount() {
        return versusCount;
    }

    public int getVersusCountMale() {
        return versusCountMale;
    }

    public int getVersusCountFemale() {
        return versusCountFemale;
    }
}
