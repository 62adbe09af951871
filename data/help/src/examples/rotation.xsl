<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<!-- drawn 152 x 296, then turned by 90 degrees onto the 296 x 152 display -->
		<image width="152" height="296" rotation="90" font-size="16">
			<field x="8" y="8" width="136" height="60" font-weight="bold">
				<text><xsl:value-of select="/Record/Values/Name"/></text>
			</field>
			<field x="8" y="80" width="136" height="30" rotation="270" background-color="black" color="white" align="center" vertical-align="middle">
				<text>Turned field</text>
			</field>
			<rect x="60" y="80" width="84" height="136" thickness="3"/>
		</image>
	</xsl:template>
</xsl:stylesheet>
