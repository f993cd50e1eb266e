/*
 * Screen metrics plus orientation; both getters rebuild their text on each read and leave
 * orientation out.
 */
package com.solvivo.paymentlinks.models

data class ScreenInfoModel(
    val screenWidthPixels: Int = 0,
    val screenHeightPixels: Int = 0,
    val screenDensityDpi: Int = 0,
    val orientation: String
) {
    /**
     * Dimensions left at their defaults print as zeros, e.g. "Resolution: 0x0, dpi: 0".
     */
    val screenInfo: String get() =
        "Resolution: ${screenWidthPixels}x${screenHeightPixels}, dpi: ${screenDensityDpi}"

    val screenResolution: String get() =
        "Resolution: ${screenWidthPixels}x${screenHeightPixels}"
}
