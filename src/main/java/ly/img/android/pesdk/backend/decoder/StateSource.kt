package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RawRes
import kotlin.jvm.JvmField
import ly.img.android.pesdk.backend.model.constant.DrawableState

/**
 * Wraps a [Uri] together with a [DrawableState].
 */
open class StateSource : Parcelable {
  /**
   * The passed [DrawableState] for the [uri].
   */
  @JvmField
  val drawableState: DrawableState

  /**
   * The internal [Uri].
   */
  @JvmField
  val uri: Uri

  /**
   * Creates the source for a [DrawableState] with a [Uri].
   */
  constructor(drawableState: DrawableState, uri: Uri) {
    this.uri = uri
    this.drawableState = drawableState
  }

  /**
   * Creates the source for a [DrawableState] with a resource id.
   */
  constructor(drawableState: DrawableState, resources: Resources?, @RawRes resourceId: Int) {
    // The resource id is turned into a Uri right away, so both constructors store the same shape
    // and parcel the same way.
    uri = Decoder.resourceToUri(resources, resourceId)
    this.drawableState = drawableState
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // The write order must match the read order in the Parcel constructor: uri first, then
    // drawableState.
    dest.writeParcelable(uri, flags)
    dest.writeParcelable(drawableState, flags)
  }

  protected constructor(parcel: Parcel) {
    // Both values are non-null when written, so the non-null assertions only fail on a parcel not
    // written by writeToParcel.
    uri = parcel.readParcelable<Uri>(Uri::class.java.classLoader)!!
    drawableState = parcel.readParcelable<DrawableState>(DrawableState::class.java.classLoader)!!
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<StateSource> = object : Parcelable.Creator<StateSource> {
      override fun createFromParcel(source: Parcel): StateSource {
        return StateSource(source)
      }

      override fun newArray(size: Int): Array<StateSource?> {
        return arrayOfNulls(size)
      }
    }
  }
}
