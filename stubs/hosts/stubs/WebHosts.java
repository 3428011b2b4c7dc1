/*
 * Stand-in for the web hosts the app names (themes, updates, widget downloads, donations): an HTTP server on
 * 127.0.0.1 that the app reaches as the JVM's proxy (http.proxyHost, http.proxyPort), so the URLs in the code stay.
 * It answers the file <folder>/<host><path>, with "?<query>" appended where the URL has one, and 404 for the rest.
 * The donations host knows no donor: whatever the folder holds, its list is empty.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class WebHosts {
	private final HttpServer server;

	public WebHosts(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
			File file = new File(folder, uri.getHost() + uri.getRawPath() + query);
			byte[] body = "donations.example".equals(uri.getHost()) ? new byte[0]
					: file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}
}
