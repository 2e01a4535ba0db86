/*
 * Shows one device's public profile: a header with location, picture, last-seen phrase,
 * verification badge, follow and chat buttons and an expandable details panel, above a list of
 * that device's pictures. The base class gets the list load from createUpdateRequest, and the
 * loaded LoadProfileRequest result is kept in mProfile. updateProfile copies mProfile into the
 * header views, and the follow, chat and block actions read it. Follow, unfollow and block each
 * send a request keyed by the device id and show a toast on success. Starting a chat needs a
 * username: without one, a username dialog opens first and its reply, through onActivityResult,
 * starts the chat request.
 */
package de.alretra.ratemypicture2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.adapter.ProfileAdapter;
import de.alretra.ratemypicture2.container.Chat;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.utils.LazyImageHelper;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.views.ProfileDetails;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddBlockRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddChatRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddFollowRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteFollowRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadProfileRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Header views are bound in viewCreated and filled by updateProfile; mProfile stays null until the
 * first load result arrives, so the code that reads it either checks for null or runs only after a
 * load.
 */
public class ProfileFragment extends DynamicUpdateListFragment<Picture> {
    /**
     * Request code given to the username dialog as its target request code; onActivityResult
     * matches it to go on with starting the chat.
     */
    public static final int REQUEST_SET_USERNAME = 1;

    /**
     * Argument keys read in onCreate: the device id is sent with the load, follow, unfollow and
     * block requests and is the chat participant fallback, while the username only feeds getTitle.
     */
    public static final String EXTRA_DEVICE_ID = "device_id";

    public static final String EXTRA_USERNAME = "username";

    private String mDeviceId;
    private String mUserName;
    /**
     * Last loaded profile; null until LoadProfileRequest answers, and replaced each time
     * handleResult runs.
     */
    private Profile mProfile;

    /**
     * Hint row, set INVISIBLE so it keeps its space while the details panel is open, and VISIBLE
     * again when the panel reports onHide.
     */
    private View showMore;
    private TextView from;
    private ImageView profilePicture;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private TextView lastSeen;
    private View verifiedIcon;
    private View verifiedText;
    private Button chat;
    private Button follow;
    private ProfileDetails profileDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate; without them getArguments() returns null and this
        // line throws.
        mDeviceId = getArguments().getString(EXTRA_DEVICE_ID);
        mUserName = getArguments().getString(EXTRA_USERNAME);
    }

    @Override
    protected DynamicListAdapter<Picture> createListAdapter() {
        // The adapter works on the base class's listItems, which hold the pictures returned by
        // handleResult.
        return new ProfileAdapter(getActivity(), listItems);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        setHeader(view.findViewById(R.id.profile_header));
        return view;
    }

    @Override
    protected void initEmptyView(TextView emptyMessage) {
        emptyMessage.setText(R.string.profile_empty);
    }

    @Override
    protected void initLoadingView(TextView loadingMessage) {
        loadingMessage.setText(R.string.profile_loading);
    }

    @Override
    protected String getTitle() {
        // An empty or missing username falls back to the generic title; for example, null or ""
        // gives title_profile.
        return (mUserName != null && mUserName.length() > 0) ? mUserName : getString(R.string.title_profile);
    }

    @Override
    void viewCreated(View view, Bundle savedInstanceState) {
        from = (TextView) view.findViewById(R.id.profile_from);
        // The location row stays hidden until updateProfile finds a non-empty location.
        from.setVisibility(View.GONE);
        profilePicture = (ImageView) view.findViewById(R.id.profile_profile_pic);
        lastSeen = (TextView) view.findViewById(R.id.profile_lastseen);
        chat = (Button) view.findViewById(R.id.profile_chat);
        follow = (Button) view.findViewById(R.id.profile_follow);
        showMore = view.findViewById(R.id.profile_show_more);
        profileDetails = (ProfileDetails) view.findViewById(R.id.profile_details);
        profileDetails.setVisibility(View.GONE);
        profileDetails.setOnChangeListener(new ProfileDetails.OnChangeListener() {
            @Override
            public void onHide() {
                profileDetails.setVisibility(View.GONE);
                showMore.setVisibility(View.VISIBLE);
            }
        });
        // Tapping the lower part of the header opens the details panel; the panel closes itself
        // through its onHide callback.
        View bottom = view.findViewById(R.id.profile_header_bottom);
        bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileDetails.setVisibility(View.VISIBLE);
                showMore.setVisibility(View.INVISIBLE);
            }
        });
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the first load are ignored. The status is flipped locally and the
                // button is redrawn at once, before the follow or unfollow request answers; the
                // shown success callbacks only show a toast.
                if (mProfile != null) {
                    if (mProfile.getFollowStatus() == Profile.FollowStatus.FOLLOWING) {
                        mProfile.setFollowStatus(Profile.FollowStatus.NOT_FOLLOWING);
                        deleteFollow();
                    } else {
                        mProfile.setFollowStatus(Profile.FollowStatus.FOLLOWING);
                        addFollow();
                    }
                    updateFollowStatus();
                }
            }
        });
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps cannot stack several chat dialogs; enabled again when
                // the dialog is cancelled or the server answers.
                chat.setEnabled(false);
                showChatDialog();
            }
        });
        verifiedIcon = view.findViewById(R.id.profile_verified_icon);
        verifiedIcon.setVisibility(View.GONE);
        verifiedText = view.findViewById(R.id.profile_verified_text);
        verifiedText.setVisibility(View.GONE);
        addEndlessHeaderScrollListener();
        // Fills the header right away if a profile is already loaded, for example when the view is
        // recreated while mProfile is kept.
        updateProfile();
    }

    /**
     * Copies mProfile into the header views. Returns early before the first load or once the
     * fragment has left its activity, since getResources and getActivity need an attached
     * fragment.
     */
    private void updateProfile() {
        if (mProfile == null || getActivity() == null) {
            return;
        }
        // The row is only ever made visible here; a later load without a location leaves the row
        // as it was.
        if (mProfile.getLocation() != null && !mProfile.getLocation().equals("")) {
            from.setText(String.format(getResources().getString(R.string.profile_from), mProfile.getLocation()));
            from.setVisibility(View.VISIBLE);
        }
        if (mProfile.getProfilePictureId() != null) {
            // Only the small image variant is loaded into the header picture.
            String profileImageUri = LazyImageHelper.getSmallImageUri(mProfile.getProfilePictureId());
            imageLoader.displayImage(profileImageUri, profilePicture);
        }
        lastSeen.setText(getLastSeen(mProfile.getLastSeen()));
        if (mProfile.getVerificationStatus() == Profile.VerificationStatus.VERIFIED) {
            verifiedIcon.setVisibility(View.VISIBLE);
            verifiedText.setVisibility(View.VISIBLE);
        } else {
            verifiedIcon.setVisibility(View.GONE);
            verifiedText.setVisibility(View.GONE);
        }
        updateFollowStatus();
        profileDetails.setProfile(mProfile);
        // Has the options menu rebuilt now that a profile is known.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Chooses the phrase by comparing with now: the same calendar day gives today, the day before
     * gives yesterday, and otherwise cal moves back nine more days, ten in all. For example, a
     * last-seen date 5 days ago falls after now minus 10 days and gives days, while 12 days ago
     * gives weeks. The result is profile_lastseen formatted with that phrase.
     */
    private String getLastSeen(Date date) {
        String s = "";
        Calendar lastSeenCalendar = Calendar.getInstance();
        lastSeenCalendar.setTime(date);
        Calendar cal = Calendar.getInstance();
        if (isSameDay(cal, lastSeenCalendar)) {
            s = buildLastSeenString(R.string.profile_lastseen_today);
        } else {
            cal.add(Calendar.DAY_OF_YEAR, -1);
            if (isSameDay(cal, lastSeenCalendar)) {
                s = buildLastSeenString(R.string.profile_lastseen_yesterday);
            } else {
                // cal is now minus ten days, keeping the current time of day; a date exactly at
                // that instant counts as weeks because after is strict.
                cal.add(Calendar.DAY_OF_YEAR, -9);
                if (date.after(cal.getTime())) {
                    s = buildLastSeenString(R.string.profile_lastseen_days);
                } else {
                    s = buildLastSeenString(R.string.profile_lastseen_weeks);
                }
            }
        }
        return s;
    }

    /**
     * Same calendar day means the year and the day of year both match; both calendars come from
     * getInstance and so use the default time zone.
     */
    private boolean isSameDay(Calendar c1, Calendar c2) {
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
    }

    private String buildLastSeenString(int string_res) {
        return String.format(getResources().getString(R.string.profile_lastseen),
                getResources().getString(string_res));
    }

    /**
     * Any status other than NOT_FOLLOWING shows the following icon and the unfollow label.
     */
    private void updateFollowStatus() {
        if (mProfile.getFollowStatus() == Profile.FollowStatus.NOT_FOLLOWING) {
            follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_follow, 0, 0, 0);
            follow.setText(R.string.profile_follow);
        } else {
            follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_following, 0, 0, 0);
            follow.setText(R.string.profile_unfollow);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are removed first, then profile_menu is inflated, and the superclass call
        // comes last and may add its own items.
        menu.clear();
        inflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean applied = false;
        switch (item.getItemId()) {
        // Blocking asks for confirmation first; other items go to the superclass, and its answer
        // is returned.
        case R.id.menu_block:
            showBlockingDialog();
            applied = true;
            break;
        default:
            applied = super.onOptionsItemSelected(item);
        }
        return applied;
    }

    private void deleteFollow() {
        DeleteFollowRequest request = new DeleteFollowRequest(getActivity(), new StatusListener(this) {
            @Override
            public void webserviceSuccess(SimpleStatusRequest.Status status) {
                // mProfile is read when the reply arrives, not when the request was sent.
                String msg = String.format(ProfileFragment.this.getResources()
                        .getString(R.string.profile_you_have_unfollowed), ProfileFragment.this.mProfile.getUsername());
                Toast.makeText(ProfileFragment.this.getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        });
        // The request targets the viewed profile by the device id from the arguments.
        request.setDeviceId(mDeviceId);
        request.send();
    }

    private void addFollow() {
        AddFollowRequest request = new AddFollowRequest(getActivity(), new StatusListener(this) {
            @Override
            public void webserviceSuccess(SimpleStatusRequest.Status status) {
                String msg = String.format(
                        ProfileFragment.this.getResources().getString(R.string.profile_you_are_following),
                        ProfileFragment.this.mProfile.getUsername());
                Toast.makeText(ProfileFragment.this.getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        });
        request.setDeviceId(mDeviceId);
        request.send();
    }

    /**
     * Builds the load request the base class uses to fill the list; the request is returned
     * without being sent.
     */
    @Override
    public ProgressiveListWebserviceRequest createUpdateRequest() {
        UpdateItemsListener<LoadProfileRequest, Picture> listener = new UpdateItemsListener<LoadProfileRequest, Picture>(
                this) {
            @Override
            public List<Picture> handleResult(LoadProfileRequest request) {
                // The profile is stored before updateProfile so the header sees it, then its
                // pictures go back to the base class as the list items.
                mProfile = request.getResultProfile();
                updateProfile();
                return request.getResultProfile().getPictures();
            }
        };
        LoadProfileRequest request = new LoadProfileRequest(getActivity(), listener);
        request.setDeviceId(mDeviceId);
        return request;
    }

    private void showBlockingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_blocking_title).setMessage(R.string.dialog_blocking_message)
                .setPositiveButton(R.string.dialog_block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blocking runs only from the positive button; the negative button only
                        // closes the dialog.
                        dialog.dismiss();
                        blockUser();
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void blockUser() {
        AddBlockRequest request = new AddBlockRequest(getActivity(), new StatusListener(this) {
            @Override
            public void webserviceSuccess(SimpleStatusRequest.Status status) {
                Toast.makeText(ProfileFragment.this.getActivity(), R.string.block_success, Toast.LENGTH_SHORT).show();
            }
        });
        request.setDeviceId(mDeviceId);
        request.send();
    }

    /**
     * Every way out of this dialog except the positive button re-enables the chat button: the
     * negative button does it directly, and a back press or outside tap does it through the cancel
     * listener. The positive button leaves the chat button disabled while createChat or the
     * username dialog takes over.
     */
    private void showChatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_start_chat_title).setMessage(R.string.dialog_start_chat_message)
                .setPositiveButton(R.string.dialog_start_chat_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Without a username the chat waits: the username dialog's reply comes
                        // back through onActivityResult, which then calls createChat.
                        if (getMainActivity().hasUsername()) {
                            createChat();
                        } else {
                            showUsernameDialog();
                        }
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        chat.setEnabled(true);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        chat.setEnabled(true);
                    }
                });
        builder.create().show();
    }

    public void showUsernameDialog() {
        EditProfileFragment newFragment = EditProfileFragment.newInstance();
        // With the target fragment and request code set, the dialog can report back to
        // onActivityResult here with REQUEST_SET_USERNAME.
        newFragment.setTargetFragment(this, REQUEST_SET_USERNAME);
        newFragment.show(getFragmentManager(), "usernamedialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any reply under REQUEST_SET_USERNAME starts the chat, because resultCode and data are
        // not read. If the fragment is detached, the method returns here without calling super.
        if (requestCode == REQUEST_SET_USERNAME) {
            if (getActivity() == null) {
                return;
            }
            createChat();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the server for a chat with the viewed profile. On SUCCESS it opens the returned chat,
     * or the chat overview when no chat came back. INPUT_QUOTA and DEVICE_BLOCKED show a long
     * toast, and any other status does nothing further. Each answer received while attached
     * re-enables the chat button.
     */
    private void createChat() {
        AddChatRequest request = new AddChatRequest(getActivity(), new WebserviceListener<AddChatRequest>() {
            @Override
            public void onWebserviceSuccess(AddChatRequest request) {
                // Answers that arrive after the fragment left its activity are dropped, since
                // getActivity and getResources need it.
                if (isAttached()) {
                    chat.setEnabled(true);
                    switch (request.getResultStatus()) {
                    case SUCCESS:
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.add_chat_success), Toast.LENGTH_SHORT).show();
                        // This local chat hides the button field of the same name for the rest of
                        // this case.
                        Chat chat = request.getResultChat();
                        if (chat != null) {
                            Fragment fragment = new ChatMessagesFragment();
                            Bundle arguments = new Bundle();
                            arguments.putSerializable(ChatMessagesFragment.EXTRA_CHAT, chat);
                            fragment.setArguments(arguments);
                            getMainActivity().navigateToDetailFragment(fragment);
                        } else {
                            getMainActivity().navigateToMainFragment(new ChatOverviewFragment());
                        }
                        break;
                    case INPUT_QUOTA:
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.add_chat_too_many), Toast.LENGTH_LONG).show();
                        break;
                    case DEVICE_BLOCKED:
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.add_chat_blocked), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                    }
                }
            }

            @Override
            public void onWebserviceError(AddChatRequest request, ErrorStatus status, Exception e) {
                if (isAttached()) {
                    chat.setEnabled(true);
                    // Errors go to the fragment's own onWebserviceError with the status.
                    ProfileFragment.this.onWebserviceError(status);
                }
            }
        });
        // The participant is the profile's id once it is loaded, and otherwise the device id from
        // the arguments; before the first load, for example, the device id is sent.
        String id = mDeviceId;
        if (mProfile != null && mProfile.getId() != null) {
            id = mProfile.getId();
        }
        request.setParticipants(id);
        request.send();
    }

    @Override
    protected void trackTitle() {
        // A fixed screen name is reported, not the title from getTitle, so every profile is
        // tracked as the same screen.
        String titleStr = "Profile";
        MyLog.i("Setting screen name: " + titleStr);
        Tracker t = getAnalyticsTracker();
        t.setScreenName(titleStr);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
