/*
 * Turns app settings into Media3 effects and overlays for one clip segment: colour grades become
 * effect lists, and there are Ken Burns motions, transitions, shader looks, blur fill, crop
 * offsets and text or image overlays. Builders return null or an empty list when a setting needs
 * no effect, so callers can drop it. Segment index parity picks alternating directions, and
 * transition lengths come from TransitionRamp.durationUsFor with a preferred length. Overlay
 * builders render or decode a bitmap sized from the output height and wrap it in
 * AnimatedBitmapOverlay; for images, GifOverlay.createOrNull is tried first.
 */
package eu.welbevan.beatmotion.feature.effects

import android.graphics.Typeface
import androidx.media3.common.Effect
import androidx.media3.effect.Contrast
import androidx.media3.effect.HslAdjustment
import androidx.media3.effect.RgbAdjustment
import androidx.media3.effect.RgbFilter
import androidx.media3.effect.TextureOverlay

import eu.welbevan.beatmotion.feature.common.AspectFit
import eu.welbevan.beatmotion.feature.common.FillMode
import eu.welbevan.beatmotion.feature.video.KenBurnsMove

import kotlin.math.roundToInt

/** Baut Media3-Effekte aus den App-Konfigurationen. */
object EffectFactory {

    /** Farblook als Effektliste; leer bei KEINER/ABWECHSELND. */
    fun colorGradeEffects(grade: ColorGrade): List<Effect> = when (grade) {
        // ABWECHSELND yields no effects here, just like KEINER, because this method makes no
        // per-segment choice of its own.
        ColorGrade.KEINER, ColorGrade.ABWECHSELND -> emptyList()
        ColorGrade.SCHWARZWEISS -> listOf(RgbFilter.createGrayscaleFilter())
        ColorGrade.KONTRAST -> listOf(
            Contrast(0.35f),
            HslAdjustment.Builder().adjustSaturation(8f).build(),
        )
        ColorGrade.WARM -> listOf(
            RgbAdjustment.Builder().setRedScale(1.12f).setBlueScale(0.9f).build(),
            HslAdjustment.Builder().adjustSaturation(6f).build(),
        )
        ColorGrade.KUEHL -> listOf(
            RgbAdjustment.Builder().setBlueScale(1.14f).setRedScale(0.92f).build(),
            Contrast(0.12f),
        )
        ColorGrade.VINTAGE -> listOf(
            HslAdjustment.Builder().adjustSaturation(-32f).build(),
            RgbAdjustment.Builder().setRedScale(1.1f).setGreenScale(1.02f).setBlueScale(0.86f).build(),
            Contrast(-0.12f),
        )
        ColorGrade.LEBENDIG -> listOf(
            HslAdjustment.Builder().adjustSaturation(40f).build(),
            Contrast(0.2f),
        )
        ColorGrade.NEON -> listOf(
            HslAdjustment.Builder().adjustSaturation(70f).adjustHue(-12f).build(),
            Contrast(0.3f),
            RgbAdjustment.Builder().setBlueScale(1.12f).build(),
        )
        // Grayscale comes first in the list, so the strong contrast boost then works on the grey
        // image.
        ColorGrade.NOIR -> listOf(
            RgbFilter.createGrayscaleFilter(),
            Contrast(0.55f),
        )
        // The image is greyed first, and the channel scales then tint the grey warm: red times
        // 1.28, blue times 0.72.
        ColorGrade.SEPIA -> listOf(
            RgbFilter.createGrayscaleFilter(),
            RgbAdjustment.Builder().setRedScale(1.28f).setGreenScale(1.05f).setBlueScale(0.72f).build(),
        )
        ColorGrade.BLEACH -> listOf(
            HslAdjustment.Builder().adjustSaturation(-45f).adjustLightness(10f).build(),
            Contrast(0.4f),
        )
        ColorGrade.CYBERPUNK -> listOf(
            HslAdjustment.Builder().adjustHue(24f).adjustSaturation(55f).build(),
            RgbAdjustment.Builder().setBlueScale(1.2f).setRedScale(1.08f).setGreenScale(0.9f).build(),
            Contrast(0.25f),
        )
        ColorGrade.SONNENUNTERGANG -> listOf(
            RgbAdjustment.Builder().setRedScale(1.22f).setGreenScale(0.98f).setBlueScale(0.8f).build(),
            HslAdjustment.Builder().adjustSaturation(24f).adjustLightness(6f).build(),
        )
    }

    /** Ken-Burns-Bewegung; eine manuelle [KenBurnsMove] hat Vorrang vor dem Stil. */
    fun kenBurns(
        style: KenBurnsStyle,
        segmentDurationUs: Long,
        segmentIndex: Int,
        move: KenBurnsMove? = null,
    ): Effect? {
        // A non-null move always wins over the style. A still move returns null even when the
        // style asks for motion.
        move?.let {
            // Manuelle Bewegung schlägt die Stil-Animation.
            return if (it.isStill) null else ManualKenBurnsEffect(segmentDurationUs, it)
        }
        val mode = when (style) {
            // This return leaves kenBurns itself with null, not only the when branch.
            KenBurnsStyle.KEINE -> return null
            KenBurnsStyle.ZOOM_HINEIN -> KenBurnsEffect.Mode.ZOOM_IN
            KenBurnsStyle.ZOOM_HERAUS -> KenBurnsEffect.Mode.ZOOM_OUT
            // Even indices pan left and odd indices pan right, so neighbouring segments alternate
            // direction.
            KenBurnsStyle.SCHWENK -> if (segmentIndex % 2 == 0) KenBurnsEffect.Mode.PAN_LEFT else KenBurnsEffect.Mode.PAN_RIGHT
            // The mode cycles by index modulo 4, so index 5 gets the same mode as index 1.
            KenBurnsStyle.ABWECHSELND -> KenBurnsEffect.Mode.entries[segmentIndex % 4]
        }
        return KenBurnsEffect(segmentDurationUs, mode)
    }

    /**
     * fadeTransition and geometryTransition each handle only their own styles and return null for
     * the rest, so a caller can ask both for the same style.
     */
    fun fadeTransition(style: TransitionStyle, segmentDurationUs: Long): Effect? = when (style) {
        // The flash prefers 130 ms and the fade prefers 260 ms. durationUsFor receives the segment
        // duration together with that preferred length.
        TransitionStyle.BLITZ -> FlashEffect(TransitionRamp.durationUsFor(segmentDurationUs, PREFERRED_FLASH_US))
        TransitionStyle.BLENDE -> FadeInEffect(TransitionRamp.durationUsFor(segmentDurationUs, PREFERRED_TRANSITION_US))
        else -> null
    }

    fun geometryTransition(
        style: TransitionStyle,
        segmentDurationUs: Long,
        segmentIndex: Int,
    ): Effect? {
        val duration = TransitionRamp.durationUsFor(segmentDurationUs, PREFERRED_TRANSITION_US)
        return when (style) {
            // Even segment indices slide in from the left and rotate clockwise; odd indices do the
            // opposite.
            TransitionStyle.SLIDE -> SlideInEffect(duration, fromLeft = segmentIndex % 2 == 0)
            TransitionStyle.ZOOM -> ZoomInEffect(duration)
            TransitionStyle.DREHUNG -> RotateInEffect(duration, clockwise = segmentIndex % 2 == 0)
            else -> null
        }
    }

    /**
     * Visueller Shader-Effekt mit der Stärke intensity (0..1).
     * null bei KEINER/ABWECHSELND.
     */
    fun visualEffect(effect: VisualEffect, intensity: Float): Effect? {
        val frag = when (effect) {
            // These two values end the function with null before any shader is chosen.
            VisualEffect.KEINER, VisualEffect.ABWECHSELND -> return null
            VisualEffect.VIGNETTE -> EffectShaders.VIGNETTE
            VisualEffect.KOERNUNG -> EffectShaders.KOERNUNG
            VisualEffect.FARBSAUM -> EffectShaders.FARBSAUM
            VisualEffect.PIXEL -> EffectShaders.PIXEL
            VisualEffect.WEICHZEICHNER -> EffectShaders.WEICHZEICHNER
            VisualEffect.GLITCH -> EffectShaders.GLITCH
            VisualEffect.SCANLINES -> EffectShaders.SCANLINES
            VisualEffect.SPIEGELUNG -> EffectShaders.SPIEGELUNG
            VisualEffect.LEUCHTEN -> EffectShaders.LEUCHTEN
        }
        return ShaderEffect(frag, intensity)
    }

    /**
     * Unschärfe-Hinterlegung für UNSCHARF (nur wenn das Bild das Ziel nicht füllt).
     * null für andere Füllmodi oder wenn kein Rand anfällt.
     */
    fun borderFill(
        fillMode: FillMode,
        sourceWidth: Int,
        sourceHeight: Int,
        outputWidth: Int,
        outputHeight: Int,
    ): Effect? {
        // Only UNSCHARF gets a blurred border. The fraction pair from contentFraction becomes the
        // sharp content area handed to BlurFillEffect, and needsFill decides whether any border is
        // left to fill.
        if (fillMode != FillMode.UNSCHARF) return null
        val (width, height) = AspectFit.contentFraction(sourceWidth, sourceHeight, outputWidth, outputHeight)
        if (!AspectFit.needsFill(width to height)) return null
        return BlurFillEffect(width, height)
    }

    /**
     * Verschiebt den Bildausschnitt um offsetX/offsetY, sofern die Quelle über das Ziel
     * hinausragt. null ohne Versatz oder bei gleichem Seitenverhältnis.
     */
    fun cropOffset(
        offsetX: Float,
        offsetY: Float,
        sourceWidth: Int,
        sourceHeight: Int,
        outputWidth: Int,
        outputHeight: Int,
    ): Effect? {
        // When both offsets are zero, the method returns early and skips the size calculation.
        if (offsetX == 0f && offsetY == 0f) return null
        val (width, height) = AspectFit.contentFraction(sourceWidth, sourceHeight, outputWidth, outputHeight)
        // Überschuss je Achse (>= 0); bis 0,001 gilt als kein Verschiebespielraum.
        val excessX = if (height > 0f) (width / height - 1f).coerceAtLeast(0f) else 0f
        // Worked example: if contentFraction yields width 1.5 and height 1.0, then excessX is 0.5
        // and excessY is 0. CropOffsetEffect multiplies these by the offsets, clamped to -1..1, so
        // offsetX 1 shifts by 0.5 and offsetY has no effect.
        val excessY = if (width > 0f) (height / width - 1f).coerceAtLeast(0f) else 0f
        // When both excesses are at most 0.001, the aspect ratios match closely enough that no
        // shift is applied.
        if (excessX <= 0.001f && excessY <= 0.001f) return null
        return CropOffsetEffect(offsetX, offsetY, excessX, excessY)
    }

    /**
     * These are preferred transition lengths in microseconds: 130 ms for the flash, 260 ms for the
     * others.
     */
    private const val PREFERRED_FLASH_US = 130_000L
    private const val PREFERRED_TRANSITION_US = 260_000L

    // --- Text/Bild-Overlays ---------------------------------------------------------------

    private const val BASE_TEXT_HEIGHT_FRACTION = 0.07f

    /**
     * Image overlays aim for 30 % of the output height times sizeScale, while text uses 7 %.
     */
    private const val BASE_IMAGE_HEIGHT_FRACTION = 0.30f

    // Obergrenzen für Overlay-Quellen: Pixel- und Byte-Deckel.
    private const val MAX_OVERLAY_PIXEL = 16_000_000L
    /**
     * The cap is 32 MiB on the raw bytes read from an image source. MAX_OVERLAY_PIXEL separately
     * limits decoded images to 16 million pixels.
     */
    private const val MAX_OVERLAY_BYTES = 32 * 1024 * 1024

    /**
     * Rendert einen Text als Overlay-Bitmap. Schriftgröße proportional zur Ausgabehöhe
     * und zu sizeScale, mindestens 12 px.
     */
    fun textOverlay(
        spec: TextOverlaySpec,
        outputHeightPx: Int,
        beatIntervalUs: Long,
        segmentStartUs: Long,
    ): TextureOverlay? {
        // Text is trimmed first, so a text made only of whitespace produces no overlay.
        val text = spec.text.trim()
        if (text.isEmpty()) return null
        // Example: a 1920 px output with sizeScale 1 gives 134.4 px text. Small outputs are
        // floored at 12 px.
        val textSizePx = (outputHeightPx * BASE_TEXT_HEIGHT_FRACTION * spec.sizeScale)
            .coerceAtLeast(12f)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSizePx
            color = spec.colorArgb
            typeface = spec.font.toTypeface()
            if (spec.withShadow) {
                // The shadow blur is 14 % of the text size, it is offset down by 6 %, and it is
                // black at alpha 190.
                setShadowLayer(textSizePx * 0.14f, 0f, textSizePx * 0.06f, android.graphics.Color.argb(190, 0, 0, 0))
            }
        }
        val metrics = paint.fontMetrics
        // Padding is added on every side around the glyphs, where the shadow spreads. For 134.4 px
        // text it comes to 47 px.
        val padding = (textSizePx * 0.35f).roundToInt()
        val width = paint.measureText(text).roundToInt() + 2 * padding
        // The height spans the font's top to bottom metrics; top is negative, so the difference is
        // the full line height.
        val height = (metrics.bottom - metrics.top).roundToInt() + 2 * padding
        // Each side is at least 2 px, so createBitmap never receives a zero size.
        val bitmap = android.graphics.Bitmap.createBitmap(width.coerceAtLeast(2), height.coerceAtLeast(2), android.graphics.Bitmap.Config.ARGB_8888)
        // The baseline sits at padding minus metrics.top, which places the font's top edge exactly
        // at the padding.
        android.graphics.Canvas(bitmap).drawText(text, padding.toFloat(), padding - metrics.top, paint)
        // baseScale is 1 because the size is already baked into the rendered bitmap.
        return AnimatedBitmapOverlay(
            bitmap = bitmap,
            anchorX = spec.anchorX,
            anchorY = spec.anchorY,
            baseRotation = spec.rotationDegrees,
            baseScale = 1f,
            animation = spec.animation,
            beatIntervalUs = beatIntervalUs,
            segmentStartUs = segmentStartUs,
        )
    }

    /**
     * Lädt ein Bild per Content-URI und dekodiert es mit einem Zweierpotenz-Stichprobenfaktor
     * passend zur Zielhöhe. GIFs bleiben animiert (GifOverlay); null (z. B. Quelle weg) →
     * Overlay entfällt statt abzubrechen.
     */
    fun imageOverlay(
        context: android.content.Context,
        spec: ImageOverlaySpec,
        outputHeightPx: Int,
        beatIntervalUs: Long,
        /** Beginn des zugehörigen Clip-Segments. */
        segmentStartUs: Long,
    ): TextureOverlay? {
        // Example: a 1080 px output with sizeScale 1 gives a target of 324 px. The result is never
        // below 8 px.
        val targetHeight = (
            outputHeightPx * BASE_IMAGE_HEIGHT_FRACTION * spec.sizeScale
            ).roundToInt().coerceAtLeast(8)
        // Liest die Quelle in den Speicher; null bei mehr als MAX_OVERLAY_BYTES.
        val raw = runCatching {
            // Any exception while opening or reading becomes null through getOrNull. A null stream
            // also leads to null, and the overlay is dropped.
            context.contentResolver.openInputStream(android.net.Uri.parse(spec.uriString))
                ?.use { input ->
                    val out = java.io.ByteArrayOutputStream()
                    // The stream is read in 64 KiB chunks.
                    val buffer = ByteArray(64 * 1024)
                    var read = input.read(buffer)
                    while (read >= 0) {
                        // Reading stops before the total would pass MAX_OVERLAY_BYTES. The use
                        // block then yields null, and the stream is still closed.
                        if (out.size() + read > MAX_OVERLAY_BYTES) return@use null
                        out.write(buffer, 0, read); read = input.read(buffer)
                    }
                    out.toByteArray()
                }
        }.getOrNull() ?: return null
        // Statische Ankerung: Overlay am Ankerpunkt, drehbar.
        val staticSettings = androidx.media3.effect.StaticOverlaySettings.Builder()
            .setBackgroundFrameAnchor(spec.anchorX, spec.anchorY)
            .setOverlayFrameAnchor(0f, 0f)
            .setRotationDegrees(spec.rotationDegrees)
            .build()
        // Animierte GIFs zuerst; sonst Standbild-Bitmap.
        GifOverlay.createOrNull(raw, targetHeight, staticSettings, segmentStartUs)?.let { return it }
        // inJustDecodeBounds reads only the dimensions into outWidth and outHeight, without
        // allocating any pixels.
        val sourceSize = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.size, sourceSize)
        // Non-positive dimensions mean the bytes could not be decoded as an image, so there is no
        // overlay.
        if (sourceSize.outWidth <= 0 || sourceSize.outHeight <= 0) return null
        // Verdoppeln, solange die halbe Höhe noch die Zielhöhe erreicht oder die Pixelzahl
        // über der Grenze liegt.
        var sampleSize = 1
        // Worked example: a 4000x3000 source with a 324 px target doubles to 8, because 3000/16 =
        // 187 is below 324. At that point 500x375 is far under the pixel cap.
        while (sourceSize.outHeight / (sampleSize * 2) >= targetHeight ||
            sourceSize.outWidth.toLong() / sampleSize * (sourceSize.outHeight / sampleSize) > MAX_OVERLAY_PIXEL
        ) {
            sampleSize *= 2
        }
        // decode-Fehler (beschädigte Datei, zu große Bilder) → Overlay entfällt still statt
        // den Render-Start zu kippen.
        val decoded = runCatching {
            // A decode failure that returns null and one that throws both end in a null overlay.
            android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.size,
                android.graphics.BitmapFactory.Options().apply { inSampleSize = sampleSize })
        }.getOrNull() ?: return null
        // coerceAtLeast(1) guards against division by zero. In the example above, 324/375 gives a
        // scale of 0.864, so the width becomes 432.
        val scale = targetHeight.toFloat() / decoded.height.coerceAtLeast(1)
        // Schlägt das Skalieren fehl, wird die ungeskalierte Stichprobe verwendet.
        val scaled = runCatching {
            // This resizes exactly to targetHeight after the coarse power-of-two sampling, keeping
            // the aspect ratio and using filtering.
            android.graphics.Bitmap.createScaledBitmap(
                decoded, (decoded.width * scale).roundToInt().coerceAtLeast(2), targetHeight, true,
            )
        }.getOrDefault(decoded)
                // Image overlays also use baseScale 1, because the bitmap already has the target
                // height.
                return AnimatedBitmapOverlay(
                    bitmap = scaled,
                    anchorX = spec.anchorX,
                    anchorY = spec.anchorY,
                    baseRotation = spec.rotationDegrees,
                    baseScale = 1f,
                    animation = spec.animation,
                    beatIntervalUs = beatIntervalUs,
                    segmentStartUs = segmentStartUs,
                )
    }

    /** Dispatcher über eine [OverlaySpec]; null = Overlay entfällt (z. B. kaputtes Bild). */
    fun overlay(
        context: android.content.Context,
        spec: OverlaySpec,
        outputHeightPx: Int,
        beatIntervalUs: Long,
        /** Beginn des zugehörigen Clip-Segments. */
        segmentStartUs: Long,
    ): TextureOverlay? = when (spec) {
        is TextOverlaySpec -> textOverlay(spec, outputHeightPx, beatIntervalUs, segmentStartUs)
        is ImageOverlaySpec -> imageOverlay(context, spec, outputHeightPx, beatIntervalUs, segmentStartUs)
    }
}

/**
 * The overlay font's family and bold flag map to a Typeface: bold gives BOLD and anything else
 * gives NORMAL.
 */
internal fun OverlayFont.toTypeface(): Typeface = Typeface.create(family, if (bold) Typeface.BOLD else Typeface.NORMAL)
