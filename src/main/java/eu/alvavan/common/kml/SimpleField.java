/*
 * Describes one typed field of a KML Schema and writes it as an empty SimpleField element with
 * type and name attributes.
 */
package eu.alvavan.common.kml;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Represents an xml SimpleField element.
 */
class SimpleField
{
  private final String type;
  private final String name;

  public SimpleField(SimpleFieldType type, String name)
  {
    // Lowercases with a fixed English locale, so STRING always becomes "string" whatever the
    // default locale's case rules are.
    this.type = type.name().toLowerCase(Locale.ENGLISH);
    this.name = name;
  }

  public void writeTo(XmlSerializer s) throws IOException
  {
    s.startTag("http://www.opengis.net/kml/2.2", "SimpleField");
    s.attribute("", "type", type);
    s.attribute("", "name", name);
    s.endTag("http://www.opengis.net/kml/2.2", "SimpleField");
  }
}
