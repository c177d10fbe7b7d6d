/*
 * Lets the user pick, create, rename and delete logger sets held in the logger repository of the
 * shared SelectionModel, and reports the chosen set to a LoggerSetSelectionListener. onCreate
 * reads the last used set id from the project property "project.selected.loggerset", wires the
 * buttons and calls refreshList. refreshList rebuilds the list from the repository and checks the
 * row whose id equals selectedId. Row clicks and newly created sets update selectedId, and the
 * edit, delete and OK actions act on that id; the name sub-dialog and the delete confirmation call
 * refreshList after they change the repository. OK writes or removes the project property,
 * notifies the listener and dismisses.
 */
package eu.alvavan.common.android.zonescan.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import eu.alvavan.common.android.model.db.DeviceSet;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources.IdRes;
import eu.alvavan.common.android.zonescan.ZonescanResources.LayoutIds;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.android.zonescan.loggerset.LoggerSets;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.data.project.attribute.AttributeMap;
import eu.alvavan.common.project.deployment.NamedItem;

import java.util.Date;
import java.util.List;

/**
 * Dialog that is used to select a loggerset
 *
 */
public class LoggerSetDialog extends Dialog implements View.OnClickListener {

	/**
	 * May be null; applySelection checks before each call.
	 */
	private LoggerSetSelectionListener selectionListener;

	private ListView listView;

	/**
	 * Disabled whenever selectedId names the default logger set, so that set cannot be deleted
	 * from this dialog.
	 */
	private Button deleteButton;

	private Button editButton;

	/**
	 * Replaced by a new adapter on every refreshList, so positions are only meaningful against the
	 * current instance.
	 */
	private ArrayAdapter<NamedItem> loggerSetAdapter;

	/** selected loggerset used for identifying the most recently used logger sets */
	private Integer selectedId;

	public LoggerSetDialog(Context context,
			LoggerSetSelectionListener selectionListener) {
		super(context);
		this.selectionListener = selectionListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// read the most recently used loggerset from the project descriptor
		selectedId = (Integer) SelectionModel.getInstance().getProjectProperty(
				"project.selected.loggerset");

		// The no-title feature has to be requested before setContentView, otherwise the window
		// rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.loggerset_chooser_layout);

		listView = (ListView) findViewById(IdRes.lvLoggers);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tracks the tapped row's id so edit, delete and OK act on it, and rechecks
				// whether delete is allowed for that set.
				selectedId = loggerSetAdapter.getItem(position).getId();
				deleteButton.setEnabled(!isDefaultLoggerSet());
			}
		});

		Button btn = (Button) findViewById(IdRes.btNewLoggerSet);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(IdRes.btEditLoggerSet);
		btn.setOnClickListener(this);
		editButton = btn;

		btn = (Button) findViewById(IdRes.btDeleteLoggerSet);
		btn.setOnClickListener(this);
		deleteButton = btn;

		btn = (Button) findViewById(IdRes.okBtn);
		btn.setOnClickListener(this);

		// Must run after the buttons are assigned, since refreshList enables editButton and
		// deleteButton.
		refreshList();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == IdRes.okBtn) {
			applySelection();
		} else if (v.getId() == IdRes.btEditLoggerSet) {
			showEditLoggerSetDialog();
		} else if (v.getId() == IdRes.btNewLoggerSet) {
			showNewLoggerSetDialog();
		} else if (v.getId() == IdRes.btDeleteLoggerSet) {
			// confirm action
			confirmDelete();
		}

	}

	private void showNewLoggerSetDialog() {
		// Only onNameEntered is used here since rename mode is not set; createLoggerSet makes the
		// new set the selectedId before the list is rebuilt, so refreshList checks its row.
		LoggerSetNameDialog d = new LoggerSetNameDialog(getContext(),
				new LoggerSetNameDialog.LoggerSetNameListener() {

					@Override
					public void onNameEntered(String name) {
						createLoggerSet(name);
						refreshList();

					}

					@Override
					public void onRenameEntered(String newName) {
					}
				});
		d.setTitleResId(StringIds.New_LoggerSet);
		d.show();
	}

	private void showEditLoggerSetDialog() {
		if (selectedId != null) {
			// Looks the set up again by id; if no set has that id, nothing is shown.
			final NamedItem loggerSet = SelectionModel.getInstance()
					.getLoggerRepository().getDeviceSetById(selectedId);
			if (loggerSet == null)
				return;

			LoggerSetNameDialog d = new LoggerSetNameDialog(getContext(),
					new LoggerSetNameDialog.LoggerSetNameListener() {

						@Override
						public void onNameEntered(String newName) {
						}

						@Override
						public void onRenameEntered(String newName) {
							// Empty names and names LoggerSets already holds are rejected with a
							// toast, leaving the repository unchanged.
							if (newName != null && !newName.isEmpty()) {
								if (!LoggerSets.containsLoggerSet(newName)) {
									((DeviceSet) loggerSet).setName(newName);
									SelectionModel.getInstance()
											.getLoggerRepository().updateDeviceSet(loggerSet);
									refreshList();
								} else {
									Toast.makeText(
											getContext(),
											StringIds.Logger_setname_exists,
											Toast.LENGTH_LONG).show();;
								}
							} else {
								Toast.makeText(getContext(),
										StringIds.Logger_setname_empty,
										Toast.LENGTH_LONG).show();;
							}
						}
					});
			// Rename mode routes OK to onRenameEntered, and the current name prefills the field.
			d.setTitleResId(StringIds.Edit_Logger_Set).setRename(true)
					.setInitialName(loggerSet.getName()).show();
		}
	}

	private void applySelection() {
		try {
			// The checked row only decides between clearing and storing; the id that is stored is
			// selectedId, set by the last row click, a new set or the saved property.
			int index = listView.getCheckedItemPosition();
			if (index == ListView.INVALID_POSITION) {
				// clear loggerset selection from the project descriptor
				RecordRepository<Date> repo = SelectionModel.getInstance()
						.getProjectRepository();
				// The key is removed from the project's descriptor, which is read, changed and
				// stored back in that order.
				int projectId = SelectionModel.getInstance().getProjectId();
				AttributeMap descriptor = repo.findDescriptor(projectId);
				descriptor.remove("project.selected.loggerset");
				repo.store(SelectionModel.getInstance().getProjectId(),
						descriptor);

				// Let listener know about the de-selection
				selectedId = -1;
				// disable the edit button as no loggerset is selected
				editButton.setEnabled(false);
				if (selectionListener != null)
					selectionListener.onLoggerSetSelected(null);
			} else {
				// enable the edit button as a loggerset is selected
				editButton.setEnabled(true);
				// store the selected loggerset/devicerset in the project
				// descriptor as most recently used loggerset
				SelectionModel.getInstance().setProjectProperty(
						"project.selected.loggerset", selectedId);
				if (selectionListener != null)
					selectionListener.onLoggerSetSelected(selectedId);
			}
		} finally {
			// dismiss runs in finally so the dialog closes even if storing or the listener throws;
			// refreshList then runs only when no exception escaped.
			dismiss();
		}

		refreshList();

	}

	private void refreshList() {
		// Re-reads every set from the repository so creates, renames and deletes show up.
		List<NamedItem> allEntries = SelectionModel.getInstance()
				.getLoggerRepository().getAllDeviceSets();

		loggerSetAdapter = new ArrayAdapter<NamedItem>(getContext(),
				android.R.layout.simple_list_item_single_choice, allEntries);

		listView.setAdapter(loggerSetAdapter);

		// A null selectedId, or one matching no row such as -1 after a cleared selection, checks
		// no row here.
		if (selectedId != null) {
			for (int i = 0; i < loggerSetAdapter.getCount(); i++) {
				NamedItem temp = loggerSetAdapter.getItem(i);
				if (selectedId.equals(temp.getId())) {
					listView.clearChoices();
					listView.setItemChecked(i, true);
					// enable the edit button for the checked loggerset
					editButton.setEnabled(true);
					break;
				}
			}
		}

		deleteButton.setEnabled(!isDefaultLoggerSet());
	}

	private boolean isDefaultLoggerSet() {
		if (selectedId != null) {
			NamedItem loggerSet = SelectionModel.getInstance()
					.getLoggerRepository().getDeviceSetById(selectedId);
			// The default set is recognised by its name equal to LoggerSets.defaultName; an id
			// with no stored set counts as not default.
			if (loggerSet != null && loggerSet.getName().equals(LoggerSets.defaultName)) {
				return true;
			}
		}
		return false;
	}

	private void createLoggerSet(String newName) {
		// Null or empty names create nothing and keep selectedId unchanged.
		if (newName == null || newName.length() == 0)
			return;

		SelectionModel.getInstance().getLoggerRepository().getOrCreateDeviceSetByName(newName);

		// The set is looked up by name after getOrCreate, so selectedId also picks up an already
		// existing set of the same name.
		NamedItem item = SelectionModel.getInstance().getLoggerRepository()
				.findDeviceSet(newName);
		if (item != null)
			selectedId = item.getId();
	}

	/**
	 * Confirms whether to really delete the selected loggerset
	 */
	private void confirmDelete() {
		if (selectedId != null) {
			final NamedItem current = SelectionModel.getInstance()
					.getLoggerRepository().getDeviceSetById(selectedId);
			if (current == null)
				return;

			AlertDialog dlg = new AlertDialog.Builder(getContext())
					.setTitle(StringIds.Delete_LoggerSet)
					.setMessage(
							getContext().getResources().getString(
									StringIds.Delete_LoggerSet)
									+ " '" + current.getName() + "'")
					.setPositiveButton(StringIds.OK,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletion goes by the name read when the confirmation was
									// built; refreshList then rebuilds the list.
									SelectionModel.getInstance()
											.getLoggerRepository()
											.deleteDeviceSet(current.getName());
									refreshList();
								}
							}).setNegativeButton(StringIds.Cancel, null)
					.create();
			dlg.show();
		}

	}

	/**
	 * Receives the chosen set id on OK, or null when no row was checked.
	 */
	public static interface LoggerSetSelectionListener {

		void onLoggerSetSelected(Integer id);

	}
}
