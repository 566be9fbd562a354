/*
 * A CancellationException that also keeps the object which caused it, in a transient field that
 * Java serialization skips.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class ContextCancellationException extends CancellationException {
    public final transient ho2 source;

    public ContextCancellationException(String str, uk5 source) {
        super(str);
        this.source = source;
    }
}
