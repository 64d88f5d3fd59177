/*
 * Static helpers for the network layer: mapping slider and offset values to drawing units, testing
 * whether nodes and links fall inside a selection region, measuring a point's distance to a link
 * drawn with a sideways offset, and collapsing a parent link's attribute values from its child
 * links with a chosen aggregation. Region tests go from simple node containment to a
 * segment-by-segment walk of the region outline. Distance tests reduce every link to one or more
 * straight segments, which all go through one shared point-to-segment routine.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

public final class NetworkUtils {
   private NetworkUtils() {
   }

   /**
    * Exponential mapping where every 5.5 slider steps double the width: slider 55 gives 2^0 = 1,
    * and slider 0 gives 2^-10, about 0.001.
    */
   public static float convertSliderToStrokeWidth(int sliderValue) {
      return (float) Math.pow(2, (sliderValue / 5.5) - 10);
   }

   /**
    * Squares the slider offset but keeps its sign, which gives fine control near zero: offset 20
    * gives 4, offset -20 gives -4, and offset 0 gives 0. For WGS84 coordinates the result is then
    * divided by 50000, so 20 becomes 0.00008.
    */
   public static float getAdjustedOffset(int offset, boolean isWGS84) {
      float o = Math.signum(offset) * (offset / 10f) * (offset / 10f);
      if (isWGS84) {
         o = o / 50000;
      }
      return o;
   }

   public static boolean nodeInRegion(Node node, Path2D region) {
      return region.contains(node.getX(), node.getY());
   }

   /**
    * A link counts as inside when either end node is contained. Only when both ends lie outside is
    * the straight line between them tested against the region's outline, which catches links that
    * cross the region without ending in it.
    */
   public static boolean linkInRegion(com.welrania.via.data.network.Link link, Path2D region) {
      Node fromNode = link.getFromNode();
      if (nodeInRegion(fromNode, region)) {
         return true;
      }
      Node toNode = link.getToNode();
      if (nodeInRegion(toNode, region)) {
         return true;
      }
      return intersects(region, new Line2D.Double(fromNode.getX(), fromNode.getY(), toNode.getX(), toNode.getY()));
   }

   /**
    * Tests each edge of the path against the line: every point joins the one before it, a
    * SEG_MOVETO starts a new subpath and a SEG_CLOSE joins back to the first point of its subpath.
    */
   public static boolean intersects(Path2D path, Line2D line) {
      double x1 = 0;
      double y1 = 0;
      double startX = 0;
      double startY = 0;

      PathIterator pi = path.getPathIterator(null);
      while (!pi.isDone()) {
         // currentSegment writes up to six values, so the array is sized for the largest segment
         // kind.
         double[] coordinates = new double[6];
         switch (pi.currentSegment(coordinates)) {
            case PathIterator.SEG_MOVETO:
               startX = coordinates[0];
               startY = coordinates[1];
               break;
            case PathIterator.SEG_CLOSE:
               coordinates[0] = startX;
               coordinates[1] = startY;
               // falls through: the closing edge is tested like any other
            case PathIterator.SEG_LINETO:
               Line2D segment = new Line2D.Double(x1, y1, coordinates[0], coordinates[1]);
               if (segment.intersectsLine(line)) {
                  return true;
               }
         }
         // The current point advances after every segment, moves included, so the next edge starts
         // where the last one ended; after a close it becomes the subpath's first point.
         x1 = coordinates[0];
         y1 = coordinates[1];
         pi.next();
      }
      return false;
   }

   /**
    * The sideways shift is worked out once, from the overall direction between the first and last
    * stored points, and added to every vertex, so in detailed mode each inner segment moves by the
    * same vector. Link types other than LinkImpl are measured by their wrapped link instead.
    */
   public static double calcDistance(double x, double y, Link link, float offset, boolean useDetailedGeometry) {
      if (link instanceof LinkImpl) {
         LinkImpl l = (LinkImpl) link;
         float[] xys = l.xys;

         float fromX = xys[0];
         float fromY = xys[1];

         float toX = xys[xys.length - 2];
         float toY = xys[xys.length - 1];

         float dx = toX - fromX;
         float dy = toY - fromY;

         double len = Math.sqrt((dx * dx) + (dy * dy));

         // When a link's ends coincide, the direction stays zero and so does the offset shift,
         // which avoids a division by zero.
         if (len > 0) {
            dx = (float) (dx / len);
            dy = (float) (dy / len);
         }

         // Turns the unit direction to its perpendicular and scales it: a link from (0,0) to
         // (10,0) with offset 2 has direction (1,0) and shift (0,-2).
         float dOffsetX = dy * offset;
         float dOffsetY = -dx * offset;

         if (!useDetailedGeometry) {
            return calcDistanceToLineSegment(x, y, fromX + dOffsetX, fromY + dOffsetY, toX + dOffsetX, toY + dOffsetY);
         } else {
            // The walk starts at the first stored point, shifted by the offset; each loop pass
            // then turns the previous end into the next start.
            toX = fromX;
            toY = fromY;

            toX += dOffsetX;
            toY += dOffsetY;
            int coordCount = l.coordCount;

            // Squared distances are compared and only the best one is rooted, which saves a square
            // root per segment. With fewer than two coordinates the loop never runs and the result
            // is infinity.
            double bestSquareDist = Double.POSITIVE_INFINITY;

            for (int i = 1; i < coordCount; i++) {
               fromX = toX;
               fromY = toY;

               toX = xys[i * 2] + dOffsetX;
               toY = xys[i * 2 + 1] + dOffsetY;

               double dist = calcSquareDistanceToLineSegment(x, y, fromX, fromY, toX, toY);
               if (dist < bestSquareDist) {
                  bestSquareDist = dist;
               }
            }
            return Math.sqrt(bestSquareDist);
         }
      } else {
         return link.getLink().calcDistance(x, y, offset, useDetailedGeometry);
      }
   }

   private static double calcDistanceToLineSegment(double x, double y, double fromX, double fromY, double toX,
      double toY) {
      return Math.sqrt(calcSquareDistanceToLineSegment(x, y, fromX, fromY, toX, toY));
   }

   private static double calcSquareDistanceToLineSegment(double x, double y, double fromX, double fromY, double toX,
      double toY) {
      // u is where the point projects onto the segment, as a fraction of its length, clamped to
      // the ends. For segment (0,0)-(10,0) and point (5,3), u is 0.5, the nearest point is (5,0)
      // and the squared distance is 9; point (-2,0) gives u = -0.2, so the start point is used.
      double lineDX = toX - fromX;
      double lineDY = toY - fromY;

      if (lineDX == 0 && lineDY == 0) {
         // It's a point and not a line segment.
         return calcSquareDistance(fromX, fromY, x, y);
      }

      // Calculate the u that minimizes the distance.
      double u = (((x - fromX) * lineDX) + ((y - fromY) * lineDY)) / ((lineDX * lineDX) + (lineDY * lineDY));

      // See if this represents one of the segment's
      // end points or a point in the middle.
      if (u <= 0) {
         return calcSquareDistance(fromX, fromY, x, y);
      } else if (u >= 1) {
         return calcSquareDistance(fromX + lineDX, fromY + lineDY, x, y);
      } else {
         return calcSquareDistance(fromX + (u * lineDX), fromY + (u * lineDY), x, y);
      }
   }

   private static double calcDistance(double fromX, double fromY, double toX, double toY) {
      return Math.sqrt(calcSquareDistance(fromX, fromY, toX, toY));
   }

   private static double calcSquareDistance(double fromX, double fromY, double toX, double toY) {
      double xDiff = toX - fromX;
      double yDiff = toY - fromY;
      return (xDiff * xDiff) + (yDiff * yDiff);
   }

   /**
    * Reads the attribute at the given time for every child link that the collapse data lists under
    * this link. With no children, SUM returns 0, AVERAGE returns 0/0, which is NaN, and MINIMUM
    * and MAXIMUM return NaN; any aggregation not handled also gives NaN.
    */
   public static double getLinkValue(NetworkCollapseData collapseData, NumericLinkAttribute attribute, Link link,
      float time, AggregationType aggregation) {
      double val = 0;
      int count = 0;

      switch (aggregation) {
         case SUM:
            for (Id childLinkId : collapseData.childLinks(link.getId())) {
               double val2 = attribute.getValue(childLinkId, time);
               val += val2;
            }
            return val;
         case AVERAGE:
            for (Id childLinkId : collapseData.childLinks(link.getId())) {
               double val2 = attribute.getValue(childLinkId, time);
               val += val2;
               ++count;
            }
            return val / count;
         case MINIMUM:
            // NaN marks that no value has been seen yet, so the first child value seeds the
            // running minimum and later values replace it only when smaller.
            val = Double.NaN;
            for (Id childLinkId : collapseData.childLinks(link.getId())) {
               double val2 = attribute.getValue(childLinkId, time);
               if (Double.isNaN(val)) {
                  val = val2;
               }
               if (val2 < val) {
                  val = val2;
               }
            }
            return val;
         case MAXIMUM:
            val = Double.NaN;
            for (Id childLinkId : collapseData.childLinks(link.getId())) {
               double val2 = attribute.getValue(childLinkId, time);
               if (Double.isNaN(val)) {
                  val = val2;
               }
               if (val2 > val) {
                  val = val2;
               }
            }
            return val;
         default:
            return Double.NaN;
      }
   }

   /**
    * Text counterpart of the numeric version. SUM joins the non-null child values with ", ", so
    * "a", null, "b" becomes "a, b", and an empty string means none were found. AVERAGE has no
    * meaning for text and gives "n/a".
    */
   public static String getLinkValue(NetworkCollapseData collapseData, DiscreteLinkAttribute attribute, Link link,
      float time, AggregationType aggregation) {
      String val = "";

      switch (aggregation) {
         case SUM:
            for (Id childLinkId : collapseData.childLinks(link.getId())) {
               String val2 = attribute.getValue(childLinkId, time);
               if (val2 != null) {
                  if (!val.isEmpty()) {
                     val += ", ";
                  }
                  val += val2;
               }
            }
            return val;
         case AVERAGE:
            return "n/a";
         case MINIMUM:
            String val3 = null;
            for (Id childLinkId : collapseData.childLinks(link.getId())) {
               String val2 = attribute.getValue(childLinkId, time);
               // Once a value is held, null child values are passed over; a held null is always
               // replaced. So the result is null only when every child value is null or there are
               // no children. Ordering follows String.compareTo, so "B" sorts before "a".
               if (val3 == null || (val2 != null && val2.compareTo(val3) < 0)) {
                  val3 = val2;
               }
            }
            return val3;
         case MAXIMUM:
            val3 = null;
            for (Id childLinkId : collapseData.childLinks(link.getId())) {
               String val2 = attribute.getValue(childLinkId, time);
               if (val3 == null || (val2 != null && val2.compareTo(val3) > 0)) {
                  val3 = val2;
               }
            }
            return val3;
         default:
            return "unknown";
      }
   }
}
