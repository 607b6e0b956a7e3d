/*
 * Splits one incoming SAX event stream into four XSLT transformations and assembles their results
 * into a ZIP archive. The constructor opens the content.xml entry on the target stream and wires
 * that transformation to write straight into it, while the other three transformations write into
 * in-memory buffers. Every SAX callback is forwarded unchanged to all four handlers. On
 * endDocument the content entry is closed, the buffered results become the meta.xml, settings.xml
 * and styles.xml entries, and the remaining files of the source archive are copied across. The
 * target stream is left open when endDocument returns.
 */
package org.evdevia.odtransform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A conglomerate SAX ContentHandler which distributes OFFICE SAX stream
 * equivalently to four other SAX streams, (which in turn are)
 * each transformed to XML files via an XSLT stylesheet with SAXTransformerHandlers.
 * 
 * <xmp>[OFFICE SAX stream] 
 * |  +-&gt; [TransformerHandler with XSLT stylesheet for meta.xml]
 *  +-&gt; [TransformerHandler with XSLT stylesheet for settings.xml]
 *  +-&gt; [TransformerHandler with XSLT stylesheet for content.xml]
 *  +-&gt; [TransformerHandler with XSLT stylesheet for styles.xml]
 * </xmp>
 * 
 * @see OdtTransformer
 */
public class OdtContentWriter implements ContentHandler {

	private static Log log = LogFactory.getLog(OdtContentWriter.class);

	/**
	 * Holds the meta, settings, content and styles handlers in that order, and every forwarded
	 * event reaches them in that order.
	 */
	private ContentHandler[] outputHandlers;
	/**
	 * From the end of the constructor until endDocument, the content.xml entry stays open on this
	 * stream, so nothing else may write entries to it in between.
	 */
	private ZipOutputStream zos;
	/**
	 * This buffer and the two below hold transformation output until endDocument, because a
	 * ZipOutputStream can have only one entry open at a time and content.xml occupies it during
	 * parsing.
	 */
	private ByteArrayOutputStream metaOS;
	private ByteArrayOutputStream settingsOS;
	private ByteArrayOutputStream stylesOS;
	/**
	 * May be null, in which case endDocument writes only the four generated entries.
	 */
	private ZipFile assetFile;

	/**
	 * Constructor for the conglomerate SAX content handler for ODT.
	 * 
	 * @param assetFile ZipFile of the source ODT containing any other resources
	 * @param zos Target ZipOutputStream (ODT file being constructed)
	 */
	public OdtContentWriter(ZipFile assetFile, ZipOutputStream zos) 
	throws TransformerConfigurationException, IOException {
		
		this.assetFile = assetFile;
		this.zos = zos;
		
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// newTransformerHandler exists only on SAXTransformerFactory, so any other factory
		// implementation cannot be used here.
		if (!(transformerFactory instanceof SAXTransformerFactory)) 
			throw new TransformerConfigurationException("TransformerFactory.newInstance() did not return " +
					"an instance of javax.xml.transform.sax.SAXTransformerFactory.");
		SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) transformerFactory;
		
		// The four stylesheets are read as classpath resources through this class's loader.
		ClassLoader loader = OdtContentWriter.class.getClassLoader();

			
		log.debug("Setting up meta.xml output handler.");
		InputStream odtMetaIS = loader.getResourceAsStream("org/evdevia/odtransform/odtmeta.xslt");
		TransformerHandler odtMetaHandler = saxTransformerFactory.newTransformerHandler(new StreamSource(odtMetaIS));
		metaOS = new ByteArrayOutputStream();
		odtMetaHandler.setResult(new StreamResult(metaOS));
				
		
			
		log.debug("Setting up settings.xml output handler.");
		InputStream odtSettingsIS = loader.getResourceAsStream("org/evdevia/odtransform/odtsettings.xslt");
		TransformerHandler odtSettingsHandler = saxTransformerFactory.newTransformerHandler(new StreamSource(odtSettingsIS));
		settingsOS = new ByteArrayOutputStream();
		odtSettingsHandler.setResult(new StreamResult(settingsOS));

					
		
		log.debug("Setting up content.xml output handler.");
		InputStream odtContentIS = loader.getResourceAsStream("org/evdevia/odtransform/odtcontent.xslt");
		TransformerHandler odtContentHandler = saxTransformerFactory.newTransformerHandler(new StreamSource(odtContentIS));
		// The entry must be opened before the handler writes anything, because whatever bytes go
		// into the stream land in the entry that is currently open.
		zos.putNextEntry(new ZipEntry("content.xml"));
		odtContentHandler.setResult(new StreamResult(zos));

			
		
		log.debug("Setting up styles.xml output handler.");
		InputStream odtStylesIS = loader.getResourceAsStream("org/evdevia/odtransform/odtstyles.xslt");
		TransformerHandler odtStylesHandler = saxTransformerFactory.newTransformerHandler(new StreamSource(odtStylesIS));
		stylesOS = new ByteArrayOutputStream();
		odtStylesHandler.setResult(new StreamResult(stylesOS));
			
		
		// The array order fixes the order in which each event is delivered to the handlers.
		outputHandlers = new ContentHandler[] { 
				odtMetaHandler, 
				odtSettingsHandler, 
				odtContentHandler, 
				odtStylesHandler };
			

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		for (ContentHandler outputHandler : outputHandlers)
			outputHandler.characters(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
		// Ending each transformation first flushes its output into the buffers and the open
		// content.xml entry; closing or copying earlier would capture partial data.
		for (ContentHandler outputHandler : outputHandlers)
			outputHandler.endDocument();
		
		try {
			log.debug("Closing content.xml zip entry.");
			zos.closeEntry();
			
			log.debug("Writing meta.xml zip entry.");
			zos.putNextEntry(new ZipEntry("meta.xml"));
			zos.write(metaOS.toByteArray());
			zos.closeEntry();
			
			log.debug("Writing settings.xml zip entry.");
			zos.putNextEntry(new ZipEntry("settings.xml"));
			zos.write(settingsOS.toByteArray());
			zos.closeEntry();
			
			log.debug("Writing styles.xml zip entry.");
			zos.putNextEntry(new ZipEntry("styles.xml"));
			zos.write(stylesOS.toByteArray());
			zos.closeEntry();
			
			// Without a source archive the output holds only content.xml, meta.xml, settings.xml
			// and styles.xml.
			if (assetFile == null)
				return;
			
			Enumeration<? extends ZipEntry> assetEntries = assetFile.entries();
			while (assetEntries.hasMoreElements()) {
				// Skipping the generated names matters because a second entry with the same name
				// makes putNextEntry throw a ZipException.
				ZipEntry e = assetEntries.nextElement();
				// Copy all entries except directories and the generated XML files
				if  ( ! e.isDirectory() && 
					  ! "meta.xml".equals(e.getName()) &&
					  ! "settings.xml".equals(e.getName()) && 
					  ! "content.xml".equals(e.getName()) && 
					  ! "styles.xml".equals(e.getName()) ) {
					log.debug("Writing asset entry [" + e.getName() + "].");
					InputStream is = assetFile.getInputStream(e);
					// Only the name is carried over, so the copied entry uses the stream's default
					// compression and none of the source entry's other metadata.
					zos.putNextEntry(new ZipEntry(e.getName()));
					// Copies in chunks of up to 16384 bytes; for example, a 40000-byte entry is
					// written as 16384, 16384 and 7232 bytes, then read returns -1 and the loop
					// ends.
					byte[] buf = new byte[16384];
					int n;
					while ( (n = is.read(buf)) > 0 )
						zos.write(buf, 0, n);
					is.close();
					zos.closeEntry();
				}
			}
		} catch (IOException e) {
			// ContentHandler methods may only throw SAXException, so the I/O failure is wrapped
			// with the original kept as its cause.
			throw new SAXException("Unexpected I/O error pupulating ZIP output stream", e);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		for (ContentHandler outputHandler : outputHandlers)
			outputHandler.endElement(uri, localName, qName);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
		for (ContentHandler outputHandler : outputHandlers)
			outputHandler.endPrefixMapping(prefix);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)
	throws SAXException {
		for (ContentHandler outputHandler : outputHandlers)
			outputHandler.ignorableWhitespace(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target, String data)
	throws SAXException {
		for (ContentHandler outputHandler : outputHandlers)
			outputHandler.processingInstruction(target, data);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		// setDocumentLocator declares no exception, so this loop is the only forwarding method
		// that cannot fail with a SAXException.
		for (ContentHandler outputHandler : outputHandlers)
			outputHandler.setDocumentLocator(locator);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
		for (ContentHandler outputHandler : outputHandlers)
			outputHandler.skippedEntity(name);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		for (ContentHandler outputHandler : outputHandlers)
			outputHandler.startDocument();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		for (ContentHandler outputHandler : outputHandlers)
			outputHandler.startElement(uri, localName, qName, atts);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		for (ContentHandler outputHandler : outputHandlers)
			outputHandler.startPrefixMapping(prefix, uri);
	}

}
