/*
 * Stand-in for the web hosts the app names (themes, updates, widget downloads, donations): HTTP and HTTPS servers on
 * 127.0.0.1 that the app reaches as the JVM's proxies (http.proxyHost/Port, and https.proxyHost/Port, a CONNECT
 * tunnel to the HTTPS server), so the URLs in the code stay. The HTTPS server shows a self-signed certificate for
 * the HTTPS hosts, made by the JDK's keytool, which the JVM is set to trust.
 * It answers the file <folder>/<scheme>/<host><path>, with "?<query>" appended where the URL has one, and 404 for the
 * rest. The donations host knows no donor: whatever the folder holds, its list is empty.
 */
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WebHosts {
	private static final String HTTPS_HOSTS = "dns:tw4updates.example,dns:forum.xda-developers.com";
	private static final char[] PASSWORD = "stubs-hosts".toCharArray();
	private static SSLContext tls;
	private final HttpServer server;
	private final HttpsServer secureServer;
	private final ServerSocket tunnel;

	public WebHosts(final File folder) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		server.createContext("/", files(new File(folder, "http")));
		server.start();
		secureServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		secureServer.createContext("/", files(new File(folder, "https")));
		secureServer.start();
		tunnel = new ServerSocket(0, 0, loopback);
		daemon(() -> {
			try {
				while (true) {
					Socket client = tunnel.accept();
					daemon(() -> connect(client, secureServer.getAddress()));
				}
			} catch (IOException closed) {
			}
		});
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
	}

	private static HttpHandler files(final File folder) {
		return exchange -> {
			URI uri = exchange.getRequestURI();
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
			File file = new File(folder, host + uri.getRawPath() + query);
			byte[] body = "donations.example".equals(host) ? new byte[0]
					: file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			// Answers carry no Content-Type and ignore the request method, so a POST gets the same
			// file as a GET; real hosts set a type for what they send.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		};
	}

	/** The HTTPS hosts' key and certificate, made once; the JVM's HTTPS connections trust that certificate. */
	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File store = File.createTempFile("hosts", ".p12");
			store.delete();
			store.deleteOnExit();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-alias", "hosts",
					"-keyalg", "EC", "-dname", "CN=hosts", "-ext", "SAN=" + HTTPS_HOSTS)
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, PASSWORD);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, PASSWORD);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		}
		return tls;
	}

	/** Answers a CONNECT request, then passes the bytes both ways between the client and the HTTPS server. */
	private static void connect(Socket client, InetSocketAddress target) {
		try (Socket c = client; Socket server = new Socket(target.getAddress(), target.getPort())) {
			InputStream in = c.getInputStream();
			// The CONNECT line and its headers are read up to the blank line and dropped, so every
			// tunnel reaches the local HTTPS server whatever host it names, where a real proxy
			// connects to that host.
			for (int matched = 0, b; matched < 4 && (b = in.read()) != -1;) {
				matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
			daemon(() -> {
				try {
					in.transferTo(server.getOutputStream());
					server.shutdownOutput();
				} catch (IOException closed) {
				}
			});
			server.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException closed) {
		}
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		server.stop(0);
		secureServer.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
		}
	}
}
