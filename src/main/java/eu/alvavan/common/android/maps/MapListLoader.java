/*
 * Turns a downloaded XML map list into a tree of MapItem objects and hands the top-level list to a
 * callback. When the download finishes, the local vector map files are listed first. Then the
 * first maps element is found and its child elements are walked recursively. Elements with map
 * descendants become containers, and the rest become downloadable files stamped with the
 * modification time of a matching local file. Parsing errors are logged and no callback is made.
 */
package eu.alvavan.common.android.maps;

import android.content.Context;

import eu.alvavan.common.android.io.download.Downloader;
import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.map.util.MapType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapListLoader extends Downloader {
    private Logger log = LoggerFactory.getLogger(this.getClass());


    /**
     * May be null, in which case the parsed list is discarded.
     */
    private MapListCallback callback;
    /**
     * Refreshed on every completed download and read by findFileDate during the parse, so it must
     * be filled before parseNodes runs.
     */
    private List<File> mapFiles;

    public MapListLoader(Context context, String remote, String local, MapListCallback listCallback) {
        super(context, remote, local);
        callback = listCallback;
    }


    public interface MapListCallback {
        public void onMapsLoaded(List<MapItem> maps);
    }


    @Override
    public void onDownloadComplete(String path) {
        super.onDownloadComplete(path);

        //parse XML file list

        mapFiles = MapStorage.listVectorMaps();
        final List<MapItem> mapList = new ArrayList<MapItem>();
        try {
            InputStream xmlStream = new FileInputStream(path);
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            //do not expand entity references from the downloaded document
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // parse using builder to get DOM representation of the XML file
            Document dom = docBuilder.parse(xmlStream);

            // Only the first maps element in document order is used; without one the parse ends in
            // the catch below.
            Node map_root = findMapsRoot(dom);
            if (map_root == null) {
                throw new IllegalArgumentException("could not find root node");
            }
            NodeList topNodes = map_root.getChildNodes();

            // A null parent sends top-level items straight into mapList; depth 0 marks this level.
            parseNodes(topNodes, mapList, null, 0);

            if (callback != null) {
                callback.onMapsLoaded(mapList);
            }

        } catch (Exception e) {
            log.error("Could not parse map file list: " + e.getMessage());
        }
    }

    private Node findMapsRoot(Document dom) {
        NodeList maps_nodes = dom.getElementsByTagName("maps");
        if (maps_nodes.getLength() > 0) {
            return maps_nodes.item(0);
        }
        return null;
    }


    private String stripSuffix(String fileName) {
        // Cuts at the first occurrence of the suffix, so anything after it is dropped too; names
        // without the suffix come back unchanged.
        if (fileName.contains(MapType.OFFLINE_VECTOR.getSuffix()))
            return fileName.substring(0, fileName.indexOf(MapType.OFFLINE_VECTOR.getSuffix()));
        return fileName;
    }

    private void parseNodes(NodeList nodes, List<MapItem> mapList, MapItem parent, int depth) {

        for (int i = 0; i < nodes.getLength(); i++) {
            String nodeName = "";
            String nodeTextContent = "";

            if (!(nodes.item(i) instanceof Element))
                continue;
            Element element = (Element) nodes.item(i);

            nodeName = element.getAttribute("name");
            // getElementsByTagName searches all descendants, so any map element anywhere below
            // makes this a container.
            boolean isContainer = element.getElementsByTagName("map").getLength() > 0;
            // With top-level elements at depth 0, containers are kept only at depths 0 and 1; a
            // container at depth 2 is skipped with everything inside it.
            if (isContainer && depth >= 2) {
                continue;
            }

            // The trimmed text becomes the item's path; for a container it is the joined text of
            // all its descendants.
            nodeTextContent = element.getTextContent().trim();

            int size = 0;
            String sizeAttribute = element.getAttribute("size_MB");
            // A missing DOM attribute reads as an empty string, so size stays 0.
            if (sizeAttribute != null && sizeAttribute.length() > 0) {
                try {
                    // Commas are treated as thousands separators and the value is rounded, e.g.
                    // 1,234.6 becomes 1235; unparsable text leaves 0.
                    size = (int) Math.round(Double.parseDouble(sizeAttribute.replaceAll(",", "")));
                } catch (NumberFormatException e) {
                    log.error(e.getMessage());
                }
            }

            Date modified = null;
            String modifiedAttribute = element.getAttribute("modified");
            if (modifiedAttribute != null && modifiedAttribute.length() > 0) {
                try {
                    // Keeps only the first ten characters, a yyyy-MM-dd date, so any time part is
                    // ignored; shorter text throws and leaves modified null.
                    String dateText = modifiedAttribute.substring(0, "2014-08-26".length());
                    modified = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateText);
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }

            // The suffix is removed from the name and stored separately, always as the offline
            // vector suffix.
            String name = stripSuffix(nodeName);
            String suffix = MapType.OFFLINE_VECTOR.getSuffix();
            MapItem item = new MapItem(name, suffix, nodeTextContent, isContainer, size, modified);

            if (isContainer) {
                NodeList children = element.getChildNodes();

                // The container is added before its children are parsed, so it comes first in
                // document order while the recursion fills its child list.
                addItem(mapList, parent, item);

                parseNodes(children, mapList, item, depth + 1);
            } else {
                //the file which was listed and which has to be downloaded
                item.setLastModified(findFileDate(name));
                addItem(mapList, parent, item);
            }
        }
    }

    private Date findFileDate(String name) {
        // Adds the suffix back, so a listed name matches only a local file with exactly that name;
        // without one the result is null.
        String fileName = name + MapType.OFFLINE_VECTOR.getSuffix();
        for (File f : mapFiles) {
            if (f.getName().equals(fileName)) {
                return new Date(f.lastModified());
            }
        }
        return null;
    }

    private void addItem(List<MapItem> mapList, MapItem parent, MapItem item) {
        if (parent != null) {
            parent.getChildren().add(item);
        } else {
            mapList.add(item);
        }
    }
}
