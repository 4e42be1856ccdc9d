/*
 * Checks that the app's Compose typography loads its bundled fonts and that the resource ids the
 * code uses resolve: fonts, strings, colours, launcher drawables, the file_paths XML and the
 * theme.
 */
package tr.com.aldalia.radarwash

import androidx.compose.material3.Typography
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.text.font.FontFamily
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser.START_TAG
import tr.com.aldalia.radarwash.ui.theme.rememberRadarWashTypography

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @get:Rule val rule = createComposeRule()

    @Test fun typographyFindsBothFontsAndCommittedIdsResolve() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        var typo: Typography? = null
        // The typography comes from a composable, so it is read inside setContent and the test
        // waits for composition.
        rule.setContent { typo = rememberRadarWashTypography() }
        rule.waitForIdle()
        // Neither text style may end up with the SansSerif family.
        assertNotEquals(FontFamily.SansSerif, typo!!.bodyLarge.fontFamily)
        assertNotEquals(FontFamily.SansSerif, typo!!.titleLarge.fontFamily)
        for ((name, id) in listOf("inter_regular" to R.font.inter_regular, "inter_medium" to R.font.inter_medium)) {
            assertEquals(id, ctx.resources.getIdentifier(name, "font", ctx.packageName))
            assertNotNull(ResourcesCompat.getFont(ctx, id))
        }
        assertNotEquals("", ctx.getString(R.string.app_name))
        assertNotEquals("", ctx.getString(R.string.app_title))
        assertEquals(0xFF14181C.toInt(), ctx.getColor(R.color.radarwash_dark_background))
        // No assertion is needed here: getColor throws if the colour is missing, which fails the
        // test.
        ctx.getColor(R.color.ic_launcher_background)
        for (id in listOf(R.mipmap.ic_launcher, R.drawable.ic_launcher_foreground, R.drawable.ic_launcher_monochrome))
            assertNotNull(ctx.getDrawable(id))
        // Steps past the XML prolog to the first start tag and checks that the root element is
        // named paths.
        assertEquals("paths", ctx.resources.getXml(R.xml.file_paths).run { while (next() != START_TAG) Unit; name })
        // The dotted style name must map to the underscore id.
        assertEquals(R.style.Theme_RadarWash, ctx.resources.getIdentifier("Theme.RadarWash", "style", ctx.packageName))
    }
}
