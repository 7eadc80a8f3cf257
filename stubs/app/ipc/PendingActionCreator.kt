// Adapter: the Parcelable.Creator of androidx.activity.result.IntentSenderRequest (a merged class, kind 1)
// under an invented readable name, for the project's copy of it.
package app.ipc

import android.os.Parcel
import android.os.Parcelable

class PendingActionCreator(kind: Int) : Parcelable.Creator<PendingAction> {
    override fun createFromParcel(source: Parcel) = PendingAction(source)

    override fun newArray(size: Int) = arrayOfNulls<PendingAction>(size)
}
