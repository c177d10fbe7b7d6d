package eu.alvavan.common.kml;

import eu.alvavan.common.data.repository.ReportAccess;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.data.project.annotation.AnnotatedEntry;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes events to KML or KMZ.
 */
@SuppressWarnings("unused")
public class KmlExporter<DT> extends KmlWriter<DT>
{
  /**
   * Events to write.
   */
  private final List<? extends AnnotatedEntry> events;

  /**
   * @param project      Project to export.
   * @param area         If null, export the entire project. If given, export only this area.
   * @param response     Output stream to write to.
   * @param isKmz        True for KMZ, false for plain KML.
   * @param dates        Date range.
   * @throws IOException Problem writing to the output stream.
   */
  public static void export(Project2<?> project, Area2 area, final OutputStream response,
    final boolean isKmz, final Date... dates)
    throws IOException
  {
    // The last date is the end of the range; see the constructor for how it is widened.
    final KmlExporter reporter = new KmlExporter(project, area, dates);
    if (isKmz)
      reporter.writeZip(response);
    else
      reporter.writeDocument(response);
  }

  /**
   * @param project Project to export.
   * @param area If null, download entire project. If given, download only this area.
   * @param dates       Report date range.
   */
  private KmlExporter(Project2<?> project, Area2 area, Date... dates)
  {
    super(project);

    // Dates must hold at least one element. The end is moved one day past the last date so that
    // whole day is included; a single date covers one day.
    final Date startDate = dates[0];
    final Date endDate = DateUtils.addDays(dates[dates.length - 1], 1);

    final ReportAccess<DT> reportRepository = this.dataSource.getReportAccess();
    // With an area, only that area's entries are fetched; otherwise the whole project's.
    this.events = area != null
      ? reportRepository.getAreaEvents(area.getId().intValue(), startDate, endDate)
      : reportRepository.getProjectEvents(project.getId().intValue(), startDate, endDate);
  }

  /**
   * Builds the KMZ for the specified project and writes it to the output stream.
   *
   * @param out Output stream to write to.
   * @throws IOException KMZ cannot be written to the output stream.
   */
  private void writeZip(OutputStream out) throws IOException
  {
    // Closing the zip stream at the end also closes the caller's stream.
    final ZipOutputStream zipOut = new ZipOutputStream(out);

    // /doc.kml
    zipOut.putNextEntry(new ZipEntry("doc.kml"));
    // doc.kml is written first, before the icons its styles refer to by name.
    writeDocument(zipOut);
    zipOut.closeEntry();

    // Images
    this.addResource(zipOut, "event_leak.png");
    this.addResource(zipOut, "event_no_leak.png");
    this.addResource(zipOut, "event_investigation.png");

    zipOut.close();
  }

  /**
   * Adds the given class path resource to the zip output stream.
   *
   * @param zipOut Zip output stream.
   * @param name Resource to add.
   * @throws java.io.IOException The resource cannot be written.
   */
  private void addResource(ZipOutputStream zipOut, String name) throws IOException
  {
    zipOut.putNextEntry(new ZipEntry(name));
    // The resource is found relative to this class's package.
    InputStream in = this.getClass().getResourceAsStream(name);
    try
    {
      // The resource is read fully into memory before it is written.
      zipOut.write(IOUtils.toByteArray(in));
    }
    finally
    {
      in.close();
    }
    zipOut.closeEntry();
  }

  /**
   * Builds the KML string for the specified project and writes it to the output stream.
   *
   * @param out Output stream to write to.
   * @throws java.io.IOException KML cannot be written to the output stream.
   */
  private void writeDocument(final OutputStream out) throws IOException
  {
    // Styles and the schema come before the folder so placemarks can refer to them.
    this.beginDocument(out);
    this.writeStyles();

    // Add events as points in one folder.
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "Folder");
    for (AnnotatedEntry entry : this.events)
      this.writePlacemark(entry);
    this.serializer.endTag("http://www.opengis.net/kml/2.2", "Folder");
    this.endDocument();
  }

  /**
   * Writes all possible styles for this KML document.
   *
   * @throws java.io.IOException The document cannot be written to the output stream.
   */
  private void writeStyles() throws IOException
  {
    // These style ids must match the styleUrl values in writePlacemark, the spelling included.
    this.writeStyle("ZONESCAN_EVENT_LEAK_STYLE", "event_leak.png");
    this.writeStyle("ZONESCAN_EVENT_NO_LEAK_STYLE", "event_no_leak.png");
    this.writeStyle("ZONESCAN_EVENT_INVERSTIGATION_STYLE", "event_investigation.png");

    // Static zone scan event schema.
    this.writeSchema("ZONESCAN Event", "ZONESCAN_EVENT",
      new SimpleField(SimpleFieldType.STRING, "Event Comment"),
      new SimpleField(SimpleFieldType.STRING, "Event Type"),
      new SimpleField(SimpleFieldType.STRING, "Event Time"),
      new SimpleField(SimpleFieldType.STRING, "Event Area"));
  }

  /**
   * Writes a single event to xml.
   * @param event The event to write.
   * @throws java.io.IOException The placemark cannot be written to the output stream.
   */
  private void writePlacemark(AnnotatedEntry event) throws IOException
  {
    // The area is looked up by project and area id; when none is found, the Event Area field is
    // left out.
    final Area2 eventArea = this.dataSource.getRecordRepository()
      .find(this.context.getId().intValue(), event.getArea().getId().intValue());
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "Placemark");

    // Name.
    final String eid = Integer.toString(event.getId());
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "name");
    this.serializer.text(eid);
    this.serializer.endTag("http://www.opengis.net/kml/2.2", "name");

    // Style.
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "styleUrl");
    // Any status other than LEAK or NO_LEAK gets the investigation style.
    switch (event.getStatus())
    {
      case LEAK:
        this.serializer.text("#ZONESCAN_EVENT_LEAK_STYLE");
        break;
      case NO_LEAK:
        this.serializer.text("#ZONESCAN_EVENT_NO_LEAK_STYLE");
        break;
      default:
        this.serializer.text("#ZONESCAN_EVENT_INVERSTIGATION_STYLE");
    }
    this.serializer.endTag("http://www.opengis.net/kml/2.2", "styleUrl");

    // Extended data, write SimpleData fields for current event.
    final ExtendedDataWriter extendedData = new ExtendedDataWriter("ZONESCAN_EVENT");
    extendedData.addField(new SimpleData("Event Comment", event.getComment()));
    // The time is formatted in the project's time zone.
    extendedData.addField(new SimpleData("Event Time",
      DateUtils.formatInZone(event.getCreated(), this.timeZone)));
    extendedData.addField(new SimpleData("Event Type", event.getStatus().name()));
    if (eventArea != null) extendedData.addField(new SimpleData("Event Area", eventArea.getName()));

    extendedData.writeTo(this.serializer);

    // Coordinates at which the event was reported.
    this.serializer.startTag("http://www.opengis.net/kml/2.2", "Point");
    this.writeCoordinates(Collections.singletonList(event.getCoord()));
    this.serializer.endTag("http://www.opengis.net/kml/2.2", "Point");

    this.serializer.endTag("http://www.opengis.net/kml/2.2", "Placemark");
  }
}
