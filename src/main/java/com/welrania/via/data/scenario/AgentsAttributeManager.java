/*
 * Opens the agent-attribute manager dialog for the activities layer as an action. The dialog is
 * built on the first perform, bound to the scenario the data manager holds at that moment, and
 * then reused: later calls call prepare() on it again and either bring it to the front or show it.
 * Its window state is loaded under the key "agents:attributes" when it is created, and saved under
 * the same key when the window is closed.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.AttributeManagerDialog;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.layers.activities.ActivitiesLayer;
import com.welrania.via.layers.activities.actions.ActivitiesLayerAction;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class AgentsAttributeManager implements ActivitiesLayerAction
{
    /**
     * Created lazily and never reset, so every later call reuses this instance together with the
     * scenario it was created for.
     */
    private AttributeManagerDialog dialog = null;
    private final ViaModel model;

    public AgentsAttributeManager(ViaModel model)
    {
        this.model = model;
    }

    @Override
    public String getName()
    {
        return "Manage Agent Attributes…";
    }

    @Override
    public void perform(ActivitiesLayer layer)
    {
        perform();
    }

    private void perform()
    {
        if (dialog == null)
        {
            dialog = new AttributeManagerDialog(null, model, new AgentsAttributeHandler(model.getDataManager().getDataSet(ScenarioDataset.class).getScenario()));
            SwingUtils.centerFrameOnScreen(dialog);
            WindowPosition.loadWindowState("agents:attributes", dialog);
            // windowClosed fires when the dialog is disposed, not merely hidden, so the state is
            // saved only in that case.
            dialog.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosed(WindowEvent e)
                {
                    super.windowClosed(e);

                    WindowPosition.saveWindowState("agents:attributes", dialog);
                }
            });
        }

        // Both branches call prepare() so that the content is refreshed whether the dialog is
        // already open or being shown again.
        if (dialog.isVisible())
        {
            dialog.prepare();
            dialog.toFront();
        }
        else
        {
            dialog.prepare();
            dialog.setVisible(true);
        }
    }
}
