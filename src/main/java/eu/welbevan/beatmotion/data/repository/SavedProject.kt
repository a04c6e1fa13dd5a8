/*
 * Converts a saved project (input URIs, project settings and style settings) to a flat JSON string
 * and back. toJson writes each setting under a short key, bookends as nested objects and overlays
 * as an array. fromJson reads the same keys with the org.json opt getters, so absent keys yield
 * defaults. The companion helpers mirror each other in pairs: bookendJson with bookendFromJson,
 * and overlayJson with overlayFromJson. The schema version is written into every string and
 * checked first on reading, so a string of another version is rejected whole, while a single
 * unreadable overlay is only dropped.
 */
package eu.welbevan.beatmotion.data.repository

import eu.welbevan.beatmotion.data.model.BookendSettings
import eu.welbevan.beatmotion.data.model.ProjectSettings
import eu.welbevan.beatmotion.data.model.TargetLength
import eu.welbevan.beatmotion.feature.common.FillMode
import eu.welbevan.beatmotion.feature.common.OutputAspect
import eu.welbevan.beatmotion.feature.effects.ColorGrade
import eu.welbevan.beatmotion.feature.effects.ImageOverlaySpec
import eu.welbevan.beatmotion.feature.effects.KenBurnsStyle
import eu.welbevan.beatmotion.feature.effects.OverlayAnimation
import eu.welbevan.beatmotion.feature.effects.OverlayFont
import eu.welbevan.beatmotion.feature.effects.OverlayPosition
import eu.welbevan.beatmotion.feature.effects.OverlaySpec
import eu.welbevan.beatmotion.feature.effects.StylePreset
import eu.welbevan.beatmotion.feature.effects.StyleSettings
import eu.welbevan.beatmotion.feature.effects.TextOverlaySpec
import eu.welbevan.beatmotion.feature.effects.TransitionStyle
import eu.welbevan.beatmotion.feature.effects.VisualEffect
import eu.welbevan.beatmotion.feature.video.BookendAudio
import eu.welbevan.beatmotion.feature.video.Bookends
import eu.welbevan.beatmotion.feature.video.SlideshowLength
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ein gespeichertes Projekt: alle Eingaben (Clips/Song) und BEIDE Tabs
 * (Musik-Einstellungen + Filter & Effekte).
 *
 * Wird als JSON geschrieben. [fromJson] liest die Felder über `opt*` mit
 * Fallback im try/catch; fehlende Felder bekommen so einen Standardwert.
 */
data class SavedProject(
    val id: String,
    val name: String,
    val savedAtMillis: Long,
    val clipUris: List<String>,
    val songUri: String,
    val settings: ProjectSettings,
    val style: StyleSettings
) {
    /**
     * Enum-valued settings are stored by their name, and the reading side resolves each one
     * through that type's fromName.
     */
    fun toJson(): String = JSONObject().apply {
        // This key must stay in step with the check in fromJson, because a string without it reads
        // as version 0 and is rejected.
        put("v", SCHEMA_VERSION)
        put("id", id)
        put("name", name)
        put("savedAt", savedAtMillis)
        put("clips", JSONArray(clipUris))
        put("song", songUri)
        put("targetLength", settings.targetLength.name)
        // Written only when set. fromJson checks has("audioStart"), so an absent key comes back as
        // null while a stored 0 comes back as 0, and the two are not confused.
        settings.audioStartMs?.let { put("audioStart", it) }
        // null-Werte werden weggelassen.
        settings.aspect?.let { put("aspect", it.name) }
        put("fillMode", settings.fillMode.name)
        settings.preset?.let { put("preset", it.name) }
        put("dynamicMix", settings.dynamicMix)
        // clipBeats and imageBeats likewise appear only when non-null, and on reading they go
        // through optBeats.
        settings.clipBeats?.let { put("clipBeats", it) }
        settings.imageBeats?.let { put("imageBeats", it) }
        put("slideLength", settings.slideshowLength.name)
        // When this key is absent, reading falls back to 3000 ms.
        put("slidePerItemMs", settings.slidePerItemMs)
        put("slideClipAudio", settings.slideshowClipAudio)
        // Each bookend becomes a nested object. fromJson passes the result of optJSONObject, so a
        // missing key gives the default BookendSettings.
        put("intro", bookendJson(settings.intro))
        put("outro", bookendJson(settings.outro))
        put("grade", style.grade.name)
        put("transition", style.transition.name)
        put("kenBurns", style.kenBurns.name)
        put("effect", style.effect.name)
        // The Float is widened to Double for JSON and narrowed again on reading, with 0.5 as the
        // fallback.
        put("effectIntensity", style.effectIntensity.toDouble())
        // Overlays are written in list order, and toOverlays reads them back by index, so their
        // relative order survives a save and load.
        val ov = JSONArray()
        style.overlays.forEach { ov.put(overlayJson(it)) }
        put("overlays", ov)
    }.toString()

    companion object {
        // Stored under "v". fromJson returns null for any other value, including strings with no
        // "v" at all.
        const val SCHEMA_VERSION = 1

        private fun bookendJson(b: BookendSettings): JSONObject = JSONObject().apply {
            // Null URIs are left out instead of being written as JSON null.
            b.videoUri?.let { put("video", it) }
            b.audioUri?.let { put("audio", it) }
            put("ms", b.durationMs)
            put("audioMode", b.audioMode.name)
            put("crossfadeMs", b.crossfadeMs)
        }

        /** Fehlt ein Bookend komplett, greift der Standard. */
        private fun bookendFromJson(o: JSONObject?): BookendSettings {
            if (o == null) return BookendSettings()
            // optString returns an empty string for an absent key, and takeIf isNotBlank maps
            // that, or a whitespace-only value, back to null. Durations fall back to the Bookends
            // defaults.
            return BookendSettings(
                videoUri = o.optString("video").takeIf { it.isNotBlank() },
                audioUri = o.optString("audio").takeIf { it.isNotBlank() },
                durationMs = o.optLong("ms", Bookends.DEFAULT_MS),
                audioMode = BookendAudio.fromName(o.optString("audioMode")),
                crossfadeMs = o.optLong("crossfadeMs", Bookends.DEFAULT_CROSSFADE_MS)
            )
        }

        /**
         * Parst ein gespeichertes Projekt. Fehlende Felder bekommen Standardwerte.
         * Bei nicht parsbarem Text, anderer Schemaversion oder fehlender id wird
         * `null` zurückgegeben.
         */
        fun fromJson(raw: String): SavedProject? = runCatching {
            // The JSONObject constructor throws on malformed text. runCatching turns that, and any
            // other exception in the block, into a null result through getOrNull.
            val o = JSONObject(raw)
            // optInt yields 0 when "v" is missing, so such a string fails this check just like one
            // with version 2.
            if (o.optInt("v") != SCHEMA_VERSION) return@runCatching null
            // id is the only field read with getString, which throws when the key is missing and
            // so makes the whole parse return null. name falls back to "Projekt" and savedAt falls
            // back to 0.
            SavedProject(
                id = o.getString("id"),
                name = o.optString("name", "Projekt"),
                savedAtMillis = o.optLong("savedAt"),
                clipUris = toStringList(o.optJSONArray("clips")),
                songUri = o.optString("song"),
                settings = ProjectSettings(
                    targetLength = TargetLength.fromName(o.optString("targetLength")),
                    audioStartMs = if (o.has("audioStart")) o.optLong("audioStart") else null,
                    aspect = OutputAspect.fromName(o.optString("aspect")),
                    fillMode = FillMode.fromName(o.optString("fillMode")),
                    preset = StylePreset.fromName(o.optString("preset")),
                    dynamicMix = o.optBoolean("dynamicMix", true),
                    clipBeats = o.optBeats("clipBeats"),
                    imageBeats = o.optBeats("imageBeats"),
                    slideshowLength = SlideshowLength.fromName(o.optString("slideLength")),
                    slidePerItemMs = o.optLong("slidePerItemMs", 3000L),
                    slideshowClipAudio = o.optBoolean("slideClipAudio", false),
                    intro = bookendFromJson(o.optJSONObject("intro")),
                    outro = bookendFromJson(o.optJSONObject("outro"))
                ),
                style = StyleSettings(
                    grade = ColorGrade.fromName(o.optString("grade")),
                    transition = TransitionStyle.fromName(o.optString("transition")),
                    kenBurns = KenBurnsStyle.fromName(o.optString("kenBurns")),
                    effect = VisualEffect.fromName(o.optString("effect")),
                    effectIntensity = o.optDouble("effectIntensity", 0.5).toFloat(),
                    overlays = toOverlays(o.optJSONArray("overlays"))
                )
            )
        }.getOrNull()

        // A null array gives an empty list. Otherwise each index is read with optString, keeping
        // the array's length and order.
        private fun toStringList(a: JSONArray?): List<String> =
            if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

        private fun toOverlays(a: JSONArray?): List<OverlaySpec> {
            if (a == null) return emptyList()
            // mapNotNull drops entries that are not JSON objects, for which optJSONObject returns
            // null, and entries that overlayFromJson rejects. One bad overlay therefore shortens
            // the list without failing the project.
            return (0 until a.length()).mapNotNull { i ->
                val j = a.optJSONObject(i) ?: return@mapNotNull null
                overlayFromJson(j)
            }
        }

        /** Unbekannter Typ → null (nur diese Ebene wird übersprungen, nicht das Projekt). */
        private fun overlayFromJson(o: JSONObject): OverlaySpec? = when (o.optString("type")) {
            "text" -> TextOverlaySpec(
                id = o.optString("id"),
                text = o.optString("text"),
                anchorX = anchorX(o, OverlayPosition.UNTEN),
                anchorY = anchorY(o, OverlayPosition.UNTEN),
                rotationDegrees = o.optDouble("rotation", 0.0).toFloat(),
                colorArgb = o.optInt("color", 0xFFFFFFFF.toInt()),
                font = OverlayFont.fromName(o.optString("font")),
                sizeScale = o.optDouble("size", 1.0).toFloat(),
                withShadow = o.optBoolean("shadow", true),
                animation = OverlayAnimation.fromName(o.optString("animation")),
                onlyOnDrops = o.optBoolean("onlyOnDrops", false)
            )
            "image" -> ImageOverlaySpec(
                id = o.optString("id"),
                uriString = o.optString("uri"),
                displayName = o.optString("name", "Bild"),
                anchorX = anchorX(o, OverlayPosition.MITTE),
                anchorY = anchorY(o, OverlayPosition.MITTE),
                rotationDegrees = o.optDouble("rotation", 0.0).toFloat(),
                sizeScale = o.optDouble("size", 1.0).toFloat(),
                animation = OverlayAnimation.fromName(o.optString("animation")),
                onlyOnDrops = o.optBoolean("onlyOnDrops", false)
            )
            else -> null
        }

        // Neues (anchorX/Y) wird bevorzugt; altes (position-Name) als Fallback für bestehende Vorlagen.
        private fun anchorX(o: JSONObject, default: OverlayPosition): Float =
            if (o.has("anchorX")) o.optDouble("anchorX", 0.0).toFloat()
            else if (o.has("position")) OverlayPosition.fromName(o.optString("position")).anchorX else default.anchorX

        // Same precedence as anchorX: an explicit anchorY wins, then the anchorY of the named
        // position, then that of the given default. Text overlays default to UNTEN and image
        // overlays to MITTE. For example, an entry with only "position" takes both coordinates
        // from that position.
        private fun anchorY(o: JSONObject, default: OverlayPosition): Float =
            if (o.has("anchorY")) o.optDouble("anchorY", 0.0).toFloat()
            else if (o.has("position")) OverlayPosition.fromName(o.optString("position")).anchorY else default.anchorY

        // Fields shared by every OverlaySpec are written first. The when then adds the "type" tag
        // that overlayFromJson dispatches on, plus the subtype's own fields.
        private fun overlayJson(o: OverlaySpec): JSONObject = JSONObject().apply {
            put("id", o.id)
            put("anchorX", o.anchorX.toDouble())
            put("anchorY", o.anchorY.toDouble())
            put("rotation", o.rotationDegrees.toDouble())
            put("size", o.sizeScale.toDouble())
            put("animation", o.animation.name)
            put("onlyOnDrops", o.onlyOnDrops)
            when (o) {
                is TextOverlaySpec -> {
                    put("type", "text")
                    put("text", o.text)
                    // The ARGB colour is stored as a signed Int. On reading, a missing value falls
                    // back to 0xFFFFFFFF.toInt(), which is opaque white.
                    put("color", o.colorArgb)
                    put("font", o.font.name)
                    put("shadow", o.withShadow)
                }
                is ImageOverlaySpec -> {
                    put("type", "image")
                    // Stored under "name" inside the overlay object, which is separate from the
                    // project's top-level "name" key, so the two do not clash.
                    put("uri", o.uriString)
                    put("name", o.displayName)
                }
            }
        }
    }
}
