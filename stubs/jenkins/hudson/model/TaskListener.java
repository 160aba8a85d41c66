// Stand-in for Jenkins core.
package hudson.model;

import java.io.PrintStream;

/** Receives a build's log. */
public interface TaskListener {
    /** @return the stream that writes to the build log */
    PrintStream getLogger();
}
