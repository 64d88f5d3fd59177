/*
 * Provides a Swing panel for editing one script with syntax highlighting and running it on a
 * background thread, with output shown in a pane below. The constructor lays out a vertical split:
 * the editor and an options row on top, the output pane underneath. setupComponents then starts a
 * thread that builds the script context, app and language-specific runner, and only after that
 * attaches the Execute button's listener; meanwhile the calling thread configures the editor. The
 * button toggles between executeScript, which runs the editor text on a thread held in
 * currentlyExecutingScript, and stopScript, which interrupts that thread and stops it outright if
 * it outlives a polling window. Every edit is copied back into the Script's script field, and the
 * find and replace toolbars report to searchEvent.
 */
package com.welrania.via.extensions.scripting.gui;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.scripting.Script;
import com.welrania.via.extensions.scripting.app.JavaScriptScriptRunner;
import com.welrania.via.extensions.scripting.app.PythonScriptRunner;
import com.welrania.via.extensions.scripting.app.Recorder;
import com.welrania.via.extensions.scripting.app.ScriptAgent;
import com.welrania.via.extensions.scripting.app.ScriptAgents;
import com.welrania.via.extensions.scripting.app.ScriptApp;
import com.welrania.via.extensions.scripting.app.ScriptAppImpl;
import com.welrania.via.extensions.scripting.app.ScriptMetaData;
import com.welrania.via.extensions.scripting.app.ScriptView;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptDataset;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.scripting.ScriptOverlay;
import com.welrania.via.scripting.UncheckedWriter;
import com.welrania.via.scripting.ViaScriptRunner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.fife.rsta.ac.java.buildpath.ClasspathLibraryInfo;
import org.fife.rsta.ac.js.JavaScriptCompletionProvider;
import org.fife.rsta.ac.js.JavaScriptHelper;
import org.fife.rsta.ac.js.JavaScriptLanguageSupport;
import org.fife.rsta.ac.js.SourceCompletionProvider;
import org.fife.rsta.ac.js.ast.JavaScriptVariableDeclaration;
import org.fife.rsta.ac.js.ast.type.TypeDeclaration;
import org.fife.rsta.ui.CollapsibleSectionPanel;
import org.fife.rsta.ui.search.FindToolBar;
import org.fife.rsta.ui.search.ReplaceToolBar;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;
import org.jdesktop.swingx.JXBusyLabel;

/**
 * Implements ScriptEditorComponent by handing out itself as the component, and SearchListener so
 * that the find and replace toolbars built in initSearchDialogs call back into searchEvent.
 */
public class ScriptEditorPanel extends JPanel implements ScriptEditorComponent, SearchListener{

    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger(ScriptEditorPanel.class);

    /**
     * These labels also act as the run state: the button listener compares the button's current
     * text with EXECUTE to choose between running and stopping, so changing one of these strings
     * changes both the label and that check.
     */
    private static final String EXECUTE = "Execute";
    private static final String STOP = "Stop";

    /**
     * Holds the editor with its line-number gutter and sits inside the collapsible section panel,
     * so the find and replace toolbars can open below it.
     */
    private final RTextScrollPane editorScrollPane;
    private RSyntaxTextArea editorTextArea;
    private JButton btnExecute;
    private JXBusyLabel lblBusy;
    private JCheckBox chckbxClearOuput;
    private JTextPane outputTextPane;
    private FindToolBar findToolBar;
    private ReplaceToolBar replaceToolBar;
    /**
     * Assigned on the startup thread in setupComponents and null until then; executeScript can
     * only be reached through the button listener, which is added right after this assignment.
     */
    private ViaScriptRunner scriptRunner;
    /**
     * Set by executeScript and cleared on the event thread when that run finishes; stopScript
     * takes a snapshot, and null means there is nothing to stop.
     */
    private Thread currentlyExecutingScript = null;
    private JScrollPane outputScrollPane;

    /**
     * Create the panel.
     */
    public ScriptEditorPanel(final ViaModel model, final Script script) {
        JSplitPane editorSplitPane = new JSplitPane();
        editorSplitPane.setDividerSize(7);
        editorSplitPane.setBorder(null);
        // A weight of 0.7 gives the top (editor) side 70% of any extra height when the split pane
        // grows and the output side 30%.
        editorSplitPane.setResizeWeight(0.7);
        editorSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        editorSplitPane.setContinuousLayout(true);

        outputScrollPane = new JScrollPane();
        // In a vertical split the "right" component is the bottom one, so the output pane sits
        // under the editor.
        editorSplitPane.setRightComponent(outputScrollPane);
        outputTextPane = new JTextPane();
        // A preferred height of 50 keeps the output pane small when the split pane first lays out.
        outputTextPane.setPreferredSize(new Dimension(0, 50));
        outputScrollPane.setViewportView(outputTextPane);

        JPanel editorPanel = new JPanel();
        editorSplitPane.setLeftComponent(editorPanel);

        JPanel editorOptionsPanel = new JPanel();

        // Wraps the editor scroll pane so that initSearchDialogs can attach the find and replace
        // toolbars as bottom sections that slide in under the editor.
        CollapsibleSectionPanel csp = new CollapsibleSectionPanel();
        editorScrollPane = new RTextScrollPane();
        csp.add(editorScrollPane);
        GroupLayout gl_editorPanel = new GroupLayout(editorPanel);
        gl_editorPanel.setHorizontalGroup(
            gl_editorPanel.createParallelGroup(Alignment.LEADING)
                .addComponent(editorOptionsPanel, GroupLayout.DEFAULT_SIZE, 522, Short.MAX_VALUE)
                .addComponent(csp, GroupLayout.DEFAULT_SIZE, 562, Short.MAX_VALUE)
        );
        // The editor stretches to take the height, and the options row below it stays at its
        // preferred height.
        gl_editorPanel.setVerticalGroup(
            gl_editorPanel.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, gl_editorPanel.createSequentialGroup()
                    .addComponent(csp, GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE)
                    .addComponent(editorOptionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Selected by default, so each run starts with an empty output pane unless the user
        // unticks it.
        chckbxClearOuput = new JCheckBox("Clear output before execution",true);
        btnExecute = new JButton(EXECUTE);
        lblBusy = new JXBusyLabel(new Dimension(16,16));
        GroupLayout gl_editorOptionsPanel = new GroupLayout(editorOptionsPanel);
        // The checkbox sits at the left; the stretchable gap pushes the spinner and the Execute
        // button to the right edge.
        gl_editorOptionsPanel.setHorizontalGroup(
            gl_editorOptionsPanel.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, gl_editorOptionsPanel.createSequentialGroup()
                    .addComponent(chckbxClearOuput)
                    .addPreferredGap(ComponentPlacement.RELATED, 253, Short.MAX_VALUE)
                    .addComponent(lblBusy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnExecute)
                    .addContainerGap())
        );
        gl_editorOptionsPanel.setVerticalGroup(
            gl_editorOptionsPanel.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_editorOptionsPanel.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(gl_editorOptionsPanel.createParallelGroup(Alignment.CENTER)
                        .addComponent(btnExecute)
                        .addComponent(lblBusy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(chckbxClearOuput)))
        );
        editorOptionsPanel.setLayout(gl_editorOptionsPanel);

        editorTextArea = new RSyntaxTextArea();
        editorScrollPane.setViewportView(editorTextArea);
        editorPanel.setLayout(gl_editorPanel);
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addComponent(editorSplitPane)
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(editorSplitPane)
                )
        );
        this.setLayout(groupLayout);
        // Both calls rely on the editor text area created above; initSearchDialogs appends its
        // actions to that editor's popup menu.
        setupComponents(model, script);
        initSearchDialogs(csp);
    }

    /**
     * Starts the engine on a separate thread while the rest of this method configures the editor
     * on the calling thread; the two run at the same time.
     */
    private void setupComponents(final ViaModel model, final Script script) {
        final Font consoleFont = ScriptingResources.getConsoleFont(14f);
        // The spinner is made visible here and hidden again at the end of this method; its busy
        // state is cleared by the startup thread once the runner exists.
        lblBusy.setBusy(true);
        lblBusy.setVisible(true);
        // The font is set before the startup messages are written: setting it rebuilds the output
        // pane's views, which must not run while the thread below inserts text.
        outputTextPane.setFont(consoleFont);
        // Runner construction happens here, off the calling thread, and ends by wiring the Execute
        // button.
        Thread waitForReady = new Thread(new Runnable() {


            @Override
            public void run() {
                // Write a first message while the scripting engine starts up
                UncheckedWriter writer = new UncheckedWriter() {

                    @Override
                    public void write(String string) {
                        StyledDocument doc = outputTextPane.getStyledDocument();
                        try {
                            doc.insertString(doc.getLength(), string, null);
                        } catch (BadLocationException e) {
                        }

                    }


                };
                writer.writeln("%% Initializing Scripting engine. Please wait...");
                // Normal and error output share the same pane and scroll pane; the error writer
                // only differs by the red, bold attribute set built next.
                Writer outWriter = new JTextPaneWriter(outputScrollPane,outputTextPane);
                SimpleAttributeSet errorStyle = new SimpleAttributeSet();
                StyleConstants.setForeground(errorStyle, Color.RED);
                StyleConstants.setBold(errorStyle, true);
                Writer errWriter = new JTextPaneWriter(outputScrollPane,outputTextPane,errorStyle);
                // Adapts outWriter to UncheckedWriter: an IOException is printed to standard error
                // instead of being thrown to the caller.
                ScriptContext context = new ScriptContext(model, new UncheckedWriter() {

                    @Override
                    public void write(String string) {
                        try {
                            outWriter.write(string);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                },null,null);
                ScriptApp app = new ScriptAppImpl(model, context);
                // Any language other than the two listed is logged as an error and gets the
                // JavaScript runner.
                switch (script.language) {
                    case JavaScript:
                        scriptRunner = new JavaScriptScriptRunner(app, context);
                        break;
                    case Jython:
                        scriptRunner = new PythonScriptRunner(app, context);
                        break;
                    default:
                        log.error("Unsupported scripting language: "+script.language);
                        scriptRunner = new JavaScriptScriptRunner(app, context);//default to JavaScript
                        break;
                }
                // The writers are attached before the banner lines, which include the runner's own
                // description.
                scriptRunner.setWriter(outWriter);
                scriptRunner.setErrorWriter(errWriter);
                writer.writeln("%% "+scriptRunner.getDescription());
                writer.writeln("%% Scripting engine is ready...");
                writer.writeln("%% Use 'via' to access the main application.");
                writer.writeln("%% Type 'via.help()' to get information about available commands.");
                lblBusy.setBusy(false);
                editorTextArea.requestFocus();
                // Adding the listener only now means clicks made before the runner exists do
                // nothing, so executeScript never sees a null runner. The button text then decides
                // the action: EXECUTE runs the script, and any other text (STOP, set by
                // executeScript) stops it. Both paths report problems through errWriter.
                btnExecute.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if(EXECUTE.equals(btnExecute.getText())) {
                            executeScript(errWriter);
                        }
                        else {
                            stopScript(model,errWriter);
                        }
                    }
                });
            }
        });
        waitForReady.start();
        // Runs on the calling thread while the startup thread may still be building the runner.
        switch (script.language) {
            case JavaScript:
                editorTextArea.setSyntaxEditingStyle("text/javascript");
                // The creator keeps one SourceCompletionProvider that is used both for the "via"
                // global registered below and by the language support it creates, so that global
                // shows up in the installed completion.
                JavaScriptLanguageSupportCreator creator = new JavaScriptLanguageSupportCreator();
                SourceCompletionProvider scProvider = creator.getSourceCompletionProvider();
                JavaScriptLanguageSupport jsLS = creator.createJavaScriptLanguageSupport();
                // Declares "via" as a global of type ScriptApp, so completion after "via." offers
                // that class's members.
                addGlobalJavaScriptCompletion("via", ScriptApp.class, scProvider);
                // These class names are given to the jar manager as a classpath source so
                // completion can resolve their members; if loading fails, the stack trace is
                // printed and installation continues without them.
                List<String> classes = new ArrayList<>();
                classes.add(ScriptApp.class.getName());
                classes.add(ScriptLayer.class.getName());
                classes.add(ScriptOverlay.class.getName());
                classes.add(ScriptAnalysis.class.getName());
                classes.add(ScriptDataset.class.getName());
                classes.add(ScriptView.class.getName());
                classes.add(ScriptAgents.class.getName());
                classes.add(ScriptAgent.class.getName());
                classes.add(ScriptMetaData.class.getName());
                classes.add(Recorder.class.getName());
                try {
                    jsLS.getJarManager().addClassFileSource(new ClasspathLibraryInfo(classes));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                // Installed after the jar manager is configured, so completion starts with those
                // classes available.
                jsLS.install(editorTextArea);
                break;
            // Python scripts get syntax highlighting only, with no completion support.
            case Jython:
                editorTextArea.setSyntaxEditingStyle("text/python");
                break;
            default:
                break;
        }

        editorTextArea.setCodeFoldingEnabled(true);
        editorTextArea.setAnimateBracketMatching(true);
        editorTextArea.setHighlightCurrentLine(true);
        editorTextArea.setMarkOccurrences(true);
        //
        // Use the look and feel's selection colors, switching to the inactive one when the editor loses focus.
        //
        Color color = UIManager.getDefaults().getColor("TextArea.selectionBackground");
        // A look and feel without this key returns null, and the text area keeps its own selection
        // colour.
        if (color!=null) {
            editorTextArea.setSelectionColor(color);
        }

        editorTextArea.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                Color color = UIManager.getDefaults().getColor("TextComponent.selectionBackgroundInactive");
                if (color!=null) {
                    editorTextArea.setSelectionColor(color);
                    editorTextArea.repaint();
                }
            }

            @Override
            public void focusGained(FocusEvent e) {
                Color color = UIManager.getDefaults().getColor("TextArea.selectionBackground");
                if (color!=null) {
                    editorTextArea.setSelectionColor(color);
                    editorTextArea.repaint();
                }
            }
        });
        // The editor uses the same console font as the output pane. Line numbers use 80% of its
        // size; for a 14-point font that is 11.2 points.
        editorTextArea.setFont(consoleFont);
        editorScrollPane.setLineNumbersEnabled(true);
        editorScrollPane.getGutter().setLineNumberFont(consoleFont.deriveFont(consoleFont.getSize2D()*0.8f));
        editorTextArea.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent evt) {

            }

            @Override
            public void keyReleased(KeyEvent e) {

            }

            @Override
            public void keyPressed(KeyEvent evt) {
                if(evt.isMetaDown() && evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    btnExecute.doClick();
                    evt.consume();
                }
            }
        });
        // The preference is compared ignoring case. For a dark theme the bundled dark editor theme
        // is applied; if it fails to load, the stack trace is printed and the default colours
        // remain.
        if("Dark".equalsIgnoreCase(model.getPreferences().getTheme())) {
            try {
                Theme theme = Theme.load(getClass().getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/dark.xml"));
                theme.apply(editorTextArea);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Clicking the button does not take keyboard focus away from the editor.
        btnExecute.setRequestFocusEnabled(false);
        lblBusy.setVisible(false);
        // The text is loaded before the document listener is attached, so this initial load does
        // not write back into the script.
        editorTextArea.setText(script.script);
        // Each insert, removal or attribute change copies the whole editor text into
        // script.script, so the Script object always holds the current text without a separate
        // save step.
        editorTextArea.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent e) {
                script.script = editorTextArea.getText();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                script.script = editorTextArea.getText();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                script.script = editorTextArea.getText();
            }
        });
    }

    /**
     * Runs the whole editor text on a new thread named "execScript". Setting the busy state and
     * the STOP label is queued on the event thread, while clearing the output and executing happen
     * on the worker. Any exception's message is written to errWriter. The finally block queues the
     * reset of the button, spinner and currentlyExecutingScript, so the field becomes null only
     * once that queued runnable has run.
     */
    private void executeScript(final Writer errWriter) {
        currentlyExecutingScript = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            lblBusy.setBusy(true);
                            lblBusy.setVisible(true);
                            btnExecute.setText(STOP);
                        }
                    });
                    // Clearing happens before executeLine, so the pane holds only this run's
                    // output.
                    if(chckbxClearOuput.isSelected()) {
                        outputTextPane.setText("");
                    }
                    scriptRunner.executeLine(editorTextArea.getText());
                } catch (Exception e) {
                    try {
                        // Only the exception's message is written, not its type or stack trace.
                        errWriter.write(e.getMessage());
                    } catch (IOException e1) {

                    }
                }
                finally  {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            lblBusy.setVisible(false);
                            lblBusy.setBusy(false);
                            btnExecute.setText(EXECUTE);
                            // Re-enables the button that stopScript disables while it waits for
                            // the thread to end.
                            btnExecute.setEnabled(true);
                            currentlyExecutingScript = null;
                        }
                    });
                }
            }

        },"execScript");
        currentlyExecutingScript.start();

    }

    /**
     * Works on a snapshot of the running thread, so a run that finishes meanwhile and nulls the
     * field does not affect this call. On the event thread it disables the button and interrupts
     * the script thread. A watcher thread then waits for it to end and stops it outright if it is
     * still alive. The button is re-enabled by executeScript's finally block once the script
     * thread ends.
     */
    private void stopScript(final ViaModel model, final Writer errWriter) {
        // Stop
        final Thread executingScript = currentlyExecutingScript;
        if(executingScript != null) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    btnExecute.setEnabled(false);
                    executingScript.interrupt();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Polls every 500 ms, at most 10 times (about 5 seconds), and
                                // leaves early once the thread has ended; a script that ends 1.2 s
                                // after the interrupt is noticed after the third sleep, at 1.5 s.
                                for(int i = 0; i < 10; i++) {
                                    Thread.sleep(500);
                                    if(!executingScript.isAlive()) {
                                        break;
                                    }
                                }
                            }
                            catch (InterruptedException E) {

                            }
                            if(executingScript.isAlive()) {
                                executingScript.stop();
                            }
                            // The model's time increment is set to 0 after every stop, whether the
                            // script ended on the interrupt or had to be stopped outright.
                            model.timeModel().setTimeIncrement(0);
                            try {
                                // The message is framed by newlines so that it stands on its own
                                // line after any partial output.
                                errWriter.write('\n'+"Script was stopped."+'\n');
                                errWriter.flush();
                            } catch (IOException e1) {

                            }
                        }
                    }).start();
                }
            });
        }
    }

    @Override
    public JComponent getComponent() {
        // The panel itself is the component embedded by the caller.
        return this;
    }

    @Override
    public void focusEditor() {
        // Unlike the requestFocus call made when the engine is ready, this asks for focus only
        // within the window that already holds it.
        editorTextArea.requestFocusInWindow();
    }

    @Override
    public String getScriptCode() {
        // Returns the live editor text, which is also what the document listener has copied into
        // script.script.
        return editorTextArea.getText();
    }


    /**
     * Holds one SourceCompletionProvider, created with false, so the global variable registration
     * and the language support's completion provider share the same instance.
     */
    private static class JavaScriptLanguageSupportCreator {

        SourceCompletionProvider scProvider;

        public JavaScriptLanguageSupportCreator() {
            scProvider = new SourceCompletionProvider(false);
        }

        public SourceCompletionProvider getSourceCompletionProvider() {
            return scProvider;
        }

        public JavaScriptLanguageSupport createJavaScriptLanguageSupport() {
            return new MyJavaScriptLanguageSupport();
        }

        /**
         * An inner (non-static) class, so its override can reach the creator's scProvider and make
         * the language support use that shared provider rather than a new one.
         */
        public class MyJavaScriptLanguageSupport extends JavaScriptLanguageSupport {
            protected JavaScriptCompletionProvider createJavaScriptCompletionProvider() {
                return new JavaScriptCompletionProvider(scProvider, super.getJarManager(), this);
            }
        }

    }

    /**
     * Finds or creates a type declaration for the class name, declares a variable with the given
     * name and that type, using the largest int as its offset, and registers it as a system
     * variable in the provider's variable resolver.
     */
    private void addGlobalJavaScriptCompletion(String name, Class<?> clazz, SourceCompletionProvider provider) {
        TypeDeclaration type = JavaScriptHelper.findOrMakeTypeDeclaration(clazz.getName(), provider);
        JavaScriptVariableDeclaration jsDec = new JavaScriptVariableDeclaration(name, Integer.MAX_VALUE, provider, null);
        jsDec.setTypeDeclaration(type);
        provider.getVariableResolver().addSystemVariable(jsDec);
    }


    /**
     * Initialize the FindReplace dialogs.
     */
    private void initSearchDialogs(CollapsibleSectionPanel csp) {
        SearchContext context = new SearchContext();
        findToolBar = new FindToolBar(this);
        findToolBar.setSearchContext(context);
        replaceToolBar = new ReplaceToolBar(this);
        replaceToolBar.setSearchContext(context);

        // This installs Ctrl+F (find) and Ctrl+R (replace) keystrokes.
        int ctrl = getToolkit().getMenuShortcutKeyMask();
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F, ctrl);
        Action action = csp.addBottomComponent(ks, findToolBar);
        action.putValue(Action.NAME, "Find\u2026");
        JPopupMenu popup = editorTextArea.getPopupMenu();
        popup.addSeparator();
        popup.add(action);

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_R, ctrl);
        action = csp.addBottomComponent(ks, replaceToolBar);
        action.putValue(Action.NAME, "Replace\u2026");
        popup.add(action);
    }

    /**
     * Get the currently selected text.
     */
    public String getSelectedText() {
        return editorTextArea.getSelectedText();
    }

    @Override
    public void searchEvent(SearchEvent e) {
        SearchEvent.Type type = e.getType();
        SearchContext context = e.getSearchContext();
        SearchResult result = null;
        switch (type) {
            default:
            case MARK_ALL:
                result = SearchEngine.markAll(editorTextArea, context);
                break;
            case FIND:
                result = SearchEngine.find(editorTextArea, context);
                if (!result.wasFound()) {
                    UIManager.getLookAndFeel().provideErrorFeedback(editorTextArea);
                }
                break;
            case REPLACE:
                result = SearchEngine.replace(editorTextArea, context);
                if (!result.wasFound()) {
                    UIManager.getLookAndFeel().provideErrorFeedback(editorTextArea);
                }
                break;
            case REPLACE_ALL:
                result = SearchEngine.replaceAll(editorTextArea, context);
                JOptionPane.showMessageDialog(null, result.getCount() +
                        " occurrences replaced.");
                break;
        }
    }
}
