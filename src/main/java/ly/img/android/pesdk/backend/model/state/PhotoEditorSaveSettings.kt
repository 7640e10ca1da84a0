/*
 * Adds photo export options to SaveSettings: how EXIF data is handled and the JPEG quality, both
 * held by the value delegate and flagged as changes. Only a jpegQuality change dispatches an
 * event. CREATOR rebuilds instances from a Parcel through the constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.exif.modes.ExifMode
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Default setting for the [PhotoEditorSaveState].
 */
open class PhotoEditorSaveSettings @JvmOverloads constructor(
  parcel: Parcel? = null
) : SaveSettings(parcel) {

  /**
   * No callOnChange is given, so changing the EXIF mode dispatches no event.
   */
  var exifMode: ExifMode by value<ExifMode>(
    ExifModeCopyAll(),
    revertStrategy = RevertStrategy.NONE,
    isHasChangesMarker = true,
  )

  /**
   * Starts at 80; this class does not check the range of the value.
   */
  var jpegQuality: Int by value<Int>(
    80,
    revertStrategy = RevertStrategy.NONE,
    isHasChangesMarker = true,
    callOnChange = Event.JPEG_QUALITY,
  )

  /**
   * Only the enum's exportFormat value is stored, in the inherited exportFormat property.
   */
  public fun setExportFormat(imageExportFormat: ImageExportFormat) {
    exportFormat = imageExportFormat.exportFormat
  }

  public override fun clone(): Any = super.clone()

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<PhotoEditorSaveSettings> = object : Parcelable.Creator<PhotoEditorSaveSettings> {
      // Android uses this to restore the settings when unparcelling.
      override fun createFromParcel(source: Parcel) = PhotoEditorSaveSettings(source)

      override fun newArray(size: Int) = arrayOfNulls<PhotoEditorSaveSettings?>(size)
    }
  }

  /**
   * List of all events that will be send by the [PhotoEditorSaveSettings].
   */
  @Suppress("unused")
  @ImglyEvents
  object Event {

    /**
     * These strings carry the AbstractSaveSettings prefix, not this class name, so listeners must
     * use exactly these values.
     */
    const val OUTPUT_URI = "AbstractSaveSettings.OUTPUT_URI"
    const val JPEG_QUALITY = "AbstractSaveSettings.JPEG_QUALITY"

    /**
     * This event indicates that the export has been started.
     */
    const val EXPORT_START = "EditorSaveState.EXPORT_START"

    /**
     * This event indicates that the export has been finished.
     */
    const val EXPORT_DONE = "EditorSaveState.EXPORT_DONE"
  }
}
