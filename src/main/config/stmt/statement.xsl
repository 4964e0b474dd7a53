<?xml version="1.0"?>
<!-- Output type 8: the archive's statement XML as an HTML fragment -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/statement">
<div class="statement">
<table>
<xsl:for-each select="index"><tr><th><xsl:value-of select="@name"/></th><td><xsl:value-of select="."/></td></tr></xsl:for-each>
</table>
<xsl:for-each select="page">
<h3>Page <xsl:value-of select="@number"/></h3>
<pre><xsl:for-each select="line"><xsl:value-of select="."/><xsl:text>&#10;</xsl:text></xsl:for-each></pre>
</xsl:for-each>
</div>
</xsl:template>
</xsl:stylesheet>
