package io.jenkins.plugins.har.cli;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.console.LineTransformationOutputStream;
import hudson.model.TaskListener;
import hudson.remoting.VirtualChannel;
import hudson.slaves.WorkspaceList;
import hudson.util.ArgumentListBuilder;
import hudson.util.Secret;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jenkins.MasterToSlaveFileCallable;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.StringUtils;

/**
 * Shared mechanics for steps that run the real Harness CLI.
 *
 * <p>Here we only handle the details common to every CLI run: find the binary,
 * pick the command's environment, stream output with secrets hidden, and return
 * what the CLI printed.
 */
public final class HarnessCliSupport {
    /** Harness API key. */
    static final String ENV_API_KEY = "HARNESS_API_KEY";

    /** Harness API URL. */
    static final String ENV_API_URL = "HARNESS_API_URL";

    /** Default organization. */
    static final String ENV_ORG = "HARNESS_ORG";

    /** Default project. */
    static final String ENV_PROJECT = "HARNESS_PROJECT";

    /** CLI configuration profile. */
    static final String ENV_PROFILE = "HARNESS_PROFILE";

    /** CLI option that holds the token. */
    static final String API_TOKEN_FLAG = "--api-token";
    /** CLI option that selects a profile. */
    static final String PROFILE_FLAG = "--profile";

    /**
     * Subdirectory of the workspace's temporary directory used as `HARNESS_CLI_HOME`.
     */
    static final String WORKSPACE_CLI_HOME_DIR = "harness-cli-home";

    /** Replacement text for secrets in logged output. */
    private static final String MASK = "****";

    /**
     * Static helpers only; this class is not instantiated.
     */
    private HarnessCliSupport() {}

    /**
     * One CLI invocation: its exit status and everything it printed
     * on stdout (stderr goes to the build log, not here).
     *
     * @param exitCode process exit status
     * @param output   raw (unmasked) stdout
     */
    public record Result(int exitCode, String output) {}

    /**
     * Runs the Harness CLI with the user's arguments and returns the captured result.
     *
     * <p>Authentication, the CLI home, stdout/stderr streaming, and secret masking
     * are all handled here, but the return policy is not. The caller decides
     * whether the exit code is an error or the output has to parse.
     *
     * @param launcher the launcher for the node
     * @param workspace the workspace in which the CLI runs
     * @param env the step's environment
     * @param rawArgs CLI arguments, optionally including a leading `harness`
     * @param listener build listener
     * @return the exit code and captured stdout
     * @throws IOException if the CLI cannot be launched
     * @throws InterruptedException if the step is interrupted
     */
    public static Result run(
            Launcher launcher, FilePath workspace, EnvVars env, String[] rawArgs, TaskListener listener)
            throws IOException, InterruptedException {
        boolean isWindows = !launcher.isUnix();
        String cliPath = cliPath(env, isWindows);
        listener.getLogger().println("[harness] Using binary: " + cliPath);

        String[] args = stripCliName(rawArgs);
        EnvVars commandEnv = commandEnvironment(env, args, workspace, isWindows, listener);
        // The secrets are taken from the command environment, so they include a token injected
        // from the global configuration.
        List<String> secrets = secrets(commandEnv, args);

        ArgumentListBuilder cmd = command(cliPath, args);
        // The Windows form is derived from the finished list, after the token arguments were
        // marked as masked.
        if (isWindows) {
            cmd = cmd.toWindowsCommand();
        }

        // Stdout goes both to the masked build log and, unmasked, to the result.
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Stdout and stderr get separate masking streams so that partial lines from the two pipes
        // never share one line buffer.
        MaskingOutputStream stdoutLog = new MaskingOutputStream(listener.getLogger(), secrets);
        MaskingOutputStream stderrLog = new MaskingOutputStream(listener.getLogger(), secrets);
        int exitCode = launcher.launch()
                .envs(commandEnv)
                .pwd(workspace)
                .cmds(cmd)
                .stdout(new TeeOutputStream(stdoutLog, captured))
                .stderr(stderrLog)
                .join();

        // Both streams hold back an unterminated last line until a newline arrives. Flushing here
        // writes that tail, masked, to the log; without it a final line with no newline would
        // never be printed.
        stdoutLog.forceEol();
        stderrLog.forceEol();
        // This text is unmasked. Anything that logs it must pass it through mask() first.
        return new Result(exitCode, captured.toString(StandardCharsets.UTF_8));
    }

    /**
     * Returns the command-line path of the Harness binary.
     *
     * <p>`HARNESS_CLI_PATH` must point to a directory; the binary name is derived
     * from {@code isWindows}. Without it, the bare binary name is returned.
     *
     * @param env the step's environment
     * @param isWindows whether the command will run on Windows
     * @return the binary path
     */
    public static String cliPath(EnvVars env, boolean isWindows) {
        String binaryName = HarnessOsUtils.getBinaryName(isWindows);
        String cliDir = env.get("HARNESS_CLI_PATH", "");
        // A blank HARNESS_CLI_PATH counts as unset. The bare binary name is then resolved by the
        // process's PATH.
        if (StringUtils.isBlank(cliDir)) {
            return binaryName;
        }
        return joinPath(cliDir, binaryName, isWindows);
    }

    /**
     * Resolves a private CLI home in the workspace's temporary directory.
     *
     * <p>The shared `cli-home` directory next to the binary is used only when it
     * contains the HAR plugin binary. Its specs are then copied into the private
     * home, so the shared directory is never written to.
     *
     * @param env the step's environment
     * @param workspace the workspace used to reach the agent's private temp
     *        directory
     * @param isWindows whether path joins are performed with Windows separators
     * @return the private CLI home, or null when no shared CLI home is available
     * @throws IOException if files cannot be copied
     * @throws InterruptedException if the agent action is interrupted
     */
    public static FilePath cliHome(EnvVars env, FilePath workspace, boolean isWindows)
            throws IOException, InterruptedException {
        String cliDir = env.get("HARNESS_CLI_PATH", "");
        if (StringUtils.isBlank(cliDir)) {
            return null;
        }
        FilePath sharedHome = new FilePath(workspace.getChannel(), joinPath(cliDir, "cli-home", isWindows));
        String harPlugin = HarnessOsUtils.getHarPluginBinaryName(isWindows);
        // Without the HAR plugin binary the shared home is ignored and no HARNESS_CLI_HOME is set,
        // so the CLI falls back to its own default.
        if (!sharedHome.child("bin").child(harPlugin).exists()) {
            return null;
        }
        // The temp directory is a sibling of the workspace, outside it. It is null when the
        // workspace has no parent.
        FilePath tempDir = WorkspaceList.tempDir(workspace);
        if (tempDir == null) {
            throw new AbortException("[harness] Cannot create a private CLI home for workspace "
                    + workspace.getRemote()
                    + ": it has no parent directory for temporary files.");
        }
        FilePath home = tempDir.child(WORKSPACE_CLI_HOME_DIR);
        // Specs are synced on every run, so updates in the shared home reach the private home.
        syncSpecs(sharedHome.child("spec"), home.child("spec"));
        return home;
    }

    /**
     * Refreshes the private specs from the shared CLI home.
     *
     * <p>A spec is copied when it is missing in the private home or older than
     * the shared one.
     *
     * @param from specs of the shared Harness CLI home ({@code HARNESS_CLI_PATH})
     * @param to specs of the private CLI home
     * @throws IOException if a spec cannot be copied
     * @throws InterruptedException if the agent action is interrupted
     */
    private static void syncSpecs(FilePath from, FilePath to) throws IOException, InterruptedException {
        to.mkdirs();
        // The pattern matches only `.yaml` files directly in the spec directory, not those in
        // subdirectories.
        for (FilePath spec : from.list("*.yaml")) {
            FilePath target = to.child(spec.getName());
            // A private copy that is as new as the shared spec, or newer, is kept. Equal
            // timestamps mean no copy.
            if (!target.exists() || target.lastModified() < spec.lastModified()) {
                // Stage the copy as a uniquely named temp file in the target
                // directory, then atomically swap it into place, so that two
                // builds refreshing the same spec never read a half-written one.
                FilePath staging = to.child(spec.getName() + "." + UUID.randomUUID() + ".tmp");
                spec.copyTo(staging);
                // The move runs on the agent that holds the staging file, and the target path is
                // resolved there.
                staging.act(new ReplaceFile(target.getRemote()));
            }
        }
    }

    /** Moves a staged file over {@code target} atomically, on the agent that holds it. */
    private static final class ReplaceFile extends MasterToSlaveFileCallable<Void> {
        /**
         * The callable is serialized to the agent.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The target is held as a path string rather than a File so that it is resolved on the
         * agent after serialization.
         */
        private final String target;

        ReplaceFile(String target) {
            this.target = target;
        }

        @Override
        public Void invoke(File file, VirtualChannel channel) throws IOException {
            Files.move(
                    file.toPath(),
                    Path.of(target),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return null;
        }
    }

    /**
     * Returns the environment used by the CLI command.
     *
     * @param env the effective environment for this build step
     * @param args command arguments after any leading `harness` was removed
     * @param workspace the workspace, used to reach the agent's temp directory
     * @param isWindows whether the private CLI-home path is built for Windows
     * @param listener build listener
     * @return the environment passed to the CLI process
     * @throws IOException if the CLI home cannot be synchronized
     * @throws InterruptedException if the agent action is interrupted
     */
    static EnvVars commandEnvironment(EnvVars env, String[] args, FilePath workspace, boolean isWindows, TaskListener listener)
            throws IOException, InterruptedException {
        // The copy keeps the caller's environment unchanged.
        EnvVars commandEnv = new EnvVars(env);

        // Point the CLI at a private home synced from HARNESS_CLI_PATH, when one
        // is available.
        FilePath cliHome = cliHome(env, workspace, isWindows);
        if (cliHome != null) {
            commandEnv.put("HARNESS_CLI_HOME", cliHome.getRemote());
        }

        // An explicit profile argument wins outright. No credentials are injected and the
        // build-environment values are left as they are.
        if (hasFlag(args, PROFILE_FLAG)) {
            listener.getLogger().println("[harness] Using the profile given by --profile.");
            return commandEnv;
        }

        // A profile from the build environment outranks any API key and the
        // global configuration.
        String profile = env.get(ENV_PROFILE);
        if (StringUtils.isNotBlank(profile)) {
            listener.getLogger().println("[harness] Using " + ENV_PROFILE + " '" + profile + "' from the build environment.");
            return commandEnv;
        }

        // A build/job environment credential has priority over the global token
        // and does not use any URL from Harness CLI Configuration: if no URL is
        // provided, the CLI decides the destination.
        if (StringUtils.isNotBlank(env.get(ENV_API_KEY))) {
            listener.getLogger().println("[harness] Using " + ENV_API_KEY + " from the build environment.");
            if (StringUtils.isBlank(env.get(ENV_API_URL))) {
                listener.getLogger()
                        .println("[harness] WARNING: " + ENV_API_KEY
                                + " is set without " + ENV_API_URL
                                + ", so the CLI sends the token to its default host (app.harness.io)."
                                + " The URL in Harness CLI Configuration is not used with a build token;"
                                + " set " + ENV_API_URL + " if your account is on another domain.");
            }
            return commandEnv;
        }

        String apiToken = configuredToken();
        if (StringUtils.isBlank(apiToken)) {
            listener.getLogger()
                    .println("[harness] WARNING: Harness API Token is not configured. Go to"
                            + " Manage Jenkins → System → Harness CLI Configuration, or set"
                            + " HARNESS_API_KEY for this build.");
            return commandEnv;
        }

        // Reaching this point means configuredToken() returned a non-blank value, which it does
        // only when the configuration exists.
        HarnessGlobalConfiguration config = HarnessGlobalConfiguration.get();
        String apiUrl = StringUtils.defaultIfBlank(config.getApiUrl(), "https://app.harness.io");
        commandEnv.put(ENV_API_KEY, apiToken);
        commandEnv.put(ENV_API_URL, apiUrl);
        // Org and project from the configuration only fill gaps. Values already in the build
        // environment are kept.
        if (StringUtils.isBlank(env.get(ENV_ORG))) {
            putIfNotBlank(commandEnv, ENV_ORG, config.getOrgId());
        }
        if (StringUtils.isBlank(env.get(ENV_PROJECT))) {
            putIfNotBlank(commandEnv, ENV_PROJECT, config.getProjectId());
        }
        listener.getLogger().println("[harness] Using API token from Harness CLI Configuration for " + apiUrl);
        return commandEnv;
    }

    /**
     * Builds the argument list without re-tokenizing its elements.
     *
     * <p>Arguments that carry the value of `--api-token` are marked as masked,
     * so {@link ArgumentListBuilder} hides them in the build log.
     */
    static ArgumentListBuilder command(String cliPath, String[] args) {
        ArgumentListBuilder cmd = new ArgumentListBuilder(cliPath);
        boolean tokenValueNext = false;
        for (String arg : args) {
            // Either form of the flag is masked. A bare `--api-token` marks only the argument
            // right after it, e.g. `--api-token abc list` masks `abc`, while `--api-token=abc`
            // masks the whole element.
            cmd.add(arg, tokenValueNext || arg.startsWith(API_TOKEN_FLAG + "="));
            tokenValueNext = arg.equals(API_TOKEN_FLAG);
        }
        return cmd;
    }

    /** Credentials that must never appear in the build log. */
    static List<String> secrets(EnvVars commandEnv, String[] args) {
        List<String> secrets = new ArrayList<>();
        // The configured token is masked even when this run does not inject it, in case the CLI
        // prints it anyway.
        addIfNotBlank(secrets, configuredToken());
        // This covers both a build-environment key and the configured token copied into the
        // command environment.
        addIfNotBlank(secrets, commandEnv.get(ENV_API_KEY));
        for (int i = 0; i < args.length; i++) {
            // A bare `--api-token` in last position contributes no secret.
            if (args[i].equals(API_TOKEN_FLAG) && i + 1 < args.length) {
                addIfNotBlank(secrets, args[i + 1]);
            } else if (args[i].startsWith(API_TOKEN_FLAG + "=")) {
                // `--api-token=` with nothing after it yields an empty value, which is skipped as
                // blank.
                addIfNotBlank(secrets, args[i].substring(API_TOKEN_FLAG.length() + 1));
            }
        }
        return secrets;
    }

    /** Replaces every secret occurrence in a line. */
    static String mask(String text, List<String> secrets) {
        if (text == null) {
            return null;
        }
        String masked = text;
        for (String secret : secrets) {
            // Replacement follows list order, and every occurrence of each secret is replaced.
            masked = masked.replace(secret, MASK);
        }
        return masked;
    }

    /**
     * Normalizes the user's CLI arguments.
     *
     * <p>Pipeline examples may write the executable name, but the binary is
     * selected separately. A leading `harness` must not reach the CLI as a
     * misleading subcommand.
     */
    public static String[] stripCliName(String[] args) {
        // The match ignores case, and only the first element is checked. When nothing is stripped,
        // the same array is returned.
        if (args.length > 0 && args[0].equalsIgnoreCase("harness")) {
            return Arrays.copyOfRange(args, 1, args.length);
        }
        return args;
    }

    private static boolean hasFlag(String[] args, String flag) {
        for (String arg : args) {
            if (arg.equals(flag) || arg.startsWith(flag + "=")) {
                return true;
            }
        }
        return false;
    }

    /**
     * This returns an empty string when no global configuration instance exists.
     */
    private static String configuredToken() {
        HarnessGlobalConfiguration config = HarnessGlobalConfiguration.get();
        return config == null ? "" : Secret.toString(config.getApiToken());
    }

    private static void addIfNotBlank(List<String> list, String value) {
        if (StringUtils.isNotBlank(value)) {
            list.add(value);
        }
    }

    private static void putIfNotBlank(EnvVars env, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            env.put(key, value);
        }
    }

    /**
     * Joins a directory and a child name using the agent's separator.
     *
     * <p>Both separators are accepted in the directory, but a Windows agent
     * always gets backslashes. This avoids passing mixed-separator paths such
     * as `D:/other\harness.exe`.
     */
    private static String joinPath(String dir, String child, boolean isWindows) {
        String sep = isWindows ? "\\" : "/";
        // Only one trailing separator is dropped. For example, `D:/h/` with `cli-home` on Windows
        // gives `D:\h\cli-home`, and `/opt/h/` on Unix gives `/opt/h/cli-home`.
        String base = dir.endsWith("/") || dir.endsWith("\\") ? dir.substring(0, dir.length() - 1) : dir;
        String fullPath = base + sep + child;
        // The whole path is rewritten, including separators inside the directory part.
        return isWindows ? fullPath.replace('/', '\\') : fullPath.replace('\\', '/');
    }

    /**
     * Masks secrets that may be split across the process's output chunks.
     *
     * <p>The Launcher emits output in arbitrary chunks. The token can therefore
     * arrive over several writes; this stream waits for the end of a line before
     * replacing secrets and then forwards that line to the log stream.
     */
    private static final class MaskingOutputStream extends LineTransformationOutputStream.Delegating {
        private final List<String> secrets;

        MaskingOutputStream(OutputStream out, List<String> secrets) {
            super(out);
            this.secrets = secrets;
        }

        @Override
        protected void eol(byte[] b, int len) throws IOException {
            // The buffered line, including its terminator, is decoded as UTF-8, masked, and
            // re-encoded before it is forwarded.
            out.write(mask(new String(b, 0, len, StandardCharsets.UTF_8), secrets).getBytes(StandardCharsets.UTF_8));
        }
    }
}
