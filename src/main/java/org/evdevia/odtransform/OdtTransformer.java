package org.evdevia.odtransform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads meta.xml, settings.xml, styles.xml and content.xml of an ODT package
 * and writes them as one combined <code>office:document</code> stream.
 * 
 * @see OdtTransform#transformPlain(String, java.io.OutputStream)
 * @see OdtContentWriter
 */
public class OdtTransformer {

	private static final String OFFICE_NS = "urn:oasis:names:tc:opendocument:xmlns:office:1.0";

	/** The sections of office:document, in their order. */
	private static final List<String> SECTIONS = Arrays.asList("meta", "settings", "scripts", 
			"font-face-decls", "styles", "automatic-styles", "master-styles", "body");

	/** The parts of the package; styles.xml comes before content.xml where both hold a section. */
	private static final String[] PARTS = { "meta.xml", "settings.xml", "styles.xml", "content.xml" };

	/**
	 * Write the parts of an ODT package to a result as one office:document.
	 * A part the package lacks is left out.
	 * 
	 * @param odt Source ODT
	 * @param result Target of the combined stream
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAXException
	 */
	public void transform(ZipFile odt, Result result) 
	throws IOException, TransformerException, SAXException {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);
		// Parsing a part that pulls in an external entity fails with an exception instead of
		// reading the file, as readsNoFileOutsideThePackage expects.
		builderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		DocumentBuilder builder;
		try {
			builder = builderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Wrapped so callers see only the declared exception types.
			throw new TransformerException(e);
		}
		Document document = builder.newDocument();
		Element root = document.createElementNS(OFFICE_NS, "office:document");
		document.appendChild(root);
		Element[] sections = new Element[SECTIONS.size()];

		for (String part : PARTS) {
			ZipEntry entry = odt.getEntry(part);
			if (entry == null)
				continue;
			InputStream is = odt.getInputStream(entry);
			Element partRoot = builder.parse(is).getDocumentElement();
			is.close();

			// Namespace declarations and office:version
			NamedNodeMap atts = partRoot.getAttributes();
			for (int i = 0; i < atts.getLength(); i++) {
				Attr att = (Attr) atts.item(i);
				// Later parts overwrite same-named attributes, so office:version comes from
				// content.xml when present. Copying the xmlns declarations keeps every prefix used
				// in the sections declared on the root.
				root.setAttributeNS(att.getNamespaceURI(), att.getName(), att.getValue());
			}

			for (Node child = partRoot.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Text and comment nodes have no local name, so indexOf gives -1 and they are
				// skipped along with unknown elements.
				int i = SECTIONS.indexOf(child.getLocalName());
				if (i < 0 || !OFFICE_NS.equals(child.getNamespaceURI()))
					continue;
				// The first part holding a section supplies the element and its attributes, and
				// later parts only add children. By PARTS order, styles.xml's Serif font face
				// precedes content.xml's Sans.
				if (sections[i] == null)
					sections[i] = (Element) document.importNode(child, true);
				else
					for (Node n = child.getFirstChild(); n != null; n = n.getNextSibling())
						sections[i].appendChild(document.importNode(n, true));
			}
		}
		// Sections come out in SECTIONS order whatever the part order, and sections no part holds
		// are left out.
		for (Element section : sections)
			if (section != null)
				root.appendChild(section);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(document), result);
	}
}
