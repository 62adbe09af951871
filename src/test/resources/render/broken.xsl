<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<image width="100" height="50">
			<field x="0" y="0" width="100" height="50" align="middle"><text><xsl:value-of select="/Record/Values/Name"/></text></field>
		</image>
	</xsl:template>
</xsl:stylesheet>
