/*
 * States a download passes through, as reported to download listeners.
 */
package eu.alvavan.common.android.io.download;

public enum DownloadStatus {
	SUCCESS, FAILURE, IN_PROGRESS, ABORTED
}
