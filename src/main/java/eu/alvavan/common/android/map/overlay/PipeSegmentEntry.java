/*
 * Small per-segment record built from a PipeSegment, keeping its id, both end nodes and whether it
 * has a pipe layer, plus a visited flag used while chaining segments into polylines.
 */
package eu.alvavan.common.android.map.overlay;

import eu.alvavan.common.android.model.db.PipeNode;
import eu.alvavan.common.android.model.db.PipeSegment;

class PipeSegmentEntry {
    final int id;
    final PipeNode node1;
    final PipeNode node2;
    boolean visited = false;
    boolean hasLayer = false;

    PipeSegmentEntry(PipeSegment segment) {
        this.node1 = segment.getNode1();
        this.node2 = segment.getNode2();
        this.id = segment.getId();
        this.hasLayer = segment.getPipeLayer() != null;
    }
}
