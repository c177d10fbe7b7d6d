package eu.alvavan.common.android.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.alvavan.common.android.maps.MapItem;
import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.map.util.MapType;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.settings.MapPreferenceKeys;
import eu.alvavan.common.android.ui.UiResources;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.io.FileUtils;

/**
 * Dialog to choose a map. The dialog lists the online map and all stored map
 * files and allows deleting a map file.
 */
public class MapChooserDialog extends Dialog implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private MapSelectListener listener;
	private ListView mapListView;

	private ArrayAdapter<MapItem> mapAdapter;
	private MapItem selectedMap;

	public MapChooserDialog(Context context, MapSelectListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features can only be requested before the
		// content view is installed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w = getWindow();
		if (w != null)
			w.setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(UiResources.LayoutIds.map_chooser_layout);
		mapListView = (ListView) findViewById(UiResources.UiIds.mapList);
		Button btSelect = (Button) findViewById(UiResources.UiIds.btMapSelect);
		Button btDelete = (Button) findViewById(UiResources.UiIds.btMapDelete);
		mapListView.setOnItemClickListener(this);
		btSelect.setOnClickListener(this);
		btDelete.setOnClickListener(this);

		refreshList();
	}

	private List<MapItem> loadMaps() {
		List<File> files = MapStorage.listAllMaps();
		List<MapItem> mapList = new ArrayList<MapItem>();
		MapType type;
		for (File f : files) {
			type = MapType.fromFileName(f.getName());
			mapList.add(new MapItem(stripExtension(f.getName(), type), type
					.getSuffix(), f.getAbsolutePath(), false, 0, null));
		}
		// Sorting happens before the online entry is prepended in refreshList, so the online map
		// always stays at index 0.
		Collections.sort(mapList);
		return mapList;
	}

	private String stripExtension(String name, MapType type) {
		// Cuts at the first occurrence of the suffix, not the last; if the suffix does not occur,
		// indexOf returns -1 and substring throws.
		return name.substring(0, name.indexOf(type.getSuffix()));
	}

	/** Save the selection as project property */
	private void saveSelection(MapItem mapItem) {
		String name = mapItem.getName();
		// The online entry is recognised by its localized display name, and it is saved as
		// MapType.ONLINE's title rather than name plus suffix.
		if (getContext().getString(UiResources.StringIds.Online)
				.equalsIgnoreCase(name))
			SelectionModel.getInstance().setProjectProperty(MapPreferenceKeys.mapSelectionKey,
					MapType.ONLINE.getTitle());
		else
			SelectionModel.getInstance().setProjectProperty(MapPreferenceKeys.mapSelectionKey,
                    name + mapItem.getFileSuffix());
	}

	/**
	 * Load the saved selection.
	 * 
	 * @return name of the selected map, or null if nothing is saved
	 */
	private String loadSelection() {
		String name = (String) SelectionModel.getInstance().getProjectProperty(MapPreferenceKeys.mapSelectionKey);
		String returnName = null;
		if (name != null) {
			// A saved value without a file suffix is expected to resolve to ONLINE here, so it is
			// returned as the title instead of being stripped.
			MapType type = MapType.fromFileName(name);
			if (type == MapType.ONLINE) {
				returnName = type.getTitle();
			} else {
				returnName = stripExtension(name, type);
			}
		}
		return returnName;
	}

	/**
	 * Refresh the map list and automatically select the previous selected map.
	 * If no map was selected before, the first item (the online map) is
	 * selected and saved.
	 */
	private void refreshList() {
		List<MapItem> mapList = new ArrayList<MapItem>();
		mapList.add(new MapItem(getContext().getString(
				UiResources.StringIds.Online), MapType.ONLINE.getSuffix(), null, false, 0, null));
		mapList.addAll(loadMaps());
		mapAdapter = new ArrayAdapter<MapItem>(getContext(),
				android.R.layout.simple_list_item_single_choice, mapList);
		mapListView.setAdapter(mapAdapter);
		String selectedMap = loadSelection();
		if (selectedMap == null) {
			// Index 0 is always the online entry, so with no saved selection the online map is
			// selected and persisted.
			selectedMap = mapList.get(0).getName();
			saveSelection(mapList.get(0));
		}
		MapItem mapItem;
		for (int i = 0; i < mapAdapter.getCount(); i++) {
			mapItem = mapAdapter.getItem(i);
			// Matching is case-insensitive on the name only; two maps differing only by suffix
			// would match the first one listed.
			if (mapItem != null && selectedMap.equalsIgnoreCase(mapItem.getName())) {
				this.selectedMap = mapItem;
				// If no item matches, for example because the saved map file is gone, nothing
				// stays checked and this.selectedMap keeps its previous value.
				mapListView.clearChoices();
				mapListView.setItemChecked(i, true);
				break;
			}
		}
	}

	/**
	 * Pass the selected map to the listener or delete it, depending on the
	 * clicked button.
	 */
	@Override
	public void onClick(View v) {
		if (selectedMap != null) {
			if (v.getId() == UiResources.UiIds.btMapSelect) {
				// Dismissed before notifying, so the listener can open another dialog without this
				// one still showing.
				dismiss();
                listener.onMapSelected(selectedMap);
			} else if (v.getId() == UiResources.UiIds.btMapDelete) {
				deleteMap(selectedMap);
			}
		}
	}

	/**
	 * Delete the map from the filesystem. The online
	 * map cannot be deleted. The view is refreshed after the deletion and after
	 * the refresh the selected item will be set to online map.
	 * 
	 * @param mapItem the map to delete
	 */
	private void deleteMap(MapItem mapItem) {
		if (getContext().getString(UiResources.StringIds.Online).equalsIgnoreCase(
				mapItem.getName())) {
			Toast.makeText(getContext(),
					UiResources.StringIds.Cannot_Delete_Online_Map,
					Toast.LENGTH_LONG).show();
		} else {
			try {
				// The selection is reset and the list refreshed even when deletion fails; the
				// failure is only logged.
				FileUtils.forceDelete(new File(mapItem.getPath()));
			} catch (IOException e) {
				logger.error("Unable to delete the map " + e.getMessage());
			}
			// reselect the online map
			SelectionModel.getInstance().setProjectProperty(MapPreferenceKeys.mapSelectionKey,
					MapType.ONLINE.getTitle());
			refreshList();
		}
	}

	/**
	 * Set the clicked map as the selected map item
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the field changes; the selection is not saved until a map is picked or deleted.
		selectedMap =  mapAdapter.getItem(position);
	}

	/**
	 * Callback interface for the selected map.
	 */
	public interface MapSelectListener{
		/**
		 * Callback fired when user selected a map.
		 * @param selected the selected map item.
		 */
		public void onMapSelected(MapItem selected);
	}
}
