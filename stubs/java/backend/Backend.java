// Stand-in for the real backend (not the real server): answers the app's api.php, update_mobile.php, the avatar
// upload and the pictures and pages it hands out, over HTTPS on 127.0.0.1:8080, with in-memory state for one run seeded
// from stubs/backend/seed.json.
package backend;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

public class Backend {

	static final String DIR = "stubs/backend";
	static final int PAGE_SIZE = 10;
	static final int HOT_ON_PAGE = 6;
	static final String JSON_TYPE = "application/json; charset=utf-8";
	static final String[] PROFILE = { "USER_ID", "USERNAME", "GENDER", "BIRTHDATE", "CITY", "AVATAR", "VIP_TYPE",
			"VIP_END_DATE", "CREATED" };
	static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static boolean started;

	// newest first
	static final Comparator<JSONObject> NEWEST = new Comparator<JSONObject>() {
		public int compare(JSONObject a, JSONObject b) {
			return b.optString("CREATED").compareTo(a.optString("CREATED"));
		}
	};

	/** The items of one kind (VIDEO, AUDIO, TEXT) and what the users did with them. */
	static class Kind {
		final String key;
		final JSONArray types;
		final List<JSONObject> items = new ArrayList<JSONObject>();
		final Map<Integer, List<JSONObject>> comments = new HashMap<Integer, List<JSONObject>>();
		final Map<Integer, Integer> plays = new HashMap<Integer, Integer>();
		final Map<Integer, LinkedHashMap<Integer, String>> favors = new HashMap<Integer, LinkedHashMap<Integer, String>>();

		Kind(String key, JSONArray types) {
			this.key = key;
			this.types = types;
		}

		JSONObject item(int id) {
			for (JSONObject o : items)
				if (o.optInt(key + "_ID") == id)
					return o;
			return null;
		}

		List<JSONObject> comments(int id) {
			if (!comments.containsKey(id))
				comments.put(id, new ArrayList<JSONObject>());
			return comments.get(id);
		}

		LinkedHashMap<Integer, String> favors(int userId) {
			if (!favors.containsKey(userId))
				favors.put(userId, new LinkedHashMap<Integer, String>());
			return favors.get(userId);
		}

		JSONObject brief(JSONObject item) throws JSONException {
			return new JSONObject().put(key + "_ID", item.getInt(key + "_ID"))
					.put(key + "_NAME", item.getString(key + "_NAME")).put("INIT_PIC", item.getString("INIT_PIC"))
					.put("CREATED", item.getString("CREATED"));
		}
	}

	final JSONObject seed;
	final Map<String, Kind> kinds = new LinkedHashMap<String, Kind>();
	final List<JSONObject> messages = new ArrayList<JSONObject>();
	final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	final Map<String, byte[]> pics = new HashMap<String, byte[]>();
	final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
	final SecureRandom random = new SecureRandom();
	int lastUserId, lastCommentId;

	Backend() throws IOException, JSONException {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "seed.json")), "UTF-8"));
		for (String k : new String[] { "VIDEO", "AUDIO", "TEXT" }) {
			Kind kind = new Kind(k, seed.getJSONArray(k + "_TYPES"));
			add(kind.items, seed.getJSONArray(k + "S"));
			kinds.put(k.toLowerCase(Locale.ROOT), kind);
		}
		add(messages, seed.getJSONArray("MESSAGES"));
		for (File f : new File(DIR, "pics").listFiles())
			pics.put(f.getName(), Files.readAllBytes(f.toPath()));
	}

	static void add(List<JSONObject> list, JSONArray arr) throws JSONException {
		for (int i = 0; i < arr.length(); i++)
			list.add(arr.getJSONObject(i));
		Collections.sort(list, NEWEST);
	}

	public static synchronized void start() {
		if (started || System.getProperty("backend.started") != null)
			return;
		started = true;
		System.setProperty("backend.started", "true");
		try {
			final Backend backend = new Backend();
			NanoHTTPD server = new NanoHTTPD("127.0.0.1", 8080) {
				@Override
				public Response serve(IHTTPSession session) {
					return backend.serve(session);
				}
			};
			// HTTPS only, with the key pom.xml makes and names in javax.net.ssl.keyStore
			server.makeSecure((SSLServerSocketFactory) SSLServerSocketFactory.getDefault(), null);
			server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		} catch (Exception e) {
			throw new RuntimeException("backend stand-in did not start", e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	Response serve(IHTTPSession session) {
		String uri = session.getUri();
		String path = uri.toLowerCase(Locale.ROOT);
		try {
			if (path.matches("/(tsjy_backend|backend)/api\\.php")) {
				Map<String, String> files = new HashMap<String, String>();
				if (session.getMethod() == Method.POST)
					session.parseBody(files);
				return json(api(new JSONObject(session.getParms().get("json")), files, session.getHeaders().get("host")));
			}
			if (path.matches("/(tsjy_backend|backend)/update_mobile\\.php")) {
				boolean older = older(session.getParms().get("vid"), seed.getString("VERSION"));
				return json(new JSONObject().put("isNewVersion", older ? 1 : 0).put("url", seed.getString("UPDATE_URL")));
			}
		} catch (Exception e) {
			return json(reply(1000, null));
		}
		if (path.startsWith("/pics/"))
			return bytes(pics.get(uri.substring(6)), "image/png");
		if (path.startsWith("/avatars/"))
			return bytes(avatars.get(uri.substring(9)), "image/jpeg");
		if (path.startsWith("/pages/") && seed.optJSONObject("PAGES").has(uri.substring(7)))
			return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8",
					seed.optJSONObject("PAGES").optString(uri.substring(7)));
		// the stand-in has no media files (/media/...) and nothing else
		return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
	}

	static Response json(JSONObject o) {
		return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, JSON_TYPE, o.toString());
	}

	static Response bytes(byte[] b, String type) {
		if (b == null)
			return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
		return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, type, new ByteArrayInputStream(b), b.length);
	}

	static JSONObject reply(int code, Object data) {
		try {
			return new JSONObject().put("CODE", code).put("DATA", data == null ? new JSONObject() : data);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	static JSONArray page(List<JSONObject> rows, int pageId) {
		JSONArray arr = new JSONArray();
		for (int i = pageId * PAGE_SIZE; i < rows.size() && i < (pageId + 1) * PAGE_SIZE; i++)
			arr.put(rows.get(i));
		return arr;
	}

	static boolean older(String vid, String latest) {
		String[] a = vid.split("\\."), b = latest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x < y;
		}
		return false;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	String newId(int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
		return sb.toString();
	}

	JSONObject userByMobile(String mobile) {
		for (JSONObject u : users.values())
			if (u.optString("MOBILE").equals(mobile))
				return u;
		return null;
	}

	synchronized JSONObject api(JSONObject req, Map<String, String> files, String host) throws Exception {
		String act = req.getString("act");
		JSONObject data = req.getJSONObject("data");
		JSONObject user = userByMobile(data.optString("mobile"));
		if (act.equals("api_register")) {
			if (user != null)
				return reply(1002, null);
			user = new JSONObject().put("USER_ID", ++lastUserId).put("MOBILE", data.getString("mobile"))
					.put("PASSWORD", data.getString("password")).put("VIP_TYPE", "0").put("CREATED", now());
			for (String f : PROFILE)
				if (!user.has(f))
					user.put(f, JSONObject.NULL);
			users.put(lastUserId, user);
			return reply(0, new JSONObject().put("USER_ID", lastUserId));
		}
		if (act.equals("api_reset_password")) {
			if (user == null)
				return reply(1003, null);
			user.put("PASSWORD", data.getString("password"));
			return reply(0, null);
		}
		if (act.equals("api_logon")) {
			if (user == null || !user.getString("PASSWORD").equals(data.getString("password")))
				return reply(1001, null);
			String sessid = newId(32);
			sessions.put(sessid, user.getInt("USER_ID"));
			JSONObject out = new JSONObject().put("SESSID", sessid);
			for (String f : PROFILE)
				out.put(f, user.get(f));
			return reply(0, out);
		}

		// every other act needs a live session
		Integer userId = sessions.get(data.optString("sessid"));
		if (userId == null)
			return reply(1005, null);
		user = users.get(userId);
		int pageId = data.optInt("page_id");
		if (act.equals("api_logoff")) {
			sessions.remove(data.getString("sessid"));
			return reply(0, null);
		}
		if (act.equals("api_update_user")) {
			user.put("USERNAME", data.getString("username")).put("GENDER", data.getString("gender"))
					.put("CITY", data.getString("city")).put("BIRTHDATE", data.getString("birthdate"));
			return reply(0, null);
		}
		if (act.equals("api_update_password")) {
			user.put("PASSWORD", data.getString("password"));
			return reply(0, null);
		}
		if (act.equals("api_update_user_avatar")) {
			String name = data.getString("avatar");
			avatars.put(name, Files.readAllBytes(Paths.get(files.get("file"))));
			user.put("AVATAR", "https://" + host + "/avatars/" + name);
			return reply(0, new JSONObject().put("avatar", user.getString("AVATAR")));
		}
		if (act.equals("api_pay")) // a Ping++ charge, no envelope; the stand-in never marks it paid
			return new JSONObject().put("id", "ch_" + newId(24)).put("object", "charge")
					.put("created", System.currentTimeMillis() / 1000).put("livemode", false).put("paid", false)
					.put("channel", data.getString("channel")).put("amount", data.getInt("amount"))
					.put("currency", "cny").put("subject", data.getString("product"));
		if (act.equals("api_shop_items")) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray arr = seed.getJSONArray("SHOP_ITEMS");
			for (int i = 0; i < arr.length(); i++)
				rows.add(arr.getJSONObject(i));
			return reply(0, page(rows, pageId));
		}
		if (act.equals("api_msg_list")) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject m : messages)
				rows.add(new JSONObject(m, new String[] { "MESSAGE_ID", "TITLE", "CREATED" }));
			return reply(0, page(rows, pageId));
		}
		if (act.equals("api_msg_detail")) {
			for (JSONObject m : messages)
				if (m.getInt("MESSAGE_ID") == data.getInt("message_id"))
					return reply(0, new JSONObject(m, new String[] { "TITLE", "CONTENT", "CREATED" }));
			return reply(1004, null);
		}
		if (act.equals("api_search")) {
			String type = data.getString("type"), key = data.getString("key");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Map.Entry<String, Kind> e : kinds.entrySet()) {
				String k = e.getValue().key;
				if (type.equals("all") || type.equals(e.getKey() + "s"))
					for (JSONObject item : e.getValue().items)
						if (item.getString(k + "_NAME").contains(key))
							rows.add(new JSONObject().put("ID", item.getInt(k + "_ID")).put("NAME", item.getString(k + "_NAME"))
									.put("TYPE", e.getKey() + "s").put("CREATED", item.getString("CREATED")));
			}
			Collections.sort(rows, NEWEST);
			return reply(0, page(rows, pageId));
		}

		// acts of one kind: the kind's word in the act name, e.g. api_get_video_comments -> api_get_x_comments
		Kind kind = null;
		String op = act;
		for (String k : kinds.keySet())
			if (act.contains(k)) {
				kind = kinds.get(k);
				op = act.replace(k, "x");
			}
		if (kind == null)
			return reply(1000, null);
		String K = kind.key, k = K.toLowerCase(Locale.ROOT);
		if (op.equals("api_x_page") || op.equals("api_hot_x_more")) {
			JSONArray hot = new JSONArray();
			for (JSONObject item : kind.items)
				if (item.optInt("HOT") == 1 && (op.equals("api_hot_x_more") || hot.length() < HOT_ON_PAGE))
					hot.put(kind.brief(item));
			if (op.equals("api_hot_x_more"))
				return reply(0, hot);
			return reply(0, new JSONObject().put("HOT_" + K + "S", hot).put(K + "_TYPES", kind.types));
		}
		if (op.equals("api_get_xs") || op.equals("api_related_xs")) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject item : kind.items)
				if (item.getInt(K + "_TYPE_ID") == data.getInt(k + "_type_id"))
					rows.add(kind.brief(item).put("UPDATE_TIME", item.getString("CREATED")));
			return reply(0, page(rows, pageId));
		}
		if (op.equals("api_get_favor_xs")) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Map.Entry<Integer, String> e : kind.favors(userId).entrySet()) {
				JSONObject item = kind.item(e.getKey());
				rows.add(0, new JSONObject().put(K + "_ID", e.getKey()).put(K + "_NAME", item.getString(K + "_NAME"))
						.put("INIT_PIC", item.getString("INIT_PIC")).put("FAVOR_TIME", e.getValue()));
			}
			return reply(0, page(rows, pageId));
		}

		// the rest name one item
		int id = data.getInt(k + "_id");
		JSONObject item = kind.item(id);
		if (item == null)
			return reply(1004, null);
		if (op.equals("api_x_detail")) {
			if (K.equals("TEXT")) // a text has no play act: each time its detail is served counts one read
				kind.plays.put(id, kind.plays.containsKey(id) ? kind.plays.get(id) + 1 : 1);
			JSONObject detail = new JSONObject(item.toString());
			detail.remove("HOT");
			detail.put("PLAY_TIMES", kind.plays.containsKey(id) ? kind.plays.get(id) : 0)
					.put("NUM_COMMENTS", kind.comments(id).size());
			return reply(0, new JSONArray().put(detail));
		}
		if (op.equals("api_play_x")) {
			kind.plays.put(id, kind.plays.containsKey(id) ? kind.plays.get(id) + 1 : 1);
			return reply(0, null);
		}
		if (op.equals("api_favor_x")) {
			if (!kind.favors(userId).containsKey(id))
				kind.favors(userId).put(id, now());
			return reply(0, null);
		}
		if (op.equals("api_unfavor_x")) {
			kind.favors(userId).remove(id);
			return reply(0, null);
		}
		if (op.equals("api_comment_x")) {
			kind.comments(id).add(0, new JSONObject().put(K + "_COMMENT_ID", ++lastCommentId).put("USER_ID", userId)
					.put("CONTENT", data.getString("content")).put("CREATED", now()));
			return reply(0, null);
		}
		if (op.equals("api_get_x_comments")) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject c : kind.comments(id)) {
				JSONObject author = users.get(c.getInt("USER_ID"));
				rows.add(new JSONObject(c.toString()).put("USERNAME", author.get("USERNAME"))
						.put("GENDER", author.get("GENDER")).put("AVATAR", author.get("AVATAR")));
			}
			return reply(0, page(rows, pageId));
		}
		return reply(1000, null);
	}
}
