/*
 * Network layer that passes the "NetworkEditor" type name and a true flag to the shared network
 * layer constructor, adding no behaviour of its own.
 */
package com.welrania.via.layers.networkEditor;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.layers.network.NetworkLayerImpl;

public class NetworkEditorLayer 
	extends NetworkLayerImpl
{
	static public final String LAYER_TYPE_NAME = "NetworkEditor";
	
	NetworkEditorLayer( ViaModel model , Scenario scenario ){
		super( model , scenario , LAYER_TYPE_NAME , true ); 
	}
}
