/*
 * Holds a UI theme id as a settings value that starts at 0 with RevertStrategy.NONE, and can be
 * copied through clone and rebuilt from a Parcel through CREATOR.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class UiConfigTheme : ImglySettings {


  /**
   * The UI theme id, 0 by default.
   */
  var theme: Int by ValueImp(0,
      Int::class.javaObjectType, RevertStrategy.NONE)

  constructor() : super()

  protected constructor(parcel: Parcel) : super(parcel)

  public override fun clone(): Any = super.clone()

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigTheme> {
      // Rebuilds the settings through the protected Parcel constructor, which passes the parcel on
      // to ImglySettings.
      override fun createFromParcel(source: Parcel) = UiConfigTheme(source)

      override fun newArray(size: Int): Array<UiConfigTheme?> = arrayOfNulls(size)
    }
  }

}
