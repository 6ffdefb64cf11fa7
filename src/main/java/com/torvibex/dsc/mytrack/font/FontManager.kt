/*
 * Applies four typefaces loaded from assets to menus and views. Each text view keeps its current
 * style and gets the matching face. applyFontRecursive walks a view group depth-first. It makes
 * dialog titles and AppCompat buttons bold and sets TextInputLayouts to regular. For a
 * NavigationView it also styles the menu item titles and recurses into the first header.
 */
package com.torvibex.dsc.mytrack.font

import android.content.res.AssetManager
import android.graphics.Typeface
import android.support.design.widget.NavigationView
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.DialogTitle
import android.text.Spannable
import android.text.SpannableString
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView

/**
 * Applies the custom font Frutiger Neue LT W06 to views.
 */
class FontManager(assets: AssetManager) {

    /**
     * The four faces are loaded once, when the manager is built, and are reused for every view it
     * styles.
     */
    private val boldTypeface = Typeface.createFromAsset(assets, boldFontFile)
    private val boldItalicTypeface = Typeface.createFromAsset(assets, boldItalicFontFile)
    private val italicTypeface = Typeface.createFromAsset(assets, italicFontFile)
    private val regularTypeface = Typeface.createFromAsset(assets, regularFontFile)

    /**
     * Applies regular company font to menu item
     *
     * @param menuItem menu item
     */
    fun applyMenuItemFont(menuItem: MenuItem) {
        val string = SpannableString(menuItem.title)
        // The span covers the whole title. Its family name is empty because the typeface given
        // sets the font.
        string.setSpan(CustomTypefaceSpan("", regularTypeface), 0, string.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        menuItem.title = string
    }

    /**
     * Apply company font to single view.
     *
     * @param child text view
     */
    fun applyFont(child: TextView) {

        // A view whose typeface is null is left unchanged. The recursive walk, by contrast, gives
        // such views regular.
        if (child.typeface != null) {
            if (child.typeface?.style == Typeface.BOLD_ITALIC) {
                child.typeface = boldItalicTypeface
            } else if (child.typeface?.style == Typeface.BOLD) {
                child.typeface = boldTypeface
            } else if (child.typeface?.style == Typeface.ITALIC) {
                child.typeface = italicTypeface
            } else {
                // NORMAL style, and any style not matched above, falls back to regular.
                child.typeface = regularTypeface
            }
        }

    }

    /**
     * Apply company font recursively to all texts inside view
     *
     * @param viewTree view tree
     */
    fun applyFontRecursive(viewTree: ViewGroup) {
        // An empty group runs no iterations. Only the menu and header steps below can still apply.
        for (i in 0..viewTree.childCount - 1) {
            val child = viewTree.getChildAt(i)
            // The layout's own label face is set here. It still goes on to be recursed as a
            // ViewGroup below.
            if (child is TextInputLayout) {
                child.typeface = regularTypeface
            }
            if (child is ViewGroup) {
                applyFontRecursive(child)
            } else if (child is TextView) {
                // These two classes always get bold, whatever style they already had.
                if (child is DialogTitle || child is AppCompatButton) {
                    child.typeface = boldTypeface
                } else {

                    if (child.typeface != null && child.typeface?.style == Typeface.BOLD_ITALIC) {
                        child.typeface = boldItalicTypeface
                    } else if (child.typeface != null && child.typeface?.style == Typeface.BOLD) {
                        child.typeface = boldTypeface
                    } else if (child.typeface != null && child.typeface?.style == Typeface.ITALIC) {
                        child.typeface = italicTypeface
                    } else {
                        // A null typeface falls through to here and gets regular.
                        child.typeface = regularTypeface
                    }
                }
            }
        }

        // Menu items are not child views, so the loop above misses them and they are styled here
        // through spans.
        if (viewTree is NavigationView) {
            val menu = viewTree.menu
            (0..menu.size() - 1).map { menu.getItem(it) }.forEach { applyMenuItemFont(it) }

            if (viewTree.headerCount > 0) {
                // Only header 0 is styled, and only when at least one header exists.
                applyFontRecursive(viewTree.getHeaderView(0) as ViewGroup)
            }
        }

    }

    companion object {

        private var boldFontFile = "FrutigerNeueLTW06Bold.ttf"
        private var boldItalicFontFile = "FrutigerNeueLTW06BoldIt.ttf"
        private var italicFontFile = "FrutigerNeueLTW06Italic.ttf"
        private var regularFontFile = "FrutigerNeueLTW06Regular.ttf"
    }

}
