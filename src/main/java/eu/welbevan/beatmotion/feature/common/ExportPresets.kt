package eu.welbevan.beatmotion.feature.common

import eu.welbevan.beatmotion.feature.device.CodecSupport

/**
 * Resolves the export presets from the render strategy and the device's
 * codec support.
 */
object ExportPresets {
    /** Target video bitrate for each export resolution. */
    private fun bitrateFor(resolution: Resolution): Int = when (resolution) {
        Resolution.P360 -> 1_000_000
        Resolution.P480 -> 1_500_000
        Resolution.P720 -> 2_500_000
        Resolution.P1080 -> 4_000_000
        Resolution.P1440 -> 7_000_000
        Resolution.P2160 -> 10_000_000
    }

    /**
     * Resolution ceiling for a device: the highest stage the encoder
     * supports, clamped by the strategy — and, if known, by the selected
     * source, so the export is not upscaled beyond it.
     */
    fun ceilingFor(
        strategy: RenderStrategy,
        codecs: CodecSupport,
        sourceShortSide: Int = 0,
    ): Resolution {
        val byStrategy = strategy.maxExportResolution
        // This falls back to P480 when no stage fits the encoder's limit.
        val byEncoder = Resolution.entries
            .filter { it.shortSide <= codecs.maxEncodeShortSide }
            .maxByOrNull { it.shortSide } ?: Resolution.P480
        // minOf compares enum order, so the entries must stay sorted by ascending short side.
        val base = minOf(byStrategy, byEncoder)
        if (sourceShortSide <= 0) return base
        // Smallest ladder stage that still covers the source.
        val bySource = Resolution.entries.firstOrNull { it.shortSide >= sourceShortSide }
            ?: Resolution.entries.last()
        return minOf(base, bySource)
    }

    /** The effective default preset. */
    fun default(
        strategy: RenderStrategy,
        codecs: CodecSupport,
        aspect: OutputAspect,
        sourceShortSide: Int = 0,
        fillMode: FillMode = FillMode.BESCHNEIDEN,
    ): ExportPreset {
        val resolution = ceilingFor(strategy, codecs, sourceShortSide)
        // HEVC becomes the default only with a hardware encoder, although availableFormats still
        // lists software HEVC for manual choice.
        val useHevc = strategy.prefersHevc && codecs.hevcEncoder && codecs.hevcHardware
        val format = if (useHevc) VideoFormat.HEVC else VideoFormat.H264
        return ExportPreset(
            resolution = resolution,
            format = format,
            videoBitrateBps = bitrateFor(resolution),
            aspect = aspect,
            fillMode = fillMode,
        )
    }

    /** Resolutions that can be selected up to [ceiling]; 360p is only
     *  offered as the ceiling itself. */
    fun selectableResolutions(ceiling: Resolution): List<Resolution> =
        Resolution.entries.filter {
            // P360 is kept only when it is the ceiling, so a small source still has its one choice.
            it.shortSide <= ceiling.shortSide && (it != Resolution.P360 || it == ceiling)
        }

    fun availableFormats(codecs: CodecSupport): List<VideoFormat> = buildList {
        add(VideoFormat.H264)
        if (codecs.hevcEncoder) add(VideoFormat.HEVC)
    }

    /**
     * The bitrate is recomputed so it always matches the new resolution.
     */
    fun withResolution(preset: ExportPreset, resolution: Resolution): ExportPreset =
        preset.copy(resolution = resolution, videoBitrateBps = bitrateFor(resolution))
}
