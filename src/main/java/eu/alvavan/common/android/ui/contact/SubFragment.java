package eu.alvavan.common.android.ui.contact;

import eu.alvavan.common.android.ui.fragments.BaseFragment;

/**
 * A fragment shown beside a screen's main fragment in the same container (the GPS controls beside
 * the map, the status line beside the contact screen); it is kept out of the back stack and leaves
 * with the main fragment.
 */
public abstract class SubFragment extends BaseFragment {
}
