/*
 * Provides string helpers that return null for null input.
 */
package dev.android.chanchunhim.input.utils

class StringUtil {

    companion object {

        fun cleanToNumeric(text: String?) = text?.replace("\\D+".toRegex(), "")

        fun removeSpecialChars(text: String?) = text?.replace("[\\(\\)\\+\\-:,. /]".toRegex(), "")

        /**
         * Null gives false, and so does an empty string, because one or more digits are required.
         */
        fun isNumeric(text: String?) = text?.matches("[0-9]+".toRegex()) ?: false
        
    }

}
