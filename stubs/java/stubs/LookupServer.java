// Stands in for the device-address lookup server that com.video.h264.Settings.autoSocket posts to:
// http://login.service.example/phonelogin.aspx?name=<id> (the JVM resolves that name to 127.0.0.1
// through stubs/hosts). It answers "ip:port\r\n\r\n" for an id in stubs/lookup.txt (lines
// id=ip:port) and the text 输入有误 for an unknown id.
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LookupServer {
	public static final String TABLE = "stubs/lookup.txt";
	public static final String UNKNOWN = "输入有误";

	private final int port;
	private final Map<String, String> table = new HashMap<String, String>();
	private HttpServer server;

	/** Reads the table from stubs/lookup.txt (relative to the project directory). */
	public LookupServer(int port) throws IOException {
		this.port = port;
		for (String line : Files.readAllLines(new File(TABLE).toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) {
				continue;
			}
			table.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/phonelogin.aspx", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				InputStream in = ex.getRequestBody();
				while (in.read() != -1) {
				}
				String name = null;
				String query = ex.getRequestURI().getRawQuery();
				if (query != null) {
					for (String pair : query.split("&")) {
						if (pair.startsWith("name=")) {
							name = URLDecoder.decode(pair.substring(5), "UTF-8");
						}
					}
				}
				String address = name == null ? null : table.get(name);
				String reply = address == null ? UNKNOWN : address + "\r\n\r\n";
				log(ex.getRequestMethod() + " name=" + name + " -> " + (address == null ? UNKNOWN : address));
				byte[] body = reply.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		log("listening on 127.0.0.1:" + server.getAddress().getPort() + ", table " + table);
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		log("stopped");
	}

	private static void log(String text) {
		System.out.println("LookupServer: " + text);
	}

	/** Usage: LookupServer [port], 80 by default. */
	public static void main(String[] args) throws Exception {
		LookupServer lookup = new LookupServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		lookup.start();
		Thread.currentThread().join();
	}
}
