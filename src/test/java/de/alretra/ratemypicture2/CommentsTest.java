/*
 * Robolectric tests drive the comments screens end to end through MainActivity. Each test signs in
 * one or more accounts, seeds threads by sending webservice requests directly, then opens a
 * CommentsFragment from the drawer and checks its list, its sending queue, toasts and dialogs. The
 * field main is reassigned on each sign-in, so the helpers that read it act on the latest
 * account's activity. Requests sent outside the UI go through send or sendAs and leave their
 * result in the inherited replies list. Since replies arrive asynchronously, the tests wait with
 * waitFor, idle or by advancing the main looper.
 */
package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;


import de.alretra.ratemypicture2.container.Comment;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddBlockRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeUsernameRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteMyPictureRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadCommentsRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadMyPicturesRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ReportCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UpdateClientInfoRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadPictureRequest;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@SuppressWarnings({"unchecked", "rawtypes"})
public class CommentsTest extends AppTestCase {
	// Thread ids passed as the picture id of comment requests. Comments seeded into CHAT appear in
	// drawer row 7, while FEEDBACK is a separate thread.
	private static final String CHAT = "ZKdqrJyf", FEEDBACK = "ZKVsppag";
	private final Context context = RuntimeEnvironment.getApplication();
	// Activity of the most recent sign-in, replaced by account; references taken before a later
	// sign-in belong to the earlier activity.
	private MainActivity main;

	@Test
	public void thePublicChatShowsOldestFirstPagesBackRefreshesAndClearsItsBadge() {
		String bob = account("bob@example.org", "Bob");
		for (int i = 0; i < 25; i++) {
			comment(bob, CHAT, "Hi " + i);
		}
		String anna = account("anna@example.org", "Anna");
		// Bob's comments were posted before Anna signed in, and the test waits for the chat row's
		// badge in her drawer before opening the chat.
		waitFor(() -> badge() == View.VISIBLE);
		CommentsFragment chat = open(7);
		assertEquals(main.getString(R.string.title_public_chat), main.getTitle().toString());
		assertEquals(20, chat.getListItems().size());
		assertEquals("Hi 5", text(chat, 0));
		assertEquals("Hi 24", text(chat, 19));
		chat.getList().setSelection(0);
		// Advancing the looper 300 ms lets the posted scroll work run before waiting on the older
		// page.
		frames();
		waitFor(() -> chat.getListItems().size() == 25 && !chat.isLoading());
		assertEquals("Hi 0", text(chat, 0));
		assertFalse(chat.hasMoreContent());

		// Bob's app has no registration id now: Anna's own line from elsewhere comes by the timer
		sendAs(bob, () -> new UpdateClientInfoRequest(context, listener));
		comment(anna, CHAT, "By timer");
		// Two minutes of looper time lets the periodic reload run, taking the list from 25 to 26.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		waitFor(() -> chat.getListItems().size() == 26);
		// Bob's next comment reaches the open list without advancing time and lands last, as the
		// newest row.
		comment(bob, CHAT, "By push");
		waitFor(() -> chat.getListItems().size() == 27);
		assertEquals("By push", text(chat, 26));

		// The badge set before the chat was opened is cleared by the refresh.
		refresh(main);
		assertEquals(View.GONE, badge());
	}

	@Test
	public void aCommentWithEmojiAndColourAsksForAUsernameFirstAndPassesTheQueue() {
		String bob = account("bob@example.org", "Bob");
		comment(bob, CHAT, "Hello");
		account("anna@example.org", "Anna");
		CommentsFragment chat = open(7);
		comment(bob, CHAT, "Anyone here?");
		// Emptying the field first means the sent text is only the chosen emoji plus the appended
		// word.
		field(chat).setText("");
		click(chat, R.id.message_write_emoji);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup content = (ViewGroup) popup.getContentView();
		((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		((ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0)).getChildAt(3).performClick();
		// Index 0 in the first group and index 3 in the second group are tapped; the colour
		// assertion below shows the second pick sets colour 3. Picking closes the popup.
		assertFalse(popup.isShowing());
		field(chat).append(" nice");
		// Anna has no username yet, so sending opens the dialog tagged usernamedialog instead of
		// posting at once.
		click(chat, R.id.message_write_send);
		idle();
		EditProfileFragment prompt = (EditProfileFragment) main.getSupportFragmentManager().findFragmentByTag("usernamedialog");
		((EditText) prompt.getDialog().findViewById(R.id.edit_profile_username)).setText("Anna");
		prompt.getDialog().findViewById(R.id.edit_profile_save).performClick();
		// Once the name is saved the queued message goes out. The list then holds Hello, Bob's
		// later Anyone here? and Anna's line, in that order, and the queue is empty.
		waitFor(() -> chat.getListItems().size() == 3 && queue(chat).getCount() == 0);
		assertEquals("Anyone here?", text(chat, 1));
		Comment mine = chat.getListItems().get(2);
		assertEquals("\uD83D\uDE00 nice", mine.getText());
		assertEquals(3, mine.getColor());
		assertEquals("Anna", mine.getUsername());
		assertEquals(main.getString(R.string.add_comment_success), ShadowToast.getTextOfLatestToast());

		waitFor(main::hasUsername);
		// An empty text is refused locally with the too-short toast and never enters the queue.
		write(chat, "");
		assertEquals(main.getString(R.string.message_too_short), ShadowToast.getTextOfLatestToast());
		assertEquals(0, queue(chat).getCount());
		write(chat, "Second");
		// The first queue row shows the sending status until the reply removes it.
		assertEquals(main.getString(R.string.sending_message_sending), status(chat));
		waitFor(() -> queue(chat).getCount() == 0 && chat.getListItems().size() == 4);
	}

	@Test
	public void eachStatusOfAPictureCommentGetsItsMessageAndItsQueueState() {
		String bob = account("bob@example.org", "Bob");
		// Bob uploads a 40x30 picture so that his comment's author has a profile with one picture
		// to open.
		UploadPictureRequest upload = new UploadPictureRequest(context, status());
		upload.setSource(Picture.Source.GALLERY);
		upload.setGender(Picture.Gender.MALE);
		upload.setPictureBase64(Picture.getPictureBase64(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		send(upload);
		comment(bob, CHAT, "Look at my picture");
		String anna = named("anna@example.org", "Anna");
		CommentsFragment chat = open(7);
		// Tapping the author picture opens ProfileFragment with that comment's device id as its
		// argument.
		row(chat, 0).findViewById(R.id.messages_item_author_picture).performClick();
		idle();
		ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		assertEquals(chat.getListItems().get(0).getDeviceId(), profile.getArguments().getString("device_id"));
		waitFor(() -> !profile.isLoading() && profile.getListItems().size() == 1);
		// Opening the comments of Bob's only picture shows a picture thread titled comments, not
		// the chat.
		profile.getListAdapter().getView(0, null, profile.getList()).findViewById(R.id.profile_comments).performClick();
		CommentsFragment comments = shown();
		assertEquals(main.getString(R.string.title_comments), main.getTitle().toString());

		// After Anna posts 30 comments in the FEEDBACK thread, the server refuses her next picture
		// comment. The limit toast appears and the message stays queued with the retry status.
		for (int i = 0; i < 30; i++) {
			comment(anna, FEEDBACK, "Feedback " + i);
		}
		write(comments, "One more");
		waitFor(() -> main.getString(R.string.add_comment_limit).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(main.getString(R.string.sending_message_retry), status(comments));

		// Bob's pictures, ordered by id, give the id of the one to delete. After the deletion the
		// next comment on it gets the comments-blocked toast.
		String picture = ((LoadMyPicturesRequest) sendAs(bob, () -> {
			LoadMyPicturesRequest mine = new LoadMyPicturesRequest(context, listener);
			mine.setOrder("id");
			return mine;
		})).getResultPictures().get(0).getId();
		sendAs(bob, () -> {
			DeleteMyPictureRequest delete = new DeleteMyPictureRequest(context, status());
			delete.setPictureId(picture);
			return delete;
		});
		write(comments, "Still there?");
		waitFor(() -> main.getString(R.string.add_comment_comments_blocked).equals(ShadowToast.getTextOfLatestToast()));
		String me = main.getClientInfo().getProfile().getId();
		// Bob blocks Anna's profile id, so the third attempt gets the blocked toast. The queue
		// then holds one entry and no comment has reached the list.
		sendAs(bob, () -> {
			AddBlockRequest block = new AddBlockRequest(context, status());
			block.setDeviceId(me);
			return block;
		});
		write(comments, "Hello?");
		waitFor(() -> main.getString(R.string.add_comment_blocked).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> queue(comments).getCount() == 1);
		assertEquals(0, comments.getListItems().size());
	}

	@Test
	public void aFailedCommentIsResentOnATapAndABlockedOneGoesBackToTheField() throws Exception {
		named("anna@example.org", "Anna");
		CommentsFragment chat = open(7);
		String base = System.getProperty("rmp.webservice");
		// Binding and then closing a socket yields a local port with nothing listening, so the
		// first send fails and shows the retry status.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("rmp.webservice", "http://127.0.0.1:" + closed.getLocalPort() + "/v3/api/");
		write(chat, "First try");
		waitFor(() -> main.getString(R.string.sending_message_retry).equals(status(chat)));
		// The real base url is restored before the tap, so the retry reaches the server and the
		// comment is posted.
		System.setProperty("rmp.webservice", base);
		tapQueue(chat);
		waitFor(() -> queue(chat).getCount() == 0 && chat.getListItems().size() == 1);
		assertEquals("First try", text(chat, 0));

		// A text with a filtered word gets the badwords toast and the edit status. Tapping that
		// row puts the text back into the field and drops it from the queue rather than resending
		// it.
		write(chat, "What the fuck");
		waitFor(() -> main.getString(R.string.sending_message_edit).equals(status(chat)));
		assertEquals(main.getString(R.string.add_message_badwords), ShadowToast.getTextOfLatestToast());
		tapQueue(chat);
		assertEquals("What the fuck", field(chat).getText().toString());
		assertEquals(0, queue(chat).getCount());
		assertEquals(1, chat.getListItems().size());
	}

	@Test
	public void aReportedCommentIsReportedAndHiddenAfterThreeReports() throws Exception {
		String bob = account("bob@example.org", "Bob");
		comment(bob, CHAT, "Buy cheap pills");
		// The first reply of send is cast to the request itself here, to read the id of the only
		// comment.
		LoadCommentsRequest load = new LoadCommentsRequest(context, listener);
		load.setPictureId(CHAT);
		String id = ((LoadCommentsRequest) send(load)).getResultComments().get(0).getId();
		// Two other accounts report the comment first, so Anna's report through the menu is the
		// third; after a refresh the row shows the deleted text.
		for (String name : new String[] {"carol", "dave"}) {
			account(name + "@example.org", name);
			ReportCommentRequest report = new ReportCommentRequest(context, status());
			report.setCommentId(id);
			send(report);
		}
		account("anna@example.org", "Anna");
		CommentsFragment chat = open(7);
		choose(chat, 0, R.id.menu_report);
		waitFor(() -> main.getString(R.string.comment_reported).equals(ShadowToast.getTextOfLatestToast()));
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> !chat.isLoading());
		assertEquals(main.getString(R.string.messages_message_deleted), rowText(chat, 0));
	}

	@Test
	public void aCommentsTextIsCopied() throws Exception {
		String anna = account("anna@example.org", "Anna");
		comment(anna, CHAT, "Copy me");
		CommentsFragment chat = open(7);
		choose(chat, 0, R.id.menu_copy);
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(main.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myDeletedCommentsCollapseIntoOneRow() throws Exception {
		String anna = account("anna@example.org", "Anna");
		// Keep stays at index 0. Deleting index 1 three times removes One, Two and Three in turn,
		// and each time the local list shrinks by one before the confirming toast.
		for (String text : new String[] {"Keep", "One", "Two", "Three"}) {
			comment(anna, CHAT, text);
		}
		CommentsFragment chat = open(7);
		for (int i = 0; i < 3; i++) {
			ShadowToast.reset();
			choose(chat, 1, R.id.menu_delete);
			assertEquals(3 - i, chat.getListItems().size());
			waitFor(() -> main.getString(R.string.comment_deleted).equals(ShadowToast.getTextOfLatestToast()));
		}
		// After the refresh the three deleted comments come back as one row whose text carries the
		// count 3.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> !chat.isLoading());
		assertEquals(2, chat.getListItems().size());
		assertEquals("Keep", text(chat, 0));
		assertEquals(String.format(main.getString(R.string.messages_message_deleted_multiple), 3), rowText(chat, 1));
	}

	@Test
	public void deletedRunsSplitAfterFiveAndABigRefreshMarksTheSkippedComments() {
		String anna = account("anna@example.org", "Anna");
		// Six deleted comments are shown in runs of at most five: a single-deleted row, then a row
		// counting five.
		for (int i = 0; i < 6; i++) {
			comment(anna, CHAT, "Gone " + i);
		}
		LoadCommentsRequest load = new LoadCommentsRequest(context, listener);
		load.setPictureId(CHAT);
		for (Comment comment : ((LoadCommentsRequest) send(load)).getResultComments()) {
			DeleteCommentRequest delete = new DeleteCommentRequest(context, status());
			delete.setCommentId(comment.getId());
			send(delete);
		}
		CommentsFragment chat = open(7);
		assertEquals(main.getString(R.string.messages_message_deleted), rowText(chat, 0));
		assertEquals(String.format(main.getString(R.string.messages_message_deleted_multiple), 5), rowText(chat, 1));
		// Twenty-one new comments are more than the timed reload fetches. New 0 is left out and a
		// skipped marker sits after the two deleted rows: 2 + 1 + 20 = 23 items.
		for (int i = 0; i < 21; i++) {
			comment(anna, CHAT, "New " + i);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		waitFor(() -> chat.getListItems().size() == 23);
		assertEquals(main.getString(R.string.messages_message_skipped), rowText(chat, 2));
		assertEquals("New 1", text(chat, 3));
	}

	@Test
	public void theChatRulesShowUntilDismissedOnceAndFeedbackIsItsOwnThread() {
		named("anna@example.org", "Anna");
		CommentsFragment chat = open(7);
		// The rules page shows on the first chat visit. Closing it is remembered, so reopening the
		// chat later keeps it hidden, and the feedback thread does not show it.
		View rules = chat.getView().findViewById(R.id.comments_rules_page);
		assertEquals(View.VISIBLE, rules.getVisibility());
		click(chat, R.id.comments_rules_close);
		assertEquals(View.GONE, rules.getVisibility());
		write(chat, "In the chat");
		waitFor(() -> chat.getListItems().size() == 1);

		main.findViewById(R.id.drawer_feedback).performClick();
		CommentsFragment feedback = shown();
		assertEquals(main.getString(R.string.title_feedback), main.getTitle().toString());
		assertEquals(View.GONE, feedback.getView().findViewById(R.id.comments_rules_page).getVisibility());
		assertEquals(0, feedback.getListItems().size());
		write(feedback, "Great app");
		waitFor(() -> feedback.getListItems().size() == 1);

		// Reopening row 7 returns to the chat, which holds only its own comment and not the
		// feedback one.
		CommentsFragment again = open(7);
		assertEquals(View.GONE, again.getView().findViewById(R.id.comments_rules_page).getVisibility());
		assertEquals(1, again.getListItems().size());
		assertEquals("In the chat", text(again, 0));
	}

	/** Signs in from a fresh start, as the settings' account switch does; returns the token. */
	private String account(String email, String name) {
		// Clearing the default preferences drops the previous account's settings, so each sign-in
		// starts from empty settings. The stored account token is returned for later use with
		// sendAs.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		main = signIn(email, name, R.id.login_google);
		return PreferenceManager.getDefaultSharedPreferences(context).getString("account_token_v1", "");
	}

	/** Signs in and chooses the username, so that writing needs no prompt. */
	private String named(String email, String name) {
		String token = account(email, name);
		// The name is set through the webservice, then updateClientInfo reloads the profile. The
		// wait makes sure hasUsername is true before a test writes, so no prompt interrupts it.
		ChangeUsernameRequest change = new ChangeUsernameRequest(context, listener);
		change.setUsername(name);
		send(change);
		main.updateClientInfo();
		waitFor(main::hasUsername);
		return token;
	}

	private Object send(BaseWebserviceRequest request) {
		// Clearing first makes replies.get(0) this request's reply and not an earlier one. Callers
		// cast the result to match the listener they built with: the request itself for the
		// inherited listener, a status for status().
		replies.clear();
		request.send();
		waitFor(() -> !replies.isEmpty());
		return replies.get(0);
	}

	private void comment(String token, String thread, String text) {
		sendAs(token, () -> {
			AddCommentRequest request = new AddCommentRequest(context, listener);
			request.setPictureId(thread);
			request.setText(text);
			return request;
		});
	}

	private StatusListener status() {
		// Both success and error statuses go into replies, so send returns whichever way the
		// request ends.
		return new StatusListener(new ErrorStatusHandler() {
			public void onWebserviceError(WebserviceListener.ErrorStatus status) {
				replies.add(status);
			}

			public boolean isAttached() {
				return true;
			}
		}) {
			public void webserviceSuccess(SimpleStatusRequest.Status status) {
				replies.add(status);
			}
		};
	}

	private CommentsFragment open(int row) {
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		// The row's view is built from the adapter and clicked; row 7 is the public chat in these
		// tests.
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
		return shown();
	}

	private CommentsFragment shown() {
		// Advancing the looper lets the fragment transaction run before the content container is
		// read, and the wait covers the fragment's first load.
		frames();
		CommentsFragment fragment = (CommentsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		waitFor(() -> !fragment.isLoading());
		return fragment;
	}

	private void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private int badge() {
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		// Visibility of the comment notification badge in drawer row 7.
		return drawer.getAdapter().getView(7, null, drawer).findViewById(R.id.draweritem_notify_comment).getVisibility();
	}

	private static String text(CommentsFragment fragment, int index) {
		return fragment.getListItems().get(index).getText();
	}

	private static View row(CommentsFragment fragment, int index) {
		// A fresh row view is built from the adapter, so it shows the current item whether or not
		// the list has laid it out.
		return fragment.getListAdapter().getView(index, null, fragment.getList());
	}

	private static String rowText(CommentsFragment fragment, int index) {
		return ((TextView) row(fragment, index).findViewById(R.id.messages_item_text)).getText().toString();
	}

	private static EditText field(CommentsFragment fragment) {
		return (EditText) fragment.getView().findViewById(R.id.message_write_text);
	}

	private static void click(CommentsFragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
	}

	private void write(CommentsFragment fragment, String text) {
		field(fragment).setText(text);
		click(fragment, R.id.message_write_send);
	}

	private static ListView queue(CommentsFragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.message_sending_list);
	}

	private static String status(CommentsFragment fragment) {
		ListView queue = queue(fragment);
		// Only the first queued message's status is read.
		View item = queue.getAdapter().getView(0, null, queue);
		return ((TextView) item.findViewById(R.id.sending_message_status)).getText().toString();
	}

	private void tapQueue(CommentsFragment fragment) {
		ListView queue = queue(fragment);
		// The first queued row is clicked, and idle lets its handler finish.
		queue.performItemClick(queue.getAdapter().getView(0, null, queue), 0, 0);
		idle();
	}

	/** Long-presses a comment and picks an item of the action mode that the lifted finger opens. */
	private void choose(CommentsFragment fragment, int index, int item) throws Exception {
		ListView list = fragment.getList();
		// Adding the header count turns an item index into the ListView position the long-click
		// listener expects.
		int position = index + list.getHeaderViewsCount();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The action mode is held in a private field of DynamicUpdateDeleteListFragment, read by
		// reflection so the menu item can be performed directly.
		Field mode = DynamicUpdateDeleteListFragment.class.getDeclaredField("listItemActionMode");
		mode.setAccessible(true);
		((ActionMode) mode.get(fragment)).getMenu().performIdentifierAction(item, 0);
		idle();
	}
}
