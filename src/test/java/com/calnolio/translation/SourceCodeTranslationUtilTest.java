/*
 * Tests the static helpers of SourceCodeTranslationUtil on files written into a fresh temporary
 * folder for each test. Parsing always starts at dir/src with ModuleNameExtractor.EMPTY, so local
 * texts come back with defaultModule, while a source jar's texts take the module of its
 * ModuleArtifact. Expected sets are compared whole, so any extra text that is found fails a test.
 */
package com.calnolio.translation;

import com.calnolio.translation.parser.ModuleArtifact;
import com.calnolio.translation.parser.ModuleNameExtractor;
import com.calnolio.translation.parser.SourceCodeParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.calnolio.translation.SourceCodeTranslationUtil.checkRequiredTranslations;
import static com.calnolio.translation.SourceCodeTranslationUtil.validateBranchName;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SourceCodeTranslationUtilTest {

	/**
	 * Shared with TranslationServiceTest, which imports it and occurrence statically.
	 */
	static final Logger logger = LoggerFactory.getLogger(SourceCodeTranslationUtilTest.class);

	/**
	 * The module that {@link ModuleNameExtractor#EMPTY} gives every local file.
	 */
	static final ModuleMetaInfo defaultModule = new ModuleMetaInfo("undefined", "Default", "1.0.0");

	@TempDir
	Path dir;

	static SourceCodeOccurrence occurrence(String text) {
		return new SourceCodeOccurrence(text, defaultModule);
	}

	private static void write(Path file, String content) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	private static Path zip(Path file, String entry, String content) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private Set<SourceCodeOccurrence> parse(List<ModuleArtifact> moduleArtifacts, List<String> includePatterns,
			List<String> excludePatterns, List<SourceCodeParser.AdditionalFileParser> additionalFileParsers) throws Exception {
		return SourceCodeTranslationUtil.parseSourceCode(List.of(dir.resolve("src")), moduleArtifacts, ModuleNameExtractor.EMPTY,
				"test", includePatterns, excludePatterns, additionalFileParsers, logger);
	}

	@Test
	void findProjectRootsFindsSrcMainAtAnyDepthButNotInsideOne() throws IOException {
		// The src/main under app/src/main/java lies inside a root and must not be listed, and
		// src/test is not listed either.
		Files.createDirectories(dir.resolve("app/src/main/java/src/main"));
		Files.createDirectories(dir.resolve("libs/core/src/main"));
		Files.createDirectories(dir.resolve("libs/core/src/test"));
		assertEquals(Set.of(dir.resolve("app/src/main"), dir.resolve("libs/core/src/main")),
				SourceCodeTranslationUtil.findProjectRoots(dir));
	}

	@Test
	void parseSourceCodeFindsTheTextsOfJavaPropertiesXmlAndSourceJars() throws Exception {
		// The text block doubles its backslashes, so the written Foo.java holds real Java escapes
		// in line h, which the parser is expected to decode.
		write(dir.resolve("src/a/Foo.java"), """
				package a;
				// UIText.DE("in a comment");
				/* UIText.DE("in a block comment") */
				class Foo {
					String s = "UIText.DE(\\"in a literal\\")";
					Object a = UIText.DE("Hallo Welt");
					Object b = UIName.nameDE("Name");
					Object c = UIText.textDE("Text");
					Object d = UITextBlock.DE("Block");
					Object e = UIText.iif(count > 1).thenDE("Ja").otherwise("Nein");
					Object f = UIText.DE("a " +
							"b");
					Object g = UIText.DE("Wert {0}").param(1);
					Object h = UIText.DE("Zeile\\nzwei \\"q\\" a\\\\b it\\'s");
					Object i = MyUIText.DE("in a longer name");
				}
				""");
		write(dir.resolve("src/a/messages.properties"), "title=UIText.DE(\"Aus Properties\");\n");
		// Of the XML elements, only the outer ones with a non-empty value are expected: the
		// TranslatableText nested in another, the empty value and the TranslatableName without a
		// value give nothing.
		write(dir.resolve("src/a/ui.xml"), "<root><TranslatableName value=\"XML Name\"/><x><TranslatableText value=\"XML Text\">"
				+ "<TranslatableText value=\"nested\"/></TranslatableText></x><TranslatableText value=\"\"/><TranslatableName/></root>");
		ModuleMetaInfo libModule = new ModuleMetaInfo("com.calnolio", "lib", "2.0");
		Path jar = zip(dir.resolve("lib-sources.jar"), "b/Lib.java", "class Lib { Object t = UIText.DE(\"Aus dem Jar\"); }");

		Set<SourceCodeOccurrence> expected = new HashSet<>();
		// a b joins the two concatenated literals, Wert {0} keeps its placeholder, and the long
		// text is line h once its escapes are decoded.
		for (String text : List.of("Hallo Welt", "Name", "Text", "Block", "Ja", "Nein", "a b", "Wert {0}",
				"Zeile\nzwei \"q\" a\\b it's", "Aus Properties", "XML Name", "XML Text")) {
			expected.add(occurrence(text));
		}
		expected.add(new SourceCodeOccurrence("Aus dem Jar", libModule));
		// Null pattern lists let every file be read; the texts in the comments, in the literal and
		// after MyUIText are absent from the expected set, so finding any of them fails.
		assertEquals(expected, parse(List.of(new ModuleArtifact(libModule, jar.toFile())), null, null, List.of()));
	}

	@Test
	void parseSourceCodeHandsOtherExtensionsToOneAdditionalParserAndAppliesThePatterns() throws Exception {
		write(dir.resolve("src/notes.txt"), "Aus den Notizen");
		write(dir.resolve("src/gen/Skipped.java"), "class Skipped { Object t = UIText.DE(\"skipped\"); }");
		write(dir.resolve("src/gen/Kept.java"), "class Kept { Object t = UIText.DE(\"kept\"); }");
		SourceCodeParser.AdditionalFileParser textParser = new SourceCodeParser.AdditionalFileParser() {
			@Override
			public void parse(InputStream in, String module, Set<SourceCodeOccurrence> occurrenceSet) throws IOException {
				occurrenceSet.add(occurrence(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			}

			@Override
			public boolean isHandlingFileExtension(String extension) {
				return extension.equals("txt");
			}
		};
		// The expected set holds the notes text and kept but not skipped: with these two pattern
		// lists, only Skipped.java of the three files goes unread, and notes.txt reaches the txt
		// parser.
		Set<SourceCodeOccurrence> found = parse(List.of(), List.of("src/gen/"), List.of("Kept"), List.of(textParser));
		assertEquals(Set.of(occurrence("Aus den Notizen"), occurrence("kept")), found);
		// Two additional parsers that both take txt make parsing throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> parse(List.of(), null, null, List.of(textParser, textParser)));
	}

	@Test
	void getModuleInfoStringCountsDistinctTextsPerModuleInModuleOrder() {
		ModuleMetaInfo core = new ModuleMetaInfo("com.calnolio", "core", "2.0");
		// x counts once in each module: core has x and y, so 2, and Default has x, so 1; core-2.0
		// comes first because its group sorts before undefined, and each line reads name-version:
		// count.
		assertEquals("core-2.0: 2\nDefault-1.0.0: 1", SourceCodeTranslationUtil.getModuleInfoString(Set.of(
				new SourceCodeOccurrence("x", core), new SourceCodeOccurrence("y", core), occurrence("x"))));
	}

	@Test
	void validateBranchNameGivesTheReleaseKeyOrRefusesTheBranch() {
		// The last argument is false unless noted; MaStEr gives the default key, so the branch
		// name is matched without regard to case.
		assertEquals("default", validateBranchName("MaStEr", "default", false));
		// Only the number after feature- is kept: feature-1234-2_login becomes the key
		// ln:feature/1234.
		assertEquals("ln:feature/1234", validateBranchName("feature-1234-2_login", "default", false));
		// A patch branch gives the default key with the last argument true, while another patch
		// branch with false throws IllegalStateException.
		assertEquals("default", validateBranchName("patch_3_LNCORE-42_fix", "default", true));
		assertThrows(IllegalStateException.class, () -> validateBranchName("patch_LNCORE-42", "default", false));
		for (String releaseKey : List.of("CalnoLio-2.1", "MC_7", "ln:feature/99")) {
			assertEquals(releaseKey, validateBranchName(releaseKey, "default", false));
		}
		// A bugfix branch is refused with IllegalArgumentException even with true.
		assertThrows(IllegalArgumentException.class, () -> validateBranchName("bugfix-12", "default", true));
	}

	@Test
	void checkRequiredTranslationsNamesTheTextsWithoutAnEnglishKey() throws Exception {
		// The second key holds the marker \_CRLF_\ where the text Zwei Zeilen has its newline, and
		// the check is expected to accept that as a match.
		Path bundle = zip(dir.resolve("bundle.zip"), "locale_us.xml", "<Bundle><UILanguage><Text key=\"Hallo\" value=\"Hello\"/>"
				+ "<Text key=\"Zwei\\_CRLF_\\Zeilen\" value=\"Two lines\"/></UILanguage></Bundle>");
		checkRequiredTranslations(bundle, List.of(occurrence("Hallo"), occurrence("Zwei\nZeilen")), logger);

		IOException missing = assertThrows(IOException.class,
				() -> checkRequiredTranslations(bundle, List.of(occurrence("Hallo"), occurrence("Fehlt")), logger));
		// The message is a tab, the count, the words missing translations and a newline, followed
		// by the missing texts.
		assertEquals("\t1 missing translations: \nFehlt", missing.getMessage());

		// A bundle with only locale_fr.xml has no English file, so the check throws IOException.
		Path french = zip(dir.resolve("french.zip"), "locale_fr.xml", "<Bundle/>");
		IOException noEnglish = assertThrows(IOException.class,
				() -> checkRequiredTranslations(french, List.of(occurrence("Hallo")), logger));
		assertTrue(noEnglish.getMessage().startsWith("Could not find us english translation xml"));
	}
}
