/*
 * Describes one entry of a downloadable map list: either a file with a remote path, size and list
 * date, or a container whose children the parser fills in. Items sort by name and give a readable
 * size.
 */
package eu.alvavan.common.android.maps;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapItem implements Comparable {
    private String name;
    private String path;
    private boolean container;
    private String fileSuffix;

    private int sizeMb; //file size in MB as returned in maps xml
    private Date date; //file date as returned in maps xml
    private Date lastModified; //date of the file on disk

    /**
     * Mutable and returned directly, so the parser adds children through getChildren().
     */
    private List<MapItem> children = new ArrayList<MapItem>();

    @Override
    public int compareTo(Object another) {
        return compareByName((MapItem) another);
    }

    public MapItem(String name, String suffix, String path, boolean container, int sizeMb, Date date) {
        this.name = name;
        this.path = path;
        this.container = container;
        this.sizeMb = sizeMb;
        this.date = date;
        this.fileSuffix = suffix;
    }

    public List<MapItem> getChildren() {
        return children;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isContainer() {
        return container;
    }

    public String getSizeLabel() {
        String size;
        // Sizes of 1000 and up use decimal gigabytes with one fraction digit, e.g. 1500 gives 1.5
        // GB and 1000 gives 1.0 GB; 999 gives 999 MB.
        if (this.sizeMb >= 1000) {
            DecimalFormat dec = new DecimalFormat("#.0");
            size = dec.format(this.sizeMb / 1000.0) + " GB";
        } else {
            size = this.sizeMb + " MB";
        }
        return size;
    }

    public int compareByName(MapItem another) {
        // Null names sort last; the other item's null name is checked first, so two null names
        // also give -1. Otherwise the order is case-sensitive String order.
        if (another == null || another.getName() == null) {
            return -1;
        } else if (name == null) {
            return 1;
        }
        return name.compareTo(another.getName());
    }

    @Override
    public String toString() {
        return name;
    }
}
