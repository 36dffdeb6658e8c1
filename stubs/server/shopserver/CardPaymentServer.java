/*
 * Stand-in for the card-payment server (a billing host) that the card-payment library
 * com.op.android sends its requests to. Tests start it in-process on 127.0.0.1; start() points
 * the library at it through the system property op.payment.url.
 *
 * It refuses every request (status=FAILD, error=AUTHORIZATION_REFUSED) unless a test calls
 * setPaying(true) itself; then it answers status=OK. With setThreeDSecure(true) a card payment
 * first answers WEB_3D with a 3-D Secure page whose link opens /3ds-complete, which answers as
 * above. reset() restores the defaults. Requests: POST /order, form-encoded; answers are
 * form-encoded too.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class CardPaymentServer {
	public static final String URL_PROPERTY = "op.payment.url";

	private static HttpsServer server;
	private static volatile boolean paying;
	private static volatile boolean threeDSecure;
	private static volatile Map<String, String> lastRequest;
	private static final Map<String, Map<String, String>> pending3D = new ConcurrentHashMap<>();
	private static final AtomicLong payIds = new AtomicLong(3000001);

	private CardPaymentServer() {
	}

	/**
	 * Starts the server once and sets op.payment.url to its base URL, which it returns.
	 */
	public static synchronized String start() throws IOException {
		if (server == null) {
			server = ShopServer.createHttpsServer();
			server.createContext("/order", CardPaymentServer::order);
			server.createContext("/3ds-complete", CardPaymentServer::complete3D);
			server.start();
		}
		String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty(URL_PROPERTY, url);
		return url;
	}

	/** Only a test's own call may make the stand-in pay. */
	public static void setPaying(boolean pay) {
		paying = pay;
	}

	public static void setThreeDSecure(boolean on) {
		threeDSecure = on;
	}

	/** Refusing, no 3-D Secure, no last request. */
	public static void reset() {
		paying = false;
		threeDSecure = false;
		lastRequest = null;
		pending3D.clear();
	}

	/** The fields of the last POST /order, or null. */
	public static Map<String, String> lastRequest() {
		return lastRequest;
	}

	private static void order(HttpExchange exchange) throws IOException {
		Map<String, String> fields = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.US_ASCII));
		lastRequest = fields;
		String payId = String.valueOf(payIds.getAndIncrement());
		String brand = fields.getOrDefault("brand", "");
		if (threeDSecure && !brand.startsWith("DIRECTDEBITS") && !"NewAlias".equals(fields.get("operation"))) {
			pending3D.put(payId, fields);
			String base = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
			String page = "<html><body><h1>3-D Secure</h1><p>Zahlung " + payId + " bestätigen</p>"
					+ "<a id=\"confirm\" href=\"" + base + "3ds-complete?payId=" + payId + "\">Bestätigen</a></body></html>";
			Map<String, String> answer = new LinkedHashMap<>();
			answer.put("status", "WEB_3D");
			answer.put("payId", payId);
			answer.put("operation", fields.get("operation"));
			answer.put("html", Base64.getEncoder().encodeToString(page.getBytes(StandardCharsets.UTF_8)));
			send(exchange, 200, answer);
		} else {
			send(exchange, 200, decide(fields, payId));
		}
	}

	private static void complete3D(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String payId = parse(query == null ? "" : query).get("payId");
		Map<String, String> fields = (payId == null) ? null : pending3D.remove(payId);
		if (fields == null) {
			send(exchange, 404, new LinkedHashMap<>());
		} else {
			send(exchange, 200, decide(fields, payId));
		}
	}

	private static Map<String, String> decide(Map<String, String> fields, String payId) {
		Map<String, String> answer = new LinkedHashMap<>();
		answer.put("status", paying ? "OK" : "FAILD");
		if (!paying) {
			answer.put("error", "AUTHORIZATION_REFUSED");
		}
		answer.put("payId", payId);
		answer.put("operation", fields.get("operation"));
		// The brand in words ("MASTER CARD"), which the form encoding sends as "MASTER+CARD".
		answer.put("brand", fields.getOrDefault("brand", "").replace('_', ' '));
		if (paying) {
			answer.put("cardHolder", fields.get("cardHolder"));
			answer.put("expiryDate", fields.get("expiryDate"));
		}
		return answer;
	}

	private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
		Map<String, String> out = new LinkedHashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return out;
	}

	private static void send(HttpExchange exchange, int code, Map<String, String> answer) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : answer.entrySet()) {
			if (e.getValue() != null) {
				body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
