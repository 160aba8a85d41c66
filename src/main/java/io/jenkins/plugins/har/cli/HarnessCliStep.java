/*
 * Defines the Pipeline step `harness`. The step passes its argument list, the workspace, the build
 * environment and the launcher to HarnessCliSupport.run. It fails the build whenever the exit code
 * that run returns is not zero.
 */
package io.jenkins.plugins.har.cli;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;

import java.io.IOException;
import java.util.List;

import jenkins.tasks.SimpleBuildStep;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * The build step that runs one Harness CLI command, e.g.
 * `harness args: ['harness', 'registry', 'list']` in a Pipeline.
 */
public class HarnessCliStep extends Builder implements SimpleBuildStep {
    private final List<String> args;

    /**
     * @param args the CLI arguments, optionally with a leading `harness`
     */
    @DataBoundConstructor
    public HarnessCliStep(List<String> args) {
        // Stored as bound, with no copy and no check. perform turns it into an array on every run.
        this.args = args;
    }

    /** @return the CLI arguments */
    public List<String> getArgs() {
        return args;
    }

    /**
     * Runs the command; a non-zero exit fails the step.
     */
    @Override
    public void perform(Run<?, ?> run, FilePath workspace, EnvVars env, Launcher launcher, TaskListener listener)
            throws InterruptedException, IOException {
        // The step adds no logic of its own: command building, credentials and log masking all
        // happen inside HarnessCliSupport.run. The Run argument is never read.
        HarnessCliSupport.Result result =
                HarnessCliSupport.run(launcher, workspace, env, args.toArray(new String[0]), listener);
        if (result.exitCode() != 0) {
            // An AbortException is reported by its message alone, with no stack trace. So an exit
            // code of 1 leaves "[harness] The Harness CLI exited with code 1." as the last line.
            throw new AbortException("[harness] The Harness CLI exited with code " + result.exitCode() + ".");
        }
    }

    /**
     * The step's descriptor, which makes it the Pipeline step `harness`.
     */
    @Extension
    @Symbol("harness")
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {
        /**
         * A Pipeline step only: a freestyle form has no way to enter an argument list.
         */
        @Override
        public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            return false;
        }

        @Override
        public String getDisplayName() {
            return "Run the Harness CLI";
        }
    }
}
