package com.zaltadex.iwc.utils;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Provides common XML functionality.
 */
public class XMLUtils {

	/** Lock for synchronizing on when modifying XML files. */
	private static Object xmlWriteLock = new Object();
	
	/**
	 * Loads a document from a resource with the specified URL.
	 * <p>
	 * An example of a URL might be <code>com/zaltadex/iwc/dao/mappings.xml</code>.
	 * </p>
	 * 
	 * @param resourceURL The resource URL (relative to the classpath).
	 * 
	 * @return The document.
	 * @throws java.io.FileNotFoundException  if the resource could not be found.
	 * @throws java.io.IOException            if an I/O error occurs
	 * @throws javax.xml.parsers.ParserConfigurationException
	 *                            if a parser cannot be created which satisfies the
	 *                            requested configuration.
	 * @throws org.xml.sax.SAXException   if any parse errors occur.
	 */
	public static Document loadDocumentFromResource(String resourceURL)
			throws IOException, SAXException, ParserConfigurationException {

		// The resource is looked up through this class's loader, so the path is relative to the
		// classpath root and takes no leading slash.
		ClassLoader classLoader = XMLUtils.class.getClassLoader();
		InputStream is = classLoader.getResourceAsStream(resourceURL);
		if (is == null) {
			// A missing resource is reported as FileNotFoundException rather than as a null
			// document, so callers can never receive null here.
			throw new FileNotFoundException("The resource [" + resourceURL
					+ "] could not be found.");
		} else {
			// This factory keeps its defaults, unlike createDocument(String, String, boolean,
			// boolean), which turns off external entity resolution.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(is);
		}
	}

	/**
	 * Convenience method to create a new, empty document.
	 * 
	 * @return The new document.
	 * @throws ParserConfigurationException
	 */
	public static Document createDocument() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		return doc;
	}
	
	/**
	 * Convenience method to create a new document from an existing XML document given as a string.
	 * <p>
	 * This uses the default encoding of the system to transform the string into an array of bytes.
	 * </p>
	 * 
	 * @param xml The string that contains the XML content.
	 * 
	 * @return The document.
	 * 
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document createDocument(String xml) throws ParserConfigurationException, IOException, SAXException {
		return createDocument(xml, null);
	}

	/**
	 * Convenience method to create a new document from an existing XML document given as a string.
	 * 
	 * @param xml The string that contains the XML content.
	 * @param encoding The encoding of the string (e.g., "UTF-8") or null to use the system default encoding.
	 * 
	 * @return The document.
	 * 
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document createDocument(String xml, String encoding) throws ParserConfigurationException, IOException, SAXException {
		return createDocument(xml, encoding, false, true);
	}
	
	/**
	 * Convenience method to create a new document from an existing XML document given as a string.
	 * 
	 * @param xml The string that contains the XML content.
	 * @param encoding The encoding of the string (e.g., "UTF-8") or null to use the system default encoding.
	 * @param isValidating Whether the document should validate its schema.
	 * @param isNamespaceAware Whether the document is namespace aware.
	 * 
	 * @return The document.
	 * 
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document createDocument(String xml, String encoding, boolean isValidating, boolean isNamespaceAware) throws ParserConfigurationException, IOException, SAXException {
		// If we don't have any existing XML, no need to proceed...
		if ( StringUtils.isEmpty(xml) ) {
			// Null or empty input yields a new empty document rather than a parse error.
			return createDocument();
		}
		// A new factory is built on every call, so the validating and namespace settings never
		// carry over between callers.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(isValidating);
		dbf.setNamespaceAware(isNamespaceAware);
		// Do not resolve external entities from the given content
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Both external entity features must be disabled; turning off only the general one still
		// leaves parameter entities resolvable through the DTD.
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// With a null encoding, the bytes come from the platform default charset. The parser then
		// reads them by the document's own declaration, so non-ASCII text may decode differently
		// across machines.
		return 
			(encoding == null) ? 
				db.parse(new ByteArrayInputStream(xml.getBytes())) :
				db.parse(new ByteArrayInputStream(xml.getBytes(encoding)));
	}
	

	/**
	 * Generates a string representation of the specified XML document.
	 * @param document The XML document.
	 * @param generateXMLDeclaration Whether to generate an XML declaration in the output.
	 * @param indent Whether the XML content is indented for readability.
	 * @return The resulting string.
	 */
	public static String getXMLContent(Document document, boolean generateXMLDeclaration, boolean indent) throws TransformerException {
		StringWriter writer = new StringWriter();
		Transformer transformer = getTransformer(generateXMLDeclaration, indent);
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(writer);			
		transformer.transform(source, result);
		return writer.toString();
	}

	/**
	 * TransformerFactoryConfigurationError is an Error, so it is wrapped as a checked
	 * TransformerConfigurationException so that callers only handle TransformerException.
	 */
	private static Transformer getTransformer(boolean generateXMLDeclaration, boolean indent) throws TransformerConfigurationException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			if (indent) {
				// This output key is specific to the Xalan-based transformer; other
				// implementations may ignore it, and the indent width then falls back to their
				// default.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			}
			if ( ! generateXMLDeclaration ) {
				transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
			}
			// UTF-8 is declared in the output. getXMLContent returns a String, so only the
			// declaration text is affected there; saveDocumentToFile writes matching UTF-8 bytes.
			transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8");
			return transformer;
		} catch (TransformerFactoryConfigurationError tfce) {
			throw new TransformerConfigurationException(tfce.getMessage(), tfce);
		}				
	}

	/**
	 * Writes the specified XML document to a file.
	 * @param document The XML document.
	 * @param filePath The full path to the file
	 * @param generateXMLDeclaration Whether to generate an XML declaration in the output.
	 * @param indent Whether the XML content is indented for readability.
	 */
	public static void saveDocumentToFile(Document document, String filePath, boolean generateXMLDeclaration, boolean indent) throws Exception {
		// One static lock serializes every save across all files, so two threads never interleave
		// writes to the same path from this class.
		synchronized (xmlWriteLock) {
			FileOutputStream fos = null;
			OutputStreamWriter writer = null;
			try {
				Transformer transformer = getTransformer(generateXMLDeclaration, indent);
				DOMSource source = new DOMSource(document);
				File file = new File(filePath);
				// FileOutputStream truncates an existing file before the transform runs, so a
				// failed transform leaves a partial or empty file.
				fos = new FileOutputStream(file);
				writer = new OutputStreamWriter(fos, "UTF-8");
				StreamResult result = new StreamResult(writer);			
				transformer.transform(source, result);
			} finally {
				// The closing order matters: the writer is closed first, so characters still
				// buffered in it are flushed to fos before fos is closed.
				IOUtils.closeQuietly(writer);
				IOUtils.closeQuietly(fos);
			}
		}
	}

}
