/*
 * Pairs each LabelPosition with an icon and display text as a shared Option constant. It also
 * converts between positions, their options and their stored string identifiers. The constants are
 * built once during class initialization, so wrap always returns the same instance for a given
 * position. getIdentifier and findOption round-trip through the enum constant name. findOption
 * logs and returns null for input it cannot resolve.
 */
package com.welrania.via.gui.setupdialog.panels.text;

import com.welrania.via.ViaResource;
import com.welrania.via.mapping.option.Option;

import java.util.List;

import javax.swing.Icon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LabelPositionOptions {

  private static final Logger log = LogManager.getLogger(LabelPositionOptions.class);

  /**
   * Each constant loads its icon as it is built during static initialization.
   */
  public static final Option<LabelPosition> TOP_LEFT =
      new Option<>(getIcon("topleft"), "Top Left", LabelPosition.TOP_LEFT);
  public static final Option<LabelPosition> TOP_CENTER =
      new Option<>(getIcon("topcenter"), "Top Center", LabelPosition.TOP_CENTER);
  public static final Option<LabelPosition> TOP_RIGHT =
      new Option<>(getIcon("topright"), "Top Right", LabelPosition.TOP_RIGHT);

  public static final Option<LabelPosition> MIDDLE_LEFT =
      new Option<>(getIcon("middleleft"), "Middle Left", LabelPosition.MIDDLE_LEFT);
  public static final Option<LabelPosition> MIDDLE_CENTER =
      new Option<>(getIcon("middlecenter"), "Middle Center", LabelPosition.MIDDLE_CENTER);
  public static final Option<LabelPosition> MIDDLE_RIGHT =
      new Option<>(getIcon("middleright"), "Middle Right", LabelPosition.MIDDLE_RIGHT);

  public static final Option<LabelPosition> BOTTOM_LEFT =
      new Option<>(getIcon("bottomleft"), "Bottom Left", LabelPosition.BOTTOM_LEFT);
  public static final Option<LabelPosition> BOTTOM_CENTER =
      new Option<>(getIcon("bottomcenter"), "Bottom Center", LabelPosition.BOTTOM_CENTER);
  public static final Option<LabelPosition> BOTTOM_RIGHT =
      new Option<>(getIcon("bottomright"), "Bottom Right", LabelPosition.BOTTOM_RIGHT);

  /**
   * Immutable list in row order, top-left to bottom-right; a chooser that adds items in list
   * order, such as FixedOptionVariant, shows them in this order.
   */
  public static final List<Option<LabelPosition>> ALL_OPTIONS = List.of(TOP_LEFT, TOP_CENTER,
      TOP_RIGHT, MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT);

  /**
   * Gets the icon for the label position from the file {@code images/label_<identifier>.png} next to ViaResource.
   */
  private static Icon getIcon(String identifier) {
    return ViaResource.getIcon("images/label_" + identifier + ".png");
  }

  public static String getIdentifier(Option<LabelPosition> option) {
    // Returns the enum constant name, e.g. "TOP_LEFT", which findOption accepts back.
    return option.get().name();
  }

  public static Option<LabelPosition> findOption(String identifier) {
    try {
      // valueOf is case-sensitive. It throws IllegalArgumentException for an unknown name such as
      // "top_left" and NullPointerException for null. Both are caught and logged below.
      LabelPosition position = LabelPosition.valueOf(identifier);
      return wrap(position);
    } catch (Exception e) {
      log.error(e);
    }
    // Null is returned for any identifier that did not resolve to a position.
    return null;
  }

  public static LabelPosition unwrap(Option<LabelPosition> option) {
    // Returns whatever value the option wraps, whether or not the option is one of the constants
    // here.
    return option.get();
  }

  public static Option<LabelPosition> wrap(LabelPosition position) {
    // Each enum value is mapped to its shared constant; a null position throws
    // NullPointerException at the switch.
    switch (position) {
      case TOP_LEFT:
        return TOP_LEFT;
      case TOP_CENTER:
        return TOP_CENTER;
      case TOP_RIGHT:
        return TOP_RIGHT;
      case MIDDLE_LEFT:
        return MIDDLE_LEFT;
      case MIDDLE_CENTER:
        return MIDDLE_CENTER;
      case MIDDLE_RIGHT:
        return MIDDLE_RIGHT;
      case BOTTOM_LEFT:
        return BOTTOM_LEFT;
      case BOTTOM_CENTER:
        return BOTTOM_CENTER;
      case BOTTOM_RIGHT:
        return BOTTOM_RIGHT;
      default:
        // Reached only by a position value that has no case above.
        throw new IllegalArgumentException("Unknown label position: " + position);
    }
  }

}
