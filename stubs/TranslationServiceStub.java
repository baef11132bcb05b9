/*
 * A stand-in for the translation service, which can't be had here. It serves the five calls of
 * SourceCodeTranslationUtil under /rest/i18n/v1/ on 127.0.0.1 and keeps all it is sent in memory
 * until it is stopped. Start it after "mvn -B package":
 *
 * java -cp "target/lib/*" stubs/TranslationServiceStub.java PORT USER PASSWORD MODEL_KEY [TRANSLATIONS_JSON]
 *
 * TRANSLATIONS_JSON holds the translations made so far, per locale, for example
 * {"us": {"Hallo Welt": "Hello world"}}. With PORT 0 it takes a free port, which the line that it
 * prints once it listens names.
 */

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TranslationServiceStub {

	private static final String base = "/rest/i18n/v1/";

	/**
	 * One sent text, with its release, its feature and its module as "group:name:version".
	 */
	record Occurrence(String text, String release, String feature, String module) {
	}

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Set<Occurrence> occurrences = new LinkedHashSet<>();
	/**
	 * The modules of each release, as "group:name:version".
	 */
	private static final Map<String, Set<String>> releaseModules = new HashMap<>();
	private static Map<String, Map<String, String>> translations = Map.of();
	private static String authorization;
	private static String modelKey;

	public static void main(String[] args) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString(
				(args[1] + ":" + args[2]).getBytes(StandardCharsets.ISO_8859_1));
		modelKey = args[3];
		if (args.length > 4) {
			translations = mapper.readValue(args[4], new TypeReference<>() {});
		}
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", TranslationServiceStub::handle);
		server.start();
		System.out.println("Translation service stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * The server's one dispatcher thread runs every call, so the stores need no locks.
	 */
	private static void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply(exchange, 401, "wrong user name or password".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!modelKey.equals(exchange.getRequestHeaders().getFirst("X-CalnoLio-Model-Key"))) {
				reply(exchange, 401, "wrong model key".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] answer;
			if (call.equals("PUT " + base + "translation/send")) {
				answer = send(mapper.readTree(body));
			} else if (call.equals("POST " + base + "translation/read")) {
				answer = read(mapper.readTree(body));
			} else if (call.equals("PUT " + base + "update_release_modules")) {
				answer = updateReleaseModules(mapper.readTree(body));
			} else if (call.startsWith("GET " + base + "feature/")) {
				answer = featureLabels(call.substring(("GET " + base + "feature/").length()));
			} else if (call.equals("POST " + base + "translation/releases_with_tickets")) {
				answer = releasesWithTickets(mapper.readTree(body));
			} else {
				reply(exchange, 404, ("no such call: " + call).getBytes(StandardCharsets.UTF_8));
				return;
			}
			reply(exchange, 200, answer);
		}
	}

	/**
	 * Stores the sent texts and answers the language bundle zip, whose locale_us.xml holds the
	 * English translations made so far of the sent texts.
	 */
	private static byte[] send(JsonNode request) throws IOException {
		String release = request.path("release").textValue();
		String feature = request.path("feature").textValue();
		Map<String, String> english = translations.getOrDefault("us", Map.of());
		Map<String, String> bundle = new TreeMap<>();
		for (JsonNode sent : request.path("sourceCodeOccurrences")) {
			String text = sent.path("text").textValue();
			String module = module(sent.path("moduleMetaInfo"));
			occurrences.add(new Occurrence(text, release, feature, module));
			releaseModules.computeIfAbsent(release, r -> new LinkedHashSet<>()).add(module);
			if (english.containsKey(text)) {
				bundle.put(text.replace("\n", "\\_CRLF_\\"), english.get(text));
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<LanguageBundle>\n<UILanguage>\n");
		bundle.forEach((key, value) -> xml.append("<Text key=\"").append(escape(key))
				.append("\" value=\"").append(escape(value)).append("\"/>\n"));
		xml.append("</UILanguage>\n</LanguageBundle>\n");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("locale_us.xml"));
			out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		}
		return zip.toByteArray();
	}

	/**
	 * Answers the stored texts that match every non-empty filter list, with the translations into
	 * the locales to check.
	 */
	private static byte[] read(JsonNode request) {
		List<String> locales = strings(request.path("localesToCheck"));
		StringBuilder csv = new StringBuilder("text;release;feature;module");
		locales.forEach(locale -> csv.append(';').append(locale));
		csv.append('\n');
		List<String> texts = strings(request.path("texts"));
		List<String> features = strings(request.path("features"));
		List<String> releases = strings(request.path("releases"));
		List<String> modules = strings(request.path("modules"));
		for (Occurrence occurrence : occurrences) {
			if (matches(texts, occurrence.text()) && matches(features, occurrence.feature())
					&& matches(releases, occurrence.release()) && matches(modules, occurrence.module())) {
				csv.append(String.join(";", occurrence.text(), Objects.toString(occurrence.release(), ""),
						Objects.toString(occurrence.feature(), ""), occurrence.module()));
				for (String locale : locales) {
					csv.append(';').append(translations.getOrDefault(locale, Map.of()).getOrDefault(occurrence.text(), ""));
				}
				csv.append('\n');
			}
		}
		return csv.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Each given module replaces the release's module of the same group and name, or is added.
	 */
	private static byte[] updateReleaseModules(JsonNode request) {
		Set<String> modules = releaseModules.computeIfAbsent(request.path("release").textValue(), r -> new LinkedHashSet<>());
		for (JsonNode given : request.path("modules")) {
			String module = module(given);
			String groupAndName = module.substring(0, module.lastIndexOf(':') + 1);
			modules.removeIf(known -> known.startsWith(groupAndName));
			modules.add(module);
		}
		return new byte[0];
	}

	private static byte[] featureLabels(String search) throws IOException {
		List<String> labels = occurrences.stream().map(Occurrence::feature)
				.filter(feature -> feature != null && feature.contains(search)).distinct().sorted().toList();
		return mapper.writeValueAsBytes(Map.of("labels", labels));
	}

	/**
	 * Answers the stored texts of each given release whose module is one of that release's modules.
	 */
	private static byte[] releasesWithTickets(JsonNode request) {
		StringBuilder csv = new StringBuilder("release;feature;module;text\n");
		for (String release : strings(request.path("releases"))) {
			Set<String> modules = releaseModules.getOrDefault(release, Set.of());
			for (Occurrence occurrence : occurrences) {
				if (release.equals(occurrence.release()) && modules.contains(occurrence.module())) {
					csv.append(String.join(";", release, Objects.toString(occurrence.feature(), ""),
							occurrence.module(), occurrence.text())).append('\n');
				}
			}
		}
		return csv.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String module(JsonNode module) {
		return module.path("moduleGroup").textValue() + ":" + module.path("moduleName").textValue() + ":"
				+ module.path("moduleVersion").textValue();
	}

	private static List<String> strings(JsonNode array) {
		List<String> values = new ArrayList<>();
		array.forEach(value -> values.add(value.textValue()));
		return values;
	}

	/**
	 * An empty filter list lets every value pass.
	 */
	private static boolean matches(List<String> filter, String value) {
		return filter.isEmpty() || filter.contains(value);
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "&#10;");
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}
