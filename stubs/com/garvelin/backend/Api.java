// Part of the backend replacement (see Backend): the API routes, their rules, the in-memory storage and the JSON the app's parsers read.
package com.garvelin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every handler runs under the lock of this object. App-level errors leave as HTTP 400 with
 * {"code":N,"message":".."}; a missing or unknown session_token is {"code":503}.
 */
class Api {

	// Error codes the app reacts to (backend.md §9)
	static final int VALIDATION = 501, SESSION = 503, BAD_LOGIN = 512, NO_USER = 513, BAD_ID = 518,
			BLOCKED = 577, BAD_CODE = 578, NOT_CONNECTED = 582, SUBSCRIPTION = 556, MSISDN_TAKEN = 537, PHONE_MISSING = 583,
			CHAT_SUBSCRIPTION = 534, UNSUPPORTED_CLIENT = 579;

	private static final Pattern USER_NAME = Pattern.compile("^[a-zA-Z0-9._]{1,16}$");
	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
	private static final Pattern MENTION = Pattern.compile("@([a-zA-Z0-9._]{1,16})");
	private static final String[] IMAGE_SIZES = {"s_1024_2048", "s_512_1024", "s_256_512", "s_128_256", "s_640_640",
			"s_320_320", "s_160_160", "s_80_80", "s_40_40"};
	private static final String[] PUSH_PREFS = {"app_update", "celeb_post", "friend_post", "like", "comment", "follow",
			"new_celeb", "share", "related_activities", "mention", "message"};
	private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	private static final long CODE_LIFETIME_SECONDS = 15 * 60;

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final SecureRandom random = new SecureRandom();
	private final File mediaDir;
	private String base;
	private IoSocket socket;
	private final List<Route> routes = new ArrayList<>();
	/** Sign-ins (POST /login...) from clients with an older api_version are refused with 579; 0 accepts every client. */
	int minimumApiVersion = 0;

	// Storage
	final Map<String, U> users = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String[]> smsCodes = new HashMap<>();
	private final Map<String, LinkedHashMap<String, Long>> following = new HashMap<>();
	private final Map<String, LinkedHashMap<String, Long>> followers = new HashMap<>();
	private final Map<String, Set<String>> blocks = new HashMap<>();
	final List<String[]> reports = new ArrayList<>();
	final List<String[]> passwordResets = new ArrayList<>();
	private final Map<String, Post> posts = new LinkedHashMap<>();
	private final Map<String, Cmt> comments = new LinkedHashMap<>();
	private final Map<String, Conv> convs = new LinkedHashMap<>();
	private final Map<String, Msg> messages = new LinkedHashMap<>();
	private final List<Act> acts = new ArrayList<>();
	final Map<String, Pack> packs = new LinkedHashMap<>();
	final Map<String, Operator> operators = new LinkedHashMap<>();
	final List<Cat> categories = new ArrayList<>();
	final Map<String, Ent> enterprises = new LinkedHashMap<>();
	private final Map<String, String> shortUrls = new LinkedHashMap<>();
	private final Map<String, JsonObject> pushRegistrations = new HashMap<>();
	private final Map<String, List<Map<String, String>>> pushQueue = new HashMap<>();
	private long seq;
	private int nextUserId = 1, nextPostId = 1, nextActId = 1, nextGuestId = 1;
	private long lastTick;

	Api(File mediaDir) {
		this.mediaDir = mediaDir;
		routes();
	}

	void attach(String base, IoSocket socket) {
		this.base = base;
		this.socket = socket;
	}

	// ---------------------------------------------------------------- plumbing

	static final class Req {
		final String method, path;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, Upload> files = new LinkedHashMap<>();
		final List<Runnable> after = new ArrayList<>();
		String[] args;
		U me;
		String token;
		String userAgent;

		Req(String method, String path) {
			this.method = method;
			this.path = path;
		}

		/** The param, or null when absent or empty (an app that sends "" means nothing). */
		String p(String key) {
			String v = params.get(key);
			return v == null || v.trim().isEmpty() ? null : v.trim();
		}

		int i(String key, int def) {
			try {
				return p(key) == null ? def : Integer.parseInt(p(key));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		float f(String key) {
			try {
				return p(key) == null ? 0 : Float.parseFloat(p(key));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		boolean flag(String key) {
			return "true".equalsIgnoreCase(p(key)) || "1".equals(p(key));
		}

		String need(String key) {
			String v = p(key);
			if (v == null) throw new Fail(VALIDATION, key + " is required");
			return v;
		}
	}

	static final class Upload {
		final String filename, contentType;
		final byte[] bytes;

		Upload(String filename, String contentType, byte[] bytes) {
			this.filename = filename;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}
	}

	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	interface Handler {
		Object handle(Req r);
	}

	private static final class Route {
		final String method;
		final Pattern pattern;
		final boolean session;
		final Handler handler;

		Route(String method, String template, boolean session, Handler handler) {
			this.method = method;
			this.pattern = Pattern.compile("^" + template.replace("{}", "([^/]+)") + "/?$");
			this.session = session;
			this.handler = handler;
		}
	}

	private void on(String method, String template, boolean session, Handler handler) {
		routes.add(new Route(method, template, session, handler));
	}

	Reply dispatch(Req r) {
		for (Route route : routes) {
			if (!route.method.equals(r.method)) continue;
			Matcher m = route.pattern.matcher(r.path);
			if (!m.matches()) continue;
			r.args = new String[m.groupCount()];
			for (int i = 0; i < r.args.length; i++) r.args[i] = m.group(i + 1);
			Object result;
			try {
				synchronized (this) {
					r.token = r.p("session_token");
					String uid = r.token == null ? null : sessions.get(r.token);
					r.me = uid == null ? null : users.get(uid);
					if (route.session && r.me == null) throw new Fail(SESSION, "session expired");
					if (r.method.equals("POST") && route.pattern.pattern().startsWith("^/login")
							&& r.i("api_version", 0) < minimumApiVersion) {
						throw new Fail(UNSUPPORTED_CLIENT, "this client version is no longer supported");
					}
					result = route.handler.handle(r);
				}
			} catch (Fail f) {
				JsonObject error = new JsonObject();
				error.addProperty("code", f.code);
				error.addProperty("message", f.getMessage());
				return new Reply(400, "application/json; charset=utf-8", gson.toJson(error));
			}
			for (Runnable push : r.after) push.run();
			if (result instanceof String) return new Reply(200, "text/plain; charset=utf-8", (String) result);
			return new Reply(200, "application/json; charset=utf-8", gson.toJson((JsonElement) result));
		}
		JsonObject error = new JsonObject();
		error.addProperty("code", 404);
		error.addProperty("message", "no such endpoint: " + r.method + " " + r.path);
		return new Reply(404, "application/json; charset=utf-8", gson.toJson(error));
	}

	synchronized String sessionUser(String token) {
		return token == null ? null : sessions.get(token);
	}

	synchronized String smsCode(String msisdn) {
		String[] code = smsCodes.get(digits(msisdn));
		return code == null ? null : code[0];
	}

	void expireSessions() {
		synchronized (this) {
			sessions.clear();
		}
		socket.dropInvalid();
	}

	synchronized String shortUrlTarget(String code) {
		return shortUrls.get(code);
	}

	private static Fail fail(int code, String message) {
		return new Fail(code, message);
	}

	private static JsonObject ok() {
		return new JsonObject();
	}

	private long nextSeq() {
		return ++seq;
	}

	static String now() {
		return TS.format(Instant.now());
	}

	/** A timestamp for the sync cursor: one second after the last one at least, so no two share a value. */
	private String tick() {
		long s = Instant.now().getEpochSecond();
		if (s <= lastTick) s = lastTick + 1;
		lastTick = s;
		return TS.format(Instant.ofEpochSecond(s));
	}

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	private String store(Upload upload) {
		String ext = "";
		int dot = upload.filename.lastIndexOf('.');
		if (dot >= 0 && upload.filename.length() - dot <= 6) {
			ext = upload.filename.substring(dot).toLowerCase(Locale.ROOT).replaceAll("[^.a-z0-9]", "");
		} else if (upload.contentType != null && upload.contentType.contains("/")) {
			ext = "." + upload.contentType.substring(upload.contentType.indexOf('/') + 1).replaceAll("[^a-z0-9]", "");
			if (ext.equals(".jpeg")) ext = ".jpg";
		}
		String name = UUID.randomUUID().toString().replace("-", "") + ext;
		try {
			Files.write(new File(mediaDir, name).toPath(), upload.bytes);
		} catch (IOException e) {
			throw new IllegalStateException("media folder not writable", e);
		}
		return mediaUrl(name);
	}

	String mediaUrl(String relative) {
		return base + "/media/" + relative;
	}

	// ---------------------------------------------------------------- entities

	static final class U {
		String id, userName, displayName, email, msisdn, salt, passwordHash, countryCode, locale, description;
		String imageUrl, backgroundUrl, introAudioUrl, eid = "0";
		String facebookId, twitterId, googleId, yahooId;
		/** A celebrity whose follow is a paid subscription: its price as shown ("$1.99"); null = free to follow. */
		String price;
		/** The paid follow is charged to the follower's mobile number (carrier billing): an account without one can't buy it. */
		boolean billedToPhone;
		/** Posts only for holders of the app's premium subscription, which billing never grants. */
		boolean premium;
		boolean facebookTimeline;
		int badge;
		final Set<String> devices = new HashSet<>();
		final Set<String> categories = new LinkedHashSet<>();
	}

	static final class Post {
		String id, uuid, userId, text, audioUrl, imageUrl, fileUrl, subgroup, created;
		float duration;
		int filterType, loopType, commentStatus = 1, listens;
		Double lat, lon;
		boolean deleted;
		long seq;
		final Set<String> likes = new LinkedHashSet<>();
		final Set<String> seen = new HashSet<>();
		final List<Share> shares = new ArrayList<>();
		final List<String> comments = new ArrayList<>();
	}

	static final class Share {
		String userId, uuid, text, created;
		boolean onFeed;
		long seq;
	}

	static final class Cmt {
		String id, postId, userId, text, audioUrl, stickerName, created;
		float duration;
		int filterType, loopType, listens;
		boolean deleted;
		final Set<String> likes = new LinkedHashSet<>();
	}

	static final class Conv {
		String id, groupName, groupIcon, updated, lastMessageId;
		boolean group;
		final LinkedHashSet<String> users = new LinkedHashSet<>();
		final Map<String, String> deletedAt = new HashMap<>();
		final List<Guest> guests = new ArrayList<>();
	}

	/** A phone contact a member started the conversation with who has no account: messages can't reach him, he is invited by SMS or email. */
	static final class Guest {
		String id, name, msisdn, email;
	}

	static final class Msg {
		String id, conversationId, userId, text, audioUrl, fileUrl, imageUrl, stickerName, created, updated;
		float duration;
		boolean readStatus, deleted;
		final Set<String> hiddenFor = new HashSet<>();
		/** Receiver id to the time the message reached that receiver's device, and to the time it was read there. */
		final Map<String, String> deliveredTo = new HashMap<>(), readBy = new HashMap<>();
	}

	static final class Act {
		String id, recipient, type, userA, userB, postId, conversationId, created;
	}

	static final class Pack {
		String name, localizedName, imageUrl, productId, price, productTitle;
		boolean system, isNew;
		final List<Stk> stickers = new ArrayList<>();
	}

	static final class Stk {
		String name, imageUrl, audioUrl, gifUrl;
	}

	/** How subscribers of one SIM operator (MCC+MNC) may pay: FragmentBillingOption's billing type and the short codes. */
	static final class Operator {
		String code, smsShortCode, smsMessage, ivrShortCode;
		int billingType;
	}

	static final class Cat {
		String id, title, selectedUrl, unselectedUrl;
	}

	static final class Ent {
		String eid, name, shortName, about, contact, event, management, tabColor, actionBarColor, errorColor;
		String logoUrl, mikeDownUrl, mikeUpUrl, pencilUrl, splashUrl;
	}

	// ---------------------------------------------------------------- lookups and relations

	private U byName(String name) {
		for (U u : users.values()) {
			if (u.userName.equalsIgnoreCase(name)) return u;
		}
		return null;
	}

	private U byMsisdn(String msisdn) {
		String d = digits(msisdn);
		for (U u : users.values()) {
			if (u.msisdn != null && !d.isEmpty() && digits(u.msisdn).equals(d)) return u;
		}
		return null;
	}

	private List<U> byEmail(String email) {
		List<U> found = new ArrayList<>();
		for (U u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email)) found.add(u);
		}
		return found;
	}

	private U bySocial(String network, String identity) {
		for (U u : users.values()) {
			String id = network.equals("facebook") ? u.facebookId : network.equals("twitter") ? u.twitterId
					: network.equals("google") ? u.googleId : u.yahooId;
			if (identity.equals(id)) return u;
		}
		return null;
	}

	/** The sign-in stand-ins give "google-stand-in-token:<account>": the account is the identity. Other tokens are their own identity. */
	private static String googleIdentity(String token) {
		int colon = token.indexOf(':');
		return colon >= 0 ? token.substring(colon + 1) : token;
	}

	/** A Twitter access token reads "<user id>-<key>", new at each sign-in: the Twitter user is the identity. */
	private static String twitterIdentity(String token) {
		int dash = token.indexOf('-');
		return dash >= 0 ? token.substring(0, dash) : token;
	}

	private U target(Req r, String key) {
		U u;
		if (key.equals("me")) {
			u = r.me;
		} else if ("user_name".equals(r.p("lookup_scope"))) {
			u = byName(key);
		} else {
			u = users.get(key);
			if (u == null) u = byName(key);
		}
		if (u == null) throw fail(NO_USER, "no such user");
		return u;
	}

	private LinkedHashMap<String, Long> followingOf(String id) {
		return following.computeIfAbsent(id, k -> new LinkedHashMap<>());
	}

	private LinkedHashMap<String, Long> followersOf(String id) {
		return followers.computeIfAbsent(id, k -> new LinkedHashMap<>());
	}

	private boolean blocked(String by, String whom) {
		Set<String> b = blocks.get(by);
		return b != null && b.contains(whom);
	}

	/** Either has blocked the other: their content is hidden from each other. */
	private boolean apart(String a, String b) {
		return blocked(a, b) || blocked(b, a);
	}

	private void follow(U me, U other) {
		if (me == other) throw fail(VALIDATION, "cannot follow yourself");
		if (apart(me.id, other.id)) throw fail(BLOCKED, "blocked");
		if (followingOf(me.id).containsKey(other.id)) return;
		long s = nextSeq();
		followingOf(me.id).put(other.id, s);
		followersOf(other.id).put(me.id, s);
		activity(other.id, "followed", me, null, null, null);
		for (String f : followersOf(me.id).keySet()) {
			if (!f.equals(other.id)) activity(f, "followee followed someone", me, other, null, null);
		}
	}

	private void unfollow(String a, String b) {
		followingOf(a).remove(b);
		followersOf(b).remove(a);
	}

	private void activity(String recipient, String type, U a, U b, Post post, Conv conv) {
		if (a != null && recipient.equals(a.id)) return;
		Act act = new Act();
		act.id = String.valueOf(nextActId++);
		act.recipient = recipient;
		act.type = type;
		act.userA = a == null ? null : a.id;
		act.userB = b == null ? null : b.id;
		act.postId = post == null ? null : post.id;
		act.conversationId = conv == null ? null : conv.id;
		act.created = now();
		acts.add(act);
		users.get(recipient).badge++;
		push(act, a);
	}

	private String newSession(U u) {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) token.append(String.format("%02x", b));
		sessions.put(token.toString(), u.id);
		return token.toString();
	}

	private String hash(String salt, String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder s = new StringBuilder();
			for (byte b : d) s.append(String.format("%02x", b));
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void setPassword(U u, String password) {
		if (password == null || password.length() < 4) throw fail(VALIDATION, "password too short");
		u.salt = UUID.randomUUID().toString();
		u.passwordHash = hash(u.salt, password);
	}

	private boolean passwordMatches(U u, String password) {
		return u.passwordHash != null && u.passwordHash.equals(hash(u.salt, password));
	}

	/** Checks the code sent to msisdn; it stays valid until used by a successful sign-in or change. */
	private void checkCode(String msisdn, String code) {
		String[] sent = smsCodes.get(digits(msisdn));
		if (code == null || sent == null || !sent[0].equals(code.trim())
				|| Instant.now().getEpochSecond() > Long.parseLong(sent[1])) {
			throw fail(BAD_CODE, "invalid verification code");
		}
	}

	private static void checkUserName(String name) {
		if (name == null || !USER_NAME.matcher(name).matches()) throw fail(VALIDATION, "invalid user name");
	}

	private static void checkEmail(String email) {
		if (email == null || !EMAIL.matcher(email).matches()) throw fail(VALIDATION, "invalid email");
	}

	private Post post(String id) {
		Post p = posts.get(id);
		if (p == null || p.deleted) throw fail(BAD_ID, "post deleted");
		return p;
	}

	private boolean visible(Post p, U viewer) {
		return !p.deleted && !apart(p.userId, viewer.id);
	}

	/** The viewer may hear the post: his own, or a free author's, or a paid celebrity's he subscribed to by following. */
	private boolean subscribed(Post p, U viewer) {
		U author = users.get(p.userId);
		return author == viewer || !author.premium && (author.price == null || followingOf(viewer.id).containsKey(author.id));
	}

	private static List<String> hashtags(String text) {
		List<String> tags = new ArrayList<>();
		if (text == null) return tags;
		Matcher m = HASHTAG.matcher(text);
		while (m.find()) {
			String tag = m.group(1).toLowerCase(Locale.ROOT);
			if (!tags.contains(tag)) tags.add(tag);
		}
		return tags;
	}

	private void mentions(String text, U author, Post post) {
		if (text == null) return;
		Matcher m = MENTION.matcher(text);
		Set<String> done = new HashSet<>();
		while (m.find()) {
			U u = byName(m.group(1));
			if (u != null && done.add(u.id) && !apart(u.id, author.id)) activity(u.id, "mention", author, null, post, null);
		}
	}

	/** One page of an ordered list, continuing after the item whose id is afterId; after is the last id when more remain. */
	private static final class Page<T> {
		final List<T> items = new ArrayList<>();
		String after;

		Page(List<T> all, Function<T, String> id, String afterId, int limit) {
			int start = 0;
			if (afterId != null) {
				start = all.size(); // an id no longer in the list ends the paging
				for (int i = 0; i < all.size(); i++) {
					if (id.apply(all.get(i)).equals(afterId)) {
						start = i + 1;
						break;
					}
				}
			}
			int end = Math.min(all.size(), start + Math.max(limit, 1));
			items.addAll(all.subList(Math.min(start, all.size()), end));
			after = end < all.size() && !items.isEmpty() ? id.apply(items.get(items.size() - 1)) : null;
		}
	}

	// ---------------------------------------------------------------- JSON

	private JsonObject images(String url) {
		JsonObject o = new JsonObject();
		for (String size : IMAGE_SIZES) o.addProperty(size, url);
		return o;
	}

	private JsonObject user(U u, U viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("user_name", u.userName);
		o.addProperty("display_name", u.displayName);
		if (viewer == u) {
			o.addProperty("email", u.email);
			o.addProperty("msisdn", u.msisdn);
		}
		o.addProperty("follower_count", String.valueOf(followersOf(u.id).size()));
		o.addProperty("following_count", String.valueOf(followingOf(u.id).size()));
		o.addProperty("followed", viewer != null && followingOf(viewer.id).containsKey(u.id));
		o.addProperty("blocked", viewer != null && blocked(viewer.id, u.id));
		o.addProperty("user_type", u.premium ? "premium" : "blogger");
		o.addProperty("premium_subs_type", u.premium ? "paid" : "free");
		o.addProperty("country_code", u.countryCode);
		o.addProperty("locale", u.locale);
		if (u.imageUrl != null) o.add("image_url", images(u.imageUrl));
		o.addProperty("background_image_url", u.backgroundUrl);
		o.addProperty("intro_audio_url", u.introAudioUrl);
		o.addProperty("description", u.description);
		o.addProperty("eid", u.eid);
		if (u.price != null) {
			JsonObject product = new JsonObject();
			product.addProperty("id", "celeb_" + u.id);
			product.addProperty("title", u.displayName);
			product.addProperty("price", u.price);
			o.add("product", product);
		}
		Ent e = enterprises.get(u.eid);
		if (e != null) {
			o.addProperty("enterprise_name", e.name);
			o.addProperty("univ_shortname", e.shortName);
			o.addProperty("TabColor", e.tabColor);
			o.addProperty("ActionBarColor", e.actionBarColor);
			o.addProperty("error_color", e.errorColor);
			o.addProperty("splash", e.splashUrl);
		}
		return o;
	}

	private JsonArray userList(List<U> list, U viewer) {
		JsonArray a = new JsonArray();
		for (U u : list) a.add(user(u, viewer));
		return a;
	}

	private JsonObject users(List<U> list, U viewer, String after) {
		JsonObject o = new JsonObject();
		o.add("items", userList(list, viewer));
		o.addProperty("after_id", after);
		return o;
	}

	private JsonObject login(U u, String token) {
		JsonObject settings = new JsonObject();
		settings.addProperty("email", u.email);
		settings.addProperty("msisdn", u.msisdn);
		settings.addProperty("country_code", u.countryCode);
		settings.addProperty("facebook_enabled", u.facebookId != null);
		settings.addProperty("twitter_enabled", u.twitterId != null);
		settings.addProperty("session_token", token);
		settings.addProperty("facebook_timeline_enabled", u.facebookTimeline);
		settings.addProperty("subscription_required", true); // a subscription is on sale (/subscription) and nobody holds one
		settings.addProperty("app_subscription_billing", false);
		settings.addProperty("free_data_allowed", false); // no operator zero-rates this server
		JsonObject o = new JsonObject();
		o.add("profile", user(u, u));
		o.add("settings", settings);
		Ent e = enterprises.get(u.eid);
		if (e != null) o.add("university", university(e));
		return o;
	}

	private JsonObject university(Ent e) {
		JsonObject o = new JsonObject();
		o.addProperty("enterprise_name", e.name);
		o.addProperty("univ_shortname", e.shortName);
		o.addProperty("about", e.about);
		o.addProperty("contact", e.contact);
		o.addProperty("event", e.event);
		o.addProperty("management", e.management);
		o.addProperty("TabColor", e.tabColor);
		o.addProperty("ActionBarColor", e.actionBarColor);
		o.addProperty("error_color", e.errorColor);
		o.addProperty("actionbar_logo_size", e.logoUrl);
		o.addProperty("mike_down_size", e.mikeDownUrl);
		o.addProperty("mike_up_size", e.mikeUpUrl);
		o.addProperty("pencil_size", e.pencilUrl);
		o.addProperty("splash", e.splashUrl);
		return o;
	}

	private JsonObject sticker(String name) {
		for (Pack pack : packs.values()) {
			for (Stk s : pack.stickers) {
				if (s.name.equals(name)) return sticker(s);
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("name", name);
		return o;
	}

	private JsonObject sticker(Stk s) {
		JsonObject o = new JsonObject();
		o.addProperty("name", s.name);
		o.addProperty("image_url", s.imageUrl);
		o.addProperty("audio_url", s.audioUrl);
		o.addProperty("animated_gif_url", s.gifUrl);
		return o;
	}

	private boolean stickerExists(String name) {
		for (Pack pack : packs.values()) {
			for (Stk s : pack.stickers) {
				if (s.name.equals(name)) return true;
			}
		}
		return false;
	}

	private JsonObject pack(Pack p) {
		JsonObject o = new JsonObject();
		o.addProperty("name", p.name);
		o.addProperty("localized_name", p.localizedName);
		if (p.productId != null || p.price != null) {
			// A Play product has its store id; an operator product has only a price and is bought through its post URL.
			JsonObject product = new JsonObject();
			product.addProperty("id", p.name);
			product.addProperty("title", p.productTitle);
			product.addProperty("price", p.price);
			product.addProperty("product_id", p.productId);
			product.addProperty("image_url", p.imageUrl);
			if (p.productId == null) product.addProperty("purchase_post_url", base + "/api/operator/purchase/" + p.name);
			o.add("product", product);
		}
		o.addProperty("image_url", p.imageUrl);
		o.addProperty("is_system", p.system ? 1 : 0);
		o.addProperty("is_new", p.isNew ? 1 : 0);
		o.addProperty("purchased", 0); // purchases are never granted
		JsonArray stickers = new JsonArray();
		for (Stk s : p.stickers) stickers.add(sticker(s));
		o.add("stickers", stickers);
		return o;
	}

	private JsonObject post(Post p, U viewer, Share share) {
		JsonObject o = new JsonObject();
		o.addProperty("id", p.id);
		o.addProperty("uuid", p.uuid);
		o.addProperty("text", p.text);
		o.addProperty("audio_url", p.audioUrl);
		o.addProperty("yj_url", p.fileUrl);
		o.addProperty("duration", p.duration);
		o.addProperty("message_type", "user");
		o.addProperty("created_ts", p.created);
		o.addProperty("filter_type", p.filterType);
		o.addProperty("loop_type", p.loopType);
		o.addProperty("liked", p.likes.contains(viewer.id));
		o.addProperty("like_count", p.likes.size());
		o.add("user", user(users.get(p.userId), viewer));
		o.addProperty("image_url", p.imageUrl);
		o.addProperty("listen_count", p.listens);
		o.addProperty("seen_count", p.seen.size());
		int count = 0;
		for (String c : p.comments) {
			if (!comments.get(c).deleted) count++;
		}
		o.addProperty("comment_count", count);
		o.addProperty("comment_status", p.commentStatus);
		o.addProperty("share_count", p.shares.size());
		boolean shared = false;
		for (Share s : p.shares) shared |= s.userId.equals(viewer.id);
		o.addProperty("shared", shared);
		o.addProperty("subscribed", subscribed(p, viewer));
		if (p.lat != null && p.lon != null) {
			o.addProperty("loc_latitude", p.lat);
			o.addProperty("loc_longitude", p.lon);
		}
		o.addProperty("post_subgroup", p.subgroup);
		if (share != null) {
			o.add("shared_by", user(users.get(share.userId), viewer));
			o.addProperty("shared_ts", share.created);
		}
		return o;
	}

	private JsonObject posts(List<Post> list, U viewer, String after) {
		JsonArray items = new JsonArray();
		for (Post p : list) items.add(post(p, viewer, null));
		JsonObject o = new JsonObject();
		o.add("items", items);
		o.addProperty("after_id", after);
		if (!list.isEmpty()) o.addProperty("before_id", list.get(0).id);
		o.addProperty("subscription_status", 0);
		return o;
	}

	private JsonObject comment(Cmt c, U viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("text", c.text);
		o.addProperty("audio_url", c.audioUrl);
		o.addProperty("duration", c.duration);
		o.addProperty("message_type", "user");
		o.addProperty("created_ts", c.created);
		o.addProperty("filter_type", c.filterType);
		o.addProperty("loop_type", c.loopType);
		o.addProperty("liked", c.likes.contains(viewer.id));
		o.addProperty("like_count", c.likes.size());
		o.add("user", user(users.get(c.userId), viewer));
		if (c.stickerName != null) o.add("sticker", sticker(c.stickerName));
		return o;
	}

	private JsonObject message(Msg m, U viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", m.id);
		o.addProperty("conversation_id", m.conversationId);
		o.add("from", user(users.get(m.userId), viewer));
		o.addProperty("text", m.text);
		o.addProperty("audio_url", m.audioUrl);
		o.addProperty("stream_url", m.fileUrl);
		if (m.imageUrl != null) o.add("image_url", images(m.imageUrl));
		if (m.stickerName != null) o.add("sticker", sticker(m.stickerName));
		o.addProperty("read_status", m.userId.equals(viewer.id) ? m.readStatus : m.readBy.containsKey(viewer.id));
		o.addProperty("is_deleted", m.deleted || m.hiddenFor.contains(viewer.id));
		o.addProperty("duration", m.duration);
		o.addProperty("created_ts", m.created);
		o.addProperty("updated_ts", m.updated);
		Conv c = convs.get(m.conversationId);
		if (m.userId.equals(viewer.id) && !c.guests.isEmpty()) {
			// Undelivered: to each guest, who is not on the app.
			JsonObject errors = new JsonObject();
			for (Guest g : c.guests) errors.addProperty(g.id, "not on the app");
			o.add("errors", errors);
		}
		return o;
	}

	/** The conversation's sync time as the viewer sees it: its last change, or the viewer's own delete. */
	private String convTs(Conv c, String viewer) {
		String deleted = c.deletedAt.get(viewer);
		if (deleted != null && !c.users.contains(viewer)) return deleted;
		return deleted != null && deleted.compareTo(c.updated) > 0 ? deleted : c.updated;
	}

	private boolean hiddenFor(Conv c, String viewer) {
		String deleted = c.deletedAt.get(viewer);
		return deleted != null && (deleted.compareTo(c.updated) >= 0 || !c.users.contains(viewer));
	}

	private JsonObject conversation(Conv c, U viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		JsonArray list = new JsonArray();
		// The other participants: the app titles the conversation and counts its receivers from them.
		for (String id : c.users) {
			if (!id.equals(viewer.id)) list.add(user(users.get(id), viewer));
		}
		for (Guest g : c.guests) {
			JsonObject guest = new JsonObject();
			guest.addProperty("id", g.id);
			guest.addProperty("display_name", g.name);
			guest.addProperty("friend_name", g.name);
			guest.addProperty("msisdn", g.msisdn);
			guest.addProperty("email", g.email);
			list.add(guest);
		}
		o.add("users", list);
		o.addProperty("group_icon", c.groupIcon);
		o.addProperty("group_name", c.groupName);
		boolean hidden = hiddenFor(c, viewer.id);
		if (c.lastMessageId != null && !hidden) o.add("last_message", message(messages.get(c.lastMessageId), viewer));
		o.addProperty("status", 1);
		o.addProperty("updated_ts", convTs(c, viewer.id));
		o.addProperty("is_deleted", hidden);
		return o;
	}

	private JsonObject activity(Act a, U viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", a.id);
		o.addProperty("type", a.type);
		o.addProperty("created_ts", a.created);
		if (a.userA != null) o.add("user_a", user(users.get(a.userA), viewer));
		if (a.userB != null) o.add("user_b", user(users.get(a.userB), viewer));
		if (a.postId != null && !posts.get(a.postId).deleted) o.add("post", post(posts.get(a.postId), viewer, null));
		if (a.conversationId != null) o.add("conversation", conversation(convs.get(a.conversationId), viewer));
		return o;
	}

	private JsonObject userNameCheck(String name, String displayName) {
		JsonObject o = new JsonObject();
		o.addProperty("user_name", name);
		o.addProperty("display_name", displayName);
		boolean available = USER_NAME.matcher(name).matches() && byName(name) == null;
		o.addProperty("user_name_is_available", available ? "1" : "0");
		JsonArray suggestions = new JsonArray();
		String stem = name.replaceAll("[^a-zA-Z0-9._]", "");
		if (stem.isEmpty()) stem = "user";
		if (stem.length() > 12) stem = stem.substring(0, 12);
		for (int n = 1; suggestions.size() < 3 && n < 10000; n++) {
			String candidate = stem + n;
			if (byName(candidate) == null) suggestions.add(candidate);
		}
		o.add("suggested_user_names", suggestions);
		return o;
	}

	// ---------------------------------------------------------------- routes

	private void routes() {
		// sign-in and sign-up (no session)
		on("POST", "/login", false, this::login);
		on("POST", "/login/facebook", false, r -> socialLogin(r, "facebook", r.need("facebook_token")));
		on("POST", "/login/google", false, r -> socialLogin(r, "google", googleIdentity(r.need("google_token"))));
		on("POST", "/login/yahoo", false, r -> socialLogin(r, "yahoo", r.need("yj_token")));
		on("POST", "/login/twitter", false, r -> socialLogin(r, "twitter", twitterIdentity(r.need("twitter_token"))));
		on("POST", "/login/quick", false, this::quickLogin);
		on("POST", "/login/set_password", false, this::msisdnLogin);
		on("GET", "/login/methods", false, this::loginMethods);
		on("POST", "/logout", true, r -> {
			sessions.remove(r.token);
			return ok();
		});
		on("GET", "/signup/info", false, this::signUpInfo);
		on("GET", "/check/user_name", false, r -> userNameCheck(r.need("user_name"), r.need("user_name")));
		on("GET", "/check/email", false, this::checkEmailFree);
		on("POST", "/msisdn/send_code", false, this::sendCode);
		on("POST", "/password/reset", false, this::passwordReset);
		on("PUT", "/users", false, this::createUser);

		// own account
		on("GET", "/users/me/settings", true, r -> login(r.me, r.token));
		on("POST", "/users/me/password", true, this::changePassword);
		on("POST", "/users/me/email", true, r -> {
			String email = r.need("new_email");
			checkEmail(email);
			r.me.email = email;
			return ok();
		});
		on("POST", "/users/me/mobile_number", true, r -> {
			String number = digits(r.need("mobile_number"));
			if (number.length() < 6) throw fail(VALIDATION, "invalid mobile number");
			U other = byMsisdn(number);
			if (other != null && other != r.me) throw fail(MSISDN_TAKEN, "mobile number already in use");
			r.me.msisdn = number;
			return ok();
		});
		on("POST", "/users/me/follow_all", true, this::followAll);
		on("GET", "/users/me/follower_following", true, this::followerFollowing);
		on("GET", "/users/me/activities", true, this::activities);
		on("GET", "/users/me/badges", true, r -> {
			JsonObject badges = new JsonObject();
			badges.addProperty("activity", r.me.badge);
			JsonObject o = new JsonObject();
			o.add("badges", badges);
			return o;
		});
		on("GET", "/users/me/badges/reset", true, r -> {
			r.me.badge = 0;
			return ok();
		});
		on("POST", "/users/me/display_name", true, r -> {
			String name = r.need("display_name");
			if (name.length() > 50) throw fail(VALIDATION, "display name too long");
			r.me.displayName = name;
			return login(r.me, r.token);
		});
		on("POST", "/users/me/description", true, r -> {
			String text = r.p("description");
			if (text != null && text.length() > 500) throw fail(VALIDATION, "description too long");
			r.me.description = text;
			return login(r.me, r.token);
		});
		// without a picture part the picture is removed (the app's "remove image")
		on("POST", "/users/me/image", true, r -> {
			r.me.imageUrl = r.files.get("image") == null ? null : store(upload(r, "image"));
			return login(r.me, r.token);
		});
		on("POST", "/users/me/background_image", true, r -> {
			r.me.backgroundUrl = r.files.get("background_image") == null ? null : store(upload(r, "background_image"));
			return login(r.me, r.token);
		});
		on("POST", "/users/me/intro_audio", true, r -> {
			Upload audio = r.files.get("intro_audio");
			r.me.introAudioUrl = audio == null ? null : store(audio);
			return login(r.me, r.token);
		});
		on("POST", "/users/me/settings/msisdn", true, r -> {
			String msisdn = digits(r.need("msisdn"));
			checkCode(msisdn, r.p("code"));
			U other = byMsisdn(msisdn);
			if (other != null && other != r.me) throw fail(MSISDN_TAKEN, "mobile number already in use");
			smsCodes.remove(msisdn);
			r.me.msisdn = msisdn;
			return login(r.me, r.token);
		});
		on("POST", "/users/me/settings/twitter", true, r -> {
			r.need("twitter_secret");
			link(r.me, "twitter", twitterIdentity(r.need("twitter_token")));
			return login(r.me, r.token);
		});
		on("POST", "/users/me/settings/facebook", true, r -> {
			link(r.me, "facebook", r.need("facebook_token"));
			return login(r.me, r.token);
		});
		on("POST", "/users/me/settings/facebook_timeline_enabled", true, r -> {
			r.me.facebookTimeline = r.flag("facebook_timeline_enabled");
			return login(r.me, r.token);
		});

		// users
		on("POST", "/users/{}/user_name", true, this::changeUserName);
		on("GET", "/users/{}/stats", true, this::userStats);
		on("GET", "/users/{}/followers", true, r -> relationPage(r, followersOf(target(r, r.args[0]).id)));
		on("GET", "/users/{}/following", true, r -> relationPage(r, followingOf(target(r, r.args[0]).id)));
		on("GET", "/users/{}/also_followed", true, this::alsoFollowed);
		on("POST", "/users/{}/follow", true, r -> {
			U other = target(r, r.args[0]);
			// a paid celebrity is followed by subscribing, and billing never grants one
			if (other.price != null && !followingOf(r.me.id).containsKey(other.id)) {
				if (other.billedToPhone && r.me.msisdn == null) throw fail(PHONE_MISSING, "mobile number missing");
				throw fail(SUBSCRIPTION, "subscription required");
			}
			follow(r.me, other);
			return user(other, r.me);
		});
		on("DELETE", "/users/{}/follow", true, r -> {
			U other = target(r, r.args[0]);
			unfollow(r.me.id, other.id);
			return user(other, r.me);
		});
		on("POST", "/users/{}/block", true, r -> {
			U other = target(r, r.args[0]);
			if (other == r.me) throw fail(VALIDATION, "cannot block yourself");
			blocks.computeIfAbsent(r.me.id, k -> new HashSet<>()).add(other.id);
			unfollow(r.me.id, other.id);
			unfollow(other.id, r.me.id);
			return user(other, r.me);
		});
		on("DELETE", "/users/{}/block", true, r -> {
			U other = target(r, r.args[0]);
			Set<String> b = blocks.get(r.me.id);
			if (b != null) b.remove(other.id);
			return user(other, r.me);
		});
		on("POST", "/users/{}/report", true, r -> {
			U other = target(r, r.args[0]);
			reports.add(new String[]{r.me.id, other.id, r.p("message"), now()});
			return ok();
		});
		on("GET", "/users/{}", true, r -> user(target(r, r.args[0]), r.me));

		// discovery
		on("GET", "/recommendations/users", true, this::recommendedUsers);
		on("GET", "/search/users", true, this::searchUsers);
		on("GET", "/top/bloggers", true, r -> users(topUsers(r.p("country_code"), r.me), r.me, null));
		on("GET", "/top/countries", false, r -> countries(new ArrayList<>(users.values())));
		on("GET", "/top/hashtags", true, r -> {
			JsonArray names = new JsonArray();
			for (Map.Entry<String, List<Post>> e : hashtagUse(r.p("country_code"), r.me)) names.add(e.getKey());
			JsonObject o = new JsonObject();
			o.add("hashtags", names);
			return o;
		});
		on("GET", "/bloggers/countries", true, r -> {
			List<U> celebs = new ArrayList<>();
			for (U u : users.values()) {
				if (!u.categories.isEmpty()) celebs.add(u);
			}
			return countries(celebs);
		});
		on("GET", "/bloggers", true, this::bloggers);
		on("GET", "/categories", true, r -> {
			JsonArray items = new JsonArray();
			for (Cat c : categories) {
				JsonObject o = new JsonObject();
				o.addProperty("id", c.id);
				o.addProperty("title", c.title);
				o.addProperty("image_selected_url", c.selectedUrl);
				o.addProperty("image_unselected_url", c.unselectedUrl);
				o.addProperty("selected", false);
				items.add(o);
			}
			JsonObject o = new JsonObject();
			o.add("items", items);
			return o;
		});
		on("GET", "/online_users", true, this::onlineUsers);
		on("POST", "/find_friends", true, this::findFriends);
		on("GET", "/invite/sms", true, r -> {
			JsonObject o = new JsonObject();
			o.addProperty("message", "Follow me, @" + r.me.userName + ", and hear my voice posts: " + base + "/" + r.me.userName);
			return o;
		});
		on("GET", "/enterprises", true, this::enterpriseList);
		on("GET", "/university", true, r -> {
			Ent e = enterprises.get(r.me.eid);
			return e == null ? ok() : university(e);
		});
		on("GET", "/hashtags", true, this::hashtagInfo);

		// posts
		on("GET", "/feed", true, this::feed);
		on("GET", "/posts/popular", true, this::popular);
		on("GET", "/posts/near", true, this::near);
		on("GET", "/posts", true, this::userPosts);
		on("PUT", "/posts", true, this::createPost);
		on("GET", "/search/posts", true, this::searchPosts);
		on("POST", "/posts/{}/like", true, r -> {
			Post p = post(r.args[0]);
			if (apart(p.userId, r.me.id)) throw fail(BLOCKED, "blocked");
			if (!subscribed(p, r.me)) throw fail(SUBSCRIPTION, "subscription required");
			if (p.likes.add(r.me.id)) activity(p.userId, "like", r.me, null, p, null);
			return post(p, r.me, null);
		});
		on("DELETE", "/posts/{}/like", true, r -> {
			Post p = post(r.args[0]);
			p.likes.remove(r.me.id);
			return post(p, r.me, null);
		});
		on("GET", "/posts/{}/likes", true, r -> {
			List<U> list = new ArrayList<>();
			for (String id : post(r.args[0]).likes) list.add(users.get(id));
			return users(list, r.me, null);
		});
		on("POST", "/posts/{}/listen", true, r -> {
			post(r.args[0]).listens++;
			return ok();
		});
		on("POST", "/posts/{}/seen", true, r -> {
			post(r.args[0]).seen.add(r.me.id);
			return ok();
		});
		on("POST", "/posts/{}/share", true, this::share);
		on("DELETE", "/posts/{}/share", true, r -> {
			Post p = post(r.args[0]);
			p.shares.removeIf(s -> s.userId.equals(r.me.id));
			return post(p, r.me, null);
		});
		on("GET", "/posts/{}/also_liked", true, this::alsoLiked);
		on("GET", "/posts/{}", true, r -> {
			Post p = post(r.args[0]);
			if (apart(p.userId, r.me.id)) throw fail(BLOCKED, "blocked");
			return post(p, r.me, null);
		});
		on("PUT", "/posts/{}", true, this::editPost);
		on("DELETE", "/posts/{}", true, r -> {
			Post p = post(r.args[0]);
			if (!p.userId.equals(r.me.id)) throw fail(VALIDATION, "not your post");
			p.deleted = true;
			return ok();
		});

		// comments
		on("GET", "/comments", true, r -> {
			JsonArray items = new JsonArray();
			for (String id : post(r.need("post_id")).comments) {
				Cmt c = comments.get(id);
				if (!c.deleted && !apart(c.userId, r.me.id)) items.add(comment(c, r.me));
			}
			JsonObject o = new JsonObject();
			o.add("items", items);
			return o;
		});
		on("PUT", "/comments", true, this::createComment);
		on("DELETE", "/comments/{}", true, r -> {
			Cmt c = comment(r.args[0]);
			if (!c.userId.equals(r.me.id) && !posts.get(c.postId).userId.equals(r.me.id)) {
				throw fail(VALIDATION, "not your comment");
			}
			c.deleted = true;
			return ok();
		});
		on("POST", "/comments/{}/like", true, r -> {
			Cmt c = comment(r.args[0]);
			if (apart(c.userId, r.me.id)) throw fail(BLOCKED, "blocked");
			if (c.likes.add(r.me.id)) activity(c.userId, "comment like", r.me, null, posts.get(c.postId), null);
			return comment(c, r.me);
		});
		on("DELETE", "/comments/{}/like", true, r -> {
			Cmt c = comment(r.args[0]);
			c.likes.remove(r.me.id);
			return comment(c, r.me);
		});
		on("POST", "/comments/{}/listen", true, r -> {
			comment(r.args[0]).listens++;
			return ok();
		});

		// conversations and messages
		on("PUT", "/conversations", true, this::createConversation);
		on("DELETE", "/conversations/{}", true, r -> {
			Conv c = member(r.args[0], r.me);
			c.deletedAt.put(r.me.id, tick());
			if (c.group) {
				// Deleting a group chat leaves it: the others see one member less.
				c.users.remove(r.me.id);
				c.updated = tick();
				pushConversation(r, c, r.me.id);
			}
			return ok();
		});
		on("POST", "/conversations/{}/users", true, this::addMembers);
		on("POST", "/conversations/{}/group", true, this::changeGroup);
		on("GET", "/sync/conversations", true, this::syncConversations);
		on("GET", "/sync/messages", true, this::syncMessages);
		on("PUT", "/messages", true, this::createMessage);
		on("POST", "/messages/delete", true, this::deleteMessages);
		on("POST", "/short_urls", false, r -> {
			String url = r.need("url");
			String code = null;
			for (Map.Entry<String, String> e : shortUrls.entrySet()) {
				if (e.getValue().equals(url)) code = e.getKey();
			}
			if (code == null) {
				code = Integer.toString(shortUrls.size() + 1, 36) + Integer.toString(random.nextInt(36 * 36), 36);
				shortUrls.put(code, url);
			}
			JsonObject o = new JsonObject();
			o.addProperty("short_url", base + "/s/" + code);
			return o;
		});

		// notifications
		on("POST", "/notifications/register", true, this::registerPush);
		on("POST", "/notifications/unregister", true, r -> {
			String token = r.need("notification_token");
			pushRegistrations.remove(token);
			JsonObject o = new JsonObject();
			o.addProperty("notification_token", token);
			return o;
		});

		// stickers and billing: nothing is ever granted
		on("GET", "/sticker_packs", true, r -> {
			JsonArray list = new JsonArray();
			for (Pack p : packs.values()) list.add(pack(p));
			JsonObject o = new JsonObject();
			o.add("packs", list);
			return o;
		});
		on("GET", "/recommendations/sticker_packs", true, r -> {
			Set<String> skip = new HashSet<>();
			if (r.p("dontinclude") != null) {
				for (String n : r.p("dontinclude").split(",")) skip.add(n.trim());
			}
			for (Pack p : packs.values()) {
				if (!p.system && !skip.contains(p.name)) return pack(p);
			}
			throw fail(BAD_ID, "no sticker pack to recommend");
		});
		on("POST", "/sticker_packs/{}/purchase", true, r -> {
			Pack p = packs.get(r.args[0]);
			if (p == null) throw fail(BAD_ID, "no such sticker pack");
			if (p.productId == null) throw fail(VALIDATION, "this pack is free");
			throw fail(SUBSCRIPTION, "the purchase could not be verified");
		});
		on("GET", "/subscription", true, r -> {
			JsonObject o = new JsonObject();
			o.addProperty("id", "premium");
			o.addProperty("title", "Premium");
			o.addProperty("description", "Premium subscription");
			o.addProperty("product_id", "android6months01");
			o.addProperty("duration", 6);
			o.addProperty("purchase_post_url", base + "/api/operator/purchase/premium");
			// The ways to pay offered to the phone's SIM operator, which the app names in its User-Agent
			// ("... - simOperator=<MCC+MNC|None> - ..."); without a known operator, Play only (type 0).
			Matcher sim = Pattern.compile("simOperator=(\\d+)").matcher(String.valueOf(r.userAgent));
			Operator op = sim.find() ? operators.get(sim.group(1)) : null;
			o.addProperty("Billing_type", op == null ? 0 : op.billingType);
			o.addProperty("IVR_SC", op == null ? "" : op.ivrShortCode);
			o.addProperty("SMS_SC", op == null ? "" : op.smsShortCode);
			o.addProperty("SMS_MSG", op == null ? "" : op.smsMessage);
			return o;
		});
		on("POST", "/purchases/{}", true, r -> {
			throw fail(SUBSCRIPTION, "the purchase could not be verified");
		});
		on("POST", "/operator/purchase/{}", true, r -> {
			if (r.me.msisdn == null) throw fail(PHONE_MISSING, "phone number missing");
			throw fail(SUBSCRIPTION, "the operator could not charge the purchase");
		});
		on("POST", "/operator/subscribe", true, r -> {
			// The operator's subscription pack: the user subscribes by sending its SMS to the short code.
			Operator op = operators.get(String.valueOf(r.p("operator_code")));
			JsonArray list = new JsonArray();
			if (op != null && !op.smsShortCode.isEmpty()) {
				JsonObject pack = new JsonObject();
				pack.addProperty("pack", "Premium");
				pack.addProperty("message", "Send " + op.smsMessage + " to " + op.smsShortCode + "?");
				pack.addProperty("shortcode", op.smsShortCode);
				pack.addProperty("subscription", op.smsMessage);
				list.add(pack);
			}
			JsonObject o = new JsonObject();
			o.add("pack_list", list);
			return o;
		});
		on("POST", "/operator/unsubscribe", true, r -> {
			// No operator subscription is ever made here, so nobody is subscribed.
			Operator op = operators.get(String.valueOf(r.p("operator_code")));
			JsonObject o = new JsonObject();
			o.addProperty("unsubscription", op == null ? "" : "STOP " + op.smsMessage);
			o.addProperty("shortcode", op == null ? "" : op.smsShortCode);
			o.addProperty("billing_type", op == null ? "" : String.valueOf(op.billingType));
			o.addProperty("subscribed", "0");
			return o;
		});
	}

	private static Upload upload(Req r, String key) {
		Upload u = r.files.get(key);
		if (u == null || u.bytes.length == 0) throw fail(VALIDATION, key + " is required");
		return u;
	}

	// ---------------------------------------------------------------- accounts

	private JsonObject login(Req r) {
		String password = r.need("password");
		List<U> candidates = new ArrayList<>();
		if (r.p("email") != null) {
			candidates.addAll(byEmail(r.p("email")));
		} else {
			U u = byName(r.need("user_name"));
			if (u != null) candidates.add(u);
		}
		for (U u : candidates) {
			if (passwordMatches(u, password)) return login(u, newSession(u));
		}
		throw fail(BAD_LOGIN, "invalid login");
	}

	private JsonObject socialLogin(Req r, String network, String identity) {
		if (network.equals("twitter")) r.need("twitter_secret");
		U u = bySocial(network, identity);
		if (u == null) throw fail(BAD_LOGIN, "no account for this " + network + " login");
		return login(u, newSession(u));
	}

	private JsonObject quickLogin(Req r) {
		String device = r.need("imei");
		for (U u : users.values()) {
			if (u.devices.contains(device)) {
				setPassword(u, r.need("password"));
				return login(u, newSession(u));
			}
		}
		throw fail(BAD_LOGIN, "no account for this device");
	}

	private JsonObject msisdnLogin(Req r) {
		String msisdn = digits(r.need("msisdn"));
		String password = r.need("password");
		checkCode(msisdn, r.p("msisdn_code"));
		U u = byMsisdn(msisdn);
		if (u == null) throw fail(BAD_LOGIN, "no account for this number");
		setPassword(u, password);
		if (u.email == null && r.p("email") != null) {
			checkEmail(r.p("email"));
			u.email = r.p("email");
		}
		smsCodes.remove(msisdn);
		return login(u, newSession(u));
	}

	private JsonObject loginMethods(Req r) {
		JsonArray items = new JsonArray();
		for (String m : new String[]{"email", "facebook", "google", "twitter", "yj", "msisdn", "ql"}) items.add(m);
		JsonObject o = new JsonObject();
		o.addProperty("country_code", r.p("country_code"));
		o.add("items", items);
		return o;
	}

	private JsonObject signUpInfo(Req r) {
		String stem;
		if (r.p("email") != null) {
			stem = r.p("email").split("@")[0];
		} else if (r.p("google_token") != null) {
			stem = googleIdentity(r.p("google_token")).split("@")[0];
		} else if (r.p("facebook_token") == null && r.p("twitter_token") == null && r.p("yj_token") == null
				&& r.p("msisdn") == null) {
			throw fail(VALIDATION, "no sign-up credential");
		} else {
			stem = "user";
		}
		stem = stem.replaceAll("[^a-zA-Z0-9._]", "");
		if (stem.isEmpty()) stem = "user";
		if (stem.length() > 16) stem = stem.substring(0, 16);
		JsonObject o = new JsonObject();
		o.add("followings", userList(topUsers(r.p("country_code"), null), null));
		o.add("profile", userNameCheck(stem, stem));
		return o;
	}

	private JsonObject checkEmailFree(Req r) {
		String email = r.need("email");
		checkEmail(email);
		JsonObject o = new JsonObject();
		o.addProperty("status", byEmail(email).isEmpty() ? "true" : "false");
		return o;
	}

	private JsonObject sendCode(Req r) {
		String msisdn = digits(r.need("msisdn"));
		if (msisdn.length() < 6) throw fail(VALIDATION, "invalid mobile number");
		String code = String.format("%04d", random.nextInt(10000));
		smsCodes.put(msisdn, new String[]{code, String.valueOf(Instant.now().getEpochSecond() + CODE_LIFETIME_SECONDS)});
		System.out.println("backend: SMS to " + msisdn + ": code " + code);
		return ok();
	}

	private JsonObject passwordReset(Req r) {
		String key = r.need("user_name_or_email");
		List<U> found = key.contains("@") ? byEmail(key) : new ArrayList<>();
		if (!key.contains("@") && byName(key) != null) found.add(byName(key));
		if (found.isEmpty()) throw fail(NO_USER, "no such user");
		for (U u : found) passwordResets.add(new String[]{u.id, now()});
		return ok();
	}

	private void link(U u, String network, String identity) {
		U other = bySocial(network, identity);
		if (other != null && other != u) throw fail(VALIDATION, "this " + network + " account belongs to another user");
		if (network.equals("facebook")) u.facebookId = identity;
		else if (network.equals("twitter")) u.twitterId = identity;
		else if (network.equals("google")) u.googleId = identity;
		else u.yahooId = identity;
	}

	JsonObject createUser(Req r) {
		String name = r.need("user_name");
		checkUserName(name);
		if (byName(name) != null) throw fail(VALIDATION, "user name taken");
		String email = r.p("email");
		if (email != null) checkEmail(email);
		U u = new U();
		String network = null, identity = null;
		if (r.p("facebook_token") != null) {
			network = "facebook";
			identity = r.p("facebook_token");
		} else if (r.p("twitter_token") != null && r.p("twitter_secret") != null) {
			network = "twitter";
			identity = twitterIdentity(r.p("twitter_token"));
		} else if (r.p("google_token") != null) {
			network = "google";
			identity = googleIdentity(r.p("google_token"));
		} else if (r.p("yj_token") != null) {
			network = "yahoo";
			identity = r.p("yj_token");
		} else if (email != null || r.p("msisdn") != null) {
			setPassword(u, r.p("password"));
			if (r.p("msisdn") != null) {
				String msisdn = digits(r.p("msisdn"));
				checkCode(msisdn, r.p("msisdn_code"));
				if (byMsisdn(msisdn) != null) throw fail(MSISDN_TAKEN, "mobile number already in use");
				u.msisdn = msisdn;
			}
		} else {
			throw fail(VALIDATION, "no sign-up credential");
		}
		if (network != null) {
			if (bySocial(network, identity) != null) throw fail(VALIDATION, "this " + network + " account already has a user");
			if (r.p("password") != null) setPassword(u, r.p("password"));
		}
		u.id = String.valueOf(nextUserId++);
		u.userName = name;
		u.displayName = r.p("display_name") == null ? name : r.p("display_name");
		u.email = email;
		u.countryCode = r.p("country_code");
		u.locale = r.p("locale");
		u.imageUrl = r.p("image_url");
		if (r.p("imei") != null) u.devices.add(r.p("imei"));
		if (r.p("device_id") != null) u.devices.add(r.p("device_id"));
		users.put(u.id, u);
		if (network != null) link(u, network, identity);
		if (u.msisdn != null) smsCodes.remove(u.msisdn);
		if (r.p("follow_user_ids") != null) {
			for (String id : r.p("follow_user_ids").split(",")) {
				U other = users.get(id.trim());
				// as in follow-all, a paid celebrity is left out: following one is a subscription
				if (other != null && other != u && other.price == null) follow(u, other);
			}
		}
		return login(u, newSession(u));
	}

	private JsonObject changePassword(Req r) {
		String userId = r.p("user_id");
		if (userId != null && !userId.equals(r.me.id)) throw fail(VALIDATION, "not your account");
		setPassword(r.me, r.need("password"));
		return ok();
	}

	private JsonObject changeUserName(Req r) {
		U old = byName(r.args[0]);
		if (old == null) old = users.get(r.args[0]);
		if (old != r.me) throw fail(VALIDATION, "not your account");
		String name = r.need("user_name");
		checkUserName(name);
		U other = byName(name);
		if (other != null && other != r.me) throw fail(VALIDATION, "user name taken");
		r.me.userName = name;
		return ok();
	}

	// ---------------------------------------------------------------- users

	private JsonObject userStats(Req r) {
		U u = target(r, r.args[0]);
		int postCount = 0, postLikes = 0, commentCount = 0, commentLikes = 0;
		for (Post p : posts.values()) {
			if (p.userId.equals(u.id) && !p.deleted) {
				postCount++;
				postLikes += p.likes.size();
			}
		}
		for (Cmt c : comments.values()) {
			if (c.userId.equals(u.id) && !c.deleted) {
				commentCount++;
				commentLikes += c.likes.size();
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("comment_count", String.valueOf(commentCount));
		o.addProperty("comment_likes", String.valueOf(commentLikes));
		o.addProperty("post_count", String.valueOf(postCount));
		o.addProperty("post_likes", String.valueOf(postLikes));
		return o;
	}

	/** Followers or followings, newest first. */
	private JsonObject relationPage(Req r, LinkedHashMap<String, Long> relation) {
		List<U> list = new ArrayList<>();
		for (String id : relation.keySet()) list.add(users.get(id));
		Collections.reverse(list);
		Page<U> page = new Page<>(list, u -> u.id, r.p("after_id"), r.i("limit", 10));
		return users(page.items, r.me, page.after);
	}

	private JsonObject alsoFollowed(Req r) {
		U u = target(r, r.args[0]);
		Map<String, Integer> score = new HashMap<>();
		for (String f : followersOf(u.id).keySet()) {
			for (String g : followingOf(f).keySet()) {
				if (!g.equals(u.id) && !g.equals(r.me.id) && !apart(g, r.me.id)) score.merge(g, 1, Integer::sum);
			}
		}
		List<U> list = new ArrayList<>();
		for (String id : score.keySet()) list.add(users.get(id));
		list.sort(Comparator.comparing((U x) -> -score.get(x.id)).thenComparing(x -> Integer.parseInt(x.id)));
		return users(list.subList(0, Math.min(list.size(), r.i("limit", 20))), r.me, null);
	}

	private JsonObject followAll(Req r) {
		for (String id : r.need("user_ids").split(",")) {
			U other = users.get(id.trim());
			// a paid celebrity is left out: following one is a subscription
			if (other != null && other != r.me && !apart(other.id, r.me.id) && other.price == null) follow(r.me, other);
		}
		return ok();
	}

	private JsonObject followerFollowing(Req r) {
		Set<String> ids = new LinkedHashSet<>(followingOf(r.me.id).keySet());
		ids.addAll(followersOf(r.me.id).keySet());
		List<U> list = new ArrayList<>();
		for (String id : ids) list.add(users.get(id));
		return users(list, r.me, null);
	}

	private JsonObject activities(Req r) {
		List<Act> mine = new ArrayList<>();
		for (int i = acts.size() - 1; i >= 0; i--) {
			Act a = acts.get(i);
			if (a.recipient.equals(r.me.id) && (a.userA == null || !apart(a.userA, r.me.id))) mine.add(a);
		}
		Page<Act> page = new Page<>(mine, a -> a.id, r.p("after_id"), r.i("limit", 10));
		JsonArray items = new JsonArray();
		for (Act a : page.items) items.add(activity(a, r.me));
		JsonObject o = new JsonObject();
		o.add("items", items);
		o.addProperty("after_id", page.after);
		return o;
	}

	/** Users of the country (all when none is given) by follower count. */
	private List<U> topUsers(String country, U viewer) {
		List<U> list = new ArrayList<>();
		for (U u : users.values()) {
			if (country != null && !country.equalsIgnoreCase(u.countryCode)) continue;
			if (viewer != null && (u == viewer || apart(u.id, viewer.id))) continue;
			list.add(u);
		}
		list.sort(Comparator.comparing((U x) -> -followersOf(x.id).size()).thenComparing(x -> Integer.parseInt(x.id)));
		return list.subList(0, Math.min(list.size(), 20));
	}

	private JsonObject countries(List<U> list) {
		Map<String, Integer> count = new LinkedHashMap<>();
		for (U u : list) {
			if (u.countryCode != null) count.merge(u.countryCode.toUpperCase(Locale.ROOT), 1, Integer::sum);
		}
		List<String> codes = new ArrayList<>(count.keySet());
		codes.sort(Comparator.comparing((String c) -> -count.get(c)).thenComparing(c -> c));
		JsonArray a = new JsonArray();
		for (String c : codes) a.add(c);
		JsonObject o = new JsonObject();
		o.add("countries", a);
		return o;
	}

	private JsonObject recommendedUsers(Req r) {
		Set<String> mine = followingOf(r.me.id).keySet();
		Map<String, List<String>> via = new LinkedHashMap<>();
		for (String f : mine) {
			for (String g : followingOf(f).keySet()) {
				if (!g.equals(r.me.id) && !mine.contains(g) && !apart(g, r.me.id)) {
					via.computeIfAbsent(g, k -> new ArrayList<>()).add(f);
				}
			}
		}
		JsonArray items = new JsonArray();
		List<String> ids = new ArrayList<>(via.keySet());
		ids.sort(Comparator.comparing((String id) -> -via.get(id).size()));
		for (String id : ids) {
			JsonObject reason = new JsonObject();
			reason.addProperty("commonUser", users.get(via.get(id).get(0)).displayName);
			reason.addProperty("commonRemainCount", via.get(id).size() - 1);
			JsonObject item = new JsonObject();
			item.addProperty("reason_code", 1);
			item.add("reason_data", reason);
			item.add("user", user(users.get(id), r.me));
			items.add(item);
		}
		for (U u : topUsers(r.p("country_code"), r.me)) {
			if (via.containsKey(u.id) || mine.contains(u.id)) continue;
			JsonObject item = new JsonObject();
			item.addProperty("reason_code", 2);
			item.add("user", user(u, r.me));
			items.add(item);
		}
		JsonObject o = new JsonObject();
		o.add("items", items);
		return o;
	}

	private JsonObject searchUsers(Req r) {
		List<U> found = new ArrayList<>();
		if (r.p("keyword") != null) {
			String k = r.p("keyword").toLowerCase(Locale.ROOT);
			for (U u : users.values()) {
				if (u.userName.toLowerCase(Locale.ROOT).contains(k)
						|| (u.displayName != null && u.displayName.toLowerCase(Locale.ROOT).contains(k))) found.add(u);
			}
		} else if (r.p("hashtag") != null) {
			String tag = r.p("hashtag").replace("#", "").toLowerCase(Locale.ROOT);
			Set<String> ids = new LinkedHashSet<>();
			for (Post p : posts.values()) {
				if (!p.deleted && hashtags(p.text).contains(tag)) ids.add(p.userId);
			}
			for (String id : ids) found.add(users.get(id));
		} else if (r.p("msisdn") != null) {
			U u = byMsisdn(r.p("msisdn"));
			if (u != null) found.add(u);
		} else {
			// the @-mention lists search as the name is typed: names starting with it
			String start = r.need("user_name").toLowerCase(Locale.ROOT);
			for (U u : users.values()) {
				if (u.userName.toLowerCase(Locale.ROOT).startsWith(start)) found.add(u);
			}
		}
		found.removeIf(u -> apart(u.id, r.me.id));
		return users(found.subList(0, Math.min(found.size(), 50)), r.me, null);
	}

	private JsonObject bloggers(Req r) {
		Set<String> wanted = new HashSet<>();
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			if (e.getKey().startsWith("category[")) wanted.add(e.getValue());
		}
		String country = r.p("country_code");
		List<U> list = new ArrayList<>();
		for (U u : users.values()) {
			if (u.categories.isEmpty() || apart(u.id, r.me.id)) continue;
			if (country != null && !country.equalsIgnoreCase(u.countryCode)) continue;
			if (!wanted.isEmpty() && Collections.disjoint(wanted, u.categories)) continue;
			list.add(u);
		}
		list.sort(Comparator.comparing((U x) -> -followersOf(x.id).size()).thenComparing(x -> Integer.parseInt(x.id)));
		return users(list, r.me, null);
	}

	private JsonObject onlineUsers(Req r) {
		List<U> list = new ArrayList<>();
		String country = r.p("country_code");
		for (U u : users.values()) {
			if (u == r.me || apart(u.id, r.me.id) || !socket.isOnline(u.id)) continue;
			if (country != null && !country.equalsIgnoreCase(u.countryCode)) continue;
			list.add(u);
		}
		Page<U> page = new Page<>(list, u -> u.id, r.p("after_id"), 20);
		// The strip asks for the page after after_id once its last user is reached, and with no after_id it
		// starts over: so the cursor always names the last user sent (an empty page keeps the one asked with).
		String after = page.items.isEmpty() ? r.p("after_id") : page.items.get(page.items.size() - 1).id;
		return users(page.items, r.me, after);
	}

	private JsonObject findFriends(Req r) {
		List<U> found = new ArrayList<>();
		if (r.flag("include_facebook") || r.flag("include_twitter")) {
			boolean facebook = r.flag("include_facebook");
			if ((facebook ? r.me.facebookId : r.me.twitterId) == null) throw fail(NOT_CONNECTED, "not connected");
			for (U u : users.values()) {
				if (u != r.me && (facebook ? u.facebookId : u.twitterId) != null) found.add(u);
			}
		} else {
			Set<String> emails = new HashSet<>();
			if (r.p("friend_emails") != null) {
				for (String e : r.p("friend_emails").split(",")) emails.add(e.trim().toLowerCase(Locale.ROOT));
			}
			List<String> numbers = new ArrayList<>();
			if (r.p("friend_msisdns") != null) {
				for (String n : r.p("friend_msisdns").split(",")) {
					if (digits(n).length() >= 6) numbers.add(digits(n));
				}
			}
			for (U u : users.values()) {
				if (u == r.me) continue;
				boolean match = u.email != null && emails.contains(u.email.toLowerCase(Locale.ROOT));
				String mine = digits(u.msisdn);
				for (String n : numbers) {
					// a contact may be stored with or without the country code
					if (mine.length() >= 6 && (mine.endsWith(n) || n.endsWith(mine))) match = true;
				}
				if (match) found.add(u);
			}
		}
		found.removeIf(u -> apart(u.id, r.me.id));
		return users(found, r.me, null);
	}

	private JsonObject enterpriseList(Req r) {
		U u = r.p("user_id") == null ? r.me : users.get(r.p("user_id"));
		JsonArray list = new JsonArray();
		Ent e = u == null ? null : enterprises.get(u.eid);
		if (e != null) {
			JsonObject item = new JsonObject();
			item.addProperty("eid", e.eid);
			item.addProperty("enterprise_name", e.name);
			list.add(item);
		}
		JsonObject o = new JsonObject();
		o.add("enterprise_list", list);
		o.addProperty("comment_check", 0);
		return o;
	}

	// ---------------------------------------------------------------- posts

	private List<Map.Entry<String, List<Post>>> hashtagUse(String country, U viewer) {
		Map<String, List<Post>> use = new LinkedHashMap<>();
		for (Post p : posts.values()) {
			if (!visible(p, viewer)) continue;
			if (country != null && !country.equalsIgnoreCase(users.get(p.userId).countryCode)) continue;
			for (String tag : hashtags(p.text)) use.computeIfAbsent(tag, k -> new ArrayList<>()).add(p);
		}
		List<Map.Entry<String, List<Post>>> list = new ArrayList<>(use.entrySet());
		list.sort(Comparator.comparing((Map.Entry<String, List<Post>> e) -> -e.getValue().size()));
		return list.subList(0, Math.min(list.size(), 20));
	}

	private JsonObject hashtagInfo(Req r) {
		JsonArray items = new JsonArray();
		for (Map.Entry<String, List<Post>> e : hashtagUse(r.p("country_code"), r.me)) {
			JsonObject tag = new JsonObject();
			tag.addProperty("name", e.getKey());
			for (int i = e.getValue().size() - 1; i >= 0; i--) {
				if (e.getValue().get(i).imageUrl != null) {
					tag.addProperty("url", e.getValue().get(i).imageUrl);
					break;
				}
			}
			items.add(tag);
		}
		JsonObject o = new JsonObject();
		o.add("items", items);
		return o;
	}

	/** A feed line: a post, or a post shared by someone. */
	private static final class Entry {
		final Post post;
		final Share share;

		Entry(Post post, Share share) {
			this.post = post;
			this.share = share;
		}

		long seq() {
			return share == null ? post.seq : share.seq;
		}
	}

	private JsonObject feed(Req r) {
		Set<String> authors = new HashSet<>(followingOf(r.me.id).keySet());
		authors.add(r.me.id);
		// A closed-group member's feed (e_id: his network) also has what members posted to the network's group or to
		// all ("1"); post_subgroup is a comma list of the groups picked.
		String network = !"0".equals(r.me.eid) && r.me.eid.equals(r.p("e_id")) ? r.me.eid : null;
		List<Entry> all = new ArrayList<>();
		for (Post p : posts.values()) {
			if (!visible(p, r.me)) continue;
			if (authors.contains(p.userId) || network != null && network.equals(users.get(p.userId).eid)
					&& p.subgroup != null && (Arrays.asList(p.subgroup.split(",\\s*")).contains(network)
					|| Arrays.asList(p.subgroup.split(",\\s*")).contains("1"))) all.add(new Entry(p, null));
			for (Share s : p.shares) {
				if (s.onFeed && authors.contains(s.userId) && !apart(s.userId, r.me.id)) all.add(new Entry(p, s));
			}
		}
		all.sort(Comparator.comparing((Entry e) -> -e.seq()));
		String after = r.p("after_id"), before = r.p("before_id");
		int start = after == null ? 0 : all.size(), end = all.size();
		for (int i = 0; i < all.size(); i++) {
			if (after != null && all.get(i).post.id.equals(after)) {
				start = i + 1;
				break;
			}
			if (before != null && all.get(i).post.id.equals(before)) {
				end = i;
				break;
			}
		}
		int limit = r.i("limit", 10);
		List<Entry> page = before != null ? all.subList(Math.max(0, end - limit), end)
				: all.subList(Math.min(start, all.size()), Math.min(all.size(), start + limit));
		JsonArray items = new JsonArray();
		for (Entry e : page) items.add(post(e.post, r.me, e.share));
		JsonObject o = new JsonObject();
		o.add("items", items);
		boolean more = before == null && start + limit < all.size();
		o.addProperty("after_id", more && !page.isEmpty() ? page.get(page.size() - 1).post.id : null);
		if (!page.isEmpty()) o.addProperty("before_id", page.get(0).post.id);
		o.addProperty("subscription_status", 0);
		return o;
	}

	private List<Post> newestFirst(Function<Post, Boolean> keep, U viewer) {
		List<Post> list = new ArrayList<>();
		for (Post p : posts.values()) {
			if (visible(p, viewer) && keep.apply(p)) list.add(p);
		}
		list.sort(Comparator.comparing((Post p) -> -p.seq));
		return list;
	}

	private JsonObject userPosts(Req r) {
		U author = target(r, r.need("user_id"));
		if (apart(author.id, r.me.id)) throw fail(BLOCKED, "blocked");
		List<Post> list = newestFirst(p -> p.userId.equals(author.id), r.me);
		Page<Post> page = new Page<>(list, p -> p.id, r.p("after_id"), r.i("limit", 10));
		return posts(page.items, r.me, page.after);
	}

	private JsonObject popular(Req r) {
		String country = r.p("country_code");
		List<Post> list = newestFirst(p -> country == null || country.equalsIgnoreCase(users.get(p.userId).countryCode), r.me);
		list.sort(Comparator.comparing((Post p) -> -(3 * p.likes.size() + 2 * p.comments.size() + 3 * p.shares.size() + p.listens)));
		Page<Post> page = new Page<>(list, p -> p.id, r.p("after_id"), r.i("limit", 10));
		return posts(page.items, r.me, page.after);
	}

	private JsonObject near(Req r) {
		double lat, lon;
		try {
			lat = Double.parseDouble(r.need("loc_latitude"));
			lon = Double.parseDouble(r.need("loc_longitude"));
		} catch (NumberFormatException e) {
			throw fail(VALIDATION, "invalid location");
		}
		List<Object[]> found = new ArrayList<>();
		for (Post p : newestFirst(p -> p.lat != null && p.lon != null, r.me)) {
			double d = distance(lat, lon, p.lat, p.lon);
			if (d <= 100000) found.add(new Object[]{p, (int) Math.round(d)});
		}
		found.sort(Comparator.comparing((Object[] e) -> (Integer) e[1]));
		JsonArray items = new JsonArray();
		for (Object[] e : found.subList(0, Math.min(found.size(), 50))) {
			JsonObject item = new JsonObject();
			item.add("post", post((Post) e[0], r.me, null));
			item.addProperty("distance", (Integer) e[1]);
			items.add(item);
		}
		JsonObject o = new JsonObject();
		o.add("items", items);
		return o;
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private JsonObject searchPosts(Req r) {
		List<Post> list;
		if (r.p("keyword") != null) {
			String k = r.p("keyword").toLowerCase(Locale.ROOT);
			list = newestFirst(p -> p.text != null && p.text.toLowerCase(Locale.ROOT).contains(k), r.me);
		} else {
			String tag = r.need("hashtag").replace("#", "").toLowerCase(Locale.ROOT);
			list = newestFirst(p -> hashtags(p.text).contains(tag), r.me);
		}
		// the post the search started from comes first
		Post from = r.p("post_id") == null ? null : posts.get(r.p("post_id"));
		if (from != null && list.remove(from)) list.add(0, from);
		Page<Post> page = new Page<>(list, p -> p.id, r.p("after_id"), r.i("limit", 100));
		return posts(page.items, r.me, page.after);
	}

	JsonObject createPost(Req r) {
		String uuid = r.p("id");
		if (uuid != null) {
			for (Post p : posts.values()) {
				if (uuid.equals(p.uuid) && p.userId.equals(r.me.id) && !p.deleted) return post(p, r.me, null);
			}
		}
		Upload audio = r.files.get("audio"), image = r.files.get("image"), file = r.files.get("attachment");
		String text = r.p("text");
		if (audio == null && image == null && file == null && text == null) throw fail(VALIDATION, "the post is empty");
		Post p = new Post();
		p.id = String.valueOf(nextPostId++);
		p.uuid = uuid == null ? UUID.randomUUID().toString() : uuid;
		p.userId = r.me.id;
		p.text = text;
		p.audioUrl = audio == null ? null : store(audio);
		p.imageUrl = image == null ? null : store(image);
		p.fileUrl = file == null ? null : store(file);
		p.duration = r.f("duration");
		p.filterType = r.i("filter_type", 0);
		p.loopType = r.i("loop_type", 0);
		p.commentStatus = r.i("comment_status", 1);
		p.subgroup = r.p("post_subgroup");
		location(r, p);
		p.created = now();
		p.seq = nextSeq();
		posts.put(p.id, p);
		mentions(text, r.me, p);
		return post(p, r.me, null);
	}

	private static void location(Req r, Post p) {
		try {
			if (r.p("loc_latitude") != null && r.p("loc_longitude") != null) {
				p.lat = Double.valueOf(r.p("loc_latitude"));
				p.lon = Double.valueOf(r.p("loc_longitude"));
			}
		} catch (NumberFormatException e) {
			throw fail(VALIDATION, "invalid location");
		}
	}

	private JsonObject editPost(Req r) {
		Post p = post(r.args[0]);
		if (!p.userId.equals(r.me.id)) throw fail(VALIDATION, "not your post");
		Upload image = r.files.get("image");
		boolean noImage = image == null && "null".equals(r.p("image_url"));
		String audioUrl = "null".equals(r.p("audio_url")) ? null : p.audioUrl;
		String text = r.params.containsKey("text") ? r.p("text") : p.text;
		// checked before anything changes: a refused edit leaves the post as it was
		if (audioUrl == null && (noImage || image == null && p.imageUrl == null) && p.fileUrl == null && text == null) {
			throw fail(VALIDATION, "the post would be empty");
		}
		if (image != null) {
			p.imageUrl = store(image);
		} else if (noImage) {
			p.imageUrl = null;
		}
		p.audioUrl = audioUrl;
		p.text = text;
		location(r, p);
		return ok();
	}

	private JsonObject share(Req r) {
		Post p = post(r.args[0]);
		if (apart(p.userId, r.me.id)) throw fail(BLOCKED, "blocked");
		if (!subscribed(p, r.me)) throw fail(SUBSCRIPTION, "subscription required");
		if (r.flag("post_facebook") && r.me.facebookId == null) throw fail(NOT_CONNECTED, "facebook not connected");
		// post_bubbly=false: only to the user's Facebook wall (posted there with his token), not re-bubbled here
		if ("false".equalsIgnoreCase(r.p("post_bubbly"))) return post(p, r.me, null);
		Share s = new Share();
		s.userId = r.me.id;
		s.uuid = r.p("id");
		s.text = r.p("text");
		s.onFeed = true;
		s.created = now();
		s.seq = nextSeq();
		p.shares.removeIf(x -> x.userId.equals(r.me.id));
		p.shares.add(s);
		activity(p.userId, "post is shared", r.me, null, p, null);
		return post(p, r.me, s);
	}

	private JsonObject alsoLiked(Req r) {
		Post p = post(r.args[0]);
		Map<String, Integer> score = new HashMap<>();
		for (String liker : p.likes) {
			for (Post other : posts.values()) {
				if (other != p && visible(other, r.me) && other.likes.contains(liker)) score.merge(other.id, 1, Integer::sum);
			}
		}
		List<Post> list = new ArrayList<>();
		for (String id : score.keySet()) list.add(posts.get(id));
		list.sort(Comparator.comparing((Post x) -> -score.get(x.id)).thenComparing(x -> -x.seq));
		return posts(list.subList(0, Math.min(list.size(), r.i("limit", 20))), r.me, null);
	}

	private Cmt comment(String id) {
		Cmt c = comments.get(id);
		if (c == null || c.deleted || posts.get(c.postId).deleted) throw fail(BAD_ID, "comment deleted");
		return c;
	}

	private JsonObject createComment(Req r) {
		Post p = post(r.need("post_id"));
		if (apart(p.userId, r.me.id)) throw fail(BLOCKED, "blocked");
		if (!subscribed(p, r.me)) throw fail(SUBSCRIPTION, "subscription required");
		String id = r.p("id") == null ? UUID.randomUUID().toString() : r.p("id");
		Cmt existing = comments.get(id);
		if (existing != null) {
			if (!existing.userId.equals(r.me.id)) throw fail(VALIDATION, "comment id in use");
			return comment(existing, r.me);
		}
		if (p.commentStatus == 0 && !p.userId.equals(r.me.id)) throw fail(VALIDATION, "comments are off for this post");
		Upload audio = r.files.get("audio");
		String text = r.p("text"), sticker = r.p("sticker_name");
		if (text == null && sticker == null && audio == null) throw fail(VALIDATION, "the comment is empty");
		if (sticker != null && !stickerExists(sticker)) throw fail(VALIDATION, "no such sticker");
		Cmt c = new Cmt();
		c.id = id;
		c.postId = p.id;
		c.userId = r.me.id;
		c.text = text;
		c.stickerName = text == null ? sticker : null;
		c.audioUrl = audio == null ? null : store(audio);
		c.duration = r.f("duration");
		c.filterType = r.i("filter_type", 0);
		c.loopType = r.i("loop_type", 0);
		c.created = now();
		comments.put(c.id, c);
		Set<String> others = new LinkedHashSet<>();
		for (String cid : p.comments) others.add(comments.get(cid).userId);
		p.comments.add(c.id);
		activity(p.userId, "comment", r.me, null, p, null);
		for (String other : others) {
			if (!other.equals(p.userId)) activity(other, "related comment", r.me, null, p, null);
		}
		mentions(text, r.me, p);
		return comment(c, r.me);
	}

	// ---------------------------------------------------------------- conversations

	private Conv member(String id, U me) {
		Conv c = convs.get(id);
		if (c == null || !c.users.contains(me.id)) throw fail(BAD_ID, "no such conversation");
		return c;
	}

	/** Resolves the "users" param (JSON Participant[]) by id, user name, mobile number or email. */
	private List<U> participants(Req r) {
		return participants(r, null);
	}

	/** As participants(r); a contact (msisdn or email) that names no user becomes a guest in guests, when given. */
	private List<U> participants(Req r, List<Guest> guests) {
		List<U> found = new ArrayList<>();
		JsonArray list;
		try {
			list = JsonParser.parseString(r.need("users")).getAsJsonArray();
		} catch (RuntimeException e) {
			throw fail(VALIDATION, "users must be a JSON array");
		}
		for (JsonElement el : list) {
			JsonObject p = el.getAsJsonObject();
			U u = null;
			if (p.has("id") && !p.get("id").isJsonNull()) u = users.get(p.get("id").getAsString());
			if (u == null && p.has("user_name") && !p.get("user_name").isJsonNull()) u = byName(p.get("user_name").getAsString());
			if (u == null && p.has("msisdn") && !p.get("msisdn").isJsonNull()) u = byMsisdn(p.get("msisdn").getAsString());
			if (u == null && p.has("email") && !p.get("email").isJsonNull()) {
				List<U> byMail = byEmail(p.get("email").getAsString());
				if (!byMail.isEmpty()) u = byMail.get(0);
			}
			String msisdn = text(p, "msisdn"), email = text(p, "email");
			if (u == null && guests != null && (msisdn != null || email != null)) {
				Guest g = new Guest();
				g.id = "g" + nextGuestId++;
				g.name = text(p, "friend_name");
				g.msisdn = msisdn == null ? null : digits(msisdn);
				g.email = email;
				guests.add(g);
			}
			if (u != null && u != r.me && !found.contains(u)) {
				if (apart(u.id, r.me.id)) throw fail(BLOCKED, "blocked");
				// A paid celebrity is reached only by his subscribers (who follow him), and billing grants no subscription.
				if (u.price != null && !followingOf(r.me.id).containsKey(u.id)) throw fail(CHAT_SUBSCRIPTION, "requires subscription");
				found.add(u);
			}
		}
		return found;
	}

	private static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private void pushConversation(Req r, Conv c, String except) {
		for (String id : c.users) {
			if (id.equals(except)) continue;
			String data = gson.toJson(conversation(c, users.get(id)));
			r.after.add(() -> socket.push(id, "conversation", data));
		}
	}

	private JsonObject createConversation(Req r) {
		List<Guest> guests = new ArrayList<>();
		List<U> others = participants(r, guests);
		if (others.isEmpty() && guests.isEmpty()) throw fail(VALIDATION, "no participant");
		String groupName = r.p("group_name");
		Upload image = r.files.get("image");
		if (groupName == null && image == null && others.size() == 1 && guests.isEmpty()) {
			for (Conv c : convs.values()) {
				if (!c.group && c.users.size() == 2 && c.users.contains(r.me.id) && c.users.contains(others.get(0).id)) {
					if (c.deletedAt.remove(r.me.id) != null) c.updated = tick();
					return conversation(c, r.me);
				}
			}
		}
		Conv c = new Conv();
		c.id = UUID.randomUUID().toString();
		c.group = groupName != null || image != null || others.size() + guests.size() > 1;
		c.groupName = groupName;
		c.groupIcon = image == null ? null : store(image);
		c.users.add(r.me.id);
		for (U u : others) c.users.add(u.id);
		c.guests.addAll(guests);
		c.updated = tick();
		convs.put(c.id, c);
		for (U u : others) activity(u.id, "conversation", r.me, null, null, c);
		pushConversation(r, c, r.me.id);
		return conversation(c, r.me);
	}

	private JsonObject addMembers(Req r) {
		Conv c = member(r.args[0], r.me);
		List<U> added = new ArrayList<>();
		for (U u : participants(r)) {
			if (c.users.add(u.id)) added.add(u);
		}
		if (!added.isEmpty()) {
			c.group = true;
			c.updated = tick();
			for (U u : added) activity(u.id, "conversation add user", r.me, u, null, c);
			pushConversation(r, c, r.me.id);
		}
		return conversation(c, r.me);
	}

	private JsonObject changeGroup(Req r) {
		Conv c = member(r.args[0], r.me);
		Upload image = r.files.get("image");
		if (image == null && r.p("group_name") == null) throw fail(VALIDATION, "nothing to change");
		if (image != null) c.groupIcon = store(image);
		if (r.p("group_name") != null) c.groupName = r.p("group_name");
		c.group = true;
		c.updated = tick();
		pushConversation(r, c, r.me.id);
		return conversation(c, r.me);
	}

	/** Items changed after sync_ts, oldest first; end_ts is the newest change (the sync_ts itself when there is none). */
	private JsonObject syncConversations(Req r) {
		String since = r.p("sync_ts") == null ? "" : r.p("sync_ts");
		List<Conv> list = new ArrayList<>();
		for (Conv c : convs.values()) {
			boolean left = c.deletedAt.containsKey(r.me.id) && !c.users.contains(r.me.id);
			if ((c.users.contains(r.me.id) || left) && convTs(c, r.me.id).compareTo(since) > 0) list.add(c);
		}
		list.sort(Comparator.comparing((Conv c) -> convTs(c, r.me.id)));
		JsonArray items = new JsonArray();
		for (Conv c : list) items.add(conversation(c, r.me));
		JsonObject o = new JsonObject();
		o.addProperty("start_ts", list.isEmpty() ? null : r.p("sync_ts"));
		o.addProperty("end_ts", list.isEmpty() ? r.p("sync_ts") : convTs(list.get(list.size() - 1), r.me.id));
		o.add("items", items);
		return o;
	}

	/**
	 * The oldest `limit` messages changed after sync_ts, sent newest first (the app applies them in
	 * reverse). start_ts is the sync_ts asked for, end_ts the newest change in the page; an empty page
	 * has start_ts null and end_ts = sync_ts, which ends the app's sync loop.
	 */
	private JsonObject syncMessages(Req r) {
		String since = r.p("sync_ts") == null ? "" : r.p("sync_ts");
		List<Msg> list = new ArrayList<>();
		for (Msg m : messages.values()) {
			Conv c = convs.get(m.conversationId);
			if (!c.users.contains(r.me.id) || m.updated.compareTo(since) <= 0) continue;
			String deleted = c.deletedAt.get(r.me.id);
			if (deleted != null && m.created.compareTo(deleted) <= 0) continue;
			list.add(m);
		}
		list.sort(Comparator.comparing((Msg m) -> m.updated));
		List<Msg> page = new ArrayList<>(list.subList(0, Math.min(list.size(), Math.max(1, r.i("limit", 200)))));
		JsonObject o = new JsonObject();
		o.addProperty("start_ts", page.isEmpty() ? null : r.p("sync_ts"));
		o.addProperty("end_ts", page.isEmpty() ? r.p("sync_ts") : page.get(page.size() - 1).updated);
		Collections.reverse(page);
		JsonArray items = new JsonArray();
		for (Msg m : page) {
			items.add(message(m, r.me));
			if (!m.deleted) receipt(r, m, r.me.id, false);
		}
		o.add("items", items);
		return o;
	}

	/**
	 * Records that the message reached the receiver's device (read = false) or was read there, and
	 * sends the sender a "delivered" or "read" status (MessageStatus JSON) the first time each happens.
	 */
	private void receipt(Req r, Msg m, String receiver, boolean read) {
		if (m.userId.equals(receiver)) return;
		boolean delivered = !m.deliveredTo.containsKey(receiver);
		if (delivered) m.deliveredTo.put(receiver, now());
		if (read && !m.readBy.containsKey(receiver)) {
			m.readBy.put(receiver, now());
		} else if (!delivered) {
			return;
		}
		JsonObject status = new JsonObject();
		status.addProperty("message_id", m.id);
		status.addProperty("conversation_id", m.conversationId);
		status.addProperty("sender_id", m.userId);
		status.addProperty("receiver_id", receiver);
		status.addProperty("delivered_time", m.deliveredTo.get(receiver));
		status.addProperty("read_time", m.readBy.get(receiver));
		String type = read ? "read" : "delivered", data = gson.toJson(status), sender = m.userId;
		r.after.add(() -> socket.push(sender, type, data));
	}

	JsonObject createMessage(Req r) {
		String id = r.need("id");
		Conv c = member(r.need("conversation_id"), r.me);
		Msg existing = messages.get(id);
		if (existing != null) {
			if (!existing.conversationId.equals(c.id)) throw fail(VALIDATION, "message id in use");
			// A receiver sends a message back once it is read on his device (read_status 1).
			if (r.flag("read_status")) receipt(r, existing, r.me.id, true);
			return message(existing, r.me);
		}
		for (String other : c.users) {
			if (!c.group && !other.equals(r.me.id) && apart(other, r.me.id)) throw fail(BLOCKED, "blocked");
		}
		Upload audio = r.files.get("audio"), image = r.files.get("image"), file = r.files.get("attachment");
		String text = r.p("text"), sticker = r.p("sticker_name");
		if (text == null && sticker == null && audio == null && image == null && file == null) {
			throw fail(VALIDATION, "the message is empty");
		}
		Msg m = new Msg();
		m.id = id;
		m.conversationId = c.id;
		m.userId = r.me.id;
		m.text = text;
		m.stickerName = sticker;
		m.audioUrl = audio == null ? null : store(audio);
		m.imageUrl = image == null ? null : store(image);
		m.fileUrl = file == null ? null : store(file);
		m.duration = r.f("duration");
		m.readStatus = r.flag("read_status");
		m.created = m.updated = tick();
		messages.put(m.id, m);
		c.updated = m.created;
		c.lastMessageId = m.id;
		for (String other : c.users) {
			if (other.equals(r.me.id) || apart(other, r.me.id)) continue;
			String data = gson.toJson(message(m, users.get(other)));
			r.after.add(() -> socket.push(other, "message", data));
			if (socket.isOnline(other)) receipt(r, m, other, false);
			else push(other, "message", name(r.me) + ": " + (m.text == null ? "sent you a message" : m.text),
					"bubbly:///conversation?id=" + c.id);
		}
		return message(m, r.me);
	}

	/** The sender deletes a message for everyone; another participant only hides it for himself. */
	private String deleteMessages(Req r) {
		JsonArray list;
		try {
			list = JsonParser.parseString(r.need("messageID")).getAsJsonArray();
		} catch (RuntimeException e) {
			throw fail(VALIDATION, "messageID must be a JSON array");
		}
		for (JsonElement el : list) {
			Msg m = messages.get(el.getAsJsonObject().get("message_id").getAsString());
			if (m == null || !convs.get(m.conversationId).users.contains(r.me.id)) throw fail(BAD_ID, "no such message");
			if (m.userId.equals(r.me.id)) {
				m.deleted = true;
				// The others' open apps take it off the screen at once (a deleted message event).
				for (String other : convs.get(m.conversationId).users) {
					if (other.equals(r.me.id)) continue;
					String data = gson.toJson(message(m, users.get(other)));
					r.after.add(() -> socket.push(other, "message", data));
				}
			} else {
				m.hiddenFor.add(r.me.id);
			}
			m.updated = tick();
		}
		return "Deleted";
	}

	/** The push an activity makes, for the kinds a device can switch on (PUSH_PREFS). */
	private void push(Act act, U a) {
		String post = "bubbly:///post?tab=activity&callId=" + act.postId;
		switch (act.type) {
			case "like": push(act.recipient, "like", name(a) + " liked your post", post); break;
			case "comment like": push(act.recipient, "like", name(a) + " liked your comment", post); break;
			case "comment": push(act.recipient, "comment", name(a) + " commented on your post", post); break;
			case "related comment": push(act.recipient, "related_activities", name(a) + " also commented", post); break;
			case "mention": push(act.recipient, "mention", name(a) + " mentioned you", post); break;
			case "post is shared": push(act.recipient, "share", name(a) + " shared your post", post); break;
			case "followed":
				push(act.recipient, "follow", name(a) + " followed you", "bubbly:///profile?tab=activity&userName=" + a.userName);
				break;
			case "conversation":
			case "conversation add user":
				push(act.recipient, "message", name(a) + " added you to a conversation", "bubbly:///conversation?id=" + act.conversationId);
				break;
			default:
		}
	}

	/**
	 * Queues GCM data (payload, badge, url) for each device the recipient registered with this kind
	 * switched on; the push service takes them with takePushes.
	 */
	private void push(String recipient, String pref, String payload, String url) {
		for (Map.Entry<String, JsonObject> reg : pushRegistrations.entrySet()) {
			JsonObject device = reg.getValue();
			if (!recipient.equals(device.get("user_id").getAsString()) || !device.getAsJsonObject("prefs").get(pref).getAsBoolean()) continue;
			Map<String, String> data = new LinkedHashMap<>();
			data.put("payload", payload);
			data.put("badge", String.valueOf(users.get(recipient).badge));
			data.put("url", url);
			pushQueue.computeIfAbsent(reg.getKey(), k -> new ArrayList<>()).add(data);
		}
	}

	/** The pushes waiting for the device with this registration id, oldest first; they leave the queue. */
	List<Map<String, String>> takePushes(String notificationToken) {
		List<Map<String, String>> list = pushQueue.remove(notificationToken);
		return list == null ? new ArrayList<>() : list;
	}

	private static String name(U u) {
		return u.displayName == null ? u.userName : u.displayName;
	}

	private JsonObject registerPush(Req r) {
		String token = r.need("notification_token");
		JsonObject reg = pushRegistrations.get(token);
		if (reg == null || !r.me.id.equals(reg.get("user_id").getAsString())) {
			reg = new JsonObject();
			reg.addProperty("user_id", r.me.id);
			JsonObject prefs = new JsonObject();
			for (String key : PUSH_PREFS) prefs.addProperty(key, true);
			reg.add("prefs", prefs);
			pushRegistrations.put(token, reg);
		}
		reg.addProperty("device_id", r.p("device_id"));
		if (r.p("prefs") != null) {
			Set<String> on = new HashSet<>();
			for (String n : r.p("prefs").split(",")) on.add(n.trim());
			JsonObject prefs = new JsonObject();
			for (int i = 0; i < PUSH_PREFS.length; i++) prefs.addProperty(PUSH_PREFS[i], on.contains(String.valueOf(i + 1)));
			reg.add("prefs", prefs);
		}
		JsonObject o = new JsonObject();
		o.addProperty("notification_token", token);
		o.add("prefs", reg.get("prefs"));
		return o;
	}
}
