/*
 * Provides a non-modal dialog with a wrapping title, a smaller note line and a read-only output
 * pane, which callers fill through setMainText, setNote and the two getters while a script runs.
 * The window's close button is ignored, so the dialog goes away only when code hides or disposes
 * it. A context menu on the output offers Select All and Copy with the platform's menu shortcut
 * key.
 */
package com.welrania.via.extensions.scripting.gui;

import com.welrania.utils.swing.SwingUtils;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

public class ScriptRunningDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JXLabel lblTitle;
	private final JXLabel lblNote;
	private final JScrollPane scrollPane;
	private final JTextPane scriptOutput;

	public ScriptRunningDialog(Frame parent) {
		super(parent, false);
		// Clicking the window's close button does nothing, so the dialog stays open until the
		// caller closes it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		lblTitle = new JXLabel();
		lblTitle.setLineWrap(true);
		lblTitle.setText("Title");
		
		lblNote = new JXLabel();
		// The note uses the tooltip font so it reads as secondary to the title.
		lblNote.setFont(UIManager.getFont("ToolTip.font"));
		lblNote.setText("Note");
		
		scrollPane = new JScrollPane();
		
		scriptOutput = new JTextPane();
		scriptOutput.setEditable(false);
		scrollPane.setViewportView(scriptOutput);
		
		JPopupMenu contextMenu = new JPopupMenu();
		
		JMenuItem selectAllMenuItem = new JMenuItem("Select All");
		// Ctrl on most platforms and Command on macOS.
		int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		selectAllMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, MENU_MASK));
		selectAllMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scriptOutput.selectAll();
			}
		});
		contextMenu.add(selectAllMenuItem);
		
		JMenuItem copyMenuItem = new JMenuItem("Copy");
		copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, MENU_MASK));
		copyMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scriptOutput.copy();
			}
		});
		contextMenu.add(copyMenuItem);
		SwingUtils.addPopup(scriptOutput, contextMenu);
		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// Both labels are capped at 500 px wide so long titles wrap rather than widen the dialog;
		// the output pane starts at 500 px.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblNote, GroupLayout.DEFAULT_SIZE, 500, 500)
						.addComponent(lblTitle, GroupLayout.DEFAULT_SIZE, 500, 500)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 500, GroupLayout.DEFAULT_SIZE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblNote, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollPane, 100, 300, GroupLayout.DEFAULT_SIZE)
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);
		// The layout is sized with the placeholder texts, so text set later wraps within the
		// existing width.
		pack();
		
		setLocationRelativeTo(parent);
	}
	
	public void setMainText(String text) {
		lblTitle.setText(text);
	}
	
	public void setNote(String note) {
		lblNote.setText(note);
	}
	
	/**
	 * Returns the live pane rather than a copy, so whatever a caller writes into it appears in the
	 * dialog directly.
	 */
	public JTextPane getOutputPane() {
		return scriptOutput;
	}
	
	public JScrollPane getOutputScrollPane() {
		return scrollPane;
	}
}
