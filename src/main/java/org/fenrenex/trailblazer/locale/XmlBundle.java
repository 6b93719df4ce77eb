/*
 * Builds a ResourceBundle from an XML DOM whose root element is resources, mapping the first
 * attribute of each string child to that child's text.
 */
package org.fenrenex.trailblazer.locale;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlBundle extends ResourceBundle {
	private static final G4ALogger LOG = G4ALogger.getLogger(XmlBundle.class, LogLevel.INFO);

	private Map<String, String> strings = new HashMap<>();

	public XmlBundle(Document doc) throws IOException {
		String rootName = doc.getNodeName();
		if (!rootName.equals("#document")) {
			throw new IOException("expected '#document' as root, got: " + rootName);
		}
		// The resources element must be the document's first child; any other node in that place,
		// such as a comment, is rejected.
		Node resources = doc.getFirstChild();
		rootName = resources.getNodeName();
		if (!rootName.equals("resources")) {
			throw new IOException("expected '#resources', got: " + rootName);
		}
		NodeList children = resources.getChildNodes();
		for (int i = 0, n = children.getLength(); i < n; i++) {
			Node child = children.item(i);
			String childName = child.getNodeName();
			if (childName.equals("string")) {
				NamedNodeMap attributes = child.getAttributes();
				// The key is the first attribute, whatever its name. A repeated key keeps the last
				// value, and children not named string, including whitespace text, are skipped.
				String key = attributes.item(0).getNodeValue();
				String value = child.getTextContent();
				LOG.debug("found string: '%s' = '%s'", key, value);
				strings.put(key, value);
			}
		}
	}

	@Override
	protected Object handleGetObject(String key) {
		return strings.get(key);
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.enumeration(strings.keySet());
	}

}
