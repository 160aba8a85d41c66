// Stand-in for Jenkins core.
package hudson.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/** A command line whose arguments may be masked when it is logged. */
public class ArgumentListBuilder {
    private final List<String> args = new ArrayList<>();
    private final BitSet mask = new BitSet();

    public ArgumentListBuilder(String... args) {
        this.args.addAll(List.of(args));
    }

    /** Adds one argument, hidden in the log when {@code mask} is set. */
    public ArgumentListBuilder add(String a, boolean mask) {
        this.mask.set(args.size(), mask);
        args.add(a);
        return this;
    }

    /** @return the same command run by {@code cmd.exe}, with each argument's mask kept */
    public ArgumentListBuilder toWindowsCommand() {
        // Jenkins also quotes the arguments and appends && exit %%ERRORLEVEL%%. This stub only
        // puts cmd.exe /C in front.
        ArgumentListBuilder windows = new ArgumentListBuilder("cmd.exe", "/C");
        for (int i = 0; i < args.size(); i++) {
            windows.add(args.get(i), mask.get(i));
        }
        return windows;
    }

    /** @return the arguments */
    public List<String> toList() {
        return new ArrayList<>(args);
    }

    /** @return for each argument, whether it is masked */
    public boolean[] toMaskArray() {
        boolean[] result = new boolean[args.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = mask.get(i);
        }
        return result;
    }
}
