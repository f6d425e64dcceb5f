/*
 * Plays voice comments one clip at a time through a single MediaPlayer. Starting a clip releases
 * the one before it; the clip is prepared asynchronously and starts once prepared. Registered
 * refresh callbacks are told whenever playback starts or stops, so lists can mark the playing clip
 * by comparing their urls with currentUrl().
 */
package com.example.abcgrammar.util

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

object VoicePlayer {
    private var player: MediaPlayer? = null
    /** The url of the clip being prepared or played; null when nothing plays. */
    private var playingUrl: String? = null
    private val refreshers = mutableListOf<() -> Unit>()
    private var onError: ((String) -> Unit)? = null

    fun currentUrl(): String? = playingUrl

    fun registerRefresh(refresh: () -> Unit) {
        refreshers.add(refresh)
    }

    fun unregisterRefresh(refresh: () -> Unit) {
        refreshers.remove(refresh)
    }

    /** Receives a short description of why a clip could not be played. */
    fun setOnError(listener: (String) -> Unit) {
        onError = listener
    }

    /**
     * Stops whatever plays and starts url. The clip counts as playing from this call on, so the
     * tapped bar is marked at once; completion or an error stops it again.
     */
    fun play(context: Context, url: String) {
        stop()
        val mp = MediaPlayer()
        player = mp
        playingUrl = url
        mp.setOnPreparedListener { it.start() }
        mp.setOnCompletionListener { stop() }
        mp.setOnErrorListener { _, what, extra ->
            stop()
            onError?.invoke("错误码 $what/$extra")
            true
        }
        try {
            mp.setDataSource(context.applicationContext, Uri.parse(url))
            mp.prepareAsync()
        } catch (e: Exception) {
            stop()
            onError?.invoke(e.message ?: "无法打开语音")
            return
        }
        notifyRefresh()
    }

    /** Releases the player, if any, and tells the refresh callbacks that playback ended. */
    fun stop() {
        val mp = player ?: return
        player = null
        playingUrl = null
        mp.release()
        notifyRefresh()
    }

    private fun notifyRefresh() {
        refreshers.toList().forEach { it() }
    }
}
