// Stand-in for Jenkins core.
package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Descriptor;

/** Describes a kind of build step. */
public abstract class BuildStepDescriptor<T> extends Descriptor<T> {
    /** @return whether a freestyle job of {@code jobType} may add the step */
    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);
}
