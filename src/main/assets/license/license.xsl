<?xml version="1.0" encoding="UTF-8"?>
<!-- renders dependency-license.xml as an HTML page for the About dialog -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/dependencies">
        <html>
            <body>
                <xsl:for-each select="dependency">
                    <p>
                        <b><xsl:value-of select="@name"/></b>
                        <xsl:for-each select="license">
                            <br/><a href="{@url}"><xsl:value-of select="@name"/></a>
                        </xsl:for-each>
                    </p>
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
