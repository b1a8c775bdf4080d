/*
 * Parses JMeter-style results XML through SAX callbacks, turning each top-level httpSample element
 * into a SampleResult appended to list. startElement fills the result from the element's
 * attributes, characters gathers the element's text, and endElement reads that text to flag
 * assertion failures or errors inside an assertionResult. Nested httpSample elements only move
 * level, so they add no entries.
 */
package net.welnoria.jweter

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class SaxSampleHandler extends DefaultHandler {

    def list = []
    def current
    def currentTextNodeValue
    def count = 0
    // nesting depth of httpSample elements; only top-level samples are collected
    int level = 0
    boolean jtl12, inAssertionElement

    @Override
    void startElement(String ns, String localName, String qName, Attributes attrs) {
        currentTextNodeValue = ""
        switch (qName) {
            case "testResults":
                // True only when the version attribute is exactly "1.2"; a missing attribute gives
                // false.
                jtl12 = attrs.getValue("version") == "1.2"
                break
            case "httpSample":
                if (level == 0) {
                    current = new SampleResult()
                    current.label = attrs.getValue("lb")
                    current.timestamp = attrs.getValue("ts") as long
                    current.time = attrs.getValue("t") as long
                    // new Boolean(String) is true only for "true" in any letter case; other text
                    // or null gives false.
                    current.success = new Boolean(attrs.getValue("s"))
                    current.responseCode = attrs.getValue("rc")
                    list << current
                }
                level++
                break
            case "assertionResult":
                inAssertionElement = true
                break
        }
    }

    @Override
    void characters(char[] chars, int offset, int length) {
        // Each call appends to the text started by the last element; for example offset 3,
        // length 4 copies chars[3..6].
        currentTextNodeValue += new String(chars[offset..offset + length - 1] as char[])
    }

    @Override
    void endElement(String ns, String localName, String qName) {
        switch (qName) {
            case "httpSample":
                level--
                if (level == 0) {
                    count++
                    current = null
                }
                break
            case "assertionResult":
                inAssertionElement = false
                break
            case "failure":
                // Failure text "true" sets the flag; "false" or other text leaves it as it was.
                if (inAssertionElement && new Boolean(currentTextNodeValue)) {
                    current.assertionFailure = true
                }
                break
            case "error":
                if (inAssertionElement && new Boolean(currentTextNodeValue)) {
                    current.assertionError = true
                }
                break
        }
    }
}
