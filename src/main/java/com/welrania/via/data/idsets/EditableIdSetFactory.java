/*
 * Opens the create dialog of EditableIdSetEditor and returns the new id set only when the user
 * confirms with OK; otherwise it returns null.
 */
package com.welrania.via.data.idsets;

import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idSets.IdSetFactory;

public class EditableIdSetFactory implements IdSetFactory
{
	public IdSet createIdSet()
	{
		final EditableIdSetEditor editor = new EditableIdSetEditor();
		if(EditableIdSetEditor.UserAction.OK == editor.showCreateDialog())
		{
			final IdSet idSet = editor.getIdSet();
			return( idSet );
		}
		return null;
	}

	public String getName()
	{
		return( "Editable Id Set");
	}

}
