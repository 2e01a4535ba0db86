/*
 * Shows pictures from the server one at a time so the user can rate each one with the rating bar,
 * where 11 means a heart, or skip it with a left swipe. Pictures wait in mPictureQueue and are
 * requested by loadPictures, or they come in the reply to submitRating. Either way they land in
 * picturesLoaded, which tops the queue up through fillQueue and calls showNextPicture, which hands
 * the head of the queue to setNewPicture. mCurrentLoadingRequestCount and mIsWaitingForPicture tie
 * these paths together, so that pending pictures are not requested twice and a late reply is still
 * displayed. A gender filter kept in shared preferences limits which pictures are requested and
 * kept. A rating counter saved in onPause controls when the help hints and the app rating dialog
 * appear.
 */
package de.alretra.ratemypicture2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.utils.MovingAverage;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.utils.OnSwipeTouchListener;
import de.alretra.ratemypicture2.utils.ReportListener;
import de.alretra.ratemypicture2.utils.ReportManager;
import de.alretra.ratemypicture2.utils.Reservoir;
import de.alretra.ratemypicture2.views.InlineCommentManager;
import de.alretra.ratemypicture2.views.RmpRatingBar;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddRatingRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadPicturesRequest;
import de.alretra.ratemypicture2.webservice.request.impl.SkipPictureRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fills the BaseFragment hooks getTitle and saveData, and saves only the id of the current
 * picture, not the picture itself.
 */
public class RatingFragment extends BaseFragment {

	/**
	 * Reservoir key under which saveData stores the current picture id; the next loadPictures
	 * reads it and deletes it once, so only one request asks for the restored picture.
	 */
	private static final String STATE_CURRENT_PICTURE = "rating_current_picture";

	/**
	 * FIFO of pictures not yet shown: showNextPicture takes index 0, and picturesLoaded appends
	 * only pictures that match mGender and whose id is not already queued. The picture on screen
	 * is held in mCurrentPicture, not here.
	 */
	private ArrayList<Picture> mPictureQueue = new ArrayList<Picture>();
	private ImageView mPicture;
	private RmpRatingBar mRatingBar;
	private View loadingIndicator;

	/**
	 * Starts true so that the reply to the first load is displayed at once. setNewPicture clears
	 * it. While it is true, picturesLoaded shows the next picture directly and loadPicturesError
	 * reveals the reconnect button.
	 */
	private boolean mIsWaitingForPicture = true; // gets true, if queue is
													// empty
	private int mCurrentLoadingRequestCount; // counts the currently active
												// requests for new pictures
	// view displaying the results (votes/rating info) for a picture
	private TextView mResults, mUsername;

	/**
	 * Reconnect button that loadPicturesError shows only while no picture is on screen; clicking
	 * it hides the button and asks fillQueue to request the missing pictures again.
	 */
	private Button mConnectionError;

	// current picture shown to the user in the RatingFragment
	private Picture mCurrentPicture;

	// title of the fragment
	@Override
	protected String getTitle() {
		return getString(R.string.title_rate);
	}

	private View genderPage;
	/**
	 * UNDEFINED stands for both genders and keeps every picture. The value is sent with every load
	 * and rating request and checked again when replies arrive.
	 */
	private Picture.Gender mGender = Picture.Gender.UNDEFINED;

	private ReportManager reportManager;

	private boolean showAppRating; // for Android App Rating Dialog
	/**
	 * Kept in memory by checkAppRating, written to preferences in onPause and read back in
	 * onResume, where it picks which help hints are visible.
	 */
	private int overallRatingCount; // counts all overall finished votes
	private InlineCommentManager inlineCommentManager;

	// remaining hearts of the user, as reported by the server
	private int heartsRemaining;

	// rating status texts
	private View ratingStatus;
	private ImageView ratingStatusHeart;

	private TextView ratingStatusText, ratingStatusNumber,
			ratingStatusHeartsRemaining;

	private View badRatingNotify, ratingHelp;
	private View profileHelp;
	private View heartsHelp;

	/**
	 * Collects the submitted ratings; updateRatingAverage starts judging the average only once it
	 * holds at least 5 samples.
	 */
	private MovingAverage ratingAverage = new MovingAverage(10);

	private View ratingInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must be set so that onCreateOptionsMenu is called for this fragment and can show the
		// comment count icon.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rating_fragment, container, false);

		// initialise the picture and check for swipe-left skipping
		mPicture = (ImageView) v.findViewById(R.id.rating_picture);
		// A left swipe on the picture skips it; skipPicture ignores the gesture while no picture
		// is shown.
		mPicture.setOnTouchListener(new OnSwipeTouchListener(getActivity(),
				true) {
			@Override
			public void onSwipeLeft() {
				skipPicture();
			}
		});

		// loading indicator view
		loadingIndicator = v.findViewById(R.id.rating_loading);

		// rating results view
		mResults = (TextView) v.findViewById(R.id.rating_results);
		mUsername = (TextView) v.findViewById(R.id.rating_username);

		// warning for bad rating
		badRatingNotify = v.findViewById(R.id.rating_bad_rating_notify);

		// rating status
		ratingStatus = v.findViewById(R.id.rating_status);
		ratingStatusNumber = (TextView) v
				.findViewById(R.id.rating_status_number);
		ratingStatusText = (TextView) v.findViewById(R.id.rating_status_text);
		ratingStatusHeart = (ImageView) v.findViewById(R.id.rating_status_heart);
		ratingStatusHeartsRemaining = (TextView) v.findViewById(R.id.rating_status_hearts_remaining);
		ratingStatus.setVisibility(View.GONE);

		// rating help view
		ratingHelp = v.findViewById(R.id.rating_rating_help);
		ratingHelp.setVisibility(View.GONE);
		ratingHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ratingHelp.setVisibility(View.GONE);
			}
		});
		
		// hearts help view
		heartsHelp = v.findViewById(R.id.rating_hearts_help);
		heartsHelp.setVisibility(View.GONE);
		heartsHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				heartsHelp.setVisibility(View.GONE);
			}
		});
		
		// profile help view
		profileHelp = v.findViewById(R.id.rating_profile_help);
		profileHelp.setVisibility(View.GONE);
		profileHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profileHelp.setVisibility(View.GONE);
			}
		});
		
		// rating bar
		mRatingBar = (RmpRatingBar) v.findViewById(R.id.rating_ratingbar);
		mRatingBar.setOnScoreChanged(new RmpRatingBar.IRatingBarCallbacks() {
			@Override
			public void scoreChanged(float score) {
				if (mCurrentPicture != null) {
					// The score is rounded to a whole rating. For example, a score of 10.6 becomes
					// 11, the heart rating. submitRating runs before showNextPictureDelay because
					// submitRating counts one pending picture. The fillQueue inside
					// showNextPictureDelay then does not request an extra picture for the slot the
					// rating reply will fill.
					int rating = Math.round(score);
					
					// submitting rating
					submitRating(mCurrentPicture.getId(), rating);
					
					setRatingStatus(rating);

					// animated loading of new picture when voting
					showNextPictureDelay(false);
					
					if(rating == 11) {
						// Lowers the local heart count right away, never below 0, so the bar
						// reflects the spent heart before the server reply overwrites
						// heartsRemaining with its own count.
						heartsRemaining = Math.max(0, heartsRemaining - 1);
						mRatingBar.setHeartCount(heartsRemaining);
						getAnalyticsTracker().send(new HitBuilders.EventBuilder()
								.setCategory("Rating").setAction("Rate")
								.setLabel("Heart").setValue(1L).build());
					}
				}
			}
		});
		// showing the rating status while touching
		mRatingBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shows the live rating while the finger drags. Returning false lets the rating
				// bar itself still handle the touch.
				float rating = mRatingBar.getRating();
				setRatingStatus(rating);
				return false;
			}
		});

		// initialise the error box click & check connections
		mConnectionError = (Button) v.findViewById(R.id.rating_connection_error);
		mConnectionError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mConnectionError.setVisibility(View.GONE); // hiding
				// Retries loading. fillQueue adds one to its request count when mCurrentPicture is
				// null, so the missing on-screen picture is requested as well.
				fillQueue();
			}
		});
		
		// info bar
		ratingInfo = v.findViewById(R.id.rating_infobar);
		ratingInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProfile();
			}
		});
		
		// initing InlineCommentView
		inlineCommentManager = new InlineCommentManager(getActivity(), getMainActivity().getClientInfo());
		inlineCommentManager.initCommentView(v, container);
		// Forwards errors and the attached check to this fragment, and opens the full comment list
		// as a detail fragment keyed by picture id and device id.
		inlineCommentManager.setInlineCommentListener(new InlineCommentManager.InlineCommentListener() {
			@Override
			public void onWebserviceError(WebserviceListener.ErrorStatus status) {
				RatingFragment.this.onWebserviceError(status);
			}
			
			@Override
			public void onShowMoreComments(Picture picture) {
				// show comments
				Fragment commentsFragment = new CommentsFragment();
				Bundle args = new Bundle();
				args.putString(CommentsFragment.EXTRA_PICTURE_ID, picture.getId());
				args.putString(CommentsFragment.EXTRA_DEVICE_ID, picture.getDeviceId());
				commentsFragment.setArguments(args);
				((MainActivity) getActivity()).navigateToDetailFragment(commentsFragment);
			}
			
			@Override
			public boolean isAttached() {
				return RatingFragment.this.isAttached();
			}
		});
		
		// May show the gender page right away if no gender has ever been stored.
		loadGenderSettings(v);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// setting currentPicture and rendering the first one...
		if (mPictureQueue.size() < 1) {
			MyLog.d("RatingFragment onViewCreated: loading 1 pic");
			loadPictures(1);
		} else if (mCurrentPicture == null) {
			MyLog.d("RatingFragment onViewCreated: showing pic "
					+ mPictureQueue.size());
			showNextPicture();
		}

		super.onViewCreated(view, savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	private void setRatingStatus(float r) {
		if(r < 0.5f) {
			return;
		}
		
		int rating = Math.round(r);
		
		if (r <= 10) {
			ratingStatusHeart.setVisibility(View.GONE);
			ratingStatusHeartsRemaining.setVisibility(View.GONE);
			ratingStatusNumber.setText(Integer.toString(rating));
		} else {
			ratingStatusHeartsRemaining.setVisibility(View.VISIBLE);
			ratingStatusHeart.setVisibility(View.VISIBLE);
			ratingStatusNumber.setText(String.format(getResources().getString(R.string.rating_status_rating_plus), 10));
			
			// With no hearts left, the heart is greyed, the number uses the light colour and the
			// method returns early, so the colour and text mapping below never runs.
			if(heartsRemaining <= 0) {
				ratingStatusText.setText(R.string.rating_status_no_hearts);
				ratingStatusHeartsRemaining.setText(R.string.rating_status_no_hearts_desc);
				ratingStatusNumber.setTextColor(getResources().getColor(R.color.light_text));
				ratingStatus.setVisibility(View.VISIBLE);
				ratingStatusHeart.setAlpha(0.5f);
				return;
			} else {
				ratingStatusHeart.setAlpha(1.0f);
				ratingStatusHeartsRemaining.setText(String.format(getResources().getString(R.string.rating_status_hearts_remaining), heartsRemaining));
			}
		}

		// Colours by rounded rating: 4 or less is bad, 5 and 6 are ok, 7 and more, including the
		// heart value 11, are good.
		int color;
		if (rating <= 4) {
			color = getResources().getColor(R.color.rating_status_bad);
		} else {
			if (rating >= 7) {
				color = getResources().getColor(R.color.rating_status_good);
			} else {
				color = getResources().getColor(R.color.rating_status_ok);
			}
		}
		ratingStatusNumber.setTextColor(color);

		// 11 is tested before the 9-or-more branch, so a heart gets the love text rather than the
		// ordinary good text.
		if (rating <= 1) {
			ratingStatusText.setText(R.string.rating_status_bad2);
		} else if (rating <= 4) {
			ratingStatusText.setText(R.string.rating_status_bad);
		} else if (rating == 11) {
			ratingStatusText.setText(R.string.rating_status_love_it);
		} else if (rating >= 9) {
			ratingStatusText.setText(R.string.rating_status_good2);
		} else if (rating >= 7) {
			ratingStatusText.setText(R.string.rating_status_good);
		} else {
			ratingStatusText.setText(R.string.rating_status_average);
		}
		
		ratingStatus.setVisibility(View.VISIBLE);
	}

	private void loadGenderSettings(View rootView) {
		// load for gender (ask on first start)
		genderPage = rootView.findViewById(R.id.rating_gender_page);
		genderPage.setVisibility(View.GONE);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The stored value is the gender's toString; an empty string means the user never chose
		// one.
		String prefGender = settings.getString("prefs_gender_new", "");

		RadioButton genderMale = (RadioButton) rootView
				.findViewById(R.id.rating_gender_male);
		genderMale.setChecked(prefGender.equals(Picture.Gender.MALE.toString()));
		genderMale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				genderSelected(Picture.Gender.MALE);
			}
		});
		RadioButton genderFemale = (RadioButton) rootView
				.findViewById(R.id.rating_gender_female);
		genderFemale
				.setChecked(prefGender.equals(Picture.Gender.FEMALE.toString()));
		genderFemale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				genderSelected(Picture.Gender.FEMALE);
			}
		});
		RadioButton genderBoth = (RadioButton) rootView
				.findViewById(R.id.rating_gender_both);
		genderBoth.setChecked(prefGender.equals(Picture.Gender.UNDEFINED
				.toString()));
		genderBoth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				genderSelected(Picture.Gender.UNDEFINED);
			}
		});

		// Any stored value other than the two literals, including an empty one, falls back to
		// UNDEFINED, so that every picture is accepted.
		if (prefGender.equals("MALE")) {
			mGender = Picture.Gender.MALE;
		} else if (prefGender.equals("FEMALE")) {
			mGender = Picture.Gender.FEMALE;
		} else {
			mGender = Picture.Gender.UNDEFINED;
		}
		if (prefGender.equals("")) {
			showGenderDialog();
		}
	}

	private void showGenderDialog() {
		// Does nothing when detached. The info bar is hidden while the gender page covers the
		// view, and genderSelected shows it again.
		if (getActivity() != null) {
			getAnalyticsTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Rating").setAction("Gender")
					.setLabel("Show Dialog").setValue(1L).build());
			genderPage.setVisibility(View.VISIBLE);
			ratingInfo.setVisibility(View.GONE);
		}
	}

	private void genderSelected(Picture.Gender gender) {
		getAnalyticsTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Rating").setAction("Gender")
				.setLabel("Selected").setValue(1L).build());
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = settings.edit();
		// commit writes synchronously, so the choice is stored before the queue is filtered.
		editor.putString("prefs_gender_new", gender.toString());
		editor.commit();
		mGender = gender;

		// clear & reload
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				filterQueue(mGender); // mGender gesetzt in
										// gender_*-onClick-Methoden
			}
		});
		genderPage.setVisibility(View.GONE);
		ratingInfo.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		// The ImageView is new after the view is recreated, so the current picture is shown again
		// instead of waiting for a new one.
		if (mCurrentPicture != null) {
			setNewPicture(mCurrentPicture);
		}

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Hints and the app rating dialog are used only while the app rating has not been marked
		// done.
		showAppRating = !settings.getBoolean(AppRatingDialog.PREFS_APP_RATING_DONE, false);
		overallRatingCount = settings.getInt(AppRatingDialog.PREFS_OVERALL_RATING_COUNT, 0);
		
		// Rating help appears for the first three ratings (0 to 2), hearts help from 5 to 8
		// ratings; checkAppRating adjusts both while rating.
		if (overallRatingCount <= 2) {
			ratingHelp.setVisibility(View.VISIBLE);
		}
		
		if (overallRatingCount <= 8 && overallRatingCount >= 5) {
			heartsHelp.setVisibility(View.VISIBLE);
		}
		
		super.onResume();
	}

	@Override
	public void onPause() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = settings.edit();
		// Persists the counter that checkAppRating increments in memory, so the hint thresholds
		// survive a restart.
		editor.putInt(AppRatingDialog.PREFS_OVERALL_RATING_COUNT, overallRatingCount);
		editor.commit();
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.rating_menu, menu);

		// The comment icon encodes the current picture's comment count: 1 to 9 have their own
		// icon, 10 to 19, 20 to 49 and 50 or more share one icon per band, and 0 or any negative
		// value keeps the plain icon. For example, 23 comments pick ic_action_comment_20.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& mCurrentPicture != null) {
			int icon = R.drawable.ic_action_comment;
			switch (mCurrentPicture.getCommentCount()) {
			case 0:
				break;
			case 1:
				icon = R.drawable.ic_action_comment_1;
				break;
			case 2:
				icon = R.drawable.ic_action_comment_2;
				break;
			case 3:
				icon = R.drawable.ic_action_comment_3;
				break;
			case 4:
				icon = R.drawable.ic_action_comment_4;
				break;
			case 5:
				icon = R.drawable.ic_action_comment_5;
				break;
			case 6:
				icon = R.drawable.ic_action_comment_6;
				break;
			case 7:
				icon = R.drawable.ic_action_comment_7;
				break;
			case 8:
				icon = R.drawable.ic_action_comment_8;
				break;
			case 9:
				icon = R.drawable.ic_action_comment_9;
				break;
			default:
				if (mCurrentPicture.getCommentCount() >= 50) {
					icon = R.drawable.ic_action_comment_50;
				} else if (mCurrentPicture.getCommentCount() >= 20) {
					icon = R.drawable.ic_action_comment_20;
				} else if (mCurrentPicture.getCommentCount() >= 10) {
					icon = R.drawable.ic_action_comment_10;
				}
				break;
			}

			MenuItem item = menu.findItem(R.id.menu_comment);
			item.setIcon(icon);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here report true; any other item goes to the superclass.
		boolean handled = true;
		if (item.getItemId() == R.id.menu_comment) {
			if (mCurrentPicture != null) {
				if (inlineCommentManager.isVisible()) {
					inlineCommentManager.hide();
				} else {
					inlineCommentManager.show(mCurrentPicture);
				}
			}
		} else if (item.getItemId() == R.id.menu_profile) {
			showProfile();
		} else if (item.getItemId() == R.id.menu_abuse) {
			reportPicture();
		} else if (item.getItemId() == R.id.menu_gender) {
			showGenderDialog();
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private void showProfile() {
		if (mCurrentPicture != null) {
			Fragment profileFragment = new ProfileFragment();
			Bundle args = new Bundle();
			args.putString(ProfileFragment.EXTRA_DEVICE_ID, mCurrentPicture.getDeviceId());
			args.putString(ProfileFragment.EXTRA_USERNAME, mCurrentPicture.getUsername());
			profileFragment.setArguments(args);
			((MainActivity) getActivity())
					.navigateToDetailFragment(profileFragment);
		}
	}

	private void reportPicture() {
		if (mCurrentPicture != null) {
			// A confirmed report advances like a skip, with the 2 second skip delay.
			reportManager = new ReportManager(mCurrentPicture.getId(),
					getActivity(), new ReportListener() {

						@Override
						public void onWebserviceError(WebserviceListener.ErrorStatus status) {
							RatingFragment.this.onWebserviceError(status);
						}

						@Override
						public void onReportSent() {
							showNextPictureDelay(true);
						}

						@Override
						public boolean isAttached() {
							return RatingFragment.this.isAttached();
						}
					});
			reportManager.showReportDialog();
		}
	}

	/**
	 * Filters current queue on new gender, i.e. removes pics from queue that do
	 * not match. Reloads pictures afterwards to fill
	 */
	private void filterQueue(Picture.Gender gender) {
		// Iterates from the end so that removing index i does not shift the entries still to be
		// visited.
		for (int i = mPictureQueue.size() - 1; i >= 0; i--) {
			Picture p = mPictureQueue.get(i);
			// Same check as in picturesLoaded: UNDEFINED (both genders) keeps every picture.
			if (gender != Picture.Gender.UNDEFINED && p.getGender() != gender) {
				mPictureQueue.remove(i);
			}
		}
		// A current picture of the wrong gender is dropped and replaced by the queue head, or by
		// the loading state if nothing is left.
		if (mCurrentPicture != null && gender != Picture.Gender.UNDEFINED
				&& mCurrentPicture.getGender() != gender) {
			mCurrentPicture = null;
			mPicture.setImageBitmap(null);
			showNextPicture();
		}
		// Requests replacements for the pictures removed above.
		fillQueue();
	}

	/**
	 * Fills the queue up to 3 pictures max.
	 */
	private void fillQueue() {
		// Target is 3 pictures queued or pending. The extra one when mCurrentPicture is null
		// stands for the picture about to be shown. Example: queue 1, pending 1, no current
		// picture gives 3 - 1 - 1 + 1 = 2 new pictures.
		int pictureCount = (3 - mCurrentLoadingRequestCount - mPictureQueue
				.size());

		if (mCurrentPicture == null) {
			// +1 because there's no current picture
			pictureCount += 1;
		}

		if (pictureCount >= 1) {
			MyLog.d("fillQueue (req=" + mCurrentLoadingRequestCount + ", queue="
					+ mPictureQueue.size() + " -> " + pictureCount + " new)");
			loadPictures(pictureCount);
		}
	}

	/**
	 * Loads pictures from the server and adds them into the picture queue via
	 * the picturesLoaded method
	 * 
	 * @param pictureCount
	 *            - pictures to load
	 */
	private void loadPictures(int pictureCount) {
		// Counted before sending, so that a fillQueue running before the reply does not request
		// the same pictures again. picturesLoaded subtracts the number returned, and
		// loadPicturesError subtracts the number requested.
		mCurrentLoadingRequestCount += pictureCount;

		LoadPicturesRequest request = new LoadPicturesRequest(getActivity(),
				new WebserviceListener<LoadPicturesRequest>() {

					@Override
					public void onWebserviceSuccess(LoadPicturesRequest request) {

						// Every successful load also carries the server's heart count, which
						// replaces the local value.
						heartsRemaining = request.getResultHeartCount();
						mRatingBar.setHeartCount(heartsRemaining);
						
						picturesLoaded(request.getResultPictures());
					}

					@Override
					public void onWebserviceError(LoadPicturesRequest request,
							WebserviceListener.ErrorStatus status, Exception e) {
						loadPicturesError(status, request.getPictureCount());
					}
				});
		request.setGender(mGender);
		request.setPictureCount(pictureCount);

		// check for restored pic:
		String savedPictureId = getSavedCurrentPictureId();
		if (savedPictureId != null) {
			clearSavedCurrentPictureId(); // consuming the saved attribute
			request.setPictureId(savedPictureId);
		}
		request.send();
	}

	/**
	 * Pictures were successfully loaded and therefore can be used.
	 * loadPicturesError can be used for errors.
	 * 
	 * @param pictures
	 *            - list of the loaded pictures
	 */
	private void picturesLoaded(List<Picture> pictures) {
		// reducing counter
		mCurrentLoadingRequestCount -= pictures.size();

		// adding pictures to queue (if correct gender)
		for (Picture p : pictures) {
			// Null entries are skipped but were already counted in the size subtracted above.
			if (p == null) {
				continue;
			}
			boolean correctGender = (mGender == Picture.Gender.UNDEFINED || p
					.getGender() == mGender); // safety check!
			// Duplicates are checked only against the queue, not against mCurrentPicture.
			boolean isNew = !isPictureInQueue(p); // safety check!
			if (correctGender && isNew) {
				mPictureQueue.add(p);
			} else {
				MyLog.w("Pic not matching gender or already there: "
						+ correctGender + " // " + isNew);
			}
		}

		// display the picture if necessary
		fillQueue();
		if (mIsWaitingForPicture) {
			showNextPicture();
		}
	}

	/**
	 * Matches by picture id with equals; a null picture reports false.
	 */
	private boolean isPictureInQueue(Picture pic) {
		boolean isInQueue = false;
		if (pic != null) {
			for (Picture p : mPictureQueue) {
				if (p.getId().equals(pic.getId())) {
					isInQueue = true;
					break;
				}
			}
		}
		return isInQueue;
	}

	/**
	 * This handles errors when requesting pictures or submitting votes
	 * 
	 * @param status
	 *            - the error code
	 * @param requestedPictureCount
	 *            - number of pictures requested from the server. (this is
	 *            subtracted from the current count to update the counter within
	 *            this class)
	 */
	private void loadPicturesError(WebserviceListener.ErrorStatus status, int requestedPictureCount) {
		// reducing loading request counter
		mCurrentLoadingRequestCount -= requestedPictureCount;

		// While a picture is on screen the failure stays silent; the next fillQueue retries
		// because the pending count has dropped.
		if (mIsWaitingForPicture) {
			// still waiting? Then display the reconnect button!
			mConnectionError.setVisibility(View.VISIBLE);
			if (status == WebserviceListener.ErrorStatus.CONNECTION_BLOCKED && getActivity() != null) {
				Toast.makeText(getActivity(),
						R.string.connection_error_blocked, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Votes for a picture with the given rating.
	 * 
	 * @param id
	 *            - the picture id of the current picture
	 * @param rating
	 *            - the rating given by the user (11 means a heart)
	 */
	private void submitRating(String id, int rating) {
		AddRatingRequest request = new AddRatingRequest(getActivity(),
				new WebserviceListener<AddRatingRequest>() {

					@Override
					public void onWebserviceSuccess(AddRatingRequest request) {
						
						heartsRemaining = request.getResultHeartCount();
						mRatingBar.setHeartCount(heartsRemaining);
						
						picturesLoaded(request.getResultPictures());
					}

					@Override
					public void onWebserviceError(AddRatingRequest request,
							WebserviceListener.ErrorStatus status, Exception e) {
						// Subtracts the single picture that the rating request was counted for.
						loadPicturesError(status, 1);
					}
				});
		request.setGender(mGender);
		request.setUserRating(rating);
		request.setPictureId(id);

		request.send();
		// Balances the subtraction in picturesLoaded or loadPicturesError for the picture that the
		// rating reply delivers.
		mCurrentLoadingRequestCount += 1; // the rating request also delivers a new picture

		updateRatingAverage(rating);
		checkAppRating();
	}

	/**
	 * Once at least 5 ratings are sampled, an average below 3.1 shows the bad rating notice, and
	 * otherwise hides it. Example: ratings 1, 1, 2, 1, 2 average 1.4, and since the latest rating
	 * of 2 is also below 2.1 the dialog opens too.
	 */
	private void updateRatingAverage(int rating) {
		ratingAverage.add(rating);
		if (ratingAverage.getSampleSize() >= 5) {
			if (ratingAverage.getAvg() < 3.1) {
				badRatingNotify.setVisibility(View.VISIBLE);
			} else {
				badRatingNotify.setVisibility(View.GONE);
			}

			if (ratingAverage.getAvg() < 2.1 && rating < 2.1) {
				showBadRatingDialog();
			}
		}
	}

	private void checkAppRating() {
		// Counts every submitted rating. For example, at 6 the hearts help shows, at 11 it hides
		// and the profile help shows, and at 16 that hides too. All of this applies only while the
		// app rating is not done.
		overallRatingCount++;

		if(overallRatingCount == 1) {
			getAnalyticsTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Rating").setAction("Rate")
					.setLabel("First Rating").setValue(1L).build());
		}
		
		if (showAppRating) {
			// The app rating dialog comes up at exactly the 500th and the 2000th rating.
			if (overallRatingCount == 500 || overallRatingCount == 2000) {
				showAppRatingDialog();
			}
			if(overallRatingCount > 2) {
				ratingHelp.setVisibility(View.GONE);
			}
			
			if(overallRatingCount > 10) {
				heartsHelp.setVisibility(View.GONE);
			} else if(overallRatingCount > 5) {
				heartsHelp.setVisibility(View.VISIBLE);
			}
			
			if(overallRatingCount > 15) {
				profileHelp.setVisibility(View.GONE);
			} else if(overallRatingCount > 10) {
				profileHelp.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showAppRatingDialog() {
		AppRatingDialog newFragment = AppRatingDialog.newInstance();
		newFragment.show(getFragmentManager(), "appratingdialog");
	}

	private void showBadRatingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_bad_rating_title)
				.setMessage(R.string.dialog_bad_rating_message)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Skips drawing when detached, since reading resources needs an attached fragment.
	 */
	private void showResults(Picture picture) {
		if (isAdded()) {
			mResults.setText(String.format(getResources().getString(
					R.string.ratings_result), picture.getAverageRating(),
					picture.getRatingCount()));

			// The username is set in bold before the more-pictures note; an empty username leaves
			// only the note, and the note appears only for more than one profile picture.
			String description = picture.getUsername().equals("") ? "" : "<b>"
					+ picture.getUsername() + "</b> ";
			int picCount = picture.getProfilePictureCount();
			if (picCount > 1) {
				description += String.format(getResources().getString(
						R.string.more_pictures), picCount);
			}
			mUsername.setText(Html.fromHtml(description));
		}
	}

	/**
	 * The skip is sent to the server with its result ignored. The local advance does not wait for
	 * the reply.
	 */
	private void skipPicture() {
		// nothing to skip while no picture is shown
		if (mCurrentPicture == null) {
			return;
		}
		SkipPictureRequest request = new SkipPictureRequest(getActivity(),
				new StatusListener(this) {

					@Override
					public void webserviceSuccess(SimpleStatusRequest.Status status) {
						// nothing to do
					}
				});
		request.setPictureId(mCurrentPicture.getId());
		request.send();

		// animated loading of new picture when skipping
		showNextPictureDelay(true);
	}

	private void showNextPictureDelay(boolean skipping) {
		// The bar is disabled until setNewPicture, so that no second rating can be sent for the
		// same picture during the delay. fillQueue then tops the queue up in the meantime.
		ratingStatus.setVisibility(View.VISIBLE);
		enableRating(false);
		
		if(skipping) {
			showDelayedSkipping();
		} else {
			showDelayedLoading();
		}
		
		fillQueue();
	}
	
	private void enableRating(boolean enable) {
		mRatingBar.setEnabled(enable);
	}

	private void showDelayedSkipping() {
		// The skip status stays visible for 2000 ms. The Timer fires on its own thread, which is
		// why it goes through showNextPictureOnUiThread.
		int delay = 2000;
		ratingStatusText.setText(R.string.skipping_picture);
		ratingStatusNumber.setTextColor(getResources().getColor(R.color.transparent_light_text));
		ratingStatusNumber.setText("-");
		ratingStatusHeart.setVisibility(View.GONE);
		ratingStatusHeartsRemaining.setVisibility(View.GONE);
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				showNextPictureOnUiThread();
			}
		}, delay);
	}

	private void showDelayedLoading() {
		// The 800 ms delay keeps the rating status from setRatingStatus visible before the next
		// picture replaces it.
		int delay = 800;
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				showNextPictureOnUiThread();
			}
		}, delay);
	}

	private void showNextPictureOnUiThread() {
		// UI Operations must be executed from the main thread.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showNextPicture();
				}
			});
		}
	}
	
	/**
	 * Hides the status and shows the queue head. With an empty queue it enters the waiting state,
	 * so that picturesLoaded shows the next reply directly.
	 */
	private void showNextPicture() {
		ratingStatus.setVisibility(View.GONE);
		MyLog.i("showNextPicture (current queue size: " + mPictureQueue.size()
				+ ")");

		if (mPictureQueue.size() > 0) {
			setNewPicture(mPictureQueue.get(0));
			mPictureQueue.remove(0);
		} else {
			// loading animation
			mIsWaitingForPicture = true;
			loadingIndicator.setVisibility(View.VISIBLE);
			enableRating(false);
		}
	}

	/**
	 * Shows a new picture in the view.
	 */
	private void setNewPicture(Picture picture) {
		// Resets the bar to 0, re-enables rating and ends the waiting state. The options menu is
		// rebuilt so the comment icon matches the new picture's count.
		mPicture.setImageBitmap(picture.getPicture());
		mCurrentPicture = picture;
		mRatingBar.setRating(0);
		showResults(picture);
		mIsWaitingForPicture = false;
		loadingIndicator.setVisibility(View.GONE);
		ratingStatus.setVisibility(View.GONE);
		enableRating(true);

		// updating options menu
		if (isAdded()) {
			ActivityCompat.invalidateOptionsMenu(getActivity());
		}
	}

	@Override
	protected void saveData() throws Exception {
		MyLog.d("Saving state");
		// Stores only the id; loadPictures later asks the server for that picture again.
		if (mCurrentPicture != null) {
			Reservoir.put(STATE_CURRENT_PICTURE, mCurrentPicture.getId());
			MyLog.d("pic id:" + mCurrentPicture.getId());
		}
	}

	/**
	 * Restoring CurrentPicture from Reservoir
	 */
	private String getSavedCurrentPictureId() {
		// Returns null when nothing is stored or when reading fails, and loadPictures then sends
		// no picture id.
		String restoredPictureId = null;
		try {
			restoredPictureId = Reservoir.get(STATE_CURRENT_PICTURE,
					String.class);
		} catch (Exception e) {
			MyLog.w("Exception when restoring CurrentPicture: " + e.getMessage());
			e.printStackTrace();
		}

		return restoredPictureId;
	}

	/**
	 * Resetting CurrentPictureId from Reservoir
	 */
	private void clearSavedCurrentPictureId() {
		try {
			Reservoir.delete(STATE_CURRENT_PICTURE);
		} catch (Exception e) {
			MyLog.w("Exception when clearing saved CurrentPicture: "
					+ e.getMessage());
			e.printStackTrace();
		}

	}
}
