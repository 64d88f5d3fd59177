/*
 * Base for the modal metadata dialogs. It sets a fixed title, a default size and the window icons,
 * and it disposes the dialog when it is closed. It holds the empty `DialogTree` and the target
 * `file` that subclasses fill and use. It also shares the group-name constants that subclasses use
 * to key tree nodes. A private listener stores the window geometry under the key passed to the
 * constructor, both when the user closes the window and after it has been disposed.
 */
package com.welrania.via.extensions.metaDataManager;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.ViaResource;
import com.welrania.via.extensions.metaDataManager.treetable.DialogTree;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.io.config.Group;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.WindowConstants;

public abstract class MetaDataManagerDialog extends EscapeDialog
{
  private static final long serialVersionUID = 1L;
  
  public static final String ClassString = "class";
  public static final String LayersString = "Layers";
  public static final String ViewsString = "Views";
  public static final String CurrentStylesString = "Current Styles";
  public static final String SavedStylesString = "Saved Styles";
  
  /**
   * Created empty here; subclasses add the groups and leaves, so it must be filled before any
   * table model built on it is shown.
   */
  final DialogTree<Group> tree;
  
  /**
   * Stays null until a subclass sets it; a subclass can treat null as "ask the user for a file".
   */
  File file;
  
  public MetaDataManagerDialog(String windowKey)
  {
    super();
    setTitle("Meta Data Manager");
    setSize( 450, 400 );
    setModal( true );
    setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
    setIconImages( ViaResource.getWindowIcons() );
    // The same key must be passed to `WindowPosition.loadWindowState` by the subclass so the
    // stored geometry is restored on the next open.
    addWindowListener(new SaveWindowPositionListener(windowKey));
    
    tree = new DialogTree<>();
  }

  private static class SaveWindowPositionListener implements WindowListener
  {
    private final String windowKey;

    /**
     * Listen for window state changes and save the window
     * position and size to the preferences when
     * the window state changes.
     * 
     * @param windowKey key for storing window data.
     */
    public SaveWindowPositionListener(String windowKey)
    {
      this.windowKey = windowKey;
    }
    
    @Override
    public void windowOpened( WindowEvent e )
    {
    }

    @Override
    public void windowClosing( WindowEvent e )
    {
      // The cast holds because this private listener is only ever added to a
      // `MetaDataManagerDialog`, which extends `EscapeDialog`.
      WindowPosition.saveWindowState(windowKey, (EscapeDialog)e.getSource());
    }

    @Override
    public void windowClosed( WindowEvent e )
    {
      // Also saving here covers closes that go through `dispose()` (as after a successful export),
      // which fire `windowClosed` without `windowClosing`.
      WindowPosition.saveWindowState(windowKey, (EscapeDialog)e.getSource());
    }

    @Override
    public void windowIconified( WindowEvent e )
    {
    }

    @Override
    public void windowDeiconified( WindowEvent e )
    {
    }

    @Override
    public void windowActivated( WindowEvent e )
    {
    }

    @Override
    public void windowDeactivated( WindowEvent e )
    {
    }
  }
}
