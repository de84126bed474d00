// Stand-in for the commons library's Int extension, which no registry here serves:
// seconds as "mm:ss", or "h:mm:ss" from an hour up.
package com.simplemobiletools.commons.extensions

fun Int.getFormattedDuration(): String {
    val m = this / 60 % 60
    val s = this % 60
    return if (this >= 3600) "%d:%02d:%02d".format(this / 3600, m, s) else "%02d:%02d".format(m, s)
}
