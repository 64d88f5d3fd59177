/*
 * Lets the user pick styles and views in a checkbox tree table and writes the ticked ones to an
 * xml file. `collectData` fills the inherited tree: one group per styles-layer type, holding
 * current styles, saved and global styles, plus a views group. Every node starts `UNCHECKED`. The
 * button stops any pending cell edit and calls `saveToFile`, which obtains a target file and uses
 * `treeToConfig` to turn the checked nodes into a `Configuration` that `ConfigurationWriter`
 * writes as UTF-8. The constructor shows the dialog itself.
 */
package com.welrania.via.extensions.metaDataManager;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.extensions.metaDataManager.treetable.DialogTree;
import com.welrania.via.extensions.metaDataManager.treetable.DialogTree.TreeElement;
import com.welrania.via.extensions.metaDataManager.treetable.DialogTree.TreeGroup;
import com.welrania.via.extensions.metaDataManager.treetable.DialogTree.TreeLeaf;
import com.welrania.via.extensions.metaDataManager.treetable.DialogTreeTableModel;
import com.welrania.via.extensions.metaDataManager.treetable.IconsHighlighter;
import com.welrania.via.extensions.metaDataManager.treetable.State;
import com.welrania.via.extensions.metaDataManager.treetable.StateEditor;
import com.welrania.via.extensions.metaDataManager.treetable.StateRenderer;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.io.SaveHelperImpl;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Configuration;
import com.welrania.via.io.config.ConfigurationWriter;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.StylesManager;
import com.welrania.via.styles.GlobalStyles;
import com.welrania.via.tools.views.ViewsTool;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class MetaDataManagerExportDialog extends MetaDataManagerDialog
{
  private static final long serialVersionUID = 1L;
  
  private static final Logger log = LogManager.getLogger(MetaDataManagerExportDialog.class);
  
  public MetaDataManagerExportDialog(final ViaModel model, MetaDataManager manager)
  {
    // This key must match the one used for `loadWindowState` at the end of the constructor.
    super("metadata:export");
    GridBagLayout gridBagLayout = new GridBagLayout();
    setLayout(gridBagLayout);
    
    // fill tree model
    DialogTreeTableModel<Group> treeTableModel = new DialogTreeTableModel<>(tree, new String[] {"Parameter", "Export"}, 
        new Class[] { TreeElement.class, State.class });
    // Runs before the `JXTreeTable` is created, so the table is built over a complete model.
    collectData(tree, treeTableModel, model);
    
    // create model on tree table
    final JXTreeTable treeTable = new JXTreeTable(treeTableModel);
    
    Highlighter highlighter = HighlighterFactory.createSimpleStriping(treeTable.getBackground().darker());
    treeTable.addHighlighter(highlighter);
    treeTable.setRootVisible(false);
    treeTable.setShowGrid(false);
    treeTable.setShowsRootHandles(true);
    treeTable.setColumnControlVisible(false);
    treeTable.addHighlighter( new IconsHighlighter() );
    SwingUtils.hideSelectionCellBorder( treeTable );
    SwingUtils.hideTableGrid( treeTable );
    
    // Column 1 holds `State` values, which are drawn and toggled as checkboxes by these renderer
    // and editor classes.
    treeTable.setDefaultRenderer( State.class, new StateRenderer() );
    treeTable.setDefaultEditor( State.class, new StateEditor() );
    
    treeTable.getTableHeader().setReorderingAllowed( false );
    
    treeTable.getColumnModel().getColumn(0).setPreferredWidth(350);
    treeTable.getColumnModel().getColumn(0).setMinWidth(150);
    // Preferred, minimum and maximum are all 100, so the Export column keeps a fixed width and
    // only column 0 takes up resizing.
    treeTable.getColumnModel().getColumn(1).setPreferredWidth(100);
    treeTable.getColumnModel().getColumn(1).setMinWidth(100);
    treeTable.getColumnModel().getColumn(1).setMaxWidth(100);
    
    Container cPane = getContentPane();
    final JScrollPane treeTablePane = new JScrollPane(treeTable);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    cPane.add(treeTablePane, constraints);
    
    // button row
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.setSize(450,50);
    JButton saveButton = new JButton("Export Selected…");
    saveButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // terminate edit mode if necessary
        if (treeTable.isEditing())
          treeTable.getCellEditor().stopCellEditing();

        // Because `stopCellEditing` has just committed any open edit, `treeToConfig` sees the
        // checkbox the user toggled last.
        saveToFile(model, treeTableModel);
      }
    });
    buttonPanel.add(saveButton);
    constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.weightx = 1.0;
    cPane.add(buttonPanel,constraints);
    
    // `loadWindowState` reports whether stored geometry was applied; the dialog is centered only
    // when nothing was stored.
    if(!WindowPosition.loadWindowState("metadata:export", this)) {
      SwingUtils.centerFrameOnScreen(this);
    }
    // The dialog is modal, so this call blocks and the constructor returns only after the dialog
    // has closed.
    setVisible(true);
  }
  
  /**
   * Layers are grouped by type name. For two styles layers of type "Roads" named A and B, one
   * "Roads" group is built with Current Styles leaves A and B. Saved Styles comes from A's
   * `StylesManager` and A's class' global styles only, because `addFromStyleManager` is true just
   * for the first layer of a type.
   */
  private void collectData(DialogTree tree, DialogTreeTableModel treeTableModel, ViaModel model)
  {
    TreeGroup<Group> layersGroup = tree.addGroup(LayersString, Group.class, null);
    treeTableModel.setValueAt(State.UNCHECKED, layersGroup, 1);
    
    for (Layer layer : model.getLayers())
    {
      if (layer instanceof StylesLayer)
      {
        TreeGroup<Group> layerGroup;
        TreeGroup<Group> currentStylesGroup;
        boolean addFromStyleManager = false;
        // Looks up a group built for an earlier layer with the same type name.
        TreeElement<Group> existing = layersGroup.getElement(layer.getTypeName());
        if (existing != null)
        {
          // restore tree with stored entries
          layerGroup = (TreeGroup<Group>)existing;
          // The cast assumes the group was built by the else branch below, which always adds a
          // Current Styles group.
          currentStylesGroup = (TreeGroup<Group>)layerGroup.getElement(CurrentStylesString);
        }
        else
        {
          // The layer itself is the payload; `treeToConfig` reads it back to write the `class`
          // parameter. For later layers of the same type, the payload stays the first layer.
          layerGroup = layersGroup.addGroup(layer.getTypeName(), Group.class, layer);
          treeTableModel.setValueAt(State.UNCHECKED, layerGroup, 1);
          
          currentStylesGroup = layerGroup.addGroup(CurrentStylesString, Group.class, null);
          treeTableModel.setValueAt(State.UNCHECKED, currentStylesGroup, 1);
          addFromStyleManager = true;
        }
        
        StylesLayer stylesLayer = ((StylesLayer)layer);
        Group group = new Group(layer.getName());
        // Snapshots the layer's present styling into a fresh group, so this leaf holds a copy
        // rather than the live style.
        stylesLayer.saveStyle(group);
        TreeLeaf<Group> leaf = currentStylesGroup.addLeaf(layer.getName(), group);
        treeTableModel.setValueAt(State.UNCHECKED, leaf, 1);
        
        if (addFromStyleManager)
        {
          // get saved styles
          StylesManager stylesManager = ((AbstractLayer) layer).getStylesManager();
          List<Group> styles = stylesManager.getStyles();
          // Saved Styles is created lazily. If a layer type has neither saved nor global styles,
          // its tree group has no Saved Styles child.
          TreeGroup<Group> layerStylesGroup = null;
          if (styles != null && !styles.isEmpty())
          {
            layerStylesGroup = layerGroup.addGroup(SavedStylesString, Group.class, null);
            treeTableModel.setValueAt(State.UNCHECKED, layerStylesGroup, 1);
            for (Group src : stylesManager.getStyles())
            {
              leaf = layerStylesGroup.addLeaf(src.name, src);
              treeTableModel.setValueAt(State.UNCHECKED, leaf, 1);
            }
          }

          // get global styles
          GlobalStyles globalStyles = ((ViaModelImpl) model).getGlobalStyles();
          for (Element e : globalStyles.getGlobalStyles(layer.getClass()).getAllElements())
          {
            Group globalStyle = (Group)e;
            if (layerStylesGroup == null)
            {
              layerStylesGroup = layerGroup.addGroup(SavedStylesString, Group.class, null);
              treeTableModel.setValueAt(State.UNCHECKED, layerStylesGroup, 1);
            }
            leaf = layerStylesGroup.addLeaf(globalStyle.name, globalStyle);
            treeTableModel.setValueAt(State.UNCHECKED, leaf, 1);
          }
        }
      }
    }

    
    // get views
    TreeGroup<Group> viewsGroup = null;
    
    Group savedViews = new Group("views");
    ViewsTool viewsTool = model.registry().find(ViewsTool.class);
    if (viewsTool != null)
    {
      // `ViewsTool.save` writes each view as a child group of `savedViews`; each child becomes a
      // leaf named by its "name" parameter.
      viewsTool.save(new SaveHelperImpl(savedViews,null,null));
      for (Element element : savedViews.getAllElements())
      {
        if (element instanceof Group)
        {
          // The Views group is created only when at least one view group exists, so with no views
          // the root has no Views child.
          if (viewsGroup == null)
          {
            viewsGroup = tree.addGroup(ViewsString, Group.class, null);
            treeTableModel.setValueAt(State.UNCHECKED, viewsGroup, 1);
          }
          Group g = (Group) element;
          TreeLeaf<Group> leaf = viewsGroup.addLeaf(g.getParamValue("name"), g);
          treeTableModel.setValueAt(State.UNCHECKED, leaf, 1);
        }
      }
    }
    treeTableModel.setValueAt(State.UNCHECKED, viewsGroup, 1);
    
    // Called once after all nodes have been added, so the table reflects the filled tree.
    treeTableModel.update();
  }
  
  private void saveToFile(ViaModel model, DialogTreeTableModel treeTableModel)
  {
    // choose the target file if none is known yet
    File f = file;
    if(f==null)
    {
      ViaFileChooser dlg = new ViaFileChooser();
      dlg.addFileFilter( "xml", "Via xml Files, *.xml", new String[] {"xml"});
      dlg.setInitialFileFilter( "xml" );
      // The stored directory is only offered when it still exists on disk; otherwise the chooser
      // uses its default.
      String dir = model.getPreferences().getRecentPath("openSave:metadata");
      if (dir != null && new File(dir).exists())
      {
        dlg.setInitialDirectory( dir );
      }
      f = dlg.saveFile();
    }
    // If no file results from the chooser, nothing is written and the dialog stays open.
    if(f!=null)
    {
      // save
      model.getPreferences().setRecentPath("openSave:metadata", f.getParent() );
      Configuration metaData = treeToConfig(treeTableModel);
      try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)))
      {
        ConfigurationWriter configWriter = new ConfigurationWriter(out);
        configWriter.write( metaData );
      }
      catch( IOException e )
      {
        log.error(e);
        // The dialog stays open after an error, so the user can change the selection or retry.
        JOptionPane.showMessageDialog(this, "Export failed: " + e.getMessage(), "Export", JOptionPane.ERROR_MESSAGE);
        return;
      }
      // The file is remembered and the dialog closes only when writing succeeded.
      this.file = f;
      dispose();
    }
  }
  
  /**
   * Walks the tree under the root. A child node is written only when its parent passes `isChecked`
   * and the child passes too. Layers and Views groups are added whenever their tree groups have
   * elements, even if nothing below them is checked. Styles and views are deep-copied, so the
   * written configuration does not share groups with the live model.
   */
  private Configuration treeToConfig(DialogTreeTableModel treeTableModel)
  {
    Configuration config = new Configuration();
    Group layersGroup = null;
    TreeGroup<Group> layersTreeGroup = (TreeGroup<Group>)tree.getRoot().getElement(LayersString);
    if (layersTreeGroup != null && layersTreeGroup.getElementCount() > 0)
    {
      layersGroup = config.addGroup(LayersString);
      for (TreeElement<Group> e : layersTreeGroup.getElements())
      {
        if (e instanceof TreeGroup)
        {
          TreeGroup<Group> layerTypeTreeGroup = (TreeGroup<Group>)e;
          if (treeTableModel.isChecked(e))
          {
            // the payload of a layer type group is the layer itself
            Layer layer = (Layer)layerTypeTreeGroup.getPayload();
            Group layerTypeGroup = layersGroup.addGroup(layerTypeTreeGroup.getName());
            // Written as a `class` parameter, as `MetaDataManager.exportSelective` does, so both
            // exports carry the layer class next to its styles.
            layerTypeGroup.addParam(ClassString, layer.getClass().getCanonicalName());

            TreeGroup<Group> currentStylesTreeGroup = (TreeGroup<Group>)layerTypeTreeGroup.getElement(CurrentStylesString);
            // Current Styles is added for every checked layer type, even when none of its leaves
            // are checked.
            Group currentStylesGroup = layerTypeGroup.addGroup(CurrentStylesString);
            for (TreeElement<Group> e2 : currentStylesTreeGroup.getElements())
            {
              TreeLeaf<Group> currentStyle = (TreeLeaf<Group>)e2;
              if (treeTableModel.isChecked(currentStyle))
              {
                Group currentStyleGroup = currentStylesGroup.addGroup(currentStyle.getName());
                ConfigUtils.deepCopy(currentStyle.getLeaf(), currentStyleGroup);
              }
            }
            
            TreeGroup<Group> savedStylesTreeGroup = (TreeGroup<Group>)layerTypeTreeGroup.getElement(SavedStylesString);
            // Saved Styles is written only when its own group passes `isChecked`, unlike Current
            // Styles.
            if (treeTableModel.isChecked(savedStylesTreeGroup))
            {
              Group savedStylesGroup = layerTypeGroup.addGroup(SavedStylesString);
              for (TreeElement<Group> e2 : savedStylesTreeGroup.getElements())
              {
                TreeLeaf<Group> savedStyle = (TreeLeaf<Group>)e2;
                if (treeTableModel.isChecked(savedStyle))
                {
                  Group savedStyleGroup = savedStylesGroup.addGroup(savedStyle.getName());
                  ConfigUtils.deepCopy(savedStyle.getLeaf(), savedStyleGroup);
                }
              }
            }
          }
        }
      }
    }

    TreeGroup<Group> viewsTreeGroup = (TreeGroup<Group>)tree.getRoot().getElement(ViewsString);
    if (viewsTreeGroup != null && viewsTreeGroup.getElementCount() > 0)
    {
      Group viewsGroup = config.addGroup(ViewsString);
      for (TreeElement<Group> e : viewsTreeGroup.getElements())
      {
        // Every child of the Views group is a leaf, because `collectData` adds only leaves there.
        TreeLeaf<Group> view = (TreeLeaf<Group>)e;
        if (treeTableModel.isChecked(view))
        {
          Group viewGroup = viewsGroup.addGroup(view.getName());
          ConfigUtils.deepCopy(view.getLeaf(), viewGroup);
        }
      }
    }
    
    return config;
  }
}
