package com.welrania.via.extensions.scripting.console;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;

/**
 * Reader of the lines the user enters in a {@link JConsole} while a command runs. A read waits
 * until the console has passed on text, or until the reader is closed (end of input).
 */
public class ConsoleInputStream extends Reader {

	/**
	 * Held only to name the console in the message of an interrupted read.
	 */
	private final JConsole console;
	private final StringBuilder buffer = new StringBuilder();
	private boolean closed = false;

	public ConsoleInputStream(JConsole console) {
		this.console = console;
	}

	/**
	 * Passes on text entered in the console, waking a waiting read.
	 */
	public synchronized void addText(String text) {
		buffer.append(text);
		notifyAll();
	}

	@Override
	public synchronized int read(char[] cbuf, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		// Each wake rechecks the buffer, since notifyAll wakes every waiting reader and another
		// may already have drained it.
		while (buffer.length() == 0 && !closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				// The interrupt status is restored before the exception, so callers further up
				// still see it.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("reading from " + console.getPrompt().trim() + " console interrupted");
			}
		}
		// Only reached once closed; text added before close is still returned first.
		if (buffer.length() == 0) {
			return -1;
		}
		// A read returns what is buffered without waiting for len; e.g. len 8 with 3 buffered
		// chars returns 3.
		int n = Math.min(len, buffer.length());
		buffer.getChars(0, n, cbuf, off);
		buffer.delete(0, n);
		return n;
	}

	@Override
	public synchronized boolean ready() {
		return buffer.length() > 0;
	}

	@Override
	public synchronized void close() {
		closed = true;
		notifyAll();
	}
}
