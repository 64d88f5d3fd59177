package com.welrania.via.extensions.scripting.console;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer that inserts output before the prompt on the last line and moves editStart by the
 * inserted length so the user's pending input stays editable.
 */
public class ConsoleOutputStream extends Writer {
	
	private JConsole console;
	
	public ConsoleOutputStream(JConsole console) {
		this.console = console;
	}
	
	@Override
	public synchronized void close() throws IOException {
			console = null;
	}

	@Override
	public void flush() throws IOException {

	}

	@Override
	public synchronized void write(char[] cbuf, int off, int len) throws IOException {

		String oldText = console.getText();
		String prompt = console.getPrompt();
		
		// This removes any possible prompt message to put it after new text
		StringBuilder temp;
		// Either the user has typed past editStart or the text ends with the prompt; in both cases
		// the prompt and anything after it is cut out and appended again after the new text.
		boolean hasPrompt = (oldText.length() > console.editStart) || oldText.endsWith(prompt);
		
		if (hasPrompt)
			temp = new StringBuilder(oldText.substring(0, console.editStart - prompt.length()));
		else
			temp = new StringBuilder(oldText);
		
		// this loop adds the new text (taken from a char array)
		for (int i = off; i < off + len; i++)
			temp.append(cbuf[i]);
		
		// this adds the possible prompt to the end
		if (hasPrompt)
			temp.append(oldText.substring(console.editStart - prompt.length()));

		// convert to string
		String newText = temp.toString();
		
		// editStart must not be reset to the text end here, since the prompt and typed input
		// follow the output.
		console.setText(newText, false);
		
		// Shifts by the inserted length, e.g. 12 written characters move editStart from 40 to 52.
		console.editStart += newText.length() - oldText.length();
	}

}
