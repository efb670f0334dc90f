/*
 * A stand-in for the referral server, which can't be had here: it records the installs that
 * RocketReferralReceiver posts to /Rocket/install, one per client id, and counts them per referrer.
 * Start it with: java stubs/ReferralServer.java (it listens on 127.0.0.1:8080; stubs/hosts points
 * referral-server.example at this machine).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReferralServer
{
	private static final Map<String, String> referrerOfClient = new HashMap<>();
	private static final Map<String, Integer> installsOfReferrer = new HashMap<>();

	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", ReferralServer::handle);
		server.start();
		System.out.println("Referral server stand-in listening on http://127.0.0.1:8080/Rocket/install");
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String clientId = field(body, "client_id");
		String referrer = field(body, "referrer");
		int status = !exchange.getRequestURI().getPath().equals("/Rocket/install") ? 404
			: !exchange.getRequestMethod().equals("POST") ? 405 : clientId == null || referrer == null ? 400 : 200;
		String answer = "{\"error\":" + status + "}";
		if (status == 200)
		{
			if (referrerOfClient.putIfAbsent(clientId, referrer) == null)
			{
				installsOfReferrer.merge(referrer, 1, Integer::sum);
				System.out.println("install: client " + clientId + ", referrer " + referrer);
			}
			referrer = referrerOfClient.get(clientId);
			answer = "{\"client_id\":" + quote(clientId) + ",\"referrer\":" + quote(referrer) + ",\"installs\":" + installsOfReferrer.get(referrer) + "}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The string value of a JSON field, unescaped; null when the body has none. */
	private static String field(String json, String name)
	{
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
