package com.fennovex.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import nanoxml.XMLElement;

/**
 * FormattedXMLElement is a subclass of XMLElement and extended to
 * provide us with a method to write out a nicely formatted (using tabs)
 * and presented version of the XMLElement to an IO.Writer.
 */
public class FormattedXMLElement 
    extends XMLElement
{
    /**
     * The current indent-level of this XML element (used during the
     * formattedWrite()).
     */
    protected static int indentLevel = 0;


    /**
     * Creates an element with the given tag name
     */
    public FormattedXMLElement(String tagName)
    {
        // The element starts with an empty attribute table. The two flags are passed on to
        // XMLElement unchanged.
        super(new Hashtable(), true, true);
        this.setName(tagName);
    }


    /**
     * Writes a nicely formatted (in "nested" format) out to the Writer
     * provided.
     *
     * @param writer the Writer
     * @throws IOException if problem writing
     */
    public void formattedWrite(Writer writer)
        throws IOException
    {
        // indentLevel is static, so it is shared by every element and thread. Nested writes rely
        // on the increment and decrement below staying paired.
        Enumeration
            attribs,
            children;
        int
            i;
        String
            sep = System.getProperty("line.separator"),
            key,
            val;
        FormattedXMLElement
            el;

        // An element without a name is written as bare encoded content, with no indent, tag or
        // line separator.
        if (this.getName() == null) {
            this.writeEncoded(writer, this.getContent());
            return;
        }

        for (i = 0; i < indentLevel; i++) {
            writer.write('\t');
        }

        writer.write('<');
        // Tag names are always written in upper case and attribute names in lower case, whatever
        // case was stored.
        writer.write(this.getName().toUpperCase());

        // Print the attributes
        attribs = this.enumerateAttributeNames();
        while (attribs.hasMoreElements()) {
            writer.write(' ');
            key = (String) attribs.nextElement();
            val = this.getStringAttribute(key);
            writer.write(key.toLowerCase());
            writer.write('=');
            writer.write('\"');
            this.writeEncoded(writer, val);
            writer.write('\"');
        }

        // Print the content
        if (this.getContent() != null && this.getContent().length() > 0) {
            // Just do straight output, the caller will have taken care of
            // all the formatting and nesting we need for this child
            // and all of its children (this represents the bottom level of
            // nesting)
            writer.write('>');
            this.writeEncoded(writer, this.getContent());
            writer.write('<');
            writer.write('/');
            writer.write(this.getName().toUpperCase());
            writer.write('>');
            writer.write(sep);
        } else {
            children = this.enumerateChildren();
            if (children.hasMoreElements()) {
                writer.write('>');
                writer.write(sep);

                // Children are indented one tab deeper. If a child throws, the level is not
                // restored.
                indentLevel++;
                while (children.hasMoreElements()) {
                    // Every child must be a FormattedXMLElement, or this cast fails.
                    el = (FormattedXMLElement) children.nextElement();

                    // Recursively call the fW method on this FormattedXMLElement
                    el.formattedWrite(writer);
                }
                indentLevel--;

                // Print the indent
                for (i = 0; i < indentLevel; i++) {
                    writer.write('\t');
                }

                writer.write('<');
                writer.write('/');
                writer.write(this.getName().toUpperCase());
                writer.write('>');
                writer.write(sep);
            } else {
                // An element with neither content nor children is written as self-closing, as in
                // <TAG/>.
                writer.write('/');
                writer.write('>');
                writer.write(sep);
            }
        }
    }
}
