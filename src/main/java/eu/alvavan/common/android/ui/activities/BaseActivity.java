/*
 * Base activity for the app's screens. On creation it requests storage and location permissions,
 * sets a white window background and enables the up button. It keeps at most one progress dialog
 * open at a time and shows it on the UI thread. It replaces fragments in a container and tracks
 * the extra sibling fragments it adds, so the next replace removes them. The back-stack listener
 * is registered only between onResume and onPause, and it toggles the up button. If permissions
 * are refused, a lasting snackbar opens the app's system settings, and onStop persists the
 * selection model.
 */
package eu.alvavan.common.android.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.dialogs.TutorialDialog;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for back-stack changes to update the up arrow, and for TutorialDialog callbacks to close
 * the progress dialog.
 */
public class BaseActivity extends AppCompatActivity
        implements
        FragmentManager.OnBackStackChangedListener, TutorialDialog.TutorialListener {
    /**
     * Requested in onCreate and checked by hasRequiredPermissions.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Holds the only dialog this activity tracks; showProgressDialogOnUi replaces it and the
     * TutorialListener callbacks dismiss it.
     */
    protected TutorialDialog progressDialog;
    /**
     * getClass() resolves to the runtime subclass, so log lines carry the concrete activity's
     * name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Handles the fragments used by this activity.
     */
    protected FragmentManager fragmentManager = getSupportFragmentManager();

    // Fragments added next to the replaced fragment; removed on the next replace.
    private List<BaseFragment> addedFragments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation, recreation included; request code 123 is matched again in
        // onRequestPermissionsResult.
        checkAndRequestPermissions(REQUIRED_PERMISSIONS);
        // Set white background.
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enabled unconditionally here; onBackStackChanged later hides it while the back stack
            // is empty.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // searchCommlink yields toString(), which tells apart instances of the same activity in
        // the logs.
        logger.info("onCreate of " + searchCommlink());
    }

    public void setActionBarTitleRes(int nameRes) {
        setActionBarTitle(getString(nameRes));
    }

    public void setActionBarTitle(String name) {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // Turns off any view set by setCustomActionBarView so the plain title shows instead.
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(name);
        }
    }

    public void setCustomActionBarView(int touchIconView, int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(false);
            // setDisplayOptions(int) overwrites every display flag, so home-as-up and title are
            // cleared and only the custom view shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // The second argument is passed to the params constructor as the custom view's
            // gravity.
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(titleRes);
            // Inflating with a null root ignores the layout's own root params, so the explicit
            // params decide placement.
            actionBar.setCustomView(LayoutInflater.from(this)
                    .inflate(touchIconView, null), params);
        }
    }

    public void showProgressDialog(final String title, final String message, boolean cancelable) {
        final Context self = this;
        // runOnUiThread runs at once on the UI thread and posts otherwise, so background threads
        // may call this.
        runOnUiThread(() -> showProgressDialogOnUi(title, self, cancelable, message));
    }

    private void showProgressDialogOnUi(String title, Context context, boolean cancelable,
            String message) {
        // Nothing is shown once the activity is finishing, because its window is going away.
        if (!isFinishing()) {
            // Close old one before opening new one.
            if (progressDialog != null) {
                // The old dialog is dismissed first; once the field is overwritten, nothing would
                // be left to close it.
                progressDialog.dismiss();
            }
            // This activity is passed as the listener, so onFinished and onSkipped close this
            // dialog.
            progressDialog = new TutorialDialog(title, context, this);
            progressDialog.setCancelable(cancelable);
            progressDialog.setExtraText(message);
            progressDialog.show();
        }
    }

    public void showProgress(String title, String message) {
        showProgressDialog(title, message, true);
    }

    public void showProgressMessage(String message) {
        // The message becomes the title and the extra text is left empty.
        showProgressDialog(message, "", true);
    }

    /**
     * The removal runs in its own transaction; a plain commit throws if it happens after the state
     * is saved.
     */
    public void onNodeTypeChanged(BaseFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    public void showToast(final String toastText) {
        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
    }

    public void showToastRes(int strRes) {
        Toast.makeText(this, strRes, Toast.LENGTH_SHORT).show();
    }

    protected void replaceFragment(int id, BaseFragment fragment, boolean addToBackStack,
            boolean allowStateLoss, BaseFragment... siblings) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Siblings from the previous replaceFragment call are removed in this same transaction,
        // and the list is cleared so they are not removed twice.
        if (!addedFragments.isEmpty()) {
            for (BaseFragment obsolateFragment : addedFragments) {
                transaction.remove(obsolateFragment);
            }
            addedFragments.clear();
        }
        transaction.replace(id, fragment);
        if (siblings != null && siblings.length > 0) {
            for (BaseFragment sibling : siblings) {
                // Each sibling shares the container id and is recorded so the next replace removes
                // it. For example, replacing with A plus siblings B and C, and then with D,
                // removes B and C.
                transaction.add(id, sibling);
                addedFragments.add(sibling);
            }
        }
        if (addToBackStack) {
            // The whole transaction is one back-stack entry, so a back press restores the old
            // fragment and drops the siblings together.
            transaction.addToBackStack(null);
        }
        if (allowStateLoss) {
            // Commits even after the state is saved, but the change may be lost if the activity is
            // restored.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Works like replaceFragment without siblings, yet it still removes siblings left by an
     * earlier call.
     */
    protected void replaceFragmentWithoutExtras(int id, BaseFragment fragment, boolean addToBackStack,
                              boolean allowStateLoss) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!addedFragments.isEmpty()) {
            for (BaseFragment obsolateFragment : addedFragments) {
                transaction.remove(obsolateFragment);
            }
            addedFragments.clear();
        }
        transaction.replace(id, fragment);

        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    protected void addFragment(int contentFrame, BaseFragment detailFragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(contentFrame, detailFragment);
        // Always allows state loss; the added fragment is not tracked in addedFragments.
        transaction.commitAllowingStateLoss();
    }

    protected void removeFragment(BaseFragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    public void checkAndRequestPermissions(String... permissions) {
        if (!hasPermissions(this, permissions)) {
            // The full set is requested again even if only one permission is missing.
            ActivityCompat.requestPermissions(this, permissions, 123);
        }
    }

    private boolean hasPermissions(Context context, String... permissions) {
        boolean granted = true;
        // Below API 23 permissions are granted at install, so the result stays true, as it does
        // for a null context, null permissions or an empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context != null
                && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    logger.info(permission + " denied");
                    // There is no break, so every denied permission is logged.
                    granted = false;
                }
            }

        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        boolean allGranted = true;
        // Other request codes leave allGranted true, so no snackbar appears.
        if (requestCode == 123) {
            // An empty result, as when the request is cancelled, counts as granted; otherwise the
            // loop stops at the first denial.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    int grantResult = grantResults[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        logger.info("Request for " + permissions[i] + " denied");
                        break;
                    }
                }
            }
        }
        if(!allGranted) {
            View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                Snackbar sb = Snackbar.make(contentView, R.string.Enable_Permissions,
                        Snackbar.LENGTH_INDEFINITE);
                // The indefinite snackbar stays until its action is used, which dismisses it and
                // opens the settings.
                sb.setAction(R.string.Enable, v -> openAppSettings(sb, v))
                    .show();
            }
        }
    }

    private void openAppSettings(final Snackbar sb, View v) {
        sb.dismiss();
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI picks this app's own details page.
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen off the back stack and out
        // of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Only checks the permissions and never requests them.
     */
    public boolean hasRequiredPermissions() {
        return hasPermissions(this, REQUIRED_PERMISSIONS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.info("onStart of " + searchCommlink());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        logger.info("onRestoreInstanceState of " + searchCommlink());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so back-stack changes made while paused do not update the
        // up arrow until the next change.
        fragmentManager.addOnBackStackChangedListener(this);
        logger.info("onResume of " + searchCommlink());
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragmentManager.removeOnBackStackChangedListener(this);
        logger.info("onPause of " + searchCommlink());
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        logger.info("onSaveInstanceState of " + searchCommlink());
    }

    /**
     * The PersistableBundle overload is called only for persistable activities, so this one covers
     * the usual case.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.info("onSaveInstanceState pre lollipop " + searchCommlink());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The selection is persisted whenever the activity stops being visible, before any
        // destroy.
        SelectionModel.getInstance().persistSelection();
        logger.info("onStop of " + searchCommlink());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        logger.info("onRestart of " + searchCommlink());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.info("onDestroy of " + searchCommlink());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        logger.info("onBackPressed of " + searchCommlink());
    }

    private String searchCommlink() {
        return this.toString();
    }

    /**
     * Called when TutorialDialog is finished.
     */
    @Override
    public void onFinished(String id) {
        // Dismisses whatever dialog progressDialog holds; the id is ignored.
        progressDialog.dismiss();
    }

    @Override
    public void onSkipped(String id) {
        // Close tutorial dialog.
        progressDialog.dismiss();
    }

    /**
     * Default behavior to be used on all activities. Extend by calling {@code return
     * super.onOptionsItemSelected(item);}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up is handled as back, and then falls through to super, whose result is returned.
            onBackPressed();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks if the back stack is empty.
     *
     * @return {@code true} if the back stack has no entries, {@code false} if it's not empty
     * or cannot be checked.
     */
    protected boolean isBackStackEmpty() {
        // A null manager gives false, so the stack is treated as not empty.
        return fragmentManager != null && fragmentManager.getBackStackEntryCount() <= 0;
    }

    @Override
    public void onBackStackChanged() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Disable home button if back stack is empty.
            actionBar.setDisplayHomeAsUpEnabled(!isBackStackEmpty());
        }
    }

    public boolean isTutorialShown() {
        // Reads the boolean preference "pref.tutorial" through PreferenceHelper.
        return PreferenceHelper.getBooleanPref(this, "pref.tutorial");
    }
}
