/*
 * Chooses the file names of the Harness CLI and of the HAR plugin binary from a Windows flag
 * supplied by the caller. The tests show cliPath appending the CLI name to HARNESS_CLI_PATH. They
 * also show that a shared CLI home is ignored unless its bin directory holds the HAR plugin
 * binary.
 */
package io.jenkins.plugins.har.cli;

/**
 * Names of the binaries on the agent's operating system.
 */
public final class HarnessOsUtils {
    /**
     * Static helpers only; this class is not instantiated.
     */
    private HarnessOsUtils() {}

    /**
     * Returns the file name of the Harness CLI.
     *
     * @param isWindows whether the binary runs on Windows
     * @return `harness`, or `harness.exe` on Windows
     */
    public static String getBinaryName(boolean isWindows) {
        return isWindows ? "harness.exe" : "harness";
    }

    /**
     * Returns the file name of the HAR plugin binary in the CLI home's `bin` directory.
     *
     * @param isWindows whether the binary runs on Windows
     * @return `har`, or `har.exe` on Windows
     */
    public static String getHarPluginBinaryName(boolean isWindows) {
        return isWindows ? "har.exe" : "har";
    }
}
