/*
 * Runs the service calls of SourceCodeTranslationUtil against one service process, started in a
 * separate Java process once for the whole class, and checks what the calls answer or write. The
 * process keeps every text it is sent until the class ends, so each test sends under its own
 * release and feature names to keep the texts of the other tests out of its results. send writes
 * each answered bundle into a new file in the test's temporary folder.
 */
package com.calnolio.translation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.translation.SourceCodeTranslationUtil.checkRequiredTranslations;
import static com.calnolio.translation.SourceCodeTranslationUtil.readFeatureLabels;
import static com.calnolio.translation.SourceCodeTranslationUtilTest.logger;
import static com.calnolio.translation.SourceCodeTranslationUtilTest.occurrence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The five calls to the translation service, against the stand-in in stubs/, started as the README starts it.
 */
class TranslationServiceTest {

	/**
	 * English under us for two texts, one of them with a newline, and French under fr for one;
	 * every other text sent has none.
	 */
	private static final String translations = "{\"us\": {\"Hallo Welt\": \"Hello world\", \"Zwei\\nZeilen\": \"Two\\nlines\"},"
			+ " \"fr\": {\"Hallo Welt\": \"Bonjour le monde\"}}";

	private static Process service;

	private static String address;

	@TempDir
	Path dir;

	@BeforeAll
	static void startService() throws IOException {
		// Port 0 lets the service take a free port, and errors go to the same stream, whose first
		// line names the address that is cut out below from the scheme onward.
		service = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/lib/*",
				"stubs/TranslationServiceStub.java", "0", "user", "pw", "token", translations).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
		address = line.substring(line.indexOf("http://"));
	}

	@AfterAll
	static void stopService() {
		service.destroy();
	}

	private Path send(String release, String feature, List<SourceCodeOccurrence> occurrences) throws IOException {
		Path bundle = Files.createTempFile(dir, "bundle", ".zip");
		SourceCodeTranslationUtil.sendStrings(address, release, feature, "user", "pw", "token", bundle.toString(),
				occurrences, ProjectBuild.of("1.0", 2026, 12, 16), false);
		return bundle;
	}

	@Test
	void sendStringsAnswersTheBundleThatCheckRequiredTranslationsReads() throws Exception {
		List<SourceCodeOccurrence> translated = List.of(occurrence("Hallo Welt"), occurrence("Zwei\nZeilen"));
		// Both texts have an English translation, so the answered bundle passes the check.
		checkRequiredTranslations(send("R-send", null, translated), translated, logger);

		List<SourceCodeOccurrence> sent = List.of(occurrence("Hallo Welt"), occurrence("Fehlt"), occurrence("Neue\nZeile"));
		Path bundle = send("R-send", null, sent);
		// Fehlt and Neue Zeile have no English translation, so two are missing, while Hallo Welt,
		// sent again, is not.
		String message = assertThrows(IOException.class, () -> checkRequiredTranslations(bundle, sent, logger)).getMessage();
		assertTrue(message.startsWith("\t2 missing translations: \n"), message);
		assertTrue(message.contains("Fehlt") && message.contains("Neue\nZeile"), message);
	}

	@Test
	void fetchStringsAnswersTheMatchingTextsWithTheRequestedLocales() throws Exception {
		// The same text goes out under two features; filtering on fetch-feature must leave one
		// row, with the us and fr columns in the order they were asked for.
		send("R-fetch", "fetch-feature", List.of(occurrence("Hallo Welt"), occurrence("Andere")));
		send("R-fetch", "other-feature", List.of(occurrence("Hallo Welt")));
		Path csv = dir.resolve("texts.csv");
		SourceCodeTranslationUtil.fetchStrings(address, "user", "pw", "token", csv.toString(), List.of("Hallo Welt"),
				List.of("fetch-feature"), List.of("undefined:Default:1.0.0"), List.of("R-fetch"), List.of("us", "fr"));
		assertEquals(List.of("text;release;feature;module;us;fr",
				"Hallo Welt;R-fetch;fetch-feature;undefined:Default:1.0.0;Hello world;Bonjour le monde"), Files.readAllLines(csv));
	}

	@Test
	void fetchAllReleaseStringsFollowsTheModulesThatSendUpdateReleaseModulesSets() throws Exception {
		ModuleMetaInfo next = new ModuleMetaInfo("undefined", "Default", "2.0.0");
		// Alt goes out with Default 1.0.0 and Neu with Default 2.0.0; after the release's modules
		// are set to 2.0.0, only Neu is expected in the release CSV.
		send("R-modules", "modules-feature", List.of(occurrence("Alt"), new SourceCodeOccurrence("Neu", next)));
		SourceCodeTranslationUtil.sendUpdateReleaseModules(address, "user", "pw", "token", "R-modules", List.of(next));
		Path csv = dir.resolve("release.csv");
		SourceCodeTranslationUtil.fetchAllReleaseStrings(address, "user", "pw", "token", csv.toString(), List.of("R-modules"));
		assertEquals(List.of("release;feature;module;text", "R-modules;modules-feature;undefined:Default:2.0.0;Neu"),
				Files.readAllLines(csv));
	}

	@Test
	void readFeatureLabelsAnswersTheMatchingFeatures() throws Exception {
		send("R-labels", "label-beta", List.of(occurrence("Hallo Welt")));
		send("R-labels", "label-alpha", List.of(occurrence("Hallo Welt")));
		send("R-labels", "unrelated", List.of(occurrence("Hallo Welt")));
		// unrelated does not contain label- and is left out, and the matching labels come back
		// sorted.
		assertEquals(List.of("label-alpha", "label-beta"), readFeatureLabels(address, "user", "pw", "token", "label-"));
	}

	/**
	 * Waits out the library's retries.
	 */
	@Test
	void wrongPasswordEndsInTheReasonOfTheService() {
		// The call is expected to end in an IOException whose message is the refusal text that the
		// service answers with status 401.
		IOException refused = assertThrows(IOException.class, () -> readFeatureLabels(address, "user", "wrong", "token", "label-"));
		assertEquals("wrong user name or password", refused.getMessage());
	}
}
