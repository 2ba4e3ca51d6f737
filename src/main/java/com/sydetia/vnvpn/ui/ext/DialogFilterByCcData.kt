/*
 * Holds a country code, optional flag resource and label for filtering.
 */
package com.sydetia.vnvpn.ui.ext

data class DialogFilterByCcData(
    val cc: String,
    val flag: Int? = null,
    val text: String
)
