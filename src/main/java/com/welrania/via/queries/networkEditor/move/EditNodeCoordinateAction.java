/*
 * Offers an "Edit node coordinate" entry for a selected node in the network editor and opens
 * EditNodeCoordinateDialog on it. isSupported admits only a NodeQueryObject whose parent is a
 * NetworkEditorQueryHandler and which carries an EditableNode. doAction builds the dialog from
 * that object's network layer and node.
 */
package com.welrania.via.queries.networkEditor.move;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.networkEditor.select.NetworkEditorQueryHandler;
import com.welrania.via.queries.networkEditor.select.NodeQueryObject;

public class EditNodeCoordinateAction implements QueryObjectAction {

  @Override
  public String getActionName() {
    return "Edit node coordinate";
  }

  @Override
  public QueryResult doAction(final QueryObject object) {
    if (object instanceof NodeQueryObject) {
      final NodeQueryObject nodeQueryObject = (NodeQueryObject) object;
      // Get the selected editable Node:
      final EditableNode editableNode = nodeQueryObject.getEditableNode();
      if (editableNode == null) {
        return null;
      }
      final EditNodeCoordinateDialog dialog = new EditNodeCoordinateDialog(nodeQueryObject.getNetworkLayer(), editableNode);
      SwingUtils.centerFrameOnScreen(dialog);
      dialog.pack();
      dialog.setVisible(true);
    }
    return null;
  }

  /**
   * The parent check runs before the node check, so a node queried outside the network editor is
   * rejected even when it is editable.
   */
  public boolean isSupported(final QueryObject object) {
    if (object instanceof NodeQueryObject) {
      final NodeQueryObject nodeQueryObject = (NodeQueryObject) object;
      if (!(nodeQueryObject.getParent() instanceof NetworkEditorQueryHandler)) {
        return false;
      }
      // Check if an EditableNode is associated with this QueryObject.
      if (nodeQueryObject.getEditableNode() != null) {
        return true;
      }
    }
    return false;
  }
}
