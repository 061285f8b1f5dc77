package palio.config;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Helpers for reading the XML configuration and other XML documents. */
public class ConfigurationUtils {

    /** True for "true", "yes", "y" and "1", in any case; false for anything else and null. */
    public static boolean parseBoolean(String value) {
        if (value == null)
            return false;
        // Trimmed and lowercased first, so " YES " gives true.
        value = value.trim().toLowerCase();
        return value.equals("true") || value.equals("yes") || value.equals("y") || value.equals("1");
    }

    public static Document loadDocumentFromText(String xml) throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The child elements of parent with the given name, in document order. */
    public static List<Element> getElements(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        // Only direct children are searched; the name is matched against the node name, prefix
        // included.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName()))
                elements.add((Element) node);
        }
        return elements;
    }

    /** The first child element of parent with the given name, or null. */
    public static Element getElement(Element parent, String name) {
        List<Element> elements = getElements(parent, name);
        // Null when there is no such child.
        return elements.isEmpty() ? null : elements.get(0);
    }
}
