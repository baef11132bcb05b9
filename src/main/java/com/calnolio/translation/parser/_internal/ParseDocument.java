/*
 * Carries one source file's simple class name and text through parsing, plus the fully qualified
 * name that UIUnicodeSourceCodeParser sets from the package declaration. That name stays null
 * until parseDocument runs.
 */
package com.calnolio.translation.parser._internal;

public class ParseDocument {

    private final String className;
    private final StringBuilder document;
    private String fullyQualifiedClassName;

    public ParseDocument(final String className, final StringBuilder document) {
        this.className = className;
        this.document = document;
    }

    public void setFullyQualifiedClassName(final String fullyQualifiedClassName) {
        this.fullyQualifiedClassName = fullyQualifiedClassName;
    }

    public String getFullyQualifiedClassName() {
        return fullyQualifiedClassName;
    }

    public String getClassName() {
        return className;
    }

    public StringBuilder getDocument() {
        return document;
    }

}
