// Stand-in for Jenkins core.
package hudson.tasks;

/** A build step. */
public abstract class Builder {}
