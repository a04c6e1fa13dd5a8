/*
 * Computes an in-place forward discrete Fourier transform of complex data held in two parallel
 * float arrays. It first permutes elements into bit-reversed index order, then runs butterfly
 * stages whose span doubles from 2 up to n. Arithmetic runs in double and is stored back as float.
 * Callers must pass equal-length power-of-two arrays.
 */
package eu.welbevan.beatmotion.feature.audio

import kotlin.math.PI

/** Kleine, abhängigkeitsfreie Radix-2-FFT (Cooley-Tukey). */
object Fft {

    /**
     * In-place FFT. [re] und [im] werden überschrieben. Die Länge muss eine Zweierpotenz sein.
     */
    fun forward(re: FloatArray, im: FloatArray) {
        val n = re.size
        // n and (n - 1) clears the lowest set bit, so it is zero only for powers of two: 8 and 7
        // is 0, 6 and 5 is 4.
        require(n > 0 && (n and (n - 1)) == 0) { "FFT-Länge muss eine Zweierpotenz sein, war $n" }
        require(im.size == n) { "Real- und Imaginärteil müssen gleich lang sein" }

        // Bit-Reversal-Permutation.
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // Adds one to j in reversed bit order, carrying from the top bit down: for n = 8, j
            // goes 0, 4, 2, 6.
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j or bit
            // Swapping only when i < j exchanges each pair once instead of undoing it.
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }

        // Butterflies.
        var len = 2
        while (len <= n) {
            // The negative angle gives the forward kernel exp(-2πik/len).
            val ang = -2.0 * PI / len
            val wlenRe = kotlin.math.cos(ang)
            val wlenIm = kotlin.math.sin(ang)
            var i = 0
            while (i < n) {
                var wRe = 1.0
                var wIm = 0.0
                for (k in 0 until len / 2) {
                    val uRe = re[i + k].toDouble()
                    val uIm = im[i + k].toDouble()
                    val a = re[i + k + len / 2].toDouble()
                    val b = im[i + k + len / 2].toDouble()
                    val vRe = a * wRe - b * wIm
                    val vIm = a * wIm + b * wRe
                    re[i + k] = (uRe + vRe).toFloat()
                    im[i + k] = (uIm + vIm).toFloat()
                    re[i + k + len / 2] = (uRe - vRe).toFloat()
                    im[i + k + len / 2] = (uIm - vIm).toFloat()
                    // w *= wlen
                    val nwRe = wRe * wlenRe - wIm * wlenIm
                    wIm = wRe * wlenIm + wIm * wlenRe
                    wRe = nwRe
                }
                i += len
            }
            len = len shl 1
        }
    }
}
