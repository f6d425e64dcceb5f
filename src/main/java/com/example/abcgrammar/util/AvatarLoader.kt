/*
 * Loads avatar images from the server into ImageViews. An image is downloaded off the main thread,
 * scaled so its shorter side is sizePx and kept in a memory cache keyed by its URL. Each view's tag
 * holds the URL it wants now, so a late download never lands on a view that has moved on (a
 * recycled list row, a changed avatar); loading null into a view cancels its pending download.
 */
package com.example.abcgrammar.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.activity.network.RetrofitClient
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object AvatarLoader {
    /** Decoded avatars by URL, limited to an eighth of the heap (counted in KB). */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    private val client = OkHttpClient()
    /** Used by the loads that have no fragment to tie them to (list rows). */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** The pending download of each view, cancelled when the view asks for something else. */
    private val jobs = WeakHashMap<ImageView, Job>()

    /** Shows the cached image of url in imageView and returns true; returns false when none is cached. */
    fun loadCached(context: Context, imageView: ImageView, url: String, sizePx: Int): Boolean {
        val bitmap = cache.get(url) ?: return false
        jobs.remove(imageView)?.cancel()
        imageView.tag = url
        imageView.setImageBitmap(bitmap)
        return true
    }

    /** Loads url into imageView; the download is cancelled with the fragment's view. */
    fun load(fragment: Fragment, imageView: ImageView, url: String, sizePx: Int) {
        start(fragment.viewLifecycleOwner.lifecycleScope, imageView, url, sizePx)
    }

    /** Loads url into imageView; a null url cancels the view's pending download instead. */
    fun load(imageView: ImageView, url: String?, sizePx: Int) {
        if (url == null) {
            jobs.remove(imageView)?.cancel()
            imageView.tag = null
            return
        }
        start(scope, imageView, url, sizePx)
    }

    private fun start(scope: CoroutineScope, imageView: ImageView, url: String, sizePx: Int) {
        jobs.remove(imageView)?.cancel()
        imageView.tag = url
        cache.get(url)?.let {
            imageView.setImageBitmap(it)
            return
        }
        jobs[imageView] = scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try { download(url, sizePx) } catch (e: Exception) { null }
            }
            if (bitmap != null) {
                cache.put(url, bitmap)
                if (imageView.tag == url) imageView.setImageBitmap(bitmap)
            }
            jobs.remove(imageView)
        }
    }

    /**
     * Fetches the image at the server-relative or absolute url and decodes it, first subsampled by
     * powers of two while the shorter side stays at least sizePx, then scaled exactly. Null
     * when the server answers with an error or the bytes are no image.
     */
    private fun download(url: String, sizePx: Int): Bitmap? {
        val absolute = RetrofitClient.resolveUrl(url) ?: return null
        val bytes = client.newCall(Request.Builder().url(absolute).build()).execute().use { resp ->
            if (!resp.isSuccessful) return null
            resp.body?.bytes() ?: return null
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val shorter = minOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        while (sizePx > 0 && shorter / (sample * 2) >= sizePx) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val side = minOf(decoded.width, decoded.height)
        if (sizePx <= 0 || side <= 0 || side == sizePx) return decoded
        val scale = sizePx.toFloat() / side
        return Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
    }
}
