// Stand-in for Jenkins core.
package hudson.slaves;

import hudson.FilePath;

import java.io.File;

/** Workspace helpers. */
public final class WorkspaceList {
    private WorkspaceList() {}

    /** @return the sibling {@code <name>@tmp} of the workspace, or null when it has no parent */
    public static FilePath tempDir(FilePath ws) {
        String parent = new File(ws.getRemote()).getParent();
        // The separator is always @ here; Jenkins reads it from a system property.
        return parent == null ? null : new FilePath(ws.getChannel(), new File(parent, ws.getName() + "@tmp").getPath());
    }
}
