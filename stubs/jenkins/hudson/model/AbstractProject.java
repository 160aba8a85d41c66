// Stand-in for Jenkins core.
package hudson.model;

/** A freestyle job. */
public abstract class AbstractProject {}
