package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test stand-in for the app's API hosts and the location service: one HTTP server on
 * port 80 of the address that stubs/hosts gives the host names (127.0.0.1) for all of them. Its data is stubs/data.json, its state
 * (users, follows, cities) is in memory, and every answer is computed from them and the request.
 */
public class StubServer {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern BRANCHES = Pattern.compile("/2/businesses/([^/]+)/branches\\.json");
	private static final SecureRandom RANDOM = new SecureRandom();

	private static HttpServer server;
	private static File dir;
	private static JSONObject data;
	private static final Set<String> images = new HashSet<String>(), apks = new HashSet<String>();
	private static final Map<String, User> byDevice = new HashMap<String, User>();
	private static final Map<String, User> byName = new HashMap<String, User>();
	private static final Map<String, User> byId = new HashMap<String, User>();
	private static int lastId;
	/** Set by a test: APKs are sent without a length (chunked), or break off halfway through. */
	public static volatile boolean apkChunked, apkCut;

	private static class User {
		String id, name, token, city;
		final Set<String> follows = new HashSet<String>();
	}

	/** An answer other than 200, thrown from anywhere in a request. */
	private static class Status extends RuntimeException {
		final int code;

		Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * Starts the server once per JVM (later calls do nothing). The working directory must be
	 * the project root, which holds stubs/.
	 */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		dir = new File("stubs").getAbsoluteFile();
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()),
					StandardCharsets.UTF_8));
			for (String list : new String[] { "businesses", "coupons" }) {
				JSONArray a = data.getJSONArray(list);
				for (int i = 0; i < a.length(); i++) {
					for (String key : new String[] { "avatar", "avatar_thumb", "image" }) {
						if (a.getJSONObject(i).has(key)) {
							images.add(URI.create(a.getJSONObject(i).getString(key)).getPath());
						}
					}
				}
			}
			for (int i = 0; i < data.getJSONArray("apks").length(); i++) {
				apks.add(data.getJSONArray("apks").getString(i));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("StubServer: cannot read " + dir + "/data.json (run from the project root)", e);
		}
		final HttpServer s;
		InetSocketAddress address;
		try {
			address = new InetSocketAddress(InetAddress.getByName("api.brandpush.example"), 80);
		} catch (IOException e) {
			address = new InetSocketAddress("127.0.0.1", 80);
		}
		try {
			s = HttpServer.create(address, 50);
		} catch (IOException e) {
			throw new IllegalStateException("StubServer: cannot bind " + address + " (needs root and a free port): " + e, e);
		}
		s.createContext("/", StubServer::handle);
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		}));
		// The dispatcher thread inherits daemon status from the thread that starts the server.
		Thread starter = new Thread(s::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = s;
	}

	/** Clears users, follows and cities. User ids keep increasing. */
	public static synchronized void reset() {
		byDevice.clear();
		byName.clear();
		byId.clear();
	}

	/** Starts the server and blocks, for trying it by hand. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("StubServer listening on " + server.getAddress() + ", data " + dir);
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		boolean apk = false;
		try {
			byte[] in = ex.getRequestBody().readAllBytes();
			String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
			if (method.equals("GET") && path.endsWith(".apk") && apks.contains(path)) {
				type = "application/vnd.android.package-archive";
				body = Files.readAllBytes(new File(dir, "app.apk").toPath());
				apk = true;
			} else if (method.equals("GET") && images.contains(path)) {
				type = "image/png";
				body = Files.readAllBytes(new File(dir, "placeholder.png").toPath());
			} else {
				Object json;
				synchronized (StubServer.class) {
					json = route(ex, method, path, in);
				}
				body = json.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Status e) {
			code = e.code;
			if (code == 401) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"brand\"");
			}
			body = ("{\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			code = 500;
			body = ("{\"error\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, apk && apkChunked ? 0 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body, 0, apk && apkCut ? body.length / 2 : body.length);
		out.close();
	}

	private static Object route(HttpExchange ex, String method, String path, byte[] in) throws JSONException {
		boolean get = method.equals("GET"), post = method.equals("POST");
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		Map<String, String> form = post ? params(new String(in, StandardCharsets.UTF_8)) : q;
		Matcher m = BRANCHES.matcher(path);
		if (post && path.equals("/loc/json")) {
			return locate(in);
		} else if (post && path.equals("/1/signin_with_device.json")) {
			return signin(need(form, "device_id"));
		} else if (get && path.equals("/2/brand_push_app/businesses.json")) {
			User u = user(ex);
			JSONArray list = new JSONArray();
			for (JSONObject b : list("businesses")) {
				list.put(new JSONObject(b.toString()).put("followed", u.follows.contains(b.getString("id"))));
			}
			return list;
		} else if (post && (path.equals("/1/brand_push_app/follow.json") || path.equals("/1/brand_push_app/unfollow.json"))) {
			User u = user(ex);
			String id = business(need(form, "business_id")).getString("id");
			if (path.endsWith("/follow.json")) {
				u.follows.add(id);
			} else {
				u.follows.remove(id);
			}
			return new JSONObject();
		} else if (post && path.equals("/2/user/update_city")) {
			User u = user(ex);
			u.city = need(form, "city");
			return new JSONObject().put("city", u.city);
		} else if (get && path.equals("/2/brand_push_app/messages.json")) {
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (JSONObject c : coupons(user(ex))) {
				all.add(new JSONObject().put("coupon", coupon(c)));
			}
			return page(all, q, 25);
		} else if (get && m.matches()) {
			user(ex);
			return branches(business(m.group(1)).getString("id"), q);
		} else if (get && path.equals("/1/brand_push_app/android_user_dm.json")) {
			user(ex);
			User u = byId.get(need(q, "user_id"));
			if (u == null) {
				throw new Status(404, "unknown user");
			}
			List<JSONObject> all = coupons(u);
			return all.isEmpty() ? new JSONObject()
					: new JSONObject().put("id", all.get(0).get("id")).put("text", all.get(0).getString("text"));
		}
		throw new Status(404, "not found");
	}

	private static JSONObject signin(String device) throws JSONException {
		User u = byDevice.get(device);
		if (u == null) {
			u = new User();
			u.id = String.valueOf(++lastId);
			u.name = "user" + u.id;
			u.token = String.format("%032x", new java.math.BigInteger(128, RANDOM));
			byDevice.put(device, u);
			byName.put(u.name, u);
			byId.put(u.id, u);
		}
		return new JSONObject().put("id", Integer.parseInt(u.id)).put("username", u.name).put("p_token", u.token);
	}

	/** The user named by the request's HTTP Basic auth (username:p_token), else 401. */
	private static User user(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			User u = colon < 0 ? null : byName.get(pair.substring(0, colon));
			if (u != null && u.token.equals(pair.substring(colon + 1))) {
				return u;
			}
		}
		throw new Status(401, "unknown user");
	}

	/** Coupons of the brands the user follows, newest first (start_date, then id). */
	private static List<JSONObject> coupons(User u) throws JSONException {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject c : list("coupons")) {
			if (u.follows.contains(c.getString("business"))) {
				all.add(c);
			}
		}
		all.sort(Comparator.comparing((JSONObject c) -> c.optString("start_date"))
				.thenComparingLong(c -> c.optLong("id")).reversed());
		return all;
	}

	private static JSONObject coupon(JSONObject c) throws JSONException {
		JSONObject b = business(c.getString("business"));
		JSONObject out = new JSONObject().put("id", c.get("id")).put("status_id", c.get("status_id"))
				.put("text", c.get("text")).put("start_date", c.get("start_date"))
				.put("end_date", c.opt("end_date")).put("image", c.opt("image"))
				.put("branch_number", c.getJSONArray("branches").length()).put("in_pocket", false)
				.put("expired", c.has("end_date") && LocalDateTime.parse(c.getString("end_date"), DATE).isBefore(LocalDateTime.now()));
		return out.put("business", new JSONObject().put("id", b.get("id")).put("brand_name", b.get("name"))
				.put("avatar", b.get("avatar")).put("members_count", b.get("brand_members")));
	}

	/** Branches of a business (and coupon), nearest to lat/lng first, those without position last. */
	private static JSONObject branches(String businessId, Map<String, String> q) throws JSONException {
		Set<String> only = null;
		if (q.containsKey("coupon_id")) {
			JSONObject c = find("coupons", q.get("coupon_id"));
			if (c == null || !c.getString("business").equals(businessId)) {
				throw new Status(404, "unknown coupon");
			}
			only = new HashSet<String>();
			for (int i = 0; i < c.getJSONArray("branches").length(); i++) {
				only.add(c.getJSONArray("branches").getString(i));
			}
		}
		Double lat = number(q, "lat"), lng = number(q, "lng");
		List<JSONObject> all = new ArrayList<JSONObject>();
		final Map<JSONObject, Double> km = new HashMap<JSONObject, Double>();
		for (JSONObject b : list("branches")) {
			if (!b.getString("business").equals(businessId) || (only != null && !only.contains(b.getString("id")))) {
				continue;
			}
			JSONObject out = new JSONObject().put("id", b.get("id")).put("branch_name", b.get("name"))
					.put("name", b.get("name")).put("tel", b.opt("tel")).put("address", b.get("address"));
			if (b.has("lat")) {
				out.put("loc", new JSONArray().put(b.getDouble("lng")).put(b.getDouble("lat")).toString());
				if (lat != null && lng != null) {
					double d = haversine(lat, lng, b.getDouble("lat"), b.getDouble("lng"));
					out.put("distance", String.format(java.util.Locale.US, "%.1f", d));
					km.put(out, d);
				}
			}
			all.add(out);
		}
		all.sort(Comparator.comparingDouble(b -> km.getOrDefault(b, Double.MAX_VALUE)));
		return page(all, q, 10);
	}

	private static double haversine(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** A known access point wins, else a known cell tower; nothing known is 404. */
	private static JSONObject locate(byte[] in) throws JSONException {
		JSONObject req;
		try {
			req = new JSONObject(new String(in, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new Status(400, "bad JSON");
		}
		JSONArray wifi = req.optJSONArray("wifi");
		for (int i = 0; wifi != null && i < wifi.length(); i++) {
			String mac = wifi.optJSONObject(i) == null ? "" : wifi.optJSONObject(i).optString("mac");
			for (JSONObject ap : list("wifis")) {
				if (ap.getString("mac").equalsIgnoreCase(mac)) {
					return position(ap);
				}
			}
		}
		JSONObject cell = req.optJSONObject("cell");
		for (JSONObject tower : cell == null ? new ArrayList<JSONObject>() : list("cells")) {
			boolean same = true;
			for (String key : new String[] { "mcc", "mnc", "lac", "cid" }) {
				same &= tower.getLong(key) == cell.optLong(key, -1);
			}
			if (same) {
				return position(tower);
			}
		}
		throw new Status(404, "location unknown");
	}

	private static JSONObject position(JSONObject o) throws JSONException {
		return new JSONObject().put("latitude", o.get("lat")).put("longitude", o.get("lng")).put("accuracy", o.get("accuracy"));
	}

	/** One page of a list: {"total_pages" (at least 1), "elements"}. */
	private static JSONObject page(List<JSONObject> all, Map<String, String> q, int perPage) throws JSONException {
		Double per = number(q, "per_page"), page = number(q, "page");
		int n = per == null ? perPage : per.intValue(), p = page == null ? 1 : page.intValue();
		if (n < 1 || p < 1) {
			throw new Status(400, "bad page");
		}
		JSONArray elements = new JSONArray();
		for (int i = (p - 1) * n; i < Math.min(all.size(), p * n); i++) {
			elements.put(all.get(i));
		}
		return new JSONObject().put("total_pages", Math.max(1, (all.size() + n - 1) / n)).put("elements", elements);
	}

	private static List<JSONObject> list(String name) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray a = data.getJSONArray(name);
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getJSONObject(i));
		}
		return out;
	}

	private static JSONObject find(String list, String id) throws JSONException {
		for (JSONObject o : list(list)) {
			if (o.getString("id").equals(id)) {
				return o;
			}
		}
		return null;
	}

	private static JSONObject business(String id) throws JSONException {
		JSONObject b = find("businesses", id);
		if (b == null) {
			throw new Status(404, "unknown business");
		}
		return b;
	}

	private static String need(Map<String, String> params, String key) {
		String v = params.get(key);
		if (v == null || v.isEmpty()) {
			throw new Status(400, "missing " + key);
		}
		return v;
	}

	private static Double number(Map<String, String> params, String key) {
		try {
			return params.containsKey(key) ? Double.valueOf(params.get(key)) : null;
		} catch (NumberFormatException e) {
			throw new Status(400, "bad " + key);
		}
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> out = new HashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
				out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return out;
	}
}
