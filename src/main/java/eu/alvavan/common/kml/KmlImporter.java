/*
 * Imports pipe networks and logger positions from a KML or KMZ file into a project. The source is
 * read twice: a first pass collects shared line styles, then a reopened stream is read again to
 * turn each LineString placemark into pipe segments and each logger Point into a link between a
 * deployment and a pipe node. Both passes feed the same pull parser through one event walker,
 * which keeps a stack of open elements that the handlers use to tell where a tag sits. Existing
 * pipes, nodes and deployments are indexed first, so imported data updates matching records
 * instead of duplicating them.
 */
package eu.alvavan.common.kml;

import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.sound2.ImportableRecord;
import eu.alvavan.common.sound2.PipeSoundVelocity;
import eu.alvavan.common.datetime.DateTimeException;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.util.io.stream.ProgressInputStream;
import eu.alvavan.common.util.io.stream.ProgressInputStream.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KmlImporter<DT> extends ColorPatterns {

	private static Logger log = LoggerFactory.getLogger(KmlImporter.class);

	static final Pattern KML_PATTERN = Pattern.compile(".*\\.[Kk][Mm][Ll]");
	static final Pattern KMZ_PATTERN = Pattern.compile(".*\\.[Kk][Mm][Zz]");

	/**
	 * Orders coordinates by latitude, then longitude, so the two ends of a segment can be sorted
	 * into one key whichever way the line was drawn.
	 */
	private static final Comparator<GeoCoord> COORD_ORDER = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			return compareCoords((GeoCoord) o1, (GeoCoord) o2);
		}

		public int compareCoords(GeoCoord c1, GeoCoord c2) {
			int comparison = Double.compare(c1.getLat(), c2.getLat());
			if (comparison == 0) {
				comparison = Double.compare(c1.getLon(), c2.getLon());
			}
			return comparison;
		}
	};

	/**
	 * Per-placemark values, reset at each Placemark start and read when that placemark's
	 * coordinates arrive.
	 */
	private String description;

	/**
	 * Untyped ExtendedData name/value pairs in document order; stays null when the placemark has
	 * none.
	 */
	private Map<String, String> extendedData;
	/**
	 * SimpleData fields grouped by schemaUrl, such as the pipe segment and logger schemas read
	 * later.
	 */
	private Map<String, Map<String, String>> schemaData;

	/**
	 * Line style of the current placemark, set from a shared style via styleUrl or from an inline
	 * LineStyle, whichever comes later in the document.
	 */
	private Double lineWidth;
	private String lineColor;
	private Double lineOpacity;

	/**
	 * Counts used for the summary log; a node reused from the project still adds to the node
	 * count.
	 */
	private int nodesImported;
	private int segmentsImported;

	/**
	 * Project nodes keyed by coordinate, loaded lazily on the first node lookup and then extended
	 * with newly created nodes.
	 */
	private Map<GeoCoord, PipeNode2> nodesByCoord;
	private String placemarkName;
	/**
	 * Project deployments grouped by device serial number, so one logger used several times can be
	 * matched by deploy time.
	 */
	private final Map<Integer, List<LoggerDeployment2<DT, ?>>> deploymentsBySerial = new HashMap<Integer, List<LoggerDeployment2<DT, ?>>>();
	private final Map<String, Pipe<DT>> pipesByUuid = new HashMap<String, Pipe<DT>>();
	/**
	 * Existing and imported pipes keyed by their sorted end coordinates, used when a placemark
	 * carries no UUID.
	 */
	private final Map<List<GeoCoord>, Pipe<DT>> pipesByNodes = new HashMap<List<GeoCoord>, Pipe<DT>>();
	/**
	 * Names of the open XML elements, innermost at index 0, so index 1 is the parent of the
	 * current tag.
	 */
	private final List<String> elementStack = new ArrayList<String>();
	/**
	 * Names of the enclosing folders, innermost first; an entry starts empty and is filled when
	 * the folder's name text arrives.
	 */
	private final List<String> folderNames = new ArrayList<String>();

	private int missingDiameterCount = 0;
	private int missingMaterialCount = 0;

	/**
	 * Serial numbers of logger points for which no deployment or pipe could be matched.
	 */
	private SortedSet<Integer> unmatchedSerials = new TreeSet<Integer>();

	/**
	 * Chosen from the file suffix; decides whether parseStream unzips the input before parsing.
	 */
	private final boolean isKmz;
	private final ChartAccess<DT> pipeStore;
	private final LoggerAccess<?, ?, DT, ?> deploymentStore;
	private DateTimeType<?, DT, ?> timeService;
	private final DT importedAt;
	private final String importSource;
	private ImportableRecord importRecord;
	private final Scanner[] processors;
	private final Project2<?> project;

	/**
	 * Imports a file from disk, reporting progress across both passes: the style pass uses a span
	 * of 10 and the placemark pass is shifted by 10 with a span of 90, so the caller sees one
	 * running figure.
	 */
	public static KmlImporter<?> importFile(DataFactory<?, ?, ?> dataFactory, final File file,
										   Project2<?> project,
										   final ProgressListener progressListener, Scanner... processors)
			throws IOException {
		InputStream stream = new ProgressInputStream(file,
				progressListener,
				10);
		try {
			return importStream(dataFactory,
					file.getName(),
					stream,
					new StreamOpener() {
						// Reopens the same file for the second pass, since a pull parser cannot
						// rewind.
						@Override
						public InputStream open() throws FileNotFoundException {
							return new ProgressInputStream(file,
									new ProgressListener() {
										@Override
										public void onProgress(int percentDone) {
											progressListener.onProgress(10 + percentDone);
										}
									},
									90);
						}
					},
					project, processors);
		} finally {
			stream.close();
		}
	}

	/**
	 * Builds the importer, collects styles from the first stream, then opens a second stream for
	 * placemarks; parser errors are rethrown as KmlException so callers see one exception type.
	 */
	private static KmlImporter<?> importStream(DataFactory<?, ?, ?> dataFactory,
											   String importSource,
											   InputStream stream,
											   StreamOpener openStream,
											   Project2<?> project,
											   Scanner[] processors) throws IOException {
		KmlImporter<?> importer = new KmlImporter<>(dataFactory, importSource, processors, project);
		try {
			XmlPullParser pullParser = new MXParser();
			// Styles must be known before any placemark refers to them, and a styleUrl may point
			// at a style defined later in the document, hence the separate first pass.
			Map<String, StyleInfo> styles = importer.scanStyles(pullParser, stream);

			InputStream placemarkStream = openStream.open();
			try {
				importer.importDocument(pullParser, placemarkStream, styles);
			} finally {
				placemarkStream.close();
			}
		} catch (XmlPullParserException e) {
			throw new KmlException(e);
		}
		return importer;
	}

	/**
	 * Rejects names that end neither in .kml nor in .kmz, registers the import record, and indexes
	 * the project's deployments and pipes before parsing starts.
	 */
	private KmlImporter(DataFactory<?, DT, ?> dataFactory,
						String importSource,
						Scanner[] processors,
						Project2<?> project) {
		this.isKmz = KMZ_PATTERN.matcher(importSource).matches();
		if (!this.isKmz && !KML_PATTERN.matcher(importSource).matches()) {
			throw new KmlException("importSource has unrecognized suffix - only accepting .kml and .kmz files: " + importSource);
		}
		this.pipeStore = dataFactory.getChartAccess();
		this.deploymentStore = dataFactory.getLoggerAccess();
		this.timeService = dataFactory.getDateTimeType();
		this.importedAt = this.timeService.now();
		this.importSource = importSource;
		// The import record is created here, before any parsing; its id is stored on each segment
		// created later.
		this.importRecord = this.pipeStore.importPipeLayer(project.getId().intValue(), importSource, this.importedAt);
		this.processors = processors;
		this.project = project;

		Integer projectId = project.getId();
		for (LoggerDeployment2<DT, ?> deployment : this.deploymentStore.findDeploymentsForProject(projectId)) {
			int serial = deployment.getDevice().getSerialNo();
			List<LoggerDeployment2<DT, ?>> serialDeployments = this.deploymentsBySerial.get(serial);
			if (serialDeployments == null) {
				serialDeployments = new ArrayList<LoggerDeployment2<DT, ?>>();
				this.deploymentsBySerial.put(serial, serialDeployments);
			}
			serialDeployments.add(deployment);
		}
		// Each pipe is indexed by UUID and by its sorted end coordinates, so a placemark can match
		// it either way.
		List<? extends Pipe<DT>> existingPipes = this.pipeStore.getPipeSegments(projectId);
		for (Pipe<DT> pipe : existingPipes) {
			pipesByUuid.put(pipe.getUuid(), pipe);
		}
		for (Pipe<DT> pipe : existingPipes) {
			this.pipesByNodes.put(coordinatesOf(pipe), pipe);
		}
	}

	/**
	 * First pass: keeps the LineStyle of each Style declared directly under a Folder or Document,
	 * keyed as "#id" so it matches styleUrl text. Inline styles inside a Placemark are left to the
	 * second pass.
	 */
	private Map<String, StyleInfo> scanStyles(XmlPullParser pullParser,
											  InputStream stream) throws IOException, XmlPullParserException {
		final Map<String, StyleInfo> styles = new HashMap<String, StyleInfo>();
		parseStream(pullParser, stream,
				new XmlHandler() {
					String styleId;
					StyleInfo style;

					@Override
					public void onStart(String tag) {
						switch (tag) {
							case "Style":
								// At a start tag the Style itself is at index 0, so index 1 is its
								// parent.
								switch (elementStack.get(1)) {
									case "Folder":
									case "Document":
										styleId = "#" + pullParser.getAttributeValue(null, "id");
								}
								break;
							// A StyleInfo exists only inside the LineStyle of a shared style, so
							// color and width in other styles are ignored.
							case "LineStyle":
								if (styleId != null) {
									style = new StyleInfo();
									styles.put(styleId, style);
								}
								break;
						}
					}

					@Override
					public void onText(String tag) {
						switch (tag) {
							case "color":
								if (style != null) {
									KmlColor kmlColor = new KmlColor(pullParser.getText());
									style.color = kmlColor.color;
									style.opacity = kmlColor.opacity;
								}
								break;
							case "width":
								if (style != null) {
									style.width = Double.valueOf(pullParser.getText());
								}
								break;
						}
					}

					@Override
					public void onEnd(String tag) {
						switch (tag) {
							case "Style":
								// At an end tag the Style has already been popped, so index 0 is
								// now its parent; this mirrors the check made at the start tag.
								switch (elementStack.get(0)) {
									case "Folder":
									case "Document":
										styleId = null;
								}
								break;
							case "LineStyle":
								if (styleId != null) {
									style = null;
								}
								break;
						}
					}
				});
		return styles;
	}

	/**
	 * Second pass; the buffer is flushed in finally, so records buffered before a parse failure
	 * are still written.
	 */
	private void importDocument(XmlPullParser pullParser,
								InputStream stream,
								Map<String, StyleInfo> styles)
			throws IOException, XmlPullParserException {
		BatchBuffer<DT> buffer = new BatchBuffer<DT>(this.pipeStore, project);
		try {
			importPlacemarks(pullParser, stream, styles, buffer);
		} finally {
			buffer.flush();
		}
		log.info("pipe segments imported {}, created {}; nodes imported {}, created {}, total in project {}",
				segmentsImported, buffer.getValueCount(),
				nodesImported, buffer.getPlacemarkCount(),
				nodesByCoord != null ? nodesByCoord.size() : 0);
	}

	/**
	 * Second pass handler: gathers each placemark's name, folder, description, data fields and
	 * style, then acts when coordinates arrive. Geometry must therefore follow the data and style
	 * it relies on inside the placemark, since later values are not applied.
	 */
	private void importPlacemarks(XmlPullParser pullParser,
								  InputStream stream,
								  final Map<String, StyleInfo> styles,
								  final BatchBuffer<DT> batchBuffer)
			throws IOException, XmlPullParserException {

		parseStream(pullParser, stream, new XmlHandler() {
			private String dataName;
			private Map<String, String> schemaFields;

			@Override
			public void onStart(String tag) {
				switch (tag) {
					// A new folder level starts unnamed; the name text may arrive later or never.
					case "Folder":
						folderNames.add(0, "");
						break;
					// Clears every per-placemark value so nothing carries over from the previous
					// placemark.
					case "Placemark":
						extendedData = null;
						description = null;
						placemarkName = null;
						schemaData = new LinkedHashMap<String, Map<String, String>>();
						lineWidth = lineOpacity = null;
						lineColor = null;
						break;
					// Later SimpleData texts go into this map until the next SchemaData starts.
					case "SchemaData":
						schemaFields = new LinkedHashMap<String, String>();
						String schemaUrl = pullParser.getAttributeValue(null, "schemaUrl");
						schemaData.put(schemaUrl, schemaFields);
						break;
					case "Data":
					case "SimpleData":
						dataName = pullParser.getAttributeValue(null, "name");
						break;
				}
			}

			@Override
			public void onText(String tag) {
				switch (tag) {
					case "description":
						switch (elementStack.get(1)) {
							case "Placemark":
								description = pullParser.getText();
						}
						break;
					// Copies the shared style's values; an inline LineStyle later in the placemark
					// overrides them.
					case "styleUrl":
						switch (elementStack.get(1)) {
							case "Placemark":
								String styleId = pullParser.getText();
								StyleInfo styleInfo = styles.get(styleId);
								if (styleInfo != null) {
									lineColor = styleInfo.color;
									lineOpacity = styleInfo.opacity;
									lineWidth = styleInfo.width;
								}
						}
						break;
					case "name":
						switch (elementStack.get(1)) {
							case "Folder":
								folderNames.set(0, pullParser.getText());
								break;
							case "Placemark":
								placemarkName = pullParser.getText();
						}
						break;
					// Inline colors and widths count only inside a placemark's own
					// Style/LineStyle; see inLineStyle.
					case "color":
						if (inLineStyle()) {
							KmlColor kmlColor = new KmlColor(pullParser.getText());
							lineColor = kmlColor.color;
							lineOpacity = kmlColor.opacity;
						}
						break;
					case "width":
						if (inLineStyle()) {
							lineWidth = Double.valueOf(pullParser.getText());
						}
						break;
					// Only a value inside Data inside ExtendedData is kept, under the name
					// attribute remembered from the Data start tag.
					case "value":
						switch (elementStack.get(1)) {
							case "Data":
								switch (elementStack.get(2)) {
									case "ExtendedData":
										if (extendedData == null) {
											extendedData = new LinkedHashMap<>();
										}
										extendedData.put(dataName, pullParser.getText());
								}
						}
						break;
					case "SimpleData":
						schemaFields.put(dataName, pullParser.getText());
						break;
					// Coordinates trigger the import: a Point with logger schema data links a
					// deployment, and a LineString becomes one or more pipe segments.
					case "coordinates":
						switch (elementStack.get(1)) {
							case "Point":
								Map<String, String> loggerDeploymentFields = schemaData.get("#ZONESCAN_LOGGER");
								if (loggerDeploymentFields != null) {
									attachDeployment(loggerDeploymentFields, batchBuffer);
								}
								break;
							case "LineString":
								// A new importer per LineString, so its segment properties start
								// empty for each placemark.
								PlacemarkImporter placemarkImporter = new PlacemarkImporter();
								List<GeoCoord> coords = parseCoordinates(pullParser.getText());
								placemarkImporter.importSegment(coords, batchBuffer);
								break;
						}
						break;
				}
			}

			@Override
			public void onEnd(String tag) {
				if ("Folder".equals(tag)) {
					folderNames.remove(0);
				}
			}

			// True when the current text sits in color or width under LineStyle, Style and
			// Placemark, in that nesting order.
			private boolean inLineStyle() {
				return "LineStyle".equals(elementStack.get(1))
						&& "Style".equals(elementStack.get(2))
						&& "Placemark".equals(elementStack.get(3));
			}
		});
	}

	/**
	 * For KMZ, parses only the first entry whose name ends in .kml and throws if none exists;
	 * plain KML is parsed directly.
	 */
	private void parseStream(XmlPullParser pullParser,
							 InputStream stream,
							 XmlHandler handler) throws IOException, XmlPullParserException {
		if (isKmz) {
			ZipInputStream zipFile = new ZipInputStream(stream);
			boolean foundKml = false;
			while (!foundKml) {
				ZipEntry entry = zipFile.getNextEntry();
				if (entry == null) {
					break;
				} else if (KML_PATTERN.matcher(entry.getName()).matches()) {
					foundKml = true;
					walkEvents(pullParser, zipFile, handler);
				}
				zipFile.closeEntry();
			}
			if (!foundKml) {
				throw new KmlException("No KML file found in KMZ file");
			}
			// Closing the ZipInputStream also closes the stream it wraps.
			zipFile.close();
		} else {
			walkEvents(pullParser, stream, handler);
		}
	}

	/**
	 * Drives the handler from pull events while keeping elementStack in step: a start tag is
	 * pushed before onStart, an end tag is popped before onEnd, and text goes to the innermost
	 * open element.
	 */
	private void walkEvents(XmlPullParser pullParser, InputStream xmlStream, XmlHandler handler) throws XmlPullParserException, IOException {
		// Reusing the parser for a new stream resets it, which lets one parser serve both passes.
		pullParser.setInput(xmlStream, pullParser.getInputEncoding());

		int eventType;
		for (eventType = pullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = pullParser.next()) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					String tag = pullParser.getName();
					elementStack.add(0, tag);
					handler.onStart(tag);
					break;

				case XmlPullParser.END_TAG:
					tag = pullParser.getName();
					elementStack.remove(0);
					handler.onEnd(tag);
					break;

				case XmlPullParser.TEXT:
					String currentTag = elementStack.get(0);
					handler.onText(currentTag);
					break;
			}
		}
	}


	/**
	 * Splits KML "lon,lat[,alt]" tuples on whitespace; empty pieces from repeated spaces are
	 * skipped, altitude is dropped, and the order is swapped for GeoCoord. For example
	 * "10.5,59.9,0" gives lat 59.9, lon 10.5.
	 */
	private List<GeoCoord> parseCoordinates(String coordinatesText) {
		List<GeoCoord> coordinates = new ArrayList<GeoCoord>();
		for (String singleCoord : coordinatesText.trim().split("\\s")) {
			if (!singleCoord.isEmpty()) {
				String[] commaSeparated = singleCoord.split(",");
				double lon = Double.parseDouble(commaSeparated[0]);
				double lat = Double.parseDouble(commaSeparated[1]);
				GeoCoord geoCoord = new GeoCoord(lat, lon);
				coordinates.add(geoCoord);
			}
		}

		return coordinates;
	}

	/**
	 * Links a logger point to a pipe node. The serial selects candidate deployments, the deploy
	 * time must lie within 2 seconds of one of them, and the pipe UUID and node number select the
	 * node. Any case that ends without a link records the serial as unmatched, except a missing
	 * UUID, which returns silently.
	 */
	private void attachDeployment(Map<String, String> fields, BatchBuffer<?> batchBuffer) {
		int serial = Integer.parseInt(fields.get("Serial No"));
		String depTime = fields.get("Deploy Time");
		// Drops a "+hh:mm" offset, keeping only the text before the plus before parsing.
		if (depTime.contains("+")) {
			String[] split = depTime.split("\\+");
			depTime = split[0];
		}
		try {
			DT depDate = this.timeService.parse(depTime);

			String uuid = fields.get("Pipe UUID");
			if (uuid == null) {
				return;
			}
			int nodeNo = Integer.parseInt(fields.get("Node No"));

			// find the right depl!
			List<LoggerDeployment2<DT, ?>> loggerDeployments = this.deploymentsBySerial.get(serial);
			if (loggerDeployments != null) {
				for (LoggerDeployment2<DT, ?> loggerDeployment : loggerDeployments) {
					log.debug("Checking depl ID [{}] - lat [{}], long [{}]", loggerDeployment.getId(), loggerDeployment.getLat(), loggerDeployment.getLon());
					// A gap of up to 2 seconds either way is accepted, so a time written at
					// whole-second precision still matches.
					long diffInSeconds = this.timeService.secondsBetween(loggerDeployment.getDeployTime(), depDate);
					if (Math.abs(diffInSeconds) <= 2) {
						log.debug("Depl (ID [{}]) found for ser# [{}]. Attaching!", loggerDeployment.getId(), serial);
						Pipe<DT> pipe = this.pipesByUuid.get(uuid);
						// A matching deployment with an unknown pipe stops the search and falls
						// through to the unmatched record.
						if (pipe == null) {
							log.debug("No pipe found for UUID [{}] of ser# [{}]", uuid, serial);
							break;
						}
						PipeNode2 node = selectNode(pipe, nodeNo);
						// Buffered records are flushed before the node is linked.
						batchBuffer.flushBuffers();

						this.pipeStore.setDeploymentNode(node, loggerDeployment);
						return;
					} else {
						log.debug("Depl ID [{}] is not within time range: depl time [{}] - time in KML [{}]", loggerDeployment.getId(), loggerDeployment.getDeployTime(), depDate);
					}
				}
			} else {
				log.debug("No depls for ser# [{}]", serial);
			}
		} catch (DateTimeException e) {
			// An unparseable deploy time aborts the whole import rather than skipping the point.
			log.error("Invalid date format in KML [{}] for ser# [{}]", depTime, serial);
			throw new KmlException("Invalid date format in KML [" + depTime + "] for ser# [" + serial + "]");
		}
		this.unmatchedSerials.add(serial);
	}

	/**
	 * Node No 1 selects the pipe's first end and 2 its second; any other value aborts with
	 * KmlException.
	 */
	private static PipeNode2 selectNode(Pipe<?> pipe, int nodeNo) {
		switch (nodeNo) {
			case 1:
				return pipe.getNode1();
			case 2:
				return pipe.getNode2();
			default:
				throw new KmlException("Invalid value for Node No: " + nodeNo);
		}
	}

	/**
	 * Returns the project node at this exact coordinate, creating one through the buffer only when
	 * none exists, so segments that meet at a point share a node.
	 */
	private PipeNode2 getOrCreateNode(GeoCoord coord, BatchBuffer<?> batchBuffer) {
		nodesImported += 1;
		if (this.nodesByCoord == null) {
			this.nodesByCoord = new HashMap<GeoCoord, PipeNode2>();
			for (PipeNode2 node : this.pipeStore.getPipeNodes(project.getId().intValue())) {
				this.nodesByCoord.put(node.getCoord(), node);
			}
		}
		PipeNode2 pipeNode = this.nodesByCoord.get(coord);
		if (pipeNode == null) {
			pipeNode = batchBuffer.addPlacemark(coord);
			this.nodesByCoord.put(coord, pipeNode);
		}
		return pipeNode;
	}

	/**
	 * Endpoint key used by pipesByNodes; the sorting makes a segment drawn B to A match one stored
	 * as A to B.
	 */
	private List<GeoCoord> coordinatesOf(Pipe<?> pipeSegment) {
		return sortedCoords(pipeSegment.getNode1(), pipeSegment.getNode2());
	}

	private List<GeoCoord> sortedCoords(PipeNode2 node1, PipeNode2 node2) {
		// Arrays.asList gives a fixed-size list, which can still be sorted in place and used as a
		// map key.
		List<GeoCoord> coords = Arrays.asList(new GeoCoord[]{node1.getCoord(), node2.getCoord()});
		Collections.sort(coords, COORD_ORDER);
		return coords;
	}

	/**
	 * Converts KML's AABBGGRR hex into "#RRGGBB" plus an opacity from 0 to 1. For "80ff0000",
	 * alpha 0x80 gives 128/255 ≈ 0.50 and the reversed bytes give "#0000ff". Text that does not
	 * match falls back to opaque "#0000ff".
	 */
	private static class KmlColor {
		final String color;
		final Double opacity;

		public KmlColor(String colorAsAlphaHex) {
			colorAsAlphaHex = colorAsAlphaHex.toLowerCase();
			if (!HEX_ALPHA_COLOR_PATTERN.matcher(colorAsAlphaHex).matches()) {
				log.error("Invalid color format [" + colorAsAlphaHex +
						"] Expected: 'AABBGGRR'. Using 1 opacity and blue color");
				this.opacity = 1d;
				this.color = "#0000ff";
			} else {
				this.opacity = Integer.parseInt(colorAsAlphaHex.substring(0, 2), 16) / 255d;
				this.color = "#" + colorAsAlphaHex.substring(6, 8) +
						colorAsAlphaHex.substring(4, 6) +
						colorAsAlphaHex.substring(2, 4);
			}
		}
	}

	/**
	 * Callbacks from walkEvents; onText receives the innermost open element, not the text itself.
	 */
	private interface XmlHandler {
		void onStart(String tag);

		void onEnd(String tag);

		void onText(String tag);
	}

	/**
	 * Holds the segment properties of one LineString placemark and turns its coordinate list into
	 * pipe segments.
	 */
	private class PlacemarkImporter {

		private PlacemarkContext placemark;

		private String pipeUuid;
		private DT modified;
		private Double soundVelocity;
		private String modifiedBy;
		private Double pipeLength;
		private PipeMaterial material;
		private Double diameter;

		/**
		 * Scanners run first and may skip the placemark; schema fields then override their
		 * results; after that, each consecutive pair of distinct coordinates becomes a segment
		 * that is either created or matched to an existing pipe.
		 */
		void importSegment(List<GeoCoord> coordinates, BatchBuffer<DT> batchBuffer) {

			String folderName = folderNames.isEmpty() ? "" : folderNames.get(0);
			this.placemark = new PlacemarkContext(folderName,
					placemarkName,
					description,
					extendedData,
					schemaData);

			// Scanners run in order; an earlier scanner's material or diameter is kept, and the
			// loop stops once both are known.
			for (Scanner processor : processors) {
				processor.scan(placemark);

				// A matched scanner means the placemark is not imported as pipe at all.
				if (processor.isMatched()) {
					return;
				}
				applyProcessor(processor);
				if (this.diameter != null && this.material != null) {
					break;
				}
			}

			// Fields from the pipe segment schema win over anything the scanners supplied.
			readSegmentProperties();

			PipeNode2 fromNode = null;
			for (GeoCoord coord : coordinates) {
				// Repeated points are skipped, so a line A, A, B yields one segment A to B.
				if (fromNode == null) {
					fromNode = getOrCreateNode(coord, batchBuffer);
				} else if (!coord.equals(fromNode.getCoord())) {
					PipeNode2 toNode = getOrCreateNode(coord, batchBuffer);

					List<GeoCoord> sortedCoords = sortedCoords(fromNode, toNode);
					// A UUID from the schema identifies the pipe directly; otherwise the pipe is
					// matched by its end coordinates.
					Pipe<DT> pipeSegment = this.pipeUuid == null ? pipesByNodes.get(sortedCoords) : pipesByUuid.get(this.pipeUuid);
					if (pipeSegment != null) {
						// If the stored pipe was modified after the incoming one, importing stops
						// for the rest of this placemark, not just this segment.
						DT existingModified = pipeSegment.getModified();
						if (existingModified != null && modified != null &&
								timeService.getExtendedArithmetic().isAfter(existingModified,
										modified)) {
							return;
						}
					}

					// Counted only when the segment is kept.
					segmentsImported += 1;
					if (pipeSegment == null) {
						pipeSegment = createSegment(fromNode, toNode);
						pipeUuid = pipeSegment.getUuid();
					} else {
						// A matched pipe takes the imported direction and nodes, so reversed or
						// moved ends are rewritten.
						if (!fromNode.equals(pipeSegment.getNode1())) {
							pipeSegment.setNode1(fromNode);
							pipeStore.updateNode(fromNode);
						}
						if (!toNode.equals(pipeSegment.getNode2())) {
							pipeSegment.setNode2(toNode);
							pipeStore.updateNode(toNode);
						}
					}

					applyToPipe(pipeSegment);
					batchBuffer.addRecord(pipeSegment);
					pipesByUuid.put(pipeUuid, pipeSegment);
					pipesByNodes.put(sortedCoords, pipeSegment);
					// The schema UUID applies only to the first segment; later segments of the
					// same line are matched by their end coordinates.
					pipeUuid = null;
					fromNode = toNode;
				}
			}
		}

		/**
		 * Diameter source order: a named size, then millimetres, then inches. Inches that fromInch
		 * reports as custom are converted directly, so 2.5 in gives 63.5 mm; otherwise the named
		 * size's millimetre value is used.
		 */
		private void applyProcessor(Scanner processor) {
			if (this.material == null) {
				material = processor.getMaterial();
			}
			if (this.diameter == null) {
				PipeDiameter namedDiameter = processor.getDiameter();
				if (namedDiameter == null) {
					this.diameter = processor.getMillimetres();
					if (this.diameter == null) {
						Double inches = processor.getInches();
						if (inches != null) {
							PipeDiameter pipeDiameter = PipeDiameter.fromInch(inches);
							if (PipeDiameter.DIAM_CUSTOM == pipeDiameter) {
								this.diameter = inches * 25.4d;
							} else {
								this.diameter = pipeDiameter.getDiameterMm();
							}
						}
					}
				} else {
					this.diameter = namedDiameter.getDiameterMm();
				}
			}
		}

		/**
		 * Reads UUID, sound velocity, modified time, material, diameter, length and editor from
		 * the pipe segment schema; missing fields keep earlier values, and an unknown material
		 * name throws from the enum lookup.
		 */
		private void readSegmentProperties() {
			// read segment properties
			Map<String, String> recordFields = schemaData.get("#ZONESCAN_PIPE_SEGMENT");
			if (recordFields != null) {
				pipeUuid = recordFields.get("UUID");

				String soundVelocityText = recordFields.get("Sound Velocity");
				if (soundVelocityText != null) {
					soundVelocity = Double.valueOf(soundVelocityText);
				}

				String modifiedText = recordFields.get("Modified");
				if (modifiedText != null) {
					try {
						modified = timeService.parse(modifiedText);
					} catch (DateTimeException e) {
						throw new KmlException("Unrecognized date format: " + modifiedText, e);
					}
				}

				String materialName = recordFields.get("Material");
				if (materialName != null) {
					material = PipeMaterial.valueOf(materialName);
				}

				// Diameter may be a PipeDiameter name or a plain millimetre number; a name that is
				// not in the enum falls back to a numeric parse.
				String diameterText = recordFields.get("Diameter");
				if (diameterText != null) {
					try {
						PipeDiameter pipeDiameter = PipeDiameter.valueOf(diameterText);
						diameter = pipeDiameter.getDiameterMm();
					} catch (IllegalArgumentException e) {
						diameter = Double.valueOf(diameterText);
					}
				}

				String lengthText = recordFields.get("Length");
				if (lengthText != null) {
					pipeLength = Double.valueOf(lengthText);
				}

				modifiedBy = recordFields.get("Modified by");
			}
		}

		/**
		 * Creates the pipe with the stored UUID, or none, and fills defaults: material OTHER,
		 * diameter 0, a sound velocity from material, diameter and the project's velocity, and
		 * line width 3.
		 */
		private Pipe<DT> createSegment(PipeNode2 fromNode, PipeNode2 toNode) {
			Pipe<DT> pipeSegment = pipeStore.createSegment(project.getId(), pipeUuid, fromNode, toNode, importRecord.getId());

			// The defaults stay in the fields, so each missing count rises at most once per
			// placemark.
			if (this.material == null) {
				missingMaterialCount += 1;
				this.material = PipeMaterial.OTHER;
			}
			if (this.diameter == null) {
				missingDiameterCount += 1;
				this.diameter = 0d;
			}
			if (this.soundVelocity == null) {
				this.soundVelocity = PipeSoundVelocity.calcSoundVelocity(material, diameter,
						project.getSoundVelocity());
			}
			if (lineWidth == null) {
				lineWidth = 3d;
			}
			return pipeSegment;
		}

		/**
		 * Copies every known property onto the pipe; null values leave the pipe's current value,
		 * while the import time and source are always overwritten.
		 */
		private void applyToPipe(Pipe<DT> pipeSegment) {
			if (this.material != null) {
				pipeSegment.setMaterial(this.material);
			}
			if (this.diameter != null) {
				pipeSegment.setDiameterMm(this.diameter);
			}
			if (this.soundVelocity != null) {
				pipeSegment.setSoundVelocity(this.soundVelocity);
			}
			if (this.pipeLength != null) {
				pipeSegment.setPipeLength(this.pipeLength);
			}
			if (modified != null) {
				pipeSegment.setModified(modified);
			}
			if (modifiedBy != null) {
				pipeSegment.setModifiedBy(modifiedBy);
			}
			if (KmlImporter.this.lineWidth != null) {
				pipeSegment.setLineWidth(KmlImporter.this.lineWidth);
			}
			if (KmlImporter.this.lineColor != null) {
				pipeSegment.setLineColor(KmlImporter.this.lineColor);
			}
			if (KmlImporter.this.lineOpacity != null) {
				pipeSegment.setLineOpacity(KmlImporter.this.lineOpacity);
			}
			pipeSegment.setImported(importedAt);
			pipeSegment.setImportSource(importSource);
		}
	}

	/**
	 * A shared LineStyle from the first pass, looked up by styleUrl text.
	 */
	private static class StyleInfo {
		String color;
		Double opacity;
		Double width;
	}

	/**
	 * Supplies a fresh stream over the same source for the second pass.
	 */
	private interface StreamOpener {
		InputStream open() throws FileNotFoundException;
	}
}
