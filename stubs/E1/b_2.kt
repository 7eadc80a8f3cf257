// Adapter: kotlin.io's NoSuchFileException and FileAlreadyExistsException (merged into one class) under a minified name.
package E1

import java.io.File

class b_2(file: File, other: File?, reason: String?) : kotlin.io.FileSystemException(file, other, reason)
