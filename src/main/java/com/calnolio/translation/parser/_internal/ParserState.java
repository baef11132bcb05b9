/*
 * Character-level state machine that finds string literals belonging to UIName, UIText and
 * UITextBlock entries in Java source. Each constant's parse consumes at least one token and may
 * push, pop or replace states on the cursor's stack; the state on top handles the next token.
 * Ordinary literals and comments are skipped, so keywords inside them are ignored. After a
 * keyword, the machine expects a dot and then nameDE, textDE, DE or iif...thenDE, and it collects
 * the literal text, joining adjacent literals. The text is emitted when ';', ',', a param or
 * otherwise call, a closing context, or another UI keyword ends it. For example,
 * UIName.nameDE("Hallo").param(x); emits Hallo.
 */
package com.calnolio.translation.parser._internal;

import java.util.Arrays;
import java.util.function.Consumer;

public enum ParserState {
    /**
     * Top level. A quote enters OUT_STRING so text inside ordinary literals is never taken for a
     * keyword, and a 'U' that begins a UI keyword enters UI_CLASS.
     */
    NONE {
        @Override
        public void parse(final ParseCursor cursor) {
            final int curPos = cursor.advance();
            final String tok = cursor.tokenAt(curPos);
            switch (tok) {
                case "\"": {
                    cursor.pushState(OUT_STRING);
                    break;
                }
                case "U": {
                    matchUiKeyword(cursor, tok, curPos, c -> c.pushState(UI_CLASS));
                    break;
                }
                case "/":
                    cursor.pushState(POSSIBLE_COMMENT);
                    break;
            }
        }
    },
    /**
     * Entered after a '/'. The next token decides between a line comment, a block comment or
     * neither; in the last case that token is consumed without being seen by the state below.
     */
    POSSIBLE_COMMENT {
        @Override
        public void parse(final ParseCursor cursor) {
            final String tok = cursor.nextToken();
            switch (tok) {
                case "/":
                    cursor.popState();
                    cursor.pushState(IN_COMMENT_LINE);
                    break;
                case "*":
                    cursor.popState();
                    cursor.pushState(IN_COMMENT_BLOCK);
                    break;
                default:
                    cursor.popState();
                    break;
            }
        }
    },
    IN_COMMENT_BLOCK {
        @Override
        public void parse(final ParseCursor cursor) {
            final int curPos = cursor.advance();
            final String tok = cursor.tokenAt(curPos);
            if ("*".equals(tok) && cursor.hasAhead(1) && cursor.tokenAt(curPos + 1).equals("/")) {
                cursor.skipOne();
                cursor.popState();
            }
        }
    },
    /**
     * The newline that ends the comment is consumed here.
     */
    IN_COMMENT_LINE {
        @Override
        public void parse(final ParseCursor cursor) {
            final String tok = cursor.nextToken();
            if ("\n".equals(tok)) {
                cursor.popState();
            }
        }
    },
    /**
     * Right after a keyword. Whitespace is skipped and a dot leads to the entry method name; any
     * other token, such as the rest of a longer identifier or a parenthesis, pops back to the
     * enclosing state.
     */
    UI_CLASS {
        @Override
        public void parse(final ParseCursor cursor) {
            final String tok = cursor.nextToken();
            switch (tok) {
                case " ":
                case "\r":
                case "\t":
                case "\n":
                    break;
                case ".": {
                    cursor.pushState(POINT);
                    break;
                }
                case "\"": {
                    cursor.pushState(OUT_STRING);
                    break;
                }
                case "/":
                    cursor.pushState(POSSIBLE_COMMENT);
                    break;
                default:
                    cursor.popState();
                    break;
            }
        }
    },
    /**
     * Matches the first letter plus the rest of the word against nameDE, textDE, DE or iif. If the
     * first letter fits but the word does not, POINT stays on the stack and the next token is
     * tried; any other letter pops through UI_CLASS. For example, UIText.foo pops at 'f'.
     */
    POINT {
        @Override
        public void parse(final ParseCursor cursor) {
            final String tok = cursor.nextToken();
            switch (tok) {
                case " ":
                case "\r":
                case "\t":
                case "\n":
                    break;
                case "n":
                    if (matchTokens(cursor, tok, nameDEChars)) {
                        cursor.pushState(UI_ENTRY);
                    }
                    break;
                case "t":
                    if (matchTokens(cursor, tok, textDEChars)) {
                        cursor.pushState(UI_ENTRY);
                    }
                    break;
                case "D":
                    if (matchTokens(cursor, tok, deChars)) {
                        cursor.pushState(UI_ENTRY);
                    }
                    break;
                case "i":
                    if (matchTokens(cursor, tok, iifChars)) {
                        cursor.pushState(IIF);
                    }
                    break;
                case "/":
                    cursor.pushState(POSSIBLE_COMMENT);
                    break;
                default:
                    cursor.popUntilState(UI_CLASS);
                    break;
            }
        }
    },
    /**
     * Waits for the opening quote of the text and ignores tokens such as '('. A ';' or a param
     * call before any literal ends the entry; flushText then emits nothing because the buffer is
     * empty.
     */
    UI_ENTRY {
        @Override
        public void parse(final ParseCursor cursor) {
            final String tok = cursor.nextToken();
            switch (tok) {
                case ";":
                    cursor.flushText();
                    cursor.popUntilState(UI_CLASS);
                    break;
                case "p": {
                    if (matchTokens(cursor, tok, paramChars)) {
                        cursor.flushText();
                        cursor.popUntilState(UI_CLASS);
                    }
                    break;
                }
                case "\"": {
                    cursor.pushState(IN_STRING);
                    break;
                }
                case "/":
                    cursor.pushState(POSSIBLE_COMMENT);
                    break;
            }
        }
    },
    /**
     * Ignores the condition of an iif call, including any quotes in it, until thenDE appears. It
     * then replaces itself with UI_ENTRY so the then-text is collected.
     */
    IIF {
        @Override
        public void parse(final ParseCursor cursor) {
            final String tok = cursor.nextToken();
            switch (tok) {
                case "t":
                    if (matchTokens(cursor, tok, thenDEChars)) {
                        cursor.popState();
                        cursor.pushState(UI_ENTRY);
                    }
                    break;
                case "/":
                    cursor.pushState(POSSIBLE_COMMENT);
                    break;
                default:
            }
        }
    },
    /**
     * Skips a literal that is not collected. A backslash consumes a following quote or backslash,
     * so backslash-quote does not end the literal and a double backslash does not escape the
     * closing quote.
     */
    OUT_STRING {
        @Override
        public void parse(final ParseCursor cursor) {
            final String tok = cursor.nextToken();
            if ("\\".equals(tok)) {
                if (!matchTokens(cursor, tok, new String[]{"\\", "\""})) {
                    matchTokens(cursor, tok, new String[]{"\\", "\\"});
                }
            } else if ("\"".equals(tok)) {
                cursor.popState();
            }
        }
    },
    /**
     * Collects literal text. The escapes for newline, quote, backslash and apostrophe are decoded.
     * Any other backslash is kept and the next character is appended as written, so backslash-t
     * stays two characters. The closing quote pushes MERGE_STRINGS above this state, which keeps
     * the buffer open for concatenation.
     */
    IN_STRING {
        @Override
        public void parse(final ParseCursor cursor) {
            final int curPos = cursor.advance();
            final String tok = cursor.tokenAt(curPos);
            if ("\"".equals(tok)) {
                cursor.pushState(MERGE_STRINGS);
            } else if ("\\".equals(tok) && matchTokens(cursor, tok, new String[]{"\\", "n"})) {
                cursor.appendText("\n");
            } else if ("\\".equals(tok) && matchTokens(cursor, tok, new String[]{"\\", "\""})) {
                cursor.appendText("\"");
            } else if ("\\".equals(tok) && matchTokens(cursor, tok, new String[]{"\\", "\\"})) {
                cursor.appendText("\\");
            } else if ("\\".equals(tok) && matchTokens(cursor, tok, new String[]{"\\", "'"})) {
                cursor.appendText("'");
            } else {
                cursor.appendText(tok);
            }
        }
    },
    /**
     * Handles what follows a closing quote. '+' and whitespace are ignored, and another quote pops
     * back to IN_STRING, so "Hal" + "lo" is collected as Hallo. A ',' or ';' emits the buffer and
     * leaves the entry. A new UI keyword also emits it, then pops to UI_CLASS and pushes a fresh
     * UI_CLASS for the new entry.
     */
    MERGE_STRINGS {
        @Override
        public void parse(final ParseCursor cursor) {
            final int curPos = cursor.advance();
            final String tok = cursor.tokenAt(curPos);
            switch (tok) {
                case ",":
                case ";":
                    cursor.flushText();
                    cursor.popUntilState(UI_CLASS);
                    break;
                case "U": {
                    matchUiKeyword(cursor, tok, curPos, c -> {
                        c.flushText();
                        c.popUntilState(UI_CLASS);
                        c.pushState(UI_CLASS);
                    });
                    break;
                }
                case "\"": {
                    cursor.popState();
                    break;
                }
                case ".": {
                    // This removes only the MERGE_STRINGS on top, leaving IN_STRING below the new
                    // POINT_AFTER_STRING.
                    cursor.popUntilState(MERGE_STRINGS);
                    cursor.pushState(POINT_AFTER_STRING);
                    break;
                }
                case "/":
                    cursor.pushState(POSSIBLE_COMMENT);
                    break;
                case ")":
                    // Pushed above this state so that a later dot can pop both and carry on as a
                    // method call on the string.
                    cursor.pushState(PARENTHESIS_AFTER_STRING);
                    break;
            }
        }
    },
    /**
     * Handles a method call on the collected text. Method names and arguments other than the ones
     * matched below are ignored until a terminator.
     */
    POINT_AFTER_STRING {
        @Override
        public void parse(final ParseCursor cursor) {
            final int curPos = cursor.advance();
            final String tok = cursor.tokenAt(curPos);
            switch (tok) {
                case ",":
                case ";":
                    cursor.flushText();
                    cursor.popUntilState(UI_CLASS);
                    break;
                // otherwise emits the text so far and pops through IN_STRING back to UI_ENTRY, so
                // the next literal becomes a separate string. Trace for
                // UIName.nameDE("Ja").otherwise("Nein"); — after ").", the stack is
                // [POINT_AFTER_STRING, IN_STRING, UI_ENTRY, POINT, UI_CLASS]; otherwise emits Ja
                // and leaves [UI_ENTRY, POINT, UI_CLASS]; Nein is then emitted at the ';'.
                case "o": {
                    if (matchTokens(cursor, tok, otherwiseChars)) {
                        cursor.flushText();
                        cursor.popUntilState(IN_STRING);
                    }
                    break;
                }
                case "p":
                    if (matchTokens(cursor, tok, paramChars)) {
                        cursor.flushText();
                        cursor.popUntilState(UI_CLASS);
                    }
                    break;
                case "/":
                    cursor.pushState(POSSIBLE_COMMENT);
                    break;
                case "U":
                    matchUiKeyword(cursor, tok, curPos, c -> {
                        c.flushText();
                        c.popUntilState(UI_CLASS);
                        c.pushState(UI_CLASS);
                    });
                    break;
            }
        }
    },
    /**
     * Reached after a ')' that follows a literal. A dot continues as a call on the string, while
     * any other non-space token, such as the ';' ending the statement, emits the text and leaves
     * the entry.
     */
    PARENTHESIS_AFTER_STRING {
        @Override
        public void parse(final ParseCursor cursor) {
            final String tok = cursor.tokenAt(cursor.advance());
            switch (tok) {
                case " ":
                case "\n":
                case "\t":
                case "\r":
                    break;
                case ".": {
                    cursor.popUntilState(MERGE_STRINGS);
                    cursor.pushState(POINT_AFTER_STRING);
                    break;
                }
                case "/":
                    cursor.pushState(POSSIBLE_COMMENT);
                    break;
                default: {
                    cursor.flushText();
                    cursor.popUntilState(UI_CLASS);
                    break;
                }

            }
        }
    };

    /**
     * Keyword spellings are split into one-character tokens so they can be compared with
     * peekTokens output.
     */
    private static final String[] uiNameChars = "UIName".split("");
    private static final String[] uiTextChars = "UIText".split("");
    private static final String[] uiTextBlockChars = "UITextBlock".split("");
    private static final String[] iifChars = "iif".split("");
    private static final String[] thenDEChars = "thenDE".split("");
    private static final String[] otherwiseChars = "otherwise".split("");
    private static final String[] paramChars = "param".split("");
    private static final String[] deChars = "DE".split("");
    private static final String[] nameDEChars = "nameDE".split("");
    private static final String[] textDEChars = "textDE".split("");

    public abstract void parse(final ParseCursor cursor);

    /**
     * compareTo[0] is compared with initialToken, which is already consumed, and the rest with the
     * tokens ahead. Those tokens are skipped only on a full match; for example, initial "p"
     * followed by "aram" matches paramChars and moves four tokens.
     */
    private static boolean matchTokens(final ParseCursor cursor, final String initialToken, final String[] compareTo) {
        final int compareSize = compareTo.length - 1;
        if (cursor.hasAhead(compareSize)) {
            var peeked = cursor.peekTokens(initialToken, compareSize);
            if (Arrays.equals(peeked, compareTo)) {
                cursor.skip(compareSize);
                return true;
            }
        }
        return false;
    }

    private static void matchUiKeyword(
        final ParseCursor cursor,
        final String initialToken,
        final int tokenPosition,
        final Consumer<ParseCursor> matchCallback) {
        // UITextBlock is tried before UIText because UIText is its prefix. In the other order,
        // UITextBlock would match as UIText and the leftover 'B' would pop UI_CLASS at once.
        for (String[] uiTypeChar : Arrays.asList(uiNameChars, uiTextBlockChars, uiTextChars)) {
            final int compareSize = uiTypeChar.length - 1;
            if (cursor.hasAhead(compareSize)) {
                var peeked = cursor.peekTokens(initialToken, compareSize);
                if (Arrays.equals(peeked, uiTypeChar)) {
                    //we need to make sure that the matched keyword starts the document or is preceded by a non-alphanumeric char
                    if (tokenPosition == 0 || !Character.isLetterOrDigit(cursor.tokenAt(tokenPosition - 1).charAt(0))) {
                        cursor.skip(compareSize);
                        matchCallback.accept(cursor);
                        return;
                    }
                }
            }
        }
    }
}
