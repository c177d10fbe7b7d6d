/*
 * Remembers the header opened last by storing its id in onHeaderClick before the default handling
 * runs, and lets callers read or restore that id. While resumed, it listens to the default shared
 * preferences; the change callback is empty, for subclasses to override. isValidFragment accepts
 * every fragment name, so any fragment that a header names can be opened.
 */
package eu.alvavan.common.android.ui.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Base of the settings screens: a list of preference headers, each opening a settings fragment
 * or another screen. Remembers the header last opened and hands changes of the shared
 * preferences to the subclass while the screen is shown.
 */
public abstract class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Id of the header last opened, null while the header list is shown. */
    private Long currentHeaderId;

    public Long getCurrentHeaderId() {
        // Null until a header is clicked or the id is set.
        return currentHeaderId;
    }

    public void setCurrentHeaderId(Long headerId) {
        // The field is kept only in memory, and this setter is the only way to put a value back,
        // e.g. to clear it with null.
        this.currentHeaderId = headerId;
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // Stored before super.onHeaderClick switches to the header's fragment or intent, so the id
        // is already current when that fragment starts.
        currentHeaderId = header.id;
        super.onHeaderClick(header, position);
    }

    /** The headers come from the app's own header resources only. */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed; the unregister in onPause runs before super.onPause so
        // that no change is handled once paused.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
