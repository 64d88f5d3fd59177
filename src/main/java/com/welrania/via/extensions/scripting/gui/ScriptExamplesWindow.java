/*
 * Shows a non-modal dialog that lists script examples in a tree for each of two languages and
 * displays the selected example's source in a read-only, syntax-highlighted area. Each language
 * has its own CardLayout card, which holds a split pane with the tree above and the code below,
 * and the combo box switches between the cards. Examples come from the ScriptExampleProvider
 * objects that the model registry returns. They are grouped by each example's category path and
 * then copied into Swing tree nodes, together with a map from each leaf to its example that the
 * selection listener reads. The language passed to the constructor is loaded at once, and the
 * other is loaded the first time the combo box selects it.
 */
package com.welrania.via.extensions.scripting.gui;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.scripting.ScriptExample;
import com.welrania.via.scripting.ScriptExampleProvider;
import com.welrania.via.scripting.ScriptingLanguage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;

public class ScriptExamplesWindow extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Card keys used when adding the split panes to cardsPanel and when showing them from the
	 * combo box listener.
	 */
	private final static String JAVASCRIPT = "JS";
	private final static String PYTHON = "PY";
	private final static String GRAPHICAL = "GR";

	/**
	 * Hidden root of the JavaScript tree (the root is set invisible in loadExamples), so its
	 * children appear as the top level.
	 */
	private DefaultMutableTreeNode jsTreeTop = new DefaultMutableTreeNode("Examples");
	private JTree jsTree;
	private RSyntaxTextArea jsCodeExample;

	/**
	 * Maps each example leaf of the JavaScript tree to its example; category nodes and the
	 * placeholder node are never put here, so looking them up yields null.
	 */
	private Map<DefaultMutableTreeNode, ScriptExample> jsExamplesMap = new HashMap<>();

	/**
	 * Set by loadExamples so the combo box listener loads this tree only once; loading again would
	 * append duplicate nodes and register a second selection listener.
	 */
	private boolean jsLoaded = false;

	private DefaultMutableTreeNode pyTreeTop = new DefaultMutableTreeNode("Examples");
	private JTree pyTree;
	private RSyntaxTextArea pyCodeExample;

	private Map<DefaultMutableTreeNode, ScriptExample> pyExamplesMap = new HashMap<>();

	private boolean pyLoaded = false;
	private CardLayout cards;
	private JPanel cardsPanel;
	private JComboBox languageChooser;

	public ScriptExamplesWindow(JFrame owner, ViaModel model, ScriptingLanguage language) {
		super(owner);

		setModal(false);
		setTitle("Script Examples");
		setType(Type.UTILITY);

		languageChooser = new JComboBox();
		languageChooser.setModel(new DefaultComboBoxModel(new String[] { "JavaScript", "Jython" }));

		cards = new CardLayout(0, 0);
		cardsPanel = new JPanel();
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// The combo box spans the top and the card panel fills the rest; both take 438 px as their
		// preferred width and can grow without limit.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup()
						.addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
								.addComponent(cardsPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438,
										Short.MAX_VALUE)
								.addComponent(languageChooser, Alignment.LEADING, 0, 438, Short.MAX_VALUE))
						.addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup().addContainerGap()
				.addComponent(languageChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(cardsPanel, GroupLayout.DEFAULT_SIZE, 550, Short.MAX_VALUE).addContainerGap()));
		cardsPanel.setLayout(cards);

		JSplitPane jsPane = new JSplitPane();
		cardsPanel.add(jsPane, JAVASCRIPT);
		jsPane.setBorder(null);
		jsPane.setContinuousLayout(true);
		// With a vertical split the left component is the top one, and a weight of 0.6 gives the
		// tree 60% of any extra height.
		jsPane.setResizeWeight(0.6);
		jsPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

		JPanel jsListPanel = new JPanel();
		jsPane.setLeftComponent(jsListPanel);

		JScrollPane jsListPane = new JScrollPane();

		jsTree = new JTree(jsTreeTop);

		jsListPane.setViewportView(jsTree);
		GroupLayout gl_jsListPanel = new GroupLayout(jsListPanel);
		gl_jsListPanel.setHorizontalGroup(gl_jsListPanel.createParallelGroup(Alignment.LEADING)
				.addComponent(jsListPane, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE));
		gl_jsListPanel.setVerticalGroup(gl_jsListPanel.createParallelGroup(Alignment.LEADING).addComponent(jsListPane,
				Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE));
		jsListPanel.setLayout(gl_jsListPanel);

		JScrollPane jsCodePane = new JScrollPane();
		jsCodePane.setPreferredSize(new Dimension(200, 200));
		jsPane.setRightComponent(jsCodePane);

		jsCodeExample = new RSyntaxTextArea();
		jsCodePane.setViewportView(jsCodeExample);

		JSplitPane pyPane = new JSplitPane();
		cardsPanel.add(pyPane, PYTHON);
		pyPane.setBorder(null);
		pyPane.setContinuousLayout(true);
		pyPane.setResizeWeight(0.6);
		pyPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

		JPanel pyListPanel = new JPanel();
		pyPane.setLeftComponent(pyListPanel);

		JScrollPane pyListPane = new JScrollPane();

		pyTree = new JTree(pyTreeTop);

		pyListPane.setViewportView(pyTree);
		GroupLayout gl_pyListPanel = new GroupLayout(pyListPanel);
		gl_pyListPanel.setHorizontalGroup(gl_pyListPanel.createParallelGroup(Alignment.LEADING)
				.addComponent(pyListPane, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE));
		gl_pyListPanel.setVerticalGroup(gl_pyListPanel.createParallelGroup(Alignment.LEADING).addComponent(pyListPane,
				Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE));
		pyListPanel.setLayout(gl_pyListPanel);

		JScrollPane pyCodePane = new JScrollPane();
		pyCodePane.setPreferredSize(new Dimension(200, 200));
		pyPane.setRightComponent(pyCodePane);

		pyCodeExample = new RSyntaxTextArea();
		pyCodePane.setViewportView(pyCodeExample);
		getContentPane().setLayout(groupLayout);

		// setupComponents must run after the text areas and combo box exist, because it configures
		// them and attaches the language listener.
		setupComponents(model);

		// Only the requested language is loaded now; the other is built on demand by the combo box
		// listener.
		loadExamples(model, language);
	}

	private void setupComponents(ViaModel model) {
		Font consoleFont = ScriptingResources.getConsoleFont(13f);

		jsCodeExample.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
		jsCodeExample.setText("");
		jsCodeExample.setEditable(false);
		jsCodeExample.setFont(consoleFont);
		jsCodeExample.setHighlightCurrentLine(false);
		jsCodeExample.setAnimateBracketMatching(false);

		pyCodeExample.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_PYTHON);
		pyCodeExample.setText("");
		pyCodeExample.setEditable(false);
		pyCodeExample.setFont(consoleFont);
		pyCodeExample.setHighlightCurrentLine(false);
		pyCodeExample.setAnimateBracketMatching(false);

		// The dark syntax theme is applied only when the user preference says "dark" (case
		// ignored); otherwise the text areas keep their default colours.
		if ("dark".equalsIgnoreCase(model.getPreferences().getTheme())) {
			try {
				Theme theme = Theme.load(getClass().getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/dark.xml"));
				theme.apply(jsCodeExample);
				theme.apply(pyCodeExample);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Uses the look-and-feel's text selection colour when one is defined, so selections match
		// the other text areas.
		Color color = UIManager.getDefaults().getColor("TextArea.selectionBackground");
		if (color != null) {
			jsCodeExample.setSelectionColor(color);
			pyCodeExample.setSelectionColor(color);
		}

		languageChooser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Index 0 is JavaScript and 1 is Jython, matching the order of the strings in the
				// combo box model.
				int idx = languageChooser.getSelectedIndex();
				if (idx == 0) {
					if (!jsLoaded) {
						loadExamples(model, ScriptingLanguage.JavaScript);
					}
					cards.show(cardsPanel, JAVASCRIPT);
				}
				if (idx == 1) {
					if (!pyLoaded) {
						loadExamples(model, ScriptingLanguage.Jython);
					}
					cards.show(cardsPanel, PYTHON);
				}
			}
		});
	}

	private void loadExamples(ViaModel model, ScriptingLanguage language) {
		Collection<? extends ScriptExampleProvider> providers = model.registry().findAll(ScriptExampleProvider.class);
		// Builds an intermediate category tree first, so examples from several providers that
		// share a category path end up under one node.
		ExampleCategory topCategory = new ExampleCategory("Examples");
		for (ScriptExampleProvider provider : providers) {
			Collection<ScriptExample> examples = provider.getExamples(language);
			for (ScriptExample example : examples) {
				// Walks or creates one level per category name: categories {"Basics", "Files"}
				// lead from Examples to Basics to Files. An empty array leaves the example
				// directly under the top category.
				ExampleCategory node = topCategory;
				String[] categories = example.getCategories();
				for (String category : categories) {
					ExampleCategory sub = node.subCategories.get(category);
					if (sub == null) {
						sub = new ExampleCategory(category);
						node.subCategories.put(category, sub);
					}
					node = sub;
				}
				node.examples.add(example);
			}
		}

		DefaultMutableTreeNode top;
		JTree tree;
		Map<DefaultMutableTreeNode, ScriptExample> map;
		RSyntaxTextArea textarea;

		switch (language) {
		case JavaScript:
			top = jsTreeTop;
			tree = jsTree;
			map = jsExamplesMap;
			textarea = jsCodeExample;
			jsLoaded = true;
			break;
		case Jython:
			top = pyTreeTop;
			tree = pyTree;
			map = pyExamplesMap;
			textarea = pyCodeExample;
			pyLoaded = true;
			break;
		// Any other language fills the JavaScript tree but leaves jsLoaded unchanged.
		default:
			top = jsTreeTop;
			tree = jsTree;
			map = jsExamplesMap;
			textarea = jsCodeExample;
			break;
		}
		copy(topCategory, top, map);

		// When no provider supplied any example, the root would have no children, so a placeholder
		// is shown; selecting it clears the text area because it is not in the map.
		if (top.isLeaf()) {
			top.add(new DefaultMutableTreeNode("No examples available"));
		}

		tree.setShowsRootHandles(true);
		tree.setRootVisible(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		SwingUtils.expandRootOnly(tree, true);

		// Each call adds another listener, which is why the loaded flags keep this method from
		// running twice for one tree.
		tree.addTreeSelectionListener(new SelectionListener(map, textarea));

		// Icons are removed for leaves and for open and closed folders, so every node shows as
		// plain text.
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon(null);
		renderer.setOpenIcon(null);
		renderer.setClosedIcon(null);
		tree.setCellRenderer(renderer);
	}

	/**
	 * Recursively mirrors a category into Swing nodes: sub-categories first, in TreeMap key order,
	 * then the category's examples sorted by name. Each example leaf is recorded in the map for
	 * the selection listener.
	 */
	private void copy(ExampleCategory category, DefaultMutableTreeNode node,
			Map<DefaultMutableTreeNode, ScriptExample> map) {
		for (ExampleCategory sub : category.subCategories.values()) {
			DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(sub.name);
			node.add(subNode);
			copy(sub, subNode, map);
		}
		// Sorts the category's own list in place using String.compareTo, which is case-sensitive,
		// so "Zeta" sorts before "alpha".
		category.examples.sort(new Comparator<ScriptExample>() {
			@Override
			public int compare(ScriptExample o1, ScriptExample o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		for (ScriptExample e : category.examples) {
			DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(e.getName());
			node.add(leaf);
			map.put(leaf, e);
		}
	}

	/**
	 * Selecting an index fires the combo box's action event, so the listener loads the language if
	 * needed and shows its card; any other language leaves the window unchanged.
	 */
	public void showExamples(ScriptingLanguage scriptingLanguage) {
		switch (scriptingLanguage) {
		case JavaScript:
			languageChooser.setSelectedIndex(0);
			break;
		case Jython:
			languageChooser.setSelectedIndex(1);
			break;
		default:
			break;
		}
	}

	private static class ExampleCategory {
		final String name;
		/**
		 * A TreeMap keeps sub-categories sorted by name; examples stay in provider order until
		 * copy sorts them.
		 */
		Map<String, ExampleCategory> subCategories = new TreeMap<>();
		List<ScriptExample> examples = new ArrayList<>();

		public ExampleCategory(String name) {
			this.name = name;
		}
	}

	private static class SelectionListener implements TreeSelectionListener {
		private final Map<DefaultMutableTreeNode, ScriptExample> map;
		private final RSyntaxTextArea textarea;

		public SelectionListener(Map<DefaultMutableTreeNode, ScriptExample> map, RSyntaxTextArea textarea) {
			this.map = map;
			this.textarea = textarea;
		}

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			// A null lead path means the selection was cleared, and the displayed text is then
			// left as it is.
			if (e.getNewLeadSelectionPath() == null) {
				return;
			}
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
			ScriptExample ex = map.get(node);
			// Category nodes and the placeholder have no example, so the code area is emptied.
			if (ex == null) {
				textarea.setText("");
			} else {
				textarea.setText(ex.getExample());
				// Moves the caret to the start so the area shows the beginning of the example.
				textarea.setCaretPosition(0);
			}
		}
	}

}
