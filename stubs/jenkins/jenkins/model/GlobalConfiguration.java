// Stand-in for Jenkins core: with no Jenkins home, load and save keep the values in this instance.
package jenkins.model;

import hudson.ExtensionList;

/** A section of Manage Jenkins -> System. */
public abstract class GlobalConfiguration {
    private static final ExtensionList<GlobalConfiguration> ALL = new ExtensionList<>();

    /** @return the registered global configurations */
    public static ExtensionList<GlobalConfiguration> all() {
        // Holds only instances added by hand, whereas Jenkins registers @Extension classes itself.
        return ALL;
    }

    /** Reads the saved values; there are none without a Jenkins home. */
    public void load() {}

    /** Persists the values; without a Jenkins home they stay in this instance. */
    public void save() {}
}
