/*
 * Adapts BaseSettingsFragment for subclasses that name their title and preference resources
 * through getTitleResId and getPreferenceResId, forwarding each one to the matching base hook.
 */
package eu.alvavan.common.android.ui.preferences;

/**
 * Settings fragment named by its title and preference resources.
 */
public abstract class BasePreferenceFragment extends BaseSettingsFragment {

    /** @return the string resource of the title */
    protected abstract int getTitleResId();

    /** @return the xml resource of the preferences */
    protected abstract int getPreferenceResId();

    @Override
    protected int getTitleRes() {
        // Read by BaseSettingsFragment.onCreate, so the subclass must be able to answer before its
        // own onCreate code runs.
        return getTitleResId();
    }

    @Override
    protected int getPreferencesRes() {
        return getPreferenceResId();
    }

    /** Shows the given title on the screen. */
    protected void setTitleResId(int titleResId) {
        // Changes the activity title after onCreate; it needs an attached fragment, because
        // getActivity() returns null once detached.
        getActivity().setTitle(titleResId);
    }
}
