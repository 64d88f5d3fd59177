/*
 * Turns a tab-separated text stream into a lazy sequence of field arrays, one array per line. Each
 * iterator reads one line ahead, so hasNext() only has to check whether that buffered line exists.
 * Every call to iterator() wraps the same reader, so a second iteration continues from wherever
 * the reader currently is rather than starting over.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.utils.data.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

class XyDataParser implements DataParser
{

    @Override
    public Iterable<String[]> getParts(final BufferedReader data)
    {
        return new Iterable<String[]>()
        {

            @Override
            public Iterator<String[]> iterator()
            {
                return new Iterator<String[]>()
                {
                    // The line read ahead and not yet returned; null marks the end of the stream
                    // or a read failure.
                    String nextLine = null;
                    
                    {
                        // The first line is read as soon as the iterator is created; if that read
                        // throws, nextLine stays null and the iteration is empty.
                        try
                        {
                            nextLine = data.readLine();
                        } catch(IOException ex)
                        {
                            // TODO log
                        }
                    }
                    
                    @Override
                    public boolean hasNext()
                    {
                        return nextLine != null;
                    }

                    @Override
                    public String[] next()
                    {
                        // The buffered line is kept before the lookahead is refilled, because the
                        // refill overwrites nextLine.
                        String line = nextLine;
                        if(line != null)
                        {
                            try
                            {
                                // An IOException here clears nextLine, which ends iteration after
                                // this line.
                                nextLine = data.readLine();
                            } catch(IOException ex)
                            {
                                // TODO log
                                nextLine = null;
                            }
                            // The line is split on tab characters only; no other separators are
                            // considered.
                            return StringUtils.explode(line, '\t');    // xy format is a tab-separated file
                        }
                        // Calling next() after the end returns null instead of throwing
                        // NoSuchElementException.
                        return null;
                    }

                    @Override
                    public void remove()
                    {
                        // The stream is read-only, so removal is not supported.
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

}
