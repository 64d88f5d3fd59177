/*
 * Builds a side panel that shows each layer of a ViaModelImpl as a CollapsiblePanel, together with
 * buttons to add and remove layers and a combo box for presets. reloadLayers rebuilds the list on
 * the event dispatch thread from model.getLayers() whenever layerChanged is called. It reuses
 * panels cached in panelMap and disposes the popup listeners of layers that are gone. Dragging a
 * layer header records a source and a drop target in DecoratedPanel, and releasing calls
 * model.moveLayer with the target's position. Files dropped on the control are handed to
 * AddFilesAsDatasources, and each non-background layer gets an InternalGuiDelegate that drives a
 * busy label and loading panels.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.FileDrop;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.ParentWidthPanel;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.combobox.SeparatorComboBox;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.LayerChangeEvent;
import com.welrania.via.data.LayerChangeListener;
import com.welrania.via.data.presets.Preset;
import com.welrania.via.data.presets.PresetManager;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.loading.LoadingIndicator;
import com.welrania.via.gui.loading.LoadingPanel;
import com.welrania.via.gui.presets.AddPresetDialog;
import com.welrania.via.gui.presets.ManagePresetsDialog;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.StylesManager;
import com.welrania.via.layers.background.BackgroundLayer;
import com.welrania.via.layers.styles.StylesMenu;
import com.welrania.via.utils.FontAwesome;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.LayerUI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXBusyLabel;

public class LayersControl extends JPanel implements ActionListener, LayerChangeListener {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger(LayersControl.class);

    public static final String ACTION_ADD_LAYER = "addLayer";

    /**
     * Holds the layer panels in a vertical BoxLayout, top-down in reverse model order, and also
     * paints the drag outline and the drop marker.
     */
    private final DecoratedPanel content = new DecoratedPanel();

    private final ViaModelImpl model;

    /**
     * Created on the first "Manage Presets…" selection and reused afterwards, so repeated
     * selections bring the same dialog to the front.
     */
    private ManagePresetsDialog managePresets = null;

    /**
     * Lets reloadLayers reuse the existing panel of a layer instead of building a new one, and
     * tells it which layers have dropped out of the model.
     */
    private final HashMap<Layer, CollapsiblePanel> panelMap;
    /**
     * Keyed like panelMap and filled by getPopupButton, which addLayer calls for every layer, so
     * each layer in panelMap also has a listener here to dispose when it is dropped.
     */
    private final HashMap<Layer, PopupListener> popupListenerPerLayer;

    private final static Icon popupIcon = DefaultViaIcons.SHOW_POPUP_12;

    public LayersControl(ViaModelImpl model) {
        this.panelMap = new HashMap<>();
        this.popupListenerPerLayer = new HashMap<>();
        this.model = model;
        super.setBorder(new EmptyBorder(2, 2, 2, 2));
        content.setBorder(new EmptyBorder(4, 0, 0, 0));

        // Placing content at NORTH of a ParentWidthPanel keeps the panels at their preferred
        // height at the top; with horizontal scrolling off, their width follows the viewport.
        JPanel panel = new ParentWidthPanel();
        panel.setLayout(new BorderLayout(0, 0));
        panel.add(content, BorderLayout.NORTH);

        JScrollPane scrollPane = new JScrollPane(panel);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        final SeparatorComboBox presetChooser = new SeparatorComboBox();
        // Paints over the scroll pane after its normal painting, but only when content holds no
        // more than one panel, e.g. nothing or just a background layer.
        LayerUI<JScrollPane> overlay = new LayerUI<JScrollPane>() {
            @Override
            public void paint(Graphics g, JComponent c) {
                super.paint(g, c);
                if (content.getComponentCount() <= 1) {
                    Graphics2D g2 = (Graphics2D)g.create();
                    Font font = new JLabel().getFont();
                    FontMetrics metrics = g2.getFontMetrics(font);
                    // Height without leading is used to stack the two text lines and the icon
                    // upward from 20 pixels above the bottom edge.
                    int height = metrics.getHeight() - metrics.getLeading();
                    
                    Font iconFont = FontAwesome.getFont(24.0f);
                    FontMetrics iconMetrics = g2.getFontMetrics(iconFont);
                    int iconHeight = iconMetrics.getHeight() - iconMetrics.getLeading();
                    
                    SwingUtils.enableFontSmoothing(g2);
                    g2.setFont(font);
                    g2.setColor(UIManager.getColor("Label.disabledForeground"));
                    String message = "Drop files here";
                    int width = g2.getFontMetrics(font).stringWidth(message);
                    // Each line is centred as (componentWidth - textWidth) / 2; a 200-pixel-wide
                    // view and 100-pixel text start at x 50, and the second line's baseline sits
                    // one line height below this one.
                    g2.drawString(message, (c.getWidth() - width)/2, c.getHeight() - 20 - height);
                    message = "to add as data source";
                    width = g2.getFontMetrics(font).stringWidth(message);
                    g2.drawString(message, (c.getWidth() - width)/2, c.getHeight() - 20);                 
                    
                    g2.setFont(iconFont);
                    // The glyph is drawn in the FontAwesome font, centred above the first text
                    // line.
                    String icon = "\uf016";
                    width = g2.getFontMetrics(iconFont).stringWidth(icon);
                    g2.drawString(icon, (c.getWidth() - width)/2, c.getHeight() - 20  - height - iconHeight);
                }
            }
        };
        final JLayer<JScrollPane> layeredPanel = new JLayer<>(scrollPane, overlay);
        
        content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
        // reloadLayers only queues the rebuild with invokeLater, so the panels are filled in after
        // the constructor has returned.
        reloadLayers();
        // The drop target covers the whole control, not only the scroll area.
        new FileDrop(this, new AddFilesAsDatasources(model));
        
        JButton btnAdd = new JIconButton(DefaultViaIcons.PLUS_16);
        btnAdd.setActionCommand(ACTION_ADD_LAYER);
        btnAdd.addActionListener(this);
        btnAdd.setToolTipText("Add new Layer");
        
        final JButton btnOptions = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
        btnOptions.setToolTipText("General options for layers");
        // The menu is rebuilt on every click and its popup is shown just below the gear button.
        btnOptions.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                JMenu menu = new JMenu();
                JMenuItem item = new JMenuItem("Remove All Layers");
                item.addActionListener(removeAllEvent -> LayersControl.this.removeAllLayers());
                menu.add(item);
                item = new JMenuItem("Remove Multiple Layers…");
                item.addActionListener(removeMultipleEvent -> LayersControl.this.removeMultipleLayers());
                menu.add(item);
                menu.getPopupMenu().show(btnOptions, -1, 12);
            }
        });
        // The scroll area fills the top and grows with the control, while the button row and
        // preset chooser stay at their preferred height below it.
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
        	groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addGroup(groupLayout.createSequentialGroup()
        			.addContainerGap()
        			.addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        			.addComponent(btnOptions)
        			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        			.addComponent(presetChooser)
        			.addContainerGap())
        		.addComponent(layeredPanel, GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE)
        );
        groupLayout.setVerticalGroup(
        	groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
        		.addGroup(groupLayout.createSequentialGroup()
        			.addComponent(layeredPanel, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
        			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        			.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
        				.addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addComponent(btnOptions)
        				.addComponent(presetChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        			.addContainerGap())
        );
        setLayout(groupLayout);
        
        setupComponents(presetChooser);
        
    }
    
    /**
     * The listeners below rely on fixed positions: 0 placeholder, 1 separator, 2 save, 3 manage,
     * and once any preset exists, a separator at 4 and presets from 5 onward.
     */
    private void setupComponents(final JComboBox presetChooser) {
        // Fixes the combo width to that of a 16-character string, whatever the preset names are.
        presetChooser.setPrototypeDisplayValue("0123456789ABCDEF");

        presetChooser.addItem("Presets…");
        presetChooser.addItem(new JSeparator());
        presetChooser.addItem("Save Preset…");
        presetChooser.addItem("Manage Presets…");
        
        model.presets().addChangeListener(new PresetManager.PresetChangeListener(){
            @Override
            public void presetsChanged(PresetManager.PresetChangeEvent event) {
                if (event.presetAdded) {
                    int itemCount = presetChooser.getItemCount();
                    // Four items means no preset is listed yet, so a separator is added first and
                    // the new preset lands at index 5.
                    if (itemCount == 4) {
                        presetChooser.addItem(new JSeparator());
                    }
                    presetChooser.addItem(new PresetWrapper(event.preset));
                }
                if (event.presetRemoved) {
                    int n = presetChooser.getItemCount();
                    // skip the fixed entries and the separator
                    for (int i = 5; i < n; ++i) {
                        Object item = presetChooser.getItemAt(i);
                        if (item instanceof PresetWrapper) {
                            PresetWrapper wrapper = (PresetWrapper)item;
                            if (wrapper.preset == event.preset) {
                                presetChooser.removeItemAt(i);
                                // Five items left means the last preset is gone, so the now
                                // trailing separator at index 4 is removed too.
                                if (presetChooser.getItemCount() == 5) {
                                    presetChooser.removeItemAt(4);
                                }
                            }
                        }
                    }
                }
            }

        });
        // Initial filling follows the same layout the add listener keeps.
        List<Preset> presets = model.presets().getPresets();
        if (presets.isEmpty() == false) {
            presetChooser.addItem(new JSeparator());
            for (Preset preset : presets) {
                presetChooser.addItem(new PresetWrapper(preset));
            }
        }

        presetChooser.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                // Indices 0, 1 and 4 are the placeholder and separators and fall through all
                // branches.
                int idx = presetChooser.getSelectedIndex();
                if (idx == 2) { // save preset
                    new AddPresetDialog(model).setVisible(true);
                } else if (idx == 3) {
                    if (managePresets == null) {
                        managePresets = new ManagePresetsDialog(model);
                    }
                    managePresets.setVisible(true);
                    managePresets.toFront();
                } else if (idx > 4) { // skip the separator
                    Object item = presetChooser.getItemAt(idx);
                    if (item instanceof PresetWrapper) {
                        PresetWrapper wrapper = (PresetWrapper)item;
                        model.presets().applyPreset(wrapper.preset);
                    }
                }
                // Resetting to the placeholder keeps "Presets…" shown and lets the same entry be
                // picked again; the nested event this may raise has index 0 and does nothing.
                presetChooser.setSelectedIndex(0);
            }
        });
    }
    
    
    private void removeAllLayers() {
        int i = JOptionPane.showOptionDialog(null, "Do you really want to remove all layers?",
                "Remove All Layers",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                new String[] {"Cancel", "Remove All"}, "Cancel"); //$NON-NLS-1$
        // Option index 1 is "Remove All"; Cancel gives 0 and closing the dialog gives
        // JOptionPane.CLOSED_OPTION, so both keep the layers.
        if (i == 1) {
            model.removeAllLayers();
        }
    }
    
    private void removeMultipleLayers() {
        RemoveMultipleLayersDialog dlg =
                new RemoveMultipleLayersDialog(SwingUtils.getOwningFrame(this), model);
        SwingUtils.centerFrameOnParent(dlg, SwingUtilities.getWindowAncestor(this));
        dlg.setVisible(true);
    }


    /**
     * Builds and caches the panel for one layer, with its settings above a stack of loading
     * panels. A background layer gets a plain label header and no drag or busy handling. Other
     * layers get a checkbox header that sets the layer active. Called from reloadLayers only for
     * layers without a cached panel.
     */
    private CollapsiblePanel addLayer(final Layer layer) {
        JComponent header;
        JComponent settingsPanel = layer.getSettingsPanel();
        if (settingsPanel == null) {
            // Layers without a settings panel still get a body, so the collapsible panel always
            // has content.
            settingsPanel = new JLabel("No Settings available.");
        }
        if (layer instanceof BackgroundLayer) {
            header = new JLabel(layer.getName());
        } else {
            final JCheckBox hdr = new JCheckBox(layer.getName());
            hdr.setSelected(layer.isActive());
            hdr.addActionListener(new DisplayActionListener(layer));
            // Keeps the checkbox text and tick in step with the layer's "name" and "visible"
            // properties when they change elsewhere.
            layer.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("name".equals(evt.getPropertyName())) {
                        hdr.setText((String)evt.getNewValue());
                    }
                    if ("visible".equals(evt.getPropertyName())) {
                        hdr.setSelected((Boolean)evt.getNewValue());
                    }
                }
            });
            header = hdr;
        }
        header.setMinimumSize(new Dimension(50, 10));
        header.setOpaque(false);
        // Filled later by InternalGuiDelegate.addLoadingAction, below the settings panel.
        JPanel loadingPanels = new ParentWidthPanel();
        loadingPanels.setLayout(new BoxLayout(loadingPanels, BoxLayout.Y_AXIS));
        loadingPanels.setOpaque(false);
        JPanel combinedPanel = new ParentWidthPanel();
        combinedPanel.setLayout(new BoxLayout(combinedPanel, BoxLayout.Y_AXIS));
        combinedPanel.add(settingsPanel);
        combinedPanel.add(loadingPanels);
        final CollapsiblePanel cp = new CollapsiblePanel(header, combinedPanel);
        if (layer instanceof BackgroundLayer == false) {
            // One listener handles both press/release and dragging, because it also keeps the
            // header's hover background between enter and exit.
            DragLayerMouseListener ml = new DragLayerMouseListener(content, model, layer, cp);
            cp.getHeader().addMouseListener(ml);
            cp.getHeader().addMouseMotionListener(ml);
            // Stays hidden until the layer reports work through InternalGuiDelegate.incBusyness.
            JXBusyLabel busyLabel = new JXBusyLabel(new Dimension(20, 16));
            busyLabel.setBusy(false);
            busyLabel.setVisible(false);
            cp.addHeaderComponent(busyLabel);
            layer.setGuiDelegate(new InternalGuiDelegate(busyLabel, loadingPanels));
        }
        cp.addHeaderComponent(getPopupButton(layer));
        panelMap.put(layer, cp);
        settingsPanel.setOpaque(false);
        // The gray top line separates stacked layer panels.
        cp.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
        return cp;
    }

    /**
     * Press marks the panel as drag source, drag picks the drop target and release moves the layer
     * there; hovering over a header darkens it while no drag runs.
     */
    private static final class DragLayerMouseListener implements MouseListener, MouseMotionListener {
        private final DecoratedPanel content;
        private final ViaModelImpl model;
        private final Layer layer;
        private final Component dragSource;

        private Color backgroundColor = null;

        /**
         * Static, so one flag is shared by every listener: while any header is dragged, entering
         * or leaving other headers leaves their colours alone.
         */
        private static boolean drag_in_process = false;

        DragLayerMouseListener(DecoratedPanel content, ViaModelImpl model, Layer layer,
                Component dragSource) {
            this.content = content;
            this.model = model;
            this.layer = layer;
            this.dragSource = dragSource;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // A non-null dragSource makes DecoratedPanel outline the dragged panel.
            content.dragSource = dragSource;
            content.repaint();
            drag_in_process = true;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (drag_in_process && backgroundColor != null) {
                e.getComponent().setBackground(backgroundColor);
            }
            drag_in_process = false;
            content.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // The target is read before the drag state is cleared and the panel repainted.
            final Component c = content.dropPanel;
            content.dragSource = null;
            content.dropPanel = null;
            content.repaint();
            // The position is the target's index in content, which lists layers top-down in
            // reverse model order; dropping on the third panel passes 2 to moveLayer.
            if (c != null) {
                // find index
                int index = 0;
                int insIdx = -1;
                for (Component comp : content.getComponents()) {
                    if (comp == c) {
                        insIdx = index;
                        break;
                    }
                    ++index;
                }
                if (insIdx >= 0) {
                    model.moveLayer(layer, insIdx);
                }
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            if (drag_in_process == false) {
                content.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                backgroundColor = e.getComponent().getBackground();
                e.getComponent().setBackground(backgroundColor.darker());
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (drag_in_process == false) {
                content.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                if (backgroundColor != null) {
                    e.getComponent().setBackground(backgroundColor);
                }
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Converts the pointer to content coordinates; a pointer outside every panel leaves
            // the current target unchanged.
            Point p1 = content.getLocationOnScreen();
            Point p2 = e.getLocationOnScreen();
            Point p3 = new Point(p2.x - p1.x, p2.y - p1.y);

            Component c = null;
            c = content.getComponentAt(p3);
            if (c == null) {
                return;
            }
            // Probing half a panel lower switches the target to the next panel once the pointer
            // passes the middle: with a 40-pixel panel at 0–40, a pointer at y 25 probes 45 and
            // hits the next one.
            p3 = new Point(p2.x - p1.x, p2.y - p1.y + (c.getHeight() / 2));
            c = content.getComponentAt(p3);
            Component old = content.dropPanel;
            if (c != content.dropPanel) {
                // Dropping on the source itself or on the panel right after it would not change
                // the order, so no marker is shown.
                if (c == dragSource) {
                    content.dropPanel = null;
                } else if (isSuccessor(c, dragSource)) {
                    content.dropPanel = null;
                } else {
                    content.dropPanel = c;
                }
            }
            // Repaints only when the target actually changed, not on every drag event.
            if (content.dropPanel != old){
                content.repaint();
            }
        }

        /**
         * True only when successor directly follows reference in content; a successor that is
         * first or not found gives false.
         */
        private boolean isSuccessor(Component successor, Component reference) {
            Component prev = null;
            for (Component c : content.getComponents()) {
                if (c == successor) {
                    return prev == reference;
                }
                prev = c;
            }
            return false;
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }
    }

    private JButton getPopupButton(Layer layer) {
        JButton button = new JIconButton(popupIcon);
        button.setBorder(null);
        button.setRolloverEnabled(true);
        button.setToolTipText("Show more options");
        PopupListener listener = new PopupListener(layer, button, model);
        button.addMouseListener(listener);
        // Stored so reloadLayers can dispose the popup when the layer leaves the model.
        this.popupListenerPerLayer.put(layer, listener);

        return button;
    }

    /**
     * Rebuilds content on the event dispatch thread. It walks the model's layers from last to
     * first, so the last model layer is the top panel. It reuses cached panels and creates missing
     * ones, then drops and disposes cache entries whose layer is no longer in the model.
     */
    private void reloadLayers() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                content.removeAll();
                HashMap<Layer, CollapsiblePanel> activePanels = new HashMap<>();
                List<Layer> layers = model.getLayers();
                ListIterator<Layer> lit = layers.listIterator(layers.size());
                while (lit.hasPrevious()) {
                    Layer layer = lit.previous();
                    CollapsiblePanel panel = panelMap.get(layer);
                    if (panel == null) {
                        panel = addLayer(layer);
                    }
                    content.add(panel);
                    activePanels.put(layer, panel);
                }
                // clean up
                Iterator<Map.Entry<Layer, CollapsiblePanel>> it = panelMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Layer, CollapsiblePanel> e = it.next();
                    Layer layer = e.getKey();
                    if (activePanels.containsKey(layer) == false) {
                        popupListenerPerLayer.remove(layer).dispose();
                        it.remove();
                    }
                }
                revalidate();
                repaint();
            }
        });
    }

    /**
     * Builds one layer's popup menu once, at construction time, and shows it when the popup button
     * is pressed.
     */
    private static class PopupListener extends MouseAdapter {

        private final JPopupMenu popup = new JPopupMenu();

        private final StylesMenu stylesMenu;

        PopupListener(final Layer layer, final JComponent component, final ViaModelImpl model) {
            JMenuItem item = null;
            // Rename, remove and zoom are offered only for non-background layers.
            if (layer instanceof BackgroundLayer == false) {
                item = new JMenuItem("Rename…");
                item.addActionListener(e -> {
                    String name = JOptionPane.showInputDialog("Enter new name:",
                    layer.getName());
                    // A null name means the input dialog was cancelled.
                    if (name != null) {
                        layer.setName(name);
                    }
                });
                popup.add(item);
                item = new JMenuItem("Remove…");
                item.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int i = JOptionPane.showOptionDialog(null, "Do you really want to remove this layer?",
                                "Remove " + layer.getName(),
                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                                new String[] {"Cancel", "Remove"}, "Cancel"); //$NON-NLS-1$
                        // Only option 1, "Remove", removes the layer.
                        if (i == 1) {
                            model.removeLayer(layer);
                        }
                    }
                });
                popup.add(item);
                popup.addSeparator();
                item = new JMenuItem(new AbstractAction("Zoom to Layer"){
                    private static final long serialVersionUID = 1L;
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The extent is computed for the current view angle, and the zoom keeps
                        // that angle.
                        float angle = model.getView().getAngle();
                        AbstractLayer.Extent ex = layer.getExtent(angle).placedForView(angle);
                        model.getView().zoomTo(ex.minX, ex.minY, ex.maxX, ex.maxY, angle);
                    }
                });
                popup.add(item);
            }
            if (layer instanceof StylesLayer) {
                // The separator is only needed when the non-background items precede it.
                if (layer instanceof BackgroundLayer == false) {
                    popup.addSeparator();
                }
                item = new JMenuItem("Save Style…");
                item.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        StylesManager stylesManager = ((StylesLayer)layer).getStylesManager();
                        int styles = stylesManager.getStyles().size();
                        // The suggested name counts existing styles, e.g. three styles suggest
                        // "New Style 3".
                        String name = "New Style " + styles;
                        name = JOptionPane.showInputDialog("Enter name:",
                                name);
                        if (name == null) {
                            return;
                        }
                        // Prompts again until the name is non-blank and unused; cancelling any
                        // prompt returns null and ends the loop.
                        while (true) {
                            if (name == null) {
                                return;
                            }
                            if (name.isEmpty() || name.trim().isEmpty()) {
                                name = JOptionPane.showInputDialog("Empty names are not allowed.\nPlease enter another name:",
                                        name);
                            } else if (stylesManager.get(name) != null) {
                                name = JOptionPane.showInputDialog("Name is already in use.\nPlease enter another name:",
                                        name);
                            } else {
                                // Adds a new style group under the chosen name and saves the
                                // layer's current style into it.
                                Group style = ((StylesLayer)layer).getStylesManager().add(name);
                                ((StylesLayer)layer).saveStyle(style);
                                return;
                            }
                        }
                    }
                });
                popup.add(item);
                // Kept in a field so dispose can release it.
                stylesMenu = new StylesMenu((AbstractLayer)layer, model.getGlobalStyles());

                popup.add(stylesMenu);
                item = new JMenuItem("Manage Styles…");
                item.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        Frame owner = SwingUtils.getOwningFrame(component);
                        LayerStylesDialog dlg =
                                new LayerStylesDialog(owner, (AbstractLayer)layer,
                                        model.getGlobalStyles());
                        SwingUtils.centerFrameOnParent(dlg, owner);
                        dlg.setVisible(true);
                    }
                });
                popup.add(item);
                item = new JMenuItem("Set As Default Style…");
                item.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int choice =
                                JExplanationDialog.show(
                                        null,
                                        "Set Default Style",
                                        "Set the current style as default?",
                                        "New layers of this type will use this layer\'s current style by default.",
                                        "Set Default", "Cancel",
                                        null);
                        if (choice == 1) {
                            model.getGlobalStyles().saveCurrentAsDefaultStyle((StylesLayer)layer);
                        }
                    }
                });
                popup.add(item);
            } else {
                stylesMenu = null;
            }
            // Layer-specific actions come last, after a separator; a null or empty array adds
            // nothing.
            Action[] actions = layer.getLayerActions();
            if ((actions != null) && actions.length > 0) {
                popup.addSeparator();
                for (Action a : actions) {
                    popup.add(a);
                }
            }
        }

        /**
         * Called by reloadLayers once the layer has left the model.
         */
        public void dispose() {
            if (stylesMenu != null) {
                stylesMenu.dispose();
            }
            popup.removeAll();
        }


        @Override
        public void mousePressed(MouseEvent e) {
            // The popup opens at the press point on the button rather than on click, so it appears
            // at once.
            popup.show(e.getComponent(), e.getX(), e.getY());
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // A release with a click count of 0 hides the popup, while a plain click leaves it
            // open.
            if (e.getClickCount() == 0) {
                popup.setVisible(false);
            }
        }
    }

    private static class DisplayActionListener implements ActionListener {
        final Layer layer;
        public DisplayActionListener(Layer layer) {
            this.layer = layer;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // The tick sets the layer active; the "visible" property listener in addLayer syncs
            // the other way.
            layer.setActive(((JCheckBox)e.getSource()).isSelected());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (ACTION_ADD_LAYER.equals(cmd)) {
            NewLayerDialog dialog = new NewLayerDialog();
            dialog.show(getRootPane(), model.registry().findAll(LayerFactory.class),
                    model.getDataManager());
            // The dialog's choices are read right after show returns; no chosen factory means
            // nothing is added.
            if (dialog.getChosenLayerFactory() != null) {
                AbstractLayer layer =
                        dialog.getChosenLayerFactory().createLayer(dialog.getChosenOptions());
                if (layer != null) {
                    String name = dialog.getLayerName();
                    // A null or blank name keeps the name the factory gave the layer.
                    if ((name != null) && (name.trim().isEmpty() == false)) {
                        layer.setName(name);
                    }
                    model.addLayer(layer);
                }
            }
            // The dialog is disposed whether or not a layer was created.
            dialog.dispose();
        } else {
            log.warn("unknown action: " + cmd);
        }
    }

    @Override
    public void layerChanged(LayerChangeEvent event) {
        // Every layer change triggers a full rebuild of the list.
        reloadLayers();
    }

    private static final class DecoratedPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        private Component dropPanel = null;
        private Component dragSource = null;

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (dragSource != null) {
                g.setColor(Color.BLACK);
                ((Graphics2D)g).setStroke(new BasicStroke(3));
                g.drawRect(dragSource.getX(), dragSource.getY(), dragSource.getWidth() - 3,
                        dragSource.getHeight() - 3);
            }
            if (dropPanel != null) {
                g.setColor(Color.BLACK);
                // A 5-pixel bar starting 4 pixels above the target marks the insertion point above
                // that panel.
                g.fillRect(0, dropPanel.getY() - 4, getWidth()-3, 5);
            }
        }
    }

    /**
     * Links a layer to its busy label and loading panel stack.
     */
    private static final class InternalGuiDelegate implements Layer.LayerGuiDelegate {

        private final JXBusyLabel busyLabel;
        private final JPanel loadingPanels;
        /**
         * Counts nested busy periods: inc, inc, dec keeps the label spinning, and the second dec
         * hides it.
         */
        private AtomicInteger busyCount = new AtomicInteger(0);

        InternalGuiDelegate(JXBusyLabel busyLabel, JPanel loadingPanels) {
            this.busyLabel = busyLabel;
            this.loadingPanels = loadingPanels;
        }

        public void incBusyness() {
            if (busyCount.incrementAndGet() == 1) {
                busyLabel.setBusy(true);
                busyLabel.setVisible(true);
            }
        }

        public void decBusyness() {
            // Clamping to zero means a surplus dec cannot stop a later inc from reaching 1 and
            // showing the label.
            if (busyCount.decrementAndGet() < 0) {
                busyCount.set(0);
            }
            if (busyCount.get() == 0) {
                busyLabel.setVisible(false);
                busyLabel.setBusy(false);
            }
        }

        /**
         * Each call adds a new loading panel under the settings, and the returned indicator is
         * what updates it.
         */
        public LoadingIndicator addLoadingAction(String name) {
            LoadingPanel panel = new LoadingPanel();
            LoadingIndicator indicator = new LoadingIndicator(panel);
            indicator.setInfo(name);
            loadingPanels.add(panel);
            return indicator;
        }
    }
    
    
    /**
     * The combo box renders items through toString, so presets show by name; removal matches them
     * by identity of the wrapped preset.
     */
    private static class PresetWrapper {
        private final Preset preset;
        
        PresetWrapper(Preset preset) {
            this.preset = preset;
        }
        
        @Override
        public String toString() {
            return preset.getName();
        }
    }
}
