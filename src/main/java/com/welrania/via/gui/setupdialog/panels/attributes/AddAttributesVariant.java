/*
 * Shows a single-selection list of attribute factories beside the settings panel of the factory
 * currently selected. During setup each factory is asked for a panel built against the shared
 * attributes manager. Factories that return null are left out of both the list and the card panel.
 * Cards are added and shown under the factory's name, so a list selection switches the right-hand
 * side to the panel registered under that name. A blank placeholder card shows until something is
 * selected.
 */
package com.welrania.via.gui.setupdialog.panels.attributes;

import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.awt.CardLayout;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;

public class AddAttributesVariant<A extends Attribute> extends VariantPanel {

    /**
     * The source list is scanned once in setupComponents; the list model holds only the factories
     * that supplied a panel.
     */
    private final List<AttributeFactory> factories;
    private final DefaultListModel<AttributeFactory> listModel;
    private final JList<AttributeFactory> attributeFactoriesList;
    private final JPanel factoryCardsPanel;
    private final CardLayout factoryCards;
    private final AttributesManager<A> attributesManager;

    public AddAttributesVariant(List<AttributeFactory> factories, AttributesManager<A> attributesManager) {
        this.factories = factories;
        this.attributesManager = attributesManager;

        JScrollPane scrollPane = new JScrollPane();
        factoryCardsPanel = new JPanel();
        factoryCardsPanel.setOpaque(false);
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(factoryCardsPanel, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(factoryCardsPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                        .addComponent(scrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE))
                    .addContainerGap())
        );

        factoryCards = new CardLayout(0, 0);
        factoryCardsPanel.setLayout(factoryCards);

        listModel = new DefaultListModel<>();
        attributeFactoriesList = new JList<>(listModel);
        scrollPane.setViewportView(attributeFactoriesList);
        setLayout(groupLayout);

        // Runs last because it adds cards to factoryCardsPanel, whose CardLayout is assigned
        // above; components added before that layout was set would not be registered as cards.
        setupComponents();
    }

    private void setupComponents() {
        // empty card shown while no factory is selected
        factoryCardsPanel.add("~~nothing~~", new JLabel(""));
        factoryCards.show(factoryCardsPanel, "~~nothing~~");
        // The lambda gives the renderer each factory's name as the text to display.
        attributeFactoriesList.setCellRenderer(new NameListCellRenderer(item -> ((AttributeFactory)item).getName()));
        attributeFactoriesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        attributeFactoriesList.addListSelectionListener(e -> listSelectionChanged());

        // Factories are listed in the order of the given list.
        for (AttributeFactory factory : factories) {
            // A null panel means the factory is skipped entirely.
            JPanel panel = factory.getSettingsPanel(attributesManager);
            if (panel != null) {
                panel.setOpaque(false);
                String name = factory.getName();
                factoryCardsPanel.add(name, panel);
                listModel.addElement(factory);
            }
        }
    }

    private void listSelectionChanged() {
        AttributeFactory factory = attributeFactoriesList.getSelectedValue();
        // Clearing the selection yields null, and the last shown card then stays visible rather
        // than returning to the placeholder.
        if (factory != null) {
            factoryCards.show(factoryCardsPanel, factory.getName());
        }
    }

    @Override
    public String getTitle() {
        return "Add Attributes\u2026";
    }

}
