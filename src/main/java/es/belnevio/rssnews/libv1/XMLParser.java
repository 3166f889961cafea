/*
 * Thin layer over the JDK's DOM parser: a feed is parsed from a string or from an app-private
 * file, and getCDataValue then pulls single text values out of an item element.
 */
package es.belnevio.rssnews.libv1;

import android.content.Context;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Not namespace-aware, so prefixed names such as "dc:date" are matched as they are written.
 */
public class XMLParser {

	public Document getDomElement(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Gives null when the private file is missing or is not XML.
	 */
	public Document getDomElementFromFile(Context context, String fileName) {
		try {
			InputStream in = context.openFileInput(fileName);
			try {
				// Parsing the raw stream lets the parser take the encoding from the XML
				// declaration, unlike Utils.readTextFile, which always uses UTF-8.
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Utils.Log("Error parsing " + fileName + ": " + e);
			return null;
		}
	}

	/**
	 * The trimmed text, CDATA or plain, of the first element tag inside item, or "" when there is none.
	 */
	public String getCDataValue(Element item, String tag) {
		// Matches descendants at any depth in document order, so a nested element with the same
		// name can be the one taken.
		NodeList nl = item.getElementsByTagName(tag);
		if (nl.getLength() == 0) {
			return "";
		}
		// getTextContent joins all text and CDATA below the element, so the padded CDATA name "
		// Motor " comes out as "Motor".
		return nl.item(0).getTextContent().trim();
	}
}
