/*
 * Parses one process XML file once, in the constructor, and keeps what it finds: the prefixes
 * declared on the root element, a map from each import's location to its namespace, the namespaces
 * of imports with no location, and the process names of call-process activities. readImports and
 * childText are helpers used only during that parse. The getters afterwards hand out the
 * collections as they were filled.
 */
package gartavia.tibcheck.bw;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One parsed .process file: the prefixes declared on its root, its imports and the processes it
 * calls.
 */
public class BwProcess {
	private final String fileLocation;
	private final HashMap<String, String> namespacePrefixes = new HashMap<String, String>();
	private final HashMap<String, String> importedSchemaFiles = new HashMap<String, String>();
	/**
	 * Filled in document order; an import with no namespace attribute adds an empty string here.
	 */
	private final ArrayList<String> errorImportWithoutLocation = new ArrayList<String>();
	private final ArrayList<String> calledProcesses = new ArrayList<String>();
	
	/**
	 * Parses the file; one that is not well-formed XML gives an IOException naming it.
	 */
	public BwProcess(String fileLocation) throws IOException {
		this.fileLocation = fileLocation;
		Element root;
		try {
			// The factory keeps its defaults, so it is not namespace-aware: tag names below are
			// matched exactly as written, prefix included.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getFile()).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(fileLocation + ": " + e.getMessage(), e);
		}
		
		NamedNodeMap attributes = root.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (attribute.getNodeName().startsWith("xmlns:")) {
				// Six is the length of xmlns:, so xmlns:ord maps ord to its URI; a plain xmlns
				// default declaration has no colon and is skipped.
				namespacePrefixes.put(attribute.getNodeName().substring(6), attribute.getNodeValue());
			}
		}
		
		readImports(root, "xsd:import", "schemaLocation");
		readImports(root, "xs:import", "schemaLocation");
		readImports(root, "wsdl:import", "location");
		
		NodeList activities = root.getElementsByTagName("pd:activity");
		for (int i = 0; i < activities.getLength(); i++) {
			Element activity = (Element) activities.item(i);
			String processName = childText(activity, "config", "processName");
			// An activity lacking either element is skipped.
			if ("com.tibco.pe.core.CallProcessActivity".equals(childText(activity, "pd:type")) && processName != null) {
				calledProcesses.add(processName);
			}
		}
	}
	
	/**
	 * Adds location -> namespace for each import with a location, or its namespace to the imports
	 * without one.
	 */
	private void readImports(Element root, String tagName, String locationAttribute) {
		NodeList imports = root.getElementsByTagName(tagName);
		for (int i = 0; i < imports.getLength(); i++) {
			Element element = (Element) imports.item(i);
			if (element.hasAttribute(locationAttribute)) {
				// A location imported twice keeps the namespace seen last.
				importedSchemaFiles.put(element.getAttribute(locationAttribute), element.getAttribute("namespace"));
			} else {
				errorImportWithoutLocation.add(element.getAttribute("namespace"));
			}
		}
	}
	
	/**
	 * Trimmed text of the element reached by following child names from parent, or null when one
	 * is missing.
	 */
	private static String childText(Element parent, String... path) {
		Node node = parent;
		for (String tagName : path) {
			Node next = node.getFirstChild();
			// Only direct children are scanned, and the first one with a matching name is taken.
			while (next != null && !tagName.equals(next.getNodeName())) {
				next = next.getNextSibling();
			}
			if (next == null) {
				return null;
			}
			node = next;
		}
		// getTextContent joins the text of all descendants; an empty path returns the parent's own
		// text.
		return node.getTextContent().trim();
	}
	
	public String getFileLocation() {
		return fileLocation;
	}
	
	public File getFile() {
		return new File(fileLocation);
	}
	
	/**
	 * These getters return the live collections, not copies.
	 */
	public HashMap<String, String> getNamespacePrefixes() {
		return namespacePrefixes;
	}
	
	public HashMap<String, String> getImportedSchemaFiles() {
		return importedSchemaFiles;
	}
	
	public ArrayList<String> getErrorImportWithoutLocation() {
		return errorImportWithoutLocation;
	}
	
	public ArrayList<String> getCalledProcesses() {
		return calledProcesses;
	}
}
