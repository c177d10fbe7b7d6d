/*
 * Supplies pipes arranged as a list of lists for two given int arguments.
 */
package eu.alvavan.common.data.access;

import eu.alvavan.common.pipenetwork.Pipe;

import java.util.List;

public interface PartitionSource<PS extends Pipe<?>> {
    List<List<PS>> getGrid(int first, int second);
}
