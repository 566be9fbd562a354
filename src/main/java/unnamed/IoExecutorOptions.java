/*
 * Declares the Executor option key named "camerax.core.io.ioExecutor".
 */
package unnamed;

import java.util.concurrent.Executor;

public interface IoExecutorOptions extends df4 {
    fl IO_EXECUTOR = new fl("camerax.core.io.ioExecutor", Executor.class, null);
}
