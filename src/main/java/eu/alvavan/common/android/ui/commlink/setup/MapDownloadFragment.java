/*
 * Shows the progress of one map download and the result, and reports the outcome to the hosting
 * activity. onAttach casts the activity to DownloadListener and creates the OfflineMapDownloader
 * with this fragment as its listener. onCreateView then starts the download of the item given
 * through setMapItem. The downloader reports back through onStatusChanged, which picks the visible
 * widgets through showStatus. Button clicks cancel, repeat or finish the download, and onDetach
 * unregisters the downloader and drops it.
 */
package eu.alvavan.common.android.ui.commlink.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import eu.alvavan.common.android.io.download.DownloadStatus;
import eu.alvavan.common.android.io.download.FileDownloader;
import eu.alvavan.common.android.maps.MapItem;
import eu.alvavan.common.android.maps.OfflineMapDownloader;
import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.fragments.BaseFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapDownloadFragment extends BaseFragment implements View.OnClickListener, FileDownloader.DownloadListener {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Button abortButton;
    private Button downloadFinishedButton;
    private Button repeatButton;
    private TextView headline;
    private ProgressBar progressBar;
    /**
     * Exists only between onAttach and onDetach, which is why onClick checks it for null.
     */
    private OfflineMapDownloader downloader;
    /**
     * Must be set before onCreateView runs, because the download starts there; the repeat button
     * reuses it.
     */
    private MapItem mapItem;

    private ImageView finishedImage;
    private ImageView failedImage;
    private DownloadListener listener;

    public void setMapItem(MapItem mapItem) {
        this.mapItem = mapItem;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement DownloadListener, the cast throws, so the
            // downloader on the next line is never created.
            listener = (DownloadListener) activity;
            downloader = new OfflineMapDownloader(activity, this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_downloading_map, container, false);
        headline = view.findViewById(R.id.tvDownloadingMapHeadline);
        failedImage = view.findViewById(R.id.ivDownloadFailed);
        finishedImage = view.findViewById(R.id.ivDownloadFinished);

        progressBar = view.findViewById(R.id.pbDownloadingProgress);

        abortButton = view.findViewById(R.id.bAbortDownload);
        downloadFinishedButton = view.findViewById(R.id.bDownloadFinished);
        repeatButton = view.findViewById(R.id.bRepeatDownload);

        abortButton.setOnClickListener(this);
        downloadFinishedButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);

        // Switches the view to the in-progress state first, so the abort button is showing before
        // any status arrives.
        showStatus(DownloadStatus.IN_PROGRESS);

        // Runs each time the view is created, so a recreated view starts the download of the same
        // item again.
        downloader.download(mapItem);

        return view;
    }

    @Override
    public void onStatusChanged(DownloadStatus status) {
        logger.info("Map download status " + status);
        // showStatus uses view fields that stay null until onCreateView has run, so it is only
        // called while the fragment is visible.
        if (isVisible()) {
            showStatus(status);
        }

        // The host is told of an abort whether or not the view is visible.
        if (status == DownloadStatus.ABORTED) {
            listener.onDownloadAborted();
        }
    }

    @Override
    public void onFileReady(File file) {
    }

    /**
     * Hides all six status widgets, then shows the ones for the status and sets the headline. For
     * example, FAILURE shows the failed image and the repeat button, and ABORTED shows only the
     * failed image. A status outside these four cases leaves everything hidden and the headline
     * unchanged.
     */
    public void showStatus(DownloadStatus status) {
        downloadFinishedButton.setVisibility(View.GONE);
        repeatButton.setVisibility(View.GONE);
        abortButton.setVisibility(View.GONE);
        failedImage.setVisibility(View.GONE);
        finishedImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        switch(status){
            case SUCCESS :
                finishedImage.setVisibility(View.VISIBLE);
                downloadFinishedButton.setVisibility(View.VISIBLE);
                headline.setText(getString(R.string.Download_Finished));
                break;
            case FAILURE :
                failedImage.setVisibility(View.VISIBLE);
                repeatButton.setVisibility(View.VISIBLE);
                headline.setText(getString(R.string.Download_Failed));
                break;
            case IN_PROGRESS :
                progressBar.setVisibility(View.VISIBLE);
                abortButton.setVisibility(View.VISIBLE);
                headline.setText(getString(R.string.Downloading_Map));
                break;
            case ABORTED:
                failedImage.setVisibility(View.VISIBLE);
                headline.setText(getString(R.string.Download_Canceled));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Buttons are told apart by view id, since the fragment is the click listener for all
        // three.
        if (viewId == R.id.bAbortDownload) {
            if (downloader != null) {
                downloader.cancel();
            }
        } else if (viewId == R.id.bDownloadFinished) {
            listener.onDownloadFinished();
        } else if (viewId == R.id.bRepeatDownload){
            // Downloads the same stored item again.
            if(downloader != null && mapItem != null){
                downloader.download(mapItem);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener and the downloader are both released here, and unregister is called before
        // the reference is dropped.
        listener = null;
        if (downloader != null) {
            downloader.unregister();
        }
        downloader = null;
    }

    /**
     * Must be implemented by the activity hosting this fragment.
     */
    public interface DownloadListener{
        void onDownloadFinished();
        void onDownloadAborted();
    }
}
