/*
 * Holds the scanning position, the state stack and the text being collected for one document. The
 * text is split into one-character strings. ParserState constants read and advance the position,
 * push and pop states, and append characters. flushText hands a completed string to the sink.
 */
package com.calnolio.translation.parser._internal;

import java.util.Deque;
import java.util.LinkedList;
import java.util.function.Consumer;

class ParseCursor {
    private final Consumer<String> sink;
    /**
     * split("") yields one string per UTF-16 char, so a character outside the Basic Multilingual
     * Plane takes two entries.
     */
    private final String[] chars;
    /**
     * The head is the top of the stack. An empty stack reads as NONE, which is never pushed.
     */
    private final Deque<ParserState> stateStack = new LinkedList<>();
    private int position = 0;
    private TextBuffer pending;

    ParseCursor(final ParseDocument parseDocument, Consumer<String> sink) {
        this.chars = parseDocument.getDocument().toString().split("");
        this.sink = sink;
    }

    boolean atEnd() {
        return position >= chars.length;
    }

    /**
     * True when index position+count exists, that is, when count+1 tokens remain. matchTokens
     * calls it after advancing past the first letter, so a keyword needs one more token after it
     * in order to match.
     */
    boolean hasAhead(final int count) {
        return position + count < chars.length;
    }

    /**
     * Returns now followed by the count tokens starting at position, without moving. For example,
     * now "p" and count 4 over "aram;" gives p, a, r, a, m.
     */
    String[] peekTokens(String now, int count) {
        final String[] res = new String[count + 1];
        res[0] = now;
        for (int i = position; i < position + count; i++) {
            res[i - position + 1] = tokenAt(i);
        }
        return res;
    }

    String nextToken() {
        return tokenAt(advance());
    }

    String tokenAt(final int pos) {
        assert pos >= 0 && pos < chars.length;
        return chars[pos];
    }

    int advance() {
        return position++;
    }

    ParserState currentState() {
        return stateStack.isEmpty() ? ParserState.NONE : stateStack.peek();
    }

    void skipOne() {
        skip(1);
    }

    void skip(final int count) {
        assert count > 0;
        position += count;
    }

    void pushState(final ParserState state) {
        stateStack.addFirst(state);
    }

    void popState() {
        if (!stateStack.isEmpty()) {
            stateStack.remove();
        }
    }

    /**
     * Removes states up to and including the first one equal to state, and empties the stack if
     * that state is absent. For example, [UI_ENTRY, POINT, UI_CLASS] with UI_CLASS leaves the
     * stack empty, which means NONE.
     */
    void popUntilState(final ParserState state) {
        if (!stateStack.isEmpty()) {
            ParserState current = null;
            while (current != state && !stateStack.isEmpty()) {
                current = stateStack.poll();
            }
        }
    }

    void appendText(final String tok) {
        if (pending == null) {
            pending = new TextBuffer();
        }
        pending.append(tok);
    }

    /**
     * An empty buffer is dropped rather than emitted, so an empty literal yields no string. The
     * buffer is reset either way, so the next appendText starts a new string.
     */
    void flushText() {
        if (pending != null) {
            if (pending.hasText()) {
                emit(pending);
            }
        }
        pending = null;
    }

    private void emit(TextBuffer buffer) {
        sink.accept(buffer.text());
    }

    private static class TextBuffer {
        private final StringBuilder buffer = new StringBuilder();

        private void append(final String tok) {
            buffer.append(tok);
        }

        private boolean hasText() {
            return buffer.length() > 0;
        }

        private String text() {
            return buffer.toString();
        }
    }
}
