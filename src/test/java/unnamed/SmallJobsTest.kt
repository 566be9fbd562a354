/*
 * Pins the behaviour of several small classes: HashCombiner's arithmetic, and HeartBeatResult's
 * equality, hash and null check. It also checks FrameDataBox's chunk code and its dispatch to a
 * ChunkTarget, and which parts of ContextCancellationException survive Java serialization. Last,
 * it expects ProtoTypeAdapter.INSTANCE to throw on the two inputs given.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class SmallJobsTest {
    @Test
    fun hashCombinerMultipliesBy31AndAddsTheHash() {
        // A null value adds 0, so combining 1 gives 1 * 31 = 31.
        assertEquals(31, HashCombiner.combine(1, null))
        assertEquals(31 * 2 + "a".hashCode(), HashCombiner.combine(2, "a"))
    }

    @Test
    fun heartBeatResultsAreEqualOnlyWhenBothFieldsAre() {
        val result = HeartBeatResult("agent", arrayListOf("2026-01-01", "2026-01-02"))
        val same = HeartBeatResult("agent", arrayListOf("2026-01-01", "2026-01-02"))
        assertEquals(result, same)
        assertEquals(result.hashCode(), same.hashCode())
        // The hash is the list's hash XORed with (userAgent hash XOR 1000003) * 1000003. List
        // order therefore matters, and the next assertion relies on that for equality.
        assertEquals(arrayListOf("2026-01-01", "2026-01-02").hashCode() xor (("agent".hashCode() xor 1000003) * 1000003), result.hashCode())
        assertNotEquals(result, HeartBeatResult("agent", arrayListOf("2026-01-02", "2026-01-01")))
        assertNotEquals(result, HeartBeatResult("other", arrayListOf("2026-01-01", "2026-01-02")))
        // A null userAgent is rejected at construction with exactly this message.
        assertEquals("Null userAgent", assertThrows(NullPointerException::class.java) { HeartBeatResult(null, arrayListOf<String>()) }.message)
    }

    @Test
    fun frameDataBoxHasTheFdatCodeAndReportsToItsTarget() {
        assertEquals(0x66644154, FrameDataBox.CHUNK_TYPE)
        val target = ChunkTarget()
        // handle calls back into the target, which counts one frame data chunk.
        FrameDataBox().handle(target)
        assertEquals(1, target.frameDataChunks)
    }

    @Test
    fun contextCancellationKeepsItsSourceButSerializationDropsIt() {
        val source = CancellationContext()
        val exception = ContextCancellationException("cancelled", source)
        assertSame(source, exception.source)
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(exception) }.toByteArray()
        val copy = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as ContextCancellationException
        assertEquals("cancelled", copy.message)
        // The copy keeps its message but comes back with a null source, so the source does not
        // survive serialization.
        assertNull(copy.source)
    }

    @Test
    fun protoTypeAdapterLoadsAndRejectsEveryInput() {
        val adapter = ProtoTypeAdapter.INSTANCE
        assertThrows(NullPointerException::class.java) { adapter.a(null, null) }
        assertThrows(ClassCastException::class.java) { adapter.a("value", wn3()) }
    }
}
