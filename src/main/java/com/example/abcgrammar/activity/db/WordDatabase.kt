/*
 * Room database over cache_word, collocation_cache and collocation_stat, kept in "word.db" and
 * opened once per process through getInstance.
 */
package com.example.abcgrammar.activity.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CacheWord::class, CollocationCache::class, CollocationStat::class], version = 1, exportSchema = false)
abstract class WordDatabase : RoomDatabase() {
    abstract fun cacheWordDao(): CacheWordDao
    abstract fun collocationCacheDao(): CollocationCacheDao
    abstract val collocationDao: CollocationDao

    companion object {
        @Volatile
        private var instance: WordDatabase? = null

        /**
         * The second null check inside synchronized keeps two threads from building two databases;
         * the returned value is never null.
         */
        fun getInstance(context: Context): WordDatabase? = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, WordDatabase::class.java, "word.db")
                .build().also { instance = it }
        }
    }
}
