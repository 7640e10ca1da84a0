package ly.img.android.opengl.textures

import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.opengl.textures.GlSourceTileTexture.Companion.sampleSizeFor
import ly.img.android.opengl.textures.GlSourceTileTexture.Companion.storedRect
import ly.img.android.opengl.textures.GlSourceTileTexture.Companion.tileBounds
import ly.img.android.opengl.textures.GlSourceTileTexture.Companion.tileKeysFor
import ly.img.android.opengl.textures.GlSourceTileTexture.TileKey
import ly.img.android.pesdk.backend.model.ImageSize
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlSourceTileTextureTest {

    @Test
    fun tilesCoverTheRegionInsideTheImageAtTheSampleSizeOfTheTarget() {
        // Powers of two not above the image pixels per target pixel; never below 1 when zoomed in.
        assertEquals(4, sampleSizeFor(4000f, 3000f, 1000, 750))
        // 3000 image px over 1000 target px is 3, which rounds down to the power of two 2.
        assertEquals(2, sampleSizeFor(3000f, 3000f, 1000, 1000))
        // 500 over 1000 is below 1 and stays at 1.
        assertEquals(1, sampleSizeFor(500f, 500f, 1000, 1000))

        // A region sticking out of a 1200x900 image is cut to it; tiles are 512 px times the sample.
        val size = ImageSize(1200, 900)
        // Cut to x 500..1100 and y 0..600. With 512 px tiles that covers columns 0 to 2 and rows 0
        // to 1.
        val region = RectF(500f, -100f, 1100f, 600f)
        assertEquals(listOf(0, 1, 2, 0, 1, 2), tileKeysFor(region, size, 1).map { it.column })
        assertEquals(listOf(0, 0, 0, 1, 1, 1), tileKeysFor(region, size, 1).map { it.row })
        // At sample 2, tiles are 1024 px: columns 0 and 1 and only row 0. The key order is sample,
        // column, row.
        assertEquals(listOf(TileKey(2, 0, 0), TileKey(2, 1, 0)), tileKeysFor(region, size, 2))
        // Lies fully right of the 1200 px wide image, so no tiles are made.
        assertEquals(emptyList<TileKey>(), tileKeysFor(RectF(1300f, 0f, 1400f, 100f), size, 1))

        // The last tile ends at the image edge.
        assertEquals(Rect(1024, 0, 1200, 900), tileBounds(TileKey(2, 1, 0), size))
        // Shown 900x1200 from a stored 1200x900 turned by 90 degrees.
        assertEquals(Rect(0, 388, 512, 900), storedRect(Rect(0, 0, 512, 512), ImageSize(900, 1200, 90)))
    }
}
