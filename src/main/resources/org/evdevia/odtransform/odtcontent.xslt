<?xml version="1.0" encoding="UTF-8"?>
<!-- Writes content.xml, one part of an ODT package, from a combined office:document stream. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0">
	<xsl:output method="xml" encoding="UTF-8"/>
	<xsl:template match="/office:document">
		<office:document-content>
			<xsl:copy-of select="namespace::* | @office:version"/>
			<xsl:copy-of select="office:scripts | office:font-face-decls | office:automatic-styles | office:body"/>
		</office:document-content>
	</xsl:template>
</xsl:stylesheet>
