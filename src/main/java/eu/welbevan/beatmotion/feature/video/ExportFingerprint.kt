/*
 * Builds one string from the export inputs, appending each value in a fixed order into a single
 * StringBuilder. Each section starts with a "|name=" tag. Each cut and overlay entry ends with
 * ';', and ':' or ',' separate the values inside an entry. Segments and overlays are written in
 * list order, so the same items in a different order give a different string.
 */
package eu.welbevan.beatmotion.feature.video

import eu.welbevan.beatmotion.feature.common.ExportPreset
import eu.welbevan.beatmotion.feature.effects.ImageOverlaySpec
import eu.welbevan.beatmotion.feature.effects.StyleSettings
import eu.welbevan.beatmotion.feature.effects.TextOverlaySpec

/**
 * Fingerabdruck eines Exports: fasst in einer Zeile alles zusammen, was das
 * fertige Video bestimmt — Song, Schnitte mit ihren Anschnitten und
 * Kamerafahrten, Stil, Overlays, Ausgabeformat, Intro und Outro sowie der
 * Quell-Ton der Dia-Show. Ändert sich davon etwas, ändert sich auch die Zeile.
 */
internal object ExportFingerprint {
    fun of(
        plan: CutPlan,
        clipUris: Map<String, String>,
        songUri: String,
        style: StyleSettings,
        preset: ExportPreset,
        bookends: Bookends,
        clipAudio: Boolean,
    ): String = buildString {
        // The leading "v2" tag is part of the result, so changing it makes every string built
        // before the change differ from every one built after it.
        append("v2|song=").append(songUri)
        append("|audio=").append(plan.audioStartMs)
        append("|bpm=").append(plan.bpm)
        append("|cuts=")
        // Each cut becomes uri:start:duration:eighths:cropX,cropY. For example, a cut starting at
        // 1500 ms, lasting 750 ms over 2 eighths with no crop gives "…:1500:750:2:0.0,0.0;". If
        // clipUris has no entry for a clip, its raw clipId is written instead.
        plan.segments.forEach { cut ->
            append(clipUris[cut.clipId] ?: cut.clipId).append(':').append(cut.sourceStartMs)
                .append(':').append(cut.durationMs).append(':').append(cut.eighths)
                .append(':').append(cut.cropOffsetX).append(',').append(cut.cropOffsetY)
            // The zoom,panX,panY part appears only when the segment has its own move.
            cut.kenBurns?.let { move ->
                append(':').append(move.zoom).append(',').append(move.panX).append(',').append(move.panY)
            }
            // A cut that is not on a drop gets no marker at all.
            if (cut.onDrop) append(":drop")
            append(';')
        }
        // Enums are written by name, so renaming a constant changes the string.
        append("|style=").append(style.grade.name).append(',').append(style.transition.name)
            .append(',').append(style.kenBurns.name).append(',').append(style.effect.name)
            .append(',').append(style.effectIntensity).append(',').append(style.varietySeed)
        append("|overlays=")
        style.overlays.forEach { overlay ->
            append(overlay.id).append(':').append(overlay.anchorX).append(',')
                .append(overlay.anchorY).append(':').append(overlay.rotationDegrees)
                .append(':').append(overlay.sizeScale).append(':').append(overlay.animation.name)
                .append(':').append(overlay.onlyOnDrops)
            // Type-specific values follow the shared ones.
            when (overlay) {
                is TextOverlaySpec -> append(':').append(overlay.text).append(':')
                    .append(overlay.colorArgb).append(':').append(overlay.font.name)
                    .append(':').append(overlay.withShadow)
                is ImageOverlaySpec -> append(':').append(overlay.uriString)
            }
            append(';')
        }
        append("|out=").append(preset.resolution.name).append(',').append(preset.format.name)
            .append(',').append(preset.aspect.name).append(',').append(preset.fillMode.name)
            .append(',').append(preset.videoBitrateBps)
        // Intro und Outro, jeweils "-" wenn nicht gesetzt.
        append("|klammer=")
            .append(describe(bookends.intro)).append('/').append(describe(bookends.outro))
        // This is the last section, so the string ends without a separator.
        append("|clipaudio=").append(clipAudio)
    }

    /**
     * Gives "-" for a missing bookend, so an export with only an outro reads "-/…". Otherwise it
     * joins the video uri, audio uri or "-", duration, audio mode and crossfade with ':'.
     */
    private fun describe(bookend: Bookend?): String =
        if (bookend == null) "-"
        else StringBuilder()
            .append(bookend.videoRef.uri)
            .append(':').append(bookend.audioRef?.uri ?: "-")
            .append(':').append(bookend.durationMs)
            .append(':').append(bookend.audioMode.name)
            .append(':').append(bookend.crossfadeMs)
            .toString()
}
