/*
 * Collects translatable string occurrences from Java, properties and XML sources found under local
 * directories and inside jar files. parse walks every local path breadth-first, then every entry
 * of every jar, and hands each file to parseStream. parseStream picks a parser by the lowercased
 * file extension: java and properties go to the character-level UI parser, xml goes to XMLParser,
 * and any other extension goes to at most one registered AdditionalFileParser. All parsers add
 * into the single occurrences field, which is never cleared, so results accumulate across calls to
 * parse. The controller is polled for cancellation before each path and each file, and it receives
 * progress callbacks.
 */
package com.calnolio.translation.parser;

import com.calnolio.translation.ModuleMetaInfo;
import com.calnolio.translation.SourceCodeOccurrence;
import com.calnolio.translation.parser._internal.ParseDocument;
import com.calnolio.translation.parser._internal.UIUnicodeSourceCodeParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class SourceCodeParser {

    /**
     * Shared result set filled by every parser. The unmodifiable view returned by parse is backed
     * by it, so later additions show up in that view.
     */
    private final Set<SourceCodeOccurrence> occurrences = new HashSet<>();

    private final SourceCodeParserController controller;
    private final Collection<String> includePatterns = new HashSet<>();
    private final Collection<String> excludePatterns = new HashSet<>();
    private final List<ModuleArtifact> moduleArtifacts;
    private final List<Path> localPaths;
    private final List<AdditionalFileParser> additionalParsers = new ArrayList<>();
    private final String projectName;
    private final Logger logger;
    private final ModuleNameExtractor moduleNameExtractor;

    /**
     * build new instance
     *
     * @param controller - an implementation of {@link SourceCodeParserController} to get status updates. The implementation is optional, see {@link SourceCodeParserController#EMPTY}
     * @param localPaths - a collection of paths to local files. Sources will be parsed recursively from the path
     * @param moduleArtifacts - a collection of {@link ModuleArtifact}'s to parse source files from
     * @param projectName - the name of the project to parse, for information extraction
     * @param includePatterns - a collection of file patterns; java, properties and xml files matching one of them are skipped
     * @param excludePatterns - a collection of file patterns; matching files are parsed even if they match an include pattern
     */
    public SourceCodeParser(
            final SourceCodeParserController controller,
            final Collection<Path> localPaths,
            final Collection<ModuleArtifact> moduleArtifacts,
            final ModuleNameExtractor moduleNameExtractor,
            final String projectName,
            @Nullable final Collection<String> includePatterns,
            @Nullable final Collection<String> excludePatterns,
            @NotNull final Logger logger) {
        this.controller = controller;
        this.moduleNameExtractor = moduleNameExtractor;
        // Copied so that later changes to the caller's collections do not alter what parse visits.
        this.localPaths = new ArrayList<>(localPaths);
        this.moduleArtifacts = new ArrayList<>(moduleArtifacts);
        this.projectName = projectName;
        this.logger = logger;
        // A null include collection is treated as empty, and then shouldSkip returns false for
        // every file. A null exclude collection means any include match is skipped.
        if (includePatterns != null) {
            this.includePatterns.addAll(includePatterns);
        }
        if (excludePatterns != null) {
            this.excludePatterns.addAll(excludePatterns);
        }

    }

    /**
     * start parsing java and xml source files.
     *
     * @implNote incremental status updates will be returned with {@link SourceCodeParserController}
     */
    public Set<SourceCodeOccurrence> parse() throws IOException, JDOMException {
        // Local paths are all processed before any jar.
        for (var localPath : localPaths) {
            logger.info("parsing local source files in " + localPath);
            parsePath(localPath);
        }
        for (var moduleArtifact : moduleArtifacts) {
            logger.info("parsing java source file " + moduleArtifact);
            // The jar is closed after all its entries are read. If the jar cannot be opened, the
            // IOException leaves parse, so finishedParsing is not called.
            try (var jar = new JarFile(moduleArtifact.getJarFile())) {
                // Every entry of one jar shares the artifact's meta info, so the supplier below
                // just returns it.
                var moduleMetaInfo = moduleArtifact.getModuleMetaInfo();
                for (var it = jar.entries().asIterator(); it.hasNext(); ) {
                    final JarEntry entry = it.next();
                    // Directory entries also pass through parseStream; entries whose extension no
                    // parser handles are left unread there.
                    logger.debug("parsing java source file entry " + entry.getName());
                    parseStream(jar.getInputStream(entry), entry.getName(), () -> moduleMetaInfo);
                }
            }
        }
        // Also reached after a cancellation, which only makes the per-path and per-file steps
        // return early, so the controller gets whatever was collected so far.
        controller.finishedParsing(Collections.unmodifiableSet(occurrences));
        return Collections.unmodifiableSet(occurrences);
    }

    /**
     * used to bind external parsers to this one.
     *
     * @param extension additional file parser
     */
    public void addAdditionalFileParser(final AdditionalFileParser extension) {
        // Parsers added before parse is called are consulted for every file of that run.
        this.additionalParsers.add(extension);
    }

    /**
     * A cancellation seen here skips this whole tree. A cancellation during the walk still lets
     * directory listing and file opening go on, but parseStream then returns without reading.
     */
    private void parsePath(final Path path) throws IOException, JDOMException {
        if (controller.isParsingCanceled()) {
            logger.info("aborting due to parserController");
            return;
        }
        // Breadth-first queue plus a visited set. visited.add returns false for a path already
        // seen, so a path listed twice is queued only once.
        final Deque<Path> currentProcessing = new LinkedList<>();
        final Set<Path> visited = new HashSet<>();
        currentProcessing.add(path);
        visited.add(path);
        while (!currentProcessing.isEmpty()) {
            final var visitedPath = currentProcessing.remove();
            if (Files.isDirectory(visitedPath)) {
                // try-with-resources closes the listing stream, releasing the directory handle
                // before its children are processed.
                try (var list = Files.list(visitedPath)) {
                    list.filter(visited::add).forEach(currentProcessing::add);
                }
            } else {
                // Unreadable entries and anything that is not a regular file are passed over
                // without a message.
                if (Files.isReadable(visitedPath) && Files.isRegularFile(visitedPath)) {
                    logger.debug("parsing local source file " + visitedPath);
                    // The absolute path serves both as the module name whose extension selects the
                    // parser and as the input to the name extractor.
                    String extractModulePath = visitedPath.toAbsolutePath().toString();
                    try (final var in = Files.newInputStream(visitedPath)) {
                        // The extractor runs lazily. For java and properties files it runs once
                        // per string found. For xml it runs once per file that is not skipped. For
                        // files handled by an additional parser it never runs.
                        parseStream(in, extractModulePath, () -> moduleNameExtractor.extractFromLocalFile(projectName, extractModulePath));
                    }
                }
            }
        }

    }

    private void parseStream(final InputStream in, final String module, final Supplier<ModuleMetaInfo> moduleMetaInfo) throws IOException, JDOMException {
        // The extension is everything after the last dot, lowercased, so "src/Foo.JAVA" gives
        // "java". A name without a dot gives the whole name, because lastIndexOf returns -1 and
        // the substring starts at 0.
        final String extension = module.substring(module.lastIndexOf('.') + 1).toLowerCase();
        if (controller.isParsingCanceled()) {
            return;
        }
        // Built-in extensions return before additional parsers are consulted, so an
        // AdditionalFileParser claiming java, properties or xml is never used for those files.
        switch (extension) {
            case "java":
            case "properties":
                parseJavaSource(in, module, moduleMetaInfo);
                return;
            case "xml":
                parseXmlSource(in, module, moduleMetaInfo);
                return;
        }
        final var applicableAdditionalParsers = additionalParsers.stream()
                .filter(additionalParser -> additionalParser.isHandlingFileExtension(extension))
                .collect(Collectors.toList());

        // Two parsers claiming one extension are treated as a configuration error and abort parse.
        if (applicableAdditionalParsers.size() > 1) {
            throw new IllegalStateException("configured two additional file parsers for file extension " + extension);
        }

        if (applicableAdditionalParsers.size() == 1) {
            // The additional parser gets the shared set directly and no module meta info, and
            // include and exclude patterns are not applied to these files.
            applicableAdditionalParsers.get(0).parse(in, module, occurrences);
        }
    }

    private void parseJavaSource(final InputStream in, final String module, final Supplier<ModuleMetaInfo> moduleMetaInfo) throws IOException {
        if (shouldSkip(module)) {
            return;
        }
        // Directory parts are stripped for both separators, then the extension. For
        // C:\src\pkg\Foo.java there is no '/', so unixname is the whole path, windowsname is
        // Foo.java and nameWithoutExtension is Foo.
        var unixname = module.substring(module.lastIndexOf('/') + 1);
        var windowsname = unixname.substring(unixname.lastIndexOf('\\') + 1);
        var nameWithoutExtension = windowsname.substring(0, windowsname.lastIndexOf('.'));
        // The whole file is read into memory and decoded as UTF-8.
        var sourceCode = readContent(in);
        final var parseDocument = new ParseDocument(nameWithoutExtension, sourceCode);
        new UIUnicodeSourceCodeParser(
                o -> {
                    // Each string found becomes one occurrence and one nextString call. An
                    // occurrence equal to one already in the set leaves the set unchanged but
                    // still triggers the callback.
                    occurrences.add(new SourceCodeOccurrence(
                            o,
                            moduleMetaInfo.get()));
                    controller.nextString();
                }
        )
                .parseDocument(parseDocument);
        // Fires after the whole document is scanned, with the name computed from the package
        // declaration before scanning began.
        controller.nextClass(parseDocument.getFullyQualifiedClassName());
    }

    private void parseXmlSource(final InputStream in, final String module, final Supplier<ModuleMetaInfo> moduleMetaInfo) throws IOException, JDOMException {
        if (shouldSkip(module)) {
            return;
        }
        // Meta info is resolved once per xml file and attached to every value the file yields.
        var parser = new XMLParser(occurrences, moduleMetaInfo.get());
        parser.parseFile(in);
    }


    /**
     * Returns true only when some include pattern occurs in the name and no exclude pattern does;
     * matching is plain substring containment. Example: include src\test is also tried as
     * src/test, so it matches the jar entry src/test/FooTest.java, and adding the exclude FooTest
     * lets that file be parsed again. A pattern written with '/' is not converted, so it does not
     * match a path written with '\'.
     */
    private boolean shouldSkip(final String moduleName) {
        for (var pattern : includePatterns) {
            if (moduleName.contains(pattern)
                    || moduleName.contains(pattern.replace("\\", "/"))) {
                for (var excludePattern : excludePatterns) {
                    if (moduleName.contains(excludePattern)
                            || moduleName.contains(excludePattern.replace("\\", "/"))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returned as a StringBuilder because ParseDocument holds its text in that form.
     */
    private static StringBuilder readContent(final InputStream in) throws IOException {
        return new StringBuilder(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Extension point for other file types. Implementations are consulted only for extensions that
     * none of the built-in cases handle.
     */
    public interface AdditionalFileParser {
        void parse(
                final InputStream in,
                final String module,
                final Set<SourceCodeOccurrence> occurrenceSet) throws IOException;

        /**
         * Receives the lowercased extension without its dot, for example "json" for "a/b.JSON".
         */
        boolean isHandlingFileExtension(String extension);
    }
}
