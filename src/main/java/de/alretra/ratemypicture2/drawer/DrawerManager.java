/*
 * Builds the fixed list of navigation drawer entries for MainActivity and its adapter, and keeps
 * references to the profile, chat and community chat entries so their badges can be updated later.
 * initializeDrawer must run before any update or getter, because the entry fields and the adapter
 * stay null until then. Each update method asks LatestItemTracker, backed by the activity's
 * private preferences, whether newer content exists, sets the matching badge, and returns true
 * only when that badge was newly shown.
 */
package de.alretra.ratemypicture2.drawer;

import android.content.Context;
import android.content.SharedPreferences;

import de.alretra.ratemypicture2.ChatOverviewFragment;
import de.alretra.ratemypicture2.MainActivity;
import de.alretra.ratemypicture2.MyProfileFragment;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.RatingFragment;
import de.alretra.ratemypicture2.ThemeFragment;
import de.alretra.ratemypicture2.TopListFragment;
import de.alretra.ratemypicture2.VersusFragment;
import de.alretra.ratemypicture2.WhatsNewFragment;
import de.alretra.ratemypicture2.utils.LatestItemTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrawerManager {
	/**
	 * Key handed to LatestItemTracker for the comment state of the user's own pictures.
	 */
	public static final String MY_PICTURES_ID = "di_mypictures";
	/**
	 * Key handed to LatestItemTracker for the chat message state.
	 */
	public static final String CHATS_ID = "di_chats";

	private MainActivity activity;

	private List<DrawerItem> drawerItems;
	private DrawerAdapter drawerAdapter;

	private SharedPreferences sharedPrefs;

	private DrawerItem myProfileItem;
	private DrawerItem communityChatItem;
	private DrawerItem chatItem;

	/**
	 * Konstruiert einen DrawerManager für eine gegebene Activity
	 * 
	 * @param activity
	 *            die zugehörige Activity
	 */
	public DrawerManager(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Initialisiert die statischen Drawer-Items und merkt deren Inhalte oder
	 * Referenzen für spätere Update-Aufrufe.
	 */
	public void initializeDrawer() {

		// DrawerAdapter's selected index refers to positions in this list, so the order matters;
		// the separator takes index 4, with the profile entry at 5.
		drawerItems = new ArrayList<DrawerItem>();
		drawerItems.add(new FragmentDrawerItem(R.string.title_rate,
				R.drawable.ic_drawer_rate, RatingFragment.class));
		drawerItems.add(new FragmentDrawerItem(R.string.title_versus,
				R.drawable.ic_drawer_versus, VersusFragment.class));
		drawerItems.add(new FragmentDrawerItem(R.string.title_toplist,
				R.drawable.ic_drawer_top, TopListFragment.class));
		drawerItems.add(new FragmentDrawerItem(R.string.title_theme,
				R.drawable.ic_drawer_themeweek, ThemeFragment.class));

		drawerItems.add(new DrawerSeparator());

		myProfileItem = new FragmentDrawerItem(R.string.title_my_profile,
				R.drawable.ic_drawer_profile, MyProfileFragment.class);
		// The profile entry carries two badges: COMMENT from updateMyPicturesState and RATING from
		// updateMyRatingsState.
		drawerItems.add(myProfileItem);

		chatItem = new FragmentDrawerItem(R.string.title_chats,
				R.drawable.ic_drawer_chats, ChatOverviewFragment.class);
		drawerItems.add(chatItem);

		communityChatItem = new OtherDrawerItem(R.string.title_public_chat,
				R.drawable.ic_drawer_community,
				OtherDrawerItem.DrawerType.DRAWER_PUBLIC_CHAT);
		drawerItems.add(communityChatItem);

		drawerItems.add(new FragmentDrawerItem(R.string.title_whats_new,
				R.drawable.ic_drawer_whatsnew, WhatsNewFragment.class));

		// The adapter receives this same list object, so badge changes on these entries show up
		// the next time the adapter builds their rows.
		drawerAdapter = new DrawerAdapter(activity, drawerItems);

	}

	/**
	 * For example, if the tracker reports new comments and the badge was already shown, this
	 * returns false; it returns true only on the first show.
	 */
	public boolean updateMyPicturesState(Date latestDate) {
		openSharedPreferences();
		return myProfileItem.setNotify(DrawerItem.NotifyType.COMMENT,
				LatestItemTracker.hasNewComments(sharedPrefs, MY_PICTURES_ID,
						latestDate));
	}

	public boolean updateAboutState(int latestVersion) {

		return true;
	}

	public boolean updateMyRatingsState(Date latestDate) {
		openSharedPreferences();
		return myProfileItem.setNotify(DrawerItem.NotifyType.RATING,
				LatestItemTracker.hasNewRatings(sharedPrefs, latestDate));
	}

	public boolean updateCommunityChatState(Date latestDate) {
		openSharedPreferences();
		boolean newMessages = LatestItemTracker.hasNewComments(sharedPrefs,
				"ZKdqrJyf", latestDate);
		return communityChatItem.setNotify(DrawerItem.NotifyType.COMMENT,
				newMessages);
	}

	public boolean updateChatState(Date latestDate) {
		openSharedPreferences();
		return chatItem.setNotify(DrawerItem.NotifyType.COMMENT,
				LatestItemTracker.hasNewChatMessages(sharedPrefs, CHATS_ID,
						latestDate));
	}

	/**
	 * The preferences are opened once and cached for every later update.
	 */
	private void openSharedPreferences() {
		if (sharedPrefs == null) {
			sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE);
		}
	}

	/**
	 * Clears every badge on the profile entry, the rating badge as well as the comment badge; it
	 * does nothing before initializeDrawer.
	 */
	public void setSeenMyPictures() {
		if (myProfileItem != null) {
			myProfileItem.removeAllNotifies();
		}
	}

	/**
	 * Clears all badges on the chat entry; it does nothing before initializeDrawer.
	 */
	public void setSeenChat() {
		if (chatItem != null) {
			chatItem.removeAllNotifies();
		}
	}

	public List<DrawerItem> getDrawerItems() {
		return drawerItems;
	}

	public DrawerAdapter getDrawerAdapter() {
		return drawerAdapter;
	}

}
