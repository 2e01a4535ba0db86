/*
 * Hosts one content frame whose fragment is picked from the navigation drawer, the drawer header,
 * a page extra in an intent, saved state, or the start-page preference. Main-level navigation
 * empties the fragment back stack and replaces the content, while detail navigation adds a
 * fragment on top with a back-stack entry, and back-stack changes drive the title and analytics
 * screen name. While resumed, it listens for push broadcasts and asks a web service for client
 * info, repeating every five minutes. Each answer is cached and fed into the drawer's notification
 * markers and the header. The banner slot shows Amazon ads and switches to AdMob after an Amazon
 * load fails.
 */
package de.alretra.ratemypicture2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.drawer.DrawerItem;
import de.alretra.ratemypicture2.drawer.DrawerManager;
import de.alretra.ratemypicture2.drawer.FragmentDrawerItem;
import de.alretra.ratemypicture2.drawer.OtherDrawerItem;
import de.alretra.ratemypicture2.gcm.BaseBroadcastReceiver;
import de.alretra.ratemypicture2.gcm.GcmBroadcastReceiver;
import de.alretra.ratemypicture2.gcm.GcmHelper;
import de.alretra.ratemypicture2.utils.Constants;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.utils.OnSwipeTouchListener;
import de.alretra.ratemypicture2.utils.Reservoir;
import de.alretra.ratemypicture2.views.HeaderDrawerItem;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.impl.UpdateClientInfoRequest;

import org.acra.ACRA;

public class MainActivity extends AppCompatActivity {

    /**
     * Intent extra read by showContentFromIntent: the values 1, 2 and 3 below open my pictures,
     * the chat overview or the welcome page; a missing extra reads as 0 and opens nothing.
     */
    public static final String INTENT_KEY_PAGE="page";
    public static final int INTENT_VALUE_PAGE_MYPICS = 1;
    public static final int INTENT_VALUE_PAGE_CHATS = 2;
    public static final int INTENT_VALUE_PAGE_WELCOME = 3;

    /**
     * Reservoir key for the last client info from the web service; written on each successful
     * update and read back in onCreate.
     */
    public static final String STATE_CLIENT_INFO = "client_info";

    private GcmHelper gcmHelper;

    /**
     * Created with the no-argument constructor while the activity is built, so it is tied to the
     * main thread's looper and the scheduled refresh runs there.
     */
    private final Handler refreshHandler = new Handler();
    /**
     * The single pending scheduled refresh, or null; kept so stopRefreshSchedule can remove
     * exactly this runnable.
     */
    private Runnable refreshRunnable;

    private UpdateBroadcastReceiver broadcastReceiver;

    private OnSwipeTouchListener mOnSwipeTouchListener;
    private FrameLayout mContent;
    private int drawerNavigationCount;
    private HeaderDrawerItem headerDrawerItem;
    private ClientInfo clientInfo;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private FrameLayout adFrame;
    private com.google.android.gms.ads.AdView mAdView;
    private com.amazon.device.ads.AdLayout amazonAdView;
    /**
     * Set when a back press at the root opens the drawer, so the next back press takes the default
     * path; every drawer, header or search navigation clears it again.
     */
    private boolean closeOnNextBackNav;
    private DrawerManager drawerManager;
    private ImageButton toolbarNotification;
    /**
     * Time in milliseconds of the last Amazon ad load; it starts at 0, so the first
     * refreshAmazonAds call always loads.
     */
    private long lastAdRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        toolbarNotification=(ImageButton) findViewById(R.id.toolbar_notification);
        // The toolbar marker starts hidden; only updateDrawerNotifies shows it, and opening or
        // closing the drawer hides it.
        hideToolbarNotify();
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContent = (FrameLayout) findViewById(R.id.content);

        findViewById(R.id.drawer_toolbar_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigating away counts as leaving the root, so a later back press must open the
                // drawer again instead of leaving the activity.
                closeOnNextBackNav = false;
                Fragment fragment = new UserSearchFragment();
                // Navigates at once, unlike the header click handler, which delays the transaction
                // by 250 ms.
                navigateToMainFragment(fragment);
                mDrawerLayout.closeDrawers();
            }
        });

        headerDrawerItem = (HeaderDrawerItem) findViewById(R.id.drawer_header);
        drawerManager = new DrawerManager(this);

        // Must run before the content choice below, because showFrontPage checks rows of
        // mDrawerList, which is only assigned in initializeDrawer.
        initializeDrawer();
        // Priority order: the saved fragment, then an intent page, then the configured start
        // page. The intent is kept across a recreation, so its page only opens on a fresh start.
        // A first-time user is sent to login and onCreate returns early. Nothing below runs,
        // and showLogin has already finished the activity.
        if (savedInstanceState == null && showContentFromIntent(getIntent())) {
            // check if we have contents to show.
            getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("App")
                            .setAction("Creation")
                            .setLabel("Show Intent")
                            .setValue(1)
                            .build()
            );
            MyLog.d("OnCreate: showing content from intent");
        } else if (savedInstanceState != null) {
            // no content in intent: restore saved instance state
            getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("App")
                            .setAction("Creation")
                            .setLabel("Restore Saved Instance")
                            .setValue(1)
                            .build()
            );
            MyLog.d("OnCreate: restoring fragment from saved instance");
            // The fragment saved in onSaveInstanceState under the same key; it goes through
            // navigateToMainFragment, so it replaces whatever is in the content frame.
            Fragment savedFragment = getSupportFragmentManager().getFragment(savedInstanceState, "currentFragment");
            navigateToMainFragment(savedFragment);
        } else {
            // show default contents
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing preference counts as a first start, because the default is true.
            if (sp.getBoolean("first_time", true)) {
                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("App")
                                .setAction("Creation")
                                .setLabel("First Time")
                                .setValue(1)
                                .build()
                );
                // Passes true, so the login screen may be skipped; the error path in
                // updateClientInfo passes false.
                showLogin(true);
                return;
            } else {
                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("App")
                                .setAction("Creation")
                                .setLabel("Default")
                                .setValue(1)
                                .build()
                );
                showFrontPage();
            }
        }
        // Made before the cached client info is applied: its action may ask for a new registration.
        gcmHelper = new GcmHelper(this);
        try {
            // Reads the cached client info so the drawer and header show data before the web
            // service answers in onResume; on a read failure the activity goes on with no client
            // info.
            ClientInfo clientInfo = Reservoir.get(STATE_CLIENT_INFO, ClientInfo.class);
            if (clientInfo != null) {
                setClientInfo(clientInfo);
            }
        } catch (Exception e) {
            MyLog.w("Restring clientInfo failed: " + e.getMessage());
            e.printStackTrace();
        }
        // Swipe right closes the keyboard and opens the drawer; swipe left does nothing.
        mOnSwipeTouchListener = new OnSwipeTouchListener(this, false) {

            @Override
            public void onSwipeRight() {
                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("UI")
                                .setAction("Drawer")
                                .setLabel("Swipe Right")
                                .setValue(1)
                                .build()
                );
                closeKeyboard();
                mDrawerLayout.openDrawer(Gravity.START);
            }

            @Override
            public void onSwipeLeft() {
            }
        };
        // The same listener's gesture detector is also fed from dispatchTouchEvent, so swipes are
        // seen even when a child view would take the touch.
        mContent.setOnTouchListener(mOnSwipeTouchListener);
        adFrame = (FrameLayout) findViewById(R.id.adView);
        initAds();
        gcmHelper.register();
        // Only created here; it is registered in onResume and unregistered in onPause, so push
        // messages reach it only while the activity is in the foreground.
        broadcastReceiver = new UpdateBroadcastReceiver();
        toolbarNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        // Fires only when the back stack changes, when a detail fragment is pushed or popped. A
        // replace from navigateToMainFragment adds no entry, so it does not fire this listener.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                MyLog.d("backStackeChange");
                updateTitle();
            }
        });
    }

    /**
     * Ads always start with Amazon; AdMob is built only from the Amazon failure callback.
     */
    private void initAds() {
        initAmazonAds();
    }

    /**
     * Builds a fresh AdMob banner and puts it in place of whatever adFrame held.
     */
    private void initAdMob() {
        MyLog.d("Initialzing AdMob ads");
        mAdView = new com.google.android.gms.ads.AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        adFrame.removeAllViews();
        adFrame.addView(mAdView);
        AdRequest request = buildAdMobRequest();
        mAdView.loadAd(request);
    }

    /**
     * Any stored preference value other than the two gender names, including the empty default,
     * takes the last branch.
     */
    private AdRequest buildAdMobRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String gender = sp.getString("prefs_gender_new", "");
        if (gender.equals(Picture.Gender.MALE.name())) {
            builder.setGender(2);
        } else if (gender.equals(Picture.Gender.FEMALE.name())) {
            builder.setGender(1);
        } else {
            builder.setGender(0);
        }
        return builder.build();
    }

    private void initAmazonAds() {
        MyLog.d("Initialzing Amazon ads");
        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        AdRegistration.enableLogging(true);
        amazonAdView = new com.amazon.device.ads.AdLayout(this, com.amazon.device.ads.AdSize.SIZE_320x50);
        // Only a failed load does anything: the other callbacks return at once.
        amazonAdView.setListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                return;
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                // fall back to AdMob
                MyLog.d("Amazon: onAdFailedToLoad");
                // runOnUiThread makes sure the ad views are destroyed and replaced on the main
                // thread, whichever thread the callback comes on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Destroys both banners and sets both fields to null first. From then on
                        // refreshAmazonAds does nothing, because amazonAdView stays null for the
                        // rest of this activity.
                        resetAds();
                        initAdMob();
                    }
                });
            }

            @Override
            public void onAdExpanded(Ad ad) {
                return;
            }

            @Override
            public void onAdCollapsed(Ad ad) {
                return;
            }

            @Override
            public void onAdDismissed(Ad ad) {
                return;
            }
        });
        adFrame.removeAllViews();
        adFrame.addView(amazonAdView);
        refreshAmazonAds();
    }

    private void refreshAmazonAds() {
        MyLog.d("Ad-Refresh....");
        if (amazonAdView != null) {
            // Loads at most once per 30 seconds. Example: after a load at 100000 ms, a call at
            // 130000 is skipped (100000 is not below 100000), and a call at 131000 loads.
            if (lastAdRefresh < (System.currentTimeMillis() - 30000)) {
                // The time is stored before the load starts, so a load that fails still counts
                // toward the 30-second limit.
                lastAdRefresh = System.currentTimeMillis();
                MyLog.d("REFRESH!!");
                AdTargetingOptions options = new AdTargetingOptions();
                amazonAdView.loadAd(options);
            }
        }
    }

    private void resetAds() {
        MyLog.d("Resettings ads");
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        if (amazonAdView != null) {
            amazonAdView.destroy();
            amazonAdView = null;
        }
    }


    /**
     * Connects the drawer list, the toggle, the header and the footer views to navigation;
     * drawerManager.initializeDrawer runs first so its adapter is ready to attach.
     */
    private void initializeDrawer() {
        drawerManager.initializeDrawer();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mDrawerList.setAdapter(drawerManager.getDrawerAdapter());
        // Row 0 is checked by default; showFrontPage later checks the row for the configured start
        // page.
        mDrawerList.setItemChecked(0, true);

        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Navigation starts first, then the adapter's own selection is set so the custom
                // highlight follows the tap.
                showContentFromDrawer(i);
                drawerManager.getDrawerAdapter().setSelectedItem(i);
            }
        });
        // Both callbacks hide the toolbar marker, so it disappears as soon as the user has moved
        // the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                hideToolbarNotify();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                hideToolbarNotify();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        headerDrawerItem.setOnItemClickListener(new HeaderDrawerItem.HeaderItemClickListener() {
            @Override
            public void onItemClick(int id) {
                // Header targets are not list rows, so after the delayed navigation the list
                // selection is cleared below. Each branch posts its transaction 250 ms ahead, and
                // closeDrawers below starts before it runs.
                closeOnNextBackNav = false;
                Fragment fragment;
                switch (id) {
                    case R.id.drawer_toolbar_search:
                        fragment = new UserSearchFragment();
                        navigateToMainFragmentDelayed(fragment);
                        break;
                    case R.id.drawer_toolbar_settings:
                        fragment = new SettingsFragment();
                        navigateToMainFragmentDelayed(fragment);
                        break;
                    // Any id other than the search and settings buttons opens the profile editor.
                    default:
                        fragment = new EditProfileFragment();
                        navigateToMainFragmentDelayed(fragment);
                        break;
                }
                clearDrawerSelection();
                mDrawerLayout.closeDrawers();
            }
        });
        View feedbackView = mDrawerLayout.findViewById(R.id.drawer_feedback);
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFeedbackFragment();
                clearDrawerSelection();
                mDrawerLayout.closeDrawers();
                closeOnNextBackNav = false;
            }
        });
        View aboutView = mDrawerLayout.findViewById(R.id.drawer_about);
        aboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new AboutFragment();
                navigateToMainFragment(fragment);
                clearDrawerSelection();
                mDrawerLayout.closeDrawers();
                closeOnNextBackNav = false;
            }
        });
    }

    /**
     * Maps the prefs_startpage value to a fragment and a drawer row; an unknown or missing value
     * opens the rating page at row 0. The row numbers are fixed positions in the drawer list.
     */
    private void showFrontPage() {
        Fragment fragment;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String startpage = prefs.getString("prefs_startpage", "RATE");
        switch (startpage) {
            case "PROFILE":
                fragment = new MyProfileFragment();
                navigateToMainFragment(fragment);
                mDrawerList.setItemChecked(5, true);
                break;
            case "COMMUNITY":
                fragment = createChatFragment();
                navigateToMainFragment(fragment);
                mDrawerList.setItemChecked(7, true);
                break;
            case "WHATSNEW":
                fragment = new WhatsNewFragment();
                navigateToMainFragment(fragment);
                mDrawerList.setItemChecked(8, true);
                break;
            case "VERSUS":
                fragment = new VersusFragment();
                navigateToMainFragment(fragment);
                mDrawerList.setItemChecked(1, true);
                break;
            default:
                fragment = new RatingFragment();
                navigateToMainFragment(fragment);
                mDrawerList.setItemChecked(0, true);
                break;
        }
        // Copies the ListView's checked row into the adapter's own selection so both show the same
        // row.
        drawerManager.getDrawerAdapter().setSelectedItem(mDrawerList.getCheckedItemPosition());
    }

    /**
     * Clears both selection states: the ListView checks row by row and the adapter's selection,
     * where -1 means none. The adapter is then notified so the highlight is redrawn.
     */
    private void clearDrawerSelection() {
        mDrawerList.clearChoices();
        drawerManager.getDrawerAdapter().setSelectedItem(-1);
        for (int i = 0; i < mDrawerList.getCount(); i++) {
            mDrawerList.setItemChecked(i, false);
        }
        drawerManager.getDrawerAdapter().notifyDataSetChanged();
    }

    /**
     * The position indexes drawerManager.getDrawerItems(), and the item's notifications are
     * cleared on each visit. Fragment items are built by reflection through a no-argument
     * constructor; if that fails, the error is only printed, no navigation happens, and the drawer
     * still closes. Of the other item types, only the public chat is handled.
     */
    private void showContentFromDrawer(int position) {
        closeOnNextBackNav = false;
        drawerNavigationCount++;
        DrawerItem item = drawerManager.getDrawerItems().get(position);
        item.removeAllNotifies();
        drawerManager.getDrawerAdapter().notifyDataSetChanged();
        if (item instanceof FragmentDrawerItem) {
            FragmentDrawerItem fragmentItem = (FragmentDrawerItem) item;
            try {
                Fragment fragment = fragmentItem.getFragmentClass().newInstance();
                navigateToMainFragmentDelayed(fragment);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (item instanceof OtherDrawerItem) {
            OtherDrawerItem otherItem = (OtherDrawerItem) item;
            switch (otherItem.getDrawerType()) {
                case DRAWER_PUBLIC_CHAT:
                    Fragment chatFragment = createChatFragment();
                    navigateToMainFragmentDelayed(chatFragment);
                    break;
            }
        }
        mDrawerLayout.closeDrawers();
    }

    /**
     * Each call posts on a new Handler on the calling thread. The runnable is not kept anywhere,
     * so a pending navigation cannot be cancelled.
     */
    public void navigateToMainFragmentDelayed(final Fragment fragment) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateToMainFragment(fragment);
            }
        }, 250);
    }

    /**
     * Adds the fragment on top, so the one below stays in place, and pushes a back-stack entry
     * named after its class; a back press pops it. commitAllowingStateLoss lets the transaction
     * run even after the state has been saved.
     */
    public void navigateToDetailFragment(Fragment fragment) {
        clearDrawerSelection();
        closeKeyboard();
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content, fragment);
        ft.addToBackStack(fragment.getClass().toString());
        ft.commitAllowingStateLoss();
        refreshAmazonAds();
    }



    public void navigateToMainFragment(Fragment fragment) {
        closeKeyboard();
        try {
            // A null name with the inclusive flag pops every entry. Running the pending
            // transactions at once lets the replace below act on the root fragment. Any exception
            // here is printed, and the replace still runs.
            this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            this.getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, fragment);
        ft.commitAllowingStateLoss();
        refreshAmazonAds();
    }

    public void showFeedbackFragment() {
        Fragment fragment = createFeedbackFragment();
        navigateToMainFragment(fragment);
    }

    /**
     * Both factory methods build a CommentsFragment with a fixed picture id and an empty device
     * id. The chat id must match the one the receiver checks in its comref case.
     */
    public Fragment createFeedbackFragment() {
        Fragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putString(CommentsFragment.EXTRA_PICTURE_ID, "ZKVsppag");
        args.putString(CommentsFragment.EXTRA_DEVICE_ID, "");
        fragment.setArguments(args);
        return fragment;
    }

    private Fragment createChatFragment() {
        Fragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putString(CommentsFragment.EXTRA_PICTURE_ID, "ZKdqrJyf");
        args.putString(CommentsFragment.EXTRA_DEVICE_ID, "");
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * At the root with the drawer closed, the first back press only opens the drawer and arms
     * closeOnNextBackNav. The second back press takes the default path. A pushed detail fragment
     * or an open drawer also takes the default path at once.
     */
    @Override
    public void onBackPressed() {
        // Runs on every back press, so the options menu is rebuilt for the fragment that ends up
        // showing.
        supportInvalidateOptionsMenu();
        if (closeOnNextBackNav) {
            super.onBackPressed();
        } else if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            super.onBackPressed();
        } else if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            super.onBackPressed();
        } else {
            closeOnNextBackNav = true;
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Takes the title from the fragment type. The EditProfileFragment check stands apart from the
     * chain above, so its getTitle is used last and wins. The title and a screen view are sent
     * only when the title changes, so two updates with the same title send one hit.
     */
    public void updateTitle() {
        Fragment fragment = getFragment();
        if (fragment == null) {
            MyLog.d("updateTitle: no fragment");
            Toast.makeText(this, "updateTitle: no fragment", Toast.LENGTH_LONG).show();
            return;
        }
        String title = null;
        if (fragment instanceof BaseFragment) {
            title = ((BaseFragment) fragment).getTitle();
        } else if (fragment instanceof SettingsFragment) {
            title = ((SettingsFragment) fragment).getTitle();
        }
        if (fragment instanceof EditProfileFragment) {
            title = ((EditProfileFragment) fragment).getTitle();
        }
        if (title == null) {
           MyLog.w("updateTitle: unknown fragment, " + fragment.getClass().toString());
            Toast.makeText(this, "updateTitle: unknown fragment, " + fragment.getClass().toString(), Toast.LENGTH_LONG).show();
            return;
        } else if (!getTitle().equals(title)) {
            setTitle(title);
            trackScreenName();
            MyLog.d("updateTitle: Title = " + title);
            return;
        }
    }

    /**
     * Chat messages and profile screens get fixed names; any other fragment is tracked under the
     * current title, so it must run after setTitle.
     */
    private void trackScreenName() {
        Fragment currentFragment = getFragment();
        String screenName;
        if (currentFragment instanceof ChatMessagesFragment) {
            screenName = "Chat Messages";
        } else if (currentFragment instanceof ProfileFragment) {
            screenName = "Profile";
        } else {
            screenName = getTitle().toString();
        }
        MyLog.i("Setting screen name: " + screenName);
        Tracker tracker = getAnalyticsTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * With detail fragments added on top, findFragmentById returns the one most recently added to
     * the content frame.
     */
    private Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void closeKeyboard() {
        InputMethodManager inputManager =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // With no focused view the token is null, so nothing is hidden.
        inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }



    /**
     * On success the client info is cached and applied; a cache write failure is reported to ACRA,
     * but the info is still applied. A login-required error finishes this activity and opens a
     * login screen that cannot be skipped. Each call replaces the pending refresh with one 300000
     * ms (5 minutes) away, so a push-triggered update also restarts the timer.
     */
    public void updateClientInfo() {
        UpdateClientInfoRequest ucr = new UpdateClientInfoRequest(this, new WebserviceListener<UpdateClientInfoRequest>() {
            @Override
            public void onWebserviceSuccess(UpdateClientInfoRequest response) {
                ClientInfo clientInfo =response.getResultClientInfo();
                if (clientInfo != null) {
                    try {
                        Reservoir.put(STATE_CLIENT_INFO, clientInfo);
                    } catch (Exception e) {
                        ACRA.getErrorReporter().handleException(e);
                    }
                    setClientInfo(clientInfo);
                }
            }

            @Override
            public void onWebserviceError(UpdateClientInfoRequest response, ErrorStatus status, Exception error) {
                if (status == ErrorStatus.LOGIN_REQUIRED) {
                    showLogin(false);
                }
            }
        });
        // gcmHelper is set in onCreate before the first onResume calls this, so it is not null
        // here.
        ucr.setGcmRegistrationId(gcmHelper.getRegistrationId());
        ucr.send();
        scheduleRefresh(5 * 60 * 1000);
    }


    /**
     * A REREGISTER_GCM action forces a new push registration and clears the action on this object;
     * other actions are ignored. The profile id becomes the global own device id, then the drawer
     * markers and header are refreshed.
     */
    private void setClientInfo(ClientInfo clientInfo) {
        switch (clientInfo.getAction()) {
            case REREGISTER_GCM:
                gcmHelper.forceRegister();
                 clientInfo.clearAction();
                break;
        }
        this.clientInfo = clientInfo;
        if (this.clientInfo != null && this.clientInfo.getProfile() != null) {
            Constants.ownDeviceId = this.clientInfo.getProfile().getId();
        }
        updateDrawerNotifies();
        headerDrawerItem.setClientInfo(this.clientInfo);
    }

    /**
     * Only the my-pictures and chat states can light the toolbar marker; the ratings, community
     * chat and about states update only their drawer rows. The marker is never hidden from here,
     * only shown.
     */
    public void updateDrawerNotifies() {
        if (clientInfo != null) {
            boolean showToolbarNotify = false;
            showToolbarNotify |= drawerManager.updateMyPicturesState(clientInfo.getLatestMyPicsCommentDate());
            drawerManager.updateMyRatingsState(clientInfo.getLatestMyRatingsDate());
            drawerManager.updateCommunityChatState(clientInfo.getLatestChatCommentDate());
            showToolbarNotify |= drawerManager.updateChatState(clientInfo.getLatestChatMessageDate());
            drawerManager.updateAboutState(clientInfo.getLatestVersion());
            drawerManager.getDrawerAdapter().notifyDataSetChanged();
            if (showToolbarNotify) {
                showToolbarNotify();
            }
        }
    }

    /**
     * Undoes onResume: the receiver stops getting messages and the five-minute refresh is
     * cancelled.
     */
    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        unregisterReceiver(broadcastReceiver);
        stopRefreshSchedule();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        // Priority 9 sets where this receiver comes in the order of receivers for this action;
        // abortBroadcast in onMessage then stops delivery to lower-priority receivers of an
        // ordered broadcast.
        intentFilter.setPriority(9);
        registerReceiver(broadcastReceiver, intentFilter);
        // Every resume fetches client info at once, which also starts the five-minute refresh
        // cycle.
        updateClientInfo();
        // Removes the push notification because the user is now in the app.
        GcmBroadcastReceiver.cancelNotification(this, GcmBroadcastReceiver.NOTIFICATION_ID);
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent still returns the first intent, because setIntent is not called, so a later
        // recreation does not see this page extra.
        MyLog.d("onNewIntent: " + intent.getExtras());
        showContentFromIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Returns true only when the extra selected a page. The my-pictures and chat pages also mark
     * their drawer state as seen, and the welcome page does not.
     */
    private boolean showContentFromIntent(Intent intent) {
        boolean contentFromIntent= true;
        if (intent.getIntExtra(INTENT_KEY_PAGE, 0) == INTENT_VALUE_PAGE_MYPICS) {
            Fragment fragment = new MyPicturesFragment();
            navigateToMainFragment(fragment);
            drawerManager.setSeenMyPictures();
        } else if (intent.getIntExtra(INTENT_KEY_PAGE, 0) == INTENT_VALUE_PAGE_CHATS) {
            Fragment fragment = new ChatOverviewFragment();
            navigateToMainFragment(fragment);
            drawerManager.setSeenChat();
        } else if (intent.getIntExtra(INTENT_KEY_PAGE, 0) == INTENT_VALUE_PAGE_WELCOME) {
            Fragment fragment = new WelcomeFragment();
            navigateToMainFragment(fragment);
        } else {
            contentFromIntent=false;
        }
        return contentFromIntent;
    }

    @Override
    public void onDestroy() {
        // Destroys whichever banners still exist; after a fallback the Amazon field is already
        // null.
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (amazonAdView != null) {
            amazonAdView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the fragment now in the content frame under the key onCreate reads when
        // restoring.
        getSupportFragmentManager().putFragment(outState,"currentFragment", getFragment());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toolbar icon with the drawer state once the layout has been restored.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must be told of configuration changes so its icon stays in step with the
        // drawer.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees every touch before any view. When it reports the event as
        // handled, the event is not sent on to the view hierarchy.
        boolean result = mOnSwipeTouchListener.getGestureDetector().onTouchEvent(ev);
        if (result) {
            MyLog.d("touch event consumed yoo");
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public void hideAdView() {
    }

    public void showAdView() {
    }

    /**
     * Refreshes client info for three push message types and then aborts the broadcast. A comref
     * message counts only for the public chat id that createChatFragment uses. Other types pass
     * through to later receivers.
     */
    private class UpdateBroadcastReceiver extends BaseBroadcastReceiver {

        @Override
        protected void onMessage(Context context, Bundle intent) {
            MyLog.d("Broadcast received: MainActivity");
            String type = intent.getString("type");
            switch (type) {
                case "com_mypics":
                    MyLog.d("GCM message received and Activity is running --> update client info");
                    updateClientInfo();
                    abortBroadcast();
                    break;
                case "comref":
                    // indicates that a public chat is changed
                    if (intent.getString("pictureId").equals("ZKdqrJyf")) {
                        MyLog.d("Public chat update");
                        updateClientInfo();
                        abortBroadcast();
                    }
                    break;
                case "chatref":
                    // indicates that someone updated a chat
                    MyLog.d("Chat update");
                    updateClientInfo();
                    abortBroadcast();
                    break;
            }
        }

        @Override
        protected void onError() {

        }

        @Override
        protected void onDeleted() {

        }
    }

    /**
     * Cancels any pending refresh first, so at most one is waiting; the runnable calls
     * updateClientInfo, which schedules the next one, keeping the cycle going.
     */
    private void scheduleRefresh(int millis) {
        stopRefreshSchedule();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                MyLog.d("Scheduled updateClientInfo");
                updateClientInfo();
            }
        };
        refreshHandler.postDelayed(refreshRunnable, millis);
    }

    private void stopRefreshSchedule() {
        if (refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshRunnable =null;
        }
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * True only after onCreate made the helper and a registration id is present.
     */
    public boolean hasGcm() {
        return gcmHelper != null && gcmHelper.getRegistrationId() != null;
    }

    /**
     * An empty username counts as none, the same as a missing profile or client info.
     */
    public boolean hasUsername() {
        boolean hasUsername = false;
        if (clientInfo != null && clientInfo.getProfile() != null) {
            String username =clientInfo.getProfile().getUsername();
            if (username != null && !username.equals("")) {
                hasUsername = true;
            }
        }
        return hasUsername;
    }

    public void showToolbarNotify() {
        toolbarNotification.setVisibility(View.VISIBLE);
    }

    public void hideToolbarNotify() {
        toolbarNotification.setVisibility(View.GONE);
    }

    /**
     * Finishes this activity before starting login, so a back press from the login screen does not
     * return here; the flag is passed on as an intent extra.
     */
    public void showLogin(boolean skipable) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(LoginActivity.INTENT_EXTRA_SKIPABLE, skipable);
        finish();
        startActivity(intent);
    }

    private Tracker getAnalyticsTracker() {
        // The tracker comes from the application object, so all screens report through the same
        // instance.
        RmpApplication application = (RmpApplication) getApplication();
        return application.getAnalyticsTracker();
    }
}
