/*
 * Registers an editor layer factory, built from the given model, with the model's registry when
 * the extension is initialised.
 */
package com.welrania.via.extensions.netEditor;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.netEditor.layer.EditorLayerFactory;

public class EditorExtension extends ViaExtension {
	
	public void init(ViaModel model) {
		model.registry().register(new EditorLayerFactory(model));
	}
	
}
