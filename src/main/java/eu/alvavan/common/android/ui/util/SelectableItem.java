/*
 * Holds a display name and a checked flag; the adapter's full and filtered lists share these
 * objects, so a change made through one list shows in the other.
 */
package eu.alvavan.common.android.ui.util;

public class SelectableItem {
    private boolean checked = false;
    private String name;


    public SelectableItem(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getName() {
        return name;
    }

    public void toggle() {
        checked = !checked;
    }
}
