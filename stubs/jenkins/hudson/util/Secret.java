// Stand-in for Jenkins core: the value stays in memory, with no Jenkins home to encrypt it into.
package hudson.util;

/** A value kept out of forms and logs, such as a token. */
public final class Secret {
    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    /** @return a secret holding {@code data}, or the empty string for null */
    public static Secret fromString(String data) {
        // Jenkins first tries to decrypt data; here it is always kept as given.
        return new Secret(data == null ? "" : data);
    }

    /** @return the plain value of {@code s}, or the empty string for null */
    public static String toString(Secret s) {
        return s == null ? "" : s.value;
    }
}
