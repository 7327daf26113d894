<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<properties>
			<receiveName><xsl:value-of select="name(*)"/></receiveName>
			<nextTemplate>templates/reply.vm</nextTemplate>
			<sendName>reply</sendName>
		</properties>
	</xsl:template>
</xsl:stylesheet>
