/*
 * Maps a key to the list stored under it in entries, using u1.u_2.d when the key is missing, and
 * returns u1.m_2.z0 of that value; both kind branches make the same call.
 */
package app.voice.ui

import java.util.SortedMap

class LookupListFunction(
    val entries: SortedMap<String, List<Any?>>,
    val kind: Int
) : Function1<Any?, Any?> {

    override fun invoke(p0: Any?): Any {
        val key = p0 as String
        val value = entries[key]
        val result = value ?: u1.u_2.d
        val finalResult = when (kind) {
            0 -> u1.m_2.z0(result)
            else -> u1.m_2.z0(result)
        }
        return finalResult
    }
}
