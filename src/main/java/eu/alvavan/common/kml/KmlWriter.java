package eu.alvavan.common.kml;

import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.project.Project2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.mxp1_serializer.MXSerializer;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base class for KML writers.
 */
@SuppressWarnings("WeakerAccess")
public class KmlWriter<DT> extends ColorPatterns
{
  /**
   * XML serialiser.
   */
  protected XmlSerializer serializer;

  /**
   * Data factory.
   */
  protected final DataFactory<?, DT, ?> dataSource;

  /**
   * Project being exported.
   */
  protected final Project2<?> context;

  /**
   * Helper for reading / writing date time strings.
   */
  protected final DateTimeType<?, DT, ?> formatter;

  /**
   * Configuration for export time zone.
   */
  protected final TimeZone timeZone;

  /**
   * @param context Project being exported.
   */
  protected KmlWriter(Project2<?> context)
  {
    // The data source is derived from the project.
    this(DataFactory.forProject(context), context);
  }

  /**
   * @param dataSource Data source factory.
   * @param context Project being exported.
   */
  protected KmlWriter(DataFactory<?, DT, ?> dataSource, Project2<?> context)
  {
    this.dataSource = dataSource;
    this.context = context;
    this.formatter = dataSource.getDateTimeType();
    // The export time zone comes from the project's zone id.
    this.timeZone = TimeZone.getTimeZone(context.getTimeZoneId());
  }

  /**
   * Initialises the document. A minimal amount of tags have to be opened at this point
   * to ensure a valid kml structure later on.
   *
   * @param out Output stream to write to.
   * @throws java.io.IOException The document cannot be written to the output stream.
   */
  protected void beginDocument(final OutputStream out) throws IOException
  {
    // A new serializer is made for each document, so any earlier one is replaced.
    this.serializer = new MXSerializer();

    // The line separator is read from the serializer so the newline after the declaration matches
    // its output.
    String lineSeparator = this.serializer
      .getProperty("http://xmlpull.org/v1/doc/properties.html#serializer-line-separator").toString();
    this.serializer
      .setProperty("http://xmlpull.org/v1/doc/properties.html#serializer-indentation", "\t");
    // The encoding passed here and to startDocument must agree, since both are "UTF-8".
    this.serializer.setOutput(out, "UTF-8");
    this.serializer.startDocument("UTF-8", null);
    this.serializer.ignorableWhitespace(lineSeparator);
    // Binds the KML namespace as the default, so the elements below are written without a prefix.
    this.serializer.setPrefix("", "http://www.opengis.net/kml/2.2");
    // The kml and Document tags opened here must be closed by endDocument.
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "kml");
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "Document");
  }

  /**
   * Writes the static xml definition of one style.
   *
   * @param id Id of the style.
   * @param iconFile Image file name of the icon for the style.
   * @throws java.io.IOException The style cannot be written to the output stream.
   */
  protected void writeStyle(String id, String iconFile) throws IOException
  {
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "Style");
    this.serializer.attribute("", "id", id);
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "IconStyle");
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "Icon");
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "href");
    this.serializer.text(iconFile);
    this.serializer.endTag("http://www.opengis.net/kml/2.2", "href");
    this.serializer.endTag("http://www.opengis.net/kml/2.2", "Icon");
    this.serializer.endTag("http://www.opengis.net/kml/2.2", "IconStyle");
    this.serializer.endTag("http://www.opengis.net/kml/2.2", "Style");
  }

  /**
   * Writes the static xml definition of one schema.
   *
   * @param name Name of the schema.
   * @param id Id of the schema.
   * @param fields Static fields of this schema.
   * @throws java.io.IOException The schema cannot be written to the output stream.
   */
  protected void writeSchema(String name, String id, SimpleField... fields) throws IOException
  {
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "Schema");
    this.serializer.attribute("", "name", name);
    this.serializer.attribute("", "id", id);
    for (SimpleField field : fields)
      field.writeTo(this.serializer);
    this.serializer.endTag("http://www.opengis.net/kml/2.2", "Schema");
  }

  /**
   * Writes a set of coordinates as lon,lat pairs separated by spaces.
   *
   * @param coords Coordinates.
   * @throws java.io.IOException The coordinates cannot be written to the output stream.
   */
  protected void writeCoordinates(List<GeoCoord> coords) throws IOException
  {
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "coordinates");
    boolean first = true;
    for (GeoCoord coord : coords)
    {
      // Pairs are separated by one space and written as lon,lat, e.g. "8.5,47.3 8.6,47.4".
      if (!first)
        this.serializer.text(" ");
      this.serializer.text(Double.toString(coord.getLon()));
      this.serializer.text(",");
      this.serializer.text(Double.toString(coord.getLat()));
      first = false;
    }
    this.serializer.endTag("http://www.opengis.net/kml/2.2", "coordinates");
  }

  /**
   * Finishes the document by closing the tags opened in beginDocument.
   *
   * @throws java.io.IOException The document cannot be finished.
   */
  protected void endDocument() throws IOException
  {
    // Tags are closed in the reverse order of beginDocument, then a final newline is written.
    String lineSeparator = this.serializer
      .getProperty("http://xmlpull.org/v1/doc/properties.html#serializer-line-separator").toString();

    this.serializer.endTag("http://www.opengis.net/kml/2.2", "Document");
    this.serializer.endTag("http://www.opengis.net/kml/2.2", "kml");
    this.serializer.ignorableWhitespace(lineSeparator);
    this.serializer.endDocument();
  }
}
