/*
 * Drives every dialog type through the view model's triggerDialog and checks it on screen, then
 * taps and types as a user would. Each callback appends to one shared list. The closing assertion
 * therefore checks both what each dialog returned and the order in which the dialogs answered, so
 * a dialog that never calls back shifts every later entry. open() runs before each step's taps
 * because it waits until that dialog's title shows.
 */
package com.sydetia.vnvpn

import androidx.lifecycle.ViewModelProvider
import com.sydetia.vnvpn.ui.ext.DialogFilterByCcData
import com.sydetia.vnvpn.ui.ext.DialogSelectData
import com.sydetia.vnvpn.ui.ext.LocalDialogData
import com.sydetia.vnvpn.ui.ext.LocalDialogType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each dialog type opens through the host's trigger, shows its fields and answers its caller. */
class DialogHostTest : AppTest() {
    @Test
    fun everyDialogTypeShowsItsFieldsAndAnswersItsCaller() {
        val activity = dashboard()
        // ViewModelProvider hands back the instance kept in this activity's store for that class.
        val view = ViewModelProvider(activity)[viewMain::class.java]
        val answers = mutableListOf<Any>()
        fun open(data: LocalDialogData) {
            view.triggerDialog(data)
            // 300 ms runs as 18 frames of 16 ms before the title is looked for.
            Screens.settle(300)
            assertTrue(data.title in Screens.texts(activity))
        }

        open(LocalDialogData(type = LocalDialogType.SELECT, title = "Pick", items = listOf(DialogSelectData("a", "Alpha"), DialogSelectData("b", "Beta")), negativeText = "Cancel", onItemClick = { answers += it.value }))
        Screens.click(activity, "Beta")
        // Picking an item closes the select dialog without any button.
        assertFalse(view.showDialog)

        open(LocalDialogData(type = LocalDialogType.FILTER, title = "Countries", options = listOf(DialogFilterByCcData("sg", text = "SG"), DialogFilterByCcData("jp", text = "JP")), selected = setOf("sg"), positiveText = "Apply", onPositiveFilterClick = { answers.add(it) }))
        // Tapping JP adds it to the preselected sg, so Apply answers the set of sg and jp.
        Screens.click(activity, "JP")
        Screens.click(activity, "Apply")

        open(LocalDialogData(type = LocalDialogType.MULTI, title = "Notes", input = "ab", inputMax = 5, positiveText = "Save", onPositiveClick = { answers.add(it) }))
        // An empty label types into the last text field. Six letters exceed inputMax 5, so the
        // field keeps ab, while hello, at five letters, is taken.
        Screens.type(activity, "", "abcdef")
        assertTrue("over inputMax is refused", "ab" in Screens.texts(activity))
        Screens.type(activity, "", "hello")
        Screens.click(activity, "Save")

        val input = LocalDialogData(type = LocalDialogType.INPUT, title = "Port", isForceNumber = true, isForceNumberMax = 100, positiveText = "OK", neutralText = "Default", onPositiveClick = { answers.add(it) }, onNeutralClick = { answers += "neutral" })
        open(input)
        // 250 goes over isForceNumberMax 100 and 4a holds a letter. The last typed value, 42, is
        // what OK answers.
        Screens.type(activity, "", "250")
        Screens.type(activity, "", "4a")
        Screens.type(activity, "", "42")
        Screens.click(activity, "OK")
        // The new title lets open() tell the second dialog from the first.
        open(input.copy(title = "Port again"))
        Screens.click(activity, "Default")

        // The callback's nine values are kept in order: the prefilled port and UUID, the typed
        // private key and SNI, and empty strings for the fields left blank.
        open(LocalDialogData(type = LocalDialogType.SHARE, title = "Share", shareProtocol = "vless", sharePort = "1080", shareUUID = "id-1", positiveText = "Share", onPositiveShareClick = { port, user, pass, method, privateKey, publicKey, uuid, shortIds, sni -> answers.add(listOf(port, user, pass, method, privateKey, publicKey, uuid, shortIds, sni)) }))
        assertTrue(Screens.texts(activity).containsAll(listOf("Port", "UUID", "Private key", "Public key", "Short ids", "SNI")))
        // For vless no User field shows.
        assertFalse("User" in Screens.texts(activity))
        Screens.type(activity, "Private key", "priv")
        Screens.type(activity, "SNI", "example.com")
        // Both the title and the button read Share, and click takes the last clickable match.
        Screens.click(activity, "Share")

        val confirm = LocalDialogData(type = LocalDialogType.CONFIRM, title = "Sure?", message = "Really stop?", positiveText = "Yes", negativeText = "No", neutralText = "Later", onPositiveClick = { answers += "yes:$it" }, onNegativeClick = { answers += "no" })
        open(confirm)
        assertTrue(Screens.texts(activity).containsAll(listOf("Really stop?", "Later")))
        Screens.click(activity, "No")
        open(confirm.copy(title = "Sure, really?"))
        // Yes answers an empty input, so the entry reads yes: with nothing after it.
        Screens.click(activity, "Yes")

        // A toast has no title, so it skips open(). It closes by itself after duration 300 and
        // only then calls onDismiss.
        view.triggerDialog(LocalDialogData(type = LocalDialogType.TOAST, message = "Saved", duration = 300, onDismiss = { answers += "toast gone" }))
        Screens.settle(100)
        assertTrue("Saved" in Screens.texts(activity))
        Screens.waitFor("the toast to go") { !view.showDialog }

        assertEquals(listOf("b", setOf("sg", "jp"), "hello", "42", "neutral", listOf("1080", "", "", "", "priv", "", "id-1", "", "example.com"), "no", "yes:", "toast gone"), answers)
    }
}
