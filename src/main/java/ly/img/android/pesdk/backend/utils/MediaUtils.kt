package ly.img.android.pesdk.backend.utils

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.media.MediaCodecListCompat
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.PointerValue

object MediaUtils {

  /**
   * A codec name we use in [Video.createVideoEncoderCodec] for the default system codec for encoding.
   */
  const val MIME_TYPE_ENCODER = "[MIME_TYPE_ENCODER]"

  object Video {

    private const val DEFAULT_MIME_TYPE = "video/avc"

    class VideoEncoderInfo(
      val codec: MediaCodec,
      val format: MediaFormat,
      val rotation: Int = 0
    ) {
      /**
       * These values are read from the format passed in, which is the width and height actually
       * configured rather than the requested ones.
       */
      val width = format.getInteger(MediaFormat.KEY_WIDTH)
      val height = format.getInteger(MediaFormat.KEY_HEIGHT)

      val pixelCount = width * height
      val isRotated = rotation != 0
    }

    /**
     * Creates a VideoEncoder for the given parameters.
     * Uses [DEFAULT_MIME_TYPE] by default.
     */
    fun configureVideoEncoder(
      width: Int,
      height: Int,
      bitRate: Int,
      frameRate: Int,
      iFrameIntervalInSeconds: Int,
      mimeType: String = DEFAULT_MIME_TYPE,
      allowRotation: Boolean = false
    ): VideoEncoderInfo {
      val normal = internalConfigureVideoEncoder(
        width, height, bitRate, frameRate, iFrameIntervalInSeconds, mimeType, 0
      )

      if (!allowRotation) {
        return normal
      }

      val rotated = internalConfigureVideoEncoder(
        height, width, bitRate, frameRate, iFrameIntervalInSeconds, mimeType, 90
      )

      // Both orientations are configured, and the one with more encodable pixels is kept, with
      // ties going to the unrotated one. The codec of the rejected candidate is released.
      return if (normal.pixelCount >= rotated.pixelCount) normal.also { rotated.codec.release() } else rotated.also { normal.codec.release() }
    }

    private fun scaleToMultipleOf(value: Int, factor: Int): Int =
      if (value / factor.toFloat() < 0.5) {
        value - value % factor
      } else {
        value + (factor - value % factor) % factor
      }

    /**
     * Searches for suitable codec on the device and configures it.
     */
    private fun internalConfigureVideoEncoder(
      width: Int,
      height: Int,
      bitRate: Int,
      frameRate: Int,
      iFrameIntervalInSeconds: Int,
      mimeType: String,
      orientationHint: Int
    ): VideoEncoderInfo {
      val withoutList = mutableListOf<String>()
      val codecNameReturn = PointerValue<String?>(null)

      // Try to create a codec that supports the required resolution
      // and if this failed ignore the combination and try again

      // The loop only ends by returning an encoder or by throwing when no codec is left. Every
      // failure adds the codec just tried to withoutList, so each candidate is tried at most once.
      // A failure that adds no new codec to withoutList is thrown.
      while (true) {
        var resultCodec: MediaCodec? = null
        try {
          resultCodec = createVideoEncoderCodec(
            mimeType,
            width,
            height,
            withoutList,
            codecNameReturn
          ) ?: throw RuntimeException("This device does not support video encoding, this is against the AOSP CTS requirements.")

          val codecInfo = resultCodec.codecInfo

          val videoCapabilities = codecInfo
            .getCapabilitiesForType(mimeType).videoCapabilities

          // The aspect ratio might not be supported by this encoder.
          val widthRange = videoCapabilities.supportedWidths

          // this is the biggest possible encoding width in this codec
          val maxWidth: Int = widthRange.upper

          // make sure this is a multiple of the encoder required alignment
          val maxWidthAlignedToMultipleOf = scaleToMultipleOf(width, videoCapabilities.widthAlignment)
          // use this as max or smaller if needed
          val alignedMaxWidth = maxWidth.butMax(maxWidthAlignedToMultipleOf)

          // The search looks for the allowed width/height pair whose ratio is closest to this one,
          // so the output keeps the requested shape even when the exact size is rejected.
          val expectedAspectRatio = width / height.toFloat()

          var absoluteDiff = Float.MAX_VALUE

          var closestWidth = width
          var closestHeight = height

          // Use a loop (with a very low impact) to search for potential combinations
          // that may fit better to the encoder capabilities aspect ratio.
          // This search goes from the highest possible resolution
          // to the lowest allowed by the encoder.
          for (testWidth in alignedMaxWidth downTo widthRange.lower
            step videoCapabilities.widthAlignment) {
            // Get the perfect matching height
            val testHeightR: Int = (testWidth / expectedAspectRatio).roundToInt()
            // ensure this is a multiple of the encoder required alignment
            val testHeightRAligned: Int = scaleToMultipleOf(testHeightR, videoCapabilities.heightAlignment)
            // Check if this height can be used
            val testHeight: Int = videoCapabilities.getSupportedHeightsFor(testWidth).clamp(testHeightRAligned)

            // Check how much this combination differ from the expected aspect ratio
            val newAbsoluteDiff: Float = abs((testWidth / testHeight.toFloat()) - expectedAspectRatio)

            // When our aspect ratio differentiate less we can use this as better fit.
            if (absoluteDiff > newAbsoluteDiff) {
              absoluteDiff = newAbsoluteDiff
              closestWidth = testWidth
              closestHeight = testHeight
            }
          }
          // If no candidate fits, for example when the aligned maximum is below the lower width
          // bound, the requested size is used unchanged and configure() may then throw into the
          // retry.
          val allowedWidth = closestWidth
          val allowedHeight = closestHeight

          // Get possible bitrate, but a request with MAX_VALUE will return the highest one.
          val allowedBitrate = videoCapabilities.bitrateRange.clamp(bitRate)

          // Finally create format and configure the encoder.
          val format = MediaFormat.createVideoFormat(mimeType, allowedWidth, allowedHeight)

          // A surface color format means input frames come through an input surface rather than
          // through byte buffers.
          format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
          )
          format.setInteger(MediaFormat.KEY_BIT_RATE, allowedBitrate)
          format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
          format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameIntervalInSeconds)
          resultCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

          return VideoEncoderInfo(resultCodec, format, orientationHint)
        } catch (ex: Exception) {
          ex.printStackTrace()
          resultCodec?.release()
          codecNameReturn.value?.takeIf { it !in withoutList }?.let {
            withoutList += it
          } ?: throw ex
        }
      }
    }

    /**
     * Finds a video encoder supporting the given requirements.
     */
    private fun findVideoEncoderCodec(
      mimeType: String,
      requiredWidth: Int,
      requiredHeight: Int,
      excludedCodecs: MutableList<String>? = null // Add exclude codec list
    ): String? {
      var resultCodecName: String? = null; // Codec name which support the biggest resolution

      val maxResolution = intArrayOf(0, 0)

      val codecCount: Int = MediaCodecList.getCodecCount()
      for (codecIndex in 0 until codecCount) {
        val codecInfo = MediaCodecList.getCodecInfoAt(codecIndex)

        // Decoders and codecs that already failed in this session are skipped.
        if (!codecInfo.isEncoder || excludedCodecs?.contains(codecInfo.name) == true) {
          continue
        }

        val codecSize = intArrayOf(0, 0)
        val types = codecInfo.supportedTypes

        for (type in types) {
          if (type.equals(mimeType, ignoreCase = true)) {

            val videoCapabilities = codecInfo.getCapabilitiesForType(mimeType).videoCapabilities

            // The first codec that supports the exact size wins outright. Otherwise the codec
            // whose size, clamped to its maximum, keeps the most pixels is remembered.
            if (videoCapabilities.isSizeSupported(requiredWidth, requiredHeight)) {
              // Exit loop immediate if the required resolution is support
              return codecInfo.name
            }

            codecSize[0] = requiredWidth
            codecSize[1] = requiredHeight

            val maxWidth: Int = videoCapabilities.supportedWidths.upper
            val maxHeight: Int = videoCapabilities.supportedHeights.upper

            // The size is scaled down uniformly by the limiting axis to fit inside the codec
            // maximum. Example: 4000x3000 with a maximum of 1920x1080 is limited by height, giving
            // 1440x1080.
            if (codecSize[0] > maxWidth || codecSize[1] > maxHeight) {
              val widthToMaxRatio = codecSize[0] / maxWidth.butMin(1f)
              val heightToMaxRatio = codecSize[1] / maxHeight.butMin(1f)

              val hasLowerAspect = widthToMaxRatio >= heightToMaxRatio
              if (hasLowerAspect) {
                val oldWidth = codecSize[0]
                codecSize[0] = maxWidth
                codecSize[1] = ((codecSize[1] * codecSize[0]).toDouble() / oldWidth).roundToInt()
              } else {
                val oldHeight = codecSize[1]
                codecSize[1] = maxHeight
                codecSize[0] = ((codecSize[0] * codecSize[1]).toDouble() / oldHeight).roundToInt()
              }
            }

            if (codecSize[0] * codecSize[1] > maxResolution[0] * maxResolution[1]) {
              maxResolution[0] = codecSize[0]
              maxResolution[1] = codecSize[1]
              resultCodecName = codecInfo.name
            }
          }
        }
      }

      return resultCodecName
    }

    /**
     * Finds a video decoder supporting the given requirements.
     */
    fun findVideoDecoderCodec(
      mimeType: String,
      requiredWidth: Int,
      requiredHeight: Int,
      frameRate: Double,
      excludedCodecs: MutableList<String>? = null // Add exclude codec list
    ): String? {
      var resultCodecName: String? = null; // Codec name which support the biggest resolution

      val codecCount: Int = MediaCodecListCompat.codecCount
      for (codecIndex in 0 until codecCount) {
        val codecInfo = MediaCodecListCompat.get(codecIndex)

        // Decoders are listed through MediaCodecListCompat, unlike encoders, which use
        // MediaCodecList directly.
        if (codecInfo.isEncoder || excludedCodecs?.contains(codecInfo.name) == true) {
          // If this codec is an encoder or disabled Skip this codec.
          continue
        }
        val types = codecInfo.supportedTypes

        for (type in types) {
          if (type.equals(mimeType, ignoreCase = true)) {
            val videoCapabilities = codecInfo.getCapabilitiesForType(mimeType).videoCapabilities

            // Either orientation is accepted, since a portrait stream may be stored with its
            // dimensions swapped.
            if (videoCapabilities.areSizeAndRateSupported(
                requiredWidth,
                requiredHeight,
                frameRate
              )
              ||
              videoCapabilities.areSizeAndRateSupported(
                requiredHeight,
                requiredWidth,
                frameRate
              )
            ) {
              // Exit loop immediate if the required resolution is supported
              return codecInfo.name
            }

            // If we have nothing else we can use this one as fallback.
            if (resultCodecName == null
              && videoCapabilities.supportedWidths.upper >= requiredWidth
              && videoCapabilities.supportedHeights.upper >= requiredHeight
            ) {
              resultCodecName = codecInfo.name
            }
          }
        }
      }

      return resultCodecName
    }

    /**
     * Creates a video decoder supporting the given requirements.
     */
    fun createVideoDecoderCodec(
      videoFormat: VideoSource.FormatInfo,
      excludedCodecs: MutableList<String>? = null // Add exclude codec list
    ): MediaCodec {
      val codecName = MediaUtils.Video.findVideoDecoderCodec(
        videoFormat.mimeType,
        videoFormat.width,
        videoFormat.height,
        videoFormat.frameRate,
        excludedCodecs
      )

      return if (codecName != null) {
        Log.i("VESDK", "Used codec is $codecName")
        MediaCodec.createByCodecName(codecName)
      } else {
        // When no named codec matches, the platform picks a decoder for the MIME type. This can
        // throw if none exists.
        MediaCodec.createDecoderByType(videoFormat.mimeType)
      }
    }

    /**
     * Creates a video encoder supporting the given requirements.
     */
    private fun createVideoEncoderCodec(
      mimeType: String,
      requiredWidth: Int,
      requiredHeight: Int,
      excludedCodecs: MutableList<String>? = null,
      codecNameReturn: PointerValue<String?>? = null
    ): MediaCodec? {
      val codecName = MediaUtils.Video.findVideoEncoderCodec(
        mimeType,
        requiredWidth,
        requiredHeight,
        excludedCodecs
      )
      if (codecName != null) {
        // The name is reported before creation, so the caller can exclude the codec even when
        // createByCodecName throws.
        codecNameReturn?.setValue(codecName)
        var result: MediaCodec? = MediaCodec.createByCodecName(codecName)
        if (result != null) {
          return result
        }
      }
      // Fall back to the default system encoder if it was not excluded yet
      if (excludedCodecs?.contains(MIME_TYPE_ENCODER) == false) {
        codecNameReturn?.setValue(MIME_TYPE_ENCODER)
        return MediaCodec.createEncoderByType(mimeType)
      }

      return null;
    }

  }

  object Audio {

    const val AUDIO_MIME_TYPE = "audio/mp4a-latm"

    private class AutoFallbackRule(val type: KClass<out Any>, vararg val fallbacks: Any?)

    private val autoFormatRules = arrayOf(
      MediaFormat.KEY_MIME to AutoFallbackRule(String::class, AUDIO_MIME_TYPE),
      MediaFormat.KEY_SAMPLE_RATE to AutoFallbackRule(
        Int::class,
        48000, 44100
      ),
      MediaFormat.KEY_CHANNEL_COUNT to AutoFallbackRule(Int::class, 2, 1),
      MediaFormat.KEY_CHANNEL_MASK to AutoFallbackRule(Int::class, null),
      MediaFormat.KEY_BIT_RATE to AutoFallbackRule(Int::class, 128000)
    )

    private fun getTryCount(keyId: Int) = autoFormatRules[keyId].second.fallbacks.size
    private fun getTryIndex(tryCount: Int, keyId: Int): Int {
      var placeValue = 1
      val radix = getTryCount(keyId) + 1
      for (i in 0 until keyId) {
        placeValue *= getTryCount(i) + 1
      }

      // Mixed-radix decode: each key gets a digit in base (fallback count + 1), the earlier keys
      // forming the lower places. Digit 0 maps to -1, meaning the value from the source format,
      // and digit d maps to fallback d-1. With the rules shown, tryCount 5 gives sample-rate digit
      // 5/2%3 = 2, so fallback index 1 (44100).
      return tryCount / placeValue % radix - 1
    }

    /**
     * Creates an audio encoder matching the given format,
     * trying fallback values for each key when the encoder rejects a combination.
     */
    fun configureMatchingEncoderFor(bestAudioFormat: MediaFormat): MediaCodec {
      // Product of (fallbacks + 1) over all keys. With the rules shown that is 2*3*3*2*2 = 72
      // combinations, and tryCount 0 uses the source format unchanged.
      var maxCombinations: Int = 1

      for (keyId in 0 until autoFormatRules.size) {
        maxCombinations *= getTryCount(keyId) + 1
      }
      // Each combination is tried in order, and the first encoder that accepts configure() is
      // returned. Any exception, including a missing key in the source format, moves on to the
      // next combination.
      repeat(maxCombinations) { tryCount ->
        var encoder: MediaCodec? = null
        try {
          val tryFormat = MediaFormat()
          for (keyId in 0 until autoFormatRules.size) {
            val (key: String, rule: AutoFallbackRule) = autoFormatRules[keyId]
            val currentFallbackIndex = getTryIndex(tryCount, keyId)
            when (rule.type) {
              String::class -> {
                val value = if (currentFallbackIndex == -1) {
                  bestAudioFormat.getString(key)
                } else {
                  rule.fallbacks[currentFallbackIndex] as String?
                }
                if (value != null) {
                  tryFormat.setString(key, value)
                }
              }
              Int::class -> {
                val value = if (currentFallbackIndex == -1) {
                  bestAudioFormat.getInteger(key)
                } else {
                  // A null fallback, as for the channel mask, leaves the key unset so the encoder
                  // picks its own default.
                  rule.fallbacks[currentFallbackIndex] as Int?
                }
                if (value != null) {
                  tryFormat.setInteger(key, value)
                }
              }
              else -> {
                throw NotImplementedError("AutoFallbackRule type is not implemented.")
              }
            }
          }
          // Don't override this values
          tryFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE)
          // These two are set after the loop so that neither the source format nor a fallback can
          // replace them.
          tryFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 32768)

          // Try to use the encoder, when the encoder throw an exception try next combination
          encoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE)
          encoder.configure(tryFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

          // If we come here this was apparently successful so return the encoder
          return encoder
        } catch (ignored: Exception) {
          encoder?.release()
        }
      }
      throw IllegalStateException("AudioEncoder not supported")
    }
  }

}
