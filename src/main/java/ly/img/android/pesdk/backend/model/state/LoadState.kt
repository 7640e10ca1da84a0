package ly.img.android.pesdk.backend.model.state

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * State, where the requested image source will be loaded and prepared.
 * When images are loaded or cannot be loaded an event will be send.
 *
 * Following events=[Event] will be send by this state.
 */
open class LoadState : ImglyState() {

  /**
   * Lazy because the state model can only be looked up once this state is attached.
   */
  private val loadSettings by lazy { getStateModel(LoadSettings::class.java) }
  /**
   * Guards against starting a second detection while one is still running. It is cleared in
   * loadSourceInfo().
   */
  private var isSourceInfoLoading = false

  /**
   * The detected source type
   */
  var sourceType: SourceType = SourceType.UNKNOWN

  /**
   * Origin source from the user
   */
  var imageSource: ImageSource? = null
    get() = if (product == IMGLYProduct.PESDK) field else null
    protected set

  /**
   * Origin video source from the user
   */
  var videoSource: VideoSource? = null
    get() = if (product == IMGLYProduct.VESDK) field else null

  @WorkerThread
  fun getSourceSize(): ImageSize {
    // An image source wins over a video source. Video size is the rotated size from the format
    // info.
    val size = imageSource?.size ?: videoSource?.fetchFormatInfo()?.rotatedSize
    // Falls back to ZERO when there is no source or the video format cannot be read.
    return size ?: ImageSize.ZERO
  }


  @AnyThread
  @OnEvent(EditorShowState.Event.IS_READY, LoadSettings.Event.SOURCE)
  protected open fun loadSourceInfo(editorShowState: EditorShowState) {
    // load image only when we have valid state
    if (editorShowState.isReady && !isSourceInfoLoading) {
      // Set before the worker starts, so repeated IS_READY or SOURCE events in the meantime are
      // ignored.
      isSourceInfoLoading = true

      object : ThreadUtils.ReplaceThreadRunnable("ImageSourcePathLoad${System.identityHashCode(this@LoadState)}") {
        @WorkerThread
        override fun run() {
          // Runs the blocking detection off the calling thread. SOURCE_INFO follows only after it
          // has returned.
          loadSourceInfo()
          // Maybe there is a subscriber which will handle the error or use the loaded info
          dispatchEvent(Event.SOURCE_INFO)
        }
      }.invoke()
    }
  }

  @WorkerThread
  open fun loadSourceInfo() {
    val sourceUri = loadSettings.source
    // Each detection starts from no source.
    sourceType = SourceType.UNKNOWN
    imageSource = null
    videoSource = null
    // With no source uri, the source is marked broken and no events are sent.
    if (sourceUri == null) {
      sourceType = SourceType.BROKEN
      isSourceInfoLoading = false
      return
    }

    val imageSource = ImageSource.create(sourceUri)

    if (imageSource.isSupportedImage) {
      this.imageSource = imageSource
      sourceType = SourceType.IMAGE
    }

    // Video detection is tried only when the uri did not yield a supported image.
    if (this.imageSource == null) {
      val videoSource = VideoSource.create(sourceUri)

      if (videoSource.fetchFormatInfo() != null) {
        this.videoSource = videoSource
        sourceType = SourceType.VIDEO
      }

      this.videoSource = videoSource
    }

    // Cleared before any event is dispatched, so a listener can request detection again.
    isSourceInfoLoading = false

    // After a detection run, the type is never left UNKNOWN, so isSourceInfoReady() becomes true.
    if (sourceType == SourceType.UNKNOWN) {
      sourceType = SourceType.BROKEN
    }

    // IS_READY is always sent first, then the broken or unsupported events.
    dispatchEvent(Event.IS_READY)
    notifyIfSourceIsBrokenOrUnsupported()
  }

  private fun notifyIfSourceIsBrokenOrUnsupported() {
    if (sourceType == SourceType.BROKEN) {
      dispatchEvent(Event.SOURCE_IS_BROKEN)
    }

    if (isSourceTypeUnsupported()) {
      dispatchEvent(Event.SOURCE_IS_UNSUPPORTED)
    }
  }

  @Suppress("unused")
  fun notifyVideoDecodingIsUnsupported() {
      dispatchEvent(Event.SOURCE_IS_BROKEN)
  }

  /**
   * && binds tighter than ||. The type is unsupported when it is not IMAGE in PESDK, or not VIDEO
   * in VESDK.
   */
  fun isSourceTypeUnsupported() = product == IMGLYProduct.PESDK && sourceType != SourceType.IMAGE ||
          product == IMGLYProduct.VESDK && sourceType != SourceType.VIDEO

  @Suppress("unused")
  fun notifySourcePreloaded() {
    dispatchEvent(Event.SOURCE_PRELOADED)
  }

  /**
   * True once detection has set any type, including BROKEN.
   */
  open fun isSourceInfoReady(): Boolean = sourceType != SourceType.UNKNOWN
  open fun isSourceBroken() = sourceType == SourceType.BROKEN

  /**
   * List of all events that will be send by the [LoadState].
   */
  @Suppress("unused")
  @ImglyEvents
  object Event {
    private const val CLASS = "LoadState"

    /**
     * This event indicates that the LoadState has finished detecting the source info.
     */
    const val IS_READY = "$CLASS.IS_READY"

    /**
     * When the source type is not supported by the current product, this event will be sent.
     */
    const val SOURCE_IS_UNSUPPORTED = "$CLASS.SOURCE_IS_UNSUPPORTED"

    /**
     * When the source is broken, this event will be sent.
     */
    const val SOURCE_IS_BROKEN = "$CLASS.SOURCE_IS_BROKEN"

    /**
     * This indicates that the LoadState has finished loading the info of the given source.
     */
    const val SOURCE_INFO = "$CLASS.SOURCE_INFO"

    /**
     * When the source has been preloaded.
     */
    const val SOURCE_PRELOADED = "$CLASS.SOURCE_PRELOADED"
  }

  enum class SourceType {
    UNKNOWN,
    BROKEN,
    IMAGE,
    VIDEO,
    @Deprecated("Currently unsupported")
    MOTION_PHOTO,
  }
}
