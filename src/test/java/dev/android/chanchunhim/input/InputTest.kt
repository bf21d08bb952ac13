/*
 * Exercises the Input view under Robolectric: how typed or assigned text is filtered, formatted
 * and read back for each input type, and how layout attributes reach the label, field and icon. It
 * also covers how label floating, the second hint, error text, focus, enabling and the validation
 * icon react. Most tests use the example activity's Input, which has the Name type. Others build
 * fresh Inputs, with typed for a type and a value or inputFrom for an attribute set. The top-level
 * helpers field and idle are also used by the date picker and spinner tests in this package.
 */
package dev.android.chanchunhim.input

import android.graphics.Color
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import dev.android.chanchunhim.input.formatter.CurrencyFormatter
import dev.android.chanchunhim.input.views.base.Input
import dev.android.chanchunhim.input.views.base.Input.EInputType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Currency
import java.util.Locale

/** Input gives its EditText a generated id, so it is found as cl_input's last child. */
internal fun Input.field(): EditText =
    findViewById<ViewGroup>(R.id.cl_input).let { it.getChildAt(it.childCount - 1) as EditText }

/**
 * Runs the tasks waiting on the main looper now, so work that views and dialogs post runs before
 * the assertions that follow.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class InputTest {

    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val input = activity.findViewById<Input>(R.id.input_name)

    /** An Input inflated from these layout attributes, placed in the example's layout. */
    private fun inputFrom(vararg attributes: Pair<Int, String>): Input {
        val set = Robolectric.buildAttributeSet().apply { attributes.forEach { (id, v) -> addAttribute(id, v) } }.build()
        // The new Input is given a parent inside the activity's layout, as an inflated view would
        // have.
        return Input(activity, set).also { (input.parent as ViewGroup).addView(it) }
    }

    // Assigning value passes through the type's filters, so the value read back shows what each
    // type keeps.
    private fun typed(type: EInputType, text: String) = Input(activity).apply { setInputType(type); value = text }

    /** Types one key at a time, as a keyboard does. */
    private fun EditText.type(text: String) = text.forEach { append(it.toString()) }

    // Builds the string through get(index) so that a transformed sequence is read character by
    // character, not through its own toString.
    private fun CharSequence.charByChar() = String(CharArray(length) { this[it] })

    private fun Input.label() = findViewById<TextView>(R.id.tv_label)

    private fun Input.isLabelFloated() =
        (label().layoutParams as ConstraintLayout.LayoutParams).bottomToTop == field().id

    @Test
    fun typedTextIsReadBackAsTheValue() {
        input.value = "Chan Tai Man"

        // The Name type upper-cases text, so the value read back differs from the one assigned.
        assertEquals("CHAN TAI MAN", input.value)
    }

    @Test
    fun layoutAttributesReachTheViews() {
        val amount = inputFrom(R.attr.label to "Amount", R.attr.value to "100",
            R.attr.leftIcon to "@drawable/ic_check_black_24dp",
            R.attr.labelTextSize to "10px", R.attr.valueTextSize to "20px", R.attr.labelTextColor to "#ff0000ff",
            R.attr.valueTextColor to "#ff00ff00", R.attr.hintTextColor to "#ffff0000")
        // Runs delayed work for one second, so the label reaches its final floated state before
        // sizes and colours are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals("Amount", amount.label().text.toString())
        assertEquals("100", amount.value)
        val icon = amount.findViewById<ImageView>(R.id.iv_icon)
        assertEquals(View.VISIBLE, icon.visibility)
        // createdFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.ic_check_black_24dp, shadowOf(icon.drawable).createdFromResId)
        // A floated label ends at the label size; the field keeps the value size.
        assertEquals(10f, amount.label().textSize)
        assertEquals(20f, amount.field().textSize)
        assertEquals(Color.BLUE, amount.label().currentTextColor)
        assertEquals(Color.GREEN, amount.field().currentTextColor)
        assertEquals(Color.RED, amount.field().currentHintTextColor)
        // The example's Input sets no leftIcon, so its icon stays hidden.
        assertEquals(View.GONE, input.findViewById<ImageView>(R.id.iv_icon).visibility)
    }

    @Test
    fun labelFloatsWithTextAndSecondHintShowsWhileEmpty() {
        val secondHint = input.findViewById<TextView>(R.id.tv_second_hint)
        assertFalse(input.isLabelFloated())
        // While the Input is empty and the label is not floated, the field shows no hint.
        assertEquals("", input.field().hint.toString())
        assertEquals(View.VISIBLE, secondHint.visibility)
        assertEquals("English letters only", secondHint.text.toString())

        input.field().type("A")
        assertTrue(input.isLabelFloated())
        // Once the label floats, the field shows its hint.
        assertEquals("As on your ID card", input.field().hint.toString())
        assertEquals(View.GONE, secondHint.visibility)

        input.value = ""
        assertFalse(input.isLabelFloated())
        assertEquals(View.VISIBLE, secondHint.visibility)

        // Focus alone does not float the label unless floatOnFocus is set.
        input.focus()
        assertFalse(input.isLabelFloated())
        val onFocus = inputFrom(R.attr.label to "Email", R.attr.floatOnFocus to "true")
        onFocus.focus()
        assertTrue(onFocus.isLabelFloated())
        onFocus.clearFocus()
        assertFalse(onFocus.isLabelFloated())
    }

    @Test
    fun valueDropsSpecialCharactersOrKeepsDigitsByType() {
        // HKID keeps letters and digits upper-cased and drops the brackets, while Phone and
        // CreditCard keep only digits.
        assertEquals("A1234567", typed(EInputType.HKID, "a123456(7)").value)
        assertEquals("91234567", typed(EInputType.Phone, "9123 4567").value)
        assertEquals("4111111111111111", typed(EInputType.CreditCard, "4111-1111-1111-1111").value)
    }

    @Test
    fun textTypesKeepTheTextClass() {
        for (type in listOf(EInputType.Email, EInputType.Password, EInputType.Name, EInputType.HKID))
            // Masking with TYPE_MASK_CLASS compares only the class bits and ignores the variation
            // flags, such as password or email, that each type adds.
            assertEquals(type.name, InputType.TYPE_CLASS_TEXT, typed(type, "").field().inputType and InputType.TYPE_MASK_CLASS)
    }

    @Test
    fun nameTakesLettersAndSpacesUpperCasedUpTo25() {
        // Typed one key at a time, the digit and the full stop are rejected while letters and
        // spaces pass.
        input.field().type("Chan 1Tai.")
        assertEquals("CHAN TAI", input.value)

        input.value = "Ab1"
        // An assigned value that holds a disallowed character is dropped whole, not filtered as
        // typed keys are.
        assertEquals("", input.value)

        input.value = "A".repeat(30)
        // Thirty letters are cut to the 25-character limit.
        assertEquals(25, input.length())
    }

    @Test
    fun maxLengthsByTypeAndSetMaxLength() {
        mapOf(EInputType.Phone to 9, EInputType.Password to 8, EInputType.CreditCard to 19, EInputType.CVV to 3)
            .forEach { (type, max) -> assertEquals(type.name, max, typed(type, "1".repeat(30)).length()) }
        // setMaxLength caps an Input with no type set at the given length.
        assertEquals(5, Input(activity).apply { setMaxLength(5); value = "1".repeat(30) }.length())
    }

    @Test
    fun passwordShowsFullWidthAsterisksAndKeepsTheValue() {
        val password = typed(EInputType.Password, "secret")
        val shown = password.field().transformationMethod.getTransformation(password.field().text, password.field())

        assertEquals("secret", password.value)
        // Checks the whole transformed text and also a sub-range, so subSequence must return
        // asterisks too.
        assertEquals("\uff0a".repeat(6), shown.charByChar())
        assertEquals("\uff0a".repeat(2), shown.subSequence(1, 3).charByChar())
    }

    @Test
    fun currencyShowsTheSymbolAndGroupedDigits() {
        val amount = Input(activity).apply { setInputType(EInputType.Currency) }

        amount.field().type("1234567")
        // The symbol comes from the default locale's currency, so the expected text follows the
        // machine's locale, and digits are grouped in threes.
        assertEquals(Currency.getInstance(Locale.getDefault()).symbol + "1,234,567", amount.value)

        amount.value = "000"
        // Text of only zeros or only letters gives no amount, and the field is emptied instead of
        // showing a symbol alone.
        assertEquals("", amount.value)
        amount.value = "abc"
        assertEquals("", amount.value)
    }

    @Test
    fun currencyFormatterOptions() {
        val plain = EditText(activity)
        val formatter = CurrencyFormatter(plain)
        // CurrencyFormatter works on any EditText once it is added as a text watcher, rewriting
        // the text when it changes.
        plain.addTextChangedListener(formatter)

        plain.setText("12a")
        // The non-digit is dropped and the symbol is put in front.
        assertEquals(Currency.getInstance(Locale.getDefault()).symbol + "12", plain.text.toString())
        formatter.setShowSymbol(false)
        plain.setText("1234")
        assertEquals("1,234", plain.text.toString())
        formatter.setAllowNonNumeric(true)
        plain.setText("n/a")
        assertEquals("n/a", plain.text.toString())
        // The setters return the formatter so they chain, and with non-numeric text disallowed and
        // default zero on, text with no digits becomes 0.
        formatter.setAllowNonNumeric(false).setDefaultZero(true)
        plain.setText("n/a")
        assertEquals("0", plain.text.toString())
    }

    @Test
    fun errorTextShowsHidesAndEditingClearsIt() {
        val error = input.findViewById<TextView>(R.id.tv_error)

        input.setErrorText("Required")
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("Required", error.text.toString())
        input.setErrorText(null)
        // Passing null hides the error view.
        assertEquals(View.GONE, error.visibility)

        input.setErrorText("Required")
        input.field().type("A")
        // Any edit to the field hides an error that is shown.
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun focusClearFocusAndDoneOrSearchDropFocusAndCallTheListener() {
        var focused: Input? = null
        input.onFocusListener = { focused = it }

        input.focus()
        assertTrue(input.hasFocus())
        // The listener receives the Input itself, not its inner EditText.
        assertSame(input, focused)
        input.clearFocus()
        assertFalse(input.hasFocus())

        for (action in listOf(EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEARCH)) {
            input.focus()
            // Both the Done and the Search editor actions clear focus from the Input.
            input.field().onEditorAction(action)
            assertFalse(input.hasFocus())
        }
    }

    @Test
    fun setEnabledReachesTheLabelAndTheField() {
        input.isEnabled = false

        assertFalse(input.label().isEnabled)
        assertFalse(input.field().isEnabled)
    }

    @Test
    fun validationCallbackShowsCheckOrCrossAndNoCallbackHidesIt() {
        val validator = input.findViewById<ImageView>(R.id.iv_validator)
        input.value = "AB"
        // With no validation callback the validator icon stays hidden, whatever the text.
        assertEquals(View.GONE, validator.visibility)

        // The callback decides validity: fewer than three characters shows the cross, three or
        // more shows the check.
        input.onValidationCallback = { _, text -> text.length >= 3 }
        input.value = "AB"
        assertEquals(View.VISIBLE, validator.visibility)
        assertEquals(R.drawable.ic_close_black_24dp, shadowOf(validator.drawable).createdFromResId)
        input.value = "ABC"
        assertEquals(R.drawable.ic_check_black_24dp, shadowOf(validator.drawable).createdFromResId)
    }
}
