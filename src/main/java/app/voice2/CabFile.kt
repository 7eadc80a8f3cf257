/*
 * Holds one file record: size, offset, folder, date, time, attributes and name.
 */
package app.voice2

data class CabFile(
    val size: Long,
    val offset: Long,
    val folder: Int,
    val date: Int,
    val time: Int,
    val attributes: Int,
    val name: String
)
