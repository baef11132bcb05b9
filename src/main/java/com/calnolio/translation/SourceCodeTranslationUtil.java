package com.calnolio.translation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnolio.translation.parser.ModuleArtifact;
import com.calnolio.translation.parser.ModuleNameExtractor;
import com.calnolio.translation.parser.SourceCodeParser;
import com.calnolio.translation.parser.SourceCodeParserController;
import com.calnolio.translation.rest.FetchAllReleaseSourceCodeStringsRestRequest;
import com.calnolio.translation.rest.FetchSourceCodeStringsRestRequest;
import com.calnolio.translation.rest.ReadFeatureLabelsRestRequest;
import com.calnolio.translation.rest.ReadFeatureLabelsRestResponse;
import com.calnolio.translation.rest.SendReleaseModuleUpdateRestRequest;
import com.calnolio.translation.rest.SendSourceCodeStringsRestRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Utility class and API to facilitate and control handling of source code usages.
 *
 */
public final class SourceCodeTranslationUtil {

	/**
	 * Must match the whole name. For example, "feature-1234-2_login" matches with group 1 =
	 * "1234", and the "-2" and "_login" parts are dropped from the result.
	 */
	private static Pattern featureBranchPattern = Pattern.compile("feature-(\\d+)(-\\d+)?(_.*)?");

	/**
	 * Matches whole names such as "patch_LNCORE-42" or "patch_3_LNCORE-42_fix".
	 */
	private static Pattern patchBranchPattern = Pattern.compile("patch_(\\d+_)?LNCORE-\\d+(_.*)?");

	/**
	 * Relative path, so endsWith compares trailing name elements. "/repo/app/src/main" matches,
	 * but "/repo/app/src/mainx" does not.
	 */
	private static Path mainSourcePath = Path.of("src/main");
	
	/**
	 * Throwing here also stops instantiation through reflection.
	 */
	private SourceCodeTranslationUtil() {
		throw new IllegalStateException("API class");
	}

	/**
	 * Finds paths to base project folders within a path by looking for their src/main folders.
	 *
	 * @param path Base path to search within
	 * @return a set of paths to all src/main folders found under the given path
	 */
	public static Set<Path> findProjectRoots(Path path) {
		// Recursion stops at the first src/main, so folders nested inside it are never searched.
		if (path.endsWith(mainSourcePath)) {
			return Collections.singleton(path);
		}

		// The stream from Files.list holds an open directory handle, so it must be closed.
		// Files.isDirectory follows symbolic links.
		try (Stream<Path> pathStream = Files.list(path)) {
			return pathStream.filter(Files::isDirectory)
					 .map(SourceCodeTranslationUtil::findProjectRoots)
					 .flatMap(Collection::stream)
					 .collect(Collectors.toSet());

		} catch (IOException e) {
			// Wrapped unchecked because this method is called recursively from the map step, which
			// cannot throw a checked IOException.
			throw new IllegalStateException("I/O error while traversing " + path, e);
		}
	}

	/**
	 * Locates and extracts every occurrence of source code texts in the given paths using a {@link SourceCodeParser}.
	 * Options are included to control the source code parser's behavior.
	 *
	 * @param localSourcePaths          base paths to search for source files
	 * @param moduleArtifacts           the module artifacts for module recognition
	 * @param moduleNameExtractor       the {@link ModuleNameExtractor} instance to extract module names from paths
	 * @param defaultModule             the module to be used when no module was found
	 * @param includeExpressionsPattern a nullable collection of regex patterns to include java source code statements in parsing
	 * @param excludeExpressionsPattern a nullable collection of regex patterns to exclude java source code statements from parsing
	 * @param additionalFileParsers     list of additional parsers of files
	 * @param logger						  logger for info stuff
	 * @return a set of all such found {@link SourceCodeOccurrence} instances
	 * @throws IOException  on I/O problems
	 * @throws JDOMException on XML problems
	 */
	public static Set<SourceCodeOccurrence> parseSourceCode(Collection<Path> localSourcePaths,
			@NotNull Collection<ModuleArtifact> moduleArtifacts,
			@NotNull ModuleNameExtractor moduleNameExtractor, @NotNull String defaultModule,
			@Nullable Collection<String> includeExpressionsPattern,
			@Nullable Collection<String> excludeExpressionsPattern,
			@NotNull List<SourceCodeParser.AdditionalFileParser> additionalFileParsers,
			@NotNull Logger logger)
			throws IOException, JDOMException {
		SourceCodeParser parser = new SourceCodeParser(SourceCodeParserController.EMPTY, localSourcePaths, moduleArtifacts,
				moduleNameExtractor, defaultModule, includeExpressionsPattern, excludeExpressionsPattern, logger);
		// Additional parsers must be registered before parse() to take part in it.
		additionalFileParsers.forEach(parser::addAdditionalFileParser);
		Set<SourceCodeOccurrence> occurrenceSet = parser.parse();
		// getModuleInfoString needs a module on every occurrence (see groupByModule).
		logger.info("Found source code occurrences per module:\n{}", getModuleInfoString(occurrenceSet));
		return occurrenceSet;
	}

	/**
	 * Sends extracted source code occurrences to the translation service.
	 *
	 * @param release				the release to send module translation references to
	 * @param branchName    the branch to send translation requests on
	 * @param lanaddress    the translation service address
	 * @param user          the user for translation service login
	 * @param password      plaintext password to use for translation service access
	 * @param token         accesstoken to use for translationservice access
	 * @param resultZipPath target path where the response should be stored
	 * @param occurrences   sourcecode occurrences to send
	 * @param build         the build containing info about when and to which version the most current texts were extracted from source code
	 * @param doNotUpdate   true if source code occurrences should NOT be automatically updated
	 * @throws IOException on any fault
	 */
	public static void sendStrings(String lanaddress, @Nullable String release, @Nullable String branchName, String user,
			String password, String token, String resultZipPath,
			@NotNull Collection<SourceCodeOccurrence> occurrences,
			@NotNull ProjectBuild build, boolean doNotUpdate) throws IOException {
		// A malformed address fails here with MalformedURLException, which is an IOException.
		URL url = new URL(lanaddress);
		// The response body is written to resultZipPath, replacing any existing file.
		new SendSourceCodeStringsRestRequest(occurrences, release, branchName, build, doNotUpdate).sendRequest(user,
				password, token, url, r -> writeStreamToFile(r, Path.of(resultZipPath)));
	}

	/**
	 * Retrieves strings from the translation service for the given filters.
	 *
	 * @param lanaddress	  the translation service address
	 * @param user			  the user for translation service login
	 * @param password		  plaintext password to use for translation service access
	 * @param token			  accesstoken to use for translationservice access
	 * @param resultCsvPath   target path where the response should be stored
	 * @param texts					  the strings to look for
	 * @param branches				  the branches to look on
	 * @param translationLanguages    the languages the fetched texts should be translated to
	 * @param missingTranslations	  the languages to check for missing translations
	 * @param additionalFilters	  further filter values passed on with the request
	 * @throws IOException on any fault
	 */
	public static void fetchStrings(String lanaddress, String user, String password, String token,
			String resultCsvPath, @NotNull Collection<String> texts, @NotNull Collection<String> branches,
			@NotNull Collection<String> translationLanguages, @NotNull Collection<String> missingTranslations,
			@NotNull Collection<String> additionalFilters)
			throws IOException {
		URL url = new URL(lanaddress);
		new FetchSourceCodeStringsRestRequest(texts, branches, translationLanguages, missingTranslations,
				additionalFilters).sendRequest(
				user, password, token, url, r -> writeStreamToFile(r, Path.of(resultCsvPath)));
	}

	/**
	 * Sends instructions about the update of modules of an already existing release to the translation service.
	 *
	 * @param lanaddress   the translation service address
	 * @param user         the user for translation service login
	 * @param password     plaintext password to use for translation service access
	 * @param token        accesstoken to use for translationservice access
	 * @param release       the release for which the referenced modules are to be updated
	 * @param modulesToUpdate  module references to add or update with a set of {@link ModuleMetaInfo} instances for versioned modules
	 * @throws IOException on any fault
	 */
	public static void sendUpdateReleaseModules(String lanaddress, String user, String password, String token, @NotNull String release,
			@NotNull Collection<ModuleMetaInfo> modulesToUpdate) throws IOException {
		URL url = new URL(lanaddress);
		// The response body is ignored. The callback only reports success.
		new SendReleaseModuleUpdateRestRequest(release, modulesToUpdate).sendRequest(user, password, token, url,
				r -> true);
	}

	/**
	 * Fetches a list of feature labels matching the given search string.
	 *
	 * @param lanaddress    the translation service address
	 * @param user          the user for translation service login
	 * @param password      plaintext password to use for translation service access
	 * @param token         accesstoken to use for translationservice access
	 * @param searchString  the search string with which labels want to be filtered
	 * @return a list of labels
	 * @throws IOException on any fault
	 */
	public static List<String> readFeatureLabels(String lanaddress, String user, String password, String token, String searchString)
			throws IOException {
		URL url = new URL(lanaddress);
		// The response is read as JSON into ReadFeatureLabelsRestResponse.
		ReadFeatureLabelsRestResponse response = new ReadFeatureLabelsRestRequest(searchString).sendRequest(user,
				password, token, url, new ObjectMapper().reader().forType(ReadFeatureLabelsRestResponse.class)::readValue);
		return response.getLabels();
	}

	/**
	 * Retrieves all {@link SourceCodeOccurrence source code usages} for whole releases at once.
	 *
	 * @param lanaddress	the translation service address
	 * @param user			  the user for translation service login
	 * @param password		  plaintext password to use for translation service access
	 * @param token			  accesstoken to use for translationservice access
	 * @param outputDir   target path where the response should be stored
	 * @param releases		  releases to get source codes from
	 * @throws IOException on any fault
	 */
	public static void fetchAllReleaseStrings(String lanaddress, String user, String password, String token,
			String outputDir, @NotNull Collection<String> releases) throws IOException {
		URL url = new URL(lanaddress);
		// The response is written to outputDir itself as one file, not into a directory.
		new FetchAllReleaseSourceCodeStringsRestRequest(releases).sendRequest(user, password, token, url,
				r -> writeStreamToFile(r, Path.of(outputDir)));
	}

	/**
	 * Checks if the translations for the given sourcecode occurrences are contained in the locale_us.xml
	 * of the translation zip file present at the given path.
	 *
	 * @param languageBundleZipPath  zip containing locale_us.xml with translated languages
	 * @param references				references to used translations
	 * @param logger				logger for progress messages
	 * @throws IOException   on any fault
	 * @throws JDOMException from parsing xml files
	 */
	public static void checkRequiredTranslations(Path languageBundleZipPath, Collection<SourceCodeOccurrence> references, Logger logger)
			throws IOException, JDOMException {
		logger.info("starting to check required translations in {}", languageBundleZipPath);
		// Closing the zip stream also closes the file stream it wraps.
		try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(languageBundleZipPath))) {
			ZipEntry ze;
			Set<String> localeKeys = new HashSet<>();
			Set<String> missingTranslations = new HashSet<>();
			SAXBuilder xmlFactory = new SAXBuilder();
			// keep external entities and DTDs from being resolved
			xmlFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			boolean foundEnglishTranslation = false;
			while ((ze = zipInputStream.getNextEntry()) != null) {
				// Compares the full entry name, so only a top-level "locale_us.xml" counts. A copy
				// inside a folder is skipped.
				if (ze.getName().equals("locale_us.xml")) {
					foundEnglishTranslation = true;
					Document xmlDocument = xmlFactory.build(zipInputStream);
					// getChild returns null when the root has no UILanguage child, and the next
					// line then throws a NullPointerException.
					Element uiLanguageTag = xmlDocument.getRootElement().getChild("UILanguage");
					uiLanguageTag.getChildren()
								.forEach(c -> localeKeys.add(
										restoreLineBreaks(c.getAttributeValue("key"))));
					// Only the first matching entry is read, and later ones are ignored.
					break;
				}
			}

			// Without a locale file every reference is collected as missing, but the check below
			// throws the "not found" error first.
			for (SourceCodeOccurrence reference : references) {
				if (!localeKeys.contains(reference.getText())) {
					missingTranslations.add(reference.getText());
				}
			}
			if (!foundEnglishTranslation) throw new IOException("Could not find us english translation xml in " + languageBundleZipPath);
			// For two missing texts A and B the message reads "\t2 missing translations: \nA\n B".
			if (!missingTranslations.isEmpty())
				throw new IOException(missingTranslations.stream().collect(
						Collectors.joining("\n ", "\t" + missingTranslations.size() + " missing translations: " + "\n", "")));
		}
		// Reached only when the file was found and every reference text has a key.
		logger.info("Success! All existing source code texts are translated!");
	}

	/**
	 * Counts distinct texts per module, ordered by ModuleMetaInfo.compareTo and printed through
	 * its toString as "name-version: count".
	 */
	public static String getModuleInfoString(Set<SourceCodeOccurrence> sourceCodeOccurrences) {
		return groupByModule(sourceCodeOccurrences).entrySet().stream()
				.map(entry -> String.format("%s: %d", entry.getKey(), entry.getValue().size()))
				.collect(Collectors.joining("\n"));
	}

	/**
	 * The order of checks matters. "master" matches in any case, while the prefix checks are
	 * case-sensitive. For example, "feature-123-4_x" returns "ln:feature/123". A patch branch
	 * yields defaultLanguage only when allowed. A null branchName throws a NullPointerException.
	 */
	public static String validateBranchName(String branchName, String defaultLanguage, boolean allowPatchbranch){
		if (branchName.equalsIgnoreCase("master")) {
			return defaultLanguage;
		}
		else {
			Matcher matcher = featureBranchPattern.matcher(branchName);
			if (matcher.matches()) {
				return "ln:feature/" + matcher.group(1);
			}
			else if (patchBranchPattern.matcher(branchName).matches()) {
				if (allowPatchbranch)
					return defaultLanguage;
				else
					throw new IllegalStateException("Patch branch is not allowed to be sent for translation.");
			}
			else if (branchName.startsWith("CalnoLio")) {
				return branchName;
			}
			else if (branchName.startsWith("MC")) {
				return branchName;
			}
			else if (branchName.startsWith("ln:feature/"))
				return branchName;
			else {
				throw new IllegalArgumentException("Wrong parameter: ReleaseKey should start with CalnoLio or MC or ln:feature/");
			}
		}
	}

	/**
	 * Writes the data read from the input stream to a file at a given path location.
	 *
	 * @param stream	stream from which to read raw file data
	 * @param outputFile  target path to store resulting file at
	 * @return on success, true
	 * @throws IOException on any fault
	 */
	private static boolean writeStreamToFile(InputStream stream, Path outputFile) throws IOException {
		// Files.newOutputStream creates the file or truncates an existing one.
		try (OutputStream stringFile = Files.newOutputStream(outputFile)) {
			// The input stream is not closed here, so the caller owns it.
			stream.transferTo(stringFile);
		}
		return true;
	}

	private static Map<ModuleMetaInfo, Set<String>> groupByModule(Set<SourceCodeOccurrence> sourceCodeOccurrences) {
		// A TreeMap with natural ordering rejects null keys, so an occurrence without a module
		// throws a NullPointerException in computeIfAbsent.
		final Map<ModuleMetaInfo, Set<String>> occurrencesPerModule = new TreeMap<>();
		for (SourceCodeOccurrence sourceCodeOccurrence : sourceCodeOccurrences) {
			occurrencesPerModule.computeIfAbsent(sourceCodeOccurrence.getModuleMetaInfo(), m -> new HashSet<>())
					.add(sourceCodeOccurrence.getText());
		}
		return occurrencesPerModule;
	}

	/**
	 * Restores CRLF linebreaks representations in translation texts.
	 * @param text to restore line breaks in
	 * @return the restored text
	 */
	private static String restoreLineBreaks(String text) {
		// Each literal \_CRLF_\ marker becomes a single "\n", not "\r\n". A null text passes
		// through as null.
		return text == null ? null : text.replace("\\_CRLF_\\", "\n");
	}
}
