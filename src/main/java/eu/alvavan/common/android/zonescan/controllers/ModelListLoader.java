package eu.alvavan.common.android.zonescan.controllers;

import android.content.Context;

import eu.alvavan.common.android.io.upload.UploadTask;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.pipeeditor.PipeSegmentManager;

import java.util.List;

/**
 * Upload task that refreshes the pipe segments of the selected project after the upload.
 */
public class ModelListLoader extends UploadTask {
    private PipeSegmentManager listCache = new PipeSegmentManager();

    public ModelListLoader(Context context) {
        super(context);
    }

    @Override
    protected void performUpload() {
        // The upload runs first so that orphan cleanup and rebuild see the uploaded state.
        super.performUpload();

        // clean not needed segments ...
        final SelectionModel sel = SelectionModel.getInstance();
        final List segList = sel.getCorrelationRepository().findCorrelationsForProject(sel.getProjectId());
        // Orphans are deleted before the rebuild so that updateAllPipeSegments only works on
        // segments still referenced by the project's samples.
        listCache.deleteOrphanSegments(segList);

        // ... and, finally, rebuild the segments
        listCache.updateAllPipeSegments();
    }
}
