// Stand-in for Jenkins core: it starts real processes on this machine.
package hudson;

import hudson.model.TaskListener;
import hudson.util.ArgumentListBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

/** Starts processes on a node. */
public abstract class Launcher {
    /** Receives the logged command lines. */
    protected final TaskListener listener;

    protected Launcher(TaskListener listener) {
        this.listener = listener;
    }

    public boolean isUnix() {
        return File.pathSeparatorChar == ':';
    }

    public ProcStarter launch() {
        return new ProcStarter();
    }

    /** Collects a process's settings, then starts it. */
    public final class ProcStarter {
        private Map<String, String> envs = Map.of();
        private FilePath pwd;
        private ArgumentListBuilder cmds;
        private OutputStream stdout;
        private OutputStream stderr;

        /** Sets variables over the inherited environment. */
        public ProcStarter envs(Map<String, String> overrides) {
            envs = overrides;
            return this;
        }

        public ProcStarter pwd(FilePath workDir) {
            pwd = workDir;
            return this;
        }

        public ProcStarter cmds(ArgumentListBuilder args) {
            cmds = args;
            return this;
        }

        public ProcStarter stdout(OutputStream out) {
            stdout = out;
            return this;
        }

        public ProcStarter stderr(OutputStream err) {
            stderr = err;
            return this;
        }

        /**
         * Logs the command line with its masked arguments hidden, then runs the process and waits
         * for it and both its streams.
         *
         * @return the exit code
         */
        public int join() throws IOException, InterruptedException {
            List<String> args = cmds.toList();
            boolean[] masks = cmds.toMaskArray();
            // Jenkins prints the working directory in brackets before the $. This stub prints only
            // the $ and the arguments.
            StringBuilder line = new StringBuilder("$");
            for (int i = 0; i < masks.length; i++) {
                line.append(' ').append(masks[i] ? "********" : args.get(i));
            }
            listener.getLogger().println(line);
            ProcessBuilder builder = new ProcessBuilder(args).directory(new File(pwd.getRemote()));
            builder.environment().putAll(envs);
            Process process = builder.start();
            Thread errors = new Thread(() -> copy(process.getErrorStream(), stderr));
            errors.start();
            copy(process.getInputStream(), stdout);
            errors.join();
            return process.waitFor();
        }

        private void copy(InputStream in, OutputStream out) {
            try (in) {
                in.transferTo(out);
                out.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Starts processes on this machine. */
    public static class LocalLauncher extends Launcher {
        public LocalLauncher(TaskListener listener) {
            super(listener);
        }
    }
}
