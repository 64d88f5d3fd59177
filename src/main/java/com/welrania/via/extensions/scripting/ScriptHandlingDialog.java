/*
 * Asks the user what to do with a script file opened as a dataset: add it to the script list and
 * open the editor, run it, or cancel. The three buttons share one row below the question and the
 * file name in a GroupLayout. The window position is restored and saved under the key
 * 'scripting:handleOpen'. Running passes the absolute path to ScriptHandler, which executes the
 * file on its own thread.
 */
package com.welrania.via.extensions.scripting;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.gui.WindowPosition;

import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class ScriptHandlingDialog extends EscapeDialog {

	public ScriptHandlingDialog(final File scriptFile, final Scripting scripting, final ScriptHandler handler, final ScriptingTool tool) {
		JLabel lblQuestion = new JLabel("How should the following script file be handled?");
		JLabel lblFilename = new JLabel(scriptFile.getName());
		
		JButton btnEditor = new JButton("Open in Script Editor");
		
		JButton btnRun = new JButton("Run Script");
		
		JButton btnCancel = new JButton("Cancel");
		
		setTitle("Open Script");
		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblQuestion)
						.addComponent(lblFilename)
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED, 33, Short.MAX_VALUE)
							.addComponent(btnRun)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnEditor)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblQuestion)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblFilename)
					.addPreferredGap(ComponentPlacement.RELATED, 50, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnEditor)
						.addComponent(btnRun)
						.addComponent(btnCancel))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);
		
		// Cancel has no listener of its own here; it is passed to EscapeDialog as the cancel
		// button.
		super.setCancelButton(btnCancel);
		
		btnEditor.addActionListener(e -> { 
			// createScriptFromFile returns null when the file cannot be read, and that null is
			// not added to the script list.
			Script script = handler.createScriptFromFile(scriptFile);
			if (script != null) {
				scripting.addScript(script);
			}
			WindowPosition.saveWindowState("scripting:handleOpen", this);
			setVisible(false); 
			// The editor action is called with a null event only after the script, if one was
			// read, has been added to the list.
			tool.getOpenEditorAction().actionPerformed(null);
		}); 
		btnRun.addActionListener(e -> { 
			WindowPosition.saveWindowState("scripting:handleOpen", this);
			setVisible(false); 
			// The absolute path is passed because executeScriptFromFile resolves the name with new
			// File, so a relative path would depend on the working directory.
			handler.executeScriptFromFile(scriptFile.getAbsolutePath());
		});
		
		// Packing comes first so centring uses the real size. The saved window state is loaded
		// last, so it can override the centred position.
		pack();
		SwingUtils.centerFrameOnScreen(this);
		WindowPosition.loadWindowState("scripting:handleOpen", this);
		
	}

	@Override
	public void handleCancel() {
		super.handleCancel();
		setVisible(false);
	}


}
