// Stand-in for Jenkins core.
package hudson;

import java.util.Map;
import java.util.TreeMap;

/** Environment variables, with names compared case-insensitively as on Windows. */
public class EnvVars extends TreeMap<String, String> {
    private static final long serialVersionUID = 1L;

    /**
     * Null values are stored here, whereas Jenkins's EnvVars.put rejects them with
     * IllegalArgumentException.
     */
    public EnvVars(Map<String, String> m) {
        super(String.CASE_INSENSITIVE_ORDER);
        putAll(m);
    }

    /** Returns the variable's value, or {@code defaultValue} when it is unset. */
    public String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }
}
