// Stand-in for Jenkins core.
package hudson.model;

/** One build of a job. */
public abstract class Run<JobT, RunT> {}
