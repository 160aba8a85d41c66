/*
 * Tests HarnessCliSupport's helpers directly, then runs HarnessCliStep end to end with
 * HARNESS_CLI_PATH pointing at stubs/harness-cli. The helper tests pin down several rules: how
 * HARNESS_CLI_PATH becomes a binary path, and which arguments are masked and collected as secrets.
 * They also fix which credentials win between the build environment, a profile and the global
 * configuration, and which spec files reach the private CLI home. All output goes to one in-memory
 * log through a lambda listener. The configuration registry is static, so each test registers what
 * it needs and the after-each hook empties it.
 */
package io.jenkins.plugins.har.cli;

import static io.jenkins.plugins.har.cli.HarnessCliSupport.ENV_API_KEY;
import static io.jenkins.plugins.har.cli.HarnessCliSupport.ENV_API_URL;
import static io.jenkins.plugins.har.cli.HarnessCliSupport.ENV_ORG;
import static io.jenkins.plugins.har.cli.HarnessCliSupport.ENV_PROFILE;
import static io.jenkins.plugins.har.cli.HarnessCliSupport.ENV_PROJECT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.TaskListener;
import hudson.util.Secret;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jenkins.model.GlobalConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of {@link HarnessCliSupport}, then the jobs run through {@link HarnessCliStep} with the CLI stand-in. */
class HarnessCliSupportTest {
    /**
     * Fresh for every test. It holds the workspace ws, its sibling ws@tmp and the shared cli
     * directory.
     */
    @TempDir
    Path tmp;

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream logger = new PrintStream(log, true, StandardCharsets.UTF_8);
    /**
     * Everything the code under test logs lands in log, so assertions can search the text.
     */
    private final TaskListener listener = () -> logger;

    @AfterEach
    void unregister() {
        // Without this, a configuration registered by one test would still be found by
        // HarnessGlobalConfiguration.get in the next test.
        GlobalConfiguration.all().clear();
    }

    /** Registers a global configuration with the given token, URL, organization and project. */
    private static void configure(String token, String url, String org, String project) {
        // All four setters run before the add, so the instance is complete by the time it can be
        // found.
        HarnessGlobalConfiguration config = new HarnessGlobalConfiguration();
        config.setApiToken(Secret.fromString(token));
        config.setApiUrl(url);
        config.setOrgId(org);
        config.setProjectId(project);
        GlobalConfiguration.all().add(config);
    }

    private static EnvVars env(String... pairs) {
        // Starts empty rather than from the host environment, so outside variables cannot change
        // the results. An odd number of pairs throws on the last name.
        EnvVars env = new EnvVars(Map.of());
        for (int i = 0; i < pairs.length; i += 2) {
            env.put(pairs[i], pairs[i + 1]);
        }
        return env;
    }

    private EnvVars commandEnv(EnvVars env, String... args) throws Exception {
        // Only the returned variables are checked; warnings end up in log.
        return HarnessCliSupport.commandEnvironment(env, args, new FilePath(tmp.resolve("ws").toFile()), false, listener);
    }

    @Test
    void cliPathAndStripCliName() {
        // A blank path gives the bare binary name. A directory with either kind of slash is
        // normalised to the platform's separator, and its trailing separator is not doubled.
        assertEquals("harness", HarnessCliSupport.cliPath(env("HARNESS_CLI_PATH", " "), false));
        assertEquals("D:\\h\\harness.exe", HarnessCliSupport.cliPath(env("HARNESS_CLI_PATH", "D:/h/"), true));
        assertEquals("/opt/h/harness", HarnessCliSupport.cliPath(env("HARNESS_CLI_PATH", "/opt\\h\\"), false));
        // The first word is compared without regard to case. A harness in a later position stays,
        // and when nothing is stripped the very same array comes back.
        assertArrayEquals(new String[] {"registry"}, HarnessCliSupport.stripCliName(new String[] {"Harness", "registry"}));
        String[] args = {"registry", "harness"};
        assertSame(args, HarnessCliSupport.stripCliName(args));
    }

    @Test
    void apiTokensAreMaskedInTheCommandAndCollectedAsSecrets() {
        configure("cfg", "", "", "");
        String[] args = {"--api-token", "abc", "--api-token=def", "--api-token=", "list", "--api-token"};
        // The command has seven entries with "harness" first. The value after a separate
        // --api-token is masked, and each inline --api-token=... is masked whole, even when empty.
        // A trailing --api-token with no value masks nothing.
        assertArrayEquals(new boolean[] {false, false, true, true, true, false, false},
                HarnessCliSupport.command("harness", args).toMaskArray());
        // The order is configured token, build key, then argument values as they appear. The empty
        // inline value and the trailing flag add nothing.
        assertEquals(List.of("cfg", "key", "abc", "def"), HarnessCliSupport.secrets(env(ENV_API_KEY, "key"), args));
    }

    @Test
    void commandEnvironmentPrecedence() throws Exception {
        // With no configuration and an empty build environment, no key is set and only a warning
        // is logged.
        assertNull(commandEnv(env()).get(ENV_API_KEY));
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("WARNING: Harness API Token is not configured"));

        // The URL is blank on purpose, to show the default taking its place below.
        configure("cfg", " ", "org", "proj");
        // A profile, given as an argument or by the build, leaves the credentials alone.
        assertNull(commandEnv(env(), "--profile=p").get(ENV_API_KEY));
        assertNull(commandEnv(env(ENV_PROFILE, "p")).get(ENV_API_KEY));
        // A build key wins over the configured token and gets no URL from the configuration.
        EnvVars build = commandEnv(env(ENV_API_KEY, "key"));
        assertEquals("key", build.get(ENV_API_KEY));
        assertNull(build.get(ENV_API_URL));
        // The build key is kept without a URL, and the gap is only warned about.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("is set without HARNESS_API_URL"));
        // The configured token comes with the default URL; org and project fill only gaps.
        EnvVars configured = commandEnv(env(ENV_PROJECT, "mine"));
        assertEquals("cfg", configured.get(ENV_API_KEY));
        assertEquals("https://app.harness.io", configured.get(ENV_API_URL));
        assertEquals("org", configured.get(ENV_ORG));
        assertEquals("mine", configured.get(ENV_PROJECT));
    }

    /**
     * Fails the test if the timestamp cannot be set, because the sync compares these exact
     * millisecond values.
     */
    private static void write(Path file, String text, long modified) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        assertTrue(file.toFile().setLastModified(modified));
    }

    @Test
    void cliHomeSyncsOnlyMissingOrOlderTopLevelSpecs() throws Exception {
        // The shared home sits in cli-home beside the directory given as HARNESS_CLI_PATH.
        Path shared = tmp.resolve("cli/cli-home");
        EnvVars env = env("HARNESS_CLI_PATH", tmp.resolve("cli").toString());
        FilePath ws = new FilePath(tmp.resolve("ws").toFile());
        write(shared.resolve("spec/new.yaml"), "shared", 2000_000);
        // Without the HAR plugin binary the shared home is ignored.
        assertNull(HarnessCliSupport.cliHome(env, ws, false));

        write(shared.resolve("bin/har"), "", 1000_000);
        // The workspace "/" has no parent, so no ws@tmp can be formed and cliHome aborts instead
        // of returning null.
        assertThrows(AbortException.class, () -> HarnessCliSupport.cliHome(env, new FilePath(new File("/")), false));

        // The private home lives in the workspace's @tmp sibling, outside the workspace itself.
        Path own = tmp.resolve("ws@tmp/harness-cli-home/spec");
        write(shared.resolve("spec/older.yaml"), "shared", 2000_000);
        write(own.resolve("older.yaml"), "private", 1000_000);
        write(shared.resolve("spec/same.yaml"), "shared", 2000_000);
        write(own.resolve("same.yaml"), "private", 2000_000);
        write(shared.resolve("spec/sub/deep.yaml"), "shared", 2000_000);
        write(shared.resolve("spec/notes.txt"), "shared", 2000_000);

        assertEquals(own.getParent().toString(), HarnessCliSupport.cliHome(env, ws, false).getRemote());
        // new.yaml is copied; older.yaml is replaced, because the shared copy's 2,000,000 beats
        // the private 1,000,000; same.yaml is kept, because its times are equal. sub/deep.yaml and
        // notes.txt never arrive, since only top-level .yaml files take part.
        assertEquals(Set.of("new.yaml", "older.yaml", "same.yaml"), Set.of(own.toFile().list()));
        assertEquals("shared", Files.readString(own.resolve("new.yaml")));
        assertEquals("shared", Files.readString(own.resolve("older.yaml")));
        assertEquals("private", Files.readString(own.resolve("same.yaml")));
    }

    /** Runs the step in a fresh log and returns the log. */
    private String perform(Map<String, String> vars, String... args) throws Exception {
        log.reset();
        EnvVars env = new EnvVars(vars);
        // Resolved from the JVM's working directory, so the step runs the binary under
        // stubs/harness-cli and never one found on PATH.
        env.put("HARNESS_CLI_PATH", new File("stubs/harness-cli").getAbsolutePath());
        FilePath workspace = new FilePath(tmp.resolve("ws").toFile());
        workspace.mkdirs();
        // A null Run is enough, because perform never reads it.
        new HarnessCliStep(List.of(args)).perform(null, workspace, env, new Launcher.LocalLauncher(listener), listener);
        return log.toString(StandardCharsets.UTF_8);
    }

    @Test
    void runsTheCommandAndFailsOnANonZeroExit() throws Exception {
        assertTrue(perform(Map.of(ENV_API_KEY, "pat.build"), "harness", "registry", "list")
                .contains("\nharness registry list\n"));
        // With no key and no configuration the process exits with 1. The step turns that into an
        // AbortException whose message names the code.
        AbortException e = assertThrows(AbortException.class, () -> perform(Map.of(), "registry", "list"));
        assertTrue(e.getMessage().contains("code 1"));
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Error: no credentials"));
    }

    @Test
    void configuredCredentialsReachTheCliUnlessTheBuildBringsItsOwn() throws Exception {
        configure("pat.cfg", "https://cfg.example", "org", "proj");
        // With no build variables, the configured URL, organization and project all reach the
        // process.
        assertTrue(perform(Map.of(), "list").contains("url: https://cfg.example org: org project: proj\n"));
        // Once the build brings its own key, the configured organization and project are not
        // filled in, so both print empty.
        assertTrue(perform(Map.of(ENV_API_KEY, "pat.build", ENV_API_URL, "https://build.example"), "list")
                .contains("url: https://build.example org:  project: \n"));
        assertTrue(perform(Map.of(ENV_API_KEY, "pat.build"), "list", "--profile", "dev").endsWith("profile: dev"));
    }

    @Test
    void secretsReadMaskedInTheLog() throws Exception {
        configure("pat.cfg", "", "", "");
        String configured = perform(Map.of(), "list");
        // The configured token is never an argument, yet the output shows it only as ****.
        assertTrue(configured.endsWith("token: ****"), configured);
        String given = perform(Map.of(ENV_API_KEY, "pat.build"), "list", "--api-token=pat.arg");
        // The launcher prints the inline token argument as eight asterisks. The process output
        // shows both tokens as ****, and no "pat." text survives in either log.
        assertTrue(given.contains("list ********\n") && given.contains("--api-token=****\n") && given.endsWith("token: ****"));
        assertFalse((configured + given).contains("pat."));
    }

    @Test
    void privateCliHomeGetsTheSpec() throws Exception {
        assertTrue(perform(Map.of(ENV_API_KEY, "pat.build"), "list").contains("specs: registry.yaml\n"));
        // The spec file is copied into ws@tmp/harness-cli-home/spec before the process runs.
        assertTrue(Files.exists(tmp.resolve("ws@tmp/harness-cli-home/spec/registry.yaml")));
    }
}
