/*
 * Holds the user's per-setting overrides of the device-derived render defaults and persists them
 * as JSON. toJson writes only the non-null values and fromJson reads absent keys back as null, so
 * a stored object round-trips, with enums kept by name. hasValueOverrides and isEmpty tell a
 * caller whether anything has been customized, apart from or including the device class.
 */
package eu.welbevan.beatmotion.feature.common

import eu.welbevan.beatmotion.feature.device.DeviceClass
import org.json.JSONObject

/**
 * Optional user overrides for the device-derived defaults.
 *
 * Each property is nullable: `null` leaves the [RenderStrategy] default in
 * place, a non-null value overrides that one setting only.
 */
data class SettingsOverrides(
    /** Replaces the *detected* device class. */
    val deviceClass: DeviceClass? = null,
    val previewFps: Int? = null,
    val previewResolution: Resolution? = null,
    val previewMode: PreviewMode? = null,
    val analysisStrideMs: Int? = null,
    val maxConcurrentAnalysis: Int? = null,
    val onsetAlgorithm: OnsetAlgorithm? = null,
    val targetSegmentMs: Long? = null,
    val maxProjectDurationMs: Long? = null,
    val maxExportResolution: Resolution? = null,
) {
    /** True when any *numeric/strategy* value is overridden (device class is not a value). */
    val hasValueOverrides: Boolean
        get() = previewFps != null ||
            previewResolution != null ||
            previewMode != null ||
            analysisStrideMs != null ||
            maxConcurrentAnalysis != null ||
            onsetAlgorithm != null ||
            targetSegmentMs != null ||
            maxProjectDurationMs != null ||
            maxExportResolution != null

    /** True when literally nothing is customized. */
    val isEmpty: Boolean get() = deviceClass == null && !hasValueOverrides

    /**
     * Null properties are left out rather than written as JSON null, so fromJson sees them as
     * absent; an all-null instance yields an empty object.
     */
    fun toJson(): String = JSONObject().apply {
        deviceClass?.let { put("deviceClass", it.name) }
        previewFps?.let { put("previewFps", it) }
        previewResolution?.let { put("previewResolution", it.name) }
        previewMode?.let { put("previewMode", it.name) }
        analysisStrideMs?.let { put("analysisStrideMs", it) }
        maxConcurrentAnalysis?.let { put("maxConcurrentAnalysis", it) }
        onsetAlgorithm?.let { put("onsetAlgorithm", it.name) }
        targetSegmentMs?.let { put("targetSegmentMs", it) }
        maxProjectDurationMs?.let { put("maxProjectDurationMs", it) }
        maxExportResolution?.let { put("maxExportResolution", it.name) }
    }.toString()

    companion object {
        // All properties are null here, so isEmpty is true, and data-class equality makes any
        // all-null instance equal to this one.
        val NONE = SettingsOverrides()

        /** Parses persisted JSON; unknown keys or stale enum values degrade gracefully. */
        fun fromJson(raw: String): SettingsOverrides = try {
            // Text that is not a JSON object throws here, and the whole parse falls back to NONE,
            // losing every override rather than only the bad key.
            val json = JSONObject(raw)
            SettingsOverrides(
                deviceClass = enumOrNull(json, "deviceClass", DeviceClass.entries),
                previewFps = intOrNull(json, "previewFps"),
                previewResolution = enumOrNull(json, "previewResolution", Resolution.entries),
                previewMode = enumOrNull(json, "previewMode", PreviewMode.entries),
                analysisStrideMs = intOrNull(json, "analysisStrideMs"),
                maxConcurrentAnalysis = intOrNull(json, "maxConcurrentAnalysis"),
                onsetAlgorithm = enumOrNull(json, "onsetAlgorithm", OnsetAlgorithm.entries),
                targetSegmentMs = longOrNull(json, "targetSegmentMs"),
                maxProjectDurationMs = longOrNull(json, "maxProjectDurationMs"),
                maxExportResolution = enumOrNull(json, "maxExportResolution", Resolution.entries),
            )
        } catch (_: Throwable) {
            NONE
        }

        // A present key always gives a number, because optInt returns 0 for a value it cannot read
        // as one; only an absent key gives null.
        private fun intOrNull(json: JSONObject, key: String): Int? =
            if (json.has(key)) json.optInt(key) else null

        // Works like intOrNull but keeps the full long range for millisecond values.
        private fun longOrNull(json: JSONObject, key: String): Long? =
            if (json.has(key)) json.optLong(key) else null

        private fun <T : Enum<T>> enumOrNull(
            json: JSONObject,
            key: String,
            values: List<T>,
        ): T? {
            // An absent key returns null before any lookup.
            val name = json.has(key).takeIf { it }?.let { json.optString(key) } ?: return null
            // Exact, case-sensitive match on the enum name; a stored name that is no longer among
            // the entries, e.g. after an entry is renamed, yields null.
            return values.firstOrNull { it.name == name }
        }
    }
}
