<?xml version="1.0" encoding="UTF-8"?>
<!-- The font preview of the template editor: one line of text in the font the record names. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<xsl:for-each select="/Record/FontPreview">
			<image>
				<xsl:attribute name="width"><xsl:value-of select="Width"/></xsl:attribute>
				<xsl:attribute name="height"><xsl:value-of select="Height"/></xsl:attribute>
				<field x="0" y="0">
					<xsl:attribute name="width"><xsl:value-of select="Width"/></xsl:attribute>
					<xsl:attribute name="height"><xsl:value-of select="Height"/></xsl:attribute>
					<text>
						<xsl:attribute name="font-family"><xsl:value-of select="FontName"/></xsl:attribute>
						<xsl:attribute name="font-size"><xsl:value-of select="FontSize"/></xsl:attribute>
						<xsl:attribute name="font-weight"><xsl:value-of select="Bold"/></xsl:attribute>
						<xsl:attribute name="font-style"><xsl:value-of select="Italic"/></xsl:attribute>
						<xsl:attribute name="condense"><xsl:value-of select="CondenseFactor"/></xsl:attribute>
						<xsl:value-of select="Text"/>
					</text>
				</field>
			</image>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
