/*
 * Shows a utility window with a table of scripts, one row per script with its run button, above an
 * output pane, plus a button that forwards to the supplied editor listener. The rows start from
 * the scripts Scripting holds when the window is built and are then kept in step by a Scripting
 * listener that adds or removes rows. Pressing a run button clears the output and runs that script
 * through the handler on a new thread, handing it the output pane and its scroll pane. If an
 * UncheckedScriptException is thrown, its message is appended in bold red.
 */
package com.welrania.via.extensions.scripting.gui;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.IconButtonEditor;
import com.welrania.utils.swing.tables.IconButtonRenderer;
import com.welrania.via.ViaResource;
import com.welrania.via.extensions.scripting.Script;
import com.welrania.via.extensions.scripting.ScriptHandler;
import com.welrania.via.extensions.scripting.Scripting;
import com.welrania.via.scripting.UncheckedScriptException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ScriptPalette extends JFrame {

	private static final long serialVersionUID = 1L;
	private final CustomTableModel tableModel;
	private final JTable table;
	private final Scripting scripting;
	private final ScriptHandler handler;
	private final JButton btnOpenScriptEditor;
	private final JScrollPane scrollPane;
	private final JTextPane txtrOutput;

	public ScriptPalette(Scripting scripting, ScriptHandler handler, ActionListener openEditorAction) {
		this.scripting = scripting;
		this.handler = handler;

		setTitle("Scripts");
		setType(Type.UTILITY);
		setBounds(new Rectangle(100, 100, 300, 450));

		btnOpenScriptEditor = new JButton("Open Script Editor\u2026");

		JScrollPane scriptsPane = new JScrollPane();

		JSplitPane splitPane = new JSplitPane();
		splitPane.setBorder(null);
		// A weight of 1.0 gives all extra height to the script table, while the output pane keeps
		// its size.
		splitPane.setResizeWeight(1.0);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout
				.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(
								groupLayout.createSequentialGroup().addComponent(btnOpenScriptEditor)
										.addContainerGap(1, Short.MAX_VALUE))
						.addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
								.addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(btnOpenScriptEditor)));

		splitPane.setLeftComponent(scriptsPane);

		// Two columns: the Script itself and the Action run by its button. Both are editable so
		// that clicks reach the cell editors, including the icon button editor that triggers the
		// action.
		tableModel = new CustomTableModel(0, 2).columnClasses(new Class[] { Script.class, Action.class })
				.editableColumns(new boolean[] { true, true });
		table = new JTable(tableModel);
		table.setRowMargin(0);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		table.setShowHorizontalLines(false);
		table.setShowVerticalLines(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setFillsViewportHeight(true);
		scriptsPane.setViewportView(table);

		scrollPane = new JScrollPane();
		splitPane.setRightComponent(scrollPane);

		txtrOutput = new JTextPane();
		txtrOutput.setEditable(false);
		txtrOutput.setText("script output");
		scrollPane.setViewportView(txtrOutput);
		splitPane.setDividerLocation(300);
		getContentPane().setLayout(groupLayout);

		setupComponents(openEditorAction);
	}

	private void setupComponents(ActionListener openEditorAction) {
		SwingUtils.enableOutsideClickDeselection(table);
		// Adds 4 px to the default row height to give the play icon room.
		table.setRowHeight(table.getRowHeight() + 4);
		table.setDefaultEditor(Script.class, new ScriptCellEditor());
		table.setDefaultRenderer(Script.class, new ScriptCellRenderer());
		Icon playIcon = ViaResource.getIcon(Script.class, "images/play.png");
		table.setDefaultEditor(Action.class, new IconButtonEditor(playIcon));
		table.setDefaultRenderer(Action.class, new IconButtonRenderer(playIcon));

		// The button column is fixed at 24 px and cannot be resized, so the script column takes
		// the remaining width.
		table.getColumnModel().getColumn(1).setWidth(24);
		table.getColumnModel().getColumn(1).setPreferredWidth(24);
		table.getColumnModel().getColumn(1).setMaxWidth(24);
		table.getColumnModel().getColumn(1).setResizable(false);
		table.setTableHeader(null);

		btnOpenScriptEditor.addActionListener(openEditorAction);

		// The listener is registered before the existing scripts are read, and afterwards it keeps
		// the rows in step with additions and removals.
		scripting.addListener(new ScriptsListener());

		Collection<Script> scripts = scripting.getAllScripts();

		for (Script script : scripts) {
			addScript(script);
		}
	}

	private void addScript(Script script) {
		tableModel.addRow(new Object[] { script, new RunAction(script) });
	}

	/**
	 * Finds the row by object identity rather than equals and removes only the first match; if the
	 * script is not found, nothing changes.
	 */
	private void removeScript(Script script) {
		int n = table.getRowCount();
		for (int row = 0; row < n; row++) {
			Script s = (Script) tableModel.getValueAt(row, 0);
			if (script == s) {
				tableModel.removeRow(row);
				return;
			}
		}
	}

	/**
	 * Run button action bound to one script; a new instance is created for every row in addScript.
	 */
	private class RunAction extends AbstractAction {
		final Script script;

		public RunAction(Script script) {
			this.script = script;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			txtrOutput.setText("");
			// Runs the script on its own thread named execScript, so the event thread is not held
			// up while the script executes.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						handler.executeScript(script, scrollPane, txtrOutput);
					} catch (UncheckedScriptException e) {
						SimpleAttributeSet errorStyle = new SimpleAttributeSet();
						StyleConstants.setForeground(errorStyle, Color.RED);
						StyleConstants.setBold(errorStyle, true);
						StyledDocument doc = txtrOutput.getStyledDocument();
						try {
							doc.insertString(doc.getLength(), e.getMessage(), errorStyle);
						} catch (BadLocationException e1) {
							// do nothing
						}
					}
				}
			}, "execScript").start();
		}
	}

	private class ScriptsListener implements Scripting.ListChangeListener {

		@Override
		public void listChanged(Scripting.ListChangeEvent event) {
			// An added script is appended as the last row; any other event is treated as a
			// removal.
			if (event.isAdded) {
				addScript(event.script);
			} else {
				removeScript(event.script);
			}
		}
	}
}
