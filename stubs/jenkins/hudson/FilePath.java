// Stand-in for Jenkins core: it works on the local disk, and carries a channel but never uses it.
package hudson;

import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** A file or directory on a node. */
public final class FilePath implements Serializable {
    private static final long serialVersionUID = 1L;

    private final transient VirtualChannel channel;
    private final String remote;

    public FilePath(VirtualChannel channel, String remote) {
        this.channel = channel;
        this.remote = remote;
    }

    public FilePath(File localPath) {
        this(null, localPath.getPath());
    }

    public VirtualChannel getChannel() {
        return channel;
    }

    public String getRemote() {
        return remote;
    }

    public String getName() {
        return file().getName();
    }

    public FilePath child(String relOrAbsolute) {
        // An absolute argument is appended under this path here. Jenkins's child uses an absolute
        // argument as it stands.
        return new FilePath(channel, new File(remote, relOrAbsolute).getPath());
    }

    public boolean exists() throws IOException, InterruptedException {
        return file().exists();
    }

    public void mkdirs() throws IOException, InterruptedException {
        Files.createDirectories(file().toPath());
    }

    /** @return the files below this directory whose relative paths match the glob {@code includes} */
    public FilePath[] list(String includes) throws IOException, InterruptedException {
        Path dir = file().toPath();
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + includes);
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(p -> Files.isRegularFile(p) && matcher.matches(dir.relativize(p)))
                    .map(p -> new FilePath(channel, p.toString()))
                    .toArray(FilePath[]::new);
        }
    }

    public long lastModified() throws IOException, InterruptedException {
        return file().lastModified();
    }

    /** Copies this file's content, not its timestamp, to {@code target}. */
    public void copyTo(FilePath target) throws IOException, InterruptedException {
        Files.copy(file().toPath(), target.file().toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Runs {@code callable} on this file, on the node that holds it. */
    public <T> T act(FileCallable<T> callable) throws IOException, InterruptedException {
        return callable.invoke(file(), channel);
    }

    private File file() {
        return new File(remote);
    }

    /** An action on a file, run on the node that holds it. */
    public interface FileCallable<T> extends Serializable {
        T invoke(File f, VirtualChannel channel) throws IOException, InterruptedException;
    }
}
