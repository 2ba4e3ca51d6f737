/*
 * Describes one dialog request and the channel for asking for it. LocalDialogType names the kind,
 * and LocalDialogData carries every kind's texts, colours, inputs and callbacks, with defaults for
 * all of them. Code below a provider passes a request to LocalDialogTrigger, and
 * viewMain.triggerDialog stores the data and sets showDialog, while dismissDialog clears only the
 * flag. The trigger's default does nothing, so a request made outside any provider is dropped
 * silently. The defaults make an empty request a CONFIRM with no texts, a 1000-character limit on
 * input and a 2000 ms duration.
 */
package com.sydetia.vnvpn.ui.ext

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * CONFIRM is the default type in LocalDialogData, so a request that names no type is a
 * confirmation.
 */
enum class LocalDialogType { SELECT, FILTER, MULTI, INPUT, SHARE, CONFIRM, TOAST }

/**
 * One entry of a SELECT dialog: value goes back to the caller, text is shown.
 */
data class DialogSelectData(
    val value: String,
    val text: String
)

/**
 * Everything one dialog request carries. Each type reads only its own fields; a null callback only
 * closes the dialog.
 */
data class LocalDialogData(
    val type: LocalDialogType = LocalDialogType.CONFIRM,
    val title: String = "",
    val message: String = "",
    val titleIcon: Int? = null,
    val positiveText: String = "",
    val neutralText: String = "",
    val negativeText: String = "",
    val positiveColor: Color = com.sydetia.vnvpn.ui.theme.positiveColor,
    val neutralColor: Color = com.sydetia.vnvpn.ui.theme.neutralColor,
    val negativeColor: Color = com.sydetia.vnvpn.ui.theme.negativeColor,
    val isForceDialog: Boolean = false,
    val isForceMessageMaxLines: Boolean = false,
    val isShowBannerAds: Boolean = false,
    val isShowNativeAds: Boolean = false,
    val items: List<DialogSelectData> = emptyList(),
    val options: List<DialogFilterByCcData> = emptyList(),
    val selected: Set<String> = emptySet(),
    val input: String = "",
    val inputMax: Int = 1000,
    val isForceNumber: Boolean = false,
    val isForceNumberMax: Int = Int.MAX_VALUE,
    val dropdownItems: List<String> = emptyList(),
    val dropdownSelected: String = "",
    val dropdownSelectedAction: ((String) -> Unit)? = null,
    val shareProtocol: String = "",
    val sharePort: String = "",
    val shareUser: String = "",
    val sharePass: String = "",
    val shareMethod: String = "",
    val sharePrivateKey: String = "",
    val sharePublicKey: String = "",
    val shareUUID: String = "",
    val shareShortIds: String = "",
    val shareSni: String = "",
    val duration: Long = 2000,
    val onPositiveClick: ((String) -> Unit)? = null,
    val onNeutralClick: (() -> Unit)? = null,
    val onNegativeClick: (() -> Unit)? = null,
    val onItemClick: ((DialogSelectData) -> Unit)? = null,
    val onPositiveFilterClick: ((Set<String>) -> Unit)? = null,
    val onPositiveShareClick: ((String, String, String, String, String, String, String, String, String) -> Unit)? = null,
    val onDismiss: (() -> Unit)? = null
)

/**
 * Opens a dialog from anywhere below mainContent, which provides the real trigger.
 */
val LocalDialogTrigger = staticCompositionLocalOf<(LocalDialogData) -> Unit> { {} }
