package com.welrania.via.overlay.scalebar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.io.config.Group;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The scale bar configured through its settings panel, as the overlays control shows it: a unit
 * typed into the editable unit field and confirmed is the unit the scale bar is drawn with.
 */
class ScalebarSettingsTest {

	@Test
	void typedUnitIsUsed() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ScalebarOverlay scalebar = s.model.getOverlays().stream().filter(o -> o instanceof ScalebarOverlay)
				.map(o -> (ScalebarOverlay) o).findFirst().orElseThrow();
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> unit = TestDialogs.find(scalebar.getSettingsPanel(), JComboBox.class,
					c -> c.isEditable() && "km".equals(c.getItemAt(4)));
			JTextField field = (JTextField) unit.getEditor().getEditorComponent();
			field.setText("furlong");
			field.postActionEvent();
		});

		Group style = new Group("scalebar");
		scalebar.saveStyle(style);
		assertEquals("furlong", style.getParamValue("unit"));
	}
}
