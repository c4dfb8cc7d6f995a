/*
 * An interface with one method, runLoop, for code that runs a loop.
 */
package unnamed;

public interface ServiceRunner {
    void runLoop();
}
