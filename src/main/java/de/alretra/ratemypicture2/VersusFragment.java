/*
 * Runs a pairwise voting screen. Pictures from the webservice go into a queue, two at a time are
 * taken out and shown, and a tap on one sends a vote naming the winner and the loser. The vote's
 * response also carries pictures, which refill the queue, so after the first load each vote can
 * supply a later pair. The flags mCurrentPair, mVoted and mIsWaitingForPictures, together with the
 * counter of outstanding requests, decide whether a response is shown at once or only queued. When
 * a failure or a short response leaves too few pictures, a retry button appears that calls
 * showNextPair again.
 */
package de.alretra.ratemypicture2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.utils.ColorGradient;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.impl.AddVoteRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadVersusRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows two pictures of the chosen gender; a tap on the better one sends the vote, shows both new
 * versus scores for a moment and then the next pair.
 */
public class VersusFragment extends BaseFragment {

	// how long the scores stay visible after a vote
	private static final int RESULT_DELAY = 1200;

	/**
	 * Index 0 and 1 match the indexes of mCurrentPair and mResults.
	 */
	private final ImageView[] mPictures = new ImageView[2];
	private final TextView[] mResults = new TextView[2];
	private View loadingIndicator;
	private Button mConnectionError;

	private Picture.Gender mGender = Picture.Gender.UNDEFINED;

	// pictures waiting to be shown, taken two at a time
	private final ArrayList<Picture> mPictureQueue = new ArrayList<Picture>();
	// the pair currently shown, null while waiting for pictures
	private Picture[] mCurrentPair;
	/**
	 * Set once the shown pair has been voted on; it blocks a second vote and makes onViewCreated
	 * move on instead of showing the same pair again.
	 */
	private boolean mVoted;
	/**
	 * Set when showNextPair found fewer than two queued pictures; response callbacks only change
	 * the views while it is set.
	 */
	private boolean mIsWaitingForPictures;
	/**
	 * Requests sent but not yet answered, raised in sendVote and loadPictures and lowered in
	 * picturesLoaded and loadError; a pending vote counts as a picture source.
	 */
	private int mActiveRequestCount;

	private final Handler handler = new Handler();

	@Override
	protected String getTitle() {
		return getString(R.string.title_versus);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.versus_fragment, container, false);

		mPictures[0] = (ImageView) v.findViewById(R.id.versus_picture_1);
		mPictures[1] = (ImageView) v.findViewById(R.id.versus_picture_2);
		mResults[0] = (TextView) v.findViewById(R.id.versus_result_1);
		mResults[1] = (TextView) v.findViewById(R.id.versus_result_2);
		// The loop index is copied into a final local so each anonymous listener keeps its own
		// value.
		for (int i = 0; i < 2; i++) {
			final int index = i;
			mPictures[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vote(index);
				}
			});
		}

		loadingIndicator = v.findViewById(R.id.versus_loading);

		mConnectionError = (Button) v.findViewById(R.id.versus_connection_error);
		mConnectionError.setVisibility(View.GONE);
		mConnectionError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mConnectionError.setVisibility(View.GONE);
				showNextPair();
			}
		});

		// the gender chosen on the rating page
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Any other stored value, including the empty default, gives UNDEFINED.
		String prefGender = settings.getString("prefs_gender_new", "");
		if (prefGender.equals("MALE")) {
			mGender = Picture.Gender.MALE;
		} else if (prefGender.equals("FEMALE")) {
			mGender = Picture.Gender.FEMALE;
		} else {
			mGender = Picture.Gender.UNDEFINED;
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// A pair kept in the fields from an earlier view is shown again, unless it was already
		// voted on.
		if (mCurrentPair != null && !mVoted) {
			setPair(mCurrentPair);
		} else {
			showNextPair();
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Drops a pending switch to the next pair, so it cannot reach views of the destroyed view.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	private void vote(int winnerIndex) {
		// Taps are ignored while waiting for pictures (no pair) and after the pair's vote.
		if (mCurrentPair == null || mVoted) {
			return;
		}
		mVoted = true;
		Picture winner = mCurrentPair[winnerIndex];
		// 1 - winnerIndex picks the other picture: 0 gives 1, 1 gives 0.
		Picture loser = mCurrentPair[1 - winnerIndex];
		sendVote(winner, loser);

		// The scores are computed locally and shown at once, without waiting for the vote's
		// response.
		showResult(winnerIndex, winner.getVersusAverageWithVote(true));
		showResult(1 - winnerIndex, loser.getVersusAverageWithVote(false));

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The fragment may have been detached during the delay.
				if (isAdded()) {
					showNextPair();
				}
			}
		}, RESULT_DELAY);
	}

	private void showResult(int index, float average) {
		// Example: an average of 0.734 becomes Math.round(73.4) = 73 for the format; the colour is
		// clamped to the red-green range.
		mResults[index].setText(String.format(getString(R.string.versus_result), Math.round(average * 100.0f)));
		mResults[index].setTextColor(ColorGradient.getColorFromRedGreenGradient(average));
		mResults[index].setVisibility(View.VISIBLE);
	}

	private void sendVote(Picture winner, Picture loser) {
		mActiveRequestCount++;
		AddVoteRequest request = new AddVoteRequest(getActivity(), new WebserviceListener<AddVoteRequest>() {
			@Override
			public void onWebserviceSuccess(AddVoteRequest request) {
				picturesLoaded(request.getResultPictures());
			}

			@Override
			public void onWebserviceError(AddVoteRequest request, WebserviceListener.ErrorStatus status, Exception e) {
				loadError(status);
			}
		});
		request.setGender(mGender);
		request.setWinnerPictureId(winner.getId());
		request.setLoserPictureId(loser.getId());
		request.send();
	}

	private void loadPictures() {
		mActiveRequestCount++;
		LoadVersusRequest request = new LoadVersusRequest(getActivity(), new WebserviceListener<LoadVersusRequest>() {
			@Override
			public void onWebserviceSuccess(LoadVersusRequest request) {
				picturesLoaded(request.getResultPictures());
			}

			@Override
			public void onWebserviceError(LoadVersusRequest request, WebserviceListener.ErrorStatus status, Exception e) {
				loadError(status);
			}
		});
		request.setGender(mGender);
		// Two pictures, exactly one pair.
		request.setPictureCount(2);
		request.send();
	}

	private void picturesLoaded(List<Picture> pictures) {
		// Lowered first, so a count of zero below means no other response can still arrive.
		mActiveRequestCount--;
		for (Picture p : pictures) {
			// Skips null entries and ids already queued; the shown pair is no longer in the queue,
			// so it can be queued again.
			if (p != null && !isPictureInQueue(p)) {
				mPictureQueue.add(p);
			}
		}
		// While not waiting, pictures are only queued for the next showNextPair.
		if (mIsWaitingForPictures && isAdded()) {
			if (mPictureQueue.size() >= 2) {
				showNextPair();
			} else if (mActiveRequestCount <= 0) {
				// not enough pictures came back; loading again is left to the user
				loadingIndicator.setVisibility(View.GONE);
				mConnectionError.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isPictureInQueue(Picture picture) {
		for (Picture p : mPictureQueue) {
			if (p.getId().equals(picture.getId())) {
				return true;
			}
		}
		return false;
	}

	private void loadError(WebserviceListener.ErrorStatus status) {
		mActiveRequestCount--;
		if (mIsWaitingForPictures && isAdded()) {
			loadingIndicator.setVisibility(View.GONE);
			mConnectionError.setVisibility(View.VISIBLE);
			onWebserviceError(status);
		}
	}

	/**
	 * Shows the next two pictures of the queue, or the loading indicator while waiting for them.
	 */
	private void showNextPair() {
		if (mPictureQueue.size() >= 2) {
			Picture[] pair = new Picture[]{mPictureQueue.remove(0), mPictureQueue.remove(0)};
			setPair(pair);
		} else {
			MyLog.d("VersusFragment: waiting for pictures");
			mCurrentPair = null;
			mIsWaitingForPictures = true;
			for (int i = 0; i < 2; i++) {
				mPictures[i].setImageBitmap(null);
				mResults[i].setVisibility(View.GONE);
			}
			mConnectionError.setVisibility(View.GONE);
			loadingIndicator.setVisibility(View.VISIBLE);
			// When a request is still out, its response calls showNextPair through picturesLoaded,
			// so no second load is started.
			if (mActiveRequestCount <= 0) {
				loadPictures();
			}
		}
	}

	private void setPair(Picture[] pair) {
		// Clearing mVoted re-enables taps; clearing the waiting flag makes later responses only
		// fill the queue.
		mCurrentPair = pair;
		mVoted = false;
		mIsWaitingForPictures = false;
		for (int i = 0; i < 2; i++) {
			mPictures[i].setImageBitmap(pair[i].getPicture());
			mResults[i].setVisibility(View.GONE);
		}
		loadingIndicator.setVisibility(View.GONE);
		mConnectionError.setVisibility(View.GONE);
	}
}
