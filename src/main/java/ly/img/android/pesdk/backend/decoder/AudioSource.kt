package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.AnyThread
import androidx.annotation.RawRes
import androidx.annotation.WorkerThread
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.get
import ly.img.android.pesdk.kotlin_extension.getIntOrNull
import ly.img.android.pesdk.kotlin_extension.readLazy
import ly.img.android.pesdk.kotlin_extension.set
import ly.img.android.pesdk.kotlin_extension.setDataSourceCompat
import ly.img.android.pesdk.kotlin_extension.writeLazy
import ly.img.android.pesdk.utils.DownloadUtils
import ly.img.android.pesdk.utils.LazyInit
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.convert
import ly.img.android.pesdk.utils.getAssetResourceFileDescriptor
import ly.img.android.pesdk.utils.hasExternalSchema
import ly.img.android.pesdk.utils.isAssetResource
import ly.img.android.pesdk.utils.lazyInit
import ly.img.android.pesdk.utils.restoreWithReadPermission
import ly.img.android.pesdk.utils.saveReadPermission
import ly.img.android.pesdk.utils.waitForAccessPermission

/**
 * Guide for working with encoded audio <br></br>
 *
 * The [AudioSource] is a simplified class to work with encoded audio files.
 * You can use an audio file like an mp3, m4a or a wave file inside the audio pipeline with the [AudioSource].
 **/
open class AudioSource() : Parcelable {

  /**
   * Describe the source type of the [uri] or the @RawRes resource Id of the [AudioSource]
   */
  @Suppress("DEPRECATION")
  internal enum class SOURCE_TYPE {
    /**
     * Ordinal order is persisted through the parcel; append new constants only at the end.
     */
    RESOURCE, ASSET, URI, NONE
  }

  /**
   * Describe the source type of the [uri] or the @RawRes resource Id of the [AudioSource]
   */
  internal lateinit var sourceType: SOURCE_TYPE
    private set

  /**
   * The @RawRes resource id of the [AudioSource]
   */
  @RawRes
  internal var resourceId: Int = 0
    private set

  private constructor(@RawRes resourceId: Int) : this() {
    sourceType = if (resourceId == 0) SOURCE_TYPE.NONE else SOURCE_TYPE.RESOURCE
    this.resourceId = resourceId
  }

  private constructor(uri: Uri, headers: Map<String, String>? = null) : this() {
    sourceType = if (uri.isAssetResource) SOURCE_TYPE.ASSET else SOURCE_TYPE.URI
    this.uri = uri
    if (headers != null) {
      this.headers.putAll(headers)
    }
  }

  /**
   * The [Uri] of the [AudioSource]
   */
  internal var uri: Uri? = null
    private set

  /**
   * Stores the cached local Uri if its used.
   */
  private var cachedUri: Uri? = null

  /**
   * The headers for an streaming [uri]
   */
  private var headers = LinkedHashMap<String, String>()

  /**
   * Metadata of this [AudioSource]
   * @see fetchMetadata
   */
  data class Metadata(
      /**
       * The name/interpreter of the track
       */
      val artist: String?,
      /**
       * The cover of the track
       */
      val cover: Bitmap?,
      /**
       * The title of the track
       */
      val title: String
  ) {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(Bitmap::class.java.classLoader!!),
        parcel.readString()!!
    )
  }

  /**
   * Local cache of the [Metadata] of the audio source
   */
  private val metadata: LazyInit<Metadata> = lazyInit(AudioMetadataLambda(this))

  /**
   * Only set once a media extractor was created, until then it is null.
   */
  private var hasAudioTrack: Boolean? = null

  /**
   * Only set once a media extractor or metadata retriever was created, until then it is null.
   */
  private var validContainer: Boolean? = null

  /**
   * MediaFormat of the current track
   */
  class FormatInfo(
      /**
       * [MediaExtractor] bitrate of the audio
       */
      val bitRate: Int,

      /**
       * [MediaExtractor] mimeType of the audio
       */
      val mimeType: String,

      /**
       * [MediaExtractor] sampleRate of the audio
       */
      val sampleRate: Int,

      /**
       * [MediaExtractor] bufferSize of the audio
       */
      val bufferSize: Int,

      /**
       * Track index in the original file for the audio track
       */
      val trackIndex: Int,

      /**
       * [MediaExtractor] channel mask of the audio, if known
       */
      _channelMode: Int?,

      /**
       * [MediaExtractor] channelCount of the audio
       */
      val channelCount: Int,

      /**
       * [MediaFormat] duration of the audio in microseconds
       */
      val durationInMicroseconds: Long,

      /**
       * Native [MediaFormat] of the track, if null one is created from the other values
       */
      nativeFormat: MediaFormat?
  ) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        null
    )

    /**
     * [MediaExtractor] _channelMode of the audio in native encoding
     */
    val channelMode: Int = _channelMode ?: when (channelCount) {
      1    -> AudioFormat.CHANNEL_OUT_MONO
      2    -> AudioFormat.CHANNEL_OUT_FRONT_LEFT or AudioFormat.CHANNEL_OUT_FRONT_RIGHT
      3    -> AudioFormat.CHANNEL_OUT_STEREO or AudioFormat.CHANNEL_OUT_FRONT_CENTER
      4    -> AudioFormat.CHANNEL_OUT_QUAD
      5    -> AudioFormat.CHANNEL_OUT_QUAD or AudioFormat.CHANNEL_OUT_FRONT_CENTER
      6    -> AudioFormat.CHANNEL_OUT_5POINT1
      7    -> AudioFormat.CHANNEL_OUT_5POINT1 or AudioFormat.CHANNEL_OUT_BACK_CENTER
      8    -> CHANNEL_OUT_7POINT1_SURROUND
      else -> AudioFormat.CHANNEL_OUT_DEFAULT
    }

    /**
     * [MediaFormat] duration of the audio in seconds
     */
    val durationInSeconds = durationInMicroseconds.convert(TimeUnit.MICROSECONDS, TimeUnit.SECONDS).toInt()

    /**
     * The audio duration in nanosecond. This value should be only be used for [android.media.MediaCodec].
     * All other functions should use [durationInSeconds].
     */
    val durationInNanoseconds = durationInMicroseconds.convert(TimeUnit.MICROSECONDS, TimeUnit.NANOSECONDS)

    /**
     * [MediaFormat] of the current audio track
     */
    val native: MediaFormat = nativeFormat ?: MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount).apply {
      set(MediaFormat.KEY_DURATION, durationInMicroseconds)
      set(MediaFormat.KEY_BIT_RATE, bitRate)
      set(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize / 2)
      set(MediaFormat.KEY_CHANNEL_MASK, channelMode)
    }

    /**
     * Field order must match the Parcel constructor exactly. The native MediaFormat is not
     * written, so the reader rebuilds it from these values via MediaFormat.createAudioFormat.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
      writeInt(bitRate)
      writeString(mimeType)
      writeInt(sampleRate)
      writeInt(bufferSize)
      writeInt(trackIndex)
      // The resolved channelMode is written, never null, so a restored FormatInfo skips the
      // channel-count fallback table.
      writeInt(channelMode)
      writeInt(channelCount)
      writeLong(durationInMicroseconds)
    }

    override fun describeContents(): Int = 0

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<FormatInfo> = object : Parcelable.Creator<FormatInfo> {
        override fun createFromParcel(parcel: Parcel): FormatInfo =
            FormatInfo(parcel)

        override fun newArray(size: Int): Array<FormatInfo?> = arrayOfNulls(size)
      }
    }
  }

  /**
   * Local cache of the [FormatInfo] of the audio source
   */
  private val audioFormatInfo: LazyInit<FormatInfo?> = lazyInit(AudioFormatInfoLambda(this))

  /**
   * Update the current uri of the audio source to Uri which should be cached.
   * This give the option to download content e.g. from android content providers.
   */
  fun cacheUriIfNeeded(stateHandler: StateHandler) {
    // This replaces uri but leaves sourceType unchanged, so an ASSET or URI source keeps its
    // original branch.
    uri = uri?.let { DownloadUtils.downloadIfNeeded(stateHandler, it) }
  }

  /**
   * Create a media metadata retriever for this audio source
   * Make sure to call [MediaMetadataRetriever.release] when your job is done
   */
  fun createMetadataRetriever(): MediaMetadataRetriever {
    val metaRetriever = MediaMetadataRetriever()
    // The waited-for result replaces uri, so later calls and parceling use that returned value.
    uri = uri?.let {
      waitForAccessPermission(it)
    }

    try {
      when (sourceType) {
        SOURCE_TYPE.RESOURCE -> {
          metaRetriever.setDataSourceCompat(resources.openRawResourceFd(resourceId))
        }
        SOURCE_TYPE.ASSET -> {
          uri?.let { assetUri ->
            metaRetriever.setDataSourceCompat(assetUri.getAssetResourceFileDescriptor() ?: return@let)
          }
        }
        SOURCE_TYPE.URI -> {
          // A null uri reaches the string overload with headers. External schemas use headers,
          // while other schemes open through the app context without headers.
          if (uri == null || uri!!.hasExternalSchema()) {
            metaRetriever.setDataSource(uri?.toString(), headers)
          } else {
            metaRetriever.setDataSource(IMGLY.appContext, uri!!)
          }
        }
        SOURCE_TYPE.NONE -> {
        }
      }
      // This is also reached for NONE and for an asset with no descriptor, so validContainer can
      // be true even though no source was set.
      validContainer = true
    } catch (ignored: Exception) {
      validContainer = false
      // Failures are swallowed here. The retriever is still returned and must be released by the
      // caller.
      ignored.printStackTrace()
    }

    return metaRetriever
  }

  /**
   * Returns a [MediaExtractor] with the first audio track selected, or null if there is no audio track.
   * Make sure to call [MediaExtractor.release] when your job is done, if this function returns one.
   */
  fun createMediaExtractor(): MediaExtractor? {
    uri = uri?.let {
      waitForAccessPermission(it)
    }

    // A previous extractor found no audio track, so the container is not opened again. NONE
    // sources still fall through and throw below, rather than returning null.
    if (hasAudioTrack == false && sourceType != SOURCE_TYPE.NONE) {
      return null
    }

    var success = false

    MediaExtractor().run {
      try {
        when (sourceType) {
          SOURCE_TYPE.RESOURCE -> {
            setDataSourceCompat(resources.openRawResourceFd(resourceId))
          }
          SOURCE_TYPE.ASSET -> {
            uri?.let { assetUri ->
              setDataSourceCompat(assetUri.getAssetResourceFileDescriptor() ?: return@let)
            }
          }
          SOURCE_TYPE.URI -> {
            // Uri.EMPTY acts as a virtual source: no data source is set, no track is selected, and
            // the method returns null.
            if (uri != Uri.EMPTY) {
              setDataSource(IMGLY.appContext, uri!!, headers)
            }
          }
          SOURCE_TYPE.NONE -> {
            throw RuntimeException("Invalid SOURCE_TYPE. Should not happen")
          }
        }
        takeIf { uri != Uri.EMPTY }?.let {
          (0 until trackCount).firstNotNullOfOrNull { trackIndex ->
            getTrackFormat(trackIndex).takeIf { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }?.let { format ->
              trackIndex to format
            }
          }
        }?.let { (trackIndex, format) ->
          selectTrack(trackIndex)
          // The extractor's parsed format also fills the lazy cache, so a later fetchFormatInfo
          // needs no second extractor.
          audioFormatInfo.value = parseFormatInfo(format, trackIndex)
          success = true
        }
        validContainer = true
      } catch (ignored: Exception) {
        validContainer = false
        success = false
        release()
        throw ignored
      }
      // On success the caller owns the extractor and must release it. Otherwise it is released
      // here and hasAudioTrack stays false for later calls.
      if (success) {
        hasAudioTrack = true
        return this
      } else {
        hasAudioTrack = false
        release()
      }
    }

    return null
  }

  /**
   * Return true if the source provide valid media container.
   * This check is not really verifying if it will play it's only a container check of the file.
   *
   * @throws Exception if it is not capable to read the media source e.g. file doesn't exist
   */
  @WorkerThread
  fun isValidMediaFile() = validContainer ?: (createMediaExtractor()?.release().let { validContainer } ?: false)

  /**
   * Return true if the source provide audio data
   *
   * @throws Exception if it is not capable to read the media source e.g. file doesn't exist
   */
  @WorkerThread
  fun hasAudio() = hasAudioTrack ?: (createMediaExtractor()?.release().let { hasAudioTrack } ?: false)

  /**
   * Metadata of this [AudioSource]
   *
   * @throws Exception if it is not capable to read the media source e.g. file doesn't exist
   */
  @WorkerThread
  fun fetchMetadata(): Metadata = metadata.value

  /**
   * [MediaFormat] of the current audio track
   * @throws Exception if it is not capable to read the media source e.g. file doesn't exist
   */
  @WorkerThread
  fun fetchFormatInfo(): FormatInfo? = audioFormatInfo.value

  /**
   * Field order must match the protected Parcel constructor. Headers are written as a count
   * followed by key/value string pairs.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
    writeInt(sourceType.ordinal)
    writeInt(resourceId)
    writeParcelable(uri.saveReadPermission(), flags)
    writeInt(headers.size)
    headers.forEach { (key, value) ->
      writeString(key)
      writeString(value)
    }
    // Only the format cache is parceled. Metadata, hasAudioTrack and validContainer are recomputed
    // after unparceling.
    writeLazy(audioFormatInfo, flags)
    Unit
  }

  override fun describeContents(): Int = 0

  @Suppress("DEPRECATION")
  protected constructor(parcel: Parcel) : this() {
    // The enum is restored by ordinal, so reordering or inserting SOURCE_TYPE constants breaks
    // parcels written by other builds of this class.
    sourceType = SOURCE_TYPE.values()[parcel.readInt()]
    resourceId = parcel.readInt()
    uri = parcel.readParcelable<Uri>(Uri::class.java.classLoader!!).restoreWithReadPermission()
    val headerCount = parcel.readInt()
    for (i in 0 until headerCount) {
      this.headers[parcel.readString()!!] = parcel.readString()!!
    }
    parcel.readLazy(audioFormatInfo, FormatInfo::class.java.classLoader!!)
  }

  /**
   * Return true if this instance was created with create from assets with an @RawRes resource id.
   * This will set to false if you come from Uri.
   */
  @AnyThread
  fun hasResourceId() = sourceType == SOURCE_TYPE.RESOURCE

  /**
   * Compare two AudioSource if they describe the same
   */
  override fun equals(other: Any?) = this === other || (
      other is AudioSource &&
          this.resourceId == other.resourceId &&
          this.uri == other.uri
      )

  /**
   * Consistent with equals, which compares only resourceId and uri. Headers and sourceType are
   * ignored.
   */
  override fun hashCode() = 31 * resourceId + uri.hashCode()

  /**
   * Create a new [PCMAudioData] to decode the PCM content of the [AudioSource]
   */
  fun createPCMAudioData() = PCMAudioData(this)

  companion object {
    /**
     * The byte order of the encoded pcm data.
     * This should be used to read it as [Short]
     */
    @JvmField
    val PCM_BYTE_ORDER: ByteOrder = ByteOrder.LITTLE_ENDIAN

    // //////////////////////////////////////////////////////////////////////
    // ///// STATIC CREATOR
    // //////////////////////////////////////////////////////////////////////

    @JvmStatic
    @AnyThread
    fun create(videoSource: VideoSource): AudioSource {
      // A video source without a resource id must carry a uri, or the non-null assertion throws.
      return if (videoSource.hasResourceId()) {
        create(videoSource.resourceId)
      } else {
        create(videoSource.uri!!)
      }
    }

    /**
     * Create a new [AudioSource] from a file
     */
    @JvmStatic
    @AnyThread
    fun create(file: File) = create(Uri.fromFile(file))

    /**
     * Create a new [AudioSource] from a @RawRes resource id
     */
    @JvmStatic
    @AnyThread
    fun create(@RawRes resourceId: Int) = AudioSource(resourceId)

    /**
     * Create an [AudioSource] from an [Uri]
     * Allows [Uri.EMPTY], this will create an virtual video source. ( e.g. a empty timeline during load )
     */
    @JvmStatic
    @JvmOverloads
    @AnyThread
    fun create(uri: Uri, headers: Map<String, String>? = null) = AudioSource(uri, headers)

    private const val KEY_MAX_BITRATE = "max-bitrate"

    private const val CHANNEL_OUT_SIDE_LEFT = 0x800
    private const val CHANNEL_OUT_SIDE_RIGHT = 0x1000
    private const val CHANNEL_OUT_5POINT1_SIDE = 6204
    private const val CHANNEL_OUT_7POINT1_SURROUND = 6396


    @JvmField
    val CREATOR: Parcelable.Creator<AudioSource> = object : Parcelable.Creator<AudioSource> {
      override fun createFromParcel(parcel: Parcel) =
          AudioSource(parcel)

      override fun newArray(size: Int): Array<AudioSource?> = arrayOfNulls(size)
    }

    private val resources get() = IMGLY.appResource

    fun readFormatInfoFromHeader(extractor: MediaExtractor) =
        (0 until extractor.trackCount).firstNotNullOfOrNull { trackIndex ->
          extractor.getTrackFormat(trackIndex).takeIf { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }?.let { format ->
            trackIndex to format
          }
        }?.let { (trackIndex, format) ->
          parseFormatInfo(format, trackIndex)
        }

    @Suppress("UNCHECKED_CAST")
    fun parseFormatInfo(audioFormat: MediaFormat, trackIndex: Int): FormatInfo {
      // The bitrate is taken from KEY_BIT_RATE, then "max-bitrate", then falls back to 128000.
      val bitRate = audioFormat.getIntOrNull(MediaFormat.KEY_BIT_RATE) ?: audioFormat.getIntOrNull(KEY_MAX_BITRATE)
      ?: 128000
      val mimeType = audioFormat[MediaFormat.KEY_MIME, "UNKNOWN"]
      val sampleRate = audioFormat[MediaFormat.KEY_SAMPLE_RATE, 44100]
      // The container's max input size is doubled here, and FormatInfo.native halves bufferSize
      // again, so a format rebuilt from a parcel keeps the original KEY_MAX_INPUT_SIZE. Example:
      // 32768 becomes bufferSize 65536, and native gets 32768 back.
      val bufferSize = audioFormat[MediaFormat.KEY_MAX_INPUT_SIZE, 32768] * 2

      @Suppress("DEPRECATION")
      val channelMode = audioFormat.getIntOrNull(MediaFormat.KEY_CHANNEL_MASK)

      val channelCount = audioFormat[MediaFormat.KEY_CHANNEL_COUNT, 1]
      // A missing duration yields 0, and all derived durations are then 0 too.
      val durationInUS = audioFormat[MediaFormat.KEY_DURATION, 0L]
      return FormatInfo(bitRate, mimeType, sampleRate, bufferSize, trackIndex, channelMode, channelCount, durationInUS, audioFormat)
    }
  }
}
