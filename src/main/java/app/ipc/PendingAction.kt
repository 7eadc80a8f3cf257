/*
 * Carries an IntentSender, an optional Intent, a request code and flags across a Parcel for
 * process-to-process calls.
 */
package app.ipc

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

class PendingAction(parcel:Parcel):Parcelable {
	/**
	 * Reads must keep writeToParcel's order: sender, intent, requestCode, flags. A missing sender
	 * throws NullPointerException here.
	 */
	@JvmField val sender:IntentSender=parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!
	@JvmField val intent:Intent?=parcel.readParcelable<Intent>(Intent::class.java.classLoader)
	@JvmField val requestCode:Int=parcel.readInt()
	@JvmField val flags:Int=parcel.readInt()

	override fun describeContents():Int = 0

	override fun writeToParcel(dest:Parcel, parcelFlags:Int) {
		dest.writeParcelable(sender, parcelFlags)
		dest.writeParcelable(intent, parcelFlags)
		dest.writeInt(requestCode)
		dest.writeInt(flags)
	}

	companion object {
		@JvmField val CREATOR:Parcelable.Creator<PendingAction> = PendingActionCreator(1)
	}

}
