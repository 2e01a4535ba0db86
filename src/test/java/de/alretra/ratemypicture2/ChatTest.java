package de.alretra.ratemypicture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;


import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.alretra.ratemypicture2.container.AbstractMessage;
import de.alretra.ratemypicture2.container.Chat;
import de.alretra.ratemypicture2.container.ChatMessage;
import de.alretra.ratemypicture2.container.ChatParticipant.Status;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.utils.Constants;
import de.alretra.ratemypicture2.utils.LazyImageHelper;
import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddBlockRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddChatMessageRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddChatParticipantRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddChatRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeChatParticipantStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeUsernameRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteBlockRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteChatMessageRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadChatMessagesRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadChatsRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UpdateClientInfoRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadChatImageRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadPictureRequest;

public class ChatTest extends AppTestCase {
	/**
	 * Preference key under which the app keeps the signed-in account's token; the send helpers
	 * swap its value to act as another account.
	 */
	private static final String TOKEN = "account_token_v1";
	/**
	 * The MainActivity of the account signed in last; account replaces it on each sign-in after
	 * the first.
	 */
	private MainActivity main;
	/**
	 * Last reply from done or status: the request or SimpleStatusRequest.Status on success, else
	 * the error status. Callers cast it to what they expect.
	 */
	private Object reply;

	@SuppressWarnings("rawtypes")
	private final WebserviceListener done = new WebserviceListener<BaseWebserviceRequest>() {
		public void onWebserviceSuccess(BaseWebserviceRequest r) {
			reply = r;
		}

		public void onWebserviceError(BaseWebserviceRequest r, ErrorStatus s, Exception e) {
			reply = s;
		}
	};

	/**
	 * The error handler always reports itself attached, so error statuses reach reply instead of
	 * being dropped.
	 */
	private final StatusListener status = new StatusListener(new ErrorStatusHandler() {
		public boolean isAttached() {
			return true;
		}

		public void onWebserviceError(WebserviceListener.ErrorStatus s) {
			reply = s;
		}
	}) {
		public void webserviceSuccess(SimpleStatusRequest.Status s) {
			reply = s;
		}
	};

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Signs in (first from the launcher, then again through the login screen) and sets a username; gives the token. */
	private String bob, anna;

	/** Bob and Anna (signed in last) with a chat that Anna started and Bob accepted. */
	private String acceptedChat() {
		// The account signed in last is the one the screens show, so here the anna account uses
		// the app while bob acts only through requests.
		bob = account("bob@example.org", "Bobby");
		anna = account("anna@example.org", "Anna");
		String chat = newChat(anna, dev(bob));
		// A null device changes the sender's own status, here accepting the invitation.
		setStatus(bob, chat, Status.ACCEPTED, null);
		return chat;
	}

	private String account(String email, String name) {
		if (main == null) {
			main = signIn(email, name, R.id.login_google);
		} else {
			// Pause and stop run first so the old activity is in the background before the login
			// screen takes over.
			leave(main);
			System.setProperty("gitkit.email", email);
			System.setProperty("gitkit.displayname", name);
			main.showLogin(false);
			LoginActivity login = next(main, LoginActivity.class);
			login.findViewById(R.id.login_google).performClick();
			waitFor(login::isFinishing);
			main = next(login, MainActivity.class);
		}
		ChangeUsernameRequest req = new ChangeUsernameRequest(main, done);
		req.setUsername(name);
		send(req);
		// Asking for the client info again and waiting for hasUsername makes sure the new username
		// is known before the test goes on.
		main.updateClientInfo();
		waitFor(main::hasUsername);
		ids.put(prefs().getString(TOKEN, ""), Constants.ownDeviceId);
		return prefs().getString(TOKEN, "");
	}

	/**
	 * Token to device id, filled only by account; dev gives null for a token it has never seen.
	 */
	private final Map<String, String> ids = new HashMap<>();

	/** The device id of the account with the given token. */
	private String dev(String token) {
		return ids.get(token);
	}

	private void leave(Activity a) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
	}

	/**
	 * reply is cleared before sending so the wait sees only this request's answer; waitFor fails
	 * the test after 10 s without one. The same request is returned so callers can read its
	 * results.
	 */
	private <T extends BaseWebserviceRequest> T send(T req) {
		reply = null;
		req.send();
		waitFor(() -> reply != null);
		return req;
	}

	/** Sends a request as the given account, as its app on another device would. */
	private <T extends BaseWebserviceRequest> T send(String token, Supplier<T> make) {
		String own = prefs().getString(TOKEN, "");
		prefs().edit().putString(TOKEN, token).commit();
		T req = make.get();
		prefs().edit().putString(TOKEN, own).commit();
		return send(req);
	}

	private String newChat(String token, String... with) {
		return send(token, () -> {
			AddChatRequest r = new AddChatRequest(main, done);
			// Device ids are joined with a comma after each one, for example two ids d1 and d2
			// give "d1,d2,".
			r.setParticipants(String.join(",", with) + ",");
			return r;
		}).getResultChat().getId();
	}

	private void setStatus(String token, String chat, Status s, String device) {
		send(token, () -> {
			ChangeChatParticipantStatusRequest r = new ChangeChatParticipantStatusRequest(main, status);
			r.setChatId(chat);
			r.setStatus(s);
			// With a device id the status of that participant is changed instead, as when a
			// participant is removed.
			r.setDeviceId(device);
			return r;
		});
	}

	private void say(String token, String chat, String text) {
		send(token, () -> {
			AddChatMessageRequest r = new AddChatMessageRequest(main, done);
			r.setChatId(chat);
			r.setText(text);
			return r;
		});
	}

	/**
	 * The list comes back newest first; the tests read get(0) as the latest message.
	 */
	private List<ChatMessage> messages(String token, String chat) {
		return send(token, () -> {
			LoadChatMessagesRequest r = new LoadChatMessagesRequest(main, done);
			r.setChatId(chat);
			return r;
		}).getResultChatMessages();
	}

	private Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private ChatOverviewFragment openChats() {
		((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 6, 6);
		// 300 ms of main-looper time let delayed work run before the content fragment is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ChatOverviewFragment f = (ChatOverviewFragment) content();
		waitFor(() -> !f.isLoading());
		return f;
	}

	/**
	 * Linear search by chat id; -1 when the chat is not listed, which the tests use to check that
	 * it is gone.
	 */
	private int indexOf(ChatOverviewFragment f, String chat) {
		for (int i = 0; i < f.getListItems().size(); i++) {
			if (f.getListItems().get(i).getId().equals(chat)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a fresh row from the adapter with no view to reuse, so it shows the item's current
	 * state.
	 */
	private View row(DynamicUpdateListFragment<?> f, int i) {
		return f.getListAdapter().getView(i, null, f.getList());
	}

	private ChatMessagesFragment openChat(ChatOverviewFragment f, String chat) {
		int i = indexOf(f, chat);
		f.getList().performItemClick(null, i, i);
		idle();
		ChatMessagesFragment m = (ChatMessagesFragment) content();
		waitFor(() -> !m.isLoading());
		return m;
	}

	/**
	 * The long-click listener gets a list position, so i is shifted past the header views. The
	 * ACTION_UP event ends the press before the action-mode item is clicked by its id.
	 */
	private void longPressAndPick(DynamicUpdateListFragment<?> f, int i, int item) {
		ListView list = f.getList();
		list.getOnItemLongClickListener().onItemLongClick(list, null, i + list.getHeaderViewsCount(), i);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
		main.findViewById(item).performClick();
		idle();
	}

	/**
	 * Image messages have no text view and appear as "[picture]", which keeps image rows
	 * comparable in the expected lists.
	 */
	private List<String> shown(ChatMessagesFragment f) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < f.getListItems().size(); i++) {
			TextView t = (TextView) row(f, i).findViewById(R.id.messages_item_text);
			texts.add(t == null ? "[picture]" : t.getText().toString());
		}
		return texts;
	}

	/**
	 * Clearing the toasts afterwards keeps a later call from matching this same toast.
	 */
	private void toast(int id) {
		waitFor(() -> main.getString(id).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/**
	 * A 40 by 30 JPEG with one red pixel, Base64-encoded the way the upload requests take it.
	 */
	private static String jpeg() throws Exception {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.setRGB(5, 5, 0xFF0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	private void uploadPicture(String token) throws Exception {
		String pic = jpeg();
		send(token, () -> {
			UploadPictureRequest r = new UploadPictureRequest(main, status);
			r.setSource(Picture.Source.GALLERY);
			r.setGender(Picture.Gender.FEMALE);
			r.setPictureBase64(pic);
			return r;
		});
	}

	private void image(String token, String chat) throws Exception {
		String pic = jpeg();
		send(token, () -> {
			UploadChatImageRequest r = new UploadChatImageRequest(main, done);
			r.setChatId(chat);
			r.setSource(Picture.Source.GALLERY);
			r.setPictureBase64(pic);
			return r;
		});
	}

	/**
	 * Builds the drawer's chat row afresh and checks whether its notification mark is visible.
	 */
	private boolean chatBadge() {
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		View item = drawer.getAdapter().getView(6, null, drawer);
		return item.findViewById(R.id.draweritem_notify_comment).getVisibility() == View.VISIBLE;
	}

	/**
	 * A row whose description has no typeface counts as not bold.
	 */
	private boolean bold(View row) {
		Typeface face = ((TextView) row.findViewById(R.id.chat_item_desc)).getTypeface();
		return face != null && face.getStyle() == Typeface.BOLD;
	}

	/** The account's app sends no registration id: no push for it reaches this device. */
	private void unreachable(String token) {
		send(token, () -> new UpdateClientInfoRequest(main, done));
	}

	/** Requests fail while the app posts to a part of the stand-in that answers nothing (404). */
	private void offline(boolean off) {
		// Passing false restores the plain base URL.
		System.setProperty("rmp.webservice", server.getBaseUrl() + (off ? "down/" : ""));
	}

	/**
	 * The relaunched activity cannot reach the webservice, so whatever it shows comes from what
	 * the app stored earlier.
	 */
	private void restartOffline() {
		leave(main);
		offline(true);
		main = launch();
	}

	/**
	 * The list of shown texts must not be empty here.
	 */
	private String last(ChatMessagesFragment m) {
		List<String> texts = shown(m);
		return texts.get(texts.size() - 1);
	}

	/**
	 * The first search result is picked, so the name must match the wanted account first.
	 */
	private void search(View view, String name) {
		ListView results = (ListView) view.findViewById(R.id.add_chat_username_list);
		((TextView) view.findViewById(R.id.add_chat_username_input)).setText(name);
		view.findViewById(R.id.add_chat_username_search).performClick();
		waitFor(() -> results.getVisibility() == View.VISIBLE);
		results.performItemClick(null, 0, 0);
	}

	@Test
	public void createAChat() {
		// Three accounts, so that carl can be picked and then removed again before the chat is
		// created.
		String bob = account("bob@example.org", "Bobby");
		account("carl@example.org", "Carlo");
		account("anna@example.org", "Anna");
		ChatOverviewFragment chats = openChats();
		View rules = chats.getView().findViewById(R.id.comments_rules_page);
		assertEquals(View.VISIBLE, rules.getVisibility());
		chats.getView().findViewById(R.id.comments_rules_close).performClick();
		assertEquals(View.GONE, rules.getVisibility());
		chats.onOptionsItemSelected(new RoboMenuItem(R.id.menu_chat_add));
		idle();
		AddChatFragment add = (AddChatFragment) content();
		View view = add.getView();
		search(view, "bob");
		search(view, "carl");
		ListView picked = (ListView) view.findViewById(R.id.add_chat_participants);
		// Three rows after two picks: the list also holds the creator, and removing row 2 drops
		// the second pick, leaving a chat with bob alone.
		assertEquals(3, picked.getAdapter().getCount());
		picked.getAdapter().getView(2, null, picked).findViewById(R.id.chat_participants_remove).performClick();
		assertEquals(2, picked.getAdapter().getCount());
		view.findViewById(R.id.add_chat_next).performClick();
		waitFor(() -> content() instanceof ChatMessagesFragment);
		toast(R.string.add_chat_success);
		ChatMessagesFragment messages = (ChatMessagesFragment) content();
		waitFor(() -> !messages.isLoading());
		// A new chat opens with the invitation notice and takes the other participant's name as
		// its title.
		assertEquals(main.getString(R.string.chat_user_invited, "Bobby"), shown(messages).get(0));
		assertEquals("Bobby", main.getTitle().toString());
		List<Chat> bobs = send(bob, () -> new LoadChatsRequest(main, done)).getResultChats();
		assertEquals(Status.INVITED, bobs.get(0).getParticipantStatus());
		assertEquals(2, bobs.get(0).getParticipants().size());
		// the rules stay dismissed
		assertEquals(View.GONE, openChats().getView().findViewById(R.id.comments_rules_page).getVisibility());
	}

	@Test
	public void myChatsShowEachStateAndStayFresh() {
		String bob = account("bob@example.org", "Bobby");
		String anna = account("anna@example.org", "Anna");
		String invited = newChat(bob, dev(anna)), accepted = newChat(bob, dev(anna)), removed = newChat(bob, dev(anna));
		setStatus(anna, accepted, Status.ACCEPTED, null);
		setStatus(anna, removed, Status.ACCEPTED, null);
		say(bob, accepted, "Hello Anna");
		// bob removes anna from the third chat after she has accepted it.
		setStatus(bob, removed, Status.REMOVED, dev(anna));
		refresh(main);
		assertTrue(chatBadge());
		ChatOverviewFragment f = openChats();
		assertEquals(3, f.getListItems().size());
		assertEquals(main.getString(R.string.chat_invited_title, "Bobby"), text(row(f, indexOf(f, invited)), R.id.chat_item_title));
		assertEquals("Bobby: Hello Anna", text(row(f, indexOf(f, accepted)), R.id.chat_item_desc));
		assertTrue(bold(row(f, indexOf(f, accepted))));
		assertEquals(main.getString(R.string.chat_message_left), text(row(f, indexOf(f, removed)), R.id.chat_item_message));
		refresh(main);
		// Opening the chat list clears the badge shown on the earlier refresh.
		assertFalse(chatBadge());
		openChat(f, accepted);
		main.onBackPressed();
		idle();
		// After the chat was opened and left, its row is no longer bold.
		assertFalse(bold(row(f, indexOf(f, accepted))));

		String viaResume = newChat(bob, dev(anna));
		leave(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		waitFor(() -> indexOf(f, viaResume) >= 0);
		// Pushes for bob no longer reach this device, so the chats anna starts with bob show up
		// only through the menu refresh and then the timer.
		unreachable(bob);
		String viaMenu = newChat(anna, dev(bob));
		f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> indexOf(f, viaMenu) >= 0);
		String viaTimer = newChat(anna, dev(bob));
		// Five minutes of main-looper time run the periodic refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		waitFor(() -> indexOf(f, viaTimer) >= 0);
		// A chat started by bob pushes to anna, whose app is on this device.
		String viaPush = newChat(bob, dev(anna));
		waitFor(() -> indexOf(f, viaPush) >= 0);

		restartOffline();
		ChatOverviewFragment cached = openChats();
		// 7 is the first three chats plus the four added later, all read back from what the app
		// stored.
		assertEquals(7, cached.getListItems().size());
		assertTrue(indexOf(cached, viaPush) >= 0);
	}

	/**
	 * Right after the tap the item is marked as updating and its row uses view type 2; the wait
	 * lets the answer come back. The index is taken once, before the tap.
	 */
	private void answer(ChatOverviewFragment f, String chat, int button) {
		int i = indexOf(f, chat);
		row(f, i).findViewById(button).performClick();
		assertTrue(f.getListItems().get(i).isUpdating());
		assertEquals(2, f.getListAdapter().getItemViewType(i));
		waitFor(() -> !f.getListItems().get(i).isUpdating());
	}

	@Test
	public void answerInvitations() {
		String bob = account("bob@example.org", "Bobby");
		String anna = account("anna@example.org", "Anna");
		String join = newChat(bob, dev(anna)), decline = newChat(bob, dev(anna)), block = newChat(bob, dev(anna));
		String withdrawn = newChat(bob, dev(anna));
		ChatOverviewFragment f = openChats();
		// Bob takes the invitation back before Anna answers: the refused answer leaves the row as it was
		setStatus(bob, withdrawn, Status.REMOVED, dev(anna));
		answer(f, withdrawn, R.id.chat_item_button_join);
		assertEquals(Status.INVITED, f.getListItems().get(indexOf(f, withdrawn)).getParticipantStatus());
		answer(f, join, R.id.chat_item_button_join);
		answer(f, decline, R.id.chat_item_button_decline);
		answer(f, block, R.id.chat_item_button_block);
		f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> !f.isLoading());
		assertEquals("Bobby", text(row(f, indexOf(f, join)), R.id.chat_item_title));
		assertEquals(main.getString(R.string.chat_message_declined), text(row(f, indexOf(f, decline)), R.id.chat_item_message));
		assertEquals(main.getString(R.string.chat_message_blocked), text(row(f, indexOf(f, block)), R.id.chat_item_message));
		// Seen from bob, the newest message in the joined chat is the join notice.
		assertEquals(ChatMessage.Type.USER_JOINED, messages(bob, join).get(0).getType());
		// bob's device is now blocked by anna, so a new chat to her is refused; success still sets
		// reply to the request, which carries the status.
		send(bob, () -> {
			AddChatRequest r = new AddChatRequest(main, done);
			r.setParticipants(dev(anna) + ",");
			return r;
		});
		assertEquals(SimpleStatusRequest.Status.DEVICE_BLOCKED, ((AddChatRequest) reply).getResultStatus());
	}

	@Test
	public void deleteAChatFromTheList() {
		String chat = acceptedChat();
		ChatOverviewFragment f = openChats();
		longPressAndPick(f, indexOf(f, chat), R.id.menu_delete);
		// The row disappears at once; the wait below covers the server learning of the leave.
		assertEquals(-1, indexOf(f, chat));
		waitFor(() -> messages(bob, chat).get(0).getType() == ChatMessage.Type.USER_LEFT);
		f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> !f.isLoading());
		// The list is empty because this was the only chat.
		assertEquals(0, f.getListItems().size());
	}

	@Test
	public void readAChat() throws Exception {
		String bob = account("bob@example.org", "Bobby");
		String carl = account("carl@example.org", "Carlo");
		String anna = account("anna@example.org", "Anna");
		uploadPicture(bob);
		String chat = newChat(anna, dev(bob), dev(carl));
		setStatus(bob, chat, Status.ACCEPTED, null);
		for (int i = 0; i < 21; i++) {
			say(bob, chat, "m" + i);
		}
		image(bob, chat);
		setStatus(carl, chat, Status.ACCEPTED, null);
		setStatus(carl, chat, Status.LEFT, null);
		send(anna, () -> {
			AddChatParticipantRequest r = new AddChatParticipantRequest(main, status);
			r.setChatId(chat);
			r.setDeviceId(dev(carl));
			return r;
		});
		setStatus(carl, chat, Status.ACCEPTED, null);
		setStatus(anna, chat, Status.REMOVED, dev(carl));
		ChatMessagesFragment m = openChat(openChats(), chat);
		List<String> page = shown(m);
		// Only the 20 newest of the 30 are loaded first; the last seven of them are m20, the image
		// and carl's five notices.
		assertEquals(20, page.size());
		assertEquals(Arrays.asList("m20", "[picture]", main.getString(R.string.chat_user_joined, "Carlo"),
				main.getString(R.string.chat_user_left, "Carlo"), main.getString(R.string.chat_user_invited, "Carlo"),
				main.getString(R.string.chat_user_joined, "Carlo"), main.getString(R.string.chat_user_removed, "Carlo")),
				page.subList(13, 20));
		// Scrolling to the top loads the ten older entries, so bob's join notice ends up third,
		// after the two invitations.
		m.getList().setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> m.getListItems().size() == 30);
		assertEquals(main.getString(R.string.chat_user_joined, "Bobby"), shown(m).get(2));

		// With bob unreachable, anna's own message comes in only through the two-minute timer,
		// while bob's next message arrives by push.
		unreachable(bob);
		say(anna, chat, "later");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		waitFor(() -> last(m).equals("later"));
		say(bob, chat, "pushed");
		waitFor(() -> last(m).equals("pushed"));

		// 32 entries now; the last ten are what the chat shows after the offline restart.
		List<String> lastTen = shown(m).subList(22, 32);
		restartOffline();
		assertEquals(lastTen, shown(openChat(openChats(), chat)));
	}

	@Test
	public void sendATextWithEmojiAndColour() {
		String chat = acceptedChat();
		ChatMessagesFragment m = openChat(openChats(), chat);
		View view = m.getView();
		// In the emoji popup, child 0 holds the emojis and child 1 the colours; the fourth colour
		// has index 3.
		view.findViewById(R.id.message_write_emoji).performClick();
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) ((ViewGroup) popup.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		((TextView) view.findViewById(R.id.message_write_text)).append(" hello Bob");
		((ViewGroup) ((ViewGroup) popup.getChildAt(1)).getChildAt(0)).getChildAt(3).performClick();
		view.findViewById(R.id.message_write_send).performClick();
		String sent = "\uD83D\uDE00 hello Bob";
		waitFor(() -> last(m).equals(sent));
		ChatMessage got = messages(bob, chat).get(0);
		assertEquals(sent, got.getText());
		assertEquals(3, got.getColor());
		// Seen from bob the message is not his own; the chosen colour is also saved in the
		// preferences.
		assertFalse(got.isOwn());
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(main).getInt("prefs_selected_color", 0));
	}

	@Test
	public void sendAPicture() throws Exception {
		String bob = account("bob@example.org", "Bobby");
		String anna = account("anna@example.org", "Anna");
		String chat = newChat(anna, dev(bob));
		ChatOverviewFragment f = openChats();
		ChatMessagesFragment m = openChat(f, chat);
		RoboMenu menu = new RoboMenu(main);
		m.onCreateOptionsMenu(menu, main.getMenuInflater());
		// The attachment item stays hidden until this account has uploaded a picture and its
		// client info is fetched again.
		assertNull(menu.findItem(R.id.menu_attachment));
		uploadPicture(anna);
		refresh(main);
		m.onOptionsItemSelected(new RoboMenuItem(R.id.menu_attachment));
		// No one has accepted the chat yet, so sending an image is refused with a toast.
		toast(R.string.chat_image_no_participants);
		setStatus(bob, chat, Status.ACCEPTED, null);
		main.onBackPressed();
		f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> !f.isLoading());
		ChatMessagesFragment m2 = openChat(f, chat);
		menu = new RoboMenu(main);
		m2.onCreateOptionsMenu(menu, main.getMenuInflater());
		assertTrue(menu.findItem(R.id.menu_attachment) != null);
		m2.onOptionsItemSelected(new RoboMenuItem(R.id.menu_attachment));
		// Item 1 of the attachment dialog opens a picker with ACTION_GET_CONTENT; the picked
		// result is then answered with a file in the cache directory.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File file = new File(main.getCacheDir(), "pick.jpg");
		Files.write(file.toPath(), Base64.getDecoder().decode(jpeg()));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		assertEquals(View.VISIBLE, m2.getView().findViewById(R.id.message_image_preview_frame).getVisibility());
		m2.getView().findViewById(R.id.message_write_send).performClick();
		waitFor(() -> last(m2).equals("[picture]"));
		ChatMessage got = messages(bob, chat).get(0);
		assertEquals(ChatMessage.Type.IMAGE, got.getType());
		// An image message carries the image id as its text; the large-image URL built from it
		// must serve some bytes.
		assertTrue(new URL(LazyImageHelper.getLargeChatImageUri(got.getText())).openStream().readAllBytes().length > 0);
	}

	@Test
	public void hiddenPicturesShowWhenRevealed() throws Exception {
		String bob = account("bob@example.org", "Bobby");
		String anna = account("anna@example.org", "Anna");
		uploadPicture(bob);
		String chat = newChat(anna, dev(bob));
		setStatus(bob, chat, Status.ACCEPTED, null);
		image(bob, chat);
		ChatMessagesFragment m = openChat(openChats(), chat);
		int i = m.getListItems().size() - 1;
		View row = row(m, i);
		// A received picture starts covered; the first tap only uncovers it and opens nothing.
		assertEquals(View.VISIBLE, row.findViewById(R.id.messages_item_unveil).getVisibility());
		row.findViewById(R.id.messages_item_picture).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity() == null);
		row = row(m, i);
		assertEquals(View.GONE, row.findViewById(R.id.messages_item_unveil).getVisibility());
		row.findViewById(R.id.messages_item_picture).performClick();
		// The second tap opens PictureDialog with the message's image id.
		PictureDialog dialog = next(main, PictureDialog.class);
		assertEquals(m.getListItems().get(i).getText(), dialog.getIntent().getStringExtra("chat_picture_id"));
		assertFalse(dialog.isFinishing());
	}

	/**
	 * -1 when no shown entry has that text.
	 */
	private int indexOfText(ChatMessagesFragment m, String text) {
		return shown(m).indexOf(text);
	}

	@Test
	public void deleteAndCopyMessages() {
		String chat = acceptedChat();
		say(bob, chat, "copy me");
		say(anna, chat, "delete me");
		ChatMessagesFragment m = openChat(openChats(), chat);
		// bob's message is copied and anna's own message is deleted.
		longPressAndPick(m, indexOfText(m, "copy me"), R.id.menu_copy);
		toast(R.string.copied_to_clipboard);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		longPressAndPick(m, indexOfText(m, "delete me"), R.id.menu_delete);
		toast(R.string.chat_message_deleted);
		assertEquals(-1, indexOfText(m, "delete me"));
		// Seen from bob, the newest message now has the deleted status.
		assertEquals(AbstractMessage.Status.DELETED, messages(bob, chat).get(0).getStatus());
	}

	@Test
	public void leaveAChatFromInside() {
		String chat = acceptedChat();
		ChatMessagesFragment m = openChat(openChats(), chat);
		m.onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave));
		waitFor(() -> content() instanceof ChatOverviewFragment);
		ChatOverviewFragment f = (ChatOverviewFragment) content();
		waitFor(() -> !f.isLoading());
		assertEquals(-1, indexOf(f, chat));
		ChatMessage left = messages(bob, chat).get(0);
		assertEquals(ChatMessage.Type.USER_LEFT, left.getType());
		// The leave notice bob sees names the account that left.
		assertEquals("Anna", left.getUsername());
	}

	private String participant(ListView people, int i, int id) {
		return text(people.getAdapter().getView(i, null, people), id);
	}

	@Test
	public void manageParticipants() {
		String bob = account("bob@example.org", "Bobby");
		String carl = account("carl@example.org", "Carlo");
		String anna = account("anna@example.org", "Anna");
		String chat = newChat(anna, dev(bob));
		setStatus(bob, chat, Status.ACCEPTED, null);
		ChatMessagesFragment m = openChat(openChats(), chat);
		// Offline, the participant list fails to load and shows the retry view.
		offline(true);
		m.onOptionsItemSelected(new RoboMenuItem(R.id.menu_participants));
		idle();
		EditChatFragment e = (EditChatFragment) content();
		View retry = e.getView().findViewById(R.id.edit_chat_loading_failed);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		offline(false);
		retry.performClick();
		ListView people = (ListView) e.getView().findViewById(R.id.add_chat_participants);
		// Two rows after the retry, the creator anna first and then bob.
		waitFor(() -> people.getAdapter().getCount() == 2);
		assertEquals("Anna", participant(people, 0, R.id.usersearch_username));
		search(e.getView(), "carl");
		// A new participant first shows as being added, then as invited once the server has
		// answered.
		assertEquals(main.getString(R.string.chat_participant_status_adding), participant(people, 2, R.id.chat_participants_status));
		waitFor(() -> main.getString(R.string.chat_participant_status_invited).equals(participant(people, 2, R.id.chat_participants_status)));
		assertEquals(Status.INVITED, send(carl, () -> new LoadChatsRequest(main, done)).getResultChats().get(0).getParticipantStatus());
		people.getAdapter().getView(2, null, people).findViewById(R.id.chat_participants_remove).performClick();
		assertEquals(2, people.getAdapter().getCount());
		// Removal is checked through carl's own chat list, waiting until it reports REMOVED.
		waitFor(() -> send(carl, () -> new LoadChatsRequest(main, done)).getResultChats().get(0).getParticipantStatus() == Status.REMOVED);
		// reopened, the list leaves Carlo out; he can be invited again
		m.onOptionsItemSelected(new RoboMenuItem(R.id.menu_participants));
		idle();
		View again = content().getView();
		ListView members = (ListView) again.findViewById(R.id.add_chat_participants);
		waitFor(() -> members.getAdapter().getCount() > 0);
		assertEquals(2, members.getAdapter().getCount());
		search(again, "carl");
		waitFor(() -> main.getString(R.string.chat_participant_status_invited).equals(participant(members, 2, R.id.chat_participants_status)));

		// Signs bob in again, so the same participant list is now seen by a participant who did
		// not start the chat.
		account("bob@example.org", "Bobby");
		m = openChat(openChats(), chat);
		m.onOptionsItemSelected(new RoboMenuItem(R.id.menu_participants));
		idle();
		ListView bobs = (ListView) content().getView().findViewById(R.id.add_chat_participants);
		waitFor(() -> bobs.getAdapter().getCount() == 3);
		bobs.getAdapter().getView(2, null, bobs).findViewById(R.id.chat_participants_remove).performClick();
		// bob may not remove row 2, carl, whom anna invited; removing row 1 succeeds and anna sees
		// the removal notice.
		toast(R.string.delete_participant_not_allowed);
		bobs.getAdapter().getView(1, null, bobs).findViewById(R.id.chat_participants_remove).performClick();
		waitFor(() -> messages(anna, chat).get(0).getType() == ChatMessage.Type.USER_REMOVED);
	}

	private void block(String token, String device, boolean block) {
		send(token, () -> {
			// The two request types are built the same way but each has its own setDeviceId, hence
			// the casts.
			SimpleStatusRequest r = block ? new AddBlockRequest(main, status) : new DeleteBlockRequest(main, status);
			if (block) {
				((AddBlockRequest) r).setDeviceId(device);
			} else {
				((DeleteBlockRequest) r).setDeviceId(device);
			}
			return r;
		});
	}

	@Test
	public void aChatIsRefusedWhenBlockedOrOverTheQuota() {
		String bob = account("bob@example.org", "Bobby");
		String anna = account("anna@example.org", "Anna");
		openChats().onOptionsItemSelected(new RoboMenuItem(R.id.menu_chat_add));
		idle();
		View view = content().getView();
		search(view, "bob");
		// bob blocks anna's device after she picked him, so the next tap on add_chat_next is
		// refused as blocked.
		block(bob, dev(anna), true);
		view.findViewById(R.id.add_chat_next).performClick();
		toast(R.string.add_chat_blocked);
		block(bob, dev(anna), false);
		// After 20 chats from this account the next attempt is refused as too many, and the add
		// screen stays open.
		for (int i = 0; i < 20; i++) {
			newChat(anna, dev(bob));
		}
		view.findViewById(R.id.add_chat_next).performClick();
		toast(R.string.add_chat_too_many);
		assertTrue(content() instanceof AddChatFragment);
	}

	@Test
	public void eachRefusedMessageGetsItsAnswer() {
		String chat = acceptedChat();
		ChatMessagesFragment m = openChat(openChats(), chat);
		View view = m.getView();
		TextView input = (TextView) view.findViewById(R.id.message_write_text);
		View sendButton = view.findViewById(R.id.message_write_send);
		// An empty text is refused before sending, blanks and a bad word by the server; only the
		// two refused by the server stay in the sending list.
		sendButton.performClick();
		toast(R.string.message_too_short);
		input.setText("  ");
		sendButton.performClick();
		toast(R.string.add_message_error);
		input.setText("oh shit");
		sendButton.performClick();
		toast(R.string.add_message_badwords);
		ListView queue = (ListView) view.findViewById(R.id.message_sending_list);
		assertEquals(2, queue.getAdapter().getCount());
		// Tapping a queued message puts its text back into the input and drops it from the queue.
		queue.performItemClick(null, 1, 1);
		assertEquals("oh shit", input.getText().toString());
		assertEquals(1, queue.getAdapter().getCount());
		// After 30 messages from anna the next is refused by the limit, then by the block; both
		// stay queued, making three.
		for (int i = 0; i < 30; i++) {
			say(anna, chat, "spam " + i);
		}
		input.setText("one more");
		sendButton.performClick();
		toast(R.string.add_message_limit);
		block(bob, dev(anna), true);
		input.setText("still there?");
		sendButton.performClick();
		toast(R.string.add_message_chat_blocked);
		assertEquals(3, queue.getAdapter().getCount());
	}

	@Test
	public void deletedRunsAndSkippedMessagesShowAsNotices() {
		String chat = acceptedChat();
		for (String text : new String[] {"a", "b", "c"}) {
			say(bob, chat, text);
		}
		// Newest first, so entries 1 and 2 are b and a; the chat then shows one notice for the two
		// deleted messages, followed by c.
		for (ChatMessage gone : messages(bob, chat).subList(1, 3)) {
			send(bob, () -> {
				DeleteChatMessageRequest r = new DeleteChatMessageRequest(main, status);
				r.setMessageId(gone.getId());
				return r;
			});
		}
		ChatMessagesFragment m = openChat(openChats(), chat);
		assertEquals(Arrays.asList(main.getString(R.string.messages_message_deleted_multiple, 2), "c"), shown(m).subList(2, 4));
		// bob is unreachable, so anna's 20 messages bring no push; bob's n20 does, and the reload
		// fetches only the newest 20 (n1 to n20), so n0 shows as a skipped notice before n1.
		unreachable(bob);
		for (int i = 0; i < 20; i++) {
			say(anna, chat, "n" + i);
		}
		say(bob, chat, "n20");
		waitFor(() -> last(m).equals("n20"));
		assertEquals(Arrays.asList(main.getString(R.string.messages_message_skipped), "n1"), shown(m).subList(4, 6));
	}
}
