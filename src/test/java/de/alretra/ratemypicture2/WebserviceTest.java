/*
 * Tests the webservice request classes directly against the test server, with no screens involved:
 * upload, rating, commenting, loading one's own pictures and comments, paging by minimum id, and a
 * rejected token. Accounts are switched by overwriting the stored account_token_v1 preference with
 * a token saved from an earlier sign-in. send() clears the replies list inherited from
 * AppTestCase, sends the request, waits for the first reply and returns it.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import de.alretra.ratemypicture2.container.Comment;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddRatingRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadCommentsRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadMyPicturesRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadPicturesRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadPictureRequest;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

@SuppressWarnings({"unchecked", "rawtypes"})
public class WebserviceTest extends AppTestCase {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void anUploadIsRatedAndCommentedByAnotherAccountAndItsOwnerSeesBoth() {
		// Each sign-in starts from cleared preferences. Bob signs in last, so the upload belongs
		// to Bob.
		String anna = signInAs("anna@example.org", "Anna");
		String bob = signInAs("bob@example.org", "Bob");
		// attached() supplies a handler that always reports itself attached and ignores errors. On
		// success, only the Status is added to replies.
		UploadPictureRequest upload = new UploadPictureRequest(context, new StatusListener(attached()) {
			public void webserviceSuccess(SimpleStatusRequest.Status status) {
				replies.add(status);
			}
		});
		upload.setSource(Picture.Source.GALLERY);
		upload.setGender(Picture.Gender.FEMALE);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		upload.setPictureBase64(Picture.getPictureBase64(bitmap));
		// send() returns the first reply, which here is the Status that the listener above added.
		assertEquals(SimpleStatusRequest.Status.SUCCESS, send(upload));

		// From here on, requests carry Anna's token, so the rating and comment come from a
		// different account than the upload's owner.
		useToken(anna);
		LoadPicturesRequest load = new LoadPicturesRequest(context, listener);
		load.setGender(Picture.Gender.FEMALE);
		send(load);
		String id = load.getResultPictures().get(0).getId();
		AddRatingRequest rate = new AddRatingRequest(context, listener);
		rate.setPictureId(id);
		rate.setUserRating(8);
		rate.setGender(Picture.Gender.FEMALE);
		send(rate);
		assertEquals(SimpleStatusRequest.Status.SUCCESS, rate.getResultStatus());
		AddCommentRequest comment = new AddCommentRequest(context, listener);
		comment.setPictureId(id);
		comment.setText("Nice light");
		send(comment);
		assertEquals(SimpleStatusRequest.Status.SUCCESS, comment.getResultStatus());

		useToken(bob);
		LoadMyPicturesRequest mine = new LoadMyPicturesRequest(context, listener);
		// Back as Bob, who must see one rating of 8 points and one comment on the picture Anna
		// rated.
		mine.setOrder("id");
		send(mine);
		Picture picture = mine.getResultPictures().get(0);
		assertEquals(id, picture.getId());
		assertEquals(1, picture.getRatingCount());
		assertEquals(8, picture.getRatingPoints());
		assertEquals(1, picture.getCommentCount());
		LoadCommentsRequest comments = new LoadCommentsRequest(context, listener);
		comments.setPictureId(id);
		send(comments);
		Comment read = comments.getResultComments().get(0);
		assertEquals("Nice light", read.getText());
		// The comment is Anna's, so it is not Bob's own. It also carries a different device id
		// from the picture's owner.
		assertFalse(read.isOwn());
		assertFalse(read.getDeviceId().equals(picture.getDeviceId()));
	}

	@Test
	public void listsPageByMinIdAndAnUnknownTokenNeedsALogin() {
		signInAs("anna@example.org", "Anna");
		// 21 comments on one picture, which is one more than a page holds.
		for (int i = 0; i < 21; i++) {
			AddCommentRequest comment = new AddCommentRequest(context, listener);
			comment.setPictureId("ZKVsppag");
			comment.setText("Feedback " + i);
			send(comment);
		}
		LoadCommentsRequest first = new LoadCommentsRequest(context, listener);
		first.setPictureId("ZKVsppag");
		send(first);
		List<Comment> page = first.getResultComments();
		assertEquals(20, page.size());
		// The first page holds 20 comments, newest first, so "Feedback 20" leads and more content
		// is flagged.
		assertEquals("Feedback 20", page.get(0).getText());
		assertTrue(first.hasMoreContent());
		LoadCommentsRequest older = new LoadCommentsRequest(context, listener);
		older.setPictureId("ZKVsppag");
		// Passing the id of the page's last, and oldest, comment as minId asks for the comments
		// after it. Only "Feedback 0" remains.
		older.setMinId(page.get(19).getId());
		send(older);
		assertEquals("Feedback 0", older.getResultComments().get(0).getText());
		assertEquals(1, older.getResultComments().size());
		assertFalse(older.hasMoreContent());

		// A token the server does not know must be answered with LOGIN_REQUIRED, not with a list.
		useToken("unknown");
		LoadMyPicturesRequest mine = new LoadMyPicturesRequest(context, listener);
		mine.setOrder("id");
		assertEquals(WebserviceListener.ErrorStatus.LOGIN_REQUIRED, send(mine));
	}

	/** Signs in again from a fresh start, as the settings' account switch does; returns the token. */
	private String signInAs(String email, String name) {
		// Clearing every preference makes the sign-in start from nothing, and the sign-in must
		// leave a nonempty token behind.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		signIn(email, name, R.id.login_google);
		String token = PreferenceManager.getDefaultSharedPreferences(context).getString("account_token_v1", "");
		assertFalse(token.isEmpty());
		return token;
	}

	private void useToken(String token) {
		// Switches the account for later requests without signing in again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("account_token_v1", token).commit();
	}

	private Object send(BaseWebserviceRequest request) {
		// Clearing first makes replies.get(0) the answer to this request rather than an older one.
		replies.clear();
		request.send();
		waitFor(() -> !replies.isEmpty());
		return replies.get(0);
	}

	private static ErrorStatusHandler attached() {
		return new ErrorStatusHandler() {
			public void onWebserviceError(WebserviceListener.ErrorStatus status) {
			}

			public boolean isAttached() {
				return true;
			}
		};
	}
}
