/*
 * Compose dialogs that share one AlertDialog frame, DialogFrame, and report back through
 * callbacks. Each public dialog keeps its own edits in remembered state, seeded once from its
 * parameters, and hands them over only when its positive button or an item is tapped. The negative
 * button, back and a tap outside all go to the same onNegativeClick. None of them closes itself
 * except DialogToast: a dialog stays up for as long as the caller keeps composing it.
 * DialogConfirm also reads the current ad slots from Ads while it is on screen.
 */
package com.sydetia.vnvpn.ui.ext

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.sydetia.vnvpn.Ads
import com.sydetia.vnvpn.BannerAd
import com.sydetia.vnvpn.BannerAdIs
import com.sydetia.vnvpn.NativeAd
import kotlinx.coroutines.delay

/**
 * A dialog button; an empty text leaves the button out.
 */
@Composable
private fun DialogButton(text: String, color: Color, onClick: () -> Unit) {
    // A caller drops a button by passing "" as its text. A dialog whose button texts are all
    // empty, and which is forced, has no way to be answered from its own UI.
    if (text.isNotEmpty()) TextButton(onClick = onClick) { Text(text, color = color) }
}

/**
 * The frame every dialog shares: its title, its negative button, which also answers back and a tap
 * outside, and its other buttons. A forced dialog closes only through its buttons.
 */
@Composable
private fun DialogFrame(title: String, negativeText: String, negativeColor: Color, forceDialog: Boolean, onNegativeClick: () -> Unit, buttons: @Composable () -> Unit, icon: (@Composable () -> Unit)? = null, content: @Composable () -> Unit) {
    // Because onDismissRequest is the negative handler, back and a tap outside behave exactly like
    // the negative button. forceDialog turns both off, so only the buttons remain.
    AlertDialog(
        onDismissRequest = onNegativeClick,
        properties = DialogProperties(dismissOnBackPress = !forceDialog, dismissOnClickOutside = !forceDialog),
        icon = icon,
        title = { Text(title) },
        text = content,
        confirmButton = buttons,
        dismissButton = { DialogButton(negativeText, negativeColor, onNegativeClick) }
    )
}

@Composable
fun DialogSelect(items: List<DialogSelectData>, negativeText: String, title: String, forceDialog: Boolean, negativeColor: Color, onNegativeClick: () -> Unit, onItemClick: (DialogSelectData) -> Unit) {
    // No confirm button: the dialog is answered by tapping an item or the negative button. Tapping
    // an item does not close the dialog by itself; onItemClick must do that.
    DialogFrame(title, negativeText, negativeColor, forceDialog, onNegativeClick, buttons = {}) {
        // Scrolls inside the dialog's text area, so a long item list does not push the buttons off
        // screen.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            items.forEach { item -> Text(item.text, Modifier.fillMaxWidth().clickable { onItemClick(item) }.padding(vertical = 12.dp)) }
        }
    }
}

@Composable
fun DialogFilterByCc(options: List<DialogFilterByCcData>, selected: Set<String>, title: String, positiveText: String, positiveColor: Color, negativeText: String, negativeColor: Color, forceDialog: Boolean, onPositiveClick: (Set<String>) -> Unit, onNegativeClick: () -> Unit) {
    // Keyed on selected, so a new set from the caller resets the working copy, while toggles
    // survive recomposition. Example: selected {"JP"}, tap the "US" row, chosen becomes
    // {"JP","US"} and only the positive button hands it back. Negative leaves the caller's set as
    // it was.
    var chosen by remember(selected) { mutableStateOf(selected) }
    DialogFrame(title, negativeText, negativeColor, forceDialog, onNegativeClick, buttons = { DialogButton(positiveText, positiveColor) { onPositiveClick(chosen) } }) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            options.forEach { option ->
                Row(Modifier.fillMaxWidth().toggleable(option.cc in chosen) { chosen = if (it) chosen + option.cc else chosen - option.cc }, verticalAlignment = Alignment.CenterVertically) {
                    // A null onCheckedChange leaves the checkbox display-only, so a tap is handled
                    // once, by the row, and not twice.
                    Checkbox(checked = option.cc in chosen, onCheckedChange = null)
                    // Options without a flag show no image, and their text follows the checkbox
                    // directly.
                    option.flag?.let { Image(painterResource(it), null, Modifier.padding(horizontal = 8.dp).size(30.dp, 20.dp)) }
                    Text(option.text)
                }
            }
        }
    }
}

@Composable
fun DialogInputMultiline(input: String, message: String, positiveText: String, positiveColor: Color, inputMax: Int, negativeText: String, negativeColor: Color, title: String, forceDialog: Boolean, onPositiveClick: (String) -> Unit, onNegativeClick: () -> Unit) {
    // Initial text is cut to inputMax, for example 1200 characters become the first 1000. With no
    // key on remember, a later change to input is ignored while the dialog stays composed.
    var text by remember { mutableStateOf(input.take(inputMax)) }
    DialogFrame(title, negativeText, negativeColor, forceDialog, onNegativeClick, buttons = { DialogButton(positiveText, positiveColor) { onPositiveClick(text) } }) {
        Column {
            if (message.isNotEmpty()) Text(message)
            // An edit longer than inputMax is dropped whole, not truncated, so a paste that would
            // overflow changes nothing. The counter reads, for example, "37/1000".
            OutlinedTextField(text, { if (it.length <= inputMax) text = it }, Modifier.fillMaxWidth().heightIn(min = 120.dp), supportingText = { Text("${text.length}/$inputMax") })
        }
    }
}

/**
 * With forceNumber, only digits up to forceNumberMax are taken.
 */
@Composable
fun DialogInput(input: String, negativeText: String, negativeColor: Color, neutralText: String, neutralColor: Color, positiveText: String, positiveColor: Color, message: String, title: String, forceNumber: Boolean, forceNumberMax: Int, forceDialog: Boolean, onPositiveClick: (String) -> Unit, onNeutralClick: () -> Unit, onNegativeClick: () -> Unit) {
    // Unlike the multiline dialog, the initial text is not checked against forceNumber or
    // forceNumberMax.
    var text by remember { mutableStateOf(input) }
    DialogFrame(title, negativeText, negativeColor, forceDialog, onNegativeClick, buttons = {
        Row {
            DialogButton(neutralText, neutralColor, onNeutralClick)
            DialogButton(positiveText, positiveColor) { onPositiveClick(text) }
        }
    }) {
        Column {
            if (message.isNotEmpty()) Text(message)
            // Accepts any edit when forceNumber is off. With it on, an empty field is accepted so
            // the user can clear it. Otherwise the edit must be all digits and at most
            // forceNumberMax. With a max of 65535, "65535" is kept and "65536" leaves the old
            // text. A digit string too long for a Long parses as null, counts as Long.MAX_VALUE
            // and is always refused, since the Int max is smaller.
            OutlinedTextField(text, { value ->
                if (!forceNumber || value.isEmpty() || (value.all(Char::isDigit) && (value.toLongOrNull() ?: Long.MAX_VALUE) <= forceNumberMax)) text = value
            }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = if (forceNumber) KeyboardType.Number else KeyboardType.Text))
        }
    }
}

/**
 * Asks for the fields the chosen protocol needs and answers all nine, in the host's order.
 */
@Composable
fun DialogInputShare(title: String, negativeText: String, negativeColor: Color, positiveText: String, positiveColor: Color, sharePort: String, shareMethod: String, shareUser: String, sharePass: String, sharePublicKey: String, sharePrivateKey: String, shareProtocol: String, shareShortIds: String, shareUUID: String, shareSni: String, forceDialog: Boolean, onPositiveShareClick: (String, String, String, String, String, String, String, String, String) -> Unit, onNegativeClick: () -> Unit) {
    // All nine values keep their own state, even those the chosen protocol hides, so hidden ones
    // are handed back exactly as passed in.
    val port = remember { mutableStateOf(sharePort) }
    val user = remember { mutableStateOf(shareUser) }
    val pass = remember { mutableStateOf(sharePass) }
    val method = remember { mutableStateOf(shareMethod) }
    val privateKey = remember { mutableStateOf(sharePrivateKey) }
    val publicKey = remember { mutableStateOf(sharePublicKey) }
    val uuid = remember { mutableStateOf(shareUUID) }
    val shortIds = remember { mutableStateOf(shareShortIds) }
    val sni = remember { mutableStateOf(shareSni) }
    // "shadowsocks" and "vless" get their own fields, and any other protocol, including "", gets
    // port, user and password. The password state is shared by the shadowsocks and default cases.
    val fields = when (shareProtocol) {
        "shadowsocks" -> listOf("Port" to port, "Method" to method, "Password" to pass)
        "vless" -> listOf("Port" to port, "UUID" to uuid, "Private key" to privateKey, "Public key" to publicKey, "Short ids" to shortIds, "SNI" to sni)
        else -> listOf("Port" to port, "User" to user, "Password" to pass)
    }
    // Callback order is port, user, pass, method, privateKey, publicKey, uuid, shortIds, sni. This
    // differs from the parameter order, where publicKey comes before privateKey, so a caller must
    // match this order.
    DialogFrame(title, negativeText, negativeColor, forceDialog, onNegativeClick, buttons = { DialogButton(positiveText, positiveColor) { onPositiveShareClick(port.value, user.value, pass.value, method.value, privateKey.value, publicKey.value, uuid.value, shortIds.value, sni.value) } }) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Each field writes straight into its own state object, which is also what the
            // positive button reads.
            fields.forEach { (label, state) -> OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true) }
        }
    }
}

/**
 * The positive answer hands back the dropdown's choice ("" without a dropdown). The ads asked for
 * are banner B and native B.
 */
@Composable
fun DialogConfirm(message: String, title: String, negativeText: String, neutralText: String, positiveText: String, negativeColor: Color, neutralColor: Color, positiveColor: Color, forceDialog: Boolean, forceMessageMaxLines: Boolean, showBannerAds: Boolean, showNativeAds: Boolean, dropdownItems: List<String>, dropdownSelected: String, dropdownSelectedAction: ((String) -> Unit)?, onNegativeClick: () -> Unit, onNeutralClick: () -> Unit, onPositiveClick: (String) -> Unit, titleIcon: Int?) {
    // The positive answer is choice, seeded from dropdownSelected. It stays that value when no
    // dropdown is shown, which is "" only if the caller passed "".
    var choice by remember { mutableStateOf(dropdownSelected) }
    var expanded by remember { mutableStateOf(false) }
    DialogFrame(title, negativeText, negativeColor, forceDialog, onNegativeClick, buttons = {
        Row {
            DialogButton(neutralText, neutralColor, onNeutralClick)
            DialogButton(positiveText, positiveColor) { onPositiveClick(choice) }
        }
    }, icon = titleIcon?.let { { Icon(painterResource(it), null) } }) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // With forceMessageMaxLines the message is cut to five lines, ending in an ellipsis.
            Text(message, maxLines = if (forceMessageMaxLines) 5 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
            // The Box anchors the menu under the button that shows the current choice.
            if (dropdownItems.isNotEmpty()) Box {
                TextButton(onClick = { expanded = true }) { Text(choice) }
                // Closing the menu without a pick leaves choice unchanged.
                DropdownMenu(expanded, { expanded = false }) {
                    // A pick updates choice, closes the menu and calls dropdownSelectedAction at
                    // once, before any positive tap.
                    dropdownItems.forEach { item ->
                        DropdownMenuItem(text = { Text(item) }, onClick = {
                            choice = item
                            expanded = false
                            dropdownSelectedAction?.invoke(item)
                        })
                    }
                }
            }
            // The _bannerB ad is shown when it holds one. Otherwise BannerAdIs gets whatever
            // _bannerIsB holds, which may be null.
            if (showBannerAds) Ads._bannerB.value?.let { BannerAd(it) } ?: BannerAdIs(Ads._bannerIsB.value)
            // The current native B value is passed even when it is null.
            if (showNativeAds) NativeAd(ad = Ads._nativeB.value, style = "standard")
        }
    }
}

/**
 * A message near the bottom of the screen that closes itself after duration ms.
 */
@Composable
fun DialogToast(message: String, duration: Long, onDismiss: () -> Unit) {
    // rememberUpdatedState lets the running effect call the newest onDismiss without restarting
    // the timer.
    val dismiss by rememberUpdatedState(onDismiss)
    // Keyed only on message: a new message restarts the full delay, but a changed duration does
    // not.
    LaunchedEffect(message) {
        delay(duration)
        dismiss()
    }
    // The full-size Box with bottom padding places the message 64 dp above the bottom edge,
    // centred.
    Box(Modifier.fillMaxSize().padding(bottom = 64.dp), contentAlignment = Alignment.BottomCenter) {
        Surface(shape = RoundedCornerShape(24.dp), color = Color(0xEE323232)) {
            Text(message, color = Color.White, modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
        }
    }
}
