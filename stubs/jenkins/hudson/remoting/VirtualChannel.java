// Stand-in for Jenkins core.
package hudson.remoting;

/** The connection to an agent; files of the controller have none. */
public interface VirtualChannel {}
