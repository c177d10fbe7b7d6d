package eu.alvavan.common.android.io.prefs;

/** Storage keys for saving preferences. */
public class PrefKeys {

	/** Date on which the last upload happened. */
	public static String lastUploadDate = "last.upload.date";

	/** Date on which the last share happened. */
	public static String lastShareDate = "last.share.date";

}
