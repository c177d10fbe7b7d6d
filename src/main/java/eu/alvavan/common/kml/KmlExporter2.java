/*
 * Exports a project's pipe segments and logger deployments as a KML document, or as a KMZ zip that
 * holds that document plus a logger icon. The constructor reads all segments, nodes and
 * deployments through the chart access up front and builds three lookup maps. Writing then emits
 * shared styles and schemas, then one line placemark per segment and one point placemark per
 * deployment, all inside a single Folder. Each logger placemark is tied to a segment by finding
 * its deployment's node, then the segment that starts or ends there. The serializer, formatter,
 * data source and colour pattern come from the base class.
 */
package eu.alvavan.common.kml;

import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class KmlExporter2<DT> extends KmlWriter<DT> {

	/**
	 * Loaded once in the constructor and used twice: to build the node maps and to write one
	 * placemark per segment in list order.
	 */
	private final List<? extends Pipe<DT>> segments;
	/**
	 * Keyed by each segment's node1 id. If several segments share a start node, the one later in
	 * the list overwrites the earlier one, so only one segment per node is ever found.
	 */
	private final Map<Integer, Pipe<?>> segmentsByStartNode = new HashMap<>();
	/**
	 * Same as the start-node map but keyed by node2 id, and consulted only when no segment starts
	 * at the node.
	 */
	private final Map<Integer, Pipe<?>> segmentsByEndNode = new HashMap<>();
	/**
	 * Keys are deployment ids and values are the nodes those deployments sit on.
	 */
	private final Map<Integer, PipeNode2> nodesByDeploymentId = new HashMap<>();

	/**
	 * Convenience overload that builds the data factory from the project itself before delegating.
	 */
	public static void export(Project2<?> project, OutputStream stream, boolean writeKmz)
			throws IOException {
		export(DataFactory.forProject(project), project, stream, writeKmz);
	}
	
	/**
	 * All database reads happen in the constructor, so a failure there leaves the stream
	 * untouched. Only the flag decides between a zipped and a plain document.
	 */
	public static <DT> void export(DataFactory<?, DT, ?> dataCache, Project2<?> project,
			OutputStream stream, boolean writeKmz) throws IOException {
		KmlExporter2<DT> exporter = new KmlExporter2<>(dataCache, project);
		if (writeKmz) {
			exporter.writeKmz(stream);
		} else {
			exporter.writeKml(stream);
		}
	}
	
	/**
	 * Fills the segment list and all three maps here, so the write methods only read from memory,
	 * apart from the deployment query in writeKml.
	 */
	private KmlExporter2(DataFactory<?, DT, ?> dataCache, Project2<?> project) {
		super(dataCache, project);
		
		ChartAccess<DT> dataSource = dataCache.getChartAccess();
		Integer projectId = project.getId();
		segments = dataSource.getPipeSegments(projectId);
		
		// Indexes both ends of every segment so a deployment's node can later be matched to the
		// segment it lies on.
		for (Pipe<DT> segment : segments) {
			PipeNode2 node1 = segment.getNode1();
			PipeNode2 node2 = segment.getNode2();
			segmentsByStartNode.put(node1.getId(), segment);
			segmentsByEndNode.put(node2.getId(), segment);
		}
		
		// Inverts the node-to-deployments relation. A deployment listed under two nodes keeps
		// whichever node is visited last.
		for (PipeNode2 node : dataSource.getPipeNodes(projectId.intValue())) {
			for (LoggerDeployment2<DT, ?> deployment : dataSource.getLoggerDeployments(node)) {
				nodesByDeploymentId.put(deployment.getId(), node);
			}
		}
	}
	
	/**
	 * The KML entry is written and closed before the icon entry, and both go under fixed names.
	 * The style written in writeStyles refers to the icon by the same file name.
	 */
	private void writeKmz(OutputStream stream) throws IOException {
		ZipOutputStream zipStream = new ZipOutputStream(stream);

		zipStream.putNextEntry(new ZipEntry("doc.kml"));
		writeKml(zipStream);
		zipStream.closeEntry();

		zipStream.putNextEntry(new ZipEntry("logger.png"));
		// Loaded relative to this class's package on the classpath, and closed in the finally
		// block even if the copy fails.
		InputStream pngStream = getClass().getResourceAsStream("logger.png");
		try {
			zipStream.write(IOUtils.toByteArray(pngStream));
		} finally {
			pngStream.close();
		}
		zipStream.closeEntry();

		// Closing the zip stream writes the archive directory and also closes the caller's stream.
		zipStream.close();
	}

	/**
	 * Styles and schemas must come before the Folder so that the placemarks' style and schema
	 * references resolve. Segments are written before loggers.
	 */
	private void writeKml(OutputStream stream) throws IOException {
		beginDocument(stream);
		writeStyles();

		serializer.startTag("http://www.opengis.net/kml/2.2", "Folder");

		for (Pipe<DT> segment : segments) {
			writePipeSegment(segment);
		}
		
		// This is queried separately from the deployments used for the node map, so a deployment
		// with no node entry still gets a placemark, just without pipe fields.
		Iterable<? extends LoggerDeployment2<DT, ?>> deployments = dataSource.getLoggerAccess().findDeploymentsForProject(context.getId());
		for (LoggerDeployment2<DT, ?> deployment : deployments) {
			writePlacemark(deployment);
		}
		
		serializer.endTag("http://www.opengis.net/kml/2.2", "Folder");
		endDocument();
	}

	private void writeStyles() throws IOException {
		writeStyle("ZONESCAN_LOGGER_STYLE", "logger.png");

		// These field names must match the SimpleData names added in writePlacemark, or viewers
		// cannot map the values to the schema.
		writeSchema("ZONESCAN Logger", "ZONESCAN_LOGGER", new SimpleField(SimpleFieldType.UINT,
				"Serial No"), new SimpleField(SimpleFieldType.STRING, "Deploy Time"),
				new SimpleField(SimpleFieldType.STRING, "Pipe UUID"), new SimpleField(
						SimpleFieldType.UINT, "Node No"));

		// These names must match the SimpleData names added in writePipeSegment.
		writeSchema("ZONESCAN Pipe Segment", "ZONESCAN_PIPE_SEGMENT", new SimpleField(
				SimpleFieldType.STRING, "UUID"), // 0
				new SimpleField(SimpleFieldType.STRING, "Modified"), // 1
				new SimpleField(SimpleFieldType.STRING, "Modified by"), // 2
				new SimpleField(SimpleFieldType.DOUBLE, "Length"), // 3
				new SimpleField(SimpleFieldType.STRING, "Material"), // 4
				new SimpleField(SimpleFieldType.STRING, "Diameter"), // 5
				new SimpleField(SimpleFieldType.DOUBLE, "Sound Velocity") // 6
				);
	}

	/**
	 * Writes one point placemark named by the device serial number and styled with the logger
	 * icon. Its extended data always carries serial number and deploy time.
	 */
	private void writePlacemark(LoggerDeployment2<DT, ?> deployment) throws IOException {
		serializer.startTag("http://www.opengis.net/kml/2.2", "Placemark");
		
		String serialNo = Integer.toString(deployment.getDevice().getSerialNo());
		
		serializer.startTag("http://www.opengis.net/kml/2.2", "name");
		serializer.text(serialNo);
		serializer.endTag("http://www.opengis.net/kml/2.2", "name");

		serializer.startTag("http://www.opengis.net/kml/2.2", "styleUrl");
		serializer.text("#ZONESCAN_LOGGER_STYLE");
		serializer.endTag("http://www.opengis.net/kml/2.2", "styleUrl");
		
		// Node No is 1 when the node is a segment's start and 2 when it is only an end. The start
		// match wins if the node is both. Because nodeNo is set whenever segment is, the toString
		// call below cannot meet null.
		PipeNode2 node = nodesByDeploymentId.get(deployment.getId());
		Integer nodeNo = null;
		Pipe<?> segment = null;
		if (null != node) {
			segment = segmentsByStartNode.get(node.getId());
			if (null != segment) {
				nodeNo = Integer.valueOf(1);
			} else {
				segment = segmentsByEndNode.get(node.getId());
				if (null != segment) {
					nodeNo = Integer.valueOf(2);
				}
			}
		}
		
		ExtendedDataWriter extendedData = new ExtendedDataWriter("ZONESCAN_LOGGER");
		extendedData.addField(new SimpleData("Serial No", serialNo));
		extendedData.addField(new SimpleData("Deploy Time", formatter.toDisplayString(deployment
				.getDeployTime())));
		// With no node mapped, or no segment touching the node, Pipe UUID and Node No are left out
		// entirely rather than written empty.
		if (null != segment) {
			extendedData.addField(new SimpleData("Pipe UUID", segment.getUuid()));
			extendedData.addField(new SimpleData("Node No", nodeNo.toString()));
		}
		extendedData.writeTo(serializer);

		serializer.startTag("http://www.opengis.net/kml/2.2", "Point");
		writeCoordinates(Collections.singletonList(deployment.getCoord()));
		serializer.endTag("http://www.opengis.net/kml/2.2", "Point");

		serializer.endTag("http://www.opengis.net/kml/2.2", "Placemark");
	}
	
	/**
	 * Writes one line placemark with an inline LineStyle, the segment's extended data, and a
	 * two-point LineString from node1 to node2.
	 */
	private void writePipeSegment(Pipe<DT> segment) throws IOException {
		String uuid = segment.getUuid();
		// Throws before any tag is opened, so the document is not left with a half-written
		// Placemark. Every segment written before this one is already in the stream, though.
		if (null == uuid) {
			throw new KmlException(
					"Cannot export pipe segment as no UUID is set - the caller should create a unique UUID for every segment that hasn't already got one, and update it in the database before exporting.");
		}
		serializer.startTag("http://www.opengis.net/kml/2.2", "Placemark");

		double width = segment.getLineWidth();
		// A width of exactly zero is treated as unset and replaced by 3. Any other value, negative
		// included, is written as is.
		if (0. == width) {
			width = 3.;
		}

		serializer.startTag("http://www.opengis.net/kml/2.2", "Style");
		{
			serializer.startTag("http://www.opengis.net/kml/2.2", "LineStyle");
			{
				serializer.startTag("http://www.opengis.net/kml/2.2", "color");
				serializer.text(lineStyleColor(segment));
				serializer.endTag("http://www.opengis.net/kml/2.2", "color");
	
				serializer.startTag("http://www.opengis.net/kml/2.2", "width");
				serializer.text(Double.toString(width));
				serializer.endTag("http://www.opengis.net/kml/2.2", "width");
			}
			serializer.endTag("http://www.opengis.net/kml/2.2", "LineStyle");
		}
		serializer.endTag("http://www.opengis.net/kml/2.2", "Style");

		DT modified = segment.getModified();
		String modifiedBy = segment.getModifiedBy();
		PipeMaterial material = segment.getMaterial();
		PipeDiameter diamStr = segment.getDiameter();
		{
			ExtendedDataWriter extendedData = new ExtendedDataWriter("ZONESCAN_PIPE_SEGMENT");
			extendedData.addField(new SimpleData("UUID", uuid));
			// Modified, Modified by, Material and Diameter are omitted when null. UUID, Length and
			// Sound Velocity are always written.
			if (null != modified) {
				extendedData.addField(new SimpleData("Modified", formatter
						.toDisplayString(modified)));
			}
			if (null != modifiedBy) {
				extendedData.addField(new SimpleData("Modified by", modifiedBy));
			}
			extendedData.addField(new SimpleData("Length", Double.toString(segment
					.getPipeLength())));
			if (null != material) {
				extendedData.addField(new SimpleData("Material", material.name()));
			}
			if (null != diamStr) {
				// A custom diameter is exported as its millimetre value, for example 110.0. Every
				// other diameter is exported by its enum constant name.
				String diamValue = PipeDiameter.DIAM_CUSTOM == diamStr ? Double.toString(segment
						.getDiameterMm())
						: diamStr.name();
				extendedData.addField(new SimpleData("Diameter", diamValue));
			}
			extendedData.addField(new SimpleData("Sound Velocity", Double.toString(segment
					.getSoundVelocity())));
			extendedData.writeTo(serializer);
		}

		// node coordinates
		serializer.startTag("http://www.opengis.net/kml/2.2", "LineString");
		writeCoordinates(Arrays.asList(segment.getNode1().getCoord(), segment.getNode2().getCoord()));
		serializer.endTag("http://www.opengis.net/kml/2.2", "LineString");

		serializer.endTag("http://www.opengis.net/kml/2.2", "Placemark");
	}

	/**
	 * Converts the segment's '#rrggbb' colour and 0..1 opacity into KML's aabbggrr order. Example:
	 * opacity 0.5 gives (int) 127.5 = 127 = "7f", and "#FF8800" lower-cased gives bb "00", gg
	 * "88", rr "ff", so the result is "7f0088ff".
	 */
	static String lineStyleColor(Pipe<?> pipeSegment) {
		StringBuilder sb = new StringBuilder();
		double opacity = pipeSegment.getLineOpacity();
		String rgbColor = pipeSegment.getLineColor().toLowerCase(Locale.ENGLISH);
		if (!HEX_COLOR_PATTERN.matcher(rgbColor).matches()) {
			throw new KmlException("Invalid color format [" + rgbColor
					+ "] - expected: '#rrggbb'");
		}
		// The cast truncates toward zero. Opacity 0.02 gives 5.1, then 5, then hex "5", which the
		// next step pads to "05".
		String alpha = Integer.toHexString((int) (opacity * 0xFF));
		if (alpha.length() == 1) {
			sb.append("0");
		}
		sb.append(alpha);
		// Blue comes first, taken from characters 5 to 6 of '#rrggbb', then green from 3 to 4,
		// then red from 1 to 2.
		sb.append(rgbColor.substring(5, 7));
		sb.append(rgbColor.substring(3, 5));
		sb.append(rgbColor.substring(1, 3));
		return sb.toString();
	}
}
