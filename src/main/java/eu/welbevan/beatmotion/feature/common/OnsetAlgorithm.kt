package eu.welbevan.beatmotion.feature.common

import androidx.annotation.StringRes
import eu.welbevan.beatmotion.R

/**
 * How beat candidates are found.
 *
 * [ENERGY] is the lightweight budget path; [SPECTRAL_FLUX] and
 * [SPECTRAL_FLUX_REFINED] are the heavier spectral-flux variants.
 */
enum class OnsetAlgorithm(@StringRes val labelRes: Int) {
    /**
     * BudgetStrategy uses ENERGY and MidRangeStrategy uses SPECTRAL_FLUX.
     */
    ENERGY(R.string.onset_energy),
    SPECTRAL_FLUX(R.string.onset_flux),
    SPECTRAL_FLUX_REFINED(R.string.onset_flux_refined),
}
