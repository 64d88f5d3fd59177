/*
 * Offers an "Edit link attributes" entry for a selected link in the network editor and opens
 * EditLinkAttributesDialog on it. isSupported gates the entry: the query object must be a
 * LinkQueryObject, its parent must be a NetworkEditorQueryHandler, and it must carry an
 * EditableLink. doAction then builds the dialog from the object's network layer and that link.
 */
package com.welrania.via.queries.networkEditor.move;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.networkEditor.select.LinkQueryObject;
import com.welrania.via.queries.networkEditor.select.NetworkEditorQueryHandler;

public class EditLinkAttributesAction implements QueryObjectAction {

  @Override
  public String getActionName() {
    return "Edit link attributes";
  }

  @Override
  public QueryResult doAction(final QueryObject object) {
    if (object instanceof LinkQueryObject) {
      final LinkQueryObject linkQueryObject = (LinkQueryObject) object;
      // Get the selected editable Link:
      final EditableLink editableLink = linkQueryObject.getEditableLink();
      if (editableLink == null) {
        return null;
      }
      final EditLinkAttributesDialog dialog = new EditLinkAttributesDialog(linkQueryObject.getNetworkLayer(), editableLink);
      SwingUtils.centerFrameOnScreen(dialog);
      dialog.pack();
      dialog.setVisible(true);
    }
    return null;
  }

  /**
   * The parent check comes first, so a link found outside the network editor is rejected even when
   * it has an EditableLink.
   */
  public boolean isSupported(final QueryObject object) {
    if (object instanceof LinkQueryObject) {
      final LinkQueryObject linkQueryObject = (LinkQueryObject) object;
      if (!(linkQueryObject.getParent() instanceof NetworkEditorQueryHandler)) {
        return false;
      }
      // Check if an EditableLink is associated with this QueryObject.
      if (linkQueryObject.getEditableLink() != null) {
        return true;
      }
    }
    return false;
  }
}
