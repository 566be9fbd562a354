/*
 * The mover of a local file: its source is the given file, and its operation comes from the
 * destination storage's factory.
 */
package unnamed

class LocalFileMover(private val source: StorageFile) : FileMover() {
    override fun getSource(): StorageFile = source

    override fun createOperation(source: StorageFile, destination: MoveDestination): MoveOperation =
        destination.storage.operationFactory().newOperation(source, destination)
}
