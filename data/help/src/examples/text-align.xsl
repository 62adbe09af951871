<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<image width="296" height="152" font-size="14">
			<rect x="4" y="4" width="140" height="70"/>
			<field x="4" y="4" width="140" height="70" align="left" vertical-align="top">
				<text>Left and top, wrapped at word ends</text>
			</field>
			<rect x="152" y="4" width="140" height="70"/>
			<field x="152" y="4" width="140" height="70" align="center" vertical-align="middle">
				<text>Centred</text>
			</field>
			<rect x="4" y="78" width="140" height="70"/>
			<field x="4" y="78" width="140" height="70" align="right" vertical-align="bottom" font-style="italic">
				<text>Right,<br/>bottom</text>
			</field>
			<rect x="152" y="78" width="140" height="70"/>
			<field x="152" y="78" width="140" height="70" wrap="false" vertical-align="middle">
				<text condense="0.7">Condensed to 70 percent</text>
			</field>
		</image>
	</xsl:template>
</xsl:stylesheet>
