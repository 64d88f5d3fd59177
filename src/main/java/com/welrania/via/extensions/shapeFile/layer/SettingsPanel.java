/*
 * Builds the control strip for one shape file layer. It holds a slider that sets the layer's
 * display scale on a logarithmic curve, a query button that identifies shapes under the mouse, and
 * a gear button that opens the setup dialog. The slider writes straight into
 * displaySettingsData.scale and asks the model to redraw. The query button is registered with the
 * model's registry while the panel is built, so dispose must be called to remove it when the panel
 * is discarded.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.extensions.shapeFile.query.ShapeQuery;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.queries.DefaultQueryMouseHandler;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

/**
 * Panel with the scale slider, the query button and the setup button for a ShapeFileLayer.
 */
class SettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final ShapeFileLayer layer;
	private final QueryMouseButton queryButton;

	public SettingsPanel(ShapeFileLayer layer) {
		this.layer = layer;
		ViaModel model = layer.getModel();

		JButton setupButton = new JIconButton(DefaultViaIcons.GEAR_24);
		setupButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Each click builds and shows a fresh ShapeSetupDialog; no reference to earlier
				// dialogs is kept.
				new ShapeSetupDialog(layer).show();
			}
		});
		JButton btnQuery = new JIconButton(ViaResource.getIcon("images/query_24.png"));
		btnQuery.setToolTipText("Identify shapes by clicking on them");
		btnQuery.setUI(new SmallToolbarButtonUI());
		btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		// ShapeQuery runs inside a DefaultQueryMouseHandler, and QueryMouseButton pairs that
		// handler with btnQuery.
		ShapeQuery queryHandler = new ShapeQuery(model, layer);
		DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler(model, queryHandler);
		queryButton = new QueryMouseButton(qml, btnQuery);
		model.registry().register(queryButton);
				
		// Scale slider, logarithmic mapping between slider position and display scale
		JSlider scaleSlider = new JSlider(0, 100, (int) (5.5*(Math.log(layer.displaySettingsData.scale)/Math.log(2.0) + 10)));
		scaleSlider.setOpaque(false);
		scaleSlider.addChangeListener(e -> {
			int val = ((JSlider) e.getSource()).getValue();
			// This inverts the start position formula: scale = 2^(val/5.5 - 10). Position 55 gives
			// scale 1, 0 gives 2^-10 (about 0.001) and 100 gives about 2^8.18 (about 290). The
			// starting scale must map into 0..100, or the JSlider constructor throws
			// IllegalArgumentException. The start position is truncated to int, so a scale of 1.5
			// opens at 58, and leaving the slider there yields about 1.46.
			layer.displaySettingsData.scale = (float) Math.pow(2.0, val/5.5F - 10);
			model.requestRedraw();
		});
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scaleSlider, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(btnQuery,GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(setupButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
					.addContainerGap()
				)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scaleSlider, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(setupButton)
							.addComponent(btnQuery)
						)
					)
					.addContainerGap()
		));
		setLayout(groupLayout);
	}
	
	/**
	 * Removes the query button that the constructor registered; call it once the panel is no
	 * longer shown.
	 */
	void dispose() {
		layer.getModel().registry().remove(queryButton);
	}
}
