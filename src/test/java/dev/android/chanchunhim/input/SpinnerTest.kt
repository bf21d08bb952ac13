/*
 * Checks the example activity's Spinner, whose map has keys 1 to 3: the popup list it opens,
 * choosing an item, and setting or clearing the selection by key, by value or by index. The tests
 * read the selection back as an index, a key and a value. They expect an unknown key to change
 * nothing, a replaced map to lose the old selection and a null map to give an empty list.
 */
package dev.android.chanchunhim.input

import android.widget.ListView
import dev.android.chanchunhim.input.views.spinner.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpinnerTest {

    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val spinner = activity.findViewById<Spinner>(R.id.spinner)

    /** Clicks the field and returns the list of the popup that it shows. */
    private fun openedList(): ListView {
        spinner.field().performClick()
        idle()
        // The popup is read from the application's shadow as its latest PopupWindow, and its
        // content view is the list of entries.
        return shadowOf(activity.application).latestPopupWindow.contentView as ListView
    }

    @Test
    fun choosingAnItemSetsTheSelectionAndCallsTheCallback() {
        var chosen: Int? = null
        // The callback gets the chosen index and returns true here.
        spinner.onItemSelectedCallback = { chosen = it; true }

        val list = openedList()
        assertEquals(listOf("Hong Kong", "Kowloon", "New Territories"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Clicking position 1 picks the second entry, so index 1 maps to key 2.
        list.performItemClick(list.getChildAt(1), 1, 1)
        idle()

        assertEquals("Kowloon", spinner.value)
        assertEquals(1, spinner.selectedIndex)
        assertEquals(2, spinner.getSelectedKey())
        assertEquals("Kowloon", spinner.getSelectedValue())
        assertEquals(1, chosen)
        assertFalse(shadowOf(activity.application).latestPopupWindow.isShowing)
    }

    @Test
    fun setSelectionByKeyValueOrIndexAndClearSelection() {
        spinner.setSelection(key = 3)
        assertEquals("New Territories", spinner.value)
        spinner.setSelection(value = "Hong Kong")
        assertEquals(1, spinner.getSelectedKey())
        spinner.setSelection(1)
        assertEquals("Kowloon", spinner.value)

        // An unknown key leaves the previous selection unchanged.
        spinner.setSelection(key = 9)
        assertEquals("Kowloon", spinner.value)
        assertEquals(1, spinner.selectedIndex)

        spinner.clearSelection()
        assertEquals("", spinner.value)
        assertNull(spinner.getSelectedKey())

        spinner.setSelection(key = 3)
        spinner.setKeyValueMap(mapOf(1 to "Hong Kong"))
        // After the map is replaced by one without key 3, no value is selected.
        assertNull(spinner.getSelectedValue())
    }

    @Test
    fun nullMapGivesAnEmptyListAndNoSelection() {
        spinner.setKeyValueMap(null)

        assertEquals(0, openedList().adapter.count)
        spinner.setSelection(key = 1)
        // With no entries, selectedIndex is -1, the key is null and the value is empty.
        assertEquals(-1, spinner.selectedIndex)
        assertNull(spinner.getSelectedKey())
        assertEquals("", spinner.value)
    }
}
