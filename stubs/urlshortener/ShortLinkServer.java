/*
 * Stand-in for the URL-shortening web service that UrlShortener posts to: that service is gone,
 * so this small server on this machine does its work. POST {"longUrl": ...} stores the link and
 * answers {"id": <short link>}; GET of a short link redirects back to the stored long link.
 * Point the app at it with -Dhereiam.shortener.url=http://127.0.0.1:PORT/urlshortener/v1/url.
 * Run alone: java urlshortener.ShortLinkServer PORT
 */
package urlshortener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ShortLinkServer {

	private static final Pattern LONG_URL = Pattern.compile("\"longUrl\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final HttpServer server;
	private final List<String> links = new ArrayList<String>();

	/** Starts the service on 127.0.0.1 at the given port; 0 takes a free one. */
	public ShortLinkServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String base = "http://127.0.0.1:" + getPort() + "/";
		if ("POST".equals(exchange.getRequestMethod())) {
			Matcher m = LONG_URL.matcher(read(exchange.getRequestBody()));
			if (!m.find()) {
				answer(exchange, 400, "{\"error\": \"longUrl missing\"}");
				return;
			}
			String longUrl = m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
			int code;
			synchronized (links) {
				links.add(longUrl);
				code = links.size() - 1;
			}
			answer(exchange, 200, "{\"kind\": \"urlshortener#url\", \"id\": \"" + base + Integer.toString(code, 36)
					+ "\", \"longUrl\": \"" + m.group(1) + "\"}");
			return;
		}
		String longUrl = null;
		try {
			int code = Integer.parseInt(exchange.getRequestURI().getPath().substring(1), 36);
			synchronized (links) {
				longUrl = links.get(code);
			}
		} catch (RuntimeException e) {
			// Not a stored link.
		}
		if (longUrl == null) {
			answer(exchange, 404, "{\"error\": \"not found\"}");
		} else {
			exchange.getResponseHeaders().set("Location", longUrl);
			exchange.sendResponseHeaders(301, -1);
			exchange.close();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		ShortLinkServer s = new ShortLinkServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Short-link service on http://127.0.0.1:" + s.getPort() + "/urlshortener/v1/url");
	}
}
