/*
 * Writes a tree of these elements as indented XML text, one element per line, through recursive
 * formattedWrite calls. Each call writes its own tag at the given tab depth and passes depth + 1
 * to its children, so a root with one empty child yields "<ROOT>", a tab-indented "<CHILD/>", then
 * "</ROOT>", each followed by the system line separator. Tag names are written in upper case and
 * attribute names in lower case, while attribute values and text go through writeEncoded.
 */
package com.fennovex.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import nanoxml.XMLElement;

/**
 * <p> This class adds formatting to the native XML save method
 *     from NanoXML.</p>
 */
public class FormattedXMLElement
    extends XMLElement {
    public FormattedXMLElement(String name) {
        super(new Hashtable(), true, true);
        setName(name);
    }


    public void formattedWrite(Writer writer) throws IOException {
        // Starts the root at depth 0, with no indentation.
        formattedWrite(writer, 0);
    }

    public void formattedWrite(Writer writer, int space) throws IOException {
        int i;
        String sep = System.getProperty("line.separator");
        Enumeration enum_;
        String key;
        String value;
        FormattedXMLElement child;

        // A node without a name is plain text: it is written encoded, with no indentation and no
        // line break.
        if (getName() == null) {
            writeEncoded(writer, getContent());
            return;
        }

        for (i = 0; i < space; i++) {
            writer.write('\t');
        }

        writer.write('<');
        writer.write(getName().toUpperCase());

        for (enum_ = enumerateAttributeNames(); enum_.hasMoreElements(); ) {
            writer.write(' ');

            key = (String) enum_.nextElement();
            value = getStringAttribute(key);
            writer.write(key.toLowerCase());
            writer.write('=');
            writer.write('\"');
            writeEncoded(writer, value);
            writer.write('\"');
        }

        // Non-empty content wins: the element is written on one line and any children it has are
        // not written.
        if (getContent() != null && getContent().length() > 0) {
            writer.write('>');

            writeEncoded(writer, getContent());

            writer.write('<');
            writer.write('/');
            writer.write(getName().toUpperCase());
            writer.write('>');
            writer.write(sep);
        }
        else {
            enum_ = enumerateChildren();

            if (enum_.hasMoreElements()) {
                writer.write('>');
                writer.write(sep);

                for (space++; enum_.hasMoreElements(); ) {
                    // Every child must be a FormattedXMLElement, otherwise this cast throws
                    // ClassCastException.
                    child = (FormattedXMLElement) enum_.nextElement();
                    child.formattedWrite(writer, space);
                }

                // Returns to this element's depth so the closing tag lines up with the opening
                // one.
                space--;

                for (i = 0; i < space; i++) {
                    writer.write('\t');
                }

                writer.write('<');
                writer.write('/');
                writer.write(getName().toUpperCase());
                writer.write('>');
                writer.write(sep);
            }
            else {
                // An element with no content and no children is written as a self-closing tag.
                writer.write('/');
                writer.write('>');
                writer.write(sep);
            }
        }
    }
}
