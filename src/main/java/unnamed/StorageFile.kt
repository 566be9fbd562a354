/*
 * The parts of a file move: the source file, the destination (a storage and a file name in it),
 * the storage's operation factory, the operation that copies the source to the destination and
 * returns the new file's Uri, and the error a move reports with its code.
 */
package unnamed

import android.net.Uri
import java.io.File

class StorageFile(val file: File) {
    fun delete(): Boolean = file.delete()
}

class Storage(val directory: File) {
    fun operationFactory(): MoveOperationFactory = MoveOperationFactory
}

class MoveDestination(val storage: Storage, val name: String)

object MoveOperationFactory {
    fun newOperation(source: StorageFile, destination: MoveDestination) =
        MoveOperation(File(destination.storage.directory, destination.name))
}

class MoveOperation(private val target: File) {
    fun execute(source: StorageFile): Uri {
        source.file.copyTo(target, overwrite = true)
        return Uri.fromFile(target)
    }
}

class FileOperationException(message: String, val code: Int) : Exception(message)
