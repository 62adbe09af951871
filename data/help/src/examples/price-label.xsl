<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:utils="xalan://at.draverel.esl.template.DefaultTemplateUtils" exclude-result-prefixes="utils">
	<xsl:template match="/">
		<image width="296" height="152">
			<rect x="0" y="0" width="296" height="152" thickness="2"/>
			<field x="8" y="6" width="210" height="40" font-size="18" font-weight="bold">
				<text><xsl:value-of select="/Record/Values/Name"/></text>
			</field>
			<field x="8" y="44" width="160" height="58" font-size="11">
				<text>Origin: <xsl:value-of select="/Record/Values/Origin"/>
					<ul><xsl:for-each select="/Record/Values/Feature[position() &lt; 3]"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
				</text>
			</field>
			<ellipse x="176" y="44" width="112" height="56" background-color="red" thickness="0"/>
			<field x="176" y="44" width="112" height="56" font-size="28" font-weight="bold" color="white" align="center" vertical-align="middle">
				<text><xsl:value-of select="utils:formatNumber(/Record/Values/Price, '0.00')"/></text>
			</field>
			<line x-from="8" y-from="104" x-to="288" y-to="104" thickness="2"/>
			<field x="8" y="108" width="130" height="40">
				<barcode type="ean13"><xsl:value-of select="/Record/Values/Ean"/></barcode>
			</field>
			<field x="150" y="112" width="80" height="32" font-size="10" vertical-align="middle">
				<text>per <xsl:value-of select="/Record/Values/Unit"/></text>
			</field>
			<field x="244" y="108" width="40" height="40" align="center">
				<img src="logo.png"/>
			</field>
		</image>
	</xsl:template>
</xsl:stylesheet>
