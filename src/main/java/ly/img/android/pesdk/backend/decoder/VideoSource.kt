package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaFormat.KEY_CROP_BOTTOM
import android.media.MediaFormat.KEY_CROP_LEFT
import android.media.MediaFormat.KEY_CROP_RIGHT
import android.media.MediaFormat.KEY_CROP_TOP
import android.media.MediaFormat.KEY_DURATION
import android.media.MediaFormat.KEY_FRAME_RATE
import android.media.MediaFormat.KEY_HEIGHT
import android.media.MediaFormat.KEY_I_FRAME_INTERVAL
import android.media.MediaFormat.KEY_MAX_INPUT_SIZE
import android.media.MediaFormat.KEY_MIME
import android.media.MediaFormat.KEY_WIDTH
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.AnyThread
import androidx.annotation.RawRes
import androidx.annotation.WorkerThread

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit.MICROSECONDS
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.NANOSECONDS
import java.util.concurrent.TimeUnit.SECONDS

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.VideoSource.SOURCE_TYPE.ASSET
import ly.img.android.pesdk.backend.decoder.VideoSource.SOURCE_TYPE.EMPTY
import ly.img.android.pesdk.backend.decoder.VideoSource.SOURCE_TYPE.NONE
import ly.img.android.pesdk.backend.decoder.VideoSource.SOURCE_TYPE.RESOURCE
import ly.img.android.pesdk.backend.decoder.VideoSource.SOURCE_TYPE.URI
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.kotlin_extension.get
import ly.img.android.pesdk.kotlin_extension.readLazy
import ly.img.android.pesdk.kotlin_extension.set
import ly.img.android.pesdk.kotlin_extension.setDataSourceCompat
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.writeLazy
import ly.img.android.pesdk.utils.LazyInit
import ly.img.android.pesdk.utils.lazyInit
import ly.img.android.pesdk.utils.convert
import ly.img.android.pesdk.utils.waitForAccessPermission
import ly.img.android.pesdk.utils.getAssetResourceFileDescriptor
import ly.img.android.pesdk.utils.hasExternalSchema
import ly.img.android.pesdk.utils.isAssetResource
import ly.img.android.pesdk.utils.restoreWithReadPermission
import ly.img.android.pesdk.utils.saveReadPermission
import ly.img.android.pesdk.utils.paramInt

/**
 * Video source of the decoder for a video stream in [Decoder]
 */
open class VideoSource : Parcelable {

  /**
   * The type of the resource
   */
  lateinit var sourceType: SOURCE_TYPE

  // Resource type
  @RawRes
  internal var resourceId: Int = 0

  //URI type
  internal var uri: Uri? = null

  private val headers = mutableMapOf<String, String>()

  // Check flag
  private var hasVideoTrack: Boolean? = null

  private var validContainer: Boolean? = null

  /**
   * Loaded metadata of a video source
   *
   * @see Metadata
   */
  private val metadata: LazyInit<Metadata> = lazyInit(VideoMetadataLambda(this))

  /**
   * Loaded format info of a video source
   *
   * @see FormatInfo
   */
  private val videoFormatInfo: LazyInit<FormatInfo?> = lazyInit(VideoFormatInfoLambda(this))

  /**
   * Creates a new [ImageSource] for this VideoSource at [atTimeInUs].
   *
   * @param atTimeInUs time in microseconds where the thumbnail should be taken.
   * @return a preview image
   */
  fun getThumbnailImageSource(atTimeInUs: Long = videoFormatInfo.value?.durationInUs?.div(2) ?: 0): ImageSource {
    // The thumbnail time is passed in milliseconds as an Int. The default is half the duration, or
    // 0 when no format info is known.
    return atTimeInUs.convert(MICROSECONDS, MILLISECONDS).toInt()
        .let { time -> ImageSource.create(this, time) }
  }

  /**
   * Create a new android [MediaMetadataRetriever] for this [VideoSource].
   * If [validContainer] is false there is no garantie that the metadata result is correct.
   *
   * @return The android [MediaMetadataRetriever] with [setDataSource] called.
   */
  fun createMetadataRetriever(): MediaMetadataRetriever {
    val retriever = MediaMetadataRetriever()

    // Access permission is re-acquired before every open, and the possibly replaced Uri is stored
    // back for later calls.
    uri = uri?.let { waitForAccessPermission(it) }

    try {
      when (sourceType) {
        RESOURCE -> retriever.setDataSourceCompat(resources.openRawResourceFd(resourceId))
        ASSET -> uri?.let { getAssetResourceFileDescriptor(it) }?.let { retriever.setDataSourceCompat(it) }
        URI -> when {
          // A null or external Uri is passed by string together with the headers. Only local Uris
          // go through the app context, which cannot carry headers.
          uri == null || hasExternalSchema(uri!!) -> retriever.setDataSource(uri?.toString(), headers)
          else -> retriever.setDataSource(IMGLY.getAppContext(), uri!!)
        }
        // NONE and EMPTY return a retriever with no data source set, but they still mark the
        // container valid.
        NONE, EMPTY -> Unit
      }

      validContainer = true

      return retriever
    } catch (exception: Exception) {
      // The flag is recorded before rethrowing, so isValidMediaFile does not probe again after a
      // failure.
      validContainer = false
      retriever.release()
      throw exception
    }
  }

  /**
   * Add this [VideoSource]  to the given [MediaExtractor].
   * If the container is valid only the first found video track will be selected, fetched as
   * [FormatInfo] and the flag [validContainer] will be set to true.
   * The returned [MediaExtractor] must be released be the caller when done.
   *
   * @return If the source extractor media extractor with the first video track selected in non then null
   */
  fun createMediaExtractor(): MediaExtractor? {
    uri = uri?.let { waitForAccessPermission(it) }

    /* Return immediate null if hasVideoTrack is definitely false */
    if (hasVideoTrack == false || sourceType == NONE || sourceType == EMPTY) return null

    var hasVideo = false
    val container = MediaExtractor()
    try {
      when (sourceType) {
        RESOURCE -> resources.openRawResourceFd(resourceId).also { container.setDataSourceCompat(it) }
        ASSET -> uri?.let { getAssetResourceFileDescriptor(it) }?.also { container.setDataSourceCompat(it) }
        // Uri.EMPTY leaves the extractor without a data source, and the track scan below is
        // skipped for the same reason. Such a source therefore ends with hasVideo false.
        URI -> if (uri != Uri.EMPTY) container.setDataSource(IMGLY.getAppContext(), uri!!, headers)
        NONE -> throw RuntimeException("Should not happen")
        EMPTY -> Unit
      }

      hasVideo = false

      if (uri != Uri.EMPTY) {
        /* Iterate over all available tracks */
        for (index in 0 until container.trackCount) {
          // Skip non video tracks
          val videoFormat = container.getTrackFormat(index)
              .takeIf { format -> format.getString(KEY_MIME)?.startsWith("video/") == true }
              ?: continue

          // Select it
          container.selectTrack(index)

          // Fetch format info
          videoFormatInfo.value = parseFormatInfo(videoFormat, index)

          hasVideo = true
          break
        }
      }

      validContainer = true
    } catch (exception: Exception) {
      /* These failing shouldn't take note */
      hasVideo = false
      validContainer = false

      exception.printStackTrace()
    }

    // Only on success does ownership of the extractor pass to the caller, who must release it.
    // Otherwise it is released here.
    return if (hasVideo) {
      hasVideoTrack = true
      container
    } else {
      hasVideoTrack = false
      container.release()
      null
    }

  }


  /**
   * Returns true if the VideoSource resource contains a valid container format.
   * A valid container may also be empty by containing no track.
   */
  @WorkerThread
  fun isValidMediaFile(): Boolean = validContainer ?: createMediaExtractor().let { extractor ->
    try {
      validContainer
    } finally {
      extractor?.release()
    }
  } ?: false

  /**
   * Returns true if there is at least one video track within the VideoSource resource.
   */
  @WorkerThread
  fun hasVideo(): Boolean = hasVideoTrack ?: createMediaExtractor()?.let { extractor ->
    try {
      hasVideoTrack
    } finally {
      extractor.release()
    }
  } ?: false

  fun getSourceAsUri(): Uri = when (sourceType) {
    RESOURCE -> Decoder.resourceToUri(IMGLY.getAppResource(), resourceId)
    ASSET -> uri!!
    URI -> uri!!
    // A composition source has no file. It is described by a composition Uri built from its size
    // and rounded frame rate, so it can be recreated through create(uri).
    EMPTY -> videoFormatInfo.value?.let {
      LoadSettings.compositionSource(
          it.width,
          it.height,
          it.frameRate.roundToInt()
      )
    } ?: Uri.EMPTY
    NONE -> Uri.EMPTY
  }


  /**
   * Loads the media [Metadata] of this VideoSource
   *
   * @see Metadata
   */
  @WorkerThread
  fun fetchMetadata(): Metadata = metadata.value

  /**
   * Get the maximal bitrate of the [VideoSource]
   *
   * @see Metadata.bitrate
   */
  @WorkerThread
  fun fetchBitrate(): Int = metadata.value.bitrate

  /**
   * Gets the [FormatInfo] of this VideoSource
   *
   * @see hasVideo
   * @see FormatInfo
   */
  @WorkerThread
  fun fetchFormatInfo(): FormatInfo? = videoFormatInfo.value


  @AnyThread
  private constructor(@RawRes resourceId: Int) {
    // Resource id 0 is not a valid resource, so the source becomes NONE instead of RESOURCE.
    sourceType = if (resourceId == 0) NONE else RESOURCE
    this.resourceId = resourceId
  }

  @AnyThread
  private constructor(videoFormat: MediaFormat) {
    sourceType = EMPTY
    // A composition never has a real track. Presetting false keeps createMediaExtractor from
    // probing, and the track index -1 marks that no track exists.
    hasVideoTrack = false
    videoFormatInfo.value = parseFormatInfo(videoFormat, -1)
  }

  @AnyThread
  private constructor(uri: Uri, headers: Map<String, String>? = null) {
    sourceType = if (isAssetResource(uri)) ASSET else URI
    this.uri = uri
    if (headers != null) {
      this.headers.putAll(headers)
    }
  }


  protected constructor(parcel: Parcel) {
    // The order of reads must match writeToParcel exactly: type ordinal, resource id, Uri, header
    // count and pairs, then the two lazy values. Reordering the enum constants changes their
    // ordinals and breaks restoring older parcels.
    this.sourceType = SOURCE_TYPE.values()[parcel.readInt()]
    this.resourceId = parcel.readInt()

    // The read permission saved with the Uri is re-taken so that the restored source can still
    // open it.
    this.uri = restoreWithReadPermission(
        parcel.readParcelable<Uri>(Uri::class.java.classLoader!!)
    )

    for (index in 0 until parcel.readInt()) {
      headers[parcel.readString()!!] = parcel.readString()!!
    }

    parcel.readLazy(videoFormatInfo, FormatInfo::class.java.classLoader!!)
    parcel.readLazy(metadata, Metadata::class.java.classLoader!!)
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(sourceType.ordinal)
    parcel.writeInt(resourceId)
    // The permission is persisted alongside the Uri so that it survives a process restore.
    parcel.writeParcelable(saveReadPermission(uri), flags)
    parcel.writeInt(headers.size)
    for ((key, value) in headers) {
      parcel.writeString(key)
      parcel.writeString(value)
    }
    parcel.writeLazy(videoFormatInfo, flags)
    parcel.writeLazy(metadata, flags)
  }

  override fun describeContents() = 0

  @AnyThread
  fun hasResourceId(): Boolean {
    return sourceType == RESOURCE
  }

  override fun equals(other: Any?): Boolean {
    return if (this === other) {
      true
    } else {
      (other as? VideoSource)?.let {
        // Equality and hashCode use only the resource id and Uri. The source type, headers and
        // cached info are ignored, and composition sources with equal fields compare equal.
        resourceId == it.resourceId && uri == it.uri
      } == true
    }
  }

  override fun hashCode(): Int {
    // This must stay consistent with equals, so it combines only the resource id and Uri.
    return resourceId * 31 + (uri?.hashCode() ?: 0)
  }

  /**
   * Foundation source type of a VideoSource
   */
  enum class SOURCE_TYPE { RESOURCE, EMPTY, ASSET, URI, NONE }

  /**
   * Metadata of a video source
   *
   * @param artist The metadata's artist of the video source.
   * @param bitrate The metadata's bitrate by the video source.
   * @param title The metadata's title by the video source.
   *
   * @see MediaMetadataRetriever
   */
  class Metadata(
      val artist: String?,
      /**
       * Maximum bitrate, can be set to 0
       */
      val bitrate: Int,
      val title: String
  ) : Parcelable {

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<Metadata> = object : Parcelable.Creator<Metadata> {
        override fun createFromParcel(source: Parcel): Metadata = Metadata(source)
        override fun newArray(size: Int): Array<Metadata?> = arrayOfNulls(size)
      }
    }

    constructor(source: Parcel) : this(
        source.readString(),
        source.readInt(),
        source.readString()!!)

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeString(this.artist)
      dest.writeInt(this.bitrate)
      dest.writeString(this.title)
    }

    override fun describeContents() = 0
  }

  /**
   * Encapsulate the important format and metadata info.
   * The [nativeFormat] can be null and will be constructed if ths argument is set to null.
   */
  class FormatInfo(
      val rotation: Int,
      /**
       * Width of a video source
       *
       * @see ImageSize
       */
      val width: Int,
      val height: Int,
      val mimeType: String,
      /**
       * Buffer size in byte.
       */
      val bufferSize: Int,
      val trackIndex: Int,
      val frameRate: Double,
      val keyFrameIntervalInUs: Long,
      val durationInUs: Long,
      val cropTop: Int = 0,
      val cropLeft: Int = 0,
      val cropRight: Int = 0,
      val cropBottom: Int = 0,
      nativeFormat: MediaFormat?
  ) : Parcelable {

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<FormatInfo> = object : Parcelable.Creator<FormatInfo> {
        override fun createFromParcel(source: Parcel): FormatInfo = FormatInfo(source)
        override fun newArray(size: Int): Array<FormatInfo?> = arrayOfNulls(size)
      }
    }

    /**
     * As [ImageSize] the width and height of the video
     *
     * @see ImageSize
     */
    val size = ImageSize(width, height)
    /**
     * As [ImageSize] the rotated width and height of the video
     *
     * @see ImageSize
     */
    val rotatedSize = if (rotation % 180 == 0) ImageSize(width, height) else ImageSize(height, width)
    /**
     * Aspect of the video, width divided by height
     */
    val aspect = size.aspect
    /**
     * Duration in whole seconds
     */
    val durationInSec = durationInUs.convert(MICROSECONDS, SECONDS)

    /**
     * Duration in nano seconds
     */
    val durationInNano = durationInUs.convert(MICROSECONDS, NANOSECONDS)

    /**
     * The native Android [MediaFormat]
     */
    val native = nativeFormat ?: MediaFormat.createVideoFormat(mimeType, width, height).also { format ->
      // Set important minimal settings
      format[KEY_DURATION] = durationInUs
      format[KEY_ROTATION] = rotation
      // This undoes the doubling in parseFormatInfo. A FormatInfo read from a Parcel recreates its
      // format from bufferSize alone, so without the halving the max input size would grow with
      // each parcel round trip.
      format[KEY_MAX_INPUT_SIZE] = (bufferSize / 2)
    }

    constructor(parcel: Parcel) : this(parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readDouble(),
        durationInUs = parcel.readLong(),
        keyFrameIntervalInUs = parcel.readLong(),
        cropTop = parcel.readInt(),
        cropLeft = parcel.readInt(),
        cropRight = parcel.readInt(),
        cropBottom = parcel.readInt(),
        nativeFormat = null)

    override fun writeToParcel(dest: Parcel, flags: Int) {
      with(dest) {
        writeInt(rotation)
        writeInt(width)
        writeInt(height)
        writeString(mimeType)
        writeInt(bufferSize)
        writeInt(trackIndex)
        writeDouble(frameRate)
        writeLong(durationInUs)
        writeLong(keyFrameIntervalInUs)
        writeInt(cropTop)
        writeInt(cropLeft)
        writeInt(cropRight)
        writeInt(cropBottom)
      }
    }

    override fun describeContents() = 0
  }

  companion object {

    /**
     * The default video framerate in frames per second of composed video sources.
     */
    const val DEFAULT_FPS = 60.0

    @JvmField
    val CREATOR: Parcelable.Creator<VideoSource> = object : Parcelable.Creator<VideoSource> {
      override fun createFromParcel(source: Parcel): VideoSource = VideoSource(source)
      override fun newArray(size: Int): Array<VideoSource?> = arrayOfNulls(size)
    }

    private const val KEY_ROTATION = "rotation-degrees"

    /**
     * Create a VideoSource based on a [File]. VideoSource can be compared by the [File.getAbsolutePath]
     *
     * @param file source file
     * @return a [VideoSource]
     */
    @JvmStatic
    @AnyThread
    fun create(
        file: File
    ): VideoSource = VideoSource(Uri.fromFile(file))

    /**
     * Create a VideoSource based on a resource itemId. VideoSource can be compared by the resource itemId.
     *
     * @param resourceId the Android resource itemId of the source
     * @return VideoSource
     */
    @JvmStatic
    @AnyThread
    fun create(
        @RawRes resourceId: Int
    ): VideoSource = VideoSource(resourceId)

    /**
     * Create a VideoSource based on a [Uri] and a map of http headers.
     * VideoSource can be compared by the [Uri.toString].
     *
     * Edit with extra parameter:
     *  * width:  Descripe the width in px of the composed video.
     *  * height: Descripe the height in px of the composed video.
     *  * fps:    Descripe the frameRate in fps of the composed video.
     *
     * @param uri     the uri to a file
     * @param headers maps with http headers or null
     * @return a [VideoSource]
     * @see create
     */
    @JvmStatic
    @AnyThread
    @JvmOverloads
    fun create(
        uri: Uri,
        headers: Map<String, String>? = null
    ): VideoSource = if (uri.scheme?.uppercase(Locale.ROOT) == "VESDK") {
      createComposition(
          paramInt(uri, "width") ?: throw RuntimeException("Empty Source URI has not width parameter"),
          paramInt(uri, "height") ?: throw RuntimeException("Empty Source URI has not height parameter"),
          paramInt(uri, "fps") ?: throw RuntimeException("Empty Source URI has not fps parameter")
      )
    } else {
      VideoSource(uri, headers)
    }


    /**
     * Creates a video source with no video input at the resolution [width],[height] and framerate
     * [framesPerSecond]. This source can be used to construct a empty video.
     */
    @JvmStatic
    @AnyThread
    fun createComposition(
        width: Int,
        height: Int,
        framesPerSecond: Int = DEFAULT_FPS.roundToInt()
    ): VideoSource = MediaFormat.createVideoFormat("video/composition", width, height).also {
      it.setInteger(MediaFormat.KEY_FRAME_RATE, framesPerSecond)
      // Rotation is set explicitly, so parseFormatInfo reads 0 instead of relying on a default.
      it.setInteger(KEY_ROTATION, 0)
    }.let { VideoSource(it) }

    private val resources: Resources
      get() = IMGLY.getAppResource()

    /**
     * Reads the [FormatInfo] of the first video track of the [extractor].
     */
    fun readFormatInfoFromHeader(extractor: MediaExtractor): FormatInfo? =
      (0 until extractor.trackCount).mapNotNull { index ->
        val format = extractor.getTrackFormat(index)
        // A track without a MIME string is dropped before the video check, so it cannot be chosen
        // as the first video track.
        val mime = format.getString(KEY_MIME) ?: return@mapNotNull null
        index to format.takeIf { mime.startsWith("video/") }
      }.firstOrNull { it.second != null }?.let { (index, format) ->
        parseFormatInfo(format!!, index)
      }

    /**
     * Calculates the time in nanoseconds of the frame at [frameIndex] with [framesPerSecond].
     */
    fun framesDurationInNano(frameIndex: Int, framesPerSecond: Double): Long {
      // Frame index to time: frame 45 at 30 fps is 45e9 / 30 = 1_500_000_000 ns. Dividing after
      // the seconds conversion avoids losing the fraction for non-integer frame rates.
      return (frameIndex.toLong().convert(SECONDS, NANOSECONDS) / framesPerSecond).roundToLong()
    }

    fun durationInNanoToFrame(duration: Long, framesPerSecond: Double): Int {
      // Multiplying nanoseconds by fps before converting to seconds keeps sub-second precision.
      // For example, 1_500_000_000 ns at 30 fps gives 45_000_000_000, which becomes 45 frames. The
      // conversion truncates, so a time just short of a frame boundary maps to the earlier frame.
      return (duration * framesPerSecond).roundToLong().convert(NANOSECONDS, SECONDS).toInt()
    }

    /**
     * Snaps the given [duration] in nanoseconds to the time of its frame at [framesPerSecond].
     */
    fun durationSnapToFrame(duration: Long, framesPerSecond: Double): Long =
        framesDurationInNano(durationInNanoToFrame(duration, framesPerSecond), framesPerSecond)


    fun parseFormatInfo(videoFormat: MediaFormat, trackIndex: Int): FormatInfo = FormatInfo(
        rotation = videoFormat[KEY_ROTATION, 0],
        width = videoFormat[KEY_WIDTH, 0],
        height = videoFormat[KEY_HEIGHT, 0],
        mimeType = videoFormat[KEY_MIME, "UNKNOWN"],
        bufferSize = videoFormat[KEY_MAX_INPUT_SIZE, 32 shl 10] * 2,
        trackIndex = trackIndex,
        frameRate = videoFormat[KEY_FRAME_RATE, 30].toDouble(),
        durationInUs = videoFormat[KEY_DURATION, 0L],
        keyFrameIntervalInUs = videoFormat[KEY_I_FRAME_INTERVAL, 1L].butMin(1L).convert(SECONDS, MICROSECONDS),
        cropTop = videoFormat[KEY_CROP_TOP, 0],
        cropLeft = videoFormat[KEY_CROP_LEFT, 0],
        cropRight = videoFormat[KEY_WIDTH, 0] - (videoFormat[KEY_CROP_RIGHT, videoFormat[KEY_WIDTH, 0] - 1] + 1),
        cropBottom = videoFormat[KEY_HEIGHT, 0] - (videoFormat[KEY_CROP_BOTTOM, videoFormat[KEY_HEIGHT, 0] - 1] + 1),
        nativeFormat = videoFormat
    )
  }

}
