<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<image width="296" height="152" font-size="14">
			<field x="8" y="4" width="280" height="26" font-weight="bold">
				<text><xsl:value-of select="/Record/Values/Name"/></text>
			</field>
			<!-- no y: each field lies right below the one before -->
			<xsl:for-each select="/Record/Values/Feature">
				<field x="16" width="272" height="22">
					<text><xsl:value-of select="position()"/>. <xsl:value-of select="."/></text>
				</field>
			</xsl:for-each>
			<line x-from="8" y-from="30" x-to="288" y-to="30"/>
		</image>
	</xsl:template>
</xsl:stylesheet>
