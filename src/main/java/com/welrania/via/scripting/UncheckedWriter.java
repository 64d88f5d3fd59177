/*
 * Lets scripts write text without checked exceptions. Subclasses implement write(String), and
 * writeln appends the native newline. getWriter exposes a java.io.Writer adapter that forwards
 * each write, converted to a String, to that same method.
 */
package com.welrania.via.scripting;

import com.welrania.utils.data.IOUtils;

import java.io.IOException;
import java.io.Writer;

public abstract class UncheckedWriter {

    /**
     * One adapter exists per instance, so getWriter returns the same Writer on every call; its
     * flush and close do nothing.
     */
    private final Writer writer = new Writer() {

        @Override
        public void write(final char[] cbuf, final int off, final int len) throws IOException {
            // Each char-range call becomes a single String, so the subclass receives whole chunks
            // rather than single characters.
            UncheckedWriter.this.write(new String(cbuf, off, len));
        }
        
        @Override
        public void write(final String str) throws IOException {
            UncheckedWriter.this.write(str);
        }

        @Override
        public void write(final char[] cbuf) throws IOException {
            UncheckedWriter.this.write(new String(cbuf));
        }
        
        @Override
        public void flush() throws IOException {
        }

        @Override
        public void close() throws IOException {
        }
    };

    public abstract void write(String string);

    public void writeln(final String string) {
        write(string);
        writeln();
    }

    public void writeln() {
        write(IOUtils.NATIVE_NEWLINE);
    }

    public Writer getWriter() {
        return this.writer;
    }

}
