<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders every page of the template help: index.xml and general.xml (Page), utils.html (Utils),
     elements.html (TemplateNodes), fields/*.html (TemplateNode), examples/*.html (SingleExample, Examples, Categories). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>

	<!-- pages in fields/ and examples/ reach the others one folder up -->
	<xsl:variable name="up">
		<xsl:if test="/TemplateNode or /SingleExample or /Examples or /Categories">../</xsl:if>
	</xsl:variable>

	<xsl:template name="page">
		<xsl:param name="title"/>
		<xsl:param name="content"/>
		<html>
			<head><title>Template help: <xsl:value-of select="$title"/></title></head>
			<body style="font-family: sans-serif">
				<p>
					<a href="{$up}index.html">Index</a> | <a href="{$up}general.html">General</a> |
					<a href="{$up}elements.html">Elements</a> | <a href="{$up}utils.html">Utility functions</a> |
					<a href="{$up}examples/categories.html">Examples</a>
				</p>
				<h1><xsl:value-of select="$title"/></h1>
				<xsl:copy-of select="$content"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="/Page">
		<xsl:call-template name="page">
			<xsl:with-param name="title" select="@title"/>
			<xsl:with-param name="content" select="node()"/>
		</xsl:call-template>
	</xsl:template>

	<xsl:template match="/Utils">
		<xsl:call-template name="page">
			<xsl:with-param name="title">Utility functions</xsl:with-param>
			<xsl:with-param name="content">
				<p>Templates call these functions with the namespace
					<code>xmlns:utils="xalan://at.draverel.esl.template.<xsl:value-of select="@name"/>"</code>,
					e.g. <code>&lt;xsl:value-of select="utils:formatNumber(Price, '0.00')"/&gt;</code>.</p>
				<xsl:for-each select="Method">
					<xsl:sort select="@name"/>
					<h2><xsl:value-of select="@name"/>(<xsl:for-each select="Parameter"><xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="@type"/></xsl:for-each>)</h2>
					<p><xsl:value-of select="@description"/></p>
					<ol><xsl:for-each select="Parameter"><li><xsl:value-of select="@type"/>: <xsl:value-of select="@description"/></li></xsl:for-each></ol>
				</xsl:for-each>
			</xsl:with-param>
		</xsl:call-template>
	</xsl:template>

	<xsl:template match="/TemplateNodes">
		<xsl:call-template name="page">
			<xsl:with-param name="title">Elements</xsl:with-param>
			<xsl:with-param name="content">
				<ul><xsl:for-each select="Node"><li><a href="fields/{.}.html">&lt;<xsl:value-of select="@key"/>&gt;</a></li></xsl:for-each></ul>
			</xsl:with-param>
		</xsl:call-template>
	</xsl:template>

	<xsl:template match="AttributeList">
		<table border="1" cellpadding="4" style="border-collapse: collapse">
			<tr><th>Attribute</th><th>Description</th><th>Values</th><th>Default</th><th>Inherited</th><th>Examples</th></tr>
			<xsl:for-each select="Attribute">
				<tr>
					<td><code><xsl:value-of select="@name"/></code></td>
					<td><xsl:value-of select="@description"/></td>
					<td><xsl:value-of select="@possibleValues"/></td>
					<td><xsl:value-of select="@defaultValue"/></td>
					<td><xsl:value-of select="@inheritated"/></td>
					<td><xsl:apply-templates select="Examples"/></td>
				</tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<xsl:template match="Examples[Example/@id]">
		<xsl:for-each select="Example"><a href="{$up}examples/{@id}.html"><xsl:value-of select="@title"/></a><br/></xsl:for-each>
	</xsl:template>

	<xsl:template match="/TemplateNode">
		<xsl:call-template name="page">
			<xsl:with-param name="title">&lt;<xsl:value-of select="@key"/>&gt;</xsl:with-param>
			<xsl:with-param name="content">
				<p><xsl:value-of select="@description"/></p>
				<xsl:if test="@parent"><p>Inside: <a href="{@parent}.html"><xsl:value-of select="@parent"/></a>. May occur more than once: <xsl:value-of select="@multipleOccurrences"/>.</p></xsl:if>
				<xsl:if test="AttributeList/Attribute"><h2>Attributes</h2><xsl:apply-templates select="AttributeList"/></xsl:if>
				<xsl:if test="Childs/Child"><h2>Contains</h2><ul><xsl:for-each select="Childs/Child"><li><a href="{@name}.html">&lt;<xsl:value-of select="@key"/>&gt;</a></li></xsl:for-each></ul></xsl:if>
				<xsl:if test="Barcodes">
					<h2>Barcode types</h2>
					<xsl:for-each select="Barcodes/Barcode">
						<h3>type="<xsl:value-of select="@key"/>"</h3>
						<xsl:apply-templates select="AttributeList[Attribute]"/>
					</xsl:for-each>
				</xsl:if>
				<xsl:if test="Examples/Example"><h2>Examples</h2><xsl:apply-templates select="Examples"/></xsl:if>
			</xsl:with-param>
		</xsl:call-template>
	</xsl:template>

	<xsl:template match="Example" mode="summary">
		<h2><a href="{Id}.html"><xsl:value-of select="Title"/></a></h2>
		<p><xsl:value-of select="Description"/></p>
		<xsl:if test="string(Image)"><img src="data:image/png;base64,{Image}" alt="{Title}" style="border: 1px solid gray"/></xsl:if>
	</xsl:template>

	<xsl:template match="/SingleExample">
		<xsl:for-each select="Example">
			<xsl:call-template name="page">
				<xsl:with-param name="title" select="Title"/>
				<xsl:with-param name="content">
					<p><xsl:value-of select="Description"/></p>
					<p>Template: <a href="../{Template}"><xsl:value-of select="Template"/></a>
						<xsl:if test="string(Record)">, record: <a href="../{Record}"><xsl:value-of select="Record"/></a></xsl:if>,
						label: <xsl:value-of select="LabelId"/></p>
					<xsl:if test="string(Image)"><p><img src="data:image/png;base64,{Image}" alt="{Title}" style="border: 1px solid gray"/></p></xsl:if>
					<xsl:if test="ExecutionStatus"><h2>Messages</h2><ul><xsl:for-each select="ExecutionStatus/Element"><li><xsl:value-of select="."/></li></xsl:for-each></ul></xsl:if>
					<p>Categories: <xsl:for-each select="Categories/Category"><a href="{@id}.html"><xsl:value-of select="@name"/></a><xsl:text> </xsl:text></xsl:for-each></p>
				</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="/Examples">
		<xsl:call-template name="page">
			<!-- a category page lists the examples of one category: the one they all share -->
			<xsl:with-param name="title">
				<xsl:for-each select="Example[1]/Categories/Category">
					<xsl:variable name="id" select="@id"/>
					<xsl:if test="count(/Examples/Example[Categories/Category/@id = $id]) = count(/Examples/Example)"><xsl:value-of select="@name"/><xsl:text> </xsl:text></xsl:if>
				</xsl:for-each>
			</xsl:with-param>
			<xsl:with-param name="content"><xsl:apply-templates select="Example" mode="summary"/></xsl:with-param>
		</xsl:call-template>
	</xsl:template>

	<xsl:template match="/Categories">
		<xsl:call-template name="page">
			<xsl:with-param name="title">Examples</xsl:with-param>
			<xsl:with-param name="content">
				<ul><xsl:for-each select="Category"><li><a href="{@id}.html"><xsl:value-of select="."/></a></li></xsl:for-each></ul>
			</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
