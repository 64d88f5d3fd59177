/*
 * A Swing panel drives NetworkQuery's text search. Two toggle buttons act as a switch between link
 * and node search, and a popup menu on the search field turns wildcard support on or off.
 * Submitting the field runs the query. Before each search the panel pushes the current mode and
 * wildcard choice into NetworkQuery, then adds any non-null result to the model's query results.
 */
package com.welrania.via.queries.network;

import com.welrania.utils.swing.JIconToggleButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.queries.QueryResult;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

import org.jdesktop.swingx.JXSearchField;

class NetworkQuerySettingsPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final ViaModel model;
    private final NetworkQuery networkQuery;
    private final JXSearchField textField;
    /**
     * Starts as false to match the initially selected link button and NetworkQuery's own findNodes
     * default.
     */
    private boolean selectNodes = false;
    /**
     * Starts checked, matching NetworkQuery's supportWildcards default; its state is read only
     * when a search runs.
     */
    private final JCheckBoxMenuItem wildcardMenuItem = new JCheckBoxMenuItem("Support Wildcards (*, ?)", true);

    public NetworkQuerySettingsPanel(NetworkQuery linkQuery, ViaModel model) {
        super();
        this.model = model;
        this.networkQuery = linkQuery;

        this.textField = new JXSearchField("Link Id");
        this.textField.setColumns(10);
        // The delay, in milliseconds, that JXSearchField waits in its instant search mode before
        // firing an action.
        this.textField.setInstantSearchDelay(750);

        JPopupMenu menu = new JPopupMenu();
        menu.add(wildcardMenuItem);
        this.textField.setFindPopupMenu(menu);

        final JToggleButton linkSelector = new JIconToggleButton(
                ViaResource.getIcon(NetworkQuerySettingsPanel.class, "images/toggleLinkOff.png"),
                ViaResource.getIcon(NetworkQuerySettingsPanel.class, "images/toggleLinkOn.png"));
        linkSelector.setToolTipText("Find Links");
        linkSelector.setMargin(new Insets(0, 0, 0, 0));
        linkSelector
                .setSelectedIcon(ViaResource.getIcon(NetworkQuerySettingsPanel.class, "images/toggleLinkOn.png"));

        final JToggleButton nodeSelector = new JIconToggleButton(
                ViaResource.getIcon(NetworkQuerySettingsPanel.class, "images/toggleNodeOff.png"),
                ViaResource.getIcon(NetworkQuerySettingsPanel.class, "images/toggleNodeOn.png"));
        nodeSelector.setToolTipText("Find Nodes");
        nodeSelector.setMargin(new Insets(0, 0, 0, 0));

        linkSelector.setSelected(true);
        // Each button's listener forces its own button back on and the other off, so clicking the
        // active button never leaves both unselected. The listener also updates the mode and the
        // field prompt.
        linkSelector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                linkSelector.setSelected(true);
                nodeSelector.setSelected(false);
                selectNodes = false;
                NetworkQuerySettingsPanel.this.networkQuery.setFindNodes(selectNodes);
                textField.setPrompt("Link Id");
            }
        });

        nodeSelector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                linkSelector.setSelected(false);
                nodeSelector.setSelected(true);
                selectNodes = true;
                NetworkQuerySettingsPanel.this.networkQuery.setFindNodes(selectNodes);
                textField.setPrompt("Node Id");
            }
        });

        // Both buttons are fixed at 24 pixels wide, while the search field starts at a preferred
        // width of 100 and grows to fill the remaining space.
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout
                .createSequentialGroup().addContainerGap().addComponent(linkSelector, GroupLayout.PREFERRED_SIZE,
                        24, GroupLayout.PREFERRED_SIZE).addComponent(nodeSelector, GroupLayout.PREFERRED_SIZE,
                                24, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.textField,
                        GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                .addContainerGap()));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout
                .createSequentialGroup()
                .addGroup(
                        groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(this.textField, GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(linkSelector, GroupLayout.PREFERRED_SIZE, -1,
                                        GroupLayout.PREFERRED_SIZE)
                                .addComponent(nodeSelector, GroupLayout.PREFERRED_SIZE, -1,
                                        GroupLayout.PREFERRED_SIZE))
                .addContainerGap()));
        this.setLayout(groupLayout);

        // Sends both flags again before every search, because NetworkQuery keeps them only as
        // fields and the wildcard menu item has no listener of its own. A null result, from no
        // layer or no match, is ignored.
        ActionListener queryAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                NetworkQuerySettingsPanel.this.networkQuery.setFindNodes(selectNodes);
                NetworkQuerySettingsPanel.this.networkQuery.setSupportWildcards(wildcardMenuItem.isSelected());
                QueryResult res = NetworkQuerySettingsPanel.this.networkQuery.doQuery(textField.getText());
                if (res != null) {
                    NetworkQuerySettingsPanel.this.model.queryResults().addQueryResult(res);
                }
            }
        };
        // The field runs this action whenever it reports a search, so no separate search button is
        // needed.
        this.textField.addActionListener(queryAction);
    }
}
