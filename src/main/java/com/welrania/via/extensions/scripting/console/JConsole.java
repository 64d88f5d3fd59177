/*
 * Turns a Swing text area into an interactive console. Text before editStart is output and prompt,
 * and a document filter sends edits aimed there to the end, so only the input line can change.
 * Enter hands the input line to the InputHandler on a daemon thread; while that command runs,
 * running is true and further lines go to the input reader instead. The writers insert output
 * ahead of the prompt and shift editStart, Up and Down recall CommandHistory entries, and the
 * prompt is appended on the event thread when a command ends.
 */
package com.welrania.via.extensions.scripting.console;

import com.welrania.utils.data.IOUtils;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.Reader;
import java.io.Writer;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class JConsole extends JTextArea implements KeyListener {
    private static final long serialVersionUID = 1L;
	/** <em>in</em> is the Reader from which the user's input can be read.
	 * It is connected to this JConsole instance. */
    public final Reader in;
    /** <em>out</em> is the Writer whose text is shown in this console. */
    public final Writer out;
    /** <em>err</em> is the Writer for error messages shown in this console. */
    public final Writer err;

    private final CommandHistory history;

    // TODO check if this is really needed, using the handler thread instead!
    // running indicates if a command is being managed by the handler
    boolean running;
    // indicates the index of the first character the user can edit in the JConsole
    int editStart;
    // refers to the filter used to maintain rule on editing
    private final ConsoleFilter filter;

    // this is the object that will actual do the actual parsing/compiling of commands. It will
    // be used to process commands written by user in this console
    private final InputHandler handler;
    
    // this is a thread that will be charged with command managing
    private Thread handlerThread = null;

    /**
     * Appended after every finished command and by readyForInput; the output writers use its
     * length to find where the prompt begins.
     */
    private final String prompt;

    public JConsole(InputHandler inputHandler) {
        this(">>> ", inputHandler);
    }

    public JConsole(String prompt, InputHandler inputHandler) {

        this.prompt = prompt;

        in = new ConsoleInputStream(this);

        out = new ConsoleOutputStream(this);

        err = new ConsoleOutputStream(this);

        history = new CommandHistory();
        
        handler = inputHandler;

        // The handler gets its reader and writers before any command can be entered.
        handler.connect(in, out, err);
        
        setTabSize(4);
        setFont(new Font("Monospaced", Font.PLAIN, getFont().getSize()));
        this.addKeyListener(this);
        
        // setText dereferences filter, so no text may be set before this line.
        filter = new ConsoleFilter(this);
        ((AbstractDocument) getDocument()).setDocumentFilter(filter);    
    }

    String getPrompt() {
    	return prompt;
    }
    
    /**
     * setText(String) moves editStart past the new prompt, and the caret is placed there for
     * typing.
     */
    public void readyForInput() {
        StringBuilder text = new StringBuilder(getText());
        text.append(prompt);
        setText(text.toString());
        getCaret().setDot(editStart);
    }
    
    public void setText(String text) {
        setText(text, true);
    }
    
    /**
     * Filtering is switched off so the whole document, read-only part included, can be rewritten.
     * Callers pass false when only the input line changes, as in history recall, so editStart
     * keeps marking the prompt end; the caret always ends up at the end of the text.
     */
    public void setText(String text, boolean updateEditStart) {
        filter.useFilters = false;
        super.setText(text);
        filter.useFilters = true;
        if (updateEditStart) {
        	editStart = text.length();
        }
        getCaret().setDot(text.length()); 
    }
    
    private static class ConsoleFilter extends DocumentFilter {

        private final JConsole console;
        public boolean useFilters;

        public ConsoleFilter(JConsole console) {
            this.console = console;
            useFilters = true;
        }

        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            if (useFilters) {
                // Typing while the selection starts in the read-only part leaves that part
                // unchanged: the text is appended at the end and the caret follows.
                if (console.getSelectionStart() >= console.editStart) {
                    fb.insertString(offset, string, attr);
                } else {
                    fb.insertString(console.getText().length(), string, attr);
                    console.getCaret().setDot(console.getText().length());
                }
            } else {
                fb.insertString(offset, string, attr);
            }
        }

        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (useFilters) {
                if (console.getSelectionStart() >= console.editStart) {
                    fb.replace(offset, length, text, attrs);
                } else {
                    // The selected range is not removed here; the new text is only appended at the
                    // end.
                    fb.insertString(console.getText().length(), text, attrs);
                    console.getCaret().setDot(console.getText().length());
                }
            } else {
                fb.replace(offset, length, text, attrs);
            }
        }

        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            if (useFilters) {
                if (offset > console.editStart) {
                    fb.remove(offset, length);
                } else {
                    // The range is clipped to start at editStart. With editStart 10, removing 5
                    // characters from offset 7 removes 2 from offset 10, and Backspace right after
                    // the prompt (offset 9, length 1) removes nothing.
                    fb.remove(console.editStart, length - (console.editStart - offset));
                    console.getCaret().setDot(console.editStart);
                }
            } else {
                fb.remove(offset, length);
            }
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // This sets the flag for the platform's menu shortcut key
        int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        boolean ctrlPressed = (e.getModifiers() & MENU_MASK) != 0;
        boolean inEditArea = getSelectionStart() >= editStart;

        if ((e.getKeyCode() == KeyEvent.VK_A) && ctrlPressed && !e.isShiftDown() && !e.isAltDown()) {
            // Ctrl+A first selects just the input line. If that is already selected, the event is
            // not consumed and the text area's own select-all runs.
            if (inEditArea && ((getSelectionStart() != editStart) || (getSelectionEnd() != getText().length()))) {
            	setSelectionStart(editStart);
            	setSelectionEnd(getText().length());
            	e.consume();
            }
        } 
        else if ((e.getKeyCode() == KeyEvent.VK_LEFT) && ctrlPressed) {
            // Ctrl+Left jumps to the start of the input; with Shift the selection runs from
            // editStart to the far end of the current selection.
            if (inEditArea) {
                if (e.isShiftDown()) {
                    int min = editStart;
                    int max = Math.max(getSelectionStart(), getSelectionEnd());
                    setSelectionStart(min);
                    setSelectionEnd(max);
                } else {
                	setSelectionStart(editStart);
                	setSelectionEnd(editStart);
                }
                e.consume();
            }
        } 
        else if ((e.getKeyCode() == KeyEvent.VK_DOWN) && !e.isShiftDown() && !e.isAltDown()) {
            // Replaces the input line with the next history entry, keeping editStart at the prompt
            // end. Going down from the newest entry reaches the empty sentinel line.
            if (inEditArea) {
                StringBuilder temp = new StringBuilder(getText());
                temp.delete(editStart, temp.length());
                temp.append(history.getNextCommand());
                setText(temp.toString(), false);
                e.consume();
            }
        } 
        else if ((e.getKeyCode() == KeyEvent.VK_UP) && !e.isShiftDown() && !e.isAltDown()) {
            // Replaces the input line with the previous, older history entry in the same way.
            if (inEditArea) {
            	StringBuilder temp = new StringBuilder(getText());
            	temp.delete(editStart, temp.length());
            	temp.append(history.getPrevCommand());
            	setText(temp.toString(), false);
            	e.consume();
            }
        } 
        else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            if (!e.isShiftDown() && !e.isAltDown()) {
            	// while a command runs, the line is passed on as input to it
            	if(running) {
                    // The line, including its separator, goes to the running command's input
                    // reader, and setText(String) moves editStart past it so it becomes read-only.
                    StringBuilder text = new StringBuilder(getText());
                    text.append(System.getProperty("line.separator"));
                    String command = text.substring(editStart);
                    setText(text.toString());
            		((ConsoleInputStream) in).addText(command);
            	} else {
            		
                    StringBuilder text = new StringBuilder(getText());
                    // The command is cut before the separator is appended, so history and handler
                    // get it without a trailing newline.
                    String command = text.substring(editStart);
                    text.append(System.getProperty("line.separator"));
                    setText(text.toString());

                    history.add(command);

                    // TODO what about handlerThread already alive ?
            		handlerThread = new Thread(new CommandRunner(command));
            		// A daemon thread, so a running command does not keep the JVM alive.
            		handlerThread.setDaemon(true);
            		handlerThread.start();
                }
                e.consume();
            } else if (!e.isAltDown()) {
                // Shift+Enter inserts a line separator at the selection, replacing any selected
                // text, so a command can span several lines while editStart stays put.
                StringBuilder text = new StringBuilder(getText());
                if (getSelectedText() != null) 
                	text.delete(getSelectionStart(), getSelectionEnd());
                text.insert(getSelectionStart(), System.getProperty("line.separator"));
                setText(text.toString(), false);
            }
        } 
        else if (e.getKeyCode() == KeyEvent.VK_HOME) {
            // Home jumps to editStart only when the input up to the caret holds no newline. On a
            // later line of a multi-line command, the event is left to the default Home handling.
            int selectStart = getSelectionStart();
            if (selectStart > editStart) {
                for (int i = editStart; i < selectStart; i++) {
                    if (getText().charAt(i) == '\n') {
                        return;
                    }
                }
                if (e.isShiftDown()) {
                    getCaret().moveDot(editStart);
                } else getCaret().setDot(editStart);
                e.consume();
            }
        }

    }
    
    /**
     * Runs one command off the event thread, so the console keeps handling keys while the handler
     * works.
     */
    private class CommandRunner implements Runnable {
    	
    	private final String command;

    	public CommandRunner(String command) {
			super();
			this.command = command;
		}
		
		public void run() {
            running = true;
            try {
                handler.handleCommand(command);
            } catch (final Exception e) {
                // The message is queued on the event thread before the prompt below, so the prompt
                // follows it.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        StringBuilder text = new StringBuilder(getText());
                        text.append(e.getMessage());
                        text.append(IOUtils.NATIVE_NEWLINE);
                        setText(text.toString());
                    }
                });
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    StringBuilder text = new StringBuilder(getText());
                    text.append(prompt);
                    // setText(String) puts editStart after the new prompt, and clearing running
                    // here makes the next Enter start a new command.
                    setText(text.toString());
                    running = false;
                }
            });
    	}
    }

    @Override
    protected void finalize() throws Throwable {
    	// A command still running when the console is finalized has its thread interrupted.
    	if(running)
    		handlerThread.interrupt();
    	super.finalize();
    }

	/**
	 * Only keyPressed is used; the other KeyListener methods are required but empty.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
	}

    @Override
	public void keyTyped(KeyEvent e) {
	}

}
