/*
 * Stand-in for the app's update server, which can't be had here. It listens on 127.0.0.1 with
 * the JDK's HTTP server: GET /appws/app-update?appPackageName=P answers with the Java properties
 * file P.properties from the folder it is given (404 when there is none), and any other path
 * answers with the file of that name from the same folder, such as the apk that appUrl names.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

	private final HttpServer server;

	public UpdateServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String query = exchange.getRequestURI().getQuery();
				String name = new File(path).getName();
				if (path.equals("/appws/app-update") && query != null
						&& query.startsWith("appPackageName=")) {
					name = query.substring("appPackageName=".length()) + ".properties";
				}
				File file = new File(folder, name);
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	/** The URL that AppUpdater.updateUrl takes, ending where the package name is appended. */
	public String updateUrl() {
		return baseUrl() + "/appws/app-update?appPackageName=";
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
