<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<image width="296" height="152" font-size="13">
			<field x="8" y="8" width="136" height="136">
				<text>Ingredients:<ul><li>Flour</li><li>Water</li><li>Sunflower seeds and a pinch of salt</li></ul></text>
			</field>
			<field x="152" y="8" width="136" height="136">
				<text font-weight="bold">Steps:<ol><li>Mix</li><li>Rest<br/>one hour</li><li>Bake</li></ol></text>
			</field>
		</image>
	</xsl:template>
</xsl:stylesheet>
