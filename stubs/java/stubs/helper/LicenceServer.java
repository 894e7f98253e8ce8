/*
 * Stand-in for the registration (licence) server that the console's online registration posts
 * to (regUrl in bin/conf/config.properties), which cannot be had here. It hands out no codes:
 * every request is answered "invalid", which the console shows as a refused serial.
 * Run: java -cp <jar or classes> stubs.helper.LicenceServer [port], default port 18080.
 */
package stubs.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicenceServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				while (in.read() != -1) {
				}
				byte[] reply = "invalid\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		System.out.println("licence server stand-in on 127.0.0.1:" + port);
	}
}
