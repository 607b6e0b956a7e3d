package org.evdevia.odtransform;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 * The command line application.
 * 
 * <xmp>$ java -classpath odtransform-1.0.jar org.evdevia.odtransform.OdtTransform (--no-xslt|some.xslt) input.odt [output-file]</xmp> 
 */
public class OdtTransform {

	/**
	 * Main method.
	 * 
	 * @param args
	 * @throws Exception
	 * @see #transformOdt(String, String, OutputStream)
	 * @see #transformPlain(String, OutputStream)
	 */
	public static void main(String[] args) throws Exception {
		// The first two arguments are required. With fewer, the array access throws before any
		// file is opened.
		String xsltFile = args[0];
		String odtFile = args[1];
		// Without a third argument the result goes to standard output.
		OutputStream out = System.out;
		if (args.length > 2) {
			out = new FileOutputStream(args[2]);
		}
		// Exact, case-sensitive match. Any other first argument is taken as a stylesheet path.
		if (xsltFile.equals("--no-xslt"))
			transformPlain(odtFile, out);
		else 
			transformOdt(xsltFile, odtFile, out);
	}

	/**
	 * Transform ODT to XML stream by applying an XSLT.
	 * 
	 * A  "plain-text" XSLT stylesheet could look like this:
	 * 
	 * <xmp><?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" 
  xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0" 
  xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0" 
  xmlns:table="urn:oasis:names:tc:opendocument:xmlns:table:1.0" 
  xmlns:draw="urn:oasis:names:tc:opendocument:xmlns:drawing:1.0" 
  xmlns:fo="urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0" 
  xmlns:xlink="http://www.w3.org/1999/xlink" 
  xmlns:dc="http://purl.org/dc/elements/1.1/" 
  xmlns:meta="urn:oasis:names:tc:opendocument:xmlns:meta:1.0" 
  xmlns:number="urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0" 
  xmlns:svg="urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0" 
  xmlns:chart="urn:oasis:names:tc:opendocument:xmlns:chart:1.0" 
  xmlns:dr3d="urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0" 
  xmlns:math="http://www.w3.org/1998/Math/MathML" 
  xmlns:form="urn:oasis:names:tc:opendocument:xmlns:form:1.0" 
  xmlns:script="urn:oasis:names:tc:opendocument:xmlns:script:1.0" 
  xmlns:ooo="http://openoffice.org/2004/office" 
  xmlns:ooow="http://openoffice.org/2004/writer" 
  xmlns:oooc="http://openoffice.org/2004/calc" 
  xmlns:dom="http://www.w3.org/2001/xml-events" 
  xmlns:xforms="http://www.w3.org/2002/xforms" 
  xmlns:xsd="http://www.w3.org/2001/XMLSchema" 
  xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" 
  xmlns:rpt="http://openoffice.org/2005/report" 
  xmlns:of="urn:oasis:names:tc:opendocument:xmlns:of:1.2" 
  xmlns:rdfa="http://docs.oasis-open.org/opendocument/meta/rdfa#" 
  xmlns:xhtml="http://www.w3.org/1999/xhtml" 
  xmlns:grddl="http://www.w3.org/2003/g/data-view#" 
  xmlns:tableooo="http://openoffice.org/2009/table" 
  xmlns:field="urn:openoffice:names:experimental:ooo-ms-interop:xmlns:field:1.0" 
  xmlns:formx="urn:openoffice:names:experimental:ooxml-odf-interop:xmlns:form:1.0" 
  xmlns:css3t="http://www.w3.org/TR/css3-text/" version="2.0" >
 
  <xsl:output encoding="UTF-8" method="text" />
  <xsl:strip-space elements="*"/>
  <xsl:template match="/*"><xsl:apply-templates/></xsl:template>
  <xsl:template match="office:body"><xsl:apply-templates/></xsl:template>
  <xsl:template match="office:text"><xsl:apply-templates/></xsl:template>
  <xsl:template match="text:section"><xsl:apply-templates/></xsl:template>
  <xsl:template match="text:h"><xsl:apply-templates/><xsl:text>&#10;&#10;</xsl:text></xsl:template>
  <xsl:template match="text:p"><xsl:apply-templates/><xsl:text>&#10;</xsl:text></xsl:template>
  <xsl:template match="text:list"><xsl:apply-templates/><xsl:text>&#10;</xsl:text></xsl:template>
  <xsl:template match="text:list-item"><xsl:text>&#10;* </xsl:text><xsl:apply-templates/></xsl:template>
  <xsl:template match="text:line-break"><xsl:text>&#10;</xsl:text></xsl:template>
</xsl:stylesheet>
	</xmp>
	 * 
	 * The application describe here would generate a simple output of all text 
	 * contained with lines decorated with *'s
	 * 
	 * @param xsltFile XSLT filename
	 * @param odtFile Source ODT filename
	 * @param os Output stream
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAXException 
	 */
	public static void transformOdt(String xsltFile, String odtFile, OutputStream os) 
	throws IOException, TransformerException, SAXException {
		// newInstance is inherited from TransformerFactory. The cast throws ClassCastException if
		// the configured factory lacks SAX support, rather than the explicit check used in
		// OdtContentWriter.
		SAXTransformerFactory transformerFactory = 
			(SAXTransformerFactory) SAXTransformerFactory.newInstance();
		// Built from a stream, the source has no system id, so relative xsl:include, xsl:import or
		// document() references in the stylesheet cannot be resolved against its location.
		Source xsltSource = new StreamSource(new FileInputStream(xsltFile));
		TransformerHandler xsltHandler = transformerFactory.newTransformerHandler(xsltSource);
		// The result must be set before the handler receives its first SAX event.
		xsltHandler.setResult(new StreamResult(os));
		OdtTransformer odtTransformer = new OdtTransformer();
		// OdtTransformer emits the combined document as SAX events into xsltHandler, which applies
		// the given stylesheet and writes the output to os.
		odtTransformer.transform(new ZipFile(odtFile), new SAXResult(xsltHandler));
	}

	/**
	 * Just dump the ODT, converting it from binary content/meta/styles/settings.xml 
	 * to one combined stream of the format
	 * 
	 * <xmp><?xml version="1.0" encoding="UTF-8"?>
	<office:document xmlns:calcext="urn:org:documentfoundation:names:experimental:calc:xmlns:calcext:1.0" 
  		xmlns:loext="urn:org:documentfoundation:names:experimental:office:xmlns:loext:1.0" 
  		xmlns:field="urn:openoffice:names:experimental:ooo-ms-interop:xmlns:field:1.0" 
  		xmlns:formx="urn:openoffice:names:experimental:ooxml-odf-interop:xmlns:form:1.0" 
  		...>
  		<office:meta>
  			...
  		</office:meta>
		<office:settings>
			...
		</office:settings>
		<office:scripts/>
		<office:font-face-decls>
			...
		</office:font-face-decls>
		<office:styles>
			...
		</office:styles>
		<office:automatic-styles>
			...
		</office:automatic-styles>
		<office:master-styles>
			...
		</office:master-styles>
		<office:body>
			...
		</office:body>
	</office:document></xmp>
	 * 
	 * @param odtFile
	 * @param os
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAXException
	 */
	public static void transformPlain(String odtFile, OutputStream os) 
	throws IOException, TransformerException, SAXException {
		OdtTransformer odtTransformer = new OdtTransformer();
		// With a StreamResult the combined document is written out as XML, with no stylesheet
		// applied.
		odtTransformer.transform(new ZipFile(odtFile), new StreamResult(os));
	}
}
