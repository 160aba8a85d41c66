// Stand-in for Jenkins core.
package hudson.model;

/** Describes a kind of configurable object to Jenkins. */
public abstract class Descriptor<T> {
    /** @return the name shown to users */
    public abstract String getDisplayName();
}
