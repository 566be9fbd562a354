/*
 * Something that can cause a cancellation.
 */
package unnamed;

public interface CancellationSource {
}
