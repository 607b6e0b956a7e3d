/*
 * Runs OdtTransformer's combined office:document into an OdtContentWriter through a SAX result, so
 * that a new package is written to a temporary file. The test then reopens that file and checks
 * the entry names, each part's root element and version, and the order of its sections. It also
 * checks that the assets are copied byte for byte from the asset file. The package builder, parser
 * and section lister are shared with OdtTransformTest.
 */
package org.evdevia.odtransform;

import static org.evdevia.odtransform.OdtTransformTest.odt;
import static org.evdevia.odtransform.OdtTransformTest.parse;
import static org.evdevia.odtransform.OdtTransformTest.sections;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.util.stream.Collectors;

import javax.xml.transform.sax.SAXResult;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * An ODT package written anew, as the README's example does it.
 */
public class OdtContentWriterTest {

	private static ZipFile rewrite(ZipFile odt, ZipFile assetFile) throws Exception {
		File file = File.createTempFile("odtransform", ".odt");
		file.deleteOnExit();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		new OdtTransformer().transform(odt, new SAXResult(new OdtContentWriter(assetFile, zos)));
		// Closing the stream writes the zip's central directory, which ZipFile needs before it can
		// open the file.
		zos.close();
		return new ZipFile(file);
	}

	/**
	 * Gives the entries in the zip's own order, as a list string such as "[a, b]".
	 */
	private static String names(ZipFile zip) {
		return zip.stream().map(ZipEntry::getName).collect(Collectors.toList()).toString();
	}

	/**
	 * Parses the named entry and requires its root to have the given local name and a version of
	 * "1.2" in the root's own namespace.
	 */
	private static Element part(ZipFile zip, String name, String root) throws Exception {
		Element element = parse(zip.getInputStream(zip.getEntry(name)));
		assertEquals(root, element.getLocalName());
		assertEquals("1.2", element.getAttributeNS(element.getNamespaceURI(), "version"));
		return element;
	}

	@Test
	public void writesPartsAndCopiesAssets() throws Exception {
		ZipFile odt = new ZipFile(odt(true));
		ZipFile written = rewrite(odt, odt);
		// The expected order puts the four XML parts before the three copied assets.
		assertEquals("[content.xml, meta.xml, settings.xml, styles.xml, mimetype, META-INF/manifest.xml, Pictures/1.png]",
				names(written));
		assertEquals("Stock Report", part(written, "meta.xml", "document-meta").getTextContent());
		assertEquals("[settings]", sections(part(written, "settings.xml", "document-settings")).toString());
		Element content = part(written, "content.xml", "document-content");
		assertEquals("[scripts, font-face-decls, automatic-styles, body]", sections(content).toString());
		assertTrue(content.getTextContent().contains("North: 12 units"));
		assertEquals("[font-face-decls, styles, automatic-styles, master-styles]",
				sections(part(written, "styles.xml", "document-styles")).toString());
		for (String asset : new String[] { "mimetype", "META-INF/manifest.xml", "Pictures/1.png" })
			assertArrayEquals(odt.getInputStream(odt.getEntry(asset)).readAllBytes(),
					written.getInputStream(written.getEntry(asset)).readAllBytes());
	}

	@Test
	public void writesPartsAloneWithoutAssetFile() throws Exception {
		// With a null asset file, the expected entries are only the four XML parts.
		assertEquals("[content.xml, meta.xml, settings.xml, styles.xml]",
				names(rewrite(new ZipFile(odt(true)), null)));
	}
}
