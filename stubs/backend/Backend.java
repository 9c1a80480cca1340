// Stand-in for the platform backend (a game's server) that the SDK talks to: a small HTTP server
// on loopback serving the mobile config (config.ini), app info, the login pages and their form
// submissions (redirecting to sdkCall + "login" + the signed login JSON), the game, member, bind
// and other web pages, the API groups (game, Recharge, Register, fbevent), picture uploads, and
// for the other stand-ins a Graph answer (under /graph) and a Google userinfo answer
// (/oauth2/v2/userinfo). Requests are checked and replies signed with the SDK's app_secret rule
// (Sign). Accounts, tokens, servers, roles, orders and uploads live in memory, made from requests.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend implements HttpHandler {

	public static final int DEFAULT_PORT = 18089;

	private final int port;
	private final String cooperKey;
	private final String base;
	private HttpServer server;
	private ExecutorService pool;
	private final SecureRandom random = new SecureRandom();

	static class App {
		String id, serverMode, membercenter, name;
		final List<GameServer> servers = new ArrayList<GameServer>();
	}

	static class GameServer {
		String sid, index, name;
	}

	static class Account {
		String uid, username, password, recoverCode, picture;
	}

	/** A login page shown and not yet submitted: its app, mode and who it is for. */
	static class Ticket {
		String app, mode, key;
		Account account;
	}

	static class Order {
		String orderno, uid, app, sid, product;
		boolean paid;
	}

	static class Upload {
		String name;
		byte[] data;
	}

	private final Map<String, App> apps = new LinkedHashMap<String, App>();
	private final Map<String, Account> logins = new HashMap<String, Account>(); // "<mode>:<id>"
	private final Map<String, Account> accessTokens = new HashMap<String, Account>();
	private final Map<String, Account> loginTokens = new HashMap<String, Account>();
	private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
	private final Map<String, List<String>> played = new HashMap<String, List<String>>(); // app/uid
	private final Map<String, String> roles = new LinkedHashMap<String, String>(); // app/uid/sid/role
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final List<String> receipts = new ArrayList<String>();
	private final List<Map<String, String>> fbEvents = new ArrayList<Map<String, String>>();
	private final Map<String, String> fbTokens = new HashMap<String, String>(); // token -> fb id
	private final TreeSet<String> fbUsers = new TreeSet<String>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private int nextUid = 100001, nextOrder = 1, nextUpload = 1;
	/** The HTTP status of every API answer; another one (a test's) plays a busy server that acts on nothing. */
	public volatile int apiStatus = 200;
	private long nextFbUser = 100000000000001L;

	/** Apps 1001 (single-server) and 1002 (multi-server, two servers open). */
	public Backend(int port, String cooperKey) {
		this.port = port;
		this.cooperKey = cooperKey;
		this.base = "http://127.0.0.1:" + port;
		addApp("1001", "1", "1", "Milelix Demo");
		addApp("1002", "0", "", "Milelix Realms");
		openServer("1002", "Realm 1");
		openServer("1002", "Realm 2");
	}

	/** Listens on 127.0.0.1; may be called again after stop(), the state is kept. */
	public synchronized Backend start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.start();
		return this;
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdown();
			server = null;
		}
	}

	/** "http://127.0.0.1:<port>", no trailing slash; config.ini is at baseUrl() + "/config.ini". */
	public String baseUrl() {
		return base;
	}

	/** serverMode "1" single-server, "0" multi-server; a blank membercenter turns Kochava on. */
	public synchronized void addApp(String id, String serverMode, String membercenter, String name) {
		App app = new App();
		app.id = id;
		app.serverMode = serverMode;
		app.membercenter = membercenter;
		app.name = name;
		apps.put(id, app);
	}

	/** Opens a server for the app (its server_index is its sid) and returns the sid. */
	public synchronized String openServer(String appId, String name) {
		App app = apps.get(appId);
		return addServer(app, name, String.valueOf(app.servers.size() + 1)).sid;
	}

	/** The Facebook share and game request reports (fbevent share_invite) received so far. */
	public synchronized List<Map<String, String>> fbEvents() {
		return new ArrayList<Map<String, String>>(fbEvents);
	}

	private GameServer addServer(App app, String name, String index) {
		GameServer s = new GameServer();
		s.sid = s.index = index;
		s.name = name;
		app.servers.add(s);
		return s;
	}

	/** The roles stored, "app/uid/sid/role id" to role name. */
	public synchronized Map<String, String> roles() {
		return new LinkedHashMap<String, String>(roles);
	}

	public static void main(String[] args) throws IOException {
		// args: port, then the cooper key that the SDK signs with (FParame.defCooperKey)
		Backend b = new Backend(Integer.parseInt(args[0]), args[1]).start();
		System.out.println("backend stand-in on " + b.baseUrl() + "/config.ini");
	}

	// ------------------------------------------------------------------ requests

	static class Req {
		final HttpExchange ex;
		final String method, path;
		final Map<String, String> raw = new LinkedHashMap<String, String>();
		final Map<String, String> query = new LinkedHashMap<String, String>();
		final Map<String, String> p = new LinkedHashMap<String, String>();
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getRawPath();
			body = ex.getRequestBody().readAllBytes();
			pairs(ex.getRequestURI().getRawQuery(), raw, query);
			p.putAll(query);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				pairs(new String(body, StandardCharsets.UTF_8), new HashMap<String, String>(), p);
			}
		}

		String p(String key) {
			return p.get(key);
		}

		String cookie(String name) {
			String all = ex.getRequestHeaders().getFirst("Cookie");
			if (all != null) {
				for (String c : all.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name)) {
						return kv[1];
					}
				}
			}
			return null;
		}

		String bearer() {
			String a = ex.getRequestHeaders().getFirst("Authorization");
			return a != null && a.startsWith("Bearer ") ? a.substring(7) : p("access_token");
		}
	}

	private static void pairs(String s, Map<String, String> raw, Map<String, String> decoded) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			raw.put(k, v);
			decoded.put(dec(k), dec(v));
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			synchronized (this) {
				route(r);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(Req r) throws IOException {
		String path = r.path;
		if (path.equals("/") || path.equals("/config.ini")) {
			config(r);
		} else if (path.equals("/sdk/appinfo")) {
			appInfo(r);
		} else if (path.equals("/sdk/login")) {
			loginPage(r);
		} else if (path.equals("/sdk/login/submit")) {
			loginSubmit(r);
		} else if (path.equals("/sdk/api")) {
			api(r);
		} else if (path.equals("/game")) {
			gamePage(r);
		} else if (path.equals("/bind")) {
			bindPage(r, null);
		} else if (path.equals("/bind/submit")) {
			bindSubmit(r);
		} else if (path.equals("/upload/save") || path.equals("/upload/resave")) {
			upload(r);
		} else if (path.startsWith("/upload/file/") && uploads.containsKey(path.substring(13))) {
			send(r.ex, 200, "application/octet-stream", uploads.get(path.substring(13)).data);
		} else if (path.equals("/facebook/friends")) {
			friendsPage(r);
		} else if (path.equals("/graph") || path.startsWith("/graph/")) {
			graph(r);
		} else if (path.equals("/oauth2/v2/userinfo")) {
			userInfo(r);
		} else if (path.matches("/\\d+\\.html") && apps.containsKey(path.substring(1, path.length() - 5))) {
			String name = apps.get(path.substring(1, path.length() - 5)).name;
			html(r, 200, name, "<h1>" + esc(name) + "</h1><p>Like " + esc(name) + " on Facebook.</p>");
		} else if (path.equals("/service") || path.equals("/note") || path.equals("/webpay") || path.equals("/license")
				|| path.equals("/privacy") || path.equals("/member/upload_pic") || path.equals("/member/reupload_pic")) {
			simplePage(r);
		} else if (path.startsWith("/sdkcall/") || path.equals("/sdk/fblogin") || path.equals("/sdk/gglogin")) {
			html(r, 200, "", "");
		} else {
			html(r, 404, "Not found", "<p>Not found: " + esc(path) + "</p>");
		}
	}

	/** A request's app_secret as the SDK signs it (mode 1), on the values as sent or decoded. */
	private boolean signed(Req r) {
		String s = r.raw.get("app_secret");
		return s != null && (s.equals(Sign.appSecret(r.raw, 1, cooperKey)) || s.equals(Sign.appSecret(r.query, 1, cooperKey)));
	}

	// ------------------------------------------------------------------ config and app info

	private String sdkCall() {
		return base + "/sdkcall/";
	}

	private String call(String command, String json) {
		return sdkCall() + command + (json == null ? "" : enc(json));
	}

	private void config(Req r) throws IOException {
		String host = "127.0.0.1:" + port;
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("AppinfoURL", base + "/sdk/appinfo?format=json");
		c.put("APIURL", base + "/sdk/api");
		c.put("BasicUrl", base + "/game");
		c.put("loginUrlString", base + "/sdk/login");
		c.put("sdkCall", sdkCall());
		c.put("serviecURL", base + "/service");
		c.put("NoteURL", base + "/note");
		c.put("RunsPayURL", base + "/webpay");
		c.put("BindUrl", base + "/bind");
		c.put("UploadPic", base + "/member/upload_pic");
		c.put("REUploadPic", base + "/member/reupload_pic");
		c.put("UploadUrl", base + "/upload/save");
		c.put("ReUploadUrl", base + "/upload/resave");
		c.put("licenseUrl", base + "/license");
		c.put("privateUrl", base + "/privacy");
		c.put("FacebookLoginURLCat", host + "/sdk/fblogin");
		c.put("GoogleLoginURLCat", host + "/sdk/gglogin");
		c.put("FacebookFriendListURL", base + "/facebook/friends");
		c.put("fbautosendad", "0");
		c.put("FBpermissions", "public_profile");
		send(r.ex, 200, "application/json; charset=utf-8", Sign.json(c).getBytes(StandardCharsets.UTF_8));
	}

	private void appInfo(Req r) throws IOException {
		App app = apps.get(r.p("app_id"));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		if (app == null) {
			m.put("error", "app_id error");
			reply(r, m);
			return;
		}
		Map<String, Object> mc = new LinkedHashMap<String, Object>();
		mc.put("stime", now());
		mc.put("server_mode", app.serverMode);
		mc.put("membercenter", app.membercenter);
		mc.put("isautologin", "0");
		mc.put("fb_share_title", app.name);
		mc.put("fb_share_url", base + "/" + app.id + ".html");
		mc.put("fb_share_imageurl", base + "/" + app.id + ".png");
		mc.put("fb_share_description", "Come and play " + app.name);
		mc.put("fb_invite_title", app.name);
		mc.put("fb_invite_message", "Join me in " + app.name);
		m.put("mobile_config", Sign.json(mc));
		m.put("app_sign", app.name.toLowerCase().replace(' ', '_') + "_" + app.id);
		reply(r, m);
	}

	// ------------------------------------------------------------------ login pages

	private void loginPage(Req r) throws IOException {
		if (!signed(r)) {
			html(r, 403, "Error", "<p>app_secret error</p>");
			return;
		}
		App app = apps.get(r.p("app_id"));
		if (app == null) {
			html(r, 403, "Error", "<p>app_id error</p>");
			return;
		}
		Ticket t = new Ticket();
		t.app = app.id;
		t.mode = r.p("mode");
		String who;
		if ("tokenLogin".equals(r.p("method"))) {
			t.account = loginTokens.get(r.p("login_token"));
			if (t.account == null) {
				t.mode = "4";
				platformPage(r, t, "Please log in again.");
				return;
			}
			who = "account " + t.account.uid;
		} else if ("4".equals(t.mode)) {
			platformPage(r, t, null);
			return;
		} else if ("3".equals(t.mode) || "6".equals(t.mode)) {
			who = ("3".equals(t.mode) ? "this device " : "Google Play Games ") + r.p("uuid");
			t.key = t.mode + ":" + r.p("uuid");
			if (r.p("uuid") == null) {
				html(r, 403, "Error", "<p>uuid missing</p>");
				return;
			}
		} else if ("1".equals(t.mode) && r.p("fb_uid") != null && r.p("fb_access_token") != null) {
			fbTokens.put(r.p("fb_access_token"), r.p("fb_uid"));
			fbUsers.add(r.p("fb_uid"));
			who = "Facebook user " + r.p("fb_uid");
			t.key = "1:" + r.p("fb_uid");
		} else if ("2".equals(t.mode) && r.p("account_id") != null && r.p("google_id_token") != null) {
			who = "Google account " + r.p("account_id");
			t.key = "2:" + r.p("account_id");
		} else {
			html(r, 403, "Error", "<p>login mode error</p>");
			return;
		}
		String id = token();
		tickets.put(id, t);
		html(r, 200, "Log in", "<body onload=\"document.forms[0].submit()\"><h1>" + esc(app.name) + "</h1>"
				+ "<form method=\"post\" action=\"" + base + "/sdk/login/submit\">"
				+ "<input type=\"hidden\" name=\"ticket\" value=\"" + id + "\">"
				+ "<p>Continue as " + esc(who) + "</p><button type=\"submit\">Continue</button></form>");
	}

	/** The plain login page: username and password, and the other ways in. */
	private void platformPage(Req r, Ticket t, String note) throws IOException {
		String id = token();
		tickets.put(id, t);
		html(r, 200, "Log in", "<h1>" + esc(apps.get(t.app).name) + "</h1>"
				+ (note == null ? "" : "<p class=\"note\">" + esc(note) + "</p>")
				+ "<form method=\"post\" action=\"" + base + "/sdk/login/submit\">"
				+ "<input type=\"hidden\" name=\"ticket\" value=\"" + id + "\">"
				+ "<input name=\"username\" placeholder=\"Username\">"
				+ "<input name=\"password\" type=\"password\" placeholder=\"Password\">"
				+ "<button type=\"submit\">Log in</button></form>"
				+ "<p><a href=\"" + call("LOGINBUTTON", "{\"logintype\":\"3\"}") + "\">Play as guest</a></p>"
				+ "<p><a href=\"http://127.0.0.1:" + port + "/sdk/fblogin\">Log in with Facebook</a></p>"
				+ "<p><a href=\"http://127.0.0.1:" + port + "/sdk/gglogin\">Log in with Google</a></p>"
				+ "<p><a href=\"" + base + "/license\">Terms</a> <a href=\"" + base + "/privacy\">Privacy</a></p>");
	}

	private void loginSubmit(Req r) throws IOException {
		String id = r.p("ticket");
		Ticket t = id == null ? null : tickets.get(id);
		if (t == null) {
			html(r, 400, "Error", "<p>This login page has expired.</p>");
			return;
		}
		Account a = t.account;
		if (a == null && "4".equals(t.mode)) {
			String user = r.p("username") == null ? "" : r.p("username").trim();
			String pass = r.p("password") == null ? "" : r.p("password");
			tickets.remove(id);
			if (user.isEmpty() || pass.isEmpty()) {
				platformPage(r, t, "Enter a username and a password.");
				return;
			}
			a = logins.get("4:" + user);
			if (a == null) {
				a = newAccount("4:" + user);
				a.username = user;
				a.password = pass;
			} else if (!a.password.equals(pass)) {
				platformPage(r, t, "Wrong password.");
				return;
			}
		} else if (a == null) {
			a = logins.get(t.key);
			if (a == null) {
				a = newAccount(t.key);
			}
		}
		tickets.remove(id);
		loginRedirect(r, a, t.mode);
	}

	private Account newAccount(String login) {
		Account a = new Account();
		a.uid = String.valueOf(nextUid++);
		logins.put(login, a);
		return a;
	}

	/** New tokens, a session cookie, and a redirect to sdkCall + "login" + the signed login JSON. */
	private void loginRedirect(Req r, Account a, String mode) throws IOException {
		String access = token(), login = token();
		accessTokens.put(access, a);
		loginTokens.put(login, a);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("uid", a.uid);
		m.put("access_token", access);
		m.put("login_token", login);
		m.put("mode", mode);
		m.put("time", now());
		r.ex.getResponseHeaders().add("Set-Cookie", "mlx_at=" + access + "; Path=/");
		r.ex.getResponseHeaders().add("Location", call("login", Sign.json(sign(m))));
		send(r.ex, 302, "text/html; charset=utf-8", new byte[0]);
	}

	private Account session(Req r) {
		String at = r.cookie("mlx_at");
		return at == null ? null : accessTokens.get(at);
	}

	// ------------------------------------------------------------------ web pages

	private void gamePage(Req r) throws IOException {
		Account a = session(r);
		String who = a == null ? "" : "<p>Account " + a.uid + (a.username == null ? " (guest)" : " (" + esc(a.username) + ")") + "</p>";
		if (!"1".equals(r.p("from_game"))) {
			html(r, 200, "Game", who + "<p><a href=\"" + call("START_GAME", null) + "\">Start game</a></p>"
					+ (a == null || a.username == null ? "<p><a href=\"" + call("BIND", null) + "\">Bind account</a></p>" : "")
					+ "<p><a href=\"" + call("SWITCH_ACCOUNT", null) + "\">Switch account</a></p>");
			return;
		}
		if (a == null) {
			html(r, 200, "Member centre", "<p>Log in from the game first.</p><p><a href=\"" + call("comeback_game", null) + "\">Back to game</a></p>");
			return;
		}
		html(r, 200, "Member centre", who
				+ (a.picture == null ? "" : "<p><img src=\"" + base + "/upload/file/" + a.picture + "\"></p>")
				+ "<p><a href=\"" + base + "/member/upload_pic?uid=" + a.uid + "\">Upload picture</a> "
				+ "<a href=\"" + base + "/member/reupload_pic?uid=" + a.uid + "\">Change picture</a></p>"
				+ (a.username == null ? bindForm(null) : "")
				+ "<p><a href=\"" + call("FACEBOOK_SHARE", null) + "\">Share on Facebook</a> "
				+ "<a href=\"" + call("FACEBOOK_GAMEREQUEST", null) + "\">Invite friends</a></p>"
				+ "<p><a href=\"" + call("comeback_game", null) + "\">Back to game</a></p>");
	}

	private String bindForm(String note) {
		return (note == null ? "" : "<p class=\"note\">" + esc(note) + "</p>")
				+ "<form method=\"post\" action=\"" + base + "/bind/submit\">"
				+ "<input name=\"username\" placeholder=\"Username\">"
				+ "<input name=\"password\" type=\"password\" placeholder=\"Password\">"
				+ "<button type=\"submit\">Bind</button></form>";
	}

	private void bindPage(Req r, String note) throws IOException {
		Account a = session(r);
		if (a == null) {
			html(r, 403, "Bind account", "<p>Log in first.</p>");
		} else if (a.username != null) {
			html(r, 200, "Bind account", "<p>Account " + a.uid + " is bound to " + esc(a.username) + ".</p>");
		} else {
			html(r, 200, "Bind account", "<p>Account " + a.uid + " (guest)</p>" + bindForm(note));
		}
	}

	/** Gives the session's account a username and password, then logs it in again in mode 4. */
	private void bindSubmit(Req r) throws IOException {
		Account a = session(r);
		String user = r.p("username") == null ? "" : r.p("username").trim();
		String pass = r.p("password") == null ? "" : r.p("password");
		if (a == null || a.username != null) {
			bindPage(r, null);
		} else if (user.isEmpty() || pass.isEmpty()) {
			bindPage(r, "Enter a username and a password.");
		} else if (logins.containsKey("4:" + user)) {
			bindPage(r, "That username is taken.");
		} else {
			a.username = user;
			a.password = pass;
			logins.put("4:" + user, a);
			loginRedirect(r, a, "4");
		}
	}

	private void simplePage(Req r) throws IOException {
		Map<String, String> titles = new HashMap<String, String>();
		titles.put("/service", "Customer service");
		titles.put("/note", "Notice");
		titles.put("/webpay", "Web pay");
		titles.put("/license", "Terms of service");
		titles.put("/privacy", "Privacy policy");
		titles.put("/member/upload_pic", "Upload picture");
		titles.put("/member/reupload_pic", "Change picture");
		Account a = session(r);
		html(r, 200, titles.get(r.path), "<h1>" + titles.get(r.path) + "</h1>"
				+ (a == null ? "" : "<p>Account " + a.uid + "</p>")
				+ "<p><a href=\"" + base + "/game?from_game=1\">Member centre</a></p>");
	}

	private void friendsPage(Req r) throws IOException {
		App app = apps.get(r.p("app_id"));
		html(r, 200, "Invite friends" + (app == null ? "" : " to " + app.name),
				"<body onload=\"JSInterface.onLoadCompleted(pageSize)\"><script>var pageSize=5,nextQ='',preQ='';"
				+ "function setJSONData(s){var o=JSON.parse(s),l=document.getElementById('list');l.innerHTML='';"
				+ "if(o.error){l.innerHTML=o.error.errorMessage||'error';return;}"
				+ "(o.data||[]).forEach(function(f){l.innerHTML+='<label><input type=\"checkbox\" value=\"'+f.id+'\">'+f.name+'</label><br>';});"
				+ "var p=o.paging||{};nextQ=p.next||'';preQ=p.previous||'';}"
				+ "function onSDKError(m){document.getElementById('list').innerHTML=m;}"
				+ "function send(){var ids=[];document.querySelectorAll('input:checked').forEach(function(c){ids.push(c.value);});"
				+ "JSInterface.onSubmit(ids.join(','));}</script>"
				+ "<div id=\"list\"></div>"
				+ "<button onclick=\"if(preQ)JSInterface.prePage(preQ)\">Previous</button>"
				+ "<button onclick=\"if(nextQ)JSInterface.nextPage(nextQ)\">Next</button>"
				+ "<button onclick=\"send()\">Send</button><button onclick=\"JSInterface.onCancel()\">Cancel</button>");
	}

	// ------------------------------------------------------------------ API

	private void api(Req r) throws IOException {
		if (apiStatus != 200) {
			send(r.ex, apiStatus, "text/plain; charset=utf-8", "busy".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		App app = apps.get(r.p("app_id"));
		Account a = accessTokens.get(r.p("access_token"));
		String api = r.p("group") + "/" + r.p("api");
		if (!signed(r)) {
			m.put("error", "app_secret error");
		} else if (app == null) {
			m.put("error", "app_id error");
		} else if (a == null) {
			m.put("error", "access_token error");
		} else if (api.equals("game/server")) {
			serverList(app, a, m);
		} else if (api.equals("game/active")) {
			active(r, app, a, m);
		} else if (api.equals("game/role")) {
			role(r, app, a, m);
		} else if (api.equals("game/recover")) {
			if (a.recoverCode == null) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 7; i++) {
					sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
				}
				a.recoverCode = sb.toString();
			}
			m.put("uid", a.uid);
			m.put("recover_code", a.recoverCode);
			m.put("status", "1");
		} else if (api.equals("fbevent/share_invite") || api.equals("game/share_invite")) {
			shareInvite(r, app, a, m);
		} else if (api.equals("Recharge/Orderno")) {
			orderNo(r, app, a, m);
		} else if (api.equals("Recharge/Checkgg")) {
			checkgg(r, a, m);
		} else if (api.equals("Register/redeem")) {
			String receipt = r.p("usertoken");
			if (receipt == null || receipt.isEmpty()) {
				m.put("error", "usertoken error");
			} else {
				m.put("status", receipts.contains(receipt) ? "10101" : "1");
				receipts.add(receipt);
				m.put("productid", r.p("productid"));
			}
		} else {
			m.put("error", "unknown api " + api);
		}
		reply(r, m);
	}

	/** By server_index (a single-server app opens the server on first sight, its sid the index), else by sid. */
	private GameServer findServer(Req r, App app) {
		String index = r.p("server_index");
		for (GameServer s : app.servers) {
			if (index != null ? s.index.equals(index) : s.sid.equals(r.p("sid"))) {
				return s;
			}
		}
		if (index != null && !index.isEmpty() && app.serverMode.equals("1")) {
			return addServer(app, "Server " + index, index);
		}
		return null;
	}

	private void serverList(App app, Account a, Map<String, Object> m) {
		Map<String, Object> list = new LinkedHashMap<String, Object>();
		for (GameServer s : app.servers) {
			boolean newest = s == app.servers.get(app.servers.size() - 1);
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			e.put("sid", s.sid);
			e.put("ser_name", s.name);
			e.put("server_index", s.index);
			e.put("protect", "0");
			e.put("rank", s.sid);
			e.put("is_recommend", newest ? "1" : "0");
			if (newest) {
				e.put("first_login", s.sid);
			}
			list.put(String.valueOf(list.size()), e);
		}
		m.put("server_list", list);
		List<String> sids = played.get(app.id + "/" + a.uid);
		if (sids != null && !sids.isEmpty()) {
			List<Object> userver = new ArrayList<Object>();
			for (String sid : sids) {
				userver.add(Integer.valueOf(sid));
			}
			m.put("userver", userver);
		}
	}

	/** The open id of the account in this app, for the server asked (sid "0" in single-server mode). */
	private void active(Req r, App app, Account a, Map<String, Object> m) {
		GameServer s = findServer(r, app);
		String sid = s != null ? s.sid : null;
		if (s == null && app.serverMode.equals("1") && r.p("server_index") == null && "0".equals(r.p("sid"))) {
			sid = "0";
		}
		if (sid == null) {
			m.put("error", "server error");
			return;
		}
		String key = app.id + "/" + a.uid;
		List<String> sids = played.get(key);
		m.put("first_active", sids == null ? "1" : "0");
		if (sids == null) {
			played.put(key, sids = new ArrayList<String>());
		}
		if (!sid.equals("0")) {
			sids.remove(sid);
			sids.add(0, sid);
		}
		String openid = Sign.md5(app.id + "/" + a.uid).substring(0, 20);
		String time = now();
		m.put("game_account", openid);
		m.put("game_check_key", Sign.md5(openid + sid + time + cooperKey));
		m.put("app_id", app.id);
		m.put("cooper_id", r.p("cooper_id"));
		m.put("sid", sid);
		m.put("time", time);
	}

	/** Stores the role; "isfirst" 1001 unless it is the account's first role in this app. */
	private void role(Req r, App app, Account a, Map<String, Object> m) {
		GameServer s = findServer(r, app);
		String roleId = r.p("user_id");
		if (roleId == null || roleId.isEmpty()) {
			m.put("error", "user_id error");
		} else if (s == null) {
			m.put("error", "server error");
		} else {
			String owner = app.id + "/" + a.uid + "/";
			boolean first = true;
			for (String k : roles.keySet()) {
				first &= !k.startsWith(owner);
			}
			roles.put(owner + s.sid + "/" + roleId, r.p("role_name"));
			m.put("status", "1");
			m.put("sid", s.sid);
			if (!first) {
				m.put("isfirst", "1001");
			}
		}
	}

	private void shareInvite(Req r, App app, Account a, Map<String, Object> m) {
		if (r.p("request_id") == null || r.p("request_id").isEmpty()) {
			m.put("error", "request_id error");
			return;
		}
		Map<String, String> e = new LinkedHashMap<String, String>();
		e.put("app_id", app.id);
		e.put("uid", a.uid);
		for (String k : Arrays.asList("request_id", "event_type", "frends_num", "frends_fbid")) {
			e.put(k, r.p(k));
		}
		fbEvents.add(e);
		m.put("status", "1");
		m.put("request_id", r.p("request_id"));
		m.put("event_type", r.p("event_type"));
	}

	/** Starts each order number; 2 characters give 20 in all, a test may lengthen or shorten it. */
	public String orderPrefix = "MX";

	/** A 20-character order number for the product on the chosen server (no sid in the reply). */
	private void orderNo(Req r, App app, Account a, Map<String, Object> m) {
		GameServer s = findServer(r, app);
		if (r.p("product_id") == null || r.p("product_id").isEmpty()) {
			m.put("error", "product_id error");
		} else if (s == null) {
			m.put("error", "server error");
		} else {
			Order o = new Order();
			o.orderno = orderPrefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", nextOrder++ % 10000);
			o.uid = a.uid;
			o.app = app.id;
			o.sid = s.sid;
			o.product = r.p("product_id");
			orders.put(o.orderno, o);
			m.put("orderno", o.orderno);
			m.put("product_id", o.product);
			m.put("status", "1");
		}
	}

	/** Credits the account's order whose number the store receipt carries; 10101 when already paid. */
	private void checkgg(Req r, Account a, Map<String, Object> m) {
		String receipt = r.p("usertoken") == null ? "" : r.p("usertoken");
		Order o = null;
		for (Order x : orders.values()) {
			if (x.uid.equals(a.uid) && receipt.contains(x.orderno)) {
				o = x;
			}
		}
		if (o == null) {
			m.put("error", "order not found");
		} else if (r.p("productid") != null && !r.p("productid").equals(o.product)) {
			m.put("error", "product error");
		} else {
			m.put("status", o.paid ? "10101" : "1");
			o.paid = true;
			receipts.add(receipt);
			m.put("orderno", o.orderno);
		}
	}

	// ------------------------------------------------------------------ uploads

	/** Stores each file part of a multipart POST; the account's picture becomes the last one. */
	private void upload(Req r) throws IOException {
		String type = r.ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		Map<String, String> fields = new HashMap<String, String>();
		List<String> ids = new ArrayList<String>();
		if (b >= 0) {
			byte[] delim = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(r.body, delim, 0);
			while (at >= 0) {
				int start = at + delim.length + 2;
				int next = indexOf(r.body, delim, start);
				int headEnd = next < 0 ? -1 : indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (headEnd < 0 || headEnd > next) {
					break;
				}
				String head = new String(r.body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(r.body, headEnd + 4, Math.max(headEnd + 4, next - 2));
				String name = attr(head, "name"), file = attr(head, "filename");
				if (file != null) {
					Upload u = new Upload();
					u.name = file;
					u.data = content;
					String id = String.valueOf(nextUpload++);
					uploads.put(id, u);
					ids.add(id);
				} else if (name != null) {
					fields.put(name, new String(content, StandardCharsets.UTF_8));
				}
				at = next;
			}
		}
		Account a = session(r);
		if (a == null) {
			a = accessTokens.get(fields.get("access_token"));
		}
		if (!Sign.appSecret(fields, 1, cooperKey).equals(fields.get("app_secret"))) {
			m.put("error", "app_secret error");
		} else if (ids.isEmpty()) {
			m.put("error", "no file");
		} else {
			String id = ids.get(ids.size() - 1);
			if (a != null) {
				a.picture = id;
				m.put("uid", a.uid);
			}
			m.put("status", "1");
			m.put("file_id", id);
			m.put("file_name", uploads.get(id).name);
			m.put("size", String.valueOf(uploads.get(id).data.length));
			m.put("url", base + "/upload/file/" + id);
		}
		reply(r, m);
	}

	private static String attr(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + name + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int s = i + name.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}

	// ------------------------------------------------------------------ Graph and Google stand-ins

	/**
	 * Graph answers for the Facebook stand-in: "me" and "me/invitable_friends" (the other
	 * Facebook users this backend knows, with limit and before/after cursors). A token it has not
	 * seen in a Facebook login names a new Facebook user.
	 */
	private void graph(Req r) throws IOException {
		String path = r.path.replaceFirst("^/graph/*", "").replaceFirst("^v\\d+(\\.\\d+)?/", "");
		String token = r.bearer();
		if (token == null || token.isEmpty()) {
			graphError(r, "An active access token must be used to query information about the current user.");
			return;
		}
		String me = fbTokens.get(token);
		// A token never seen here is taken as a new Facebook user and stored, unlike the Graph
		// API, which answers an unknown or invalid access token with an OAuthException error
		// instead of data.
		if (me == null) {
			me = String.valueOf(nextFbUser++);
			fbTokens.put(token, me);
			fbUsers.add(me);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		if (path.equals("me")) {
			String fields = r.p("fields") == null ? "id,name" : r.p("fields");
			Map<String, Object> user = fbUser(me);
			// A requested field that the user map lacks is dropped without a word, while the Graph
			// API answers a field that does not exist on the node with an error; only id, name and
			// picture can come back here.
			for (String f : fields.split(",")) {
				if (user.containsKey(f.trim())) {
					m.put(f.trim(), user.get(f.trim()));
				}
			}
		} else if (path.equals("me/invitable_friends")) {
			// The invitable list is every other Facebook user this backend has seen, from logins
			// or from new tokens, in string order, not the caller's friends as the Graph API gives
			// them.
			List<String> all = new ArrayList<String>(fbUsers);
			all.remove(me);
			int limit = 25;
			try {
				limit = Math.max(1, Integer.parseInt(r.p("limit")));
			} catch (Exception e) {
			}
			int from = 0, to;
			if (r.p("after") != null) {
				from = all.indexOf(unb64(r.p("after"))) + 1;
			}
			if (r.p("before") != null && r.p("after") == null) {
				to = Math.max(0, all.indexOf(unb64(r.p("before"))));
				from = Math.max(0, to - limit);
			} else {
				to = Math.min(all.size(), from + limit);
			}
			List<Object> data = new ArrayList<Object>();
			for (String id : all.subList(from, to)) {
				data.add(fbUser(id));
			}
			m.put("data", data);
			if (!data.isEmpty()) {
				String first = b64(all.get(from)), last = b64(all.get(to - 1));
				Map<String, Object> cursors = new LinkedHashMap<String, Object>();
				cursors.put("before", first);
				cursors.put("after", last);
				Map<String, Object> paging = new LinkedHashMap<String, Object>();
				paging.put("cursors", cursors);
				String url = base + "/graph/me/invitable_friends?limit=" + limit;
				if (from > 0) {
					paging.put("previous", url + "&before=" + first);
				}
				if (to < all.size()) {
					paging.put("next", url + "&after=" + last);
				}
				m.put("paging", paging);
			}
		} else {
			graphError(r, "Unknown path components: /" + path);
			return;
		}
		send(r.ex, 200, "application/json; charset=utf-8", Sign.json(m).getBytes(StandardCharsets.UTF_8));
	}

	private Map<String, Object> fbUser(String id) {
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("url", base + "/graph/" + id + "/picture");
		Map<String, Object> picture = new LinkedHashMap<String, Object>();
		picture.put("data", data);
		u.put("id", id);
		u.put("name", "Facebook User " + id);
		u.put("picture", picture);
		return u;
	}

	private void graphError(Req r, String message) throws IOException {
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("message", message);
		e.put("type", "OAuthException");
		e.put("code", 2500);
		send(r.ex, 400, "application/json; charset=utf-8", Sign.json(java.util.Collections.singletonMap("error", e)).getBytes(StandardCharsets.UTF_8));
	}

	private static String b64(String s) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String unb64(String s) {
		try {
			return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/**
	 * Google userinfo for the token of the Google auth stand-in ("ya29." + base64url(account) +
	 * "." + random): the account's email and its id (the decimal of the email's MD5, 21 digits
	 * at most, as GoogleAuthUtil.getAccountId makes it). Anything else is 401.
	 */
	private void userInfo(Req r) throws IOException {
		String token = r.bearer();
		String[] parts = token == null ? new String[0] : token.split("\\.");
		String email = parts.length == 3 && parts[0].equals("ya29") ? unb64(parts[1]) : "";
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		if (email.isEmpty()) {
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			e.put("code", 401);
			e.put("message", "Invalid Credentials");
			e.put("status", "UNAUTHENTICATED");
			m.put("error", e);
			send(r.ex, 401, "application/json; charset=utf-8", Sign.json(m).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String id;
		try {
			id = new BigInteger(1, MessageDigest.getInstance("MD5").digest(email.getBytes(StandardCharsets.UTF_8))).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		String name = email.indexOf('@') > 0 ? email.substring(0, email.indexOf('@')) : email;
		// The id is derived from the email string rather than taken from Google's account records,
		// and verified_email is true for every address, where Google reports the account's actual
		// state.
		m.put("id", id.length() > 21 ? id.substring(0, 21) : id);
		m.put("email", email);
		m.put("verified_email", true);
		m.put("name", name);
		m.put("given_name", name);
		send(r.ex, 200, "application/json; charset=utf-8", Sign.json(m).getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ replies

	private Map<String, Object> sign(Map<String, Object> m) {
		Map<String, String> fields = new HashMap<String, String>();
		for (Map.Entry<String, Object> e : m.entrySet()) {
			Object v = e.getValue();
			fields.put(e.getKey(), v instanceof String ? (String) v : Sign.json(v));
		}
		m.put("app_secret", Sign.appSecret(fields, 1, cooperKey));
		return m;
	}

	/** A platform reply: its time, then app_secret signed as RequestHandle checks it (mode 1). */
	private void reply(Req r, Map<String, Object> m) throws IOException {
		if (!m.containsKey("time")) {
			m.put("time", now());
		}
		send(r.ex, 200, "application/json; charset=utf-8", Sign.json(sign(m)).getBytes(StandardCharsets.UTF_8));
	}

	private void html(Req r, int status, String title, String body) throws IOException {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>"
				+ (body.startsWith("<body") ? body : "<body>" + body) + "</body></html>";
		send(r.ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return Sign.hex(b);
	}
}
