/*
 * Masks text by wrapping it in a sequence that keeps the source length but returns one fixed
 * character at every index; a null source becomes an empty string.
 */
package dev.android.chanchunhim.input.formatter

import android.text.method.PasswordTransformationMethod
import android.view.View

class AsteriskPasswordTransformationMethod : PasswordTransformationMethod() {
    override fun getTransformation(source: CharSequence?, view: View?): CharSequence {
        return source?.let { PasswordCharSequence(it) } ?: ""
    }

    private inner class PasswordCharSequence(private val mSource: CharSequence) : CharSequence {

        override val length: Int get() = mSource.length

        override fun get(index: Int) = '\uff0a'

        /**
         * Sub-sequences are wrapped again, so slices taken by the view stay masked.
         */
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
            return PasswordCharSequence(mSource.subSequence(startIndex, endIndex))
        }
    }
}
