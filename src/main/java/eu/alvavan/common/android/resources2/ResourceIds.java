/*
 * Groups integer Android string resource ids under a nested StringIds class. SupportMail passes
 * Data_Base_is_too_big to Toast.makeText, which resolves the id to its text.
 */
package eu.alvavan.common.android.resources2;

public final class ResourceIds {
    public static final class StringIds {
        public static final int Data_Base_is_too_big = 2131755151;
        public static final int Share_via = 2131755563;
        public static final int dialog_cancel = 2131755753;
        public static final int dialog_ok = 2131755754;
        public static final int enable_gps = 2131755768;
        public static final int enable_gps_dialog = 2131755769;
    }
}
