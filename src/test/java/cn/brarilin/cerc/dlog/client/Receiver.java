/*
 * Runs a small HTTP server on a free local port and stores each non-empty line of every body
 * posted to /dlog2/add.htm, so tests can see what a client sent. posts counts requests as they
 * arrive, and gate lets a test hold a post open before its body is read; a latch of zero starts it
 * open. Tests point the client at domain() and poll with await or waitFor.
 */
package cn.brarilin.cerc.dlog.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

/**
 * Collects the JSON lines posted to /dlog2/add.htm on 127.0.0.1. While gate is closed, a post
 * is held before it is read.
 */
class Receiver {
	final List<String> lines = new CopyOnWriteArrayList<String>();
	volatile int posts = 0;
	volatile CountDownLatch gate = new CountDownLatch(0);
	private final HttpServer server;

	Receiver() throws IOException {
		// Port 0 lets the system pick a free port, which domain() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dlog2/add.htm", exchange -> {
			// Counted before the gate, so a test can see that a post has arrived while it is still
			// held.
			posts++;
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) != -1;) {
				body.write(b);
			}
			for (String line : body.toString("UTF-8").split("\n")) {
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
			byte[] answer = "stored".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	String domain() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Waits at most 10 seconds for done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Returns on timeout without failing; the caller's assertions then report the shortfall.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
	}

	List<String> await(int n) throws InterruptedException {
		waitFor(() -> lines.size() >= n);
		return lines;
	}

	void stop() {
		server.stop(0);
	}
}
