/*
 * Shows a dialog that lists every device set from the logger repository as a checkable row, with
 * all rows checked at first, and shares the checked ones by email. newInstance stores the subject
 * in the arguments, and onCreate reads it back and falls back to the activity as the context.
 * onCreateView fills the item list before binding it to the list adapter, so loadItems must run
 * before setUpViews. Row clicks flip the items. The share button reads the checked names from the
 * adapter, writes them to a file and starts a mail with that file as its single attachment.
 */
package eu.alvavan.common.android.ui.share;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import eu.alvavan.common.android.io.share.DeviceSetExporter;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.support.SupportMail;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.util.CheckableListAdapter;
import eu.alvavan.common.android.ui.util.SelectableItem;
import eu.alvavan.common.android.util.MimeType;
import eu.alvavan.common.project.deployment.NamedItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareDeviceSetDialog extends DialogFragment {
    private Context context;
    /**
     * Backing list shared with the adapter. It is cleared and refilled each time the view is
     * created, so the check states reset to all checked.
     */
    private List<SelectableItem> items = new ArrayList<>();
    private CheckableListAdapter adapter;
    private String subject;
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The subject is kept in the arguments bundle, so a fragment recreated by the system gets it
     * back, and its activity as the context.
     */
    public static ShareDeviceSetDialog newInstance(Context context, String subject) {
        ShareDeviceSetDialog fragment = new ShareDeviceSetDialog();
        // The context passed here is lost when the system recreates the fragment; onCreate then
        // uses the activity instead.
        fragment.context = context;
        fragment.subject = subject;
        Bundle args = new Bundle();
        args.putString("subject", subject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
            context = getActivity();
        }
        subject = getArguments().getString("subject");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(UiResources.LayoutIds.dialog_share_device_set, container, false);

        // Drops the dialog title bar and makes the window background transparent, so only the
        // inflated layout shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        loadItems();
        setUpViews(view);

        return view;
    }

    /**
     * Prepare subviews
     *
     * @param view The root view of this fragment
     */
    public void setUpViews(View view) {
        ListView listView = (ListView) view.findViewById(UiResources.UiIds.lvDeviceSets);

        listView.setOnItemClickListener((parent, v, position, id) -> ShareDeviceSetDialog.this.onItemClick(parent, v, position, id));

        adapter = new CheckableListAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        Button shareButton = (Button) view.findViewById(UiResources.UiIds.bShareDS);
        shareButton.setOnClickListener(v -> onShareClick(v));
    }

    /**
     * Toggle selection state of a list element and
     * set the check box state accordingly.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        SelectableItem item = (SelectableItem) adapter.getItem(position);
        item.toggle();
        // The row's tag must be the adapter's ViewHolder. The checkbox is set directly from the
        // toggled item, so the visible state matches the model without rebuilding the list.
        CheckableListAdapter.ViewHolder holder = (CheckableListAdapter.ViewHolder) view.getTag();
        holder.checkBox.setChecked(item.isChecked());
    }

    private void onShareClick(View view) {
        // The dialog is dismissed first; the file is then written and the mail activity is started
        // from this fragment.
        getDialog().dismiss();
        shareFile();
    }

    /**
     * Write checked logger configurations to logger set file and start the E-Mail intent.
     */
    private void shareFile() {
        DeviceSetExporter ex = new DeviceSetExporter();
        List<String> checkedItems = adapter.getCheckedItemNames();
        // Only the names of checked rows go to the exporter. The returned file must not be null,
        // because its name is logged and attached next.
        File file = ex.writeDstFile(context, checkedItems);
        log.info("device set file to be attached " + file.getName());
        startActivity(SupportMail.buildSingleAttachmentEmail("", "Logger sets", "", file.getName(), subject, MimeType.TEXT_PLAIN));
    }

    /**
     * Fill selectable items with all entries, checked by default.
     */
    private void loadItems() {
        items.clear();
        List<NamedItem> devices = SelectionModel.getInstance().getLoggerRepository().getAllDeviceSets();
        for (NamedItem device : devices) {
            items.add(new SelectableItem(device.getName(), true));
        }
    }

}
