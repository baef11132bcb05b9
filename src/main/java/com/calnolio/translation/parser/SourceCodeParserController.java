/*
 * Callback contract for SourceCodeParser: isParsingCanceled is polled before each local path and
 * each file, nextString fires for each extracted string, nextClass follows each scanned java or
 * properties file, and finishedParsing runs once at the end.
 */
package com.calnolio.translation.parser;

import com.calnolio.translation.SourceCodeOccurrence;

import java.util.Set;

public interface SourceCodeParserController {
    /**
     * Never cancels and ignores every progress callback.
     */
    SourceCodeParserController EMPTY = new SourceCodeParserController() {
        @Override
        public boolean isParsingCanceled() {
            return false;
        }

        @Override
        public void nextClass(final String className) {
        }

        @Override
        public void nextString() {
        }

        @Override
        public void finishedParsing(final Set<SourceCodeOccurrence> occurrenceSet) {
        }
    };

    boolean isParsingCanceled();

    void nextClass(String className);

    void nextString();

    void finishedParsing(Set<SourceCodeOccurrence> occurrences);
}
