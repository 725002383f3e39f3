/*
 * STAND-IN: a local replacement for the Facebook Graph API and Twitter REST 1.1 servers, for runs
 * and tests (the real servers can't be had). One HTTP server on 127.0.0.1 keeps users, friends,
 * pages, posts, comments, likes, albums, photos and their bytes, friend lists, places, twitter
 * users and tweets in memory, answers the app's requests from that data, serves avatars, covers
 * and the static map as plain placeholder PNGs and uploaded photos as uploaded. The Facebook login
 * dialog and Twitter's request token / authorize / access token steps are plain sign-in stand-ins
 * that grant a token to the user the run names (signInAs, twitterSignInAs).
 */
package com.belvania.spatio.stubs;

import com.belvania.spatio.util.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {

	/** One stored object: user, page, post, comment, album, photo, list, place, twuser or tweet. */
	public static class Node {
		public final String id, kind;
		/** Author (or album owner), wall owner when it is not the author, parent post or album. */
		public String from, to, parent;
		/** Unix seconds. */
		public long time, updated;
		/** Photo or tweet media bytes. */
		public byte[] bytes;
		/** Fields served as given (name, birthday, message, link, type, category, location...). */
		public final Map<String, Object> f = new LinkedHashMap<>();
		/** Id lists: friends, likes, accounts, albums, photos, comments, friendlists, members. */
		public final Map<String, List<String>> e = new HashMap<>();

		Node(String id, String kind) {
			this.id = id;
			this.kind = kind;
			time = updated = System.currentTimeMillis() / 1000;
		}

		public Node set(String key, Object value) {
			f.put(key, value);
			return this;
		}

		public List<String> edge(String name) {
			return e.computeIfAbsent(name, k -> new ArrayList<>());
		}
	}

	/** One request as it reached the server; params hold query, body and OAuth header values. */
	public static class Req {
		public final String method, path;
		public final Map<String, Object> params;

		Req(String method, String path, Map<String, Object> params) {
			this.method = method;
			this.path = path;
			this.params = params;
		}

		@Override
		public String toString() {
			return method + " " + path + " " + params;
		}
	}

	private static class Err extends RuntimeException {
		final int status;

		Err(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private interface Route {
		Object run(Node n, Map<String, Object> p) throws Exception;
	}

	private static StubServer instance;
	private static final Pattern OAUTH = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final String PEOPLE = "name,category";

	public final String base;
	public final List<Req> requests = new CopyOnWriteArrayList<>();
	public final List<Node> tweets = new CopyOnWriteArrayList<>();
	/** Facebook user id / twitter user id that the sign-in stand-ins grant a token to. */
	public volatile String signInAs, twitterSignInAs;
	/** While set, every connection is closed unanswered, as when the network is gone. */
	public volatile boolean offline;
	/** Facebook token -> granted scope. */
	public final Map<String, String> scopes = new HashMap<>();
	private final HttpServer http;
	private final Map<String, Node> nodes = new LinkedHashMap<>(), tw = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>(), twTokens = new HashMap<>();
	/** Twitter request token -> {callback, verifier, user}. */
	private final Map<String, String[]> requestTokens = new HashMap<>();
	private final Map<String, Route> routes = new HashMap<>();
	private long seq = 100000000000L;
	private int failStatus;
	private String failPath, me;

	/** Starts the server once per JVM and points the app's Config at it. */
	public static synchronized StubServer start() {
		if (instance == null) {
			try {
				instance = new StubServer();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	private StubServer() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		// Started from a daemon thread so that the dispatcher thread is a daemon too
		Thread t = new Thread(http::start);
		t.setDaemon(true);
		t.start();
		t.join();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		System.setProperty("spatio.facebook.graph", Config.FACEBOOK_GRAPH_URL = base + "/graph");
		System.setProperty("spatio.facebook.dialog", Config.FACEBOOK_DIALOG_URL = base + "/m");
		System.setProperty("spatio.twitter", Config.TWITTER_URL = base + "/twitter");
		System.setProperty("spatio.maps", Config.STATIC_MAP_URL = base + "/gmaps");

		// Graph routes: "<method> <edge>", the empty edge being the object itself
		routes.put("GET ", (n, p) -> json(n, str(p, "fields")));
		routes.put("GET home", (n, p) -> posts(p, x -> n.id.equals(x.from) || n.id.equals(x.to)
				|| n.edge("friends").contains(x.from) || n.edge("likes").contains(x.from)));
		routes.put("GET feed", (n, p) -> posts(p, x -> n.id.equals(x.from) || n.id.equals(x.to)));
		routes.put("GET comments", (n, p) -> list(p, n.edge("comments"), null));
		routes.put("GET friends", (n, p) -> list(p, n.edge("friends"), PEOPLE));
		routes.put("GET accounts", (n, p) -> list(p, n.edge("accounts"), PEOPLE + ",access_token"));
		routes.put("GET likes", (n, p) -> list(p, n.edge("likes"), PEOPLE));
		routes.put("GET friendlists", (n, p) -> list(p, n.edge("friendlists"), PEOPLE));
		routes.put("GET albums", (n, p) -> list(p, n.edge("albums"), null));
		routes.put("GET photos", (n, p) -> list(p, n.edge("photos"), null));
		// Real Graph answers /picture with a 302 to the image unless redirect=false is given; here
		// the uploaded bytes, or a flat placeholder PNG of width x height (50 by 50 by default),
		// come back directly with status 200.
		routes.put("GET picture", (n, p) -> n.bytes != null ? n.bytes
				: png(num(p, "width", 50), num(p, "height", 50), n.id.hashCode()));
		routes.put("GET cover", (n, p) -> png(320, 120, ~n.id.hashCode()));
		routes.put("POST feed", (n, p) -> map("id", post(n.id, p).id));
		routes.put("POST comments", (n, p) -> map("id", comment(n, str(p, "message")).id));
		routes.put("POST likes", (n, p) -> n.edge("likes").contains(me) || n.edge("likes").add(me));
		routes.put("DELETE likes", (n, p) -> n.edge("likes").remove(me) || true);
		routes.put("DELETE ", (n, p) -> {
			nodes.remove(n.id);
			for (Node o : nodes.values())
				o.e.values().forEach(l -> l.remove(n.id));
			return true;
		});
		routes.put("POST albums", (n, p) -> map("id", album(n.id, str(p, "name")).id));
		routes.put("POST photos", (n, p) -> {
			Node a = n.kind.equals("album") ? n : null;
			for (String id : n.edge("albums"))
				if (a == null && "Spatio Photos".equals(nodes.get(id).f.get("name")))
					a = nodes.get(id);
			Node ph = photo((a != null ? a : album(n.id, "Spatio Photos")).id, me, (byte[]) p.get("source"),
					str(p, "message"));
			Map<String, Object> q = new HashMap<>(p);
			q.put("type", "photo");
			q.put("object_id", ph.id);
			q.put("picture", Config.FACEBOOK_GRAPH_URL + "/" + ph.id + "/picture");
			return map("id", ph.id, "post_id", post(nodes.get(ph.parent).from, q).id);
		});
	}

	// ---- seeding, for tests and the start command ----

	public synchronized Node user(String id, String name) {
		return add(id, "user").set("name", name);
	}

	public synchronized Node page(String id, String name, String category, String... admins) {
		for (String a : admins)
			nodes.get(a).edge("accounts").add(id);
		return add(id, "page").set("name", name).set("category", category);
	}

	public synchronized void friends(String a, String b) {
		nodes.get(a).edge("friends").add(b);
		nodes.get(b).edge("friends").add(a);
	}

	/** A user likes a page, or anyone likes a post or comment. */
	public synchronized void like(String who, String what) {
		if (nodes.get(what).kind.equals("page"))
			nodes.get(who).edge("likes").add(what);
		else
			nodes.get(what).edge("likes").add(who);
	}

	/** A post by from on to's wall (to null for one's own wall); time in Unix seconds. */
	public synchronized Node post(String from, String to, long time, String message) {
		me = from;
		Node n = post(to != null ? to : from, Collections.singletonMap("message", message));
		n.time = n.updated = time;
		return n;
	}

	public synchronized Node comment(String postId, String from, long time, String message) {
		me = from;
		Node c = comment(nodes.get(postId), message);
		c.time = c.updated = nodes.get(postId).updated = time;
		return c;
	}

	public synchronized Node album(String owner, String name) {
		Node a = add(String.valueOf(++seq), "album").set("name", name);
		a.from = owner;
		nodes.get(owner).edge("albums").add(0, a.id);
		return a;
	}

	public synchronized Node photo(String albumId, String from, byte[] bytes, String name) {
		Node ph = add(String.valueOf(++seq), "photo");
		ph.from = from;
		ph.parent = albumId;
		ph.bytes = bytes;
		if (name != null)
			ph.f.put("name", name);
		nodes.get(albumId).edge("photos").add(0, ph.id);
		nodes.get(albumId).updated = ph.time;
		return ph;
	}

	public synchronized Node friendList(String owner, String name, String... members) {
		Node l = add(String.valueOf(++seq), "list").set("name", name);
		l.edge("members").addAll(Arrays.asList(members));
		nodes.get(owner).edge("friendlists").add(l.id);
		return l;
	}

	public synchronized Node place(String id, String name, double lat, double lon) {
		return add(id, "place").set("name", name).set("category", "Local business")
				.set("location", map("latitude", lat, "longitude", lon));
	}

	public synchronized Node twitterUser(String id, String screenName, String name) {
		Node u = new Node(id, "twuser").set("screen_name", screenName).set("name", name);
		tw.put(id, u);
		return u;
	}

	/** A Facebook token for a user with the given comma-separated scope, as the dialog grants. */
	public synchronized String grant(String userId, String scope) {
		node(userId);
		String t = "fb" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, userId);
		scopes.put(t, scope);
		return t;
	}

	/** A Twitter access token for a twitter user; the secret is not checked. */
	public synchronized String twitterToken(String userId) {
		String t = userId + "-" + UUID.randomUUID().toString().replace("-", "");
		twTokens.put(t, userId);
		return t;
	}

	public synchronized Node get(String id) {
		return nodes.containsKey(id) ? nodes.get(id) : tw.get(id);
	}

	/** The next request whose path contains pathPart (any request if null) gets this status. */
	public synchronized void failNext(int status, String pathPart) {
		failStatus = status;
		failPath = pathPart;
	}

	public synchronized void reset() {
		nodes.clear();
		tw.clear();
		tokens.clear();
		twTokens.clear();
		scopes.clear();
		requestTokens.clear();
		requests.clear();
		tweets.clear();
		failStatus = 0;
		offline = false;
		signInAs = twitterSignInAs = null;
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange x) {
		if (offline) {
			x.close();
			return;
		}
		int status = 200;
		Object r;
		String path = x.getRequestURI().getRawPath(), method = x.getRequestMethod();
		try {
			Map<String, Object> p = form(x.getRequestURI().getRawQuery());
			byte[] body = x.getRequestBody().readAllBytes();
			String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			Matcher b = Pattern.compile("boundary=([^;]+)").matcher(ct);
			if (ct.startsWith("multipart/") && b.find())
				multipart(p, new String(body, StandardCharsets.ISO_8859_1), b.group(1));
			else
				p.putAll(form(new String(body, StandardCharsets.UTF_8)));
			Matcher m = OAUTH.matcher(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
			while (m.find())
				p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			requests.add(new Req(method, path, p));
			if (failStatus != 0 && (failPath == null || path.contains(failPath))) {
				int s = failStatus;
				failStatus = 0;
				throw new Err(s, "Forced failure");
			}
			String[] s = path.substring(1).split("/", 2);
			String rest = s.length > 1 ? s[1] : "";
			switch (s[0]) {
			case "graph":
				r = graph(method, rest, p);
				break;
			case "m":
				r = dialog(rest, p);
				break;
			case "twitter":
				r = twitter(method + " " + rest, p);
				break;
			case "gmaps":
				String[] size = String.valueOf(p.getOrDefault("size", "300x168")).split("x");
				int scale = num(p, "scale", 1);
				// Google Static Maps also multiplies size by scale (size 300x168 at scale 2 gives
				// 600x336 pixels), but this image is one flat colour with no map drawn on it.
				r = png(Integer.parseInt(size[0]) * scale, Integer.parseInt(size[1]) * scale, 0xE8E0D0);
				break;
			default:
				throw new Err(404, "Not found");
			}
		} catch (Exception e) {
			status = e instanceof Err ? ((Err) e).status : 500;
			// Both real APIs put a numeric code in their errors, and Graph picks the error type by
			// cause; these bodies carry only the message, and every Graph error is typed
			// OAuthException whatever its status.
			r = path.startsWith("/twitter/") ? map("errors", List.of(map("message", String.valueOf(e.getMessage()))))
					: map("error", map("message", e.getMessage(), "type", "OAuthException"));
		}
		try {
			byte[] out;
			String type = "application/json; charset=UTF-8";
			if (r instanceof URI) {
				status = 302;
				x.getResponseHeaders().set("Location", r.toString());
				out = new byte[0];
			} else if (r instanceof byte[]) {
				out = (byte[]) r;
				type = out.length > 0 && out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
			} else {
				type = r instanceof String ? "text/plain; charset=UTF-8" : type;
				out = (r instanceof String ? (String) r : json(r)).getBytes(StandardCharsets.UTF_8);
			}
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			x.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		x.close();
	}

	private Object graph(String method, String path, Map<String, Object> p) throws Exception {
		String[] s = path.split("/");
		String edge = s.length > 1 ? s[1] : "";
		me = tokens.get(p.get("access_token"));
		if (me == null && !edge.equals("picture") && !edge.equals("cover"))
			throw new Err(401, "Invalid OAuth access token.");
		if (s[0].equals("search"))
			return search(p);
		Node n = node(s[0].equals("me") ? me : s[0]);
		String m = method.equals("POST") ? String.valueOf(p.getOrDefault("method", method)).toUpperCase() : method;
		Route route = routes.get(m + " " + edge);
		if (route == null)
			throw new Err(400, "Unsupported " + m + " request.");
		return route.run(n, p);
	}

	/** Sign-in stand-in for the login dialog: the user the run names accepts. */
	private Object dialog(String path, Map<String, Object> p) {
		if (!path.equals("dialog/oauth"))
			throw new Err(404, "Not found");
		String uri = str(p, "redirect_uri");
		// The real dialog waits for the user to accept; this one answers at once with a 302:
		// access_denied when signInAs is null, else a new token for signInAs in the fragment.
		if (signInAs == null)
			return URI.create(uri + "?error=access_denied&error_reason=user_denied");
		// expires_in claims 5184000 seconds, yet tokens made here never expire; only reset drops
		// them.
		return URI.create(uri + "#access_token=" + grant(signInAs, str(p, "scope")) + "&expires_in=5184000");
	}

	private Object twitter(String route, Map<String, Object> p) throws Exception {
		String[] rt = requestTokens.get(str(p, "oauth_token"));
		String id = twTokens.get(str(p, "oauth_token"));
		switch (route) {
		case "POST oauth/request_token":
			String t = UUID.randomUUID().toString().replace("-", "");
			requestTokens.put(t, new String[] {str(p, "oauth_callback"), null, null});
			// The secret is just the token's hashCode, and no oauth_signature is ever checked,
			// whereas Twitter verifies the HMAC-SHA1 signature of every request.
			return "oauth_token=" + t + "&oauth_token_secret=" + t.hashCode() + "&oauth_callback_confirmed=true";
		case "GET oauth/authorize":
			if (rt == null)
				throw new Err(401, "Invalid request token");
			// No authorize page is shown as on Twitter: with twitterSignInAs unset the redirect
			// carries denied, otherwise a fresh verifier that the access_token step must echo.
			if (twitterSignInAs == null)
				return URI.create(rt[0] + "?denied=" + str(p, "oauth_token"));
			rt[1] = UUID.randomUUID().toString().replace("-", "");
			rt[2] = twitterSignInAs;
			return URI.create(rt[0] + "?oauth_token=" + str(p, "oauth_token") + "&oauth_verifier=" + rt[1]);
		case "POST oauth/access_token":
			if (rt == null || rt[1] == null || !rt[1].equals(p.get("oauth_verifier")))
				throw new Err(401, "Invalid request token or verifier");
			requestTokens.remove(str(p, "oauth_token"));
			String at = twitterToken(rt[2]);
			return "oauth_token=" + at + "&oauth_token_secret=" + at.hashCode() + "&user_id=" + rt[2]
					+ "&screen_name=" + tw.get(rt[2]).f.get("screen_name");
		}
		if (route.startsWith("GET profile_images/"))
			return png(48, 48, route.hashCode());
		if (id == null)
			throw new Err(401, "Invalid or expired token");
		switch (route) {
		case "GET 1.1/account/verify_credentials.json":
			return twUser(id);
		case "POST 1.1/statuses/update.json":
		case "POST 1.1/statuses/update_with_media.json":
			Node n = new Node(String.valueOf(++seq), "tweet");
			n.from = id;
			n.bytes = (byte[]) p.get("media[]");
			n.f.put("text", p.get("status"));
			for (String k : new String[] {"in_reply_to_status_id", "source"})
				if (p.containsKey(k))
					n.f.put(k, p.get(k));
			if (p.containsKey("lat"))
				n.f.put("geo", map("type", "Point", "coordinates",
						List.of(Double.valueOf(str(p, "lat")), Double.valueOf(str(p, "long")))));
			tweets.add(n);
			Map<String, Object> j = map("id", Long.valueOf(n.id), "id_str", n.id, "created_at",
					new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(n.time * 1000)));
			j.putAll(n.f);
			j.put("user", twUser(id));
			return j;
		}
		throw new Err(404, "Sorry, that page does not exist");
	}

	// ---- Graph data ----

	private Node add(String id, String kind) {
		Node n = new Node(id, kind);
		nodes.put(id, n);
		return n;
	}

	private Node node(String id) {
		Node n = nodes.get(id);
		if (n == null)
			throw new Err(404, "Unsupported get request. Object with ID '" + id + "' does not exist");
		return n;
	}

	private Node comment(Node n, String message) {
		Node c = add(n.id + "_" + ++seq, "comment");
		c.from = me;
		c.parent = n.id;
		c.f.put("message", message);
		n.edge("comments").add(c.id);
		n.updated = c.time;
		return c;
	}

	/** A post by the current principal on the given wall, from the app's feed parameters. */
	private Node post(String wall, Map<String, ?> p) {
		Node n = add(wall + "_" + ++seq, "post");
		n.from = me;
		n.to = wall.equals(me) ? null : wall;
		for (String k : new String[] {"message", "link", "picture", "name", "caption", "description",
				"status_type", "object_id"})
			if (p.get(k) != null)
				n.f.put(k, p.get(k));
		n.f.put("type", p.containsKey("type") ? p.get("type") : p.containsKey("link") ? "link" : "status");
		Matcher v = Pattern.compile("\"value\":\"(\\w+)\"").matcher(String.valueOf(p.get("privacy")));
		if (v.find())
			n.f.put("privacy", map("value", v.group(1), "description", Map.of("EVERYONE", "Public",
					"ALL_FRIENDS", "Friends", "FRIENDS_OF_FRIENDS", "Friends of friends", "NETWORKS_FRIENDS",
					"Friends and networks", "CUSTOM", "Custom").getOrDefault(v.group(1), "Only me")));
		if (p.get("place") != null)
			n.f.put("place", json(node(str(p, "place")), "name,location"));
		if (p.get("tags") != null) {
			List<Object> tags = new ArrayList<>();
			for (String t : str(p, "tags").split(","))
				tags.add(json(node(t), PEOPLE));
			n.f.put("with_tags", map("data", tags));
		}
		return n;
	}

	/** Graph JSON of a node, keeping only the requested fields (and id) when fields is given. */
	private Map<String, Object> json(Node n, String fields) {
		Map<String, Object> j = map("id", n.id);
		if (n.from != null)
			j.put("from", json(nodes.get(n.from), PEOPLE));
		if (n.to != null)
			j.put("to", map("data", List.of(json(nodes.get(n.to), PEOPLE))));
		j.putAll(n.f);
		List<String> likes = n.e.getOrDefault("likes", List.of());
		switch (n.kind) {
		case "page":
			j.put("likes", nodes.values().stream().filter(u -> u.kind.equals("user")
					&& u.e.getOrDefault("likes", List.of()).contains(n.id)).count());
			if (me != null && nodes.containsKey(me) && nodes.get(me).edge("accounts").contains(n.id)) {
				String t = "page" + n.id + "." + me;
				tokens.put(t, n.id);
				j.put("access_token", t);
			}
			// fall through
		case "user":
			j.put("cover", map("id", n.id, "source", Config.FACEBOOK_GRAPH_URL + "/" + n.id + "/cover"));
			break;
		case "post":
			List<Object> likers = new ArrayList<>();
			for (String id : likes)
				likers.add(json(nodes.get(id), PEOPLE));
			j.put("likes", map("data", likers, "count", likes.size()));
			j.put("comments", map("count", n.edge("comments").size()));
			break;
		case "comment":
			j.put("like_count", likes.size());
			break;
		case "album":
			j.put("count", n.edge("photos").size());
			if (!n.edge("photos").isEmpty())
				j.put("cover_photo", n.edge("photos").get(0));
			break;
		case "photo":
			j.put("source", Config.FACEBOOK_GRAPH_URL + "/" + n.id + "/picture");
			break;
		}
		// Graph sends created_time and updated_time as ISO 8601 strings unless date_format asks
		// otherwise; this server always sends Unix seconds, for every kind of node.
		j.put("created_time", n.time);
		j.put("updated_time", n.updated);
		if (fields != null)
			j.keySet().retainAll(Arrays.asList(("id," + fields).split(",")));
		return j;
	}

	/** Posts matching the filter, newest first, within since/until. */
	private Map<String, Object> posts(Map<String, Object> p, Predicate<Node> filter) {
		long since = time(p.get("since"), 0), until = time(p.get("until"), Long.MAX_VALUE);
		List<Node> l = new ArrayList<>();
		for (Node n : nodes.values())
			if (n.kind.equals("post") && filter.test(n) && n.time >= since && n.time <= until)
				l.add(0, n);
		l.sort((a, b) -> Long.compare(b.time, a.time));
		return page(p, l, null);
	}

	private Map<String, Object> list(Map<String, Object> p, List<String> ids, String fields) {
		List<Node> l = new ArrayList<>();
		for (String id : ids)
			l.add(nodes.get(id));
		return page(p, l, fields);
	}

	private Map<String, Object> search(Map<String, Object> p) {
		String type = str(p, "type"), q = str(p, "q");
		List<Node> l = new ArrayList<>();
		for (Node n : nodes.values())
			if (n.kind.equals(type) && (q == null || str(n.f, "name").toLowerCase().contains(q.toLowerCase())))
				l.add(n);
		if (p.get("center") != null) {
			String[] c = str(p, "center").split(",");
			double lat = Double.parseDouble(c[0]), lon = Double.parseDouble(c[1]);
			Map<Node, Double> d = new HashMap<>();
			for (Node n : l) {
				Map<?, ?> loc = (Map<?, ?>) n.f.get("location");
				double dy = ((Number) loc.get("latitude")).doubleValue() - lat;
				double dx = (((Number) loc.get("longitude")).doubleValue() - lon) * Math.cos(Math.toRadians(lat));
				d.put(n, Math.sqrt(dx * dx + dy * dy) * 111200);
			}
			l.removeIf(n -> p.get("distance") != null && d.get(n) > Double.parseDouble(str(p, "distance")));
			l.sort(Comparator.comparing(d::get));
		}
		return page(p, l, PEOPLE + ",location");
	}

	/** {"data":[...]} for the offset/limit window; fields from the request, else the defaults. */
	private Map<String, Object> page(Map<String, Object> p, List<Node> l, String fields) {
		int offset = Math.min(num(p, "offset", 0), l.size()), limit = num(p, "limit", 25);
		List<Object> data = new ArrayList<>();
		for (Node n : l.subList(offset, Math.min(offset + (limit > 0 ? limit : 25), l.size())))
			data.add(json(n, p.get("fields") != null ? str(p, "fields") : fields));
		// Graph lists also carry a paging object with next and previous links; here there is only
		// data, so a caller has to move offset itself, and a limit of 0 or less falls back to 25.
		return map("data", data);
	}

	private Map<String, Object> twUser(String id) {
		Node u = tw.get(id);
		Map<String, Object> j = map("id", Long.valueOf(id), "id_str", id);
		j.putAll(u.f);
		j.put("profile_image_url", Config.TWITTER_URL + "/profile_images/" + id + "_normal.png");
		return j;
	}

	// ---- helpers ----

	private static long time(Object v, long otherwise) {
		String s = (String) v;
		return s == null ? otherwise : s.matches("\\d+") ? Long.parseLong(s) : OffsetDateTime.parse(s).toEpochSecond();
	}

	private static String str(Map<String, ?> p, String key) {
		return p.get(key) == null ? null : p.get(key).toString();
	}

	private static int num(Map<String, Object> p, String key, int otherwise) {
		return p.get(key) == null ? otherwise : Integer.parseInt(str(p, key));
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, Object> form(String s) throws Exception {
		Map<String, Object> m = new LinkedHashMap<>();
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				String[] a = kv.split("=", 2);
				m.put(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
			}
		return m;
	}

	/** multipart/form-data parts into p: file parts as bytes, text parts as UTF-8 strings. */
	private static void multipart(Map<String, Object> p, String body, String boundary) {
		String sep = "\r\n--" + boundary;
		body = "\r\n" + body;
		for (int i = body.indexOf(sep); i >= 0 && !body.startsWith("--", i + sep.length()); ) {
			int head = body.indexOf("\r\n", i + sep.length()) + 2, start = body.indexOf("\r\n\r\n", head) + 4;
			int next = body.indexOf(sep, start);
			String h = body.substring(head, start);
			byte[] value = body.substring(start, next).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile("[ ;]name=\"([^\"]*)\"").matcher(h);
			name.find();
			p.put(name.group(1), h.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
			i = next;
		}
	}

	private static String json(Object o) {
		if (o instanceof Map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			((Map<?, ?>) o).forEach((k, v) -> j.add(json(k) + ":" + json(v)));
			return j.toString();
		}
		if (o instanceof Collection) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			((Collection<?>) o).forEach(v -> j.add(json(v)));
			return j.toString();
		}
		if (!(o instanceof String))
			return String.valueOf(o);
		StringBuilder sb = new StringBuilder("\"");
		for (char c : ((String) o).toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
		return sb.append('"').toString();
	}

	/** A solid-colour RGB PNG. */
	private static byte[] png(int w, int h, int rgb) throws Exception {
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			byte[] row = new byte[1 + 3 * w];
			for (int i = 1; i < row.length; i += 3) {
				row[i] = (byte) (rgb >> 16);
				row[i + 1] = (byte) (rgb >> 8);
				row[i + 2] = (byte) rgb;
			}
			for (int y = 0; y < h; y++)
				d.write(row);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
