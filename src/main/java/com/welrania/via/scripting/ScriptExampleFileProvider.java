/*
 * Parses a UTF-8 stream into script examples. Each example is a "name=" line, optionally a
 * "category=" line split on '/', then an empty line that opens the body, then body lines up to
 * "--end-of-script--". A null stream gives an empty list. A read error stops parsing silently, and
 * the examples completed before it are still returned.
 */
package com.welrania.via.scripting;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptExampleFileProvider {

    private static final Logger log = LogManager.getLogger(ScriptExampleFileProvider.class);

    public static Collection<ScriptExample> loadExamplesFromFile(final InputStream stream) {
        final List<ScriptExample> examples = new ArrayList<>();
        if (stream == null) {
            log.error("Input stream is null!");
            return examples;
        }
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        try {
            String line;
            ScriptExample ex = null;
            StringBuilder example = null;
            while ((line = reader.readLine()) != null) {
                // The header tests come first, so a body line that starts with "name=" or
                // "category=" is taken as a header rather than script text.
                if (line.startsWith("name=")) {
                    final String name = line.substring(5);
                    ex = new ScriptExample(name);
                } else if (line.startsWith("category=")) {
                    final String category = line.substring(9);
                    // For example, "category=Maps/Layers" gives the two categories Maps and
                    // Layers.
                    final String categories[] = StringUtils.explode(category, '/');
                    ex.setCategories(categories);
                } else if (line.isEmpty() && example == null) {
                    example = new StringBuilder(128);
                } else if (line.equals("--end-of-script--")) {
                    ex.setExample(example.toString());
                    examples.add(ex);
                    // Prepare the next example!
                    ex = null;
                    example = null;
                } else if (example != null) {
                    example.append(line);
                    example.append(IOUtils.NATIVE_NEWLINE);
                }
            }
        } catch (final IOException e) {} finally {
            try {
                reader.close();
            } catch (final IOException e) {}
        }
        return examples;
    }

}
