/*
 * Lists apps by package name in a list or dialog, replacing each row's text with the app's label
 * and placing its icon to the left of that text. The constructor keeps the PackageManager, the
 * label view id and the list of names. getView lets ArrayAdapter build or recycle the row first,
 * then looks up the label and icon for the name at that position and overwrites the row.
 */
package eu.alvavan.common.android.share;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PackageNameAdapter extends ArrayAdapter<String> {

    PackageManager packageManager;
    int labelViewId;
    List<String> packageNames;

    public PackageNameAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        packageManager = context.getPackageManager();
        labelViewId = textViewResourceId;
        // getView indexes this list by position, so it must hold the adapter's items in the same
        // order.
        packageNames = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String packageName = packageNames.get(position);
        View view = super.getView(position, convertView, parent);

        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            CharSequence label = packageManager.getApplicationLabel(appInfo);
            Drawable icon = packageManager.getApplicationIcon(packageName);
            TextView textView = (TextView) view.findViewById(labelViewId);
            textView.setText(label);
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            // Converts 12 dp to pixels for this screen. For example, a density factor of 2.0 gives
            // 24 px, and the int cast drops any fraction.
            textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not installed, the row keeps the text ArrayAdapter set, which is
            // the package name itself.
            e.printStackTrace();
        }

        return view;
    }
}
