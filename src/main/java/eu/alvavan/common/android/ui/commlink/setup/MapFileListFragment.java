/*
 * Loads a map index with MapListLoader, sorts it and shows it in an expandable list so the user
 * can pick a map to download. onAttach creates the loader, and onStart either loads the index or
 * reuses the list cached in mapItems. Loaded lists are moved to the UI thread and go through
 * setMaps, which sorts them and attaches an adapter. Clicking a selectable map stores it and shows
 * a dialog with its size and the free external storage. onSkipped passes the stored map to the
 * hosting activity, and onFinished clears it.
 */
package eu.alvavan.common.android.ui.commlink.setup;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import eu.alvavan.common.android.maps.MapItem;
import eu.alvavan.common.android.maps.MapListLoader;
import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.download.adapter.DownloadFileListAdapter;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.ui.setup.MapListView;

import java.util.Collections;
import java.util.List;

public class MapFileListFragment extends BaseFragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, MapListLoader.MapListCallback {

    private ExpandableListView listView;
    private MapSelectListener listener;
    /**
     * Created in onAttach with this fragment as its callback, and cleared in onDetach.
     */
    private MapListLoader loader;

    /**
     * Null until a list arrives. Once set, onStart shows it again instead of reloading the index.
     */
    private List<MapItem> mapItems;
    /**
     * Set by selectMap and handed to the host in onSkipped; onFinished resets it to null.
     */
    private MapItem selectedItem;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (MapSelectListener) activity;
            loader = new MapListLoader(activity, getString(R.string.Downloading_Index), getString(R.string.Download_Failed), this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_expandablelist_download_mapfiles, container, false);
        listView = view.findViewById(R.id.lvExpandableMapfiles);
        listView.setSmoothScrollbarEnabled(true);
        listView.setGroupIndicator(null);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapItems == null) {
            // The index host is a setting; without it the provider's index is loaded.
            String indexUrl = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("map.index.url", "https://maps.example//mapsFrgVectMaps/mapfile.xml");
            // Passes the index URL together with the file name the index is loaded under.
            loader.start(indexUrl, "mapfile.xml");
        } else {
            // The view may be new, so the adapter is rebuilt from the cached list.
            setMaps(mapItems);
        }
    }

    @Override
    public void onMapsLoaded(List<MapItem> list) {
        Activity activity = getActivity();
        if (activity != null) {
            // Posts to the UI thread because setMaps touches the list view. If no activity is
            // attached, the list is dropped and mapItems stays null, so the next onStart loads it
            // again.
            activity.runOnUiThread(() -> updateMaps(list));
        }
    }

    private void updateMaps(List<MapItem> list) {
        setMaps(list);
    }

    /**
     * Sorts the given list in place and keeps that same list. Each call attaches a new adapter and
     * registers both click listeners again.
     */
    public void setMaps(List<MapItem> maps) {
        mapItems = maps;
        sortMaps(mapItems);
        DownloadFileListAdapter adapter = new DownloadFileListAdapter(getActivity(), mapItems, this);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int firstLevelPos, int secondLevelPos, long id) {
        // In a nested MapListView, secondLevelPos indexes that view's grandchild maps. Otherwise
        // it indexes the children of the top-level item at firstLevelPos, and only container items
        // have selectable children.
        if (expandableListView instanceof MapListView) {
            selectMap(((MapListView) expandableListView).getGrandChildMaps().get(secondLevelPos));
        } else {
            MapItem mapItem = mapItems.get(firstLevelPos);
            if (mapItem.isContainer()) {
                selectMap(mapItem.getChildren().get(secondLevelPos));
            }
        }
        // Returning false does not consume the click.
        return false;
    }

    /**
     * Sorts the top level and one level of children by MapItem's natural order; deeper levels are
     * left as they are.
     */
    private void sortMaps(List<MapItem> maps) {
        Collections.sort(maps);
        for (MapItem mapItem : maps) {
            if (mapItem.getChildren().size() > 0) {
                Collections.sort(mapItem.getChildren());
            }
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int firstLevelPos, long id) {
        MapItem selected = mapItems.get(firstLevelPos);
        // A container is not selected; returning false lets the list expand or collapse the group.
        if (!selected.isContainer()) {
            selectMap(selected);
        }
        return false;
    }

    public void selectMap(MapItem mapItem) {
        selectedItem = mapItem;
        // free space on external storage in GB
        double freeSpace = (double) Environment.getExternalStorageDirectory()
                .getFreeSpace() / 1024 / 1024 / 1024;
        showProgressDialog("confirm_download",
                String.format(getResources().getString(R.string.Download_Map),
                        mapItem.getName(), mapItem.getSizeLabel(),
                        freeSpace));
    }

    @Override
    public void onFinished(String comment) {
        // Dismisses the dialog and forgets the selection.
        progressDialog.dismiss();
        selectedItem = null;
    }

    @Override
    public void onSkipped(String comment) {
        progressDialog.dismiss();
        // Hands the host the item stored by the last selectMap call.
        listener.onDownloadRequested(selectedItem);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        loader = null;
    }

    public interface MapSelectListener {
        void onDownloadRequested(MapItem mapItem);
    }
}
