/*
 * Moves a file through an operation built by the destination storage's factory. It returns a ready
 * result URI if the subclass supplies one, otherwise it executes the operation and then deletes
 * the source.
 */
package unnamed

import android.net.Uri

abstract class FileMover {
    abstract fun getSource(): StorageFile
    abstract fun createOperation(source: StorageFile, destination: MoveDestination): MoveOperation
    open fun getResultUri(operation: MoveOperation): Uri? = null

    open suspend fun move(destination: MoveDestination): Any? {
        val source = getSource()
        val operation = destination.storage.operationFactory().newOperation(source, destination)
        val existing = getResultUri(operation)
        if (existing != null) {
            return existing
        }
        val result = operation.execute(getSource())
        // Delete runs after execute, so a failed delete throws while the destination copy already
        // exists.
        if (!getSource().delete()) {
            throw FileOperationException("Failed to delete source after move", 10)
        }
        return result
    }
}
