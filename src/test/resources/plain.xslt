<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" 
  xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0" 
  xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0" version="1.0" >
  <xsl:output encoding="UTF-8" method="text" />
  <xsl:strip-space elements="*"/>
  <xsl:template match="/*"><xsl:apply-templates/></xsl:template>
  <xsl:template match="office:body"><xsl:apply-templates/></xsl:template>
  <xsl:template match="office:text"><xsl:apply-templates/></xsl:template>
  <xsl:template match="text:h"><xsl:apply-templates/><xsl:text>&#10;&#10;</xsl:text></xsl:template>
  <xsl:template match="text:p"><xsl:apply-templates/><xsl:text>&#10;</xsl:text></xsl:template>
  <xsl:template match="text:list"><xsl:apply-templates/><xsl:text>&#10;</xsl:text></xsl:template>
  <xsl:template match="text:list-item"><xsl:text>&#10;* </xsl:text><xsl:apply-templates/></xsl:template>
  <xsl:template match="text:line-break"><xsl:text>&#10;</xsl:text></xsl:template>
</xsl:stylesheet>
