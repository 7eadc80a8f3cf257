package app.compat

import android.os.Bundle

/** The typed Bundle reads of API 33 and later. */
object BundleApi33 {
    @JvmStatic
    fun getVoiceBundles(result: Bundle): ArrayList<Bundle>? = result.getParcelableArrayList("voices", Bundle::class.java)
}
