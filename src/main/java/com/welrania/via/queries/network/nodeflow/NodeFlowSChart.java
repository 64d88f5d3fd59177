/*
 * Draws one node's traffic as a circular chart: every pair of in-link and out-link that has a
 * connection becomes a band whose width grows with the number of agents in the selected time
 * window. Link arrowheads and ids sit at the rim, and an optional histogram bins agent times over
 * a day. calculateDisplay counts agents, derives widths, orders bands around each link and assigns
 * lane offsets and count labels. paint then uses those offsets to rebuild the stroked shapes
 * through updateShapes and calcShapes when needsUpdate is set, shapes is empty or the size
 * changed. Setters rerun calculateDisplay and notify change listeners, and mouse motion picks a
 * hovered band that is drawn on top and alone feeds the histogram.
 */
package com.welrania.via.queries.network.nodeflow;

import com.welrania.scharts.api.AbstractSChart;
import com.welrania.scharts.api.SChartChangeEvent;
import com.welrania.utils.collections.ArrayUtils;
import com.welrania.via.utils.colors.ColorUtils;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.data.network.Link;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class NodeFlowSChart extends AbstractSChart {
  
  private final NodeFlow nf;
  /**
   * Widest band in pixels. It is also the distance from a link's axis to its first lane and the
   * size of the rim arrowheads.
   */
  private float maxWidth = 10f;
  /**
   * NaN means widths scale to the largest count in the window; otherwise this fixed value, in
   * scaled units, maps to maxWidth for both bands and the histogram axis.
   */
  private float upperLimit = Float.NaN;
  /**
   * Counts per pixel of band width above the 1-pixel minimum, set by calculateDisplay.
   */
  private float widthFactor = 1f;
  private NodeFlowConnection hoveredConnection = null;
  /**
   * Pixel space between adjacent bands at the same link; countsGap separates the outermost band
   * from the first count label.
   */
  private float gap = 1f;
  private float countsGap = 4f;
  private Font linkFont = null;
  private Font countsFont = null;
  private Font titleFont = null;
  /**
   * Infinite bounds by default, so calculateDisplay counts every agent time; paint maps such
   * bounds to a full day for display only.
   */
  private double fromTime = Double.NEGATIVE_INFINITY;
  private double toTime = Double.POSITIVE_INFINITY;
  private boolean needsUpdate = false;
  private boolean showHistogram = true;
  private boolean leftSideTraffic = false;
  /**
   * Pixels kept free between the circle's radius and the chart edge for link labels.
   */
  private int labelSpace = 100;
  /**
   * Shared by all instances, so a new chart starts with the scale factor most recently set on any
   * chart.
   */
  private static float lastScaleFactor = 1f;
  /**
   * Multiplier applied to counts wherever they are shown as text; upperLimit is divided by it to
   * get back to raw counts.
   */
  private float scaleFactor = NodeFlowSChart.lastScaleFactor;
  
  /**
   * LinkedHashMap keeps insertion order, so painting order and the first match in checkHover
   * follow the in-link/out-link loop order of calculateDisplay.
   */
  Map<NodeFlow.Connection, NodeFlowConnection> shapes = new LinkedHashMap<>();
  /**
   * -1 makes the first paint rebuild the shapes whatever the size.
   */
  int lastWidth = -1;
  int lastHeight = -1;
  
  /**
   * The fonts must be set before calculateDisplay runs, since it measures count labels with
   * countsFont.
   */
  public NodeFlowSChart(NodeFlow nf) {
    this.nf = nf;
    
    this.addMouseMotionListener(new NodeFlowMouseHandler());
    
    Font font = Font.decode("SansSerif");
    this.titleFont = font.deriveFont(Font.BOLD, 14);
    this.linkFont = font.deriveFont(12f);
    this.countsFont = font.deriveFont(10f);
    
    calculateDisplay();
  }
  
  public double getStartTime() {
    return fromTime;
  }
  
  public double getEndTime() {
    return toTime;
  }
  
  /**
   * Recounts agents in the new window, then flags the shapes for rebuilding because widths and
   * offsets may have changed.
   */
  public void setRange(double startTime, double endTime) {
    this.fromTime = startTime;
    this.toTime = endTime;
    calculateDisplay();
    needsUpdate = true;
    informChangeListeners(new SChartChangeEvent());
  }
  
  public void setMaxWidthLimit(float limit) {
    this.upperLimit = limit;
    calculateDisplay();
    needsUpdate = true;
    informChangeListeners(new SChartChangeEvent());
  }
  
  /**
   * Does nothing when the value is unchanged, so no needless recalculation or listener event.
   */
  public void setLeftSideTraffic(boolean leftSideTraffic) {
    if (this.leftSideTraffic != leftSideTraffic) {
      this.leftSideTraffic = leftSideTraffic;
      calculateDisplay();
      needsUpdate = true;
      informChangeListeners(new SChartChangeEvent());
    }
  }
  
  /**
   * No recalculation is needed since counts and widths stay the same, but the circle's centre and
   * radius change, so the shapes must be rebuilt.
   */
  public void setShowHistogram(boolean show) {
    showHistogram = show;
    needsUpdate = true;
    informChangeListeners(new SChartChangeEvent());
  }
  
  /**
   * Recalculates because the count labels and a fixed upperLimit both depend on the factor.
   */
  public void setScaleFactor(float scaleFactor) {
    this.scaleFactor = scaleFactor;
    calculateDisplay();
    needsUpdate = true;
    informChangeListeners(new SChartChangeEvent());
    
    lastScaleFactor = scaleFactor;
  }

  public float getScaleFactor() {
    return scaleFactor;
  }

  @Override
  public void paint(Graphics2D g, int width, int height) {
    // +1 for right-hand traffic, -1 mirrors every perpendicular offset to the other side of each
    // link's axis.
    int trafficSide = leftSideTraffic ? -1 : 1;
    
    // Negative, infinite or NaN bounds become 0 and 86400 s for labels and shading; otherwise the
    // start is truncated and the end rounded up, e.g. 3600.5..7200.2 gives 3600..7201.
    double fromTime = this.fromTime < 0 || Double.isInfinite(this.fromTime) || Double.isNaN(this.fromTime) ? 0 : (int)(this.fromTime);
    double toTime = this.toTime < 0 || Double.isInfinite(this.toTime) || Double.isNaN(this.toTime) ? (24 * 60 * 60) : (int)Math.ceil(this.toTime);
    
    SwingUtils.enableAntiAliasing(g);
    
    int availWidth = width;
    int availHeight = height;
    
    int histoX = 0;
    int histoY = 0; 
    int histoWidth = 0;
    int histoHeight = 0;

    
    // The histogram takes 100 pixels at the right in landscape or 50 at the bottom otherwise.
    if (showHistogram) {
      if (width > height) {
        availWidth -= 100;  // avoid overlapping with histogram
      }
      else {
        availHeight -= 50;  // avoid overlapping with histogram
      }
    }
    
    int cX;
    int cY;
    int radius;
    
    // With a histogram the circle sits in the top-left square; e.g. 800x600 gives availWidth 700,
    // cX = cY = 300 and radius 200 with labelSpace 100.
    if (showHistogram) {
      cX = Math.min(availWidth, availHeight) / 2;
      cY = cX;
      radius = cX - labelSpace;
    }
    else {
      cX = width / 2;
      cY = height / 2;
      radius = Math.min(cX, cY) - labelSpace;
    }
    
    if (showHistogram) {
      boolean atBottom = false;
      
      // The histogram goes right of the circle only when width exceeds height by more than 50; for
      // 800x600 it starts at x 600, y 50, 190 wide, and its height of 500 is capped to 100 below.
      if (width - 50 > height) {
        histoX = 2 * cX;
        histoY = 50;
        histoWidth = width - histoX - 10; 
        histoHeight = height - histoY - 50;
      }
      else {
        atBottom = true;
        histoX = 50;
        histoY = 2 * cY;
        histoWidth = width - histoX - 50;
        histoHeight = height - histoY - 20;
      }
      
      if (histoWidth > 300) {
        histoWidth = 300;
      }
      if (histoHeight > 100) {
        histoHeight = 100;
      }
      
      // Only a histogram below the circle is centred horizontally.
      if (atBottom) {
        histoX = (width - histoWidth) / 2;
      }
    }
    
    if (needsUpdate || shapes.isEmpty() || lastWidth != width || lastHeight != height) {
      updateShapes(cX, cY, radius);
      lastWidth = width;
      lastHeight = height;
    }

    // While a band is hovered the others are grey, and the hovered one is skipped here and painted
    // last in black so it lies on top.
    if (hoveredConnection == null) {
      g.setColor(Color.BLACK);
    }
    else {
      g.setColor(Color.GRAY);
    }
    
    for (NodeFlowConnection nfc : shapes.values()) {
      if (hoveredConnection == nfc) {
        continue;
      }
      
      paintConnection(g, nfc, cX, cY, radius);
    }
    
    if (hoveredConnection != null) {
      g.setColor(Color.BLACK);
      paintConnection(g, hoveredConnection, cX, cY, radius);
    }
    
    double x1, y1, x2, y2, x3, y3;
    // Arrowheads sit 10 pixels outside the band ends at the rim.
    double radius0 = radius + 10;
    
    for (NodeFlow.Direction dir : nf.inLinks) {
      double angle = dir.angle;
      double dFromX = radius0 * Math.cos(angle);
      double dFromY = radius0 * Math.sin(angle);
      
      double fromLen = Math.sqrt(dFromX * dFromX + dFromY * dFromY);
      
      // Unit vector perpendicular to the link axis, scaled to maxWidth and turned to the traffic
      // side.
      double fromOffsetX = trafficSide * dFromY * maxWidth / fromLen;
      double fromOffsetY = trafficSide * -dFromX * maxWidth / fromLen;

      // For an in-link the apex lies 2*maxWidth to the traffic side, and the base points lie
      // maxWidth further out, so the triangle points toward the centre.
      x1 = cX + dFromX + 2 * fromOffsetX;
      y1 = cY + dFromY + 2 * fromOffsetY;

      x2 = x1 - trafficSide * fromOffsetY - trafficSide * fromOffsetX;
      y2 = y1 + trafficSide * fromOffsetX - trafficSide * fromOffsetY;

      x3 = x1 - trafficSide * fromOffsetY + trafficSide * fromOffsetX;
      y3 = y1 + trafficSide * fromOffsetX + trafficSide * fromOffsetY;

      g.fillPolygon(new int[] {(int)x1, (int)x2, (int)x3}, new int[] {(int)y1, (int)y2, (int)y3}, 3);
      
      // The id starts 15 pixels beyond the apex along the link's direction.
      placeLabel(g, linkFont, (int)x1, (int)y1, LabelAlignment.LEFT, angle, dir.link.getId().toString(), 15, 6);
    }
    
    for (NodeFlow.Direction dir : nf.outLinks) {
      double angle = dir.angle;
      double dToX = radius0 * Math.cos(angle);
      double dToY = radius0 * Math.sin(angle);
      
      double toLen = Math.sqrt(dToX * dToX + dToY * dToY);
      
      double toOffsetX = trafficSide * dToY * maxWidth / toLen;
      double toOffsetY = trafficSide * -dToX * maxWidth / toLen;

      // For an out-link the triangle lies on the opposite side of the axis and its apex is the
      // outer point, so it points away from the centre, matching the lane side used in calcShapes.
      x1 = cX + dToX - 2 * toOffsetX - trafficSide * toOffsetY;
      y1 = cY + dToY - 2 * toOffsetY + trafficSide * toOffsetX;

      x2 = x1 + trafficSide * toOffsetY + trafficSide * toOffsetX;
      y2 = y1 - trafficSide * toOffsetX + trafficSide * toOffsetY;

      x3 = x1 + trafficSide * toOffsetY - trafficSide * toOffsetX;
      y3 = y1 - trafficSide * toOffsetX - trafficSide * toOffsetY;

      g.fillPolygon(new int[] {(int)x1, (int)x2, (int)x3}, new int[] {(int)y1, (int)y2, (int)y3}, 3);
      
      // The label is anchored at the base midpoint, which is maxWidth nearer the centre than the
      // apex.
      placeLabel(g, linkFont, (int)(x1 + trafficSide * toOffsetY), (int)(y1 - trafficSide * toOffsetX), LabelAlignment.LEFT, 
          angle, dir.link.getId().toString(), 15, 6);
    }
    
    String title = "Node " + nf.node.getId().toString();
    g.setFont(titleFont);
    g.drawString(title, cX - g.getFontMetrics().stringWidth(title) / 2, 20);
    
    g.setFont(linkFont);
    String time = Time.writeTime(fromTime, Time.TimeFormat.HH_MM, ':') + " - " + Time.writeTime(toTime, Time.TimeFormat.HH_MM, ':');
    g.drawString(time, width - 20 - g.getFontMetrics().stringWidth(time), 20);
    
    if (showHistogram) { 
      // 48 bins of 1800 s cover 0 to 24 hours whatever range is selected; agent times are not
      // limited to the range here.
      int binSize = 1800;
      int binCount = 48;
      
      double lowerTimeLimit = 0;
      double upperTimeLimit = 24 * 60 * 60;  // 24 hours
      
      // draw histogram
      // first find maxY
      int[] histo = new int[binCount];
      double dt;
      int bin;
      
      // Without hover every band's agents are binned; with hover only those of the hovered band.
      if (hoveredConnection == null) {
        for (NodeFlowConnection nfc : shapes.values()) {
          for (NodeFlow.AgentTime at : nfc.connection.agents) {
            dt = at.time - lowerTimeLimit;

            bin = (int)(dt / binSize);

            // The dt check is needed because the int cast truncates toward zero, so a time of -100
            // would otherwise land in bin 0; e.g. 45000 s goes to bin 25 and 86400 s or later is
            // dropped.
            if (dt >= 0 && bin < binCount) {
              histo[bin]++;
            }
          }
        }
      }
      else {
        for (NodeFlow.AgentTime at : hoveredConnection.connection.agents) {
          dt = at.time - lowerTimeLimit;

          bin = (int)(dt / binSize);

          if (dt >= 0 && bin < binCount) {
            histo[bin]++;
          }
        }
      }
      
      int max = ArrayUtils.max(histo);
      int barHeight;
      
      // A fixed limit also fixes the y scale, so bars can be compared between charts; taller bars
      // are clipped below.
      if (!Float.isNaN(upperLimit)) {
        max = (int)(upperLimit / scaleFactor);
      }
      
      double barW = (double)histoWidth / (double)binCount;
      
      double timeScale = histoWidth / upperTimeLimit;
      
      // Shades the selected window when it is not the whole day; timeScale converts seconds to
      // pixels.
      if (fromTime != lowerTimeLimit || toTime != upperTimeLimit) {
        g.setColor(ColorUtils.int2color(0xffeeeeee));
        g.fillRect(histoX + (int)(fromTime * timeScale), histoY, (int)((toTime - fromTime) * timeScale),
            histoHeight);
        g.setColor(Color.BLACK);
      }
      
      // draw axes
      g.drawLine(histoX, histoY, histoX, histoY + histoHeight);  // y axis
      g.drawLine(histoX, histoY + histoHeight, histoX + histoWidth, histoY + histoHeight);  // x axis

      String t;
      // Skips the bars when max is 0 to avoid dividing by zero, e.g. when no agent falls in the
      // day or upperLimit is below scaleFactor.
      if (max > 0) {
        for (int i = 0; i < binCount; i++) {
          int value = histo[i];

          barHeight = histoHeight * value / max;
          if (barHeight > histoHeight) {
            barHeight = histoHeight;
          }

          // Bar positions come from the fractional width and their widths are rounded up, so bars
          // leave no gaps.
          int barX = (int)(histoX + i*barW);
          g.fillRect(barX, histoY + histoHeight - barHeight, 
              (int)Math.ceil(barW), barHeight);
          
          if (i > 0) {
            g.drawLine(barX, histoY + histoHeight, barX, histoY + histoHeight + 2);
          }
        }
      }
      
      g.drawLine(histoX, histoY + histoHeight, histoX, histoY + histoHeight + 4);
      g.drawLine(histoX + histoWidth, histoY + histoHeight, histoX + histoWidth, histoY + histoHeight + 4);
      
      g.setFont(countsFont);
      
      g.drawString(Time.writeTime(lowerTimeLimit), histoX, histoY + histoHeight + countsFont.getSize() + 4);
      
      t = Time.writeTime(upperTimeLimit);
      g.drawString(t, histoX + histoWidth - g.getFontMetrics().stringWidth(t), 
          histoY + histoHeight + countsFont.getSize() + 4);
      
      // Top of the y axis, in the same scaled units as the count labels.
      t = Integer.toString((int) (max * scaleFactor));
      g.drawString(t, histoX - 1 - g.getFontMetrics().stringWidth(t), 
          histoY + countsFont.getSize());
      
      t = Integer.toString(0);
      g.drawString(t, histoX - 1 - g.getFontMetrics().stringWidth(t), 
          histoY + histoHeight);
    }
  }
  
  private void paintConnection(Graphics2D g, NodeFlowConnection nfc, int cX, int cY, int radius) {
    // Stays null until updateShapes has run for this object.
    if (nfc.paintShape == null) {
      return;
    }
    int trafficSide = leftSideTraffic ? -1 : 1;
    
    g.fill(nfc.paintShape);
    
    // Count labels sit 10 pixels inside the rim, beside the band ends.
    double radius0 = radius - 10;
    
    if (nfc.fromLabel != null) {
      double angle = nfc.fromAngle;
      double dLabelX = radius0 * Math.cos(angle);
      double dLabelY = radius0 * Math.sin(angle);
      
      double fromLen = Math.sqrt(dLabelX * dLabelX + dLabelY * dLabelY);
      
      // The in-side label is pushed along the traffic side by its stacked offset, with 10 pixels
      // more for left-side traffic; fromAngle may carry a 2π shift from sorting, which cos and sin
      // ignore.
      double fromOffsetX = (trafficSide * dLabelY) * (nfc.fromLabelOffset + (leftSideTraffic ? 10 : 0)) / fromLen;
      double fromOffsetY = (trafficSide * -dLabelX) * (nfc.fromLabelOffset + (leftSideTraffic ? 10 : 0)) / fromLen;
      int x1 = (int)(cX + dLabelX + fromOffsetX);
      int y1 = (int)(cY + dLabelY + fromOffsetY);
      
      placeLabel(g, countsFont, x1, y1, LabelAlignment.RIGHT_BOTTOM, 
          angle, nfc.fromLabel, 0, 0);
    }
    
    if (nfc.toLabel != null) {
      double angle = nfc.toAngle;
      double dLabelX = radius0 * Math.cos(angle);
      double dLabelY = radius0 * Math.sin(angle);
      
      double fromLen = Math.sqrt(dLabelX * dLabelX + dLabelY * dLabelY);
      
      double fromOffsetX = (trafficSide * dLabelY) * (nfc.toLabelOffset + (leftSideTraffic ? 15 : 0)) / fromLen;
      double fromOffsetY = (trafficSide * -dLabelX) * (nfc.toLabelOffset + (leftSideTraffic ? 15 : 0)) / fromLen;
      // The out-side label is placed on the opposite side of the axis, with 15 extra pixels for
      // left-side traffic.
      int x1 = (int)(cX + dLabelX - fromOffsetX);
      int y1 = (int)(cY + dLabelY - fromOffsetY);
      
      placeLabel(g, countsFont, x1, y1, LabelAlignment.RIGHT_TOP, 
          angle, nfc.toLabel, 0, 0);
    }
  }
  
  /**
   * Draws str in a rotated copy of g so the caller's transform is untouched; dX moves the text
   * along the rotated x axis away from the anchor and dY moves the baseline.
   */
  private void placeLabel(Graphics2D g, Font font, int x, int y, LabelAlignment alignment, double angle, String str,
      int dX, int dY) {
    Graphics2D g2 = (Graphics2D)g.create();
    g2.translate(x, y);
    
    g2.setFont(font);
    
    double normAngle = angle;
    
    final double twoPi = 2 * Math.PI;
    final double halfPi = Math.PI / 2.0;
    
    // Normalises the angle into [-π, π] so the upright test below works for any input.
    while (normAngle < -Math.PI) {
      normAngle += twoPi;
    }
    while (normAngle > Math.PI) {
      normAngle -= twoPi;
    }
    
    LabelAlignment align = alignment;
    
    // keep text upright: turn it by 180 degrees and mirror the alignment
    if (normAngle > halfPi || normAngle < -halfPi) {
      // E.g. 3π/4 turns to 7π/4 and LEFT becomes RIGHT, so text still extends outward along the
      // original direction but reads left to right.
      normAngle = normAngle + Math.PI;
      
      switch (align) {
        case LEFT:
          align = LabelAlignment.RIGHT;
          break;
          
        case RIGHT:
          align = LabelAlignment.LEFT;
          break;
          
        case LEFT_BOTTOM:
          align = LabelAlignment.RIGHT_TOP;
          break;
          
        case RIGHT_BOTTOM:
          align = LabelAlignment.LEFT_TOP;
          break;
          
        case LEFT_TOP:
          align = LabelAlignment.RIGHT_BOTTOM;
          break;
          
        case RIGHT_TOP:
          align = LabelAlignment.LEFT_BOTTOM;
          break;
          
        default:
          align = LabelAlignment.RIGHT;
          break;
      }
    }
    
    g2.rotate(normAngle);
    
    // TOP variants move the baseline one line height down so the text hangs below the anchor;
    // BOTTOM variants keep the baseline at the anchor.
    int strLen = g2.getFontMetrics().stringWidth(str);
    int strHeight = g2.getFontMetrics().getHeight();
        
    switch (align) {
      case LEFT:
        g2.drawString(str, dX, dY);
        break;
        
      case RIGHT:
        g2.drawString(str, -dX - strLen, dY);
        break;
        
      case LEFT_TOP:
        g2.drawString(str, dX, dY + strHeight);
        break;
        
      case RIGHT_TOP:
        g2.drawString(str, -dX - strLen, dY + strHeight);
        break;
        
      case LEFT_BOTTOM:
        g2.drawString(str, dX, dY);
        break;
        
      case RIGHT_BOTTOM:
        g2.drawString(str, -dX - strLen, dY);
        break;
        
      default:
        break;
    }
    
    g2.dispose();
  }
  
  
  private enum LabelAlignment {
    LEFT, RIGHT,
    LEFT_TOP, RIGHT_TOP,
    LEFT_BOTTOM, RIGHT_BOTTOM
  }
  
  private void calculateDisplay() {
    // Cleared because every NodeFlowConnection below is replaced with a new object.
    hoveredConnection = null;

      float limit = 0;

      for (NodeFlow.Direction inDir : nf.inLinks) {
        for (NodeFlow.Direction outDir : nf.outLinks) {
          
          NodeFlow.Connection c = getConnection(inDir.link, outDir.link);
          if (c != null) {
            NodeFlowConnection nfc = new NodeFlowConnection(c);
            shapes.put(c, nfc);
            int count = 0;
            
            for (NodeFlow.AgentTime at : c.agents) {
              // The window is half open: a time equal to toTime is not counted.
              if (at.time >= fromTime && at.time < toTime) {
                count++;
              }
            }
            
            nfc.value = count;
            if (count > limit) {
              limit = count;
            }
          }
        }
      }
      
      // A fixed limit overrides the largest count; counts above it are capped at maxWidth below.
      if (!Float.isNaN(upperLimit)) {
        limit = upperLimit / scaleFactor;
      }

      // Counts 20, 5 and 0 with maxWidth 10 give widthFactor 20/9, widths 10, 3.25 and 0.
      widthFactor = limit / (maxWidth - 1);
    
    // calculate width for connection in flow
    for (NodeFlow.Direction inDir : nf.inLinks) {
      for (NodeFlow.Direction outDir : nf.outLinks) {
        NodeFlow.Connection c = getConnection(inDir.link, outDir.link);
        if (c != null) {
          NodeFlowConnection nfc = shapes.get(c);
          
          float width = 1f + nfc.value / widthFactor;
          
          if (width > maxWidth) {
            width = maxWidth;
          }
          
          // When every count is 0, widthFactor is 0 and the division gives NaN, which this branch
          // replaces with 0.
          if (nfc.value == 0) {
            width = 0;
          }
          
          nfc.width = width;
        }
      }
    } 
    
    // assign angles for out-linkings
    FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
    for (NodeFlow.Direction inDir : nf.inLinks) {
      List<NodeFlowConnection> list = new ArrayList<>();
      
      // determine all connections originating from this in-link
      for (NodeFlowConnection nfc : shapes.values()) {
        if (nfc.connection.fromLink == inDir) {
          list.add(nfc);
          // Unwrapped target angles serve only to order lanes and place labels; calcShapes reads
          // the link angles directly.
          nfc.toAngle = nfc.connection.toLink.angle;
        }
      }
      
      // Targets are unwrapped into one turn starting at the in-link; a target at exactly the
      // in-link's angle ends up first in either sort order below, so it takes the lane nearest the
      // axis.
      if (leftSideTraffic) {
        for (NodeFlowConnection nfc : list) {
          if (nfc.toAngle <= inDir.angle) {
            nfc.toAngle += 2 * Math.PI;
          }
        }
      }
      else {
        for (NodeFlowConnection nfc : list) {
          if (nfc.toAngle < inDir.angle) {
            nfc.toAngle += 2 * Math.PI;
          }
        }
      }
      
      // sort by angle, direction depending on traffic side
      if (leftSideTraffic) {
        list.sort(new Comparator<NodeFlowConnection>() {
          @Override
          public int compare(NodeFlowConnection o1, NodeFlowConnection o2) {
            return Double.compare(o2.toAngle, o1.toAngle);
          }
        });
      }
      else {
        list.sort(new Comparator<NodeFlowConnection>() {
          @Override
          public int compare(NodeFlowConnection o1, NodeFlowConnection o2) {
            return Double.compare(o1.toAngle, o2.toAngle);
          }
        });
      }
      
      // Lanes stack outward from maxWidth; widths 3 and 5 with gap 1 give offsets 10 and 14, and
      // the first count label then starts at 20 - 1 + 4 = 23.
      double offsetSum = maxWidth;
      
      for (NodeFlowConnection nfc : list) {
        nfc.fromOffset = offsetSum;
        offsetSum += nfc.width;
        offsetSum += gap;
      }
      
      offsetSum += -gap + countsGap;
      
      // Only non-empty bands get labels, each stacked one line height further out; the text is the
      // count times scaleFactor, truncated.
      for (NodeFlowConnection nfc : list) {
        if (nfc.value > 0) {
          nfc.fromLabelOffset = offsetSum;
          nfc.fromLabel = Integer.toString((int) (nfc.value * scaleFactor));
          offsetSum += countsFont.getLineMetrics(nfc.fromLabel, frc).getHeight();
        }
        else {
          nfc.fromLabel = null;
        }
      }
    }
    
    // assign angles for in-linkings
    for (NodeFlow.Direction outDir : nf.outLinks) {
      List<NodeFlowConnection> list = new ArrayList<>();
      
      // determine all connections terminating for this out-link
      for (NodeFlowConnection nfc : shapes.values()) {
        if (nfc.connection.toLink == outDir) {
          list.add(nfc);
          nfc.fromAngle = nfc.connection.fromLink.angle;
        }
      }
      
      // Mirrors the in-link pass: sources at exactly the out-link's angle again end up first and
      // take the innermost lane.
      if (leftSideTraffic) {
        for (NodeFlowConnection nfc : list) {
          if (nfc.fromAngle >= outDir.angle) {
            nfc.fromAngle -= 2 * Math.PI;
          }
        }
      }
      else {
        for (NodeFlowConnection nfc : list) {
          if (nfc.fromAngle <= outDir.angle) {
            nfc.fromAngle += 2 * Math.PI;
          }
        }
      }
      
      // sort by angle, direction depending on traffic side
      if (leftSideTraffic) {
        list.sort(new Comparator<NodeFlowConnection>() {
          @Override
          public int compare(NodeFlowConnection o1, NodeFlowConnection o2) {
            return Double.compare(o1.fromAngle, o2.fromAngle);
          }
        });
      }
      else {
        list.sort(new Comparator<NodeFlowConnection>() {
          @Override
          public int compare(NodeFlowConnection o1, NodeFlowConnection o2) {
            return Double.compare(o2.fromAngle, o1.fromAngle);
          }
        });
      }

      double offsetSum = maxWidth;

      for (NodeFlowConnection nfc : list) {
        nfc.toOffset = offsetSum;
        offsetSum += nfc.width;
        offsetSum += gap;
      }
      
      offsetSum += -gap + countsGap;
      
      for (NodeFlowConnection nfc : list) {
        if (nfc.value > 0) {
          nfc.toLabelOffset = offsetSum;
          nfc.toLabel = Integer.toString((int) (nfc.value * scaleFactor));
          offsetSum += countsFont.getLineMetrics(nfc.toLabel, frc).getHeight();
        }
        else {
          nfc.toLabel = null;
        }
      }
    }
  }
  
  /**
   * Builds shapes only for in/out pairs present in the flows map; calcShapes needs the entries
   * calculateDisplay put into shapes.
   */
  private void updateShapes(int cX, int cY, int radius) {
    Map<Link, Map<Link, NodeFlow.Connection>> flows = nf.getFlows();
    
    for (NodeFlow.Direction inDir : nf.inLinks) {
      for (NodeFlow.Direction outDir : nf.outLinks) {
        NodeFlow.Connection c;
        
        Map<Link, NodeFlow.Connection> map = flows.get(inDir.link);
        if (map != null) {
          c = map.get(outDir.link);
          if (c != null) {
            calcShapes(c, cX, cY, radius);
          }
        }
      }
    }
  }
  
  private NodeFlow.Connection getConnection(Link inLink, Link outLink) {
    Map<Link, NodeFlow.Connection> map = nf.flows.get(inLink);
    if (map != null) {
      return map.get(outLink);
    }
    
    return null;
  }
  
  /**
   * The path runs from the rim inward along the in-link to 0.4 radius, bends by a cubic curve with
   * control points at 0.2 radius, and returns outward along the out-link, each straight part
   * shifted to the centre of its lane.
   */
  private void calcShapes(NodeFlow.Connection c, int cX, int cY, int radius) {       
    NodeFlowConnection nfc = shapes.get(c);
    int trafficSide = leftSideTraffic ? -1 : 1;
    
    Path2D.Double path = new Path2D.Double();

    double fromAngle = c.fromLink.angle;
    double toAngle = c.toLink.angle;
    
    double diffAngle = fromAngle - toAngle;

    if (diffAngle < -Math.PI) {
      diffAngle += 2*Math.PI;
    }

    if (diffAngle > Math.PI) {
      diffAngle -= 2*Math.PI;
    }

    if (diffAngle < 0) {
      diffAngle = -diffAngle;
    }

    double inset1 = 0.4;
    double inset2 = 0.2;

    // Equal angles give a U-turn whose two lanes are close, and the larger inset moves the control
    // points toward the ends for a tighter bend.
    if (fromAngle == toAngle) {
      inset2 = 0.3;
    }
    
    double dFromX = radius * Math.cos(fromAngle);
    double dFromY = radius * Math.sin(fromAngle);
    double fromLen = Math.sqrt(dFromX * dFromX + dFromY * dFromY);
    // In-lanes are offset along (dY, -dX) and out-lanes below along (-dY, dX), so the two lie on
    // opposite sides of a link's axis, matching the arrowheads.
    double fromOffsetX = (trafficSide*nfc.fromOffset + trafficSide*nfc.width/2) * dFromY / fromLen;
    double fromOffsetY = (trafficSide*nfc.fromOffset + trafficSide*nfc.width/2) * -dFromX / fromLen;
    double fromX = cX + dFromX + fromOffsetX;
    double fromY = cY + dFromY + fromOffsetY;
    double fromX2 = cX + inset1 * radius * Math.cos(fromAngle) + fromOffsetX;
    double fromY2 = cY + inset1 * radius * Math.sin(fromAngle) + fromOffsetY;
    double fromX3 = cX + inset2 * radius * Math.cos(fromAngle) + fromOffsetX;
    double fromY3 = cY + inset2 * radius * Math.sin(fromAngle) + fromOffsetY;

    double dToX = radius * Math.cos(toAngle);
    double dToY = radius * Math.sin(toAngle);
    double toLen = Math.sqrt(dToX * dToX + dToY * dToY);
    double toOffsetX = (trafficSide*nfc.toOffset + trafficSide*nfc.width/2) * -dToY / toLen;
    double toOffsetY = (trafficSide*nfc.toOffset + trafficSide*nfc.width/2) * dToX / toLen;
    double toX = cX + dToX + toOffsetX;
    double toY = cY + dToY + toOffsetY;
    double toX2 = cX + inset1 * radius * Math.cos(toAngle) + toOffsetX;
    double toY2 = cY + inset1 * radius * Math.sin(toAngle) + toOffsetY;
    double toX3 = cX + inset2 * radius * Math.cos(toAngle) + toOffsetX;
    double toY3 = cY + inset2 * radius * Math.sin(toAngle) + toOffsetY;

    path.moveTo(fromX, fromY);
    path.lineTo(fromX2, fromY2);
    path.curveTo(fromX3, fromY3, toX3, toY3, toX2, toY2);
    path.lineTo(toX, toY);
    BasicStroke stroke = new BasicStroke((float)nfc.width, /*CAP_BUTT*/0, /*JOIN_ROUND*/1);
    // The outline of the stroked path is stored and filled, so paint needs no stroke of its own.
    nfc.paintShape = stroke.createStrokedShape(path);
    
    // Empty bands get no hover shape and cannot be hovered; others get at least 3 pixels so thin
    // bands stay easy to hit.
    if (nfc.value > 0) {
      stroke = new BasicStroke((float)Math.max(3, nfc.width), /*CAP_BUTT*/0, /*JOIN_ROUND*/1);
      nfc.hoverShape = stroke.createStrokedShape(path);
    }
  }
  
  /**
   * Layout state of one connection, filled by calculateDisplay and calcShapes and read by paint
   * and checkHover.
   */
  private static class NodeFlowConnection {
    final NodeFlow.Connection connection;
    int value = 0;
    double width = 0;
    /**
     * Angles possibly shifted by 2π to order lanes; offsets are pixel distances of a lane's inner
     * edge from its link axis.
     */
    double fromAngle = 0;
    double toAngle = 0;
    double fromOffset = 0;
    double toOffset = 0;
    Shape paintShape = null;
    Shape hoverShape = null;
    String fromLabel = null;
    double fromLabelOffset = 0;
    String toLabel = null;
    double toLabelOffset = 0;

    public NodeFlowConnection(NodeFlow.Connection connection) {
      this.connection = connection;
    }
    
    @Override
    public String toString() {
      return connection.toString();
    }
  }

  private class NodeFlowMouseHandler implements MouseMotionListener {

    @Override
    public void mouseDragged(MouseEvent e) {
      checkHover(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
      checkHover(e);
    }
  }
  
  /**
   * Takes the first band in map order whose hover shape contains the mouse, and notifies listeners
   * only on a change so plain movement does not repaint every time.
   */
  private void checkHover(MouseEvent e) {
    NodeFlowConnection hoveredConnection = null;
    
    double x = e.getX();
    double y = e.getY();

    for (NodeFlowConnection nfc : shapes.values()) {
      if (nfc.hoverShape != null && nfc.hoverShape.contains(x, y)) {
        hoveredConnection = nfc;
        break;
      }
    }
    
    if (this.hoveredConnection != hoveredConnection) {
      this.hoveredConnection = hoveredConnection;
      informChangeListeners(new SChartChangeEvent());
    }
  }

}
