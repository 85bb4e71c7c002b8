// Stand-in for the app's servers, run on this machine: the freebies API (/wp-api/list.v2.php) and its
// images (/images/<post_name>.png) on http://www.freebies.example and http://freebies.example, and the mail
// API (POST /v2/mail.example/messages) on https://api.mailgun.net. Every answer is computed from the request
// and from freebies.json beside this file. It listens on 127.0.0.2, ports 80 and 443; a hosts file given to
// the JVM (-Djdk.net.hosts.file) points those names there, so the app's URLs stay as they are.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FreebiesServer {
	private static final String HOST = "127.0.0.2";
	/** A search answers at most this many freebies a page, however many are asked for. */
	private static final int SEARCH_PAGE = 10;
	private static final Gson GSON = new Gson();
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in server");
		t.setDaemon(true);
		return t;
	});
	private static HttpServer http;
	private static HttpsServer https;
	private static List<Map<String, Object>> categories;
	private static List<Map<String, Object>> freebies;
	/** The messages the mail API has queued, each the map of its form fields. */
	public static final List<Map<String, String>> mails = new CopyOnWriteArrayList<>();

	/** Starts what is not running yet. */
	public static synchronized void start() throws Exception {
		if (freebies == null) {
			try (InputStream in = FreebiesServer.class.getResourceAsStream("freebies.json")) {
				Map<String, List<Map<String, Object>>> data = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
						new TypeToken<Map<String, Object>>() {}.getType());
				categories = data.get("categories");
				freebies = data.get("freebies");
			}
		}
		if (https == null) {
			https = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/v2/mail.example/messages", FreebiesServer::mail);
			https.setExecutor(EXECUTOR);
			https.start();
		}
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
			http.createContext("/wp-api/list.v2.php", FreebiesServer::api);
			http.createContext("/images/", FreebiesServer::image);
			http.setExecutor(EXECUTOR);
			http.start();
		}
	}

	/** Stops the freebies API and its images, so that calls to them fail until the next start. */
	public static synchronized void stop() {
		if (http != null)
			http.stop(0);
		http = null;
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("stubs.keystore.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		// Sets SunJSSE up now, before Robolectric puts Conscrypt first among the providers.
		context.createSSLEngine();
		return context;
	}

	private static void api(HttpExchange ex) {
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		Map<String, Object> answer = new LinkedHashMap<>();
		synchronized (FreebiesServer.class) {
			if ("category".equals(q.get("type"))) {
				int i = 0;
				for (Map<String, Object> category : categories) {
					Map<String, Object> c = new LinkedHashMap<>(category);
					c.put("count", String.valueOf(freebies.stream().filter(f -> f.get("post_category").equals(category.get("name"))).count()));
					answer.put(String.valueOf(i++), c);
				}
			} else if ("vote".equals(q.get("type"))) {
				Map<String, Object> f = freebie(q.get("id"));
				if (f == null) {
					answer.put("status", "error");
				} else {
					f.put("rating", String.valueOf(rating(f) + Integer.parseInt(q.get("value"))));
					answer.put("status", "ok");
					answer.put("rating", f.get("rating"));
				}
			} else if (q.containsKey("post_id")) {
				Map<String, Object> f = freebie(q.get("post_id"));
				answer.put(f == null ? "status" : "0", f == null ? "error" : f);
			} else if ("article".equals(q.get("type"))) {
				articles(q, answer);
			} else {
				answer.put("status", "error");
			}
			send(ex, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A page of the freebies that match the filter, query or position, in the order asked for. */
	private static void articles(Map<String, String> q, Map<String, Object> answer) {
		List<Map<String, Object>> list = new ArrayList<>(freebies);
		String filter = q.get("filter");
		if (filter != null) {
			// A category is named by its term_id or by its name.
			Object name = null;
			for (Map<String, Object> c : categories)
				if (filter.equals(c.get("term_id")) || filter.equals(c.get("name")))
					name = c.get("name");
			final Object category = name;
			list.removeIf(f -> !f.get("post_category").equals(category));
		}
		if (q.containsKey("query")) {
			String word = q.get("query").toLowerCase();
			list.removeIf(f -> !f.get("post_title").toString().toLowerCase().contains(word));
		}
		if (q.containsKey("lat") && q.containsKey("lng")) {
			double lat = Double.parseDouble(q.get("lat"));
			double lng = Double.parseDouble(q.get("lng"));
			list.removeIf(f -> !f.containsKey("nearby_stores"));
			list.sort(Comparator.comparingDouble(f -> nearestStore(f, lat, lng)));
		}
		String sort = q.get("sort");
		if ("1".equals(q.get("latest")) || "date".equals(sort))
			list.sort(Comparator.comparing((Map<String, Object> f) -> f.get("post_time").toString()).reversed());
		if (q.containsKey("popular") || "rating".equals(sort))
			list.sort(Comparator.comparingInt((Map<String, Object> f) -> rating(f)).reversed());
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : list.size();
		if (q.containsKey("query"))
			limit = Math.min(limit, SEARCH_PAGE);
		int from = (q.containsKey("page") ? Integer.parseInt(q.get("page")) : 0) * limit;
		for (int i = from; i < list.size() && i < from + limit; i++)
			answer.put(String.valueOf(i - from), list.get(i));
		answer.put("next", from + limit < list.size() ? "yes" : "no");
	}

	/** Distance in degrees, scaled for longitude, to the freebie's nearest store. */
	private static double nearestStore(Map<String, Object> f, double lat, double lng) {
		double best = Double.MAX_VALUE;
		for (Object o : (List<?>) f.get("nearby_stores")) {
			String coords = ((Map<?, ?>) o).get("store_coords").toString().replaceAll("[()]", "");
			double dLat = Double.parseDouble(coords.split(",")[0]) - lat;
			double dLng = (Double.parseDouble(coords.split(",")[1]) - lng) * Math.cos(Math.toRadians(lat));
			best = Math.min(best, Math.sqrt(dLat * dLat + dLng * dLng));
		}
		return best;
	}

	private static Map<String, Object> freebie(String postId) {
		for (Map<String, Object> f : freebies)
			if (f.get("post_id").equals(postId))
				return f;
		return null;
	}

	private static int rating(Map<String, Object> f) {
		return Integer.parseInt(f.get("rating").toString());
	}

	/** A plain image in a colour of its own for each freebie's featured_image. */
	private static void image(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		Map<String, Object> found = null;
		synchronized (FreebiesServer.class) {
			for (Map<String, Object> f : freebies)
				if (f.get("featured_image").toString().endsWith(path))
					found = f;
		}
		if (found == null) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((found.get("post_name").hashCode() & 0xffff) / 65536f, 0.45f, 0.9f);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		send(ex, 200, "image/png", png.toByteArray());
	}

	/** Queues a message sent with Basic auth as user "api", with at least "to" and "text". */
	private static void mail(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		boolean authorised;
		try {
			authorised = auth != null && auth.startsWith("Basic ")
					&& new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).startsWith("api:");
		} catch (IllegalArgumentException e) {
			authorised = false;
		}
		Map<String, String> form;
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			form = parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Map<String, String> answer = new LinkedHashMap<>();
		int status = 200;
		if (!authorised || !"POST".equals(ex.getRequestMethod())) {
			status = 401;
			answer.put("message", "Forbidden");
		} else if (!form.containsKey("to") || !form.containsKey("text")) {
			status = 400;
			answer.put("message", "'to' and 'text' parameters are required");
		} else {
			mails.add(form);
			answer.put("id", "<" + mails.size() + "@mail.example>");
			answer.put("message", "Queued. Thank you.");
		}
		send(ex, status, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	/** A query string or form body; a name without a value maps to "". */
	private static Map<String, String> parse(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return map;
		try {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) {
		try (OutputStream out = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length);
			out.write(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
