/*
 * Hooks the counts editor into the application by registering a factory for its layer in the
 * model's registry during initialisation.
 */
package com.welrania.via.extensions.countsEditor;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.countsEditor.layer.CountsEditorLayerFactory;

public class CountsEditorExtension extends ViaExtension {

	@Override
	public void init(ViaModel model) {
		model.registry().register(new CountsEditorLayerFactory(model));
	}
	
}
