/*
 * Displays one image file and lets the user delete it. newInstance stores the file path in the
 * arguments, and onViewCreated reads it back and loads the file into the ImageView through Glide.
 * The delete button goes through a two-step handler. The handler first asks for confirmation, then
 * deletes the file and asks a hosting GalleryActivity to reload its images.
 */
package com.torvibex.dsc.mytrack.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.activities.GalleryActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytruck.R
import java.io.File

class PictureFragment: Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflate(R.layout.fragment_picture)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val path = arguments?.getString("path")
        val image = File(path)
        // скрываем кнопку удаления после сохранения фото
        if (image.name.endsWith("_saved")) {
            // Only the bare file name is checked. "photo_saved" hides the button, while
            // "photo_saved.jpg" keeps it visible. The click listener below is attached either way.
            view.findViewById<Button>(ViewIds.mDelImage).visibility = View.GONE
        }
        // вешаем диалог удаления
        view.findViewById<Button>(ViewIds.mDelImage).setOnClickListener { handleDeleteRequest(false, image) }
        // заполняем ImageView данными
        val request = Glide.with(this.context)
            .load(image)              // передаем туда наш путь к картинке
        // Memory and disk caching are both switched off on the same request object before into()
        // starts the load.
        request.skipMemoryCache(true)            // отключаем кеширование
        request.diskCacheStrategy(DiskCacheStrategy.NONE)        // отключаем кеширование
        request.into(view.findViewById<ImageView>(ViewIds.mPicture)) // передаем туда наш разметочный элемент
    }

    companion object Factory {
        /**
         * The path is stored under "path", the key onViewCreated reads. Because it sits in the
         * arguments Bundle, it comes back with the fragment when the framework recreates it.
         */
        fun newInstance(path: String): PictureFragment {
            val f = PictureFragment()
            val args = Bundle()
            args.putString("path", path)
            f.arguments = args
            return f
        }

    }

    /**
     * The button calls this with ok = false, which only builds and shows the confirmation dialog.
     * The positive button calls it again with ok = true, which performs the deletion. Cancel does
     * nothing.
     */
    private fun handleDeleteRequest(ok:Boolean, image: File) {
        if (!ok) {
            // строим диалог
            val builder =  AlertDialog.Builder(requireContext())
            builder.setTitle(getString(R.string.are_you_sure))
            builder.setPositiveButton(getString(R.string.ok), DialogInterface.OnClickListener { _, _ ->
                handleDeleteRequest(true, image)
            })
            builder.setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { _, _ -> })
            builder.create().apply {

                show()

                // Fonts are applied after show(), because the dialog's content views are only set
                // up once it is shown.
                applyFontsToView(requireContext(), this.findViewById<View>(android.R.id.content) as ViewGroup)
            }

        } else {
            // удаляем с карты
            image.delete()
            // Only a GalleryActivity host is told to reload its images. Under any other activity,
            // nothing on screen changes after the file is deleted.
            val act = this.activity
            // запускаем на ней метод из класса Gallery Activity
            if (act is GalleryActivity) act.loadImages()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // подключаем шрифты
        applyFontsToView(requireContext(), view as ViewGroup)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
