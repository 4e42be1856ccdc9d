/*
 * Builds the app's Material 3 Typography during composition, resolving font resources by name at
 * runtime and falling back to the system sans-serif family when none are found. Two families are
 * resolved: a display family with one Medium font, and a body family with Normal and Medium fonts.
 * Each text style is built as a local TextStyle and then placed into a Typography slot, and many
 * local names do not match the slot they end up in.
 */
package tr.com.aldalia.radarwash.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * These are resource names looked up under the "font" type. The display name and the body-medium
 * name are the same string, so one resource serves both families.
 */
private const val FONT_DISPLAY = "inter_medium"
private const val FONT_BODY_REGULAR = "inter_regular"
private const val FONT_BODY_MEDIUM = "inter_medium"

/**
 * Looks up the named font resources at runtime; returns null when none of them exist.
 */
@Composable
private fun fontFamilyOrNull(
    specs: Array<Pair<String, FontWeight>>,
): FontFamily? {
    val context = LocalContext.current
    // The cache key is the array's content hash, not the array itself. Callers pass a fresh
    // arrayOf on every recomposition, so equal contents still reuse the cached result. The context
    // is not part of the key.
    return remember(specs.contentHashCode()) {
        val font =
            specs
                .mapNotNull { (resourceName, weight) ->
                    val resourceId =
                        context.resources.getIdentifier(
                            resourceName,
                            "font",
                            context.packageName,
                        )
                    // getIdentifier returns 0 when no resource with that name exists, and such
                    // entries are dropped. For example, if only inter_regular exists, the body
                    // family is built with just the Normal font.
                    if (resourceId == 0) {
                        null
                    } else {
                        Font(resId = resourceId, weight = weight)
                    }
                }

        // An empty list becomes null rather than an empty FontFamily, so the caller's elvis
        // operator picks FontFamily.SansSerif.
        if (font.isEmpty()) null else FontFamily(font)
    }
}

/**
 * Uses Inter when local font resources are available, otherwise falls back to
 * the system sans-serif family.
 */
@Composable
fun rememberRadarWashTypography(): Typography {
    // The display family is resolved with only a Medium weight, which matches the Medium weight
    // used by every style that uses it.
    val displayFamily =
        fontFamilyOrNull(
            arrayOf(FONT_DISPLAY to FontWeight.Medium),
        ) ?: FontFamily.SansSerif

    val bodyFamily =
        fontFamilyOrNull(
            arrayOf(
                FONT_BODY_REGULAR to FontWeight.Normal,
                FONT_BODY_MEDIUM to FontWeight.Medium,
            ),
        ) ?: FontFamily.SansSerif

    // Display-family styles use zero letter spacing and line heights 8sp above their font size,
    // for example 40sp text on 48sp lines.
    val headlineLarge =
        TextStyle(
            fontFamily = displayFamily,
            fontSize = 40.sp,
            lineHeight = 48.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.0.em,
        )

    val headlineMedium =
        TextStyle(
            fontFamily = displayFamily,
            fontSize = 34.sp,
            lineHeight = 42.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.0.em,
        )

    val headlineSmall =
        TextStyle(
            fontFamily = displayFamily,
            fontSize = 28.sp,
            lineHeight = 36.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.0.em,
        )

    val headlineMediumEmphasized =
        TextStyle(
            fontFamily = displayFamily,
            fontSize = 30.sp,
            lineHeight = 38.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.0.em,
        )

    val headlineSmallEmphasized =
        TextStyle(
            fontFamily = displayFamily,
            fontSize = 26.sp,
            lineHeight = 34.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.0.em,
        )

    val titleLarge =
        TextStyle(
            fontFamily = displayFamily,
            fontSize = 24.sp,
            lineHeight = 32.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.0.em,
        )

    // Body-family styles add tracking in em, which scales with font size: 0.02em at 20sp gives
    // 0.4sp of extra spacing per character.
    val titleMedium =
        TextStyle(
            fontFamily = bodyFamily,
            fontSize = 20.sp,
            lineHeight = 26.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.02.em,
        )

    val titleSmall =
        TextStyle(
            fontFamily = bodyFamily,
            fontSize = 16.sp,
            lineHeight = 22.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.04.em,
        )

    val labelMedium =
        TextStyle(
            fontFamily = bodyFamily,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.04.em,
        )

    val bodyLarge =
        TextStyle(
            fontFamily = bodyFamily,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            fontWeight = FontWeight.Normal,
            letterSpacing = 0.01.em,
        )

    val bodyMedium =
        TextStyle(
            fontFamily = bodyFamily,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Normal,
            letterSpacing = 0.01.em,
        )

    val bodySmall =
        TextStyle(
            fontFamily = bodyFamily,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            fontWeight = FontWeight.Normal,
            letterSpacing = 0.02.em,
        )

    val labelLarge =
        TextStyle(
            fontFamily = bodyFamily,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.08.em,
        )

    val labelSmall =
        TextStyle(
            fontFamily = bodyFamily,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.0.em,
        )

    // This is the widest tracking in the set: 0.16em at 11sp gives 1.76sp per character.
    val labelCaps =
        TextStyle(
            fontFamily = bodyFamily,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.16.em,
        )

    // Slots are shifted from the local names. Local headlineLarge (40sp) fills displayLarge,
    // titleLarge (24sp) fills headlineSmall, labelMedium fills titleSmall, labelSmall fills
    // labelMedium, and labelCaps fills labelSmall. Only the three body styles and labelLarge land
    // in the slots their names match, and all fifteen slots are set explicitly.
    return Typography(
        displayLarge = headlineLarge,
        displayMedium = headlineMedium,
        displaySmall = headlineSmall,
        headlineLarge = headlineMediumEmphasized,
        headlineMedium = headlineSmallEmphasized,
        headlineSmall = titleLarge,
        titleLarge = titleMedium,
        titleMedium = titleSmall,
        titleSmall = labelMedium,
        bodyLarge = bodyLarge,
        bodyMedium = bodyMedium,
        bodySmall = bodySmall,
        labelLarge = labelLarge,
        labelMedium = labelSmall,
        labelSmall = labelCaps,
    )
}
