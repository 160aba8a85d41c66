// Example, part of the Jenkins stand-in: it does Jenkins's part of one build and no more, then
// runs the plugin's step with the program's arguments.
package example;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.Secret;
import io.jenkins.plugins.har.cli.HarnessCliStep;
import io.jenkins.plugins.har.cli.HarnessGlobalConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jenkins.model.GlobalConfiguration;

/** One build that runs {@code harness args: [program arguments]}. */
public final class HarnessBuild {
    private HarnessBuild() {}

    /** Runs the build; {@code -Dharness.apiToken=...} and the like fill the global configuration. */
    public static void main(String[] args) throws Exception {
        // As the configuration form would set it.
        HarnessGlobalConfiguration config = new HarnessGlobalConfiguration();
        config.setApiUrl(System.getProperty("harness.apiUrl"));
        config.setApiToken(Secret.fromString(System.getProperty("harness.apiToken")));
        config.setOrgId(System.getProperty("harness.orgId"));
        config.setProjectId(System.getProperty("harness.projectId"));
        GlobalConfiguration.all().add(config);

        TaskListener listener = () -> System.out;
        FilePath workspace = new FilePath(new File("target/workspace").getAbsoluteFile());
        workspace.mkdirs();
        try {
            new HarnessCliStep(List.of(args)).perform(new Run<>() {}, workspace,
                    new EnvVars(System.getenv()), new Launcher.LocalLauncher(listener), listener);
            System.out.println("Finished: SUCCESS");
        } catch (IOException e) {
            // As Jenkins does: an AbortException's message alone, the stack of any other failure.
            if (e instanceof AbortException) {
                System.out.println("ERROR: " + e.getMessage());
            } else {
                e.printStackTrace(System.out);
            }
            System.out.println("Finished: FAILURE");
        }
    }
}
