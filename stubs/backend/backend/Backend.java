/*
 * Stand-in for the app's backend server (none can be had here): the endpoints under /car/ that the
 * app requests, answered from the plain data file beside this one (data.txt, pictures in images/,
 * served for GET as static files are).
 * The web pages that the app shows in its web views are the real backend's and are not served here.
 * Tests start it in-process; main() runs it on its own, on 127.0.0.1:18080.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class Backend {

	public static final int PORT = 18080;
	/** Wares within this distance of the user count as near. */
	static final double NEAR_KM = 10;
	static final Path DIR = Paths.get("stubs", "backend", "backend");

	static class User {
		int id, mylogin, usable, yest, status;
		String phone, password;
	}

	static class Ware {
		int id, coins, cash, high, stock;
		String kind, name, describe, pic;
		double lat, lng;
	}

	public String versionName;
	String versionUrl;
	final List<User> users = new CopyOnWriteArrayList<User>();
	public final List<String[]> ads = new ArrayList<String[]>();
	final List<Ware> wares = new ArrayList<Ware>();
	/** Session cookie value to user id. */
	public final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	public final Set<String> clientIds = new CopyOnWriteArraySet<String>();
	private HttpServer server;

	public Backend() throws IOException {
		for (String line : Files.readAllLines(DIR.resolve("data.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("version")) {
				versionName = f[1];
				versionUrl = f[2];
			} else if (f[0].equals("user")) {
				User u = new User();
				u.id = Integer.parseInt(f[1]);
				u.phone = f[2];
				u.password = f[3];
				u.mylogin = Integer.parseInt(f[4]);
				u.usable = Integer.parseInt(f[5]);
				u.yest = Integer.parseInt(f[6]);
				u.status = Integer.parseInt(f[7]);
				users.add(u);
			} else if (f[0].equals("ad")) {
				ads.add(new String[] { f[1], f[2] });
			} else if (f[0].equals("ware")) {
				Ware w = new Ware();
				w.id = Integer.parseInt(f[1]);
				w.kind = f[2];
				w.name = f[3];
				w.describe = f[4];
				w.coins = Integer.parseInt(f[5]);
				w.cash = Integer.parseInt(f[6]);
				w.high = Integer.parseInt(f[7]);
				w.pic = f[8].equals("-") ? null : f[8];
				w.stock = Integer.parseInt(f[9]);
				w.lat = Double.parseDouble(f[10]);
				w.lng = Double.parseDouble(f[11]);
				wares.add(w);
			}
		}
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/car/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		new Backend().start();
		System.out.println("backend stand-in on http://127.0.0.1:" + PORT);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			if (path.startsWith("/car/ueditor/jsp/upload/image/")) {
				Path file = DIR.resolve("images").resolve(Paths.get(path).getFileName().toString());
				if (!ex.getRequestMethod().equals("GET")) {
					send(ex, 405, "text/plain", new byte[0]);
				} else if (Files.isRegularFile(file)) {
					send(ex, 200, "image/png", Files.readAllBytes(file));
				} else {
					send(ex, 404, "text/plain", new byte[0]);
				}
				return;
			}
			String json;
			switch (path) {
			case "/car/weiand/login.action":
				json = login(ex, p.get("user_name"), p.get("pwd"));
				break;
			case "/car/weiand/add.action":
				json = "{\"result\":" + register(p.get("phone_num"), p.get("pwd")) + "}";
				break;
			case "/car/android/logOut.action":
				sessions.values().removeIf(id -> String.valueOf(id).equals(p.get("user_id")));
				json = "{\"result\":true}";
				break;
			case "/car/version.action":
				String url = versionUrl.startsWith("/") ? "http://" + ex.getRequestHeaders().getFirst("Host") + versionUrl : versionUrl;
				json = "{\"versionname\":" + q(versionName) + ",\"url\":" + q(url) + "}";
				break;
			case "/car/weiand/roolShow.action":
				List<String> items = new ArrayList<String>();
				for (String[] ad : ads) {
					items.add("{\"ad_id\":" + ad[0] + ",\"ad_name\":" + q(ad[1]) + "}");
				}
				json = "{\"roolshow\":[" + String.join(",", items) + "]}";
				break;
			case "/car/weiand/near.action":
				json = near(Double.parseDouble(p.get("userlati")), Double.parseDouble(p.get("userlong")));
				break;
			case "/car/weiand/me.action":
				User u = user(p.get("user_id"));
				json = u == null ? "{\"mylogin\":0,\"usable\":0,\"yest\":0,\"status\":0}"
						: "{\"mylogin\":" + u.mylogin + ",\"usable\":" + u.usable + ",\"yest\":" + u.yest + ",\"status\":" + u.status + "}";
				break;
			case "/car/weiand/freeGift.action":
				json = shop("free", user(p.get("user_id")));
				break;
			case "/car/weiand/moneyShop.action":
				json = shop("cash", null);
				break;
			case "/car/share/share1.action":
				json = share(ex, p.get("id"));
				break;
			case "/car/push/insertcheck.action":
				clientIds.add(p.get("clientid"));
				System.out.println("backend stand-in: recorded client id " + p.get("clientid"));
				json = "{\"result\":true}";
				break;
			default:
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String login(HttpExchange ex, String phone, String password) {
		for (User u : users) {
			if (u.phone.equals(phone)) {
				if (!u.password.equals(password)) {
					return "{\"id\":0,\"reply\":2}";
				}
				String session = UUID.randomUUID().toString().replace("-", "");
				sessions.put(session, u.id);
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
				return "{\"id\":" + u.id + ",\"reply\":3}";
			}
		}
		return "{\"id\":0,\"reply\":1}";
	}

	private synchronized boolean register(String phone, String password) {
		if (phone == null || password == null || phone.isEmpty()) {
			return false;
		}
		int next = 1;
		for (User u : users) {
			if (u.phone.equals(phone)) {
				return false;
			}
			next = Math.max(next, u.id + 1);
		}
		User u = new User();
		u.id = next;
		u.phone = phone;
		u.password = password;
		users.add(u);
		return true;
	}

	private User user(String id) {
		for (User u : users) {
			if (String.valueOf(u.id).equals(id)) {
				return u;
			}
		}
		return null;
	}

	private String near(double lat, double lng) {
		List<Ware> near = new ArrayList<Ware>();
		for (Ware w : wares) {
			if (km(lat, lng, w.lat, w.lng) <= NEAR_KM) {
				near.add(w);
			}
		}
		near.sort(Comparator.comparingDouble(w -> km(lat, lng, w.lat, w.lng)));
		List<String> items = new ArrayList<String>();
		for (Ware w : near) {
			items.add("{\"id\":" + w.id + ",\"wares_name\":" + q(w.name) + ",\"wares_coins\":" + w.coins
					+ ",\"wares_high\":" + w.high + ",\"wares_pic\":" + q(w.pic) + "}");
		}
		return "{\"wares\":[" + String.join(",", items) + "]}";
	}

	private String shop(String kind, User user) {
		List<String> items = new ArrayList<String>();
		for (Ware w : wares) {
			if (w.kind.equals(kind)) {
				String prices = kind.equals("free")
						? "\"wares_exchange\":" + (user == null ? 0 : user.mylogin) + ",\"wares_coins\":" + w.coins
						: "\"wares_xj\":" + w.coins + ",\"wares_money\":" + w.cash;
				items.add("{\"id\":" + w.id + "," + prices + ",\"wares_high\":" + w.high + ",\"wares_pic\":" + q(w.pic)
						+ ",\"wares_name\":" + q(w.name) + ",\"wares_describe\":" + q(w.describe) + ",\"bool\":" + (w.stock > 0) + "}");
			}
		}
		return "{\"wares\":[" + String.join(",", items) + "]}";
	}

	private String share(HttpExchange ex, String id) {
		for (Ware w : wares) {
			if (String.valueOf(w.id).equals(id)) {
				String link = "http://" + ex.getRequestHeaders().getFirst("Host") + "/car/android/getOne.action?wares_id=" + w.id;
				return "{\"link\":" + q(link) + ",\"image\":" + q(w.pic) + ",\"description\":" + q(w.describe) + "}";
			}
		}
		throw new IllegalArgumentException("no ware " + id);
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String q(String s) {
		if (s == null) {
			return "null";
		}
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
