/*
 * Declares the Executor option key named "camerax.core.io.ioExecutor".
 */
package unnamed;

import java.util.concurrent.Executor;

public interface IoExecutorOptions extends Config {
    ConfigOption IO_EXECUTOR = new ConfigOption("camerax.core.io.ioExecutor", Executor.class, null);
}
