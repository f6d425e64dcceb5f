/*
 * Room data access for WordDatabase's three tables: CacheWordDao stores and reads cached words by
 * id, CollocationCacheDao fills the per-book collocation cache and picks the next item to study,
 * and CollocationDao keeps each key's memory stat. recordAttempt handles one quiz answer: it saves
 * the stat first and then updates the matching cache row, both inside one transaction.
 */
package com.example.abcgrammar.activity.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface CacheWordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(word: CacheWord)

    @Update
    fun update(word: CacheWord)

    @Query("SELECT * FROM cache_word WHERE id = :id")
    fun getById(id: Int): CacheWord?
}

@Dao
interface CollocationCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(list: List<CollocationCache>)

    @Query("SELECT COUNT(*) FROM collocation_cache WHERE bookId = :bookId")
    fun countByBook(bookId: Int): Int

    /**
     * Only reviews whose dueAt has passed come out, earliest due first; when none are due the
     * result is null.
     */
    @Query("SELECT * FROM collocation_cache WHERE learned = 0 AND isReview = 1 AND dueAt <= :now ORDER BY dueAt LIMIT 1")
    fun getNextReviewNotLearned(now: Long): CollocationCache?

    @Query("SELECT * FROM collocation_cache WHERE learned = 0 AND isReview = 0 ORDER BY id LIMIT 1")
    fun getNextNewNotLearned(): CollocationCache?

    @Query("SELECT * FROM collocation_cache WHERE `key` = :key")
    fun getByKey(key: String): CollocationCache?

    /** The collocations the user has answered at least once. */
    @Query("SELECT * FROM collocation_cache WHERE `key` IN (SELECT `key` FROM collocation_stat) ORDER BY id")
    fun getPracticed(): List<CollocationCache>
}

@Dao
abstract class CollocationDao {
    @Query("SELECT * FROM collocation_stat WHERE `key` = :key")
    abstract fun getStat(key: String): CollocationStat?

    @Query("SELECT * FROM collocation_stat")
    abstract fun getAllStats(): List<CollocationStat>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun saveStats(stats: List<CollocationStat>)

    /**
     * A right answer also clears isReview, so a collocation that was due for review leaves the
     * review queue.
     */
    @Query("UPDATE collocation_cache SET learned = 1, isReview = 0, caCount = caCount + 1, total = total + 1 WHERE `key` = :key")
    abstract fun markLearned(key: String)

    /**
     * total counts every answer, while missing counts only the wrong ones.
     */
    @Query("UPDATE collocation_cache SET isReview = 1, dueAt = :dueAt, missing = missing + 1, total = total + 1 WHERE `key` = :key")
    abstract fun markReview(key: String, dueAt: Long)

    /**
     * Records one answer: the level rises by one on a right answer (at most 10) and falls by one on
     * a wrong one (not below 0). A right answer marks the cached collocation learned; a wrong one
     * makes it a review due again in ten minutes.
     */
    @Transaction
    open fun recordAttempt(
        key: String, isCorrect: Boolean, contextCat: String, variantIdx: Int,
        caCount: Int, total: Int, missing: Int, cnHint: String
    ): CollocationStat {
        val now = System.currentTimeMillis()
        // A key answered for the first time starts from a fresh stat at level 0.
        val stat = getStat(key) ?: CollocationStat(key)
        // Level 10 answered right stays 10, and level 0 answered wrong stays 0.
        stat.level = if (isCorrect) (stat.level + 1).coerceAtMost(10) else (stat.level - 1).coerceAtLeast(0)
        // The new count is the caller's caCount or missing plus one, not the stored correctCount
        // or wrongCount; the other count keeps its stored value.
        if (isCorrect) stat.correctCount = caCount + 1 else stat.wrongCount = missing + 1
        stat.contextCat = contextCat
        stat.variantIdx = variantIdx
        stat.cnHint = cnHint
        stat.updatedAt = now
        saveStats(listOf(stat))
        // Because of @Transaction, the stat and the cache row change together; ten minutes is
        // 600,000 ms added to the same now stored in updatedAt.
        if (isCorrect) markLearned(key) else markReview(key, now + 10 * 60 * 1000L)
        return stat
    }
}
