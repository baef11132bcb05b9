/*
 * An example caller of the library. It prints every translatable text of the source trees under
 * FOLDER, one a line, and then the count of texts per module. With the service arguments it also
 * sends the texts to the translation service and checks the language bundle that it answers.
 *
 * java -cp "target/classes:target/lib/*" examples/TranslationExample.java FOLDER [ADDRESS USER PASSWORD TOKEN RELEASE]
 */

import com.calnolio.translation.ProjectBuild;
import com.calnolio.translation.SourceCodeOccurrence;
import com.calnolio.translation.SourceCodeTranslationUtil;
import com.calnolio.translation.parser.ModuleNameExtractor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslationExample {

	public static void main(String[] args) throws Exception {
		Logger logger = LoggerFactory.getLogger(TranslationExample.class);
		// Per the test of findProjectRoots, only src/main folders count as roots, found at any
		// depth but not inside another src/main.
		Set<Path> roots = SourceCodeTranslationUtil.findProjectRoots(Path.of(args[0]));
		// No source jars are passed, so every text gets the module that ModuleNameExtractor.EMPTY
		// gives local files; the two null pattern lists are what the tests pass when every file is
		// to be read.
		Set<SourceCodeOccurrence> occurrences = SourceCodeTranslationUtil.parseSourceCode(roots, List.of(),
				ModuleNameExtractor.EMPTY, "example", null, null, List.of(), logger);
		occurrences.forEach(occurrence -> System.out.println(occurrence.getText()));
		System.out.println(SourceCodeTranslationUtil.getModuleInfoString(occurrences));

		if (args.length >= 6) {
			Path bundle = Files.createTempDirectory("translation").resolve("bundle.zip");
			// The arguments go in another order than on the command line: address, release, a null
			// feature, then user, password and token, and last the path the answered bundle is
			// written to.
			SourceCodeTranslationUtil.sendStrings(args[1], args[5], null, args[2], args[3], args[4], bundle.toString(),
					occurrences, ProjectBuild.ofToday("1.0.0"), false);
			try {
				// An IOException here carries the texts that lack an English key, or says the
				// bundle has no English file, so it is printed instead of ending the run.
				SourceCodeTranslationUtil.checkRequiredTranslations(bundle, occurrences, logger);
				System.out.println("Every text has an English translation.");
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
	}
}
