// Stand-in for Jenkins core.
package hudson;

import java.util.ArrayList;

/** The registered instances of one extension point. */
public class ExtensionList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    /** Returns the registered instance of {@code type}, or null when none is registered. */
    public <U extends T> U get(Class<U> type) {
        for (T instance : this) {
            if (type.isInstance(instance)) {
                return type.cast(instance);
            }
        }
        return null;
    }
}
