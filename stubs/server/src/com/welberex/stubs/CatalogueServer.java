/*
 * Replacement for the catalogue server, which can't be had here. It serves the catalogue in
 * stubs/server/catalogue.xml the way the app asks for it (filters, sort, paging), the version file,
 * a placeholder apk for every download link and a placeholder PNG for every image link. It listens
 * where src/main/res/raw/system_strings points (connectionURL, versionInfoServerURL).
 */
package com.welberex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogueServer {

	private static final Pattern GAME = Pattern.compile("<game>.*?</game>", Pattern.DOTALL);

	private final File mDataFolder;
	private final HttpServer mServer;
	private String mBase;

	public CatalogueServer(File dataFolder, URL gamesUrl, URL versionUrl) throws IOException {
		mDataFolder = dataFolder;
		mServer = HttpServer.create(new InetSocketAddress("localhost", gamesUrl.getPort()), 0);
		mBase = "http://localhost:" + gamesUrl.getPort();
		mServer.createContext(gamesUrl.getPath(), exchange -> send(exchange, games(form(exchange)), "text/xml"));
		mServer.createContext(versionUrl.getPath(), exchange -> send(exchange, absolute(read("version.xml")), "text/xml"));
		mServer.createContext("/apk/", exchange -> send(exchange, bytes("game.apk"), "application/vnd.android.package-archive"));
		mServer.createContext("/img/", exchange -> send(exchange, bytes("image.png"), "image/png"));
	}

	/** The server the app's settings point at, serving the data files of a folder. */
	public static CatalogueServer fromAppSettings(File dataFolder) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("src/main/res/raw/system_strings")) {
			settings.load(in);
		}
		return new CatalogueServer(dataFolder, new URL(settings.getProperty("connectionURL")),
				new URL(settings.getProperty("versionInfoServerURL")));
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The games of the catalogue that the request asks for, in the catalogue's XML. */
	String games(Map<String, String> request) throws IOException {
		List<String> games = new ArrayList<String>();
		Matcher matcher = GAME.matcher(read("catalogue.xml"));
		while (matcher.find()) {
			if (matches(matcher.group(), request)) {
				games.add(matcher.group());
			}
		}
		if ("created-desc".equals(request.get("sort"))) {
			games.sort(Comparator.comparing((String game) -> field(game, "created")).reversed());
		}
		int offset = Integer.parseInt(request.getOrDefault("offset", "0"));
		int limit = Integer.parseInt(request.getOrDefault("limit", "0"));
		int end = limit == 0 ? games.size() : Math.min(games.size(), offset + limit);
		StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<games>\n");
		for (String game : games.subList(Math.min(offset, end), end)) {
			answer.append("  ").append(game).append('\n');
		}
		return absolute(answer.append("</games>\n").toString());
	}

	private static boolean matches(String game, Map<String, String> request) {
		List<String> tags = Arrays.asList(field(game, "tags").split(","));
		String license = request.get("license");
		if (license != null && !license.equalsIgnoreCase(field(game, "license"))) {
			return false;
		}
		if (request.containsKey("@tags") && Arrays.stream(request.get("@tags").split(",")).noneMatch(tags::contains)) {
			return false;
		}
		if (request.containsKey("%tags") && !tags.contains(request.get("%tags"))) {
			return false;
		}
		return !request.containsKey("*tags") || tags.containsAll(Arrays.asList(request.get("*tags").split(",")));
	}

	private static String field(String game, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(game);
		return matcher.find() ? matcher.group(1).trim() : "";
	}

	/** Relative links of the data files become links to this server. */
	private String absolute(String xml) {
		return xml.replace(">/", ">" + mBase + "/");
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	private String read(String name) throws IOException {
		return new String(bytes(name), StandardCharsets.UTF_8);
	}

	private byte[] bytes(String name) throws IOException {
		return Files.readAllBytes(new File(mDataFolder, name).toPath());
	}

	private static void send(HttpExchange exchange, String body, String type) throws IOException {
		send(exchange, body.getBytes(StandardCharsets.UTF_8), type);
	}

	private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		fromAppSettings(new File("stubs/server")).start();
		System.out.println("Catalogue replacement listening; stop it with Ctrl-C.");
	}
}
