package com.solvivo.paymentlinks.models

data class ScreenInfoModel(
    val screenWidthPixels: Int = 0,
    val screenHeightPixels: Int = 0,
    val screenDensityDpi: Int = 0,
    val orientation: String
) {
    /**
     * Orientation is left out; with the zero defaults this yields "Resolution: 0x0, dpi: 0".
     */
    fun getScreenInfo(): String =
        "Resolution: ${screenWidthPixels}x${screenHeightPixels}, dpi: ${screenDensityDpi}"

    fun getScreenResolution(): String =
        "Resolution: ${screenWidthPixels}x${screenHeightPixels}"
}
