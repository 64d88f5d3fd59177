package com.welrania.utils.swing;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * An editable combo box whose list holds the options an option matcher finds for the text typed
 * so far.
 *
 * @param <T> the options
 */
public class FilterComboBox<T> extends JComboBox<T> {
	private static final long serialVersionUID = 1L;

	private Function<String, List<T>> optionMatcher = text -> Collections.emptyList();
	private boolean updating = false;
	private String filterText = "";

	public FilterComboBox() {
		super(new DefaultComboBoxModel<>());
		setEditable(true);
		getEditorComponent().getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	private JTextComponent getEditorComponent() {
		return (JTextComponent) getEditor().getEditorComponent();
	}

	/**
	 * Sets what finds the options for a text, and fills the list with the options for the
	 * current text.
	 */
	public void setOptionMatcher(final Function<String, List<T>> optionMatcher) {
		this.optionMatcher = optionMatcher;
		updateOptions(false);
	}

	/** @return the text typed into the box */
	public String getText() {
		return getEditorComponent().getText();
	}

	/** @return the text the options in the list were found for */
	protected String getFilterText() {
		return this.filterText;
	}

	private void textChanged() {
		if (this.updating) {
			return;
		}
		// the document must not be changed while it notifies its listeners
		SwingUtilities.invokeLater(() -> {
			Object selected = getSelectedItem();
			// choosing an option writes its name into the text: that is no new filter
			if (selected != null && Objects.equals(selected.toString(), getText())) {
				return;
			}
			updateOptions(getEditorComponent().isFocusOwner());
		});
	}

	/**
	 * Adds an option at the end of the list, keeping the text: adding to the list alone would
	 * write the selected option, or none, over it.
	 */
	protected void addOption(final T option) {
		JTextComponent editor = getEditorComponent();
		String text = editor.getText();
		int caret = editor.getCaretPosition();
		this.updating = true;
		try {
			insertItemAt(option, getItemCount());
			editor.setText(text);
			editor.setCaretPosition(Math.min(caret, text.length()));
		} finally {
			this.updating = false;
		}
	}

	/**
	 * Refills the list with the options for the current text, keeping the text.
	 */
	protected void updateOptions(final boolean showPopup) {
		JTextComponent editor = getEditorComponent();
		String text = editor.getText();
		this.filterText = text;
		int caret = editor.getCaretPosition();
		this.updating = true;
		try {
			DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
			for (T option : this.optionMatcher.apply(text)) {
				model.addElement(option);
			}
			model.setSelectedItem(null);
			setModel(model);
			editor.setText(text);
			editor.setCaretPosition(Math.min(caret, text.length()));
		} finally {
			this.updating = false;
		}
		if (showPopup && isShowing()) {
			hidePopup();
			if (getItemCount() > 0) {
				showPopup();
			}
		}
	}
}
