// Stand-in for Forge's Configuration: a working .cfg file of "[category]" sections, "key=value" lines and "#" comments.
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration {
    private final File file;
    private final Map<String, Map<String, Property>> categories = new LinkedHashMap<String, Map<String, Property>>();
    private final Map<String, String> categoryComments = new HashMap<String, String>();
    private boolean changed = false;

    public Configuration(File file) {
        this.file = file;
    }

    /** Reads the file's values; comments are given again by the getters. */
    public void load() {
        categories.clear();
        if (!file.exists()) {
            return;
        }
        try {
            Map<String, Property> category = null;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                int eq = line.indexOf('=');
                // Forge writes categories as name { ... } blocks with typed lines such as
                // I:name=value; this stub reads and writes [name] sections with bare key=value
                // lines.
                if (line.startsWith("[") && line.endsWith("]")) {
                    category = category(line.substring(1, line.length() - 1).trim());
                } else if (category != null && !line.startsWith("#") && eq > 0) {
                    category.put(line.substring(0, eq).trim(), new Property(line.substring(eq + 1).trim()));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + file, e);
        }
    }

    public void save() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Map<String, Property>> category : categories.entrySet()) {
            appendComment(out, categoryComments.get(category.getKey()));
            out.append('[').append(category.getKey()).append("]\n");
            for (Map.Entry<String, Property> property : category.getValue().entrySet()) {
                appendComment(out, property.getValue().comment);
                out.append(property.getKey()).append('=').append(property.getValue().value).append('\n');
            }
            out.append('\n');
        }
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), Collections.singletonList(out.toString().trim()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write " + file, e);
        }
        changed = false;
    }

    private static void appendComment(StringBuilder out, String comment) {
        if (comment != null) {
            for (String line : comment.split("\n", -1)) {
                out.append("# ").append(line).append('\n');
            }
        }
    }

    public boolean hasChanged() {
        return changed;
    }

    private Map<String, Property> category(String name) {
        Map<String, Property> category = categories.get(name);
        if (category == null) {
            category = new LinkedHashMap<String, Property>();
            categories.put(name, category);
        }
        return category;
    }

    public void setCategoryComment(String category, String comment) {
        category(category);
        categoryComments.put(category, comment);
    }

    /** The stored property, or the default stored with its comment when the key is absent. */
    private Property get(String category, String key, String defaultValue, String comment) {
        Property property = category(category).get(key);
        if (property == null) {
            property = new Property(defaultValue);
            category(category).put(key, property);
            changed = true;
        }
        if (comment != null) {
            property.comment = comment;
        }
        return property;
    }

    public Property get(String category, String key, boolean defaultValue) {
        return get(category, key, String.valueOf(defaultValue), null);
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        return Boolean.parseBoolean(get(category, name, String.valueOf(defaultValue), comment).value);
    }

    public String getString(String name, String category, String defaultValue, String comment) {
        return get(category, name, defaultValue, comment).value;
    }

    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        // Unlike Forge, a stored decimal such as 2.7 is truncated to 2 rather than replaced by the
        // default, and the comment gets no range note.
        return (int) Math.max(minValue, Math.min(maxValue, getNumber(category, name, String.valueOf(defaultValue), comment)));
    }

    public float getFloat(String name, String category, float defaultValue, float minValue, float maxValue, String comment) {
        return (float) Math.max(minValue, Math.min(maxValue, getNumber(category, name, String.valueOf(defaultValue), comment)));
    }

    /** The stored number, or the default where the stored value is no number. */
    private double getNumber(String category, String name, String defaultValue, String comment) {
        try {
            return Double.parseDouble(get(category, name, defaultValue, comment).value);
        } catch (NumberFormatException e) {
            return Double.parseDouble(defaultValue);
        }
    }

    /** A list is stored as its entries joined by commas. */
    public String[] getStringList(String name, String category, String[] defaultValues, String comment) {
        // Forge writes lists one entry per line between < and >; joined by commas here, an entry
        // holding a comma comes back as two.
        String value = get(category, name, String.join(",", defaultValues), comment).value;
        return value.isEmpty() ? new String[0] : value.split(",");
    }
}
