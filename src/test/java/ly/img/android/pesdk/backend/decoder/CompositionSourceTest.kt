package ly.img.android.pesdk.backend.decoder

import ly.img.android.pesdk.backend.model.state.LoadSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompositionSourceTest {

    @Test
    fun compositionUriGivesItsFormatAndComesBack() {
        val uri = LoadSettings.compositionSource(1280, 720, 30)
        val source = VideoSource.create(uri)
        val info = source.fetchFormatInfo()!!
        assertEquals(1280, info.width)
        assertEquals(720, info.height)
        assertEquals(30.0, info.frameRate, 0.0)
        assertEquals(uri, source.getSourceAsUri())
    }
}
