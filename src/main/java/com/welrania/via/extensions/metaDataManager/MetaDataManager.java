package com.welrania.via.extensions.metaDataManager;

import com.welrania.utils.data.IOUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Configuration;
import com.welrania.via.io.config.ConfigurationReader;
import com.welrania.via.io.config.ConfigurationWriter;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.StylesManager;
import com.welrania.via.model.View;
import com.welrania.via.styles.GlobalStyles;
import com.welrania.via.tools.views.ViewsTool;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Manager for meta data (styles, style definitions, views) that can be exported or imported to an xml file. 
 */
public class MetaDataManager
{
  /**
   * Shared by all export and import paths; a failed file write is only logged here, never rethrown
   * to the caller.
   */
  private static final Logger log = LogManager.getLogger(MetaDataManager.class);
  
  /**
   * Key names below must match the dialog's own constants, since files written by either side are
   * read back by importSelective.
   */
  public static final String LAYERS = "Layers";
  public static final String VIEWS = "Views";
  public static final String CURRENT_STYLES = "Current Styles";
  public static final String SAVED_STYLES = "Saved Styles";
  
  private final ViaModel model;
  
  public MetaDataManager(ViaModel model)
  {
    this.model = model;
  }
  
  public void exportSelective(String filename, ExportFilter filter)
  {
    // Layout written: Layers / <layer type> / Saved Styles / <style>, plus an optional Views group
    // with one group per view.
    Configuration metadata = new Configuration();
    Group layersGroup = metadata.addGroup(LAYERS);
    for (Layer layer : model.getLayers())
    {
      if (layer instanceof StylesLayer)
      {
        // Keyed by type name, so two StylesLayers of the same type write into groups with the same
        // name under Layers.
        Group layerTypeGroup = layersGroup.addGroup(layer.getTypeName());
        // The class name is written but never read back by importSelective, which matches layers
        // by type name only.
        layerTypeGroup.addParam("class", layer.getClass().getCanonicalName());
        Group savedStylesGroup = layerTypeGroup.addGroup(SAVED_STYLES);

        // get saved styles
        StylesManager stylesManager = ((AbstractLayer) layer).getStylesManager();
        List<Group> styles = stylesManager.getStyles();
        if (styles != null && !styles.isEmpty())
        {
          for (Group src : stylesManager.getStyles())
          {
            // Local styles are passed with isGlobal false; the filter decides per style, so a null
            // filter fails here on the first style.
            if (filter.exportStyle(layer.getTypeName(), src.name, src, false))
            {
              Group savedStyleGroup = savedStylesGroup.addGroup(src.name);
              ConfigUtils.deepCopy(src, savedStyleGroup);
            }
          }
        }
        // get global styles
        GlobalStyles globalStyles = ((ViaModelImpl) model).getGlobalStyles();
        // Global styles go into the same Saved Styles group as local ones; on import they cannot
        // be told apart and all land in the layer's StylesManager.
        for (Element e : globalStyles.getGlobalStyles(layer.getClass()).getAllElements())
        {
          Group style = (Group)e;
          if (filter.exportStyle(layer.getTypeName(), style.name, style, true))
          {
            Group savedStyleGroup = savedStylesGroup.addGroup(style.name);
            // TODO: maybe it is better not to copy the style group but to reference it
            ConfigUtils.deepCopy(style, savedStyleGroup);
          }
        }
      }
    }
    
    // get views
    ViewsTool viewsTool = model.registry().find(ViewsTool.class);
    // Without a ViewsTool the Views group is left out entirely rather than written empty.
    if (viewsTool != null)
    {
      Group savedViews = metadata.addGroup(VIEWS);
      for (View v : viewsTool.getViews())
      {
        if (filter.exportView(v))
        {
          // Only the view's name, visible rectangle and angle are stored; any other View state
          // does not survive the round trip.
          Group g = savedViews.addGroup(v.name);
          g.addParam("name", v.name);
          g.addParam("x", Double.toString(v.visRect.getX()));
          g.addParam("y", Double.toString(v.visRect.getY()));
          g.addParam("width", Double.toString(v.visRect.getWidth()));
          g.addParam("height", Double.toString(v.visRect.getHeight()));
          g.addParam("angle", Float.toString(v.angle));
        }
      }
    }

    // The file is always written as UTF-8 and overwrites an existing file with the same name.
    try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8)))
    {
      ConfigurationWriter configWriter = new ConfigurationWriter(out);
      configWriter.write( metadata );
    }
    catch( IOException e )
    {
      log.error(e);
    }
  }
  
  /**
   * Export meta data (local style definitions and views) to an xml file given by filename.
   * 
   * @param filename  full filename of the xml file to which meta data should be exported.
   */
  public void exportAll(String filename)
  {
    // Local styles and all views; global styles are excluded.
    exportSelective(filename, new ExportFilter() {
      @Override
      public boolean exportStyle(String layerType, String name, Group style, boolean isGlobal)
      {
        return !isGlobal;
      }
      public boolean exportView(View view)
      {
        return true;
      }
    });
  }
  
  
  /**
   * Export all style definitions (local styles in AbstractLayers) to an xml file given by filename.
   * 
   * @param filename    full filename of the xml file to which local style definitions should be exported. 
   */
  public void exportAllStyles(String filename)
  {
    exportSelective(filename, new ExportFilter() {
      @Override
      public boolean exportStyle(String layerType, String name, Group style, boolean isGlobal)
      {
        return !isGlobal;
      }
      public boolean exportView(View view)
      {
        return false;
      }
    });
  }
  
  /**
   * Only global styles; no views.
   */
  public void exportGlobalStyles(String filename)
  {
    exportSelective(filename, new ExportFilter() {
      @Override
      public boolean exportStyle(String layerType, String name, Group style, boolean isGlobal)
      {
        return isGlobal;
      }
      public boolean exportView(View view)
      {
        return false;
      }
    });
  }
  
  /**
   * Export all views to an xml file given by filename.
   * 
   * @param filename    full filename of the xml file to which meta data should be exported.
   */
  public void exportAllViews(String filename)
  {
    exportSelective(filename, new ExportFilter() {
      @Override
      public boolean exportStyle(String layerType, String name, Group style, boolean isGlobal)
      {
        return false;
      }
      public boolean exportView(View view)
      {
        return true;
      }
    });
  }
  
  /**
   * A file that cannot be read or parsed is logged and skipped, leaving the model unchanged.
   */
  public void importSelective(String filename, ImportFilter filter)
  {
    Configuration config = new Configuration();
    try (InputStream configStream = IOUtils.getBufferedInputStream(filename))
    {
      ConfigurationReader reader = new ConfigurationReader(config);
      reader.parse(configStream);
    }
    catch( IOException | SAXException | ParserConfigurationException e )
    {
      log.warn("Could not load configuration.", e);
      return;
    }
    importSelective(config, filter);
  }
  
  /**
   * Styles for a layer type with no matching StylesLayer in the model are silently dropped.
   */
  private void importSelective(Configuration config, ImportFilter filter)
  {
    Group importedLayers = (Group)config.get(LAYERS);
    if (importedLayers != null)
    {
      // With several layers of one type, the last one in model order wins, and only it receives
      // the imported styles.
      Map<String, AbstractLayer> layerMap = new HashMap<>();

      // first we register all layers for a quick access
      for (Layer layer : model.getLayers())
      {
        if (layer instanceof StylesLayer)
          layerMap.put(layer.getTypeName(), (AbstractLayer) layer);
      }

      // now we add the styles to the layers
      for (Element element : importedLayers.getAllElements())
      {
        if (element instanceof Group)
        {
          Group importedLayer = (Group) element;
          String layerType = importedLayer.name;
          AbstractLayer layer = layerMap.get(layerType);
          if (layer != null)
          {
            StylesManager stylesManager = layer.getStylesManager();
            Group savedStyles = (Group) importedLayer.get(SAVED_STYLES);
            if (savedStyles != null)
            {
              for (Element s : savedStyles.getAllElements())
              {
                // This cast assumes every child of Saved Styles is a group; a plain parameter
                // there would throw ClassCastException.
                Group style = (Group)s;
                if (filter.importStyle(layerType, style.name, style))
                {
                  // The imported group is passed as is rather than copied, so it stays linked to
                  // the parsed configuration.
                  stylesManager.add(style);
                }
              }
            }
          }
        }
      }
    }
    
    // add views
    Group importedViews = (Group)config.get(VIEWS);
    if (importedViews != null)
    {
      // There is no null check here, unlike export, so a file with views and no registered
      // ViewsTool throws NullPointerException.
      ViewsTool viewsTool = model.registry().find(ViewsTool.class);
      for (Element element : importedViews.getAllElements())
      {
        if (element instanceof Group)
        {
          Group importedView = (Group) element;
          // The filter gets the stored name parameter, not the group name, though export writes
          // the two with the same value.
          if (filter.importView(importedView.getParamValue("name"), importedView))
          {
            viewsTool.loadView(importedView);
          }
        }
      }
    }
  }

  /**
   * Import all meta data from a given xml file.
   * 
   * @param filename    full filename of the xml file to import.
   */
  public void importAll(String filename)
  {
    importSelective(filename, new ImportFilter() {
      
      @Override
      public boolean importStyle( String layerType, String name, Group style )
      {
        return true;
      }
      
      @Override
      public boolean importView( String name, Group view )
      {
        return true;
      }
    });
  }

  /**
   * Import local and global style definitions from an xml file.
   * 
   * @param filename    full filename of the xml file to import style definitions from.
   */
  public void importAllStyles(String filename)
  {
    importSelective(filename, new ImportFilter() {
      
      @Override
      public boolean importStyle( String layerType, String name, Group style )
      {
        return true;
      }
      
      @Override
      public boolean importView( String name, Group view )
      {
        return false;
      }
    });
  }
  
  /**
   * Import all views from an xml file.
   * 
   * @param filename    full filename of the xml file to import views from.
   */
  public void importAllViews(String filename)
  {
    importSelective(filename, new ImportFilter() {
      
      @Override
      public boolean importStyle( String layerType, String name, Group style )
      {
        return false;
      }
      
      @Override
      public boolean importView( String name, Group view )
      {
        return true;
      }
    });
  }

  /**
   * Callbacks deciding per item what exportSelective writes; isGlobal tells global styles from
   * layer-local ones.
   */
  public static interface ExportFilter
  {
    boolean exportStyle(String layerType, String name, Group style, boolean isGlobal);
    boolean exportView(com.welrania.via.model.View view);
  }
  
  /**
   * Callbacks deciding per item what importSelective applies to the model.
   */
  public static interface ImportFilter
  {
    boolean importStyle(String layerType, String name, Group style);
    boolean importView(String name, Group view);
  }
}
