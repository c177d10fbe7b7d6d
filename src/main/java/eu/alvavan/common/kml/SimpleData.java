/*
 * Holds one name/value pair and writes it as a KML SimpleData element, with the name as an
 * attribute and the value as text; ExtendedDataWriter nests these inside SchemaData.
 */
package eu.alvavan.common.kml;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Represents an xml SimpleData element.
 */
class SimpleData
{
  private String name;
  private String value;

  SimpleData(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  void writeTo(XmlSerializer s) throws IOException
  {
    s.startTag("http://www.opengis.net/kml/2.2", "SimpleData");
    s.attribute("", "name", name);
    s.text(this.value);
    s.endTag("http://www.opengis.net/kml/2.2", "SimpleData");
  }
}
