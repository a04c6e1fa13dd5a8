/*
 * Holds a snapshot of device facts with a capability score and class, and round-trips it through
 * JSON. toJson writes a flat object tagged with the schema version plus a nested codecs object,
 * and fromJson reads the same keys back. The key strings in the two methods must stay paired,
 * because a renamed key on one side silently yields a default on the other instead of an error.
 */
package eu.welbevan.beatmotion.feature.device

import org.json.JSONObject

/**
 * The device profile: a capability score, a coarse device class, and
 * the raw facts behind both.
 */
data class DeviceProfile(
    val deviceClass: DeviceClass,
    /** Overall capability score. */
    val score: Double,
    val cpuCores: Int,
    val cpuMaxFreqMhz: Int,
    val socName: String,
    val ramTotalGb: Double,
    val lowRamDevice: Boolean,
    val gpuRenderer: String,
    val apiLevel: Int,
    val codecs: CodecSupport,
    val screenDpi: Int,
    val maxRefreshRateHz: Int,
    val freeStorageGb: Double,
    val playServicesAvailable: Boolean,
    val profiledAtMillis: Long,
) {
    /** Compact JSON form, tagged with [SCHEMA_VERSION]. */
    fun toJson(): String = JSONObject().apply {
        // The version tag comes first so fromJson can reject records written under another layout
        // before reading any field.
        put("v", SCHEMA_VERSION)
        put("deviceClass", deviceClass.name)
        // JSONObject.put throws on NaN or infinite doubles, so score, ramTotalGb and freeStorageGb
        // must be finite or toJson fails.
        put("score", score)
        put("cpuCores", cpuCores)
        put("cpuMaxFreqMhz", cpuMaxFreqMhz)
        put("socName", socName)
        put("ramTotalGb", ramTotalGb)
        put("lowRamDevice", lowRamDevice)
        put("gpuRenderer", gpuRenderer)
        put("apiLevel", apiLevel)
        put("screenDpi", screenDpi)
        put("maxRefreshRateHz", maxRefreshRateHz)
        put("freeStorageGb", freeStorageGb)
        // The key differs from the property name, and fromJson reads this same shortened key.
        put("playServices", playServicesAvailable)
        put("profiledAt", profiledAtMillis)
        // Codec facts go in a nested object, which fromJson treats as required.
        put(
            "codecs",
            JSONObject().apply {
                // These short keys match the ones fromJson reads from the nested object.
                put("h264", codecs.h264Encoder)
                put("h264hw", codecs.h264Hardware)
                put("hevc", codecs.hevcEncoder)
                put("hevchw", codecs.hevcHardware)
                put("vp9enc", codecs.vp9Encoder)
                put("vp9dec", codecs.vp9Decoder)
                put("aac", codecs.aacEncoder)
                put("opus", codecs.opusEncoder)
                put("maxH", codecs.maxEncodeHeight)
                put("maxShort", codecs.maxEncodeShortSide)
                put("score", codecs.score)
            },
        )
    }.toString()

    companion object {
        // Any stored JSON whose v differs from this value parses to null, so changing the key
        // layout means raising it.
        const val SCHEMA_VERSION = 2

        /** Parses [toJson] output; null on a version mismatch or any parse failure. */
        fun fromJson(raw: String): DeviceProfile? = runCatching {
            val o = JSONObject(raw)
            // optInt yields 0 for a missing tag, so untagged JSON never matches 2 and is rejected.
            if (o.optInt("v") != SCHEMA_VERSION) return@runCatching null
            // getJSONObject throws when codecs is absent, and runCatching turns that into a null
            // result.
            val c = o.getJSONObject("codecs")
            // Other absent top-level fields do not fail the parse: they become 0, 0.0, an empty
            // string or false.
            DeviceProfile(
                deviceClass = DeviceClass.fromName(o.optString("deviceClass")),
                score = o.optDouble("score", 0.0),
                cpuCores = o.optInt("cpuCores"),
                cpuMaxFreqMhz = o.optInt("cpuMaxFreqMhz"),
                socName = o.optString("socName"),
                ramTotalGb = o.optDouble("ramTotalGb", 0.0),
                lowRamDevice = o.optBoolean("lowRamDevice"),
                gpuRenderer = o.optString("gpuRenderer"),
                apiLevel = o.optInt("apiLevel"),
                codecs = CodecSupport(
                    h264Encoder = c.optBoolean("h264"),
                    h264Hardware = c.optBoolean("h264hw"),
                    hevcEncoder = c.optBoolean("hevc"),
                    hevcHardware = c.optBoolean("hevchw"),
                    vp9Encoder = c.optBoolean("vp9enc"),
                    vp9Decoder = c.optBoolean("vp9dec"),
                    aacEncoder = c.optBoolean("aac"),
                    opusEncoder = c.optBoolean("opus"),
                    maxEncodeHeight = c.optInt("maxH"),
                    maxEncodeShortSide = c.optInt("maxShort"),
                    score = c.optDouble("score", 0.0),
                ),
                screenDpi = o.optInt("screenDpi"),
                maxRefreshRateHz = o.optInt("maxRefreshRateHz"),
                freeStorageGb = o.optDouble("freeStorageGb", 0.0),
                playServicesAvailable = o.optBoolean("playServices"),
                profiledAtMillis = o.optLong("profiledAt"),
            )
        }.getOrNull()
    }
}
