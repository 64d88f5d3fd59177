/*
 * Lets the user name a new Id set and type a filter while previewing matches. Each change to the
 * filter text starts a background thread that walks a fresh iterator from the Id supplier and
 * collects at most 20 matching ids; a shared version counter lets only the latest change reach the
 * example pane. On OK, handleOk runs the same match over every supplied id, stores an
 * AbstractIdSet whose description is the filter text and hides the dialog; Cancel clears the set.
 * Callers call showCreateDialog, check the returned UserAction, then fetch the set with getIdSet.
 */
package com.welrania.via.data.idsets.agentregex;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idsets.AbstractIdSet;
import com.welrania.via.gui.WindowPosition;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A popup dialog to create a new {@link IdSet} by entering a regular expression.
 */
public class RegexIdSetEditor extends EscapeDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Called once per evaluation, so each preview and the final match get their own fresh iterator
	 * over the current ids.
	 */
	private final Supplier<Iterator<Id>> ids;
	private JTextField txtTitle;
	private JTextPane txtExampleIds;
	private IdSet idSet;
	private JButton btnOk;
	private JButton btnCancel;
	
	public enum UserAction {
		CANCEL, OK
	}
	
	/**
	 * Starts as CANCEL and is set to OK only in handleOk; showCreateDialog returns whatever it
	 * holds when setVisible returns.
	 */
	private UserAction userAction = UserAction.CANCEL;
	private JTextField txtRegex;
	/**
	 * Incremented on every filter change; a preview result is shown only if this still equals the
	 * value taken when its thread started.
	 */
	private AtomicLong version = new AtomicLong(0);
	
	/**
	 * Creates a new {@link RegexIdSetEditor}.
	 * 
	 * @param title
	 *            the dialog title
	 * @param ids
	 *            the {@link Supplier} of {@link Id}s
	 */
	RegexIdSetEditor(final String title, final Supplier<Iterator<Id>> ids) {
		setTitle(title);
		
		this.ids = ids;
		
		JLabel lblName = new JLabel("Name:");
		
		this.txtTitle = new JTextField();
		this.txtTitle.setColumns(10);
		
		JLabel lblIds = new JLabel("Examples of matched Ids:");
		
		this.btnOk = new JButton("Create Id Set");
		this.btnCancel = new JButton("Cancel");
		
		JScrollPane scrollPane = new JScrollPane();
		
		JLabel lblFilterExpression = new JLabel("Filter Expression:");
		
		this.txtRegex = new JTextField();
		this.txtRegex.setColumns(10);
		// Every insert or removal in the filter field starts a new preview, so typing three
		// characters starts three threads; the version check discards all but the last.
		this.txtRegex.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				regexChanged();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				regexChanged();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				regexChanged();
			}
		});
		
		JLabel lblHelp = new JLabel("? matches a single character, * matches zero or more characters");
		lblHelp.setFont(UIManager.getFont("ToolTip.font"));
		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(
						groupLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										groupLayout.createParallelGroup(Alignment.LEADING)
												.addComponent(scrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 463,
														Short.MAX_VALUE)
												.addGroup(
														Alignment.TRAILING,
														groupLayout.createSequentialGroup().addComponent(this.btnCancel)
																.addPreferredGap(ComponentPlacement.RELATED)
																.addComponent(this.btnOk))
												.addGroup(
														Alignment.TRAILING,
														groupLayout.createSequentialGroup().addComponent(lblName)
																.addPreferredGap(ComponentPlacement.RELATED)
																.addComponent(this.txtTitle, GroupLayout.DEFAULT_SIZE, 417, Short.MAX_VALUE))
												.addComponent(lblIds)
												.addGroup(
														groupLayout.createSequentialGroup()
																.addComponent(lblFilterExpression)
																.addPreferredGap(ComponentPlacement.RELATED)
																.addGroup(
																		groupLayout
																				.createParallelGroup(Alignment.LEADING)
																				.addComponent(lblHelp)
																				.addComponent(this.txtRegex, GroupLayout.DEFAULT_SIZE, 348,
																						Short.MAX_VALUE)))).addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
				groupLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblName)
										.addComponent(this.txtTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(
								groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblFilterExpression)
										.addComponent(this.txtRegex, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(lblHelp)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(lblIds)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.btnOk).addComponent(this.btnCancel))
						.addContainerGap()));
		
		this.txtExampleIds = new JTextPane();
		this.txtExampleIds.setEditable(false);
		scrollPane.setViewportView(this.txtExampleIds);
		getContentPane().setLayout(groupLayout);
		
		SwingUtils.resetTabBehavior(this.txtExampleIds);
		
		setOkButton(this.btnOk);
		setCancelButton(this.btnCancel);
		
		pack();
		SwingUtils.centerFrameOnScreen(this);
		
		// Runs after pack and centering, so whatever state it restores is not overwritten by them.
		WindowPosition.loadWindowState("RegexIdSetEditor", this);
		
		// Ctrl+Enter and Meta+Enter both click OK while the dialog window has focus, in addition
		// to whatever setOkButton binds.
		KeyStroke stroke1 = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		KeyStroke stroke2 = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.META_DOWN_MASK);
		Action actionListener = new AbstractAction() {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				RegexIdSetEditor.this.btnOk.doClick();
			}
			
		};
		getRootPane().registerKeyboardAction(actionListener, stroke1, JComponent.WHEN_IN_FOCUSED_WINDOW);
		getRootPane().registerKeyboardAction(actionListener, stroke2, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
	}
	
	private void regexChanged() {
		/* Update the text field with the ids found when evaluating the regular expression. */
		final String p = this.txtRegex.getText();
		// Taken on the calling thread before the worker starts, so ver identifies this exact
		// change.
		final long ver = this.version.incrementAndGet();
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder result = new StringBuilder(200);
				int cnt = 0;
				// Wildcard mode when the text has * or ?; otherwise the text is matched as a plain
				// substring, so "12" finds "car_12" and "v120", and an empty filter finds every
				// id.
				if (p.contains("*") || p.contains("?")) {
					// Dots are escaped first so the dots added for * and ? stay unescaped: "car.*"
					// becomes car\..* which, since matches() needs the whole id, accepts "car.7"
					// but not "xcar.7".
					String regex = p.replace(".", "\\.").replace("*", ".*").replace("?", ".");
					Pattern pattern = Pattern.compile(regex);
					Iterator<Id> iter = RegexIdSetEditor.this.ids.get();
					// One matcher is reused through reset instead of creating one per id.
					Matcher m = pattern.matcher("");
					while (iter.hasNext()) {
						String id = iter.next().toString();
						if (m.reset(id).matches()) {
							result.append(id);
							result.append(IOUtils.NATIVE_NEWLINE);
							cnt++;
						}
						// The check runs after each id, so the loop ends as soon as the 20th match
						// is appended.
						if (cnt >= 20) {
							break;
						}
					}
				} else {
					Iterator<Id> iter = RegexIdSetEditor.this.ids.get();
					while (iter.hasNext()) {
						String id = iter.next().toString();
						if (id.contains(p)) {
							result.append(id);
							result.append(IOUtils.NATIVE_NEWLINE);
							cnt++;
						}
						if (cnt >= 20) {
							break;
						}
					}
				}
				final String exampleIds = result.toString();
				// only show the result if no newer update has been started in the meantime
				SwingUtilities.invokeLater(() -> {
					if (RegexIdSetEditor.this.version.longValue() == ver) {
						RegexIdSetEditor.this.txtExampleIds.setText(exampleIds);
						RegexIdSetEditor.this.txtExampleIds.setCaretPosition(0);
					}
				});
			}
		}, "regexUpdater").start();
	}
	
	@Override
	public void handleOk() {
		super.handleOk();
		String name = this.txtTitle.getText();
		// Unlike the preview, this collects every match with no limit, in the supplier's iteration
		// order, with duplicates collapsed by the set.
		Set<Id> ids = new LinkedHashSet<Id>();
		final String p = this.txtRegex.getText();
		if (p.contains("*") || p.contains("?")) {
			String regex = p.replace(".", "\\.").replace("*", ".*").replace("?", ".");
			Pattern pattern = Pattern.compile(regex);
			Iterator<Id> iter = this.ids.get();
			Matcher m = pattern.matcher("");
			while (iter.hasNext()) {
				Id id = iter.next();
				if (m.reset(id.toString()).matches()) {
					ids.add(id);
				}
			}
		} else {
			Iterator<Id> iter = this.ids.get();
			while (iter.hasNext()) {
				Id id = iter.next();
				if (id.toString().contains(p)) {
					ids.add(id);
				}
			}
		}
		// The description returns the raw filter text, not the translated regex.
		this.idSet = new AbstractIdSet(ids, name) {
			@Override
			public String getDescription() {
				return p;
			}
		};
		this.userAction = UserAction.OK;
		setVisible(false);
		// Window state is saved only on OK; cancelling leaves the stored state unchanged.
		WindowPosition.saveWindowState("RegexIdSetEditor", this);
	}
	
	@Override
	public void handleCancel() {
		super.handleCancel();
		// Clearing the set makes getIdSet return null after a cancel.
		this.idSet = null;
		this.userAction = UserAction.CANCEL;
		setVisible(false);
	}
	
	/**
	 * Returns the new idSet.
	 * 
	 * @return the new {@link IdSet}
	 */
	public IdSet getIdSet() {
		return this.idSet;
	}
	
	/**
	 * Shows a dialog for creating a new {@link IdSet}
	 * 
	 * @return what the {@link UserAction} was when the dialog was closed.
	 */
	UserAction showCreateDialog() {
		// Name, examples and set are reset before showing, while the filter field keeps its
		// previous text.
		this.idSet = null;
		this.txtTitle.setText("");
		this.txtExampleIds.setText("");
		this.btnOk.setText("Create Id Set");
		this.btnCancel.setVisible(true);
		this.txtExampleIds.setEditable(true);
		this.txtTitle.setEditable(true);
		setVisible(true);
		// Read after setVisible returns, so it reflects the handler that hid the dialog.
		return this.userAction;
	}
}
