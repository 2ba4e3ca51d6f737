/*
 * Builds the app's root Compose tree around the shared viewMain view model. While the screen is
 * resumed it sets light icons on both system bars. Through LocalDialogTrigger it lets everything
 * under AppNavigation request a dialog, and each request goes to viewMain.triggerDialog. When
 * viewMain.showDialog is true, the type of viewMain.localDialogData picks which dialog composable
 * to draw, and each button handler dismisses the dialog before it runs the caller's callback.
 * appContent wraps the whole tree in AppTheme.
 */
package com.sydetia.vnvpn

import android.app.Activity
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sydetia.vnvpn.ui.ext.DialogSelectData
import com.sydetia.vnvpn.ui.ext.LocalDialogTrigger
import com.sydetia.vnvpn.ui.ext.LocalDialogType
import com.sydetia.vnvpn.ui.ext.DialogConfirm
import com.sydetia.vnvpn.ui.ext.DialogFilterByCc
import com.sydetia.vnvpn.ui.ext.DialogInput
import com.sydetia.vnvpn.ui.ext.DialogInputMultiline
import com.sydetia.vnvpn.ui.ext.DialogInputShare
import com.sydetia.vnvpn.ui.ext.DialogSelect
import com.sydetia.vnvpn.ui.ext.DialogToast
import com.sydetia.vnvpn.ui.theme.AppTheme
import com.sydetia.vnvpn.ui.theme.backgroundColor1

val mainContent: @Composable () -> Unit = {
    val viewMain = viewModel<viewMain>()
    val context = LocalContext.current
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keep status and navigation bar icons light whenever the screen is resumed
    if (activity != null) LaunchedEffect(lifecycleOwner.lifecycle) {
        // repeatOnLifecycle runs this block each time the lifecycle reaches RESUMED and cancels it
        // when the lifecycle drops below that state, so the bar appearance is set again on every
        // resume. The LaunchedEffect restarts only if the lifecycle object itself changes.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val window = activity.window
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // false means the bar background is not treated as light, so the system draws its
            // icons light; the next line does the same for the navigation bar.
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
        }
    }
    CompositionLocalProvider(
        LocalDialogTrigger provides { data -> viewMain.triggerDialog(data) }
    ) {
        // Code under this Surface can read LocalDialogTrigger and open a dialog without a
        // reference to viewMain. Only navigation bar insets are padded at this level; status bar
        // insets are not.
        Surface(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .fillMaxSize(),
            color = backgroundColor1
        ) {
            AppNavigation(viewMain)
        }
    }
    if (viewMain.showDialog) {
        val data = viewMain.localDialogData
        when (data.type) {
            LocalDialogType.SELECT -> {
                // Each wrapper dismisses first and then calls the caller's callback, so a callback
                // that opens another dialog runs after the current one is dismissed. A null
                // callback still dismisses the dialog. Keying remember on viewMain and data keeps
                // the same lambda while the same data object is shown and builds a new one when
                // data changes.
                val onNegativeClick: () -> Unit = remember(viewMain, data) { {
                    viewMain.dismissDialog()
                    data.onNegativeClick?.invoke()
                } }
                val onItemClick: (DialogSelectData) -> Unit = remember(viewMain, data) { { item: DialogSelectData ->
                    viewMain.dismissDialog()
                    data.onItemClick?.invoke(item)
                } }
                DialogSelect(items = data.items, negativeText = data.negativeText, title = data.title, forceDialog = data.isForceDialog, negativeColor = data.negativeColor, onNegativeClick = onNegativeClick, onItemClick = onItemClick)
            }
            LocalDialogType.FILTER -> {
                // The selection comes back as a Set, so no option string can reach the callback
                // twice.
                val onPositiveClick: (Set<String>) -> Unit = remember(viewMain, data) { { selected: Set<String> ->
                    viewMain.dismissDialog()
                    data.onPositiveFilterClick?.invoke(selected)}
                }
                val onNegativeClick: () -> Unit = remember(viewMain, data) { {
                    viewMain.dismissDialog()
                    data.onNegativeClick?.invoke()
                } }
                DialogFilterByCc(options = data.options, selected = data.selected, title = data.title, positiveText = data.positiveText, positiveColor = data.positiveColor, negativeText = data.negativeText, negativeColor = data.negativeColor, forceDialog = data.isForceDialog, onPositiveClick = onPositiveClick, onNegativeClick = onNegativeClick)
            }
            // key(data.title) ties this group to the title, so any state DialogInputMultiline
            // remembers is dropped when a dialog with another title replaces it. Going from a
            // title of Rename to one of Add starts fresh, but two dialogs with the same title
            // reuse the group.
            LocalDialogType.MULTI -> key(data.title) {
                val onPositiveClick: (String) -> Unit = remember(viewMain, data) { { input: String ->
                    viewMain.dismissDialog()
                    data.onPositiveClick?.invoke(input)
                } }
                val onNegativeClick: () -> Unit = remember(viewMain, data) { {
                    viewMain.dismissDialog()
                    data.onNegativeClick?.invoke()
                } }
                DialogInputMultiline(input = data.input, message = data.message, positiveText = data.positiveText, positiveColor = data.positiveColor, inputMax = data.inputMax, negativeText = data.negativeText, negativeColor = data.negativeColor, title = data.title, forceDialog = data.isForceDialog, onPositiveClick = onPositiveClick, onNegativeClick = onNegativeClick)
            }
            // Same title keying as the multiline branch, so an input dialog with a new title does
            // not carry over state from the one before.
            LocalDialogType.INPUT -> key(data.title) {
                val onNeutralClick: () -> Unit = remember(viewMain, data) { {
                    viewMain.dismissDialog()
                    data.onNeutralClick?.invoke()
                } }
                val onPositiveClick: (String) -> Unit = remember(viewMain, data) { { input: String ->
                    viewMain.dismissDialog()
                    data.onPositiveClick?.invoke(input)
                } }
                val onNegativeClick: () -> Unit = remember(viewMain, data) { {
                    viewMain.dismissDialog()
                    data.onNegativeClick?.invoke()
                } }
                // Of the branches here, only this one passes forceNumber and forceNumberMax, and
                // its positive callback gets the entered text as a String.
                DialogInput(input = data.input, negativeText = data.negativeText, negativeColor = data.negativeColor, neutralText = data.neutralText, neutralColor = data.neutralColor, positiveText = data.positiveText, positiveColor = data.positiveColor, message = data.message, title = data.title, forceNumber = data.isForceNumber, forceNumberMax = data.isForceNumberMax, forceDialog = data.isForceDialog, onPositiveClick = onPositiveClick, onNeutralClick = onNeutralClick, onNegativeClick = onNegativeClick)
            }
            LocalDialogType.SHARE -> {
                // The nine String arguments are positional: port, user, pass, method, privateKey,
                // publicKey, uuid, shortIds, sni. They all share one type, so a swapped order
                // would still compile and would mix up the fields without any error.
                val onPositiveShareClick: (String, String, String, String, String, String, String, String, String) -> Unit = remember(viewMain, data) { { port: String, user: String, pass: String, method: String, privateKey: String, publicKey: String, uuid: String, shortIds: String, sni: String ->
                    viewMain.dismissDialog()
                    data.onPositiveShareClick?.invoke(port, user, pass, method, privateKey, publicKey, uuid, shortIds, sni)
                } }
                val onNegativeClick: () -> Unit = remember(viewMain, data) { {
                    viewMain.dismissDialog()
                    data.onNegativeClick?.invoke()
                } }
                // shareProtocol goes into the dialog but is not among the values passed back
                // through onPositiveShareClick.
                DialogInputShare(title = data.title, negativeText = data.negativeText, negativeColor = data.negativeColor, positiveText = data.positiveText, positiveColor = data.positiveColor, sharePort = data.sharePort, shareMethod = data.shareMethod, shareUser = data.shareUser, sharePass = data.sharePass, sharePublicKey = data.sharePublicKey, sharePrivateKey = data.sharePrivateKey, shareProtocol = data.shareProtocol, shareShortIds = data.shareShortIds, shareUUID = data.shareUUID, shareSni = data.shareSni, forceDialog = data.isForceDialog, onPositiveShareClick = onPositiveShareClick, onNegativeClick = onNegativeClick)
            }
            LocalDialogType.CONFIRM -> {
                val onNegativeClick: () -> Unit = remember(viewMain, data) { {
                    viewMain.dismissDialog()
                    data.onNegativeClick?.invoke()
                } }
                val onNeutralClick: () -> Unit = remember(viewMain, data) { {
                    viewMain.dismissDialog()
                    data.onNeutralClick?.invoke()
                } }
                val onPositiveClick: (String) -> Unit = remember(viewMain, data) { { message: String ->
                    viewMain.dismissDialog()
                    data.onPositiveClick?.invoke(message)
                } }
                // Only this branch passes ad flags, dropdown data and a title icon.
                // dropdownSelectedAction goes to the dialog directly and is not wrapped with a
                // dismiss.
                DialogConfirm(message = data.message, title = data.title, negativeText = data.negativeText, neutralText = data.neutralText, positiveText = data.positiveText, negativeColor = data.negativeColor, neutralColor = data.neutralColor, positiveColor = data.positiveColor, forceDialog = data.isForceDialog, forceMessageMaxLines = data.isForceMessageMaxLines, showBannerAds = data.isShowBannerAds, showNativeAds = data.isShowNativeAds, dropdownItems = data.dropdownItems, dropdownSelected = data.dropdownSelected, dropdownSelectedAction = data.dropdownSelectedAction, onNegativeClick = onNegativeClick, onNeutralClick = onNeutralClick, onPositiveClick = onPositiveClick, titleIcon = data.titleIcon)
            }
            // The trailing lambda is the toast's dismiss handler. Unlike the other branches it is
            // not remembered, and it calls onDismiss rather than a button callback.
            LocalDialogType.TOAST -> DialogToast(message = data.message, duration = data.duration) {
                viewMain.dismissDialog()
                data.onDismiss?.invoke()
            }
        }
    }
}

/**
 * Applies AppTheme around mainContent, which is passed in as the theme's content.
 */
val appContent: @Composable () -> Unit = { AppTheme(mainContent) }
