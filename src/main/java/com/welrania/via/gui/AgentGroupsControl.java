/*
 * Lists every IdSet in the model's registry as a collapsible panel with a popup-menu button, and
 * offers a combo box of the registered IdSetFactory entries for creating new sets. The control
 * listens to the registry for both types, and each change event rebuilds either the set list or
 * the chooser from scratch. Creating, dropping, renaming and removing sets all go through the
 * registry, so the view only updates through those events. Text files dropped onto the control are
 * read one id per line into a FileBasedIdSet and registered. While no panels are shown, a layer
 * paints a hint asking for dropped files.
 */
package com.welrania.via.gui;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.utils.swing.FileDrop;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idSets.IdSetFactory;
import com.welrania.via.data.idsets.EditableIdSet;
import com.welrania.via.data.idsets.EditableIdSetEditor;
import com.welrania.via.data.idsets.FileBasedIdSet;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.utils.FontAwesome;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.LayerUI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Shows the registered id sets (agent groups) as a list of collapsible panels
 */
public class AgentGroupsControl extends JPanel implements RegistryListener {
  private static final Logger log = LogManager.getLogger(AgentGroupsControl.class);
  private static final long serialVersionUID = 1L;
  private final ViaModel model;
  private final JPanel content;
  /**
   * Raw combo box holding a String placeholder at index 0 followed by IdSetFactoryWrapper items;
   * the listener tells them apart by type.
   */
  private final JComboBox chooser;
  private static final Icon popupIcon = DefaultViaIcons.SHOW_POPUP_12;

  public AgentGroupsControl(ViaModel model) {
    super(new BorderLayout(0, 0));
    this.model = model;

    super.setBorder(new EmptyBorder(2,2,2,2));

    JPanel topPanel = new JPanel();

    chooser = new JComboBox();
    // The prototype fixes the combo box width from this 25-character string rather than from the
    // longest factory name.
    chooser.setPrototypeDisplayValue("1234567890123456789012345");
    chooser.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Object o = chooser.getSelectedItem();
        chooser.setPopupVisible(false);
        // Only factory entries act; picking the String placeholder does nothing.
        if (o instanceof IdSetFactoryWrapper) {
          chooser.setSelectedIndex(0); // Reset to first element (i.e. the placeholder).
          IdSetFactory f = ((IdSetFactoryWrapper) o).factory;
          // A null result registers nothing; a registered set reaches registryChanged, which
          // rebuilds the list.
          IdSet set = f.createIdSet();
          if (set != null)
            model.registry().register(set);
        }
      }
    });
    topPanel.add(chooser);

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout(0, 0));

    // Holds one CollapsiblePanel per id set, stacked vertically; placing it NORTH in a
    // BorderLayout wrapper keeps the panels at their preferred heights instead of stretching them
    // to the viewport.
    content = new JPanel();
    panel.add(content, BorderLayout.NORTH);

    JScrollPane scrollPane = new JScrollPane(panel);
    scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    // With horizontal scrolling off, the panels are fitted to the viewport width.
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    LayerUI<JScrollPane> overlay = new LayerUI<JScrollPane>() {
      @Override
      public void paint (Graphics g, JComponent c) {
        super.paint (g, c);

        // The hint is painted only while content has zero components.
        if (content.getComponentCount() == 0) {
          Graphics2D g2 = (Graphics2D)g.create();

          // Paint the actual text message
          Font font = new JLabel().getFont();
          FontMetrics metrics = g2.getFontMetrics(font);
          // Line height without leading, used to stack the text and icon upward from the bottom
          // edge. With a component height of 300, a text height of 15 and an icon height of 28,
          // the baselines fall at 280, 265 and 237.
          int height = metrics.getHeight() - metrics.getLeading();
          Font iconFont = FontAwesome.getFont(24);
          FontMetrics iconMetrics = g2.getFontMetrics(iconFont);
          int iconHeight = iconMetrics.getHeight() - iconMetrics.getLeading();
          SwingUtils.enableFontSmoothing(g2);
          g2.setFont(font);
          g2.setColor(UIManager.getColor("Label.disabledForeground"));
          String message = "Drop text files here";
          int width = g2.getFontMetrics(font).stringWidth(message);
          g2.drawString(message, (c.getWidth() - width) / 2, c.getHeight() - 20 - height);
          message = "to add as agent group";
          width = g2.getFontMetrics(font).stringWidth(message);
          g2.drawString(message, (c.getWidth() - width) / 2, c.getHeight() - 20);

          // Paint an icon above the text
          g2.setFont(iconFont);
          String icon = "\uf016";
          width = g2.getFontMetrics(iconFont).stringWidth(icon);
          g2.drawString(icon, (c.getWidth() - width) / 2, c.getHeight() - 20 - height - iconHeight);
        }
      }
    };

    JLayer<JScrollPane> layeredPanel = new JLayer<JScrollPane>(scrollPane, overlay);


    super.add(topPanel, BorderLayout.NORTH);
    super.add(layeredPanel, BorderLayout.CENTER);

    content.setBorder(null);
    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

    // This label is removed at once by idSetsChanged below, which clears content first.
    content.add(new JLabel("please add some IdSets"));

    // The chooser and list are filled from the current registry before the listeners are added, so
    // objects registered earlier still appear.
    idSetFactoriesChanged();
    idSetsChanged();

    model.registry().addRegistryListener(this, IdSetFactory.class);
    model.registry().addRegistryListener(this, IdSet.class);

    new FileDrop(this, new FileDrop.Listener() {
      public void filesDropped(java.io.File[] files) {
        for (File file : files) {
          try (BufferedReader reader = IOUtils.getBufferedReader(file.getAbsolutePath())) {
            Set<Id> ids = new HashSet<Id>();
            String line = null;
            while ((line = reader.readLine()) != null) {
              // Every line, including blank ones, goes through IdCache.get; the HashSet collapses
              // repeated lines into one id.
              ids.add(IdCache.get(line));
            }
            // The set takes the file name as its display name and keeps the absolute path.
            FileBasedIdSet set = new FileBasedIdSet(ids, file.getName(), file.getAbsolutePath());
            model.registry().register(set);
          } catch (IOException ex) {
            // A read failure skips only this file, and none of its ids are registered; the loop
            // goes on with the remaining files.
            log.error("Could not ids from " + file.getAbsolutePath(), ex);
          }
        }
      }
    });
  }

  private JButton getPopupButton(IdSet idSet, JLabel nameField) {
    JButton button = new JIconButton(popupIcon);
    button.setBorder(null);
    button.setRolloverEnabled(true);
    button.setToolTipText("Show more options");
    button.addMouseListener(new PopupListener(idSet, model, nameField));
    return button;
  }

  @Override
  public void registryChanged(RegistryChangeEvent event) {
    // Each changed object triggers a full rebuild, so an event carrying several id sets rebuilds
    // the list once per set.
    for (Object o : event.getChangedObjects()) {
      if (o instanceof IdSet)
        idSetsChanged();
      else if (o instanceof IdSetFactory)
        idSetFactoriesChanged();
    }
  }

  private void idSetsChanged() {
    // A full rebuild creates new CollapsiblePanels, so every panel starts expanded again.
    content.removeAll();
    for (IdSet ids : model.registry().findAll(IdSet.class)) {
      // add the label
      JLabel header = new JLabel(ids.getName());
      JPanel panel = ids.getSettingPanel();
      CollapsiblePanel cp = new CollapsiblePanel(header, panel);
      JButton popupButton = getPopupButton(ids, header);
      cp.addHeaderComponent(popupButton);

      cp.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
      content.add(cp);
    }
    // Lays out the newly added children.
    validate();
  }

  private void idSetFactoriesChanged() {
    chooser.removeAllItems();
    chooser.addItem("Select Source...");
    for (IdSetFactory f : model.registry().findAll(IdSetFactory.class))
      chooser.addItem(new IdSetFactoryWrapper(f));
  }

  /**
   * Its toString gives the combo box the factory's name as the display text.
   */
  private static class IdSetFactoryWrapper {
    final IdSetFactory factory;

    public IdSetFactoryWrapper(IdSetFactory factory) {
      this.factory = factory;
    }

    @Override
    public String toString() {
      return factory.getName();
    }
  }

  /**
   * Builds one popup menu per id set when the listener is created; any mouse press opens it at the
   * press point.
   */
  private static class PopupListener extends MouseAdapter {
    private final JPopupMenu popup = new JPopupMenu();

    public PopupListener(final IdSet set, final ViaModel model, final JLabel nameField) {
      JMenuItem item = new JMenuItem("Rename\u2026");
      item.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // A null answer means the dialog was cancelled; any other text, even empty, becomes the
          // new name of both the label and the set.
          String name = JOptionPane.showInputDialog("Enter new name:", set.getName());
          if (name != null) {
            nameField.setText(name);
            set.setName(name);
          }
        }
      });
      popup.add(item);

      item = new JMenuItem("Remove\u2026");
      item.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          int answer = JOptionPane.showOptionDialog(null, "Do you really want to remove this id set?", "Remove " + set.getName(),
                  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {"Cancel", "Remove"}, "Cancel");
          // The options are {"Cancel", "Remove"}, so index 1 is Remove; closing the dialog returns
          // -1 and keeps the set.
          if (answer == 1)
            model.registry().remove(set);
        }
      });
      popup.add(item);

      popup.addSeparator();

      // The label is fixed when the menu is built, from whether the set is an EditableIdSet.
      item = new JMenuItem(set instanceof EditableIdSet ? "Edit\u2026" : "Show\u2026");
      item.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          EditableIdSetEditor editor = new EditableIdSetEditor();
          if (set instanceof EditableIdSet) {
            editor.showEditDialog(set);
            // The header label is re-read from the set after showEditDialog returns, so it shows
            // any name set while editing.
            nameField.setText(set.getName());
          } else
            editor.showReadOnlyDialog(set);
        }
      });
      popup.add(item);

      item = new JMenuItem("Export\u2026");
      item.addActionListener(e -> {exportIdSet(model, set);});
      popup.add(item);
    }

    private void exportIdSet(ViaModel model, IdSet set) {
      ViaFileChooser dlg = new ViaFileChooser();
      // The "idsetExport" key is shared with the update below, so the next export opens in the
      // last export folder.
      String dir = model.getPreferences().getRecentPath("idsetExport");
      if (dir != null)
        dlg.setInitialDirectory(dir);
      dlg.addFileFilter("txt", "Text file", "txt");
      File f = dlg.saveFile();
      if (f != null) {
        model.getPreferences().setRecentPath("idsetExport", f.getParentFile().getAbsolutePath());
        String filename = f.getAbsolutePath();
        try (BufferedWriter writer = IOUtils.getBufferedWriter(filename)) {
          // Writes one id per line with the platform newline, the same layout the drop handler
          // reads back.
          for (Id id : set.getAllIds()) {
            writer.write(id.toString());
            writer.write(IOUtils.NATIVE_NEWLINE);
          }
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }
      }
    }

    public void mousePressed(MouseEvent e) {
      popup.show(e.getComponent(), e.getX(), e.getY());
    }

    public void mouseReleased(MouseEvent e) {
      // The menu is hidden only on a release that reports zero clicks; ordinary releases leave it
      // open.
      if (e.getClickCount() == 0)
        popup.setVisible(false);
    }
  }
}
