/*
 * Handles the "fdAT" chunk, whose type code ff0.a builds from those four letters; b just calls
 * target.c().
 */
package unnamed;

import java.io.IOException;

public final class FrameDataBox extends ff0 {
    public static final int CHUNK_TYPE = ff0.a("fdAT");

    @Override
    public final void b(n target) throws IOException {
        target.c();
    }
}
