package dev.android.chanchunhim.input

import dev.android.chanchunhim.input.views.base.Input
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InputTest {

    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val input = activity.findViewById<Input>(R.id.input_name)

    @Test
    fun typedTextIsReadBackAsTheValue() {
        input.value = "Chan Tai Man"

        assertEquals("CHAN TAI MAN", input.value)
    }
}
