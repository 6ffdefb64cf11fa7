/*
 * Gives a context whose resources use a chosen language, for attachBaseContext callers. wrap just
 * forwards to applyLocale, which picks one of two routes, and both routes also set the
 * process-wide default Locale.
 */
package com.torvibex.dsc.mytrack

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import java.util.Locale

object LocaleHelper {


    fun wrap(context: Context, lang: String): Context {

        return applyLocale(context, lang)

    }


    fun applyLocale(context: Context,language:String): Context {

        return when {
            // The route that builds a new context runs only on API 24 and up when the manufacturer
            // string equals "samsung" exactly, with case counting; every other device takes the
            // legacy route.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.MANUFACTURER.equals("samsung") -> applyLocaleApi24(context, language)
            else -> applyLocaleLegacy(context, language)
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun applyLocaleApi24(context: Context,language:String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = context.resources.configuration
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }



    private fun applyLocaleLegacy(context: Context,language:String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = context.resources
        val config = resources.configuration
        config.locale = locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLayoutDirection(locale)
        }
        // This route changes the context's own resources in place, so it returns the same context,
        // not a new one.
        resources.updateConfiguration(config, resources.displayMetrics)
        return context
    }




}
