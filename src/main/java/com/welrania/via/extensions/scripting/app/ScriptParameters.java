/*
 * Holds named script parameters as strings and returns them as String, Integer or Double. Values
 * come from .txt properties files or .json files, and lookup falls back to JVM system properties
 * prefixed "via.script.", so a value can also be given with -D on the command line. Read errors
 * and bad numbers are written to context.out rather than thrown, and an unparsable number is
 * returned as null.
 */
package com.welrania.via.extensions.scripting.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.json.Json;
import com.welrania.via.scripting.ScriptContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class ScriptParameters {
    private final ScriptContext context;
    private final Map<String, String> parameters = new HashMap<>();

    public ScriptParameters(ScriptContext context) {
        this.context = context;
    }

    public void loadFromFile(String filename) {
        // Lowercasing under Locale.ROOT makes the extension check ignore case in any locale, so
        // "params.TXT" is read as a properties file.
        final String lcFilename = filename.toLowerCase(Locale.ROOT);
        if (lcFilename.endsWith(".txt"))
            loadFromProperties(filename);
        else if (lcFilename.endsWith(".json"))
            loadFromJson(filename);
        else
            context.out.writeln("Unsupported file type, only TXT and JSON are supported.");
    }

    private void loadFromProperties(String filename) {
        Properties props = new Properties();
        try (InputStream in = IOUtils.getBufferedInputStream(filename)) {
            props.load(in);
            // Each load adds to the map: keys already present are overwritten, and keys from
            // earlier files stay.
            props.forEach((k, v) -> parameters.put((String) k, (String) v));
        } catch (IOException e) {
            context.out.write(e.getMessage());
        }
    }

    private void loadFromJson(String filename) {
        try {
            String content = Files.readString(new File(filename).toPath());
            JsonNode node = Json.parse(content);

            // Each field's value is stored as its asText form, so numbers and booleans are kept as
            // strings.
            Json.forEachField(node, (k, v) -> parameters.put(k, v.asText()));
        } catch (IOException e) {
            context.out.write(e.getMessage());
        }
    }

    /**
     * Returns null when the name is missing or the value does not parse; "12" gives 12, while
     * "12.5" prints the parse message and gives null.
     */
    public Integer getAsInt(String name) {
        String val = getAsString(name);
        if (val != null) {
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException e) {
                context.out.writeln(e.getMessage());
                return null;
            }
        }
        return null;
    }

    public Double getAsDouble(String name) {
        String val = getAsString(name);
        if (val != null) {
            try {
                return Double.parseDouble(val);
            } catch (NumberFormatException e) {
                context.out.writeln(e.getMessage());
                return null;
            }
        }
        return null;
    }

    public String getAsString(String name) {
        // Values loaded from a file win over system properties; the name "runs" falls back to the
        // property "via.script.runs".
        String val = parameters.get(name);
        if (val == null)
            val = System.getProperty("via.script." + name);
        return val;
    }
}
