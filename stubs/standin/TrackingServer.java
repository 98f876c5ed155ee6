/*
 * Stand-in for the tracking server (http://tracking.example), which can't be had here. On this
 * machine it records each screen hit (/mobile) and e-mail hit (/e), path and query as sent, and
 * answers 204, which the app takes as sent. The JVM maps tracking.example to 127.0.0.1 through
 * stubs/hosts (-Djdk.net.hosts.file), so it listens on port 80 there.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {

	private final HttpServer mServer;
	private final List<String> mHits = new CopyOnWriteArrayList<String>();

	public TrackingServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/mobile") || path.equals("/e")) {
					mHits.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
					exchange.sendResponseHeaders(204, -1);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		mServer.start();
	}

	/** @return the hits recorded so far, as "/mobile?d=...&p=..." or "/e?c=...&u=...". */
	public List<String> getHits() {
		return mHits;
	}

	public void stop() {
		mServer.stop(0);
	}
}
