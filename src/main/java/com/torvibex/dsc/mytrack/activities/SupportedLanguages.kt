/*
 * Holds a fixed list of eight two-letter language codes, returned by getLanguageCodes.
 */
package com.torvibex.dsc.mytrack.activities

object SupportedLanguages {
    private val LANGUAGE_CODES = arrayOf("cs", "en", "de", "hu", "pl", "bg", "ro", "ru")

    @JvmStatic
    fun getLanguageCodes(): Array<String> {
        return LANGUAGE_CODES
    }
}
