// Stand-in for Jenkins core.
package jenkins;

import hudson.FilePath;

/** A file action that the controller may send to an agent. */
public abstract class MasterToSlaveFileCallable<T> implements FilePath.FileCallable<T> {
    private static final long serialVersionUID = 1L;
}
