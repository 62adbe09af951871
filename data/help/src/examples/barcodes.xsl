<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<image width="296" height="152" font-size="10">
			<field x="4" y="4" width="140" height="60">
				<barcode type="ean13"><xsl:value-of select="/Record/Values/Ean"/></barcode>
			</field>
			<field x="152" y="4" width="140" height="60">
				<barcode type="code128" show-text="false"><xsl:value-of select="/Record/Values/Ean"/></barcode>
			</field>
			<field x="4" y="72" width="76" height="76">
				<barcode type="qrcode" error-correction="h"><xsl:value-of select="/Record/Values/Name"/>, <xsl:value-of select="/Record/Values/Price"/></barcode>
			</field>
			<field x="100" y="80" width="60" height="60">
				<barcode type="datamatrix"><xsl:value-of select="/Record/Values/Ean"/></barcode>
			</field>
			<field x="172" y="88" width="120" height="44">
				<barcode type="pdf417"><xsl:value-of select="/Record/Values/Ean"/></barcode>
			</field>
		</image>
	</xsl:template>
</xsl:stylesheet>
