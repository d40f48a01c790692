/*
 * STAND-IN, not the real servers: a small local replacement for the two outside servers that
 * PAC-MAN talks to, which can't be had here.
 *
 * - Subscription server (SubscriptionChecker, GET <NAMCO-URL><NAMCO-AUTH-HTML>&v=<version>):
 *   it stands for a licence server, so it always refuses: the 7th byte of its answer is 'N'.
 * - Operator billing server (LicenseManager, POST <H3GGAMEURL or H3GBUYGAME path>/login):
 *   a price request (getpriceadvice=true) gets a <message> with the price "for 3 days";
 *   an activation answers unpaid (no <key>, a <message> saying the payment was not taken),
 *   unless a test's own Java call to answerPaid(...) made it answer paid.
 *
 * Run: java stubs/ServerStandIn.java <port> [price]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ServerStandIn {
	private final HttpServer server;
	private final String price;
	private volatile String paidKey;

	public ServerStandIn(int port, String price) throws IOException {
		this.price = price;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/auth", exchange -> answer(exchange, "AUTH: N"));
		server.createContext("/billing/login", this::billing);
		server.start();
	}

	/** Makes activations answer paid, with a licence of licenceMillis, or of credits starts when licenceMillis is 0. */
	public void answerPaid(long licenceMillis, long credits) {
		paidKey = String.format("%013d%020d-%010d-%010d", 0, licenceMillis, licenceMillis > 0 ? 1 : 0, credits);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void billing(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (form.contains("getpriceadvice=true")) {
			answer(exchange, "<response><message>You will be charged " + price + " for 3 days</message></response>");
		} else if (paidKey != null) {
			answer(exchange, "<response><key>" + paidKey + "</key></response>");
		} else {
			answer(exchange, "<response><message>Your payment was not taken.</message></response>");
		}
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		new ServerStandIn(port, args.length > 1 ? args[1] : "3 EUR");
		System.out.println("Subscription and billing stand-in on http://localhost:" + port);
	}
}
