/*
 * Stand-in for the update server, for runs and tests on this machine only.
 * It answers checkUpdate's form POST with the newest <version>.apk of a folder,
 * and serves that file for downloadFile.
 * Start: java stubs/updateserver/UpdateServer.java PORT FOLDER
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor.Version;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
	static final String UPDATE_PATH = "/MEPF_INF2/httppost/";
	static final String RELEASE_PATH = "/releases/";
	private final HttpServer server;
	private final File folder;

	public UpdateServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(UPDATE_PATH, this::update);
		server.createContext(RELEASE_PATH, this::release);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String updateUrl() {
		return address() + UPDATE_PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void update(HttpExchange exchange) throws IOException {
		String method = null;
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && "method".equals(URLDecoder.decode(kv[0], StandardCharsets.UTF_8)))
				method = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
		}
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".apk"));
		String json;
		if (!"clientupdateAndApplist".equals(method) || files == null) {
			json = "{\"ERRORCODE\":\"999999\"}";
		} else {
			// newest by version order, number by number (1.10.0 is newer than 1.9.0)
			String newest = null;
			for (File f : files) {
				String version = f.getName().substring(0, f.getName().length() - 4);
				if (newest == null || Version.parse(version).compareTo(Version.parse(newest)) > 0)
					newest = version;
			}
			json = newest == null ? "{\"ERRORCODE\":\"000000\"}"
					: "{\"ERRORCODE\":\"000000\",\"VERSION\":\"" + newest + "\",\"URL\":\"" + address() + RELEASE_PATH
							+ newest + ".apk\",\"ISOPTIONAL\":\"1\",\"FORCEUPGRADE\":\"0\"}";
		}
		send(exchange, 200, ("returns:" + json).getBytes(StandardCharsets.UTF_8));
	}

	private void release(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(RELEASE_PATH.length());
		File file = new File(folder, name);
		if (name.contains("/") || !name.endsWith(".apk") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("serverUrl: " + server.updateUrl());
	}
}
