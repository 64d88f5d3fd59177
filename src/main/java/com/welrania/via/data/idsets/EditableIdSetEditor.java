package com.welrania.via.data.idsets;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.gui.WindowPosition;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedHashSet;
import java.util.Set;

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

/**
 * One dialog for creating, editing and viewing id sets; the show methods block until the dialog is
 * hidden and then return how it was closed.
 */
public class EditableIdSetEditor extends EscapeDialog
{
	private static final long serialVersionUID = 1L;

	private static final String TITLE_CREATE = "Create Custom Id Set";
	private static final String TITLE_SHOW = "Id Set";

	public static enum UserAction
	{
		CANCEL,
		OK
	}

	/**
	 * Chooses what handleOk builds from the text fields; READ_ONLY changes nothing.
	 */
	private enum Mode {
		CREATE,		// normal and editable dialog to create a new Id Set
		EDIT,		// normal and editable dialog to edit an existing Id Set
		READ_ONLY	// readonly dialog to show an existing Id Set
	}

	private JTextField txtTitle;
	private JTextPane txtpnIds;
	private IdSet idSet;
	private JButton btnOk;
	private JButton btnCancel;

	private Mode mode = null;
	/**
	 * Starts as CANCEL so closing the window without OK reports cancellation.
	 */
	private UserAction userAction = UserAction.CANCEL;


	/**
	 * Create the dialog.
	 */
	public EditableIdSetEditor()
	{
		setTitle(TITLE_CREATE);
		JLabel lblTitle = new JLabel("Title:");

		txtTitle = new JTextField();
		txtTitle.setColumns(10);

		JLabel lblIds = new JLabel("Add each Id on a new line");

		btnOk = new JButton("Create Id Set");

		btnCancel = new JButton("Cancel");

		JScrollPane scrollPane = new JScrollPane();
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnOk))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblTitle)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtTitle, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
						.addComponent(lblIds))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblTitle)
						.addComponent(txtTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblIds)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel))
					.addContainerGap())
		);

		txtpnIds = new JTextPane();
		scrollPane.setViewportView(txtpnIds);
		getContentPane().setLayout(groupLayout);

		// reset Tab key behavior for text areas to that text areas no longer eat the Tab key
		SwingUtils.resetTabBehavior(txtpnIds);

		// set OK + Cancel buttons
		this.setOkButton(btnOk);
		this.setCancelButton(btnCancel);

		// Packing before the saved position is restored, so that a stored size overrides the
		// packed one.
		pack();

		// restore the saved window position
		WindowPosition.loadWindowState("IdSetEditor", this);

		// pressing Ctrl+Enter or Meta+Enter anywhere in the window means OK
		KeyStroke stroke1 = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		KeyStroke stroke2 = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.META_DOWN_MASK);
		// Clicks the OK button instead of calling handleOk directly, so both paths run the same
		// button handling.
		Action actionListener = new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				btnOk.doClick();
			}
		};
		getRootPane().registerKeyboardAction(actionListener, stroke1, JComponent.WHEN_IN_FOCUSED_WINDOW);
		getRootPane().registerKeyboardAction(actionListener, stroke2, JComponent.WHEN_IN_FOCUSED_WINDOW);

	}

	@Override
	public void handleOk()
	{
		super.handleOk();

		if(mode == Mode.CREATE)
		{
			String name = txtTitle.getText();
			Set<Id> ids = new LinkedHashSet<>();
			// Blank lines are skipped and duplicate ids collapse; line order is kept by the
			// LinkedHashSet.
			for( String id : SwingUtils.getLines(txtpnIds))
			{
				if(!id.isEmpty())
					ids.add( Id.create(id));
			}
			idSet = new EditableIdSet(ids, name);
		}
		if(mode == Mode.EDIT)
		{
			String name = txtTitle.getText();
			Set<Id> ids = new LinkedHashSet<>();
			for( String id : SwingUtils.getLines(txtpnIds))
			{
				if(!id.isEmpty())
					ids.add( Id.create(id));
			}
			// Updates the existing set in place, so holders of the reference see the change; this
			// cast requires showEditDialog to have been given an EditableIdSet.
			idSet.setName(name);
			((EditableIdSet) idSet).setIds(ids);
		}

		userAction = UserAction.OK;
		setVisible( false );
		// Window position is saved only on OK, not on cancel.
		WindowPosition.saveWindowState("IdSetEditor", this );
	}

	@Override
	public void handleCancel()
	{
		super.handleCancel();
		// Cleared so getIdSet returns null after cancel; in edit mode the passed set itself
		// remains unchanged.
		idSet = null;

		userAction = UserAction.CANCEL;
		setVisible( false );
	}

	/**
	 * @return The created/updated IdSet, if the window was not cancelled
	 */
	public IdSet getIdSet()
	{
		return( idSet );
	}

	/**
	 * Shows a dialog to create a new IdSet
	 * @return Tells how the dialog window was closed
	 */
	public UserAction showCreateDialog()
	{
		mode = Mode.CREATE;
		setTitle(TITLE_CREATE);
		// Cleared so a previous dialog's result is not returned.
		idSet = null;
		// reset GUI parameters
		txtTitle.setText("");
		txtpnIds.setText("");
		btnOk.setText("Create Id Set");

		btnCancel.setVisible(true);
		txtpnIds.setEditable(true);
		txtTitle.setEditable(true);

		setVisible( true );
		// Valid only if the dialog is modal; setVisible must block until handleOk or handleCancel
		// runs.
		return( userAction );
	}

	/**
	 * Shows a dialog to display an existing IdSet in the GUI and to edit it
	 * @param idSet The IdSet to display
	 * @return Tells how the dialog window was closed
	 */
	public UserAction showEditDialog(final IdSet idSet)
	{
		mode = Mode.EDIT;
		// Edit mode reuses the create title; only the button text differs.
		setTitle(TITLE_CREATE);
		this.idSet = idSet;

		// reset GUI parameters
		txtTitle.setText(idSet.getName());
		StringBuilder str = new StringBuilder();
		// Ids are written one per line so handleOk can parse them back line by line.
		for( Id id : idSet.getAllIds())
		{
			str.append(id.toString());
			str.append(IOUtils.NATIVE_NEWLINE);
		}
		txtpnIds.setText(str.toString());
		btnOk.setText("Save");

		btnCancel.setVisible(true);
		txtpnIds.setEditable(true);
		txtTitle.setEditable(true);

		setVisible( true );
		return( userAction );
	}

	/**
	 * Shows a read-only dialog to display an existing IdSet in the GUI
	 * @param idSet The IdSet to display
	 * @return Tells how the dialog window was closed
	 */
	public UserAction showReadOnlyDialog(final IdSet idSet)
	{
		mode = Mode.READ_ONLY;
		setTitle(TITLE_SHOW + ": " + idSet.getName());
		this.idSet = idSet;

		// reset GUI parameters
		txtTitle.setText(idSet.getName());
		StringBuilder str = new StringBuilder();
		for( Id id : idSet.getAllIds())
		{
			str.append(id.toString());
			str.append(IOUtils.NATIVE_NEWLINE);
		}
		txtpnIds.setText(str.toString());
		btnOk.setText("Close");

		// With Cancel hidden and nothing editable, Close goes through handleOk, which changes
		// nothing in READ_ONLY mode.
		btnCancel.setVisible(false);
		txtpnIds.setEditable(false);
		txtTitle.setEditable(false);

		setVisible( true );
		return( userAction );
	}

}
