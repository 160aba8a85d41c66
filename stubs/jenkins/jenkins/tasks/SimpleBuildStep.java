// Stand-in for Jenkins core.
package jenkins.tasks;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;

/** A build step that a Pipeline can run. */
public interface SimpleBuildStep {
    /** Runs the step in {@code workspace} with the build's environment. */
    void perform(Run<?, ?> run, FilePath workspace, EnvVars env, Launcher launcher, TaskListener listener)
            throws InterruptedException, IOException;
}
