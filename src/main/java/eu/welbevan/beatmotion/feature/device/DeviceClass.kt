/*
 * Device tiers with display labels; fromName restores a tier from its enum name and falls back to
 * MID_RANGE for null or unknown names.
 */
package eu.welbevan.beatmotion.feature.device

enum class DeviceClass(val label: String) {
    BUDGET("Budget"),
    MID_RANGE("Mid-Range"),
    PREMIUM("Premium"),
    ;

    companion object {
        fun fromName(name: String?): DeviceClass =
            entries.firstOrNull { it.name == name } ?: MID_RANGE
    }
}
