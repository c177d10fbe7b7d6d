/*
 * Collects SimpleData fields in the order they are added. writeTo emits them inside a SchemaData
 * element nested in ExtendedData, both in the KML 2.2 namespace.
 */
package eu.alvavan.common.kml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Utility class for creating an xml ExtendedData element with a list of SimpleData children.
 */
class ExtendedDataWriter
{
  private List<SimpleData> items = new ArrayList<SimpleData>();
  private String schemaName;

  ExtendedDataWriter(String schemaName)
  {
    this.schemaName = schemaName;
  }

  void addField(SimpleData field)
  {
    items.add(field);
  }

  void writeTo(XmlSerializer s) throws IOException
  {
    s.startTag("http://www.opengis.net/kml/2.2", "ExtendedData");
    s.startTag("http://www.opengis.net/kml/2.2", "SchemaData");
    // The leading '#' makes schemaUrl a reference within the document, so schemaName must match
    // the id of a Schema written to the same document, as KmlExporter does with "ZONESCAN_EVENT".
    s.attribute("", "schemaUrl", "#" + schemaName);
    for (SimpleData field : items)
    {
      field.writeTo(s);
    }
    s.endTag("http://www.opengis.net/kml/2.2", "SchemaData");
    s.endTag("http://www.opengis.net/kml/2.2", "ExtendedData");
  }
}
