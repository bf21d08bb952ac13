/*
 * Declares a class whose companion object has no members.
 */
package dev.android.chanchunhim.input.utils

class DateUtil {

    companion object {

    }

}
