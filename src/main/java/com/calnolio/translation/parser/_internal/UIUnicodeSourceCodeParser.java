/*
 * Scans one Java or properties document for UI text literals and passes each one to the consumer.
 * It records the fully qualified class name first, then repeatedly lets the current state consume
 * tokens. Every state consumes at least one token per call, so the loop ends.
 */
package com.calnolio.translation.parser._internal;

import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIUnicodeSourceCodeParser {
    private final Consumer<String> stringConsumer;

    public UIUnicodeSourceCodeParser(final Consumer<String> stringConsumer) {
        this.stringConsumer = stringConsumer;
    }

    public void parseDocument(final ParseDocument parseDocument) {
        resolveFullyQualifiedName(parseDocument, parseDocument.getDocument());
        final ParseCursor cur = new ParseCursor(parseDocument, this.stringConsumer);
        while (!cur.atEnd()) {
            cur.currentState().parse(cur);
        }
    }

    private static void resolveFullyQualifiedName(final ParseDocument parseDocument, final StringBuilder document) {
        // The first "package ...;" in the raw text wins, and whitespace inside it is removed. With
        // class Foo, "package com.a .b;" gives com.a.b.Foo, and no match leaves just Foo.
        Matcher m = Pattern.compile("package ([^;]+);", Pattern.DOTALL).matcher(document);
        if (m.find())
            parseDocument.setFullyQualifiedClassName(m.group(1).replaceAll("\\s", "") + "." + parseDocument.getClassName());
        else
            parseDocument.setFullyQualifiedClassName(parseDocument.getClassName());
    }
}
