/*
 * Adds a "File Utilities" submenu with two items; clicking either passes the model to GUnZipper's
 * gzipFile or gunzipFile. The tool keeps no state of its own, so its display, save, load and reset
 * hooks are all empty.
 */
package com.welrania.via.tools.filetools;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.tools.ViaTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Additional file tools:
 * <ul>
 * <li>compression, decompression</li>
 * </ul>
 */
public class FileTools implements ViaTool {

  /**
   * Built once per instance; getMenuEntries returns this submenu itself as its only entry, so both
   * items appear nested under it.
   */
  private final JMenu menu = new JMenu("File Utilities");

  public FileTools(final ViaModel model) {

    JMenuItem compressFile = new JMenuItem("Compress File…");
    menu.add(compressFile);
    compressFile.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        GUnZipper.gzipFile(model);
      }
    });

    JMenuItem uncompressFile = new JMenuItem("Uncompress File…");
    menu.add(uncompressFile);
    uncompressFile.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        GUnZipper.gunzipFile(model);
      }
    });

  }

  @Override
  public JMenuItem[] getMenuEntries() {
    return new JMenuItem[] { menu };
  }

  @Override
  public JMenu[] getMenus() {
    // Returns null; this tool's items are reached only through the submenu from getMenuEntries.
    return null;
  }

  @Override
  public void beforeDisplay(ViaDrawer drawer) {
  }

  @Override
  public void afterDisplay(ViaDrawer drawer) {
  }

  @Override
  public void save(SaveHelper saveHelper) {
  }

  @Override
  public void load(LoadHelper loadHelper) {
  }

  @Override
  public void reset() {
  }

}
