/*
 * Builds the editor's side panel. A query button is registered in the model's registry together
 * with an EditorMouseHandler. Checkboxes set the layer's rail-only and reverse-link flags. Further
 * buttons trigger automatic node and link merging, and undo and redo. Every control acts on the
 * shared EditorLayer rather than holding state of its own. The panel also listens to the layer's
 * action history, so the undo and redo buttons follow whether an undo or redo is possible.
 */
package com.welrania.via.extensions.netEditor.layer;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.extensions.netEditor.EditorExtension;
import com.welrania.via.extensions.netEditor.actions.ActionsState;
import com.welrania.via.extensions.netEditor.actions.ActionsStateListener;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.gui.SmallToolbarButtonUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;

class SettingsPanel extends JPanel implements ActionsStateListener {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as fields because actionsStateChanged enables and disables them after construction.
     */
    private final JButton btnUndo;
    private final JButton btnRedo;

    public SettingsPanel(ViaModel model, EditorLayer layer) {

        JButton queryButton = new JIconButton(ViaResource.getIcon(EditorExtension.class, "images/edit_24.png"));
        queryButton.setUI(new SmallToolbarButtonUI());
        queryButton.setBorder(new EmptyBorder(2, 2, 2, 2));
        // The handler shares this panel's layer, so edits made by dragging go into the same action
        // history that the undo and redo buttons use.
        QueryMouseListener qml = new EditorMouseHandler(model, layer);
        model.registry().register(new QueryMouseButton(qml, queryButton));
                
        JButton btnMergeNodes = new JButton("Auto Merge Nodes");
        btnMergeNodes.addActionListener(new ActionListener() {
      		public void actionPerformed(ActionEvent e) {
      			layer.autoMergeNodes();
      		};
      	});
        
        btnUndo = new JButton("Undo");
        // Both start disabled until the action history reports something to undo or redo.
        btnUndo.setEnabled(false);
        btnUndo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                layer.actions.undo();
            }
        });

        btnRedo = new JButton("Redo");
        btnRedo.setEnabled(false);
        btnRedo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                layer.actions.redo();
            }
        });
        
        JButton btnAutoMergeLinks = new JButton("Auto Merge Links");
        btnAutoMergeLinks.addActionListener(new ActionListener() {
      		public void actionPerformed(ActionEvent e) {
      			layer.autoReplaceLinks();
      		};
      	});
        
        JCheckBox chckbxRailonlyNodes = new JCheckBox("rail-only nodes");
        chckbxRailonlyNodes.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		// EditorMouseHandler reads this flag to choose findRailReplacementLinks over
        		// findReplacementLinks; the redraw shows the change at once.
        		layer.railOnlyNodes = chckbxRailonlyNodes.isSelected();
        		layer.getModel().requestRedraw();
        	};
        });
        
        JCheckBox chckbxInclReverseLinks = new JCheckBox("incl reverse links");
        chckbxInclReverseLinks.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		// No redraw here: the flag is only read when a dragged link is redirected on mouse
        		// release.
        		layer.inclReverseLinks = chckbxInclReverseLinks.isSelected();
        	};
        });

                
        GroupLayout groupLayout = new GroupLayout(this);
        // All controls share one left-aligned column, with the query button and rail-only checkbox
        // on one row and undo and redo on another. The non-resizable parallel group with
        // Short.MAX_VALUE maximums makes both auto-merge buttons as wide as the wider of the two.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(queryButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(chckbxRailonlyNodes))
                        .addComponent(chckbxInclReverseLinks)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(btnUndo)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(btnRedo))
                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(btnAutoMergeLinks, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnMergeNodes, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        // Top to bottom: query button with rail-only checkbox, reverse-link checkbox, the two
        // auto-merge buttons, then undo and redo aligned on a shared baseline.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(queryButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(chckbxRailonlyNodes))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(chckbxInclReverseLinks)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(btnMergeNodes)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(btnAutoMergeLinks)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(btnUndo)
                        .addComponent(btnRedo))
                    .addContainerGap())
        );
        this.setLayout(groupLayout);
        
        // Registered last, after btnUndo and btnRedo are assigned, so a state callback never finds
        // them unset.
        layer.actions.addActionsStateListener(this);
    }

    @Override
    public void actionsStateChanged(ActionsState newState) {
        btnUndo.setEnabled(newState.canUndo());
        btnRedo.setEnabled(newState.canRedo());
    }
}
