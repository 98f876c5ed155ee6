/*
 * Stand-in for the app's CMS (a Tastypie-style REST API under /api/v1/), which can't be had here.
 * It answers, on this machine, the four calls that the app makes: sign up, sign in, the beacons of a
 * major and minor, and the location put on a beacon. Its users are those that sign up (or that
 * addUser adds); its beacons are read from a JSON file such as stubs/standin/beacons.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmsServer {

	private final HttpServer mServer;
	private final JSONArray mBeacons;
	private final Map<String, String[]> mUsers = new HashMap<String, String[]>(); // login: password, apikey

	/**
	 * Starts the CMS on 127.0.0.1 at the port (0: any free one) with the beacons of the file.
	 */
	public CmsServer(int port, File beacons) throws IOException, JSONException {
		mBeacons = new JSONArray(new String(Files.readAllBytes(beacons.toPath()), StandardCharsets.UTF_8));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/api/v1/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		mServer.start();
	}

	/** @return the address to give the app's "Server" setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Stores the user and gives the new API key. */
	public synchronized String addUser(String login, String password) {
		String apikey = UUID.randomUUID().toString().replace("-", "");
		mUsers.put(login, new String[] { password, apikey });
		return apikey;
	}

	/** @return whether the Authorization value is "ApiKey login:apikey" of a user. */
	public synchronized boolean authorized(String authorization) {
		if (authorization == null || !authorization.startsWith("ApiKey ")) {
			return false;
		}
		String[] login = authorization.substring("ApiKey ".length()).split(":", 2);
		String[] user = mUsers.get(login[0]);
		return login.length == 2 && user != null && user[1].equals(login[1]);
	}

	/** @return the beacon with this id, with the location put on it, or null. */
	public synchronized JSONObject beacon(int id) {
		for (int i = 0; i < mBeacons.length(); i++) {
			if (mBeacons.optJSONObject(i).optInt("id") == id) {
				return mBeacons.optJSONObject(i);
			}
		}
		return null;
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		int status = 404;
		JSONObject body = null;
		try {
			if (method.equals("POST") && path.equals("/api/v1/UserSignUpResource/")) {
				JSONObject user = new JSONObject(read(exchange));
				String login = user.getString("username");
				status = 400;
				if (!mUsers.containsKey(login)) {
					body = new JSONObject().put("apikey", addUser(login, user.getString("password")));
					status = 201;
				}
			} else if (method.equals("GET") && path.equals("/api/v1/UserSignInResource/")) {
				String[] login = new String[0];
				if (authorization != null && authorization.startsWith("Basic ")) {
					login = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())),
							StandardCharsets.UTF_8).split(":", 2);
				}
				String[] user = login.length == 2 ? mUsers.get(login[0]) : null;
				status = 401;
				if (user != null && user[0].equals(login[1])) {
					body = new JSONObject().put("objects",
							new JSONArray().put(new JSONObject().put("apikey", user[1])));
					status = 200;
				}
			} else if (method.equals("GET") && path.equals("/api/v1/BeaconResource/")) {
				status = 401;
				if (authorized(authorization)) {
					Map<String, String> query = query(exchange.getRequestURI().getQuery());
					JSONArray objects = new JSONArray();
					for (int i = 0; i < mBeacons.length(); i++) {
						JSONObject beacon = mBeacons.getJSONObject(i);
						if (String.valueOf(beacon.getInt("major")).equals(query.get("major"))
								&& String.valueOf(beacon.getInt("minor")).equals(query.get("minor"))) {
							objects.put(new JSONObject().put("id", beacon.getInt("id"))
									.put("major", beacon.getInt("major")).put("minor", beacon.getInt("minor"))
									.put("link", beacon.getString("link")).put("msg", beacon.getString("msg")));
						}
					}
					body = new JSONObject().put("objects", objects);
					status = 200;
				}
			} else if (method.equals("PUT") && path.matches("/api/v1/BeaconResource/\\d+/")) {
				JSONObject beacon = beacon(Integer.parseInt(path.split("/")[4]));
				if (beacon != null) {
					JSONObject location = new JSONObject(read(exchange));
					beacon.put("longitude", location.getDouble("longitude"));
					beacon.put("latitude", location.getDouble("latitude"));
					status = 204;
				}
			}
		} catch (JSONException e) {
			status = 400;
		}
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
		exchange.close();
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String query) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] value = pair.split("=", 2);
			values.put(value[0], value.length == 2 ? value[1] : "");
		}
		return values;
	}
}
