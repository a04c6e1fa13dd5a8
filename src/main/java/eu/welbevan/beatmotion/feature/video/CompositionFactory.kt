/*
 * Turns a cut plan into a Media3 Composition for music videos (with a song) and slideshows
 * (without one). Each plan segment and each optional intro or outro bookend becomes a clipped
 * EditedMediaItem with its own effect chain and its audio removed. When a two-track transition or
 * a bookend crossfade is needed, segments get a source overhang and CrossDissolvePlan spreads the
 * elements over tracks A and B, which DissolveCompositorSettings mixes by overlay windows;
 * otherwise all elements go into one video sequence. Sound comes from separate audio sequences:
 * the clipped song padded with gaps to the video length plus an optional bookend track, or the
 * clips' own sound. The local helpers inside build read elements, tailMs and cfOut, so these are
 * computed before any item is created.
 */
package eu.welbevan.beatmotion.feature.video

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import eu.welbevan.beatmotion.data.model.SongInfo
import eu.welbevan.beatmotion.feature.audio.FadeAudioProcessor
import eu.welbevan.beatmotion.feature.common.FillMode
import eu.welbevan.beatmotion.feature.common.OutputAspect
import eu.welbevan.beatmotion.feature.effects.EffectFactory
import eu.welbevan.beatmotion.feature.effects.StyleSettings

/**
 * Baut die Composition aus dem [CutPlan] — für Musik (mit Song-Tonspur ab
 * [CutPlan.audioStartMs]) und Dia-Show (`song == null`, optional mit
 * ausgeschnittenem Quell-Ton). Jedes Segment ist ein eigener [EditedMediaItem]
 * mit Clipping ([MediaItem.ClippingConfiguration]).
 *
 * Effekt-Reihenfolge je Segment:
 * Crop-Offset → Ken-Burns → Bewegungs-Übergang → Farbe → Presentation →
 * Randfüllung → Effekt → Overlay → Fade.
 *
 * Bei Überblenden (Übergang mit zwei Spuren oder Intro/Outro mit Crossfade)
 * bekommt jedes Segment einen Überhang aus seiner Quelle; die Aufteilung auf
 * die Spuren übernimmt [CrossDissolvePlan].
 */
@OptIn(UnstableApi::class)
object CompositionFactory {

    /** Frames je Sekunde für Foto-Sequenzen im Video-Track. */
    private const val IMAGE_FRAME_RATE: Int = 30

    /** Dauer der Überblendung zwischen zwei Schnitten. */
    private const val DISSOLVE_MS: Long = 320L

    /** Dauer der Audio-Auf-/Abblende. */
    private const val AUDIO_FADE_MS: Long = 500L

    /** Ausgangsauflösung. */
    data class Output(
        val width: Int,
        val height: Int,
        val aspect: OutputAspect,
        val fillMode: FillMode = FillMode.BESCHNEIDEN,
    )

    /**
     * Builds the whole composition. Throws IllegalArgumentException for an empty plan, and also in
     * the single-track path when no element has a resolvable clip; segments whose clipId is
     * missing from clips are left out.
     */
    fun build(
        context: Context,
        plan: CutPlan,
        clips: Map<String, MediaRef>,
        song: SongInfo?,
        style: StyleSettings,
        output: Output,
        bookends: Bookends = Bookends.NONE,
        clipAudio: Boolean = false,
    ): Composition {
        /**
         * Later steps index plan.segments directly, so an empty plan is rejected here.
         */
        require(!plan.isEmpty) { "Der Schnittplan ist leer." }

        /**
         * One Presentation instance is shared by every item; with any fill mode other than
         * BESCHNEIDEN the picture is fitted uncropped and borderFill later covers the uncovered
         * edges.
         */
        val presentation = Presentation.createForWidthAndHeight(
            output.width, output.height,
            if (output.fillMode == FillMode.BESCHNEIDEN) {
                Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP
            } else {
                Presentation.LAYOUT_SCALE_TO_FIT
            },
        )
        /**
         * Microseconds per beat for the overlays, e.g. 120 bpm gives 60,000,000 / 120 = 500,000
         * µs; a bpm of zero or below falls back to the same 500,000 µs.
         */
        val beatDurationUs = if (plan.bpm > 0f) (60_000_000.0 / plan.bpm).toLong() else 500_000L

        // Zeitachse (µs je Segment) für die Overlays.
        val barOffsetsUs = ArrayList<Long>(plan.segments.size)
        /**
         * Start time of each segment on the plan's own timeline, counted from the first segment
         * without intro time: durations 1000 and 1500 ms give offsets 0 and 1,000,000 µs.
         */
        run {
            var acc = 0L
            for (seg in plan.segments) {
                barOffsetsUs.add(acc)
                acc += seg.durationMs * 1000L
            }
        }

        /**
         * A single segment has no cut to transition across, so two-track motion needs at least two
         * segments.
         */
        val useOverlapMotion = style.transition.needsTwoTracks && plan.segments.size > 1
        val needsTails = useOverlapMotion || bookends.hasCrossfade
        /**
         * A tail must cover either a cut dissolve or the longest bookend crossfade, whichever is
         * larger.
         */
        val maxTailMs = maxOf(DISSOLVE_MS, Bookends.MAX_CROSSFADE_MS)

        // Überhang je Segment, nur wenn überblendet wird.
        val tailMs = plan.segments.indices.map { index ->
            val segment = plan.segments[index]
            val ref = clips[segment.clipId]
            // Missing clips get no tail. Photos can be held as long as needed; a video's tail is
            // what remains of the source after the segment, capped: source 5000 ms, segment 4800
            // ms gives 200 ms.
            when {
                !needsTails || ref == null -> 0L
                // Fotos: voller Überhang; Video: durch das Material begrenzt.
                ref.isImage -> maxTailMs
                else -> (ref.fullDurationMs - segment.durationMs).coerceAtLeast(0L).coerceAtMost(maxTailMs)
            }
        }

        /**
         * Indices of photo segments, used only for the log line.
         */
        val stillCuts = plan.segments.indices.filter { clips[plan.segments[it].clipId]?.isImage == true }
        if (stillCuts.isNotEmpty()) {
            Log.i(TAG, "Fotos auf Schnitt ${stillCuts.joinToString()} von ${plan.segments.size}")
        }

        val intro = bookends.intro
        val outro = bookends.outro

        // Elementliste: Intro, Segmente, Outro — in Composition-Reihenfolge.
        val elements = mutableListOf<ElementRef>()
        /**
         * The intro, when present, is element 0 and the outro the last element; cfOut and the
         * crossfade lookup below depend on this order.
         */
        intro?.let { elements.add(ElementRef.Klammer(it)) }
        plan.segments.indices.forEach { elements.add(ElementRef.Schnitt(it)) }
        outro?.let { elements.add(ElementRef.Klammer(it)) }

        // Song nicht ganz genutzt → Auf-/Abblende an den Rändern des Ausschnitts.
        val fadeProcessors = if (song != null && (plan.audioStartMs > WHOLE_SONG_TOLERANCE_MS || plan.audioStartMs + plan.totalDurationMs < song.durationMs - WHOLE_SONG_TOLERANCE_MS)) {
            // Fades are applied only when the song excerpt starts more than 50 ms after the song
            // begins or ends more than 50 ms before it ends; e.g. start 0, plan 30000 ms, song
            // 30030 ms counts as the whole song and gets no fades.
            listOf(FadeAudioProcessor(AUDIO_FADE_MS * 1000, plan.totalDurationMs * 1000))
        } else {
            emptyList()
        }

        // Crossfade-Längen je Element/Klammer.
        val cfOut = LongArray(elements.size)
        intro?.let {
            // The intro's crossfade is charged to the intro itself, which is shortened by that
            // amount.
            cfOut[0] = it.effectiveCrossfadeMs
        }
        outro?.let {
            // The outro's crossfade is charged to the element just before the outro, so the last
            // segment is shortened instead of the outro; all other entries stay 0.
            val idx = elements.lastIndex - 1
            if (idx >= 0) {
                cfOut[idx] = it.effectiveCrossfadeMs
            }
        }

        /**
         * Returns null when the segment's clip is unknown. A durationMs of zero or less means the
         * full segment length; cutMs is only used for tail pieces.
         */
        fun itemForSegment(
            index: Int,
            durationMs: Long = 0L,
            isTail: Boolean = false,
            cutMs: Long = 0L,
        ): EditedMediaItem? {
            val segment = plan.segments[index]
            val ref = clips[segment.clipId] ?: return null
            val segmentUs = segment.durationMs * 1000L
            val clipMs = if (durationMs <= 0L) segment.durationMs else durationMs
            // The start is pulled back where needed so the source still holds the tail after the
            // segment.
            var start = shiftedStart(segment, ref, tailMs[index])
            // Example: shifted start 2000, segment 3000, cutMs 500 gives 4500; with a 5000 ms
            // source and clipMs 800 it is capped to 4200 so the clip stays inside the source.
            if (isTail) {
                // Ausklang-Teil: beginnt dort, wo der Schnitt ohne Überblendung endet.
                start = (start + segment.durationMs - cutMs)
                    .coerceAtMost((ref.fullDurationMs - clipMs).coerceAtLeast(0L))
            }
            // Overlays marked onlyOnDrops are used only on drop segments; each gets the output
            // height, beat length and this segment's plan offset, and no OverlayEffect is added
            // when none remain.
            val overlayEffect = style.overlays
                .filter { !it.onlyOnDrops || segment.onDrop }
                .mapNotNull {
                    EffectFactory.overlay(context, it, output.height, beatDurationUs, barOffsetsUs[index])
                }
                .takeIf { it.isNotEmpty() }
                ?.let { OverlayEffect(it) }
            val transition = style.transitionAt(index)
            // Crop offset, Ken-Burns and geometry transition run before Presentation, on the
            // source frame; border fill, visual effect, overlay and fade run after it, on the
            // output size.
            val effects = buildList<Effect> {
                EffectFactory.cropOffset(
                    segment.cropOffsetX, segment.cropOffsetY,
                    ref.width, ref.height, output.width, output.height,
                )?.let { add(it) }
                EffectFactory.kenBurns(style.kenBurns, segmentUs, index, segment.kenBurns)?.let { add(it) }
                EffectFactory.geometryTransition(transition, segmentUs, index)?.let { add(it) }
                addAll(EffectFactory.colorGradeEffects(style.gradeAt(index)))
                add(presentation)
                EffectFactory.borderFill(output.fillMode, ref.width, ref.height, output.width, output.height)
                    ?.let { add(it) }
                EffectFactory.visualEffect(style.effectAt(index), style.effectIntensity)?.let { add(it) }
                overlayEffect?.let { add(it) }
                EffectFactory.fadeTransition(transition, segmentUs)?.let { add(it) }
            }
            // Photos are shown for clipMs at 30 frames per second; an unknown MIME type is treated
            // as image/jpeg.
            val builder = if (ref.isImage) {
                EditedMediaItem.Builder(
                    MediaItem.Builder()
                        .setUri(ref.uri)
                        .setMimeType(ref.mimeType ?: "image/jpeg")
                        .setImageDurationMs(clipMs)
                        .build(),
                )
                    .setDurationUs(clipMs * 1000L)
                    .setFrameRate(IMAGE_FRAME_RATE)
            } else {
                // Videos select their window through the clipping configuration, while the item
                // duration is the full source length.
                EditedMediaItem.Builder(clippedItem(ref.uri, start, clipMs))
                    .setDurationUs(ref.fullDurationMs * 1000L)
            }
            // Picture items never carry sound; all audio comes from the separate audio sequences.
            return builder.setRemoveAudio(true).setEffects(Effects(emptyList(), effects)).build()
        }

        /**
         * Bookends use the global grade, Presentation and border fill only. A video tail piece
         * starts at trackDurationMs, capped so clipMs still fits in the source; photos and
         * non-tail pieces start at 0.
         */
        fun bookendItem(bookend: Bookend, durationMs: Long = 0L, isTail: Boolean = false): EditedMediaItem {
            val videoRef = bookend.videoRef
            val clipMs = if (durationMs <= 0L) bookend.trackDurationMs else durationMs
            val start = if (isTail && !videoRef.isImage) {
                bookend.trackDurationMs.coerceAtMost((videoRef.fullDurationMs - clipMs).coerceAtLeast(0L))
            } else {
                0L
            }
            val effects = buildList<Effect> {
                addAll(EffectFactory.colorGradeEffects(style.grade))
                add(presentation)
                EffectFactory.borderFill(
                    output.fillMode, videoRef.width, videoRef.height, output.width, output.height,
                )?.let { add(it) }
            }
            val builder = if (videoRef.isImage) {
                EditedMediaItem.Builder(
                    MediaItem.Builder()
                        .setUri(videoRef.uri)
                        .setMimeType(videoRef.mimeType ?: "image/jpeg")
                        .setImageDurationMs(clipMs)
                        .build(),
                )
                    .setDurationUs(clipMs * 1000L)
                    .setFrameRate(IMAGE_FRAME_RATE)
            } else {
                EditedMediaItem.Builder(clippedItem(videoRef.uri, start, clipMs))
                    .setDurationUs(videoRef.fullDurationMs * 1000L)
            }
            return builder.setRemoveAudio(true).setEffects(Effects(emptyList(), effects)).build()
        }

        fun bookendAudio(bookend: Bookend): EditedMediaItem? {
            val audioSource = bookend.audioSource ?: return null
            // Returns null when the bookend has no audio source; otherwise its sound is taken from
            // 0 for durationMs, with the picture removed.
            return EditedMediaItem.Builder(clippedItem(audioSource.uri, 0L, bookend.durationMs))
                .setRemoveVideo(true)
                .setDurationUs(audioSource.fullDurationMs * 1000L)
                .build()
        }

        /**
         * Dispatches by element kind; bookend items are never null, only segments with missing
         * clips are.
         */
        fun elementItem(
            index: Int,
            durationMs: Long = 0L,
            isTail: Boolean = false,
            cutMs: Long = 0L,
        ): EditedMediaItem? = when (val element = elements[index]) {
            is ElementRef.Schnitt -> itemForSegment(element.segmentIndex, durationMs, isTail, cutMs)
            is ElementRef.Klammer -> bookendItem(element.bookend, durationMs, isTail)
        }

        /**
         * Unshortened length of an element, before its crossfade is subtracted.
         */
        fun baseDurationOf(index: Int): Long = when (val element = elements[index]) {
            is ElementRef.Schnitt -> plan.segments[element.segmentIndex].durationMs
            is ElementRef.Klammer -> element.bookend.durationMs
        }

        val elementPlans = elements.indices.map { index ->
            val tail = when (val element = elements[index]) {
                is ElementRef.Schnitt -> tailMs[element.segmentIndex]
                is ElementRef.Klammer -> 0L
            }
            val cf = cfOut[index]
            // Element length without its crossfade, and an overhang large enough for both tail and
            // crossfade: a 2000 ms segment with cf 400 and tail 320 gives Element(1600, 400).
            CrossDissolvePlan.Element(baseDurationOf(index) - cf, maxOf(tail, cf))
        }

        // Überblendlänge je Übergang: Klammern bringen ihren eigenen Crossfade mit.
        val result: CrossDissolvePlan.Result? = if (!useOverlapMotion && !bookends.hasCrossfade) {
            null
        } else {
            // Dissolve length between element index and index + 1: a bookend on either side
            // supplies its own crossfade, otherwise cuts between segments get 320 ms only with
            // two-track motion.
            CrossDissolvePlan.build(elementPlans) { index ->
                val element = elements[index]
                val next = elements.getOrNull(index + 1)
                when {
                    element is ElementRef.Klammer -> element.bookend.effectiveCrossfadeMs
                    next is ElementRef.Klammer -> next.bookend.effectiveCrossfadeMs
                    useOverlapMotion -> DISSOLVE_MS
                    else -> 0L
                }
            }
        }
        if (result != null) {
            Log.i(TAG, "Überblenden: ${result.overlayWindows.size} Blenden, längste ${result.dissolveMs} ms, ${elementPlans.size} Elemente")
        }

        val videoSequences: List<EditedMediaItemSequence> = when {
            // Each plan entry becomes the matching element item; cfOut of that element tells a
            // tail piece where the shortened cut ends.
            result != null && result.hasDissolve -> buildDissolveSequences(result) { entry ->
                elementItem(entry.elementIndex, entry.durationMs, entry.isTail, cfOut[entry.elementIndex])
            }

            else -> {
                val videoItems = mutableListOf<EditedMediaItem>()
                for (idx in elements.indices) {
                    val cf = cfOut[idx]
                    // Without dissolves each element is shortened by its crossfade and placed back
                    // to back; elements without material are skipped.
                    val item = elementItem(idx, baseDurationOf(idx) - cf, cutMs = cf)
                    if (item != null) {
                        videoItems.add(item)
                    }
                }
                if (videoItems.isEmpty()) {
                    throw IllegalArgumentException("Zu keinem Element war Material auffindbar.")
                }
                listOf(EditedMediaItemSequence.withVideoFrom(videoItems))
            }
        }

        // --- Tonspur ---
        val audioSequences: List<EditedMediaItemSequence> = if (song != null) {
            val introOverSong = intro?.audioMode == BookendAudio.UEBER_SONG
            val outroOverSong = outro?.audioMode == BookendAudio.UEBER_SONG

            // Vorlauf über Song: Audio-Start frühestens an Song-Beginn.
            val prerollIntro = if (introOverSong) bookends.leadingMs.coerceAtMost(plan.audioStartMs) else 0L
            val audioStart = plan.audioStartMs - prerollIntro
            // Nachlauf über Song: höchstens bis zum Song-Ende.
            val postrollOutro = if (outroOverSong) {
                // Only song left after the used excerpt can be added, never a negative amount.
                bookends.trailingMs.coerceAtMost(
                    (song.durationMs - plan.audioStartMs - plan.totalDurationMs).coerceAtLeast(0L),
                )
            } else {
                0L
            }

            // The song is clipped to preroll, plan and postroll together; fades go on this item as
            // audio processors.
            val songItem = EditedMediaItem.Builder(
                clippedItem(song.uri, audioStart, prerollIntro + plan.totalDurationMs + postrollOutro),
            )
                .setRemoveVideo(true)
                .setDurationUs(song.durationMs * 1000)
                .setEffects(Effects(fadeProcessors, emptyList()))
                .build()

            // Lücken flankieren den Song, damit die Sequenzlängen exakt sind.
            val videoTotalMs = plan.totalDurationMs + bookends.totalMs - cfOut.sum()
            // Example: intro picture 3000 ms and preroll 1500 ms put the song start at 1500 ms in
            // the video, so the preroll reaches back under the intro.
            val songStartInVideo = (intro?.trackDurationMs ?: 0L) - prerollIntro
            val songEndInVideo = prerollIntro + songStartInVideo + plan.totalDurationMs + postrollOutro
            // videoTotalMs is the plan plus both bookends minus all crossfades, e.g. 30000 + 4000
            // - 800 = 33200 ms; gaps before and after the song make the audio sequence exactly
            // that long when the song does not already span it.
            val songSeq = if (songStartInVideo != 0L || songEndInVideo != videoTotalMs) {
                EditedMediaItemSequence.Builder(emptyList()).experimentalSetForceAudioTrack(true).apply {
                    if (songStartInVideo > 0) addGap(songStartInVideo * 1000)
                    addItem(songItem)
                    val tail = videoTotalMs - songEndInVideo
                    if (tail > 0) addGap(tail * 1000)
                }.build()
            } else {
                EditedMediaItemSequence.withAudioFrom(listOf(songItem))
            }

            // Separate Intro-/Outro-Audio-Sequenz, falls aktiviert.
            val introAudio = intro?.let { bookendAudio(it) }
            val outroAudio = outro?.let { bookendAudio(it) }
            // Built only when at least one bookend has its own audio source; a bookend without one
            // contributes a silent gap instead.
            val bookendSeq = if (introAudio != null || outroAudio != null) {
                EditedMediaItemSequence.Builder(emptyList()).experimentalSetForceAudioTrack(true).apply {
                    when {
                        introAudio != null -> addItem(introAudio)
                        // The bookend track holds intro audio or a gap of leadingMs, then a gap
                        // over the main part up to the outro's picture (the plan less both
                        // crossfades), then outro audio or a gap of trailingMs.
                        bookends.leadingMs > 0 -> addGap(bookends.leadingMs * 1000)
                    }
                    addGap((videoTotalMs - bookends.totalMs) * 1000)
                    when {
                        outroAudio != null -> addItem(outroAudio)
                        bookends.trailingMs > 0 -> addGap(bookends.trailingMs * 1000)
                    }
                }.build()
            } else {
                null
            }

            // Song sequence always, bookend sequence only when present.
            listOfNotNull(songSeq, bookendSeq)
        } else {
            // Without a song the sound comes from the clips, delayed by the intro's picture
            // length.
            slideshowAudio(plan, clips, clipAudio, tailMs, intro?.trackDurationMs ?: 0L)
        }

        val compositionBuilder = Composition.Builder(videoSequences + audioSequences).apply {
            // HDR sources are tone-mapped to SDR with OpenGL.
            setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
        }
        // Zwei Videospuren mit Überblenden werden über den eigenen Compositor gemischt.
        if (result != null && result.hasDissolve && videoSequences.size > 1) {
            // The custom compositor is set only when track B was added; with only track A the
            // sequence plays unmixed.
            compositionBuilder.setVideoCompositorSettings(DissolveCompositorSettings(result.overlayWindows))
        }
        return compositionBuilder.build()
    }

    /** Verschiebt den Quell-Start so, dass hinter dem Schnitt noch [tailMs] Material bleibt. */
    private fun shiftedStart(segment: CutSegment, ref: MediaRef, tailMs: Long): Long {
        // Example: source 10000 ms, segment 3000 ms, tail 320 ms gives a latest start of 6680, so
        // a planned start of 8000 moves to 6680; photos and zero tails keep the planned start.
        if (tailMs > 0L && !ref.isImage) {
            val latestStart = (ref.fullDurationMs - segment.durationMs - tailMs).coerceAtLeast(0L)
            return segment.sourceStartMs.coerceAtMost(latestStart)
        }
        return segment.sourceStartMs
    }

    /** Dia-Show-Ton: Quell-Ton der Videos, Lücken für Intro, Fotos und fehlende Clips. */
    private fun slideshowAudio(
        plan: CutPlan,
        clips: Map<String, MediaRef>,
        clipAudio: Boolean,
        tailMs: List<Long>,
        introMs: Long,
    ): List<EditedMediaItemSequence> {
        // Without clip audio the slideshow gets no audio sequence at all.
        if (!clipAudio) {
            return emptyList()
        }
        val builder = EditedMediaItemSequence.Builder(emptyList()).experimentalSetForceAudioTrack(true)
        // The intro's picture comes first, so the clips' sound starts after it.
        if (introMs > 0) builder.addGap(introMs * 1000L)
        for ((index, segment) in plan.segments.withIndex()) {
            val ref = clips[segment.clipId]
            if (ref != null && !ref.isImage) {
                // Sound starts where the segment's picture does, shifted for its overhang.
                builder.addItem(
                    EditedMediaItem.Builder(clippedItem(ref.uri, shiftedStart(segment, ref, tailMs[index]), segment.durationMs))
                        .setRemoveVideo(true)
                        .setDurationUs(ref.fullDurationMs * 1000L)
                        .build(),
                )
                continue
            }
            // Photos and segments with missing clips are filled with silence of the segment's
            // length, so later sound stays aligned with its picture.
            builder.addGap(segment.durationMs * 1000L)
        }
        return listOf(builder.build())
    }

    /** Spur A immer; Spur B nur, wenn alle ihre Items auflösbar sind. */
    private fun buildDissolveSequences(
        plan: CrossDissolvePlan.Result,
        itemFor: (CrossDissolvePlan.Entry) -> EditedMediaItem?,
    ): List<EditedMediaItemSequence> {
        // Unresolvable entries are dropped from track A; if none remain no video sequence is
        // returned.
        val trackA = plan.trackA.mapNotNull(itemFor)
        if (trackA.isEmpty()) {
            return emptyList()
        }
        val trackB = plan.trackB.map(itemFor)
        return buildList {
            add(EditedMediaItemSequence.withVideoFrom(trackA))
            // Track B is used only as a whole: if any entry fails to resolve, only track A is
            // kept.
            if (trackB.isNotEmpty() && trackB.all { it != null }) {
                add(EditedMediaItemSequence.withVideoFrom(trackB.filterNotNull()))
            }
        }
    }

    /**
     * A cut refers to its segment by index into plan.segments; a bookend element carries the
     * bookend itself.
     */
    private sealed interface ElementRef {
        data class Schnitt(val segmentIndex: Int) : ElementRef
        data class Klammer(val bookend: Bookend) : ElementRef
    }

    /**
     * The clip ends at startMs + durationMs in the source, both in milliseconds.
     */
    private fun clippedItem(uri: Uri, startMs: Long, durationMs: Long): MediaItem {
        return MediaItem.Builder()
            .setUri(uri)
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startMs)
                    .setEndPositionMs(startMs + durationMs)
                    .build(),
            )
            .build()
    }

    /**
     * Log tag for the photo and dissolve messages in build.
     */
    private const val TAG = "CompositionFactory"

    // Toleranz, innerhalb der der Song als ganz genutzt gilt.
    private const val WHOLE_SONG_TOLERANCE_MS = 50L
}
