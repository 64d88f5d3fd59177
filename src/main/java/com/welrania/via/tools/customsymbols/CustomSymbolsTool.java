/*
 * Plugs custom symbols into the application as a tool: it owns the CustomSymbols list, offers one
 * menu entry that opens the editing window, and saves, loads and clears that list when the host
 * calls save, load and reset.
 */
package com.welrania.via.tools.customsymbols;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.tools.ViaTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class CustomSymbolsTool implements ViaTool{

	private final JMenuItem menuEntry;

	private CustomSymbolsDialog dialog = null;

	private CustomSymbols symbols;

	public CustomSymbolsTool(ViaModel model) {
		symbols = new CustomSymbols(model);

		menuEntry = new JMenuItem("Custom Symbols…");
		menuEntry.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The window is built on first use and then reused, so it keeps its state and
				// stays tied to the same symbols list.
				if (dialog == null) {
					dialog = new CustomSymbolsDialog(model, symbols);
				}
				dialog.setVisible(true);
				dialog.toFront();
			}
		});
	}

	@Override
	public JMenuItem[] getMenuEntries() {
		return new JMenuItem[] { menuEntry };
	}

	@Override
	public JMenu[] getMenus() {
		return null;
	}

	public void beforeDisplay(ViaDrawer drawer) {
	}

	public void afterDisplay(ViaDrawer drawer) {
	}

	public void save(SaveHelper saveHelper) {
		// The stream is closed by try-with-resources; an IOException is only printed, so a failed
		// save does not reach the caller.
		try (OutputStream out = saveHelper.getOutputStream()) {
			CustomSymbolsIO.saveCustomSymbols(symbols, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void load(LoadHelper loadHelper) {
		try (InputStream in = loadHelper.getInputStream()) {
			CustomSymbolsIO.loadCustomSymbols(symbols, in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void reset() {
		symbols.clear();
	}

}
