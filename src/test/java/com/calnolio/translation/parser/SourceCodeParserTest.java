/*
 * Drives SourceCodeParser directly on two Java files with two texts each, and watches it through a
 * SourceCodeParserController that records each class and string it reports and the set handed to
 * finishedParsing. The set that parse returns must be that same set, even when parsing is
 * canceled. Canceling is asked for through isParsingCanceled, which here turns true once a given
 * number of classes has been reported.
 */
package com.calnolio.translation.parser;

import com.calnolio.translation.SourceCodeOccurrence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SourceCodeParserTest {

    @TempDir
    Path dir;

    /**
     * Records what the parser reports, and cancels once it has reported the given number of classes.
     */
    private static class RecordingController implements SourceCodeParserController {
        private final int cancelAfterClasses;
        private final List<String> classes = new ArrayList<>();
        private int strings;
        private Set<SourceCodeOccurrence> finished;

        private RecordingController(final int cancelAfterClasses) {
            this.cancelAfterClasses = cancelAfterClasses;
        }

        @Override
        public boolean isParsingCanceled() {
            // With 0 this is true before any file, so nothing is parsed; with 1 it turns true
            // after the first class.
            return classes.size() >= cancelAfterClasses;
        }

        @Override
        public void nextClass(final String className) {
            classes.add(className);
        }

        @Override
        public void nextString() {
            strings++;
        }

        @Override
        public void finishedParsing(final Set<SourceCodeOccurrence> occurrences) {
            finished = occurrences;
        }
    }

    private RecordingController parse(final int cancelAfterClasses) throws Exception {
        Files.writeString(dir.resolve("Foo.java"), "package a.b;\nclass Foo { Object t = UIText.DE(\"Eins\"); Object u = UIName.nameDE(\"Zwei\"); }");
        Files.writeString(dir.resolve("Bar.java"), "package a.b;\nclass Bar { Object t = UIText.DE(\"Drei\"); Object u = UIText.DE(\"Vier\"); }");
        final var controller = new RecordingController(cancelAfterClasses);
        // The null pattern lists leave both files to be read.
        final var found = new SourceCodeParser(controller, List.of(dir), List.of(), ModuleNameExtractor.EMPTY, "test",
                null, null, LoggerFactory.getLogger(SourceCodeParserTest.class)).parse();
        assertEquals(found, controller.finished);
        return controller;
    }

    private static Set<String> texts(final Set<SourceCodeOccurrence> occurrences) {
        return occurrences.stream().map(SourceCodeOccurrence::getText).collect(Collectors.toSet());
    }

    @Test
    void reportsEachClassAndStringAndTheFinishedSet() throws Exception {
        final var controller = parse(Integer.MAX_VALUE);
        // Compared as sets, so the order in which the two files are visited is not fixed by the
        // test.
        assertEquals(Set.of("a.b.Foo", "a.b.Bar"), Set.copyOf(controller.classes));
        assertEquals(4, controller.strings);
        assertEquals(Set.of("Eins", "Zwei", "Drei", "Vier"), texts(controller.finished));
    }

    @Test
    void cancellingStopsBeforeTheNextFile() throws Exception {
        // finishedParsing still runs, with an empty set, when parsing is canceled before the first
        // file.
        final var cancelledAtOnce = parse(0);
        assertEquals(List.of(), cancelledAtOnce.classes);
        assertEquals(Set.of(), cancelledAtOnce.finished);

        final var cancelledAfterOneClass = parse(1);
        assertEquals(1, cancelledAfterOneClass.classes.size());
        // The two texts of whichever file was parsed first.
        assertEquals(2, cancelledAfterOneClass.finished.size());
    }
}
