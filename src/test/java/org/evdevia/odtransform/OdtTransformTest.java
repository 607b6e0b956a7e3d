package org.evdevia.odtransform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/**
 * The command line, run on a small ODT package built from short XML parts.
 */
public class OdtTransformTest {

	static final String OFFICE = "xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" office:version=\"1.2\" ";
	static final String STYLE = "xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\"";

	/**
	 * Write a small ODT package to a temporary file.
	 * 
	 * @param withMetaAndSettings whether the package holds meta.xml and settings.xml
	 */
	static File odt(boolean withMetaAndSettings) throws IOException {
		File file = File.createTempFile("odtransform", ".odt");
		file.deleteOnExit();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		put(zos, "mimetype", "application/vnd.oasis.opendocument.text");
		put(zos, "META-INF/manifest.xml", "<manifest/>");
		put(zos, "Pictures/1.png", "\u0089PNG\r\n\u001a\n\u0000");
		if (withMetaAndSettings) {
			put(zos, "meta.xml", "<office:document-meta " + OFFICE + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<office:meta><dc:title>Stock Report</dc:title></office:meta></office:document-meta>");
			put(zos, "settings.xml", "<office:document-settings " + OFFICE + "><office:settings/></office:document-settings>");
		}
		put(zos, "styles.xml", "<office:document-styles " + OFFICE + STYLE + ">"
				+ "<office:font-face-decls><style:font-face style:name=\"Serif\"/></office:font-face-decls><office:styles/>"
				+ "<office:automatic-styles><style:page-layout style:name=\"Mpm1\"/></office:automatic-styles>"
				+ "<office:master-styles/></office:document-styles>");
		put(zos, "content.xml", "<office:document-content " + OFFICE + STYLE
				+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"><office:scripts/>"
				+ "<office:font-face-decls><style:font-face style:name=\"Sans\"/></office:font-face-decls>"
				+ "<office:automatic-styles><style:style style:name=\"P1\"/></office:automatic-styles>"
				+ "<office:body><office:text><text:h>Warehouse</text:h><text:p>First<text:line-break/>second</text:p>"
				+ "<text:list><text:list-item><text:p>North: 12 units</text:p></text:list-item></text:list>"
				+ "</office:text></office:body></office:document-content>");
		zos.close();
		return file;
	}

	private static void put(ZipOutputStream zos, String name, String data) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		zos.write(data.getBytes(StandardCharsets.UTF_8));
		zos.closeEntry();
	}

	static Element parse(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			return factory.newDocumentBuilder().parse(is).getDocumentElement();
		} finally {
			is.close();
		}
	}

	/** The local names of an element's children, in their order. */
	static List<String> sections(Element root) {
		List<String> names = new ArrayList<String>();
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
			names.add(child.getLocalName());
		return names;
	}

	private static Element dump(File odt) throws Exception {
		File out = File.createTempFile("odtransform", ".xml");
		out.deleteOnExit();
		OdtTransform.main(new String[] { "--no-xslt", odt.getPath(), out.getPath() });
		return parse(new FileInputStream(out));
	}

	@Test
	public void dumpsThePartsAsOneDocument() throws Exception {
		Element root = dump(odt(true));
		assertEquals("document", root.getLocalName());
		assertEquals("1.2", root.getAttributeNS(root.getNamespaceURI(), "version"));
		assertEquals("[meta, settings, scripts, font-face-decls, styles, automatic-styles, master-styles, body]",
				sections(root).toString());
		Element fonts = (Element) root.getElementsByTagNameNS(root.getNamespaceURI(), "font-face-decls").item(0);
		Element automatic = (Element) root.getElementsByTagNameNS(root.getNamespaceURI(), "automatic-styles").item(0);
		assertEquals("[font-face, font-face]", sections(fonts).toString());
		assertEquals("[page-layout, style]", sections(automatic).toString());
		assertEquals("Stock Report", root.getFirstChild().getTextContent());
		assertTrue(root.getLastChild().getTextContent().contains("North: 12 units"));
	}

	@Test
	public void leavesOutMissingParts() throws Exception {
		assertEquals("[scripts, font-face-decls, styles, automatic-styles, master-styles, body]",
				sections(dump(odt(false))).toString());
	}

	@Test(expected = SAXParseException.class)
	public void readsNoFileOutsideThePackage() throws Exception {
		File outside = File.createTempFile("odtransform", ".txt");
		outside.deleteOnExit();
		File odt = File.createTempFile("odtransform", ".odt");
		odt.deleteOnExit();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(odt));
		put(zos, "content.xml", "<!DOCTYPE office:document-content [<!ENTITY outside SYSTEM \"" + outside.toURI() + "\">]>"
				+ "<office:document-content " + OFFICE + "><office:body>&outside;</office:body></office:document-content>");
		zos.close();
		dump(odt);
	}

	@Test
	public void runsStylesheet() throws Exception {
		File out = File.createTempFile("odtransform", ".txt");
		out.deleteOnExit();
		OdtTransform.main(new String[] { "src/test/resources/plain.xslt", odt(true).getPath(), out.getPath() });
		assertEquals("Stock ReportWarehouse\n\nFirst\nsecond\n\n* North: 12 units\n\n",
				new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}
}
