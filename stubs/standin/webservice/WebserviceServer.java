// Stand-in for the app's webservice (the remote "<base>/v3/api/<file>.php" the request classes post to):
// a small in-memory HTTP server on 127.0.0.1 that computes every reply from what earlier requests stored,
// and serves the uploaded images at <base>pic/{s,m,l}/<id> and <base>chatpic/{s,l,h}/<id>.
// Not part of the app; the app is pointed at it with -Drmp.webservice=<base URL>.
package standin.webservice;

import static de.alretra.ratemypicture2.protobuf.RmpProtobuf.Result.ResultStatus.*;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.alretra.ratemypicture2.protobuf.RmpProtobuf;
import de.alretra.ratemypicture2.protobuf.RmpProtobuf.ChatMessage.Type;
import de.alretra.ratemypicture2.protobuf.RmpProtobuf.ChatParticipant.Status;
import de.alretra.ratemypicture2.protobuf.RmpProtobuf.GenericItem;
import de.alretra.ratemypicture2.protobuf.RmpProtobuf.Picture.Gender;
import de.alretra.ratemypicture2.protobuf.RmpProtobuf.Profile.VerificationStatus;
import de.alretra.ratemypicture2.protobuf.RmpProtobuf.Result;
import de.alretra.ratemypicture2.protobuf.RmpProtobuf.Result.ResultStatus;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.imageio.ImageIO;

public class WebserviceServer {

	private static final String API = "/v3/api/";
	private static final String PUBLIC_CHAT = "ZKdqrJyf", FEEDBACK = "ZKVsppag";
	private static final int PAGE = 20, MAX_PARTICIPANTS = 25, REPORTS_TO_BLOCK = 3;
	/** A picture handed out for rating is held back this long while enough fresh ones remain (nextPictures). */
	private static final long SERVE_AGAIN_AFTER = 600;
	private static final String[] BAD_WORDS = {"fuck", "shit", "bitch", "asshole", "bastard"};
	/** Requests that work without an account (login skipped): the caller is then a guest known by u. */
	private static final Set<String> GUEST_FILES = new HashSet<>(Arrays.asList("update_client_info", "load_pictures",
			"add_rating", "skip_picture", "add_abuse", "load_versus", "add_vote", "load_toplist", "load_themes",
			"load_theme_pictures", "load_comments", "load_profile", "search_user", "add_app_rating", "change_settings"));
	/** Requests that need an account (tkn); gitkit_login makes one. */
	private static final Set<String> ACCOUNT_FILES = new HashSet<>(Arrays.asList("upload_picture", "upload_verification",
			"add_follow", "delete_follow", "load_follows", "add_block", "delete_block", "load_blocks", "load_whats_new.v2",
			"load_my_profile.v2", "load_my_pictures", "delete_my_pictures", "load_latest_ratings", "load_my_comments",
			"load_profile_pictures", "edit_profile_picture", "edit_profile", "change_username", "delete_account",
			"add_comment", "delete_comment", "report_comment", "load_chats", "add_chat", "change_chat_participant_status",
			"add_chat_participant", "load_chat_messages", "add_chat_message", "delete_chat_message", "upload_chat_image"));
	/** Status for a username another account already has (the app maps no status of its own for it). */
	private static final ResultStatus USERNAME_TAKEN = INPUT_BLOCKED;

	private static final class Usr {
		String deviceId, installation = "", displayName = "", gcmRegId = "";
		String username = "", location = "", profilePictureId = "";
		Gender gender = Gender.UNDEFINED;
		/** Anonymous ratings start on, as the app's settings do (it never sends its defaults). */
		boolean account, deleted, anonymousRatings = true, notifyComments = true;
		String genderLimitation = "BOTH";
		long dateAdded, lastSeen, verificationDate, verificationSubmitted;
		/** ratings.size() when the user last looked at the ratings received: later ones are unseen. */
		int ratingsSeen;
		int heartsUsed, givenCountMale, givenCountFemale, givenPointsMale, givenPointsFemale;
		int versusMale, versusFemale, versusCount;
		final int[] givenDist = new int[10];
		VerificationStatus verification = VerificationStatus.UNVERIFIED;
		byte[] verificationPic;
		final LinkedHashMap<String, Long> follows = new LinkedHashMap<>(), blocks = new LinkedHashMap<>();
		final Map<String, Long> served = new HashMap<>();
		/** When each badge ("b" + id) and top list place ("t" + picture id + place) was first seen. */
		final Map<String, Long> earned = new HashMap<>();
		final Set<String> seen = new HashSet<>(), votedPairs = new HashSet<>();
		final List<Long> posts = new ArrayList<>(), ratingTimes = new ArrayList<>(), uploads = new ArrayList<>(),
				chatsCreated = new ArrayList<>();
	}

	private static final class Pic {
		String id, themeId;
		Usr owner;
		byte[] bytes;
		Gender gender;
		RmpProtobuf.Picture.Status status = RmpProtobuf.Picture.Status.OK;
		long date;
		float aspect;
		int ratingCount, ratingPoints, countMale, pointsMale, countFemale, pointsFemale, favs;
		int vCount, vPoints, vCountMale, vPointsMale, vCountFemale, vPointsFemale;
		final int[] dist = new int[10];
		final Set<String> reporters = new HashSet<>();
	}

	private static final class Cmt {
		String id, thread, text;
		Usr author;
		int color;
		long date;
		RmpProtobuf.Comment.Status status = RmpProtobuf.Comment.Status.OK;
		final Set<String> reporters = new HashSet<>();
	}

	private static final class Rtg {
		Usr rater;
		Pic pic;
		int value;
		long date;
		/** The rater's setting when the rating was given: turning it off later reveals no earlier rating. */
		boolean anonymous;
	}

	private static final class Room {
		String id, title = "";
		final List<Part> parts = new ArrayList<>();
		final List<Msg> msgs = new ArrayList<>();
	}

	private static final class Part {
		String id;
		Usr user;
		Status status;
	}

	private static final class Msg {
		String id, text;
		Room room;
		Usr user;
		int color;
		long date;
		RmpProtobuf.ChatMessage.Status status = RmpProtobuf.ChatMessage.Status.OK;
		Type type;
	}

	private HttpServer server;
	private ExecutorService executor;
	private int port;
	private final SecureRandom random = new SecureRandom();
	private final List<String[]> themes = new ArrayList<>();
	private final Map<String, Usr> tokens = new HashMap<>(), guests = new HashMap<>(), providers = new HashMap<>(),
			devices = new HashMap<>();
	private final List<Pic> pictures = new ArrayList<>();
	private final Map<String, Pic> picById = new HashMap<>();
	private final Map<String, List<Cmt>> threads = new HashMap<>();
	private final Map<String, Cmt> cmtById = new LinkedHashMap<>();
	private final List<Rtg> ratings = new ArrayList<>();
	private final List<Room> rooms = new ArrayList<>();
	private final Map<String, Room> roomById = new HashMap<>();
	private final Map<String, Msg> msgById = new HashMap<>();
	private final Map<String, byte[]> chatImages = new HashMap<>(), hiddenImages = new HashMap<>();
	private final List<Integer> appRatings = new ArrayList<>();
	private int latestVersion = 3330;

	private WebserviceServer(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		InputStream in = WebserviceServer.class.getResourceAsStream("themes.txt");
		if (in != null) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] parts = line.split("\\|", 3);
					if (!line.startsWith("#") && parts.length == 3) {
						themes.add(parts);
					}
				}
			}
		}
		listen(port);
	}

	private void listen(int port) throws IOException {
		executor = Executors.newCachedThreadPool();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(API, this::exchange);
		server.setExecutor(executor);
		server.start();
		this.port = server.getAddress().getPort();
	}

	/** Serves again on the same port after stop(), with all it stored (the service restarted). */
	public void restart() throws IOException {
		listen(port);
	}

	public static WebserviceServer start(int port) throws IOException {
		return new WebserviceServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + API;
	}

	/** Stops serving; returns once no request is handled any more, so that no push follows. */
	public void stop() {
		// The requests being handled send their whole reply first; one that comes later is refused.
		executor.shutdown();
		try {
			executor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		WebserviceServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.getBaseUrl());
	}

	// ---------------------------------------------------------------- HTTP

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(API.length());
			byte[] body;
			String type = "application/octet-stream";
			if (path.startsWith("pic/") || path.startsWith("chatpic/")) {
				synchronized (this) {
					body = image(path);
				}
				type = "image/jpeg";
			} else {
				Map<String, String> params = new HashMap<>();
				parseForm(ex.getRequestURI().getRawQuery(), params);
				parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
				String file = path.endsWith(".php") ? path.substring(0, path.length() - 4) : path;
				synchronized (this) {
					body = handle(file, params);
				}
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (!key.isEmpty()) {
				into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
	}

	private byte[] image(String path) throws IOException {
		String[] parts = path.split("/");
		if (parts.length != 3) {
			return null;
		}
		if (parts[0].equals("pic")) {
			Pic p = picById.get(parts[2]);
			boolean size = parts[1].equals("s") || parts[1].equals("m") || parts[1].equals("l");
			return size && p != null && p.status != RmpProtobuf.Picture.Status.DELETED ? p.bytes : null;
		}
		byte[] bytes = chatImages.get(parts[2]);
		if (bytes == null || !(parts[1].equals("s") || parts[1].equals("l") || parts[1].equals("h"))) {
			return null;
		}
		if (parts[1].equals("h")) {
			if (!hiddenImages.containsKey(parts[2])) {
				hiddenImages.put(parts[2], greyJpeg(ImageIO.read(new ByteArrayInputStream(bytes))));
			}
			return hiddenImages.get(parts[2]);
		}
		return bytes;
	}

	/** A plain grey JPEG with the proportions of the given image. */
	private static byte[] greyJpeg(BufferedImage src) throws IOException {
		int w = 64;
		int h = Math.max(1, Math.round(64f * src.getHeight() / src.getWidth()));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, 0x808080);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- dispatch

	private byte[] handle(String file, Map<String, String> p) {
		Result.Builder r = Result.newBuilder().setStatus(SUCCESS);
		latestVersion = Math.max(latestVersion, num(p, "v", 0));
		if (file.equals("gitkit_login")) {
			login(p, r);
			return r.build().toByteArray();
		}
		if (!GUEST_FILES.contains(file) && !ACCOUNT_FILES.contains(file)) {
			return null;
		}
		Usr me = caller(p, GUEST_FILES.contains(file));
		if (me == null) {
			return r.setStatus(LOGIN_REQUIRED).build().toByteArray();
		}
		me.lastSeen = now();
		devices.values().forEach(this::review);
		String minId = p.get("min_id"), maxId = p.get("max_id");
		Gender g = gender(str(p, "g"));
		switch (file) {
			case "update_client_info":
				me.gcmRegId = str(p, "gcm_reg_id");
				r.setClientInfo(clientInfo(me));
				break;
			case "load_pictures":
				addPictures(r, nextPictures(me, g, num(p, "c", 1), p.get("p_id")), true);
				r.setClientInfo(RmpProtobuf.ClientInfo.newBuilder().setHeartCount(hearts(me)));
				break;
			case "add_rating":
				addRating(me, picById.get(str(p, "p_id")), num(p, "r", 0), r);
				addPictures(r, nextPictures(me, g, num(p, "c", 1), null), true);
				r.setClientInfo(RmpProtobuf.ClientInfo.newBuilder().setHeartCount(hearts(me)));
				break;
			case "skip_picture":
				if (picById.containsKey(str(p, "p_id"))) {
					me.seen.add(str(p, "p_id"));
				} else {
					r.setStatus(INVALID_REQUEST);
				}
				break;
			case "add_abuse":
				abuse(me, picById.get(str(p, "p")), str(p, "reason"), r);
				break;
			case "load_versus":
				addPictures(r, versusPairs(me, g, num(p, "c", 1)), true);
				break;
			case "add_vote":
				vote(me, picById.get(str(p, "p_w_id")), picById.get(str(p, "p_l_id")), r);
				addPictures(r, versusPairs(me, g, num(p, "c", 2)), true);
				break;
			case "load_toplist":
				addPictures(r, toplist(g), false);
				break;
			case "load_themes":
				if (!themes.isEmpty()) {
					r.addTheme(theme(week(), true));
					r.addTheme(theme(week() - 1, true));
				}
				break;
			case "load_theme_pictures":
				addPictures(r, page(themePictures(str(p, "t_id")), x -> x.id, minId, maxId, r), false);
				break;
			case "upload_picture":
				upload(me, str(p, "pic"), g, "1".equals(p.get("themed")), r);
				break;
			case "upload_verification":
				verification(me, str(p, "pic"), r);
				break;
			case "search_user":
				search(me, str(p, "username").trim().toLowerCase(Locale.ROOT), r);
				break;
			case "load_profile":
				loadProfile(me, str(p, "d_id"), minId, maxId, r);
				break;
			case "add_follow":
			case "add_block": {
				Usr other = user(str(p, "d_id"));
				if (other == null || other == me) {
					r.setStatus(INVALID_REQUEST);
				} else if (file.equals("add_block")) {
					me.blocks.remove(other.deviceId);
					me.blocks.put(other.deviceId, now());
					me.follows.remove(other.deviceId);
					other.follows.remove(me.deviceId);
				} else if (blocked(me, other)) {
					r.setStatus(DEVICE_BLOCKED);
				} else {
					me.follows.remove(other.deviceId);
					me.follows.put(other.deviceId, now());
				}
				break;
			}
			case "delete_follow":
				me.follows.remove(str(p, "d_id"));
				break;
			case "delete_block":
				me.blocks.remove(str(p, "d_id"));
				break;
			case "load_follows":
				for (Usr u : page(users(me.follows), u -> u.deviceId, minId, maxId, r)) {
					r.addProfile(profile(u, me));
				}
				break;
			case "load_blocks":
				for (Usr u : page(users(me.blocks), u -> u.deviceId, minId, maxId, r)) {
					r.addBlock(RmpProtobuf.Block.newBuilder().setId(u.deviceId).setUsername(u.username)
							.setDeviceId(u.deviceId).setPictureId(u.profilePictureId));
				}
				break;
			case "load_whats_new.v2":
				whatsNew(me, Math.max(0, num(p, "offset", 0)), r);
				break;
			case "load_my_profile.v2": {
				me.ratingsSeen = ratings.size();
				RmpProtobuf.Profile.Builder profile = profile(me, me);
				for (Pic x : page(ownPictures(me, me), x -> x.id, null, null, Result.newBuilder())) {
					profile.addPicture(picture(x, false));
				}
				r.addProfile(profile);
				for (Rtg x : page(receivedRatings(me), x -> null, null, null, Result.newBuilder())) {
					r.addRating(rating(x));
				}
				break;
			}
			case "load_my_pictures":
				addPictures(r, page(myPictures(me, str(p, "order")), x -> x.id, minId, maxId, r), false);
				break;
			case "delete_my_pictures":
				for (String id : str(p, "p_id").split(",")) {
					Pic x = picById.get(id.trim());
					if (x == null || x.owner != me) {
						r.setStatus(INVALID_REQUEST);
					} else {
						deletePicture(x);
					}
				}
				break;
			case "load_latest_ratings": {
				// Rating has no id, so the app cannot page: one reply holds the latest 100.
				List<Rtg> list = receivedRatings(me);
				me.ratingsSeen = ratings.size();
				for (Rtg x : list.subList(0, Math.min(100, list.size()))) {
					r.addRating(rating(x));
				}
				r.addProfile(profile(me, me));
				break;
			}
			case "load_my_comments":
				myComments(me, minId, maxId, r);
				break;
			case "load_profile_pictures":
				addPictures(r, ownPictures(me, me), false);
				break;
			case "edit_profile_picture": {
				Pic x = picById.get(str(p, "p_id"));
				if (x == null || x.owner != me || x.status == RmpProtobuf.Picture.Status.DELETED) {
					r.setStatus(INVALID_REQUEST);
				} else {
					me.profilePictureId = x.id;
				}
				break;
			}
			case "edit_profile":
				editProfile(me, str(p, "username"), gender(str(p, "gender")), str(p, "location").trim(), r);
				break;
			case "change_username":
				editProfile(me, str(p, "username"), Gender.UNDEFINED, me.location, r);
				break;
			case "change_settings":
				me.anonymousRatings = "1".equals(p.get("anonymous_ratings"));
				me.notifyComments = "1".equals(p.get("notify_mypicscomment"));
				me.genderLimitation = str(p, "gender_limitation").equals("MALE") || str(p, "gender_limitation").equals("FEMALE")
						? str(p, "gender_limitation") : "BOTH";
				break;
			case "delete_account":
				deleteAccount(me, "1".equals(p.get("with_comments")));
				break;
			case "load_comments":
				loadComments(me, str(p, "p_id"), minId, maxId, r);
				break;
			case "add_comment":
				addComment(me, str(p, "p_id"), str(p, "text"), num(p, "color", 0), r);
				loadComments(me, str(p, "p_id"), null, str(p, "max_id"), Result.newBuilder()).getCommentList()
						.forEach(r::addComment);
				break;
			case "delete_comment": {
				Cmt c = cmtById.get(str(p, "c_id"));
				Pic x = c == null ? null : picById.get(c.thread);
				if (c == null || (c.author != me && (x == null || x.owner != me))) {
					r.setStatus(INVALID_REQUEST);
				} else {
					c.status = RmpProtobuf.Comment.Status.DELETED;
				}
				break;
			}
			case "report_comment": {
				Cmt c = cmtById.get(str(p, "c_id"));
				if (c == null || c.author == me) {
					r.setStatus(INVALID_REQUEST);
				} else if (c.reporters.add(me.deviceId) && c.reporters.size() >= REPORTS_TO_BLOCK
						&& c.status == RmpProtobuf.Comment.Status.OK) {
					c.status = RmpProtobuf.Comment.Status.BLOCKED;
				}
				break;
			}
			case "add_app_rating": {
				int stars = num(p, "r", 0);
				if (stars < 1 || stars > 5) {
					r.setStatus(INVALID_REQUEST);
				} else {
					appRatings.add(stars);
				}
				break;
			}
			case "load_chats":
				loadChats(me, p.get("chat_id"), minId, maxId, r);
				break;
			case "add_chat":
				addChat(me, str(p, "participants"), r);
				break;
			case "change_chat_participant_status":
				changeParticipant(me, roomById.get(str(p, "chat_id")), str(p, "status"), str(p, "device_id"), r);
				break;
			case "add_chat_participant":
				addParticipant(me, roomById.get(str(p, "chat_id")), user(str(p, "device_id")), r);
				break;
			case "load_chat_messages": {
				Room room = roomById.get(str(p, "chat_id"));
				if (room == null || part(room, me) == null) {
					r.setStatus(INVALID_REQUEST);
				} else {
					for (Msg m : page(newestFirst(room.msgs), m -> m.id, minId, maxId, r)) {
						r.addChatMessage(message(m, me));
					}
				}
				break;
			}
			case "add_chat_message":
			case "upload_chat_image": {
				Room room = roomById.get(str(p, "chat_id"));
				addMessage(me, room, file.equals("upload_chat_image"), str(p, "text"), num(p, "color", 0), str(p, "pic"), r);
				if (room != null && part(room, me) != null) {
					for (Msg m : page(newestFirst(room.msgs), m -> m.id, null, str(p, "max_id"), Result.newBuilder())) {
						r.addChatMessage(message(m, me));
					}
				}
				break;
			}
			case "delete_chat_message": {
				Msg m = msgById.get(str(p, "message_id"));
				if (m == null || m.user != me || (m.type != Type.TEXT && m.type != Type.IMAGE)) {
					r.setStatus(INVALID_REQUEST);
				} else {
					m.status = RmpProtobuf.ChatMessage.Status.DELETED;
				}
				break;
			}
			default:
				return null;
		}
		return r.build().toByteArray();
	}

	// ---------------------------------------------------------------- accounts

	private void login(Map<String, String> p, Result.Builder r) {
		String[] identity = verifyToken(str(p, "token"));
		if (identity == null) {
			r.setStatus(INVALID_REQUEST);
			return;
		}
		String key = identity[0] + "\n" + identity[1];
		Usr me = providers.get(key);
		if (me == null) {
			// A new account takes over what this installation did as a guest (ratings, device id).
			me = guests.remove(str(p, "u"));
			if (me == null) {
				me = newUser(str(p, "u"));
			}
			me.account = true;
			providers.put(key, me);
		}
		me.displayName = str(p, "displayname").isEmpty() ? identity[3] : str(p, "displayname");
		me.installation = str(p, "u");
		me.lastSeen = now();
		String token = newId(32);
		tokens.put(token, me);
		r.setAccountToken(token);
	}

	/**
	 * The sign-in stand-in's token: "gitkit-standin." + P + "." + H, P = URL-safe base64 (no padding) of
	 * "providerId\nlocalId\nemail\ndisplayName", H = hex SHA-256 of P + "|rmp-gitkit-standin".
	 * Returns the four fields, or null for a bad token.
	 */
	private static String[] verifyToken(String token) {
		String prefix = "gitkit-standin.";
		int dot = token.lastIndexOf('.');
		if (!token.startsWith(prefix) || dot <= prefix.length()) {
			return null;
		}
		String payload = token.substring(prefix.length(), dot);
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((payload + "|rmp-gitkit-standin").getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			if (!hex.toString().equals(token.substring(dot + 1))) {
				return null;
			}
			String[] fields = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8).split("\n", -1);
			return fields.length == 4 && !fields[0].isEmpty() && !fields[1].isEmpty() ? fields : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The caller by tkn; without a token a guest by u where guests are allowed; null means LOGIN_REQUIRED. */
	private Usr caller(Map<String, String> p, boolean guestAllowed) {
		String token = str(p, "tkn"), installation = str(p, "u");
		if (!token.isEmpty()) {
			return tokens.get(token);
		}
		if (!guestAllowed || installation.isEmpty()) {
			return null;
		}
		Usr guest = guests.get(installation);
		if (guest == null) {
			guest = newUser(installation);
			guests.put(installation, guest);
		}
		return guest;
	}

	private Usr newUser(String installation) {
		Usr u = new Usr();
		do {
			u.deviceId = newId(12);
		} while (devices.containsKey(u.deviceId));
		u.installation = installation;
		u.dateAdded = now();
		u.lastSeen = u.dateAdded;
		devices.put(u.deviceId, u);
		return u;
	}

	private Usr user(String deviceId) {
		Usr u = devices.get(deviceId);
		return u == null || u.deleted ? null : u;
	}

	private static boolean blocked(Usr a, Usr b) {
		return a != null && b != null && (a.blocks.containsKey(b.deviceId) || b.blocks.containsKey(a.deviceId));
	}

	private void editProfile(Usr me, String username, Gender gender, String location, Result.Builder r) {
		String name = username.trim();
		ResultStatus status = SUCCESS;
		if (name.length() < 3) {
			status = INPUT_TOO_SHORT;
		} else if (name.length() > 20) {
			status = INVALID_REQUEST;
		} else if (badWords(name)) {
			status = INPUT_BLOCKED;
		} else if (!location.isEmpty() && (location.length() < 2 || location.length() > 40
				|| !location.matches("[\\p{L} .,'-]+"))) {
			status = LOCATION_INVALID;
		} else if (gender != Gender.UNDEFINED && me.gender != Gender.UNDEFINED && gender != me.gender) {
			status = GENDER_CHANGE_FORBIDDEN;
		} else {
			for (Usr u : devices.values()) {
				if (u != me && !u.deleted && u.username.equalsIgnoreCase(name)) {
					status = USERNAME_TAKEN;
				}
			}
		}
		r.setStatus(status);
		if (status == SUCCESS) {
			me.username = name;
			me.location = location;
			if (gender != Gender.UNDEFINED) {
				me.gender = gender;
			}
		}
	}

	private void deleteAccount(Usr me, boolean withComments) {
		me.deleted = true;
		tokens.values().removeIf(u -> u == me);
		providers.values().removeIf(u -> u == me);
		guests.values().removeIf(u -> u == me);
		devices.remove(me.deviceId);
		for (Pic x : pictures) {
			if (x.owner == me) {
				deletePicture(x);
			}
		}
		if (withComments) {
			for (Cmt c : cmtById.values()) {
				if (c.author == me) {
					c.status = RmpProtobuf.Comment.Status.DELETED;
				}
			}
		}
		for (Room room : rooms) {
			Part mine = part(room, me);
			if (mine != null && mine.status != Status.LEFT) {
				setStatus(room, mine, Status.LEFT);
				chatPush(room, me, null);
			}
		}
	}

	private RmpProtobuf.ClientInfo.Builder clientInfo(Usr me) {
		long myPicsComment = 0, publicChat = 0, myRatings = 0, chatMessage = 0;
		for (Cmt c : cmtById.values()) {
			Pic x = picById.get(c.thread);
			if (c.author != me && c.status == RmpProtobuf.Comment.Status.OK) {
				if (x != null && x.owner == me && me.notifyComments) {
					myPicsComment = Math.max(myPicsComment, c.date);
				}
				if (c.thread.equals(PUBLIC_CHAT)) {
					publicChat = Math.max(publicChat, c.date);
				}
			}
		}
		for (Rtg x : ratings) {
			if (x.pic.owner == me) {
				myRatings = Math.max(myRatings, x.date);
			}
		}
		for (Room room : rooms) {
			Part mine = part(room, me);
			if (mine != null && active(mine.status, true)) {
				for (Msg m : room.msgs) {
					if (m.user != me || (m.type != Type.TEXT && m.type != Type.IMAGE)) {
						chatMessage = Math.max(chatMessage, m.date);
					}
				}
			}
		}
		RmpProtobuf.ClientInfo.Builder b = RmpProtobuf.ClientInfo.newBuilder().setUsername(me.username)
				.setProfile(profile(me, me)).setLatestVersion(latestVersion)
				// with no registration id for this client, pushes can't reach it: it is to register again
				.setAction(me.gcmRegId.isEmpty() ? RmpProtobuf.ClientInfo.Action.REREGISTER_GCM : RmpProtobuf.ClientInfo.Action.NONE)
				.setLatestMyPicsCommentDate(myPicsComment).setLatestChatCommentDate(publicChat)
				.setLatestMyRatingsDate(myRatings).setLatestChatMessageDate(chatMessage)
				.setCanSendImages(canSendImages(me)).setHeartCount(hearts(me));
		if (!themes.isEmpty()) {
			b.setTheme(theme(week(), false));
		}
		return b;
	}

	/** Images in chats: for verified accounts and accounts with a picture online. */
	private boolean canSendImages(Usr me) {
		return me.account && (me.verification == VerificationStatus.VERIFIED || picCount(me) > 0);
	}

	/** 3 hearts to start with, one more for every 10 ratings given, minus those given away. */
	private static int hearts(Usr me) {
		return Math.max(0, 3 + me.ratingTimes.size() / 10 - me.heartsUsed);
	}

	/** Ratings given in the last 24 hours (0-100); 25 or more give the activity bonus. */
	private static int activity(Usr u) {
		long since = now() - 86400;
		int count = 0;
		for (long t : u.ratingTimes) {
			if (t > since) {
				count++;
			}
		}
		return Math.min(100, count);
	}

	// ---------------------------------------------------------------- pictures

	private void upload(Usr me, String base64, Gender g, boolean themed, Result.Builder r) {
		long since = now() - 86400;
		byte[] bytes = jpeg(base64);
		BufferedImage img = read(bytes);
		Gender gender = g != Gender.UNDEFINED ? g : me.gender;
		if (img == null || gender == Gender.UNDEFINED) {
			r.setStatus(INVALID_REQUEST);
			return;
		}
		// 30 a day: more than one page (20) of my pictures
		if (me.uploads.stream().filter(t -> t > since).count() >= 30) {
			r.setStatus(INPUT_QUOTA);
			return;
		}
		Pic x = new Pic();
		do {
			x.id = newId(8);
		} while (picById.containsKey(x.id) || x.id.equals(PUBLIC_CHAT) || x.id.equals(FEEDBACK));
		x.owner = me;
		x.bytes = bytes;
		x.gender = gender;
		x.date = now();
		x.aspect = (float) img.getWidth() / img.getHeight();
		// The stand-in's review: after one of the account's pictures was blocked, new uploads wait for a reviewer.
		if (pictures.stream().anyMatch(y -> y.owner == me && y.status == RmpProtobuf.Picture.Status.BLOCKED)) {
			x.status = RmpProtobuf.Picture.Status.WAITING_FOR_REVIEW;
		}
		if (themed && !themes.isEmpty()) {
			x.themeId = theme(week(), false).getId();
		}
		pictures.add(x);
		picById.put(x.id, x);
		me.uploads.add(x.date);
		if (me.gender == Gender.UNDEFINED) {
			me.gender = gender;
		}
		if (me.profilePictureId.isEmpty()) {
			me.profilePictureId = x.id;
		}
	}

	/** A readable photo waits (PENDING) for the review. */
	private void verification(Usr me, String base64, Result.Builder r) {
		byte[] bytes = jpeg(base64);
		if (read(bytes) == null) {
			r.setStatus(INVALID_REQUEST);
		} else if (me.verification != VerificationStatus.VERIFIED) {
			me.verificationPic = bytes;
			me.verification = VerificationStatus.PENDING;
			me.verificationSubmitted = now();
		}
	}

	/**
	 * The stand-in's reviewer: a verification that has waited the review time (system property
	 * rmp.standin.review, in seconds, 60 by default) is verified if the account has a picture online,
	 * else declined.
	 */
	private void review(Usr u) {
		if (u.verification == VerificationStatus.PENDING
				&& now() - u.verificationSubmitted >= Long.getLong("rmp.standin.review", 60)) {
			u.verification = picCount(u) > 0 ? VerificationStatus.VERIFIED : VerificationStatus.DENIED;
			u.verificationDate = now();
		}
	}

	private static byte[] jpeg(String base64) {
		try {
			return Base64.getMimeDecoder().decode(base64.replace(' ', '+'));
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}

	private static BufferedImage read(byte[] bytes) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			return img != null && img.getWidth() > 0 && img.getHeight() > 0 ? img : null;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private void deletePicture(Pic x) {
		x.status = RmpProtobuf.Picture.Status.DELETED;
		if (x.owner.profilePictureId.equals(x.id)) {
			List<Pic> rest = ownPictures(x.owner, x.owner);
			x.owner.profilePictureId = rest.isEmpty() ? "" : rest.get(0).id;
		}
	}

	private int picCount(Usr u) {
		int count = 0;
		for (Pic x : pictures) {
			if (x.owner == u && x.status == RmpProtobuf.Picture.Status.OK) {
				count++;
			}
		}
		return count;
	}

	/** The owner's pictures newest first: all but deleted ones for the owner, the OK ones for others. */
	private List<Pic> ownPictures(Usr owner, Usr viewer) {
		List<Pic> list = new ArrayList<>();
		for (Pic x : newestFirst(pictures)) {
			if (x.owner == owner && (x.status == RmpProtobuf.Picture.Status.OK
					|| (owner == viewer && x.status != RmpProtobuf.Picture.Status.DELETED))) {
				list.add(x);
			}
		}
		return list;
	}

	private List<Pic> myPictures(Usr me, String order) {
		List<Pic> list = ownPictures(me, me);
		switch (order) {
			case "com":
				list.sort(Comparator.comparingInt((Pic x) -> -commentCount(x)));
				break;
			case "avg":
				list.sort(Comparator.comparingDouble((Pic x) -> -average(x)));
				break;
			case "heart":
				list.sort(Comparator.comparingInt((Pic x) -> -x.favs));
				break;
			default:
				break;
		}
		return list;
	}

	private static double average(Pic x) {
		return x.ratingCount == 0 ? 0 : (double) x.ratingPoints / x.ratingCount;
	}

	private boolean rateable(Usr me, Pic x, Gender g) {
		String limit = x.owner.genderLimitation;
		return x.status == RmpProtobuf.Picture.Status.OK && x.owner != me && !me.seen.contains(x.id) && !blocked(me, x.owner)
				&& (g == Gender.UNDEFINED || x.gender == g) && (limit.equals("BOTH") || limit.equals(me.gender.name()));
	}

	/**
	 * Pictures to rate: not own, not rated or skipped, of gender g, allowed by the owner's gender limitation, not
	 * handed out in the last 10 minutes; owners with the activity bonus and fewest ratings first. When fewer of
	 * these remain than asked for, those handed out earlier follow (the app may have dropped them from its queue).
	 */
	private List<Pic> nextPictures(Usr me, Gender g, int count, String firstId) {
		List<Pic> list = new ArrayList<>();
		Pic first = firstId == null ? null : picById.get(firstId);
		if (first != null && rateable(me, first, g)) {
			list.add(first);
		}
		List<Pic> candidates = new ArrayList<>(), servedEarlier = new ArrayList<>();
		for (Pic x : newestFirst(pictures)) {
			Long served = me.served.get(x.id);
			if (x != first && rateable(me, x, g)) {
				(served == null || now() - served > SERVE_AGAIN_AFTER ? candidates : servedEarlier).add(x);
			}
		}
		candidates.sort(Comparator.comparingInt((Pic x) -> activity(x.owner) >= 25 ? 0 : 1).thenComparingInt(x -> x.ratingCount));
		candidates.addAll(servedEarlier);
		for (Pic x : candidates) {
			if (list.size() >= Math.min(count, 10)) {
				break;
			}
			list.add(x);
		}
		for (Pic x : list) {
			me.served.put(x.id, now());
		}
		return list;
	}

	private void addRating(Usr me, Pic x, int value, Result.Builder r) {
		if (x == null || value < 1 || value > 11 || !rateable(me, x, Gender.UNDEFINED)) {
			r.setStatus(x != null && blocked(me, x.owner) ? DEVICE_BLOCKED : INVALID_REQUEST);
		} else if (value == 11 && hearts(me) <= 0) {
			r.setStatus(INPUT_QUOTA);
		} else {
			// A heart counts as 10 points and as a favourite.
			int points = Math.min(10, value);
			x.ratingCount++;
			x.ratingPoints += points;
			x.dist[points - 1]++;
			if (me.gender == Gender.MALE) {
				x.countMale++;
				x.pointsMale += points;
			} else if (me.gender == Gender.FEMALE) {
				x.countFemale++;
				x.pointsFemale += points;
			}
			if (value == 11) {
				x.favs++;
				me.heartsUsed++;
			}
			me.givenDist[points - 1]++;
			// The given points are kept 0-based (rating - 1), as MyStatsFragment reads them.
			if (x.gender == Gender.MALE) {
				me.givenCountMale++;
				me.givenPointsMale += points - 1;
			} else {
				me.givenCountFemale++;
				me.givenPointsFemale += points - 1;
			}
			me.ratingTimes.add(now());
			Rtg rating = new Rtg();
			rating.rater = me;
			rating.pic = x;
			rating.value = value;
			rating.date = now();
			rating.anonymous = me.anonymousRatings;
			ratings.add(rating);
			int unseen = 0;
			for (Rtg y : ratings.subList(x.owner.ratingsSeen, ratings.size())) {
				unseen += y.pic.owner == x.owner && y.pic.status != RmpProtobuf.Picture.Status.DELETED ? 1 : 0;
			}
			push(Collections.singletonList(x.owner), Map.of("type", "mypics_rating", "rating_count", String.valueOf(unseen)));
		}
		if (x != null) {
			me.seen.add(x.id);
		}
	}

	private void abuse(Usr me, Pic x, String reason, Result.Builder r) {
		List<String> reasons = Arrays.asList("NUDITY", "CELEBRITY", "UNDERAGE", "GENDER", "OTHER");
		if (x == null || x.owner == me || !reasons.contains(reason)) {
			r.setStatus(INVALID_REQUEST);
			return;
		}
		me.seen.add(x.id);
		if (x.reporters.add(me.deviceId) && x.reporters.size() >= REPORTS_TO_BLOCK && x.status == RmpProtobuf.Picture.Status.OK) {
			x.status = RmpProtobuf.Picture.Status.BLOCKED;
		}
	}

	private static String pair(Pic a, Pic b) {
		return a.id.compareTo(b.id) < 0 ? a.id + "|" + b.id : b.id + "|" + a.id;
	}

	/** Pairs of same-gender pictures the caller has not voted on yet, fewest versus votes first. */
	private List<Pic> versusPairs(Usr me, Gender g, int count) {
		List<Pic> pool = new ArrayList<>(), list = new ArrayList<>();
		for (Pic x : newestFirst(pictures)) {
			if (x.status == RmpProtobuf.Picture.Status.OK && x.owner != me && !blocked(me, x.owner)
					&& (g == Gender.UNDEFINED || x.gender == g)) {
				pool.add(x);
			}
		}
		for (int k = 0; k < Math.min(5, Math.max(1, (count + 1) / 2)); k++) {
			Pic[] best = null;
			for (int i = 0; i < pool.size(); i++) {
				for (int j = i + 1; j < pool.size(); j++) {
					Pic a = pool.get(i), b = pool.get(j);
					if (a.gender == b.gender && !list.contains(a) && !list.contains(b)
							&& !me.votedPairs.contains(pair(a, b))
							&& (best == null || a.vCount + b.vCount < best[0].vCount + best[1].vCount)) {
						best = new Pic[] {a, b};
					}
				}
			}
			if (best == null) {
				break;
			}
			list.addAll(Arrays.asList(best));
		}
		return list;
	}

	private void vote(Usr me, Pic winner, Pic loser, Result.Builder r) {
		if (winner == null || loser == null || winner == loser || winner.gender != loser.gender
				|| winner.owner == me || loser.owner == me || me.votedPairs.contains(pair(winner, loser))
				|| winner.status != RmpProtobuf.Picture.Status.OK || loser.status != RmpProtobuf.Picture.Status.OK) {
			r.setStatus(INVALID_REQUEST);
			return;
		}
		me.votedPairs.add(pair(winner, loser));
		for (Pic x : Arrays.asList(winner, loser)) {
			int point = x == winner ? 1 : 0;
			x.vCount++;
			x.vPoints += point;
			if (me.gender == Gender.MALE) {
				x.vCountMale++;
				x.vPointsMale += point;
			} else if (me.gender == Gender.FEMALE) {
				x.vCountFemale++;
				x.vPointsFemale += point;
			}
		}
		me.versusCount++;
		if (winner.gender == Gender.MALE) {
			me.versusMale++;
		} else {
			me.versusFemale++;
		}
	}

	/** The 25 best-rated OK pictures of that gender (either for UNDEFINED). */
	private List<Pic> toplist(Gender g) {
		List<Pic> list = new ArrayList<>();
		for (Pic x : newestFirst(pictures)) {
			if (x.status == RmpProtobuf.Picture.Status.OK && x.ratingCount > 0 && (g == Gender.UNDEFINED || x.gender == g)) {
				list.add(x);
			}
		}
		list.sort(Comparator.comparingDouble((Pic x) -> -average(x)).thenComparingInt(x -> -x.ratingCount));
		return list.subList(0, Math.min(25, list.size()));
	}

	private List<Pic> themePictures(String themeId) {
		List<Pic> list = new ArrayList<>();
		for (Pic x : newestFirst(pictures)) {
			if (themeId.equals(x.themeId) && x.status == RmpProtobuf.Picture.Status.OK) {
				list.add(x);
			}
		}
		return list;
	}

	private static long week() {
		return Math.floorDiv(Math.floorDiv(now(), 86400) + 3, 7);
	}

	private RmpProtobuf.Theme theme(long week, boolean withPictures) {
		String[] line = themes.get((int) Math.floorMod(week, (long) themes.size()));
		RmpProtobuf.Theme.Builder b = RmpProtobuf.Theme.newBuilder().setId(line[0] + "-" + week).setTitle(line[1])
				.setDescription(line[2]).setActive(week == week());
		if (withPictures) {
			for (Pic x : page(themePictures(b.getId()), x -> x.id, null, null, Result.newBuilder())) {
				b.addPicture(picture(x, false));
			}
		}
		return b.build();
	}

	private int commentCount(Pic x) {
		int count = 0;
		for (Cmt c : threads.getOrDefault(x.id, Collections.emptyList())) {
			if (c.status == RmpProtobuf.Comment.Status.OK) {
				count++;
			}
		}
		return count;
	}

	private long latestCommentDate(Pic x) {
		long date = 0;
		for (Cmt c : threads.getOrDefault(x.id, Collections.emptyList())) {
			if (c.status == RmpProtobuf.Comment.Status.OK) {
				date = Math.max(date, c.date);
			}
		}
		return date;
	}

	private void addPictures(Result.Builder r, List<Pic> list, boolean withBytes) {
		for (Pic x : list) {
			r.addPicture(picture(x, withBytes));
		}
	}

	private RmpProtobuf.Picture.Builder picture(Pic x, boolean withBytes) {
		int comments = commentCount(x), betterThan = 0, others = 0;
		for (Pic y : pictures) {
			if (y != x && y.gender == x.gender && y.status == RmpProtobuf.Picture.Status.OK && y.ratingCount > 0) {
				others++;
				betterThan += average(y) < average(x) ? 1 : 0;
			}
		}
		RmpProtobuf.Picture.Builder b = RmpProtobuf.Picture.newBuilder().setId(x.id).setDeviceId(x.owner.deviceId)
				.setUsername(x.owner.username).setGender(x.gender).setStatus(x.status).setRatingCount(x.ratingCount)
				.setRatingPoints(x.ratingPoints).setBetterThan(others == 0 ? 0 : betterThan * 1000 / others)
				.setCommentCount(comments).setFavoriteCount(x.favs).setLatestCommentDate(latestCommentDate(x))
				.setRatingCountMale(x.countMale).setRatingPointsMale(x.pointsMale).setRatingCountFemale(x.countFemale)
				.setRatingPointsFemale(x.pointsFemale).setProfilePictureCount(picCount(x.owner)).setOnlineSince(x.date)
				.setVersusCount(x.vCount).setVersusPoints(x.vPoints).setVersusCountMale(x.vCountMale)
				.setVersusPointsMale(x.vPointsMale).setVersusCountFemale(x.vCountFemale)
				.setVersusPointsFemale(x.vPointsFemale).setAspectratio(x.aspect);
		for (int n : x.dist) {
			b.addRatingDistribution(n);
		}
		if (withBytes) {
			b.setPicture(ByteString.copyFrom(x.bytes));
		}
		return b;
	}

	// ---------------------------------------------------------------- profiles

	/** Profile counts are about the ratings the user gave, split by the gender of the rated picture. */
	private RmpProtobuf.Profile.Builder profile(Usr u, Usr viewer) {
		int activity = activity(u);
		RmpProtobuf.Profile.Builder b = RmpProtobuf.Profile.newBuilder().setUsername(u.username).setDeviceId(u.deviceId)
				.setRatingCountMale(u.givenCountMale).setRatingCountFemale(u.givenCountFemale)
				.setRatingPointsMale(u.givenPointsMale).setRatingPointsFemale(u.givenPointsFemale)
				.setActivity(activity).setActivityBonus(activity >= 25).setProfilePictureId(u.profilePictureId)
				.setGender(u.gender).setLocation(u.location).setPicCount(picCount(u))
				.setFollowStatus(viewer.follows.containsKey(u.deviceId) ? RmpProtobuf.Profile.FollowStatus.FOLLOWING
						: RmpProtobuf.Profile.FollowStatus.NOT_FOLLOWING)
				.setLastSeenDate(u.lastSeen).setDateAdded(u.dateAdded).setFollowedCount(followers(u)).addAllBadges(badges(u))
				.setFollowingCount(users(u.follows).size()).setVerificationStatus(u.verification)
				.setVersusCount(u.versusCount).setVersusCountMale(u.versusMale).setVersusCountFemale(u.versusFemale);
		for (int n : u.givenDist) {
			b.addRatingDistribution(n);
		}
		return b;
	}

	private int followers(Usr u) {
		int followers = 0;
		for (Usr other : devices.values()) {
			if (!other.deleted && other.follows.containsKey(u.deviceId)) {
				followers++;
			}
		}
		return followers;
	}

	/** The best top list place of each of the user's pictures in the list (1-25). */
	private Map<Pic, Integer> places(Usr u) {
		Map<Pic, Integer> places = new LinkedHashMap<>();
		for (Pic x : pictures) {
			int place = x.owner == u ? toplist(x.gender).indexOf(x) + 1 : 0;
			if (place > 0) {
				places.put(x, place);
			}
		}
		return places;
	}

	/**
	 * Badge ids as BadgesList numbers them: per group the highest level reached (ratings given, public chat,
	 * feedback, followers, top list place, hearts received, chat messages, comments, days since joining, versus).
	 */
	private List<Integer> badges(Usr u) {
		int publicChat = 0, feedback = 0, comments = 0, messages = 0, hearts = 0, best = 26;
		for (Cmt c : cmtById.values()) {
			if (c.author == u && c.status == RmpProtobuf.Comment.Status.OK) {
				publicChat += c.thread.equals(PUBLIC_CHAT) ? 1 : 0;
				feedback += c.thread.equals(FEEDBACK) ? 1 : 0;
				comments += picById.containsKey(c.thread) ? 1 : 0;
			}
		}
		for (Msg m : msgById.values()) {
			messages += m.user == u && (m.type == Type.TEXT || m.type == Type.IMAGE) ? 1 : 0;
		}
		for (Pic x : pictures) {
			hearts += x.owner == u && x.status == RmpProtobuf.Picture.Status.OK ? x.favs : 0;
		}
		for (int place : places(u).values()) {
			best = Math.min(best, place);
		}
		List<Integer> list = new ArrayList<>();
		level(list, 1, u.ratingTimes.size(), 10, 100, 1000);
		level(list, 4, publicChat, 1, 50, 500);
		level(list, 7, feedback, 1);
		level(list, 8, followers(u), 1, 10, 100);
		level(list, 11, 26 - best, 1, 16, 23, 25);
		level(list, 15, hearts, 10, 100);
		level(list, 17, messages, 1, 100, 1000);
		level(list, 20, comments, 1, 100, 1000);
		level(list, 23, (int) ((now() - u.dateAdded) / 86400), 30, 365, 1000);
		level(list, 26, u.versusCount, 1, 100, 1000, 10000);
		for (int id : list) {
			u.earned.putIfAbsent("b" + id, now());
		}
		return list;
	}

	private static void level(List<Integer> list, int first, int value, int... thresholds) {
		int reached = 0;
		for (int threshold : thresholds) {
			reached += value >= threshold ? 1 : 0;
		}
		if (reached > 0) {
			list.add(first + reached - 1);
		}
	}

	private void loadProfile(Usr me, String deviceId, String minId, String maxId, Result.Builder r) {
		Usr u = user(deviceId);
		if (u == null) {
			// The app reads profile[0] unchecked: an unknown (or anonymous, "") id gets an empty profile.
			r.setStatus(INVALID_REQUEST).addProfile(RmpProtobuf.Profile.newBuilder().setDeviceId(deviceId).setLastSeenDate(1));
		} else if (blocked(me, u)) {
			r.setStatus(DEVICE_BLOCKED).addProfile(RmpProtobuf.Profile.newBuilder().setDeviceId(u.deviceId)
					.setUsername(u.username).setLastSeenDate(u.lastSeen).setDateAdded(u.dateAdded));
		} else {
			RmpProtobuf.Profile.Builder b = profile(u, me);
			// Pages of 10, so that a day's uploads (20 at most) fill more than one page.
			for (Pic x : page(ownPictures(u, me), x -> x.id, minId, maxId, r, 10)) {
				b.addPicture(picture(x, false));
			}
			r.addProfile(b);
		}
	}

	/** Accounts with a username containing the text, not blocked either way; 10 at most. */
	private void search(Usr me, String text, Result.Builder r) {
		List<Usr> found = new ArrayList<>();
		for (Usr u : devices.values()) {
			if (!text.isEmpty() && u != me && !u.deleted && !u.username.isEmpty() && !blocked(me, u)
					&& u.username.toLowerCase(Locale.ROOT).contains(text)) {
				found.add(u);
			}
		}
		found.sort(Comparator.comparing((Usr u) -> !u.username.toLowerCase(Locale.ROOT).startsWith(text))
				.thenComparing(u -> u.username.toLowerCase(Locale.ROOT)));
		if (found.size() > 10) {
			r.setMoreContent(true);
		}
		for (Usr u : found.subList(0, Math.min(10, found.size()))) {
			r.addProfile(profile(u, me));
		}
	}

	/** The users of a follow or block map, newest first, without deleted ones. */
	private List<Usr> users(LinkedHashMap<String, Long> map) {
		List<Usr> list = new ArrayList<>();
		for (String id : map.keySet()) {
			Usr u = user(id);
			if (u != null) {
				list.add(0, u);
			}
		}
		return list;
	}

	private List<Rtg> receivedRatings(Usr me) {
		List<Rtg> list = new ArrayList<>();
		for (Rtg x : newestFirst(ratings)) {
			if (x.pic.owner == me && x.pic.status != RmpProtobuf.Picture.Status.DELETED) {
				list.add(x);
			}
		}
		return list;
	}

	/** Ratings given anonymously are shown without name and device id. */
	private static RmpProtobuf.Rating rating(Rtg x) {
		boolean hidden = x.anonymous || x.rater.deleted;
		return RmpProtobuf.Rating.newBuilder().setUsername(hidden ? "" : x.rater.username)
				.setDeviceId(hidden ? "" : x.rater.deviceId).setPictureId(x.pic.id).setRating(x.value).setDate(x.date).build();
	}

	private void whatsNew(Usr me, int offset, Result.Builder r) {
		List<GenericItem> items = new ArrayList<>();
		for (Pic x : newestFirst(pictures)) {
			if (x.status == RmpProtobuf.Picture.Status.OK && me.follows.containsKey(x.owner.deviceId) && !x.owner.deleted) {
				items.add(GenericItem.newBuilder().setType(GenericItem.Type.FOLLOW_UPLOAD).setId(x.id)
						.setTitle(x.owner.username).setDeviceId(x.owner.deviceId).setDate(x.date).build());
			}
		}
		if (me.notifyComments) {
			for (Cmt c : newestFirst(new ArrayList<>(cmtById.values()))) {
				Pic x = picById.get(c.thread);
				if (x != null && x.owner == me && c.author != me && c.status == RmpProtobuf.Comment.Status.OK
						&& !blocked(me, c.author)) {
					items.add(GenericItem.newBuilder().setType(GenericItem.Type.COMMENT).setId(x.id)
							.setTitle(c.author.username).setBody(c.text).setDeviceId(c.author.deviceId).setDate(c.date).build());
				}
			}
		}
		for (int id : badges(me)) {
			items.add(GenericItem.newBuilder().setType(GenericItem.Type.BADGE).setId("b" + id).setItemId(id)
					.setDate(me.earned.get("b" + id)).build());
		}
		for (Map.Entry<Pic, Integer> e : places(me).entrySet()) {
			String key = "t" + e.getKey().id + e.getValue();
			me.earned.putIfAbsent(key, now());
			items.add(GenericItem.newBuilder().setType(GenericItem.Type.TOPLIST).setId(key).setValue(e.getValue())
					.setDate(me.earned.get(key)).build());
		}
		if (me.verificationDate > 0) {
			items.add(GenericItem.newBuilder().setType(GenericItem.Type.VERIFICATION).setId("verification")
					.setTitle(me.verification == VerificationStatus.VERIFIED ? "verified" : "declined")
					.setDate(me.verificationDate).build());
		}
		if (!themes.isEmpty()) {
			RmpProtobuf.Theme theme = theme(week(), false);
			items.add(GenericItem.newBuilder().setType(GenericItem.Type.THEME).setId(theme.getId()).setTitle(theme.getTitle())
					.setDate((week() * 7 - 3) * 86400).build());
		}
		items.sort(Comparator.comparingLong((GenericItem x) -> -x.getDate()));
		if (offset + PAGE < items.size()) {
			r.setMoreContent(true);
		}
		r.addAllGenericItem(items.subList(Math.min(offset, items.size()), Math.min(offset + PAGE, items.size())));
	}

	// ---------------------------------------------------------------- comments

	/** Any picture id is a comment thread, and so are the public chat's and the feedback's ids. */
	private boolean isThread(String id) {
		return picById.containsKey(id) || id.equals(PUBLIC_CHAT) || id.equals(FEEDBACK);
	}

	private Result.Builder loadComments(Usr me, String thread, String minId, String maxId, Result.Builder r) {
		if (!isThread(thread)) {
			return r.setStatus(INVALID_REQUEST);
		}
		List<Cmt> all = threads.getOrDefault(thread, Collections.emptyList()), list = new ArrayList<>();
		for (Cmt c : newestFirst(all)) {
			if (!me.blocks.containsKey(c.author.deviceId)) {
				list.add(c);
			}
		}
		for (Cmt c : page(list, c -> c.id, minId, maxId, r)) {
			r.addComment(comment(c, me, all));
		}
		return r;
	}

	private void addComment(Usr me, String thread, String text, int color, Result.Builder r) {
		Pic x = picById.get(thread);
		ResultStatus status = !isThread(thread) ? INVALID_REQUEST
				: x != null && blocked(me, x.owner) ? DEVICE_BLOCKED
				: x != null && x.status != RmpProtobuf.Picture.Status.OK ? COMMENTS_DISABLED
				: textStatus(me, text);
		r.setStatus(status);
		if (status == SUCCESS) {
			Cmt c = new Cmt();
			c.id = newId(10);
			c.thread = thread;
			c.author = me;
			c.text = text.trim();
			c.color = color;
			c.date = now();
			threads.computeIfAbsent(thread, k -> new ArrayList<>()).add(c);
			cmtById.put(c.id, c);
			me.posts.add(c.date);
			// the owner hears of a comment on the picture, the others taking part (all, in the public chat) of a change
			Set<Usr> others = new LinkedHashSet<>(thread.equals(PUBLIC_CHAT) ? devices.values() : new ArrayList<>());
			for (Cmt other : threads.get(thread)) {
				others.add(other.author);
			}
			others.remove(me);
			if (x != null) {
				others.remove(x.owner);
				if (x.owner != me && x.owner.notifyComments) {
					push(Collections.singletonList(x.owner), Map.of("type", "com_mypics"));
				}
			}
			push(others, Map.of("type", "comref", "pictureId", thread));
		}
	}

	/** Checks of a comment or chat text: too short, bad words, more than 30 posts in a minute. */
	private static ResultStatus textStatus(Usr me, String text) {
		long since = now() - 60;
		return text.trim().isEmpty() ? INPUT_TOO_SHORT : badWords(text) ? INPUT_BLOCKED
				: me.posts.stream().filter(t -> t > since).count() >= 30 ? INPUT_QUOTA : SUCCESS;
	}

	private static boolean badWords(String text) {
		String lower = text.toLowerCase(Locale.ROOT);
		for (String word : BAD_WORDS) {
			if (lower.contains(word)) {
				return true;
			}
		}
		return false;
	}

	private RmpProtobuf.Comment comment(Cmt c, Usr me, List<Cmt> thread) {
		Pic x = picById.get(c.thread);
		int own = 0, subsequent = 0;
		boolean after = false;
		for (Cmt other : thread) {
			if (!after && other.author == c.author && other.status == RmpProtobuf.Comment.Status.OK) {
				own++;
			}
			if (after && other.author != c.author && other.status == RmpProtobuf.Comment.Status.OK) {
				subsequent++;
			}
			after |= other == c;
		}
		boolean ok = c.status == RmpProtobuf.Comment.Status.OK;
		return RmpProtobuf.Comment.newBuilder().setId(c.id).setPictureId(c.thread).setDeviceId(c.author.deviceId)
				.setUsername(c.author.username).setText(ok ? c.text : "").setColor(c.color).setStatus(c.status)
				.setAuthorPictureId(c.author.profilePictureId).setOwnerComment(x != null && x.owner == c.author)
				.setOwnComment(c.author == me).setDeviceCommentCount(own).setSubsequentCommentCount(subsequent)
				.setDate(c.date).setVerifiedDevice(c.author.verification == VerificationStatus.VERIFIED).build();
	}

	/** The caller's latest comment in each thread, newest first. */
	private void myComments(Usr me, String minId, String maxId, Result.Builder r) {
		List<Cmt> latest = new ArrayList<>();
		Set<String> done = new HashSet<>();
		for (Cmt c : newestFirst(new ArrayList<>(cmtById.values()))) {
			if (c.author == me && c.status == RmpProtobuf.Comment.Status.OK && done.add(c.thread)) {
				latest.add(c);
			}
		}
		for (Cmt c : page(latest, c -> c.id, minId, maxId, r)) {
			r.addComment(comment(c, me, threads.get(c.thread)));
		}
	}

	// ---------------------------------------------------------------- chats

	private static Part part(Room room, Usr u) {
		for (Part x : room.parts) {
			if (x.user == u) {
				return x;
			}
		}
		return null;
	}

	private static boolean active(Status status, boolean invited) {
		return status == Status.OWNER || status == Status.ACCEPTED || (invited && status == Status.INVITED);
	}

	private void systemMessage(Room room, Usr about, Type type) {
		Msg m = new Msg();
		m.id = newId(10);
		m.room = room;
		m.user = about;
		m.text = "";
		m.date = now();
		m.type = type;
		room.msgs.add(m);
		msgById.put(m.id, m);
	}

	private void loadChats(Usr me, String chatId, String minId, String maxId, Result.Builder r) {
		if (chatId != null) {
			Room room = roomById.get(chatId);
			if (room == null || part(room, me) == null) {
				r.setStatus(INVALID_REQUEST);
			} else {
				r.addChat(chat(room, me));
			}
			return;
		}
		// A chat the caller left (deleted from the overview) is no longer listed.
		List<Room> list = new ArrayList<>();
		for (Room room : newestFirst(rooms)) {
			Part mine = part(room, me);
			if (mine != null && mine.status != Status.LEFT) {
				list.add(room);
			}
		}
		list.sort(Comparator.comparingLong((Room room) -> -room.msgs.get(room.msgs.size() - 1).date));
		for (Room room : page(list, room -> room.id, minId, maxId, r)) {
			r.addChat(chat(room, me));
		}
	}

	private RmpProtobuf.Chat chat(Room room, Usr me) {
		boolean ok = false;
		RmpProtobuf.Chat.Builder b = RmpProtobuf.Chat.newBuilder().setId(room.id).setTitle(room.title)
				.setParticipantStatus(part(room, me).status).setLastMessage(message(room.msgs.get(room.msgs.size() - 1), me));
		// The app shows the first participant as the owner. Others are listed while in the chat (owner, accepted,
		// invited), the caller always: chat titles and pictures count it, also in a chat it declined or left.
		List<Part> parts = new ArrayList<>(room.parts);
		parts.sort(Comparator.comparing((Part x) -> x.status != Status.OWNER));
		for (Part x : parts) {
			ok |= active(x.status, false);
			if (x.user == me || active(x.status, true)) {
				b.addParticipant(RmpProtobuf.ChatParticipant.newBuilder().setId(x.id).setStatus(x.status)
						.setDeviceId(x.user.deviceId).setUsername(x.user.username).setProfilePicture(x.user.profilePictureId));
			}
		}
		return b.setStatus(ok ? RmpProtobuf.Chat.Status.OK : RmpProtobuf.Chat.Status.DELETED).build();
	}

	private static RmpProtobuf.ChatMessage message(Msg m, Usr me) {
		return RmpProtobuf.ChatMessage.newBuilder().setId(m.id).setChatId(m.room.id).setDeviceId(m.user.deviceId)
				.setUsername(m.user.username).setProfilePictureId(m.user.profilePictureId)
				.setText(m.status == RmpProtobuf.ChatMessage.Status.OK ? m.text : "").setColor(m.color).setDate(m.date)
				.setStatus(m.status).setType(m.type).setOwn(m.user == me).build();
	}

	private void addChat(Usr me, String participants, Result.Builder r) {
		long since = now() - 86400;
		List<Usr> others = new ArrayList<>();
		for (String id : participants.split(",")) {
			Usr u = user(id.trim());
			if (u != null && u != me && u.account && !others.contains(u)) {
				others.add(u);
			}
		}
		if (others.isEmpty()) {
			r.setStatus(INVALID_REQUEST);
			return;
		}
		if (others.size() >= MAX_PARTICIPANTS || me.chatsCreated.stream().filter(t -> t > since).count() >= 20) {
			r.setStatus(INPUT_QUOTA);
			return;
		}
		for (Usr u : others) {
			if (blocked(me, u)) {
				r.setStatus(DEVICE_BLOCKED);
				return;
			}
		}
		Room room = new Room();
		room.id = newId(10);
		Part owner = new Part();
		owner.id = newId(10);
		owner.user = me;
		owner.status = Status.OWNER;
		room.parts.add(owner);
		for (Usr u : others) {
			Part x = new Part();
			x.id = newId(10);
			x.user = u;
			x.status = Status.INVITED;
			room.parts.add(x);
			systemMessage(room, u, Type.USER_INVITED);
		}
		rooms.add(room);
		roomById.put(room.id, room);
		me.chatsCreated.add(now());
		chatPush(room, me, null);
		r.addChat(chat(room, me));
	}

	private void addParticipant(Usr me, Room room, Usr u, Result.Builder r) {
		Part mine = room == null ? null : part(room, me);
		if (mine == null || !active(mine.status, false) || u == null || !u.account) {
			r.setStatus(INVALID_REQUEST);
			return;
		}
		Part x = part(room, u);
		int count = 0;
		for (Part other : room.parts) {
			count += active(other.status, true) ? 1 : 0;
		}
		if (x != null && active(x.status, true)) {
			return;
		}
		if (blocked(me, u) || (x != null && x.status == Status.BLOCKED)) {
			r.setStatus(DEVICE_BLOCKED);
		} else if (count >= MAX_PARTICIPANTS) {
			r.setStatus(INPUT_QUOTA);
		} else {
			if (x == null) {
				x = new Part();
				x.id = newId(10);
				x.user = u;
				room.parts.add(x);
			}
			x.status = Status.INVITED;
			systemMessage(room, u, Type.USER_INVITED);
			chatPush(room, me, null);
		}
	}

	/**
	 * The owner may remove others; anyone may answer an invitation (ACCEPTED, DECLINED, BLOCKED, which also blocks
	 * the owner) or leave (LEFT, or REMOVED for oneself).
	 */
	private void changeParticipant(Usr me, Room room, String statusName, String deviceId, Result.Builder r) {
		Part mine = room == null ? null : part(room, me);
		Usr target = deviceId.isEmpty() ? me : user(deviceId);
		Part x = mine == null || target == null ? null : part(room, target);
		Status status = null;
		for (Status s : Status.values()) {
			status = s.name().equals(statusName) ? s : status;
		}
		boolean allowed;
		if (x == null || status == null) {
			allowed = false;
		} else if (x != mine) {
			allowed = mine.status == Status.OWNER && status == Status.REMOVED && active(x.status, true);
		} else if (status == Status.ACCEPTED || status == Status.DECLINED || status == Status.BLOCKED) {
			allowed = x.status == Status.INVITED;
		} else {
			allowed = status == Status.LEFT || (status == Status.REMOVED && active(x.status, true));
		}
		if (!allowed) {
			r.setStatus(INVALID_REQUEST);
			return;
		}
		if (status == Status.BLOCKED) {
			for (Part owner : room.parts) {
				if (owner.status == Status.OWNER) {
					me.blocks.put(owner.user.deviceId, now());
				}
			}
		}
		setStatus(room, x, status);
		chatPush(room, me, null);
	}

	private void setStatus(Room room, Part x, Status status) {
		boolean wasActive = active(x.status, false);
		boolean wasOwner = x.status == Status.OWNER;
		x.status = status;
		if (status == Status.ACCEPTED) {
			systemMessage(room, x.user, Type.USER_JOINED);
		} else if (wasActive && (status == Status.LEFT || status == Status.REMOVED)) {
			systemMessage(room, x.user, status == Status.LEFT ? Type.USER_LEFT : Type.USER_REMOVED);
		}
		if (wasOwner) {
			// The longest-standing accepted participant becomes the owner.
			for (Part other : room.parts) {
				if (other.status == Status.ACCEPTED) {
					other.status = Status.OWNER;
					break;
				}
			}
		}
	}

	private void addMessage(Usr me, Room room, boolean image, String text, int color, String base64, Result.Builder r) {
		Part mine = room == null ? null : part(room, me);
		if (mine == null) {
			r.setStatus(INVALID_REQUEST);
			return;
		}
		boolean blockedByOther = false;
		for (Part x : room.parts) {
			blockedByOther |= x != mine && active(x.status, false) && blocked(me, x.user);
		}
		byte[] bytes = image ? jpeg(base64) : null;
		ResultStatus status = !active(mine.status, false) || blockedByOther ? COMMENTS_DISABLED
				: !image ? textStatus(me, text)
				: !canSendImages(me) || read(bytes) == null ? INVALID_REQUEST
				: textStatus(me, "image");
		r.setStatus(status);
		if (status == SUCCESS) {
			Msg m = new Msg();
			m.id = newId(10);
			m.room = room;
			m.user = me;
			m.color = color;
			m.date = now();
			m.type = image ? Type.IMAGE : Type.TEXT;
			m.text = text.trim();
			if (image) {
				m.text = newId(10);
				chatImages.put(m.text, bytes);
			}
			room.msgs.add(m);
			msgById.put(m.id, m);
			me.posts.add(m.date);
			chatPush(room, me, m);
		}
	}

	/** chatref to the participants still in the chat (owner, accepted, invited) but the one who acted; a message's author and text. */
	private void chatPush(Room room, Usr actor, Msg m) {
		Map<String, String> data = new HashMap<>(Map.of("type", "chatref", "chatId", room.id));
		if (m != null) {
			data.put("data_author", addSlashes(m.user.username));
			if (m.type == Type.TEXT) {
				data.put("data_message", addSlashes(m.text));
			}
		}
		List<Usr> to = new ArrayList<>();
		for (Part x : room.parts) {
			if (x.user != actor && active(x.status, true)) {
				to.add(x.user);
			}
		}
		push(to, data);
	}

	// ---------------------------------------------------------------- pushes

	/**
	 * Sends the data through the GCM stand-in (the push service) to each registration id of the users once. The
	 * server in its own process (tools/webservice.sh) has no Android classes and no app to reach: nothing is sent.
	 */
	private static void push(Collection<Usr> to, Map<String, String> data) {
		Set<String> ids = new LinkedHashSet<>();
		for (Usr u : to) {
			if (!u.deleted && !u.gcmRegId.isEmpty()) {
				ids.add(u.gcmRegId);
			}
		}
		try {
			for (String id : ids) {
				GoogleCloudMessaging.send(id, data);
			}
		} catch (LinkageError e) {
			// no app in this JVM
		}
	}

	/** PHP's addslashes, which the app's receiver undoes. */
	private static String addSlashes(String text) {
		// Unlike PHP's addslashes, which also turns a NUL character into a backslash followed by
		// 0, this puts a backslash only before each backslash, single quote and double quote, so
		// that a'b"c becomes a\'b\"c.
		return text.replaceAll("[\\\\'\"]", "\\\\$0");
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * One page of a list in its own order (newest first): min_id = the items after that one, max_id = the items
	 * before it (the newest page when more than a page lies before it), neither = the first page. more_content is
	 * set only where more is left (for max_id: where items were left out).
	 */
	private static <T> List<T> page(List<T> all, Function<T, String> idOf, String minId, String maxId, Result.Builder r) {
		return page(all, idOf, minId, maxId, r, PAGE);
	}

	private static <T> List<T> page(List<T> all, Function<T, String> idOf, String minId, String maxId, Result.Builder r,
			int size) {
		int index = -1;
		String anchor = minId != null ? minId : maxId;
		for (int i = 0; anchor != null && i < all.size() && index < 0; i++) {
			if (anchor.equals(idOf.apply(all.get(i)))) {
				index = i;
			}
		}
		int from = 0, to;
		if (minId != null) {
			from = index < 0 ? all.size() : index + 1;
			to = Math.min(all.size(), from + size);
			if (to < all.size()) {
				r.setMoreContent(true);
			}
		} else {
			int end = maxId == null || index < 0 ? all.size() : index;
			to = Math.min(end, size);
			if (end > size) {
				r.setMoreContent(true);
			}
		}
		return new ArrayList<>(all.subList(from, to));
	}

	private static <T> List<T> newestFirst(List<T> list) {
		List<T> copy = new ArrayList<>(list);
		Collections.reverse(copy);
		return copy;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private String newId(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) {
			b.append(chars.charAt(random.nextInt(chars.length())));
		}
		return b.toString();
	}

	private static String str(Map<String, String> p, String key) {
		String value = p.get(key);
		return value == null ? "" : value;
	}

	private static int num(Map<String, String> p, String key, int def) {
		try {
			return Integer.parseInt(str(p, key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Gender gender(String name) {
		return name.equals("MALE") ? Gender.MALE : name.equals("FEMALE") ? Gender.FEMALE : Gender.UNDEFINED;
	}
}
