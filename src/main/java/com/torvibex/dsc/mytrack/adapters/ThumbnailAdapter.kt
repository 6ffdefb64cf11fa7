/*
 * Shows attachment items as thumbnails, with each holder decoding its image file off the main
 * thread into a 128-pixel square bitmap. The adapter keeps its own copy of the items and passes
 * its path to every holder it creates. Binding resets the holder and then clicks its text view to
 * start a load. A null result schedules another click a second later, and tapping the thumbnail
 * opens the gallery at that position.
 */
package com.torvibex.dsc.mytrack.adapters

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.activities.GalleryActivity
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.AttachmentItem
import com.torvibex.dsc.mytruck.R
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ThumbnailAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  /**
   * Must be set through setPath before the RecyclerView asks for a holder; reading it earlier
   * throws.
   */
  lateinit var mPath : String
  private val items = ArrayList<AttachmentItem>()

  override fun getItemCount() = items.size

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val thumbHolder = holder as ThumbnailHolder
    thumbHolder.itemPosition = position
    thumbHolder.bind(items[position])
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
    ThumbnailHolder(parent, mPath)

  /**
   * A null list clears the items, the same as an empty one.
   */
  fun setItems(data: List<AttachmentItem>?) {
    if (data != null) {
      items.clear()
      items.addAll(data)
      notifyDataSetChanged()
    } else {
      items.clear()
      notifyDataSetChanged()
    }
  }

  fun setPath(path: String) {
    mPath = path
  }

  class ThumbnailHolder(view: ViewGroup, val path: String):
    RecyclerView.ViewHolder(view.inflate(R.layout.thumb_layout)) {

    var itemPosition: Int = 0
    var itemPath: String? = null
      private set
    var loading = false
    // The load of the item bound last; a rebind drops it, so its bitmap cannot reach the new item.
    var load: Subscription? = null
    /**
     * Side length in pixels of the square that the decoded image is cropped to.
     */
    val thumbSize = 128
    val handler = Handler()

    /**
     * Returns the result of performClick on the text view, which is true here because its listener
     * is set just before.
     */
    fun bind(item: AttachmentItem): Boolean {
      val thumbText = itemView.findViewById<TextView>(ViewIds.mThumbText)
      fun showBitmap(bm: Bitmap) {
        val image = itemView.findViewById<ImageView>(ViewIds.mThumb)
        image.setImageBitmap(bm)
        image.visibility = View.VISIBLE
        itemView.findViewById<TextView>(ViewIds.mThumbText).visibility = View.GONE
        if (item.type == AttachmentItem.SIGN)
          image.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.black))
      }

      // Cancels pending retries and starts loading again through the text click handler
      fun retryLoad() {
        handler.removeCallbacksAndMessages(null)
        thumbText.performClick()
      }

      // Deferred so the file is read at subscription time on the worker thread, using itemPath as
      // it is at that moment; any exception becomes a null bitmap rather than an error.
      fun loadSource(): Observable<Bitmap> = Observable.defer<Bitmap> {
        val imagePath = itemPath
        try {
          val opt = BitmapFactory.Options()
          // This first pass reads only the size. A width or height of -1 means the file could not
          // be decoded, so the full decode is skipped.
          opt.inJustDecodeBounds = true
          BitmapFactory.decodeFile(imagePath, opt)
          val res: Bitmap?

          if (opt.outWidth != -1 && opt.outHeight != -1) {
            val bm = BitmapFactory.decodeFile(imagePath)
            res = bm?.let { ThumbnailUtils.extractThumbnail(it, thumbSize, thumbSize) }
            writeLog("Image loading", "Image Loaded for $imagePath")
          } else {
            res = null
            writeLog("Image loading", "Invalid Image for $imagePath")
          }
          Observable.just(res)
        }catch(e: Throwable) {
          writeLog("Image loading error", e.message)
          Observable.just(null)
        }
      }

      val observer = object: Observer<Bitmap> {
        override fun onNext(bitmap: Bitmap?) {
          writeLog("Image loading", "onNext called")
          // A null bitmap schedules a retry one second later. onCompleted clears loading right
          // after, so the retried click gets past the guard.
          if (bitmap != null)
            showBitmap(bitmap)
          else
            handler.postDelayed({retryLoad()}, 1000)
        }
        override fun onError(e: Throwable) {
          writeLog("Error", "Error when reading image")
        }
        override fun onCompleted() {
          writeLog("Image loading", "onCompleted called")
          loading = false
        }
      }

      if (item.status == 0) {
        itemView.findViewById<ImageView>(ViewIds.mThumb).visibility = View.VISIBLE
        thumbText.visibility = View.GONE
      } else {
        thumbText.setText(R.string.thumb_busy)
        thumbText.visibility = View.VISIBLE
        itemView.findViewById<ImageView>(ViewIds.mThumb).visibility = View.GONE
      }
      itemPath = item.path
      // The old load is dropped before loading is cleared, so the click below starts a fresh load
      // for this item.
      load?.unsubscribe()
      loading = false
      itemView.findViewById<ImageView>(ViewIds.mThumb).setOnClickListener {
        val intent = Intent(itemView.context, GalleryActivity::class.java)
        // The gallery gets the adapter's path and this row's position, not the item's own path.
        intent.putExtra("path", path)
        intent.putExtra("pos", itemPosition)
        itemView.context.startActivity(intent)
      }
      thumbText.setOnClickListener {
        // A click that arrives while a load is running starts no second load.
        if (itemPath != null && !loading) {
          loading = true
          load = loadSource().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(observer)
        }
      }
      return thumbText.performClick()
    }
  }
}
