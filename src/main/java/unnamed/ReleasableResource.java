/*
 * A resource that its owner frees by calling release.
 */
package unnamed;

public interface ReleasableResource {
    void release();
}
