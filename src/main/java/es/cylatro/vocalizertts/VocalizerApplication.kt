/*
 * Stores the application as a static Context, set before super.onCreate runs.
 */
package es.cylatro.vocalizertts

import android.app.Application
import android.content.Context

open class VocalizerApplication:Application() {

	override fun onCreate() {
		mContext=this
		super.onCreate()
	}

	companion object {
		@JvmField var mContext:Context?=null
	}

}
