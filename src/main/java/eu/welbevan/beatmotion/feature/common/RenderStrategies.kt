package eu.welbevan.beatmotion.feature.common

import eu.welbevan.beatmotion.feature.device.DeviceClass
import eu.welbevan.beatmotion.feature.device.DeviceProfile

object RenderStrategies {

    /**
     * This when covers every class, so a new DeviceClass constant will not compile until it is
     * mapped here.
     */
    fun forClass(deviceClass: DeviceClass): RenderStrategy = when (deviceClass) {
        DeviceClass.BUDGET -> BudgetStrategy
        DeviceClass.MID_RANGE -> MidRangeStrategy
        DeviceClass.PREMIUM -> PremiumStrategy
    }

    /**
     * The effective strategy: the detected class, replaced by the user's
     * device-class pick when one is set, then tuned by individual setting
     * overrides.
     */
    fun resolve(profile: DeviceProfile?, overrides: SettingsOverrides): RenderStrategy {
        // A missing profile counts as MID_RANGE, the same fallback automaticFor uses.
        val detected = profile?.deviceClass ?: DeviceClass.MID_RANGE
        val base = overrides.deviceClass ?: detected
        val strategy = forClass(base)
        // A device-class pick alone still wraps the strategy; only fully empty overrides return
        // the plain class strategy.
        return if (overrides.hasValueOverrides || overrides.deviceClass != null) {
            OverriddenRenderStrategy(strategy, overrides)
        } else {
            strategy
        }
    }

    /** The automatic, override-free strategy for a profile. */
    fun automaticFor(profile: DeviceProfile?): RenderStrategy =
        forClass(profile?.deviceClass ?: DeviceClass.MID_RANGE)
}
