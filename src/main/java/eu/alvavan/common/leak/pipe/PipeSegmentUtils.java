package eu.alvavan.common.leak.pipe;

import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.util.GeoCalculator;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.access.PartitionSource;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.pipenetwork.PipeNode2;

import java.util.List;
import java.util.logging.Logger;

public class PipeSegmentUtils {

  private static final Logger logger = Logger.getLogger(PipeSegmentUtils.class.getName());

  /**
   * Offsets start at minus the one-way travel time of the whole path; segments are added at
   * two-way time until the offset reaches the distance, then the remainder is converted to length
   * at the last segment's velocity. Expects a non-empty list.
   */
  public static double getTravelTime(double distance, List<? extends Pipe<?>> segments) {
    double dA = -getTravelTime(segments);
    int i = 0;
    double len = 0;
    double soundVelocity;
    do {
      Pipe<?> edge = segments.get(i);
      double pipeLength = edge.getPipeLength();
      soundVelocity = edge.getSoundVelocity();
      double travelTime = pipeLength * 2 / soundVelocity;
      dA += travelTime;
      len += pipeLength;
    } while (dA < distance && ++i < segments.size());
    // A zero or negative velocity in the last segment leaves only whole segment lengths in the
    // result.
    if (soundVelocity > 0) {
      len += (distance - dA) / 2.0 * soundVelocity;
    }
    return len;
  }

  public static double getTotalLength(List<? extends Pipe<?>> segments) {
    double d = 0;
    if (segments != null) {
      for (Pipe<?> edge : segments) {
        d += edge.getPipeLength();
      }
    }
    return d;
  }

  public static double getAverageSoundVelocity(List<? extends Pipe<?>> segments) {
    double v = 0;
    if (segments != null) {
      for (Pipe<?> edge : segments) {
        v += edge.getPipeLength() * edge.getSoundVelocity();
      }
      // Length-weighted mean; a non-empty list of zero total length gives NaN, a null list gives
      // 0.
      v /= getTotalLength(segments);
    }
    return v;
  }

  /**
   * @param segments the pipe segments on a path
   * @return <tt>true</tt> if there are at least two different materials/diameters, else <tt>false</tt>.
   */
  public static boolean isMaterialMixed(List<? extends Pipe<?>> segments) {
    if (segments == null || segments.isEmpty()) {
      return false;
    }
    PipeMaterial material = null;
    PipeDiameter diameter = null;
    for (Pipe<?> edge : segments) {
      if (material == null) {
        material = edge.getMaterial();
        diameter = edge.getDiameter();
      } else if (material != edge.getMaterial() || diameter != edge.getDiameter()) {
        return true;
      }
    }
    return false;
  }

  public static double getTravelTime(List<? extends Pipe<?>> segments) {
    double v = 0;
    if (segments != null) {
      for (Pipe<?> edge : segments) {
        // A zero sound velocity makes the total infinite.
        v += edge.getPipeLength() / edge.getSoundVelocity();
      }
    }
    return v;
  }

  public static GeoCoord estimateLeakLocation(DataFactory<?, ?, ?> dataFactory, double dA, double dV,
                                              LoggerDeployment2<?, ?> pA, LoggerDeployment2<?, ?> pV,
                                              List<? extends Pipe<?>> edges) {
    if (pA == null) {
      throw new NullPointerException();
    }
    if (pV == null) {
      throw new NullPointerException();
    }
    final LoggerAccess<?, ?, ?, ?> loggerAccess = dataFactory.getLoggerAccess();
    // If a GeoCoord is missing, pull it from the database.
    if (!hasCoordinate(pA)) {
      pA = resolveDeployment(loggerAccess, pA);
    }
    if (!hasCoordinate(pV)) {
      pV = resolveDeployment(loggerAccess, pV);
    }
    if (!dataFactory.getNetwork().isConnected(pA, pV)) {
      // Not connected through the network: use the midpoint between both loggers.
      return GeoCalculator.midpoint(pA.getCoord(), pV.getCoord());
    }
    final ChartAccess<?> chartAccess = dataFactory.getChartAccess();
    // locate associated nodes
    PipeNode2 nodeA = chartAccess.getNode(pA);
    GeoCoord v1 = nodeA == null ? pA.getCoord() : nodeA.getCoord();
    // A non-positive distance places the leak at logger A's node, or its own coordinate when no
    // node is found.
    if (dA <= 0) {
      return v1;
    }
    PipeNode2 nodeV = chartAccess.getNode(pV);
    GeoCoord v2 = nodeV == null ? pV.getCoord() : nodeV.getCoord();
    if (dV <= 0) {
      return v2;
    }
    // The path is walked edge by edge only when every edge has both nodes; otherwise the point is
    // interpolated straight between both ends over the total length.
    GeoCoord point = allSegmentsConnected(edges) ? pointAtDistance(dA, edges, v1)
        : GeoCalculator.intermediatePoint(v1, v2, dA, getTotalLength(edges));
    return point;
  }

  private static boolean allSegmentsConnected(List<? extends Pipe<?>> edges) {
    for (Pipe<?> edge : edges) {
      if (!hasBothNodes(edge)) {
        return false;
      }
    }
    return true;
  }

  private static boolean hasBothNodes(Pipe<?> edge) {
    return edge.getNode1() != null && edge.getNode2() != null;
  }

  private static boolean hasCoordinate(LoggerDeployment2<?, ?> logger) {
    return !logger.getCoord().isOrigin();
  }

  private static LoggerDeployment2<?, ?> resolveDeployment(LoggerAccess<?, ?, ?, ?> loggerAccess,
                                                          LoggerDeployment2<?, ?> p) {
    Integer id = p.getId();
    LoggerDeployment2<?, ?> deployment = loggerAccess.findById(id);
    if (deployment == null) {
      throw new RuntimeException("Did not find logger deployment with ID [" + id + "] in " +
          "the database. It may have been deleted in the meantime.");
    }
    return deployment;
  }

  public static GeoCoord pointAtDistance(double dA, List<? extends Pipe<?>> edges, GeoCoord v1) {
    if (v1 == null) {
      throw new NullPointerException("v1");
    }
    double segDist = 0;
    if (dA < 0) {
      logger.fine("dA=" + dA + " - returning v1");
      return v1;
    }
    // determine v1 of segment i
    v1 = nearestEndpointCoord(v1, edges);
    GeoCoord v2 = null;
    double totalLen = 0;
    double segLen = 0;
    for (Pipe<?> edge : edges) {
      v2 = edge.getOppositeCoord(v1);
      // segment length
      segLen = edge.getPipeLength();
      // distance along entire path up to the end of segment i
      double pathLen = totalLen + segLen;
      // The first edge whose end reaches dA holds the point; if none does, the last edge is used
      // with segDist 0, i.e. its start.
      if (pathLen >= dA) {
        // distance along segment i
        segDist = dA - totalLen;
        break;
      }
      v1 = v2;
      totalLen = pathLen;
    }
    logger.fine("dA=" + dA + " totalLen=" + totalLen + " segLen=" + segLen + " segDist=" + segDist);
    return GeoCalculator.intermediatePoint(v1, v2, segDist, segLen);
  }

  private static GeoCoord nearestEndpointCoord(GeoCoord v0, List<? extends Pipe<?>> edges) {
    final Pipe<?> first = edges.get(0);
    final PipeNode2 firstJ0 = first.getNode1();
    final PipeNode2 firstJ1 = first.getNode2();
    final GeoCoord v1;
    if (firstJ0 == null) {
      throw new NullPointerException("segments.get(0).getNode1() returned null");
    }
    if (firstJ1 == null) {
      throw new NullPointerException("segments.get(0).getNode2() returned null");
    }
    // determine direction, i.e. v1 of edge[0]
    final double d0 = GeoCalculator.distance(v0, firstJ0);
    final double d1 = GeoCalculator.distance(v0, firstJ1);
    // On equal distances the second node is chosen.
    v1 = (d0 < d1 ? firstJ0 : firstJ1).getCoord();
    return v1;
  }

  public static <PS extends Pipe<?>> List<PS> findLastNonEmptyPath(PartitionSource<PS> partitionSource, int groupSize, int sIndex) {
    // find last non-trivial path
    List<PS> lastValidPath = null;
    for (List<PS> path : partitionSource.getGrid(groupSize, sIndex)) {
      // Paths with zero total travel time are skipped; the result is null if no path qualifies.
      if (getTravelTime(path) > 0) {
        lastValidPath = path;
      }
    }
    return lastValidPath;
  }

}
