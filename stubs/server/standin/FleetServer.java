/*
 * Stand-in for the fleet server that RemoteServices and SplashScreen call, which can't be had
 * here. It keeps a fleet in memory, seeded from stubs/fleet.json, and answers from that state and
 * the request. Start: java -cp <test class path> standin.FleetServer <fleet.json> <server.p12>
 * (HTTPS on 127.0.0.1:443; the key store password is "changeit").
 * /standin/state shows the state and /standin/reset reloads the data file, taking top-level
 * overrides from a posted JSON object; both exist for the tests only.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FleetServer {

	private static final Gson gson = new Gson();
	private static String dataFile;
	private static JsonObject state;

	public static void main(String[] args) throws Exception {
		dataFile = args[0];
		reset(null);

		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.createContext("/", FleetServer::handle);
		server.start();
		System.out.println("Fleet server stand-in listening on 127.0.0.1:443");
	}

	private static synchronized void reset(JsonObject overrides) throws Exception {
		state = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
		state.add("devices", new JsonObject());
		state.add("mails", new JsonArray());
		state.add("logs", new JsonArray());
		if (overrides != null) {
			for (Map.Entry<String, JsonElement> e : overrides.entrySet()) state.add(e.getKey(), e.getValue());
		}
	}

	private static void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer;
			synchronized (FleetServer.class) {
				answer = answer(path, exchange.getRequestURI().getRawQuery(), body);
			}
			send(exchange, answer == null ? 404 : 200, answer == null ? "not found" : answer);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(exchange, 500, String.valueOf(e));
			} catch (Exception ignored) {
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(bytes);
			}
			bytes = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String answer(String path, String rawQuery, String body) throws Exception {
		Map<String, String> query = parseQuery(rawQuery);
		switch (path) {
		case "/standin/state":
			return gson.toJson(state);
		case "/standin/reset":
			reset(body.isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject());
			return "ok";
		case "/flottainfo/android.vercode":
			return state.get("vercode").getAsString();
		case "/flottainfo/log.php":
			return log(JsonParser.parseString(body).getAsJsonObject());
		case "/flottainfo/mail.php":
			return mail(JsonParser.parseString(body).getAsJsonObject());
		case "/flottainfo/register_device.php": {
			JsonObject p = JsonParser.parseString(body).getAsJsonObject();
			device(p).addProperty("reg_id", p.get("reg_id").getAsString());
			return ok(true);
		}
		case "/flottainfo/update_vehicle.php": {
			JsonObject p = JsonParser.parseString(body).getAsJsonObject();
			JsonObject alarms = device(p).getAsJsonObject("alarms");
			alarms.addProperty(p.get("imei").getAsString(), "true".equals(p.get("alarm_enabled").getAsString()));
			return ok(true);
		}
		case "/flottainfo/remove_vehicle.php": {
			JsonObject p = JsonParser.parseString(body).getAsJsonObject();
			device(p).getAsJsonObject("alarms").remove(p.get("imei").getAsString());
			return ok(true);
		}
		case "/flottainfo/relay_android.php": {
			String op = query.get("op");
			int q = op.indexOf('?');
			String name = q < 0 ? op : op.substring(0, q);
			return relay(name, parseQuery(q < 0 ? null : op.substring(q + 1)), body);
		}
		default:
			return null;
		}
	}

	private static String relay(String name, Map<String, String> p, String body) {
		switch (name) {
		case "get_disabled_vehicles.php":
			return ok(flagged(body, "disabled"));
		case "get_vehicle_pinpoint.php":
			return ok(flagged(body, "pinpoint"));
		case "get_vehicle_szerviz.php":
			return ok(flagged(body, "szerviz"));
		case "check_alert.php":
			return ok(alerts(body));
		default:
			break;
		}
		JsonObject vehicle = find(p.get("imei"), p.get("pass"));
		switch (name) {
		case "cancel_alert.php": {
			vehicle = find(p.get("imei"), null);
			if (vehicle == null) return error("not_found");
			JsonArray alerts = vehicle.getAsJsonArray("alerts");
			int removed = 0;
			for (int i = alerts.size() - 1; i >= 0; i--) {
				JsonObject a = alerts.get(i).getAsJsonObject();
				if (a.get("id").getAsString().equals(p.get("id")) && a.get("datum").getAsString().equals(p.get("datum"))) {
					alerts.remove(i);
					removed++;
				}
			}
			return ok(removed);
		}
		}
		if (vehicle == null) return error("not_found");
		switch (name) {
		case "popup.php":
			return ok(vehicle.get("popup"));
		case "get_vehicle_info.php": {
			JsonObject v = new JsonObject();
			for (String key : new String[] { "id", "imei", "rsz", "nev", "telszam" }) v.add(key, vehicle.get(key));
			v.add("terulet", vehicle.get("pass"));
			return ok(v);
		}
		case "get_vehicle_positions.php": {
			int limit = Integer.parseInt(p.get("limit"));
			JsonArray positions = vehicle.getAsJsonArray("positions");
			JsonArray result = new JsonArray();
			for (int i = 0; i < positions.size() && i < limit; i++) result.add(withRsz(positions.get(i), vehicle.get("rsz").getAsString()));
			return ok(result);
		}
		case "set_vehicle_disabled.php":
			vehicle.addProperty("disabled", Boolean.parseBoolean(p.get("tiltas")));
			return ok(true);
		case "set_vehicle_pinpoint.php":
			vehicle.addProperty("pinpoint", Boolean.parseBoolean(p.get("pinpoint")));
			return ok(true);
		case "set_vehicle_szerviz.php":
			vehicle.addProperty("szerviz", Boolean.parseBoolean(p.get("szerviz")));
			return ok(true);
		default:
			return error("unknown_op");
		}
	}

	/** The ids of the posted vehicles whose flag is set. */
	private static JsonArray flagged(String body, String flag) {
		JsonArray result = new JsonArray();
		for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
			JsonObject posted = e.getAsJsonObject();
			JsonObject vehicle = find(string(posted, "imei"), string(posted, "terulet"));
			if (vehicle != null && vehicle.get(flag).getAsBoolean()) result.add(posted.get("id"));
		}
		return result;
	}

	/** Alerts newer than each posted vehicle's lastAlertId; rsz carries the vehicle's imei. */
	private static JsonArray alerts(String body) {
		JsonArray result = new JsonArray();
		for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
			JsonObject posted = e.getAsJsonObject();
			JsonObject vehicle = find(string(posted, "imei"), string(posted, "terulet"));
			if (vehicle == null) continue;
			int lastId = posted.has("lastAlertId") && !posted.get("lastAlertId").isJsonNull() ? posted.get("lastAlertId").getAsInt() : Integer.MIN_VALUE;
			for (JsonElement a : vehicle.getAsJsonArray("alerts")) {
				if (a.getAsJsonObject().get("id").getAsInt() > lastId) result.add(withRsz(a, vehicle.get("imei").getAsString()));
			}
		}
		return result;
	}

	private static String log(JsonObject p) {
		state.getAsJsonArray("logs").add(p);
		JsonObject banned = state.getAsJsonObject("banned");
		if (p.has("device") && banned.getAsJsonArray("devices").contains(p.get("device"))
				|| p.has("model") && banned.getAsJsonArray("models").contains(p.get("model"))) {
			return "banned";
		}
		return "logged";
	}

	private static String mail(JsonObject p) {
		String dest = string(p, "dest");
		if (!"true".equals(string(p, "send")) || dest == null || dest.trim().isEmpty()) return "<error>";
		state.getAsJsonArray("mails").add(p);
		return "<ok>";
	}

	private static JsonObject device(JsonObject p) {
		JsonObject devices = state.getAsJsonObject("devices");
		String id = p.get("device_id").getAsString();
		if (!devices.has(id)) {
			JsonObject device = new JsonObject();
			device.add("alarms", new JsonObject());
			devices.add(id, device);
		}
		return devices.getAsJsonObject(id);
	}

	/** The vehicle with this imei and, unless pass is null, this password. */
	private static JsonObject find(String imei, String pass) {
		for (JsonElement e : state.getAsJsonArray("vehicles")) {
			JsonObject v = e.getAsJsonObject();
			if (v.get("imei").getAsString().equals(imei) && (pass == null || v.get("pass").getAsString().equals(pass))) return v;
		}
		return null;
	}

	private static JsonElement withRsz(JsonElement position, String rsz) {
		JsonObject copy = position.getAsJsonObject().deepCopy();
		copy.addProperty("rsz", rsz);
		return copy;
	}

	private static String string(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static String ok(Object value) {
		return "<<!ok!>> " + gson.toJson(value);
	}

	private static String error(String code) {
		return "<<!er!>> " + code;
	}

	private static Map<String, String> parseQuery(String rawQuery) throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		if (rawQuery == null) return result;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return result;
	}
}
