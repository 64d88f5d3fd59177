/*
 * Layer action that opens the merge dialog: perform casts the layer to NetworkLayerImpl, builds a
 * MergeDialog with the stored model, centres it on screen and shows it.
 */
package com.welrania.via.layers.network.actions.networkMerge;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerAction;
import com.welrania.via.layers.network.NetworkLayerImpl;

public class NetworkMergeAction implements NetworkLayerAction
{
	private final ViaModel model;

	public NetworkMergeAction( ViaModel model )
	{
		this.model = model;
	}

	@Override
	public String getName()
	{
		return "Merge Network" + "\u2026";
	}

	@Override
	public void perform( NetworkLayer layer )
	{
		MergeDialog dlg = new MergeDialog((NetworkLayerImpl) layer, model);
		SwingUtils.centerFrameOnScreen(dlg);
		dlg.setVisible(true);
	}
}
