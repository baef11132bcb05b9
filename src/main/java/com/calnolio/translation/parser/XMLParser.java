/*
 * Extracts translatable values from an XML stream. It builds a full JDOM tree and walks the
 * elements depth-first from the root. For each element named TranslatableName or TranslatableText,
 * it adds that element's non-empty value attribute to the caller's occurrence set, tagged with the
 * one meta info given to the constructor.
 */
package com.calnolio.translation.parser;

import com.calnolio.translation.ModuleMetaInfo;
import com.calnolio.translation.SourceCodeOccurrence;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class XMLParser {

    /**
     * Compared with Element.getName, which is the local name, so a namespace prefix on the tag
     * does not prevent a match.
     */
    private final static Set<String> translatableTags = new HashSet<>(
        Arrays.asList(
            "TranslatableName",
            "TranslatableText"
        )
    );
    /**
     * Owned by the caller and changed in place; SourceCodeParser passes its shared result set
     * here.
     */
    private final Set<SourceCodeOccurrence> occurrences;
    private final ModuleMetaInfo moduleMetaInfo;

    public XMLParser(final Set<SourceCodeOccurrence> occurrences, final ModuleMetaInfo moduleMetaInfo) {
        this.occurrences = occurrences;
        this.moduleMetaInfo = moduleMetaInfo;
    }

    public void parseFile(final InputStream inputStream) throws IOException, JDOMException {
        final SAXBuilder jdomBuilder = new SAXBuilder();
        // do not resolve external entities or external DTDs of the parsed files
        jdomBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        jdomBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        jdomBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // The whole document is loaded before visiting. Malformed XML raises JDOMException, and
        // SourceCodeParser lets it propagate out of parse.
        final Document jdomDocument = jdomBuilder.build(inputStream);

        final Element rootNode = jdomDocument.getRootElement();

        visit(rootNode);
    }

    private void visit(final Element element) {
        // Children of a matching element are not visited, so translatable tags nested inside one
        // are not collected. Missing and empty values are skipped.
        if (translatableTags.contains(element.getName())) {
            var value = element.getAttributeValue("value");
            if (value != null && !value.isEmpty()) {
                addOccurrence(value);
            }
        } else {
            for (final Element child : element.getChildren()) {
                visit(child);
            }
        }
    }

    private void addOccurrence(final String str) {
        // All values from one file share the same meta info instance.
        this.occurrences.add(new SourceCodeOccurrence(str, moduleMetaInfo));
    }
}
