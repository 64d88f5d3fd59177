/*
 * Copies the id of a query object to the system clipboard as text. doAction tests the object
 * against each of the four classes listed by getSupportedObjects in a separate if. On a match it
 * reads the id through that class's getter and puts its string form on the clipboard. It always
 * returns null, so no query result is produced.
 */
package com.welrania.via.queries;

import com.welrania.via.layers.network.NetworkLinkObject;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

public class CopyIdAction implements QueryObjectAction
{
    public String getActionName()
    {
        return "Copy Id";
    }

    public QueryResult doAction(QueryObject object)
    {
        if (object instanceof NetworkLinkObject) {
            // The StringSelection is passed as both the contents and the clipboard owner, so no
            // separate owner object is needed.
            StringSelection stsel = new StringSelection(((NetworkLinkObject) object).getLink().getId().toString());
            java.awt.datatransfer.Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            clpbrd.setContents(stsel, stsel);
        }
        if (object instanceof IdQueryObject) {
            StringSelection stsel = new StringSelection(((IdQueryObject) object).getId().toString());
            java.awt.datatransfer.Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            clpbrd.setContents(stsel, stsel);
        }
		if (object instanceof AgentQueryObject) {
            StringSelection stsel = new StringSelection(((AgentQueryObject) object).getAgent().getId().toString());
            java.awt.datatransfer.Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            clpbrd.setContents(stsel, stsel);
        }
		if (object instanceof VehicleQueryObject) {
            StringSelection stsel = new StringSelection(((VehicleQueryObject) object).getVehicle().getId().toString());
            java.awt.datatransfer.Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            clpbrd.setContents(stsel, stsel);
        }
        return null;
    }

    public boolean isSupported(QueryObject object)
    {
        // Accepts any object; an object of none of the four classes passes through doAction
        // without touching the clipboard.
        return true;
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends QueryObject>[] getSupportedObjects()
    {
        return new Class[]{NetworkLinkObject.class, IdQueryObject.class, AgentQueryObject.class, VehicleQueryObject.class};
    }
}
