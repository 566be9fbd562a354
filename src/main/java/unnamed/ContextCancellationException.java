/*
 * A CancellationException that also keeps the object which caused it, in a transient field that
 * Java serialization skips.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class ContextCancellationException extends CancellationException {
    public final transient CancellationSource source;

    public ContextCancellationException(String message, CancellationContext source) {
        super(message);
        this.source = source;
    }
}
