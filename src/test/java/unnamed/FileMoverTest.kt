/*
 * Moves real files in a temporary folder with LocalFileMover and checks the copy, the returned Uri
 * and the source's removal, and the error code when the source can't be deleted.
 */
package unnamed

import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileMoverTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun moveLeavesTheContentAtTheDestinationAndRemovesTheSource() {
        val source = folder.newFile("receipt.txt").apply { writeText("paid") }
        val storage = Storage(folder.newFolder("archive"))
        // move suspends, so the test blocks on it.
        val uri = runBlocking { LocalFileMover(StorageFile(source)).move(MoveDestination(storage, "moved.txt")) }
        val moved = File(storage.directory, "moved.txt")
        assertEquals(Uri.fromFile(moved), uri)
        assertEquals("paid", moved.readText())
        assertFalse(source.exists())
    }

    @Test
    fun sourceThatCannotBeDeletedFailsWithCode10() {
        // A directory holding a file: File.delete fails on a non-empty directory, so the copy is
        // made but the removal is not.
        val source = folder.newFolder("full").apply { File(this, "inside.txt").writeText("x") }
        val storage = Storage(folder.newFolder("archive"))
        val failure = assertThrows(FileOperationException::class.java) {
            runBlocking { LocalFileMover(StorageFile(source)).move(MoveDestination(storage, "copy")) }
        }
        assertEquals(10, failure.code)
        // The destination stays after the failure.
        assertTrue(File(storage.directory, "copy").exists())
    }
}
