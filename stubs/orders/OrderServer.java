// Stand-in for the game's order server, which is not rebuilt: it answers GET /order.wmpay.do with 200
// and prints the appId, customInfo and orderInfo that it receives, decoded.
// Run: java stubs/orders/OrderServer.java PORT
package orders;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class OrderServer {
	/** Each order received, as printed. */
	public static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/order.wmpay.do", exchange -> {
			StringBuilder order = new StringBuilder();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] field = pair.split("=", 2);
				order.append(order.length() > 0 ? " " : "").append(field[0]).append('=')
						.append(URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
			}
			System.out.println("order server got: " + order);
			received.add(order.toString());
			exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("order server on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
	}
}
