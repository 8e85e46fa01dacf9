/*
 * Stand-in for the dlog server, which is another program and is not part of this project.
 * It answers the posts to /dlog2/add.htm on 127.0.0.1: prints each record (one non-empty line of the
 * body) and replies "stored N". It keeps nothing and offers no search.
 *
 * Run: java stubs/DLogServer.java [port]   (port 8090 by default)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class DLogServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/dlog2/add.htm", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int stored = 0;
			for (String line : body.split("\n")) {
				if (!line.trim().isEmpty()) {
					System.out.println(line);
					stored++;
				}
			}
			byte[] answer = ("stored " + stored).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("dlog stand-in listening on 127.0.0.1:" + port);
	}
}
