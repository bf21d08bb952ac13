/*
 * Provides the activity whose layout holds the Input, DatePicker and Spinner that every
 * Robolectric test here fetches by id, and sets up each view after the layout is set. The
 * Spinner's three entries with keys 1 to 3 are what SpinnerTest's expected keys, values and
 * indexes depend on.
 */
package dev.android.chanchunhim.input

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import dev.android.chanchunhim.input.views.base.Input
import dev.android.chanchunhim.input.views.datepicker.DatePicker
import dev.android.chanchunhim.input.views.spinner.Spinner

/** The README's example: an Input, a DatePicker and a Spinner in an AppCompat Activity. */
class ExampleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate because AppCompatActivity needs an AppCompat
        // theme when its content is created.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_example)

        findViewById<Input>(R.id.input_name).setInputType(Input.EInputType.Name)
        findViewById<DatePicker>(R.id.date_picker).setDatePickerType(DatePicker.Type.DayMonthYear)
        findViewById<Spinner>(R.id.spinner).setKeyValueMap(mapOf(1 to "Hong Kong", 2 to "Kowloon", 3 to "New Territories"))
    }
}
