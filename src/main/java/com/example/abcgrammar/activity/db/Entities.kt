/*
 * The tables of the local word database: words cached for the word card, collocations cached per
 * book for learning and quizzing, and each collocation's memory level.
 */
package com.example.abcgrammar.activity.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cache_word")
data class CacheWord(
    @PrimaryKey var id: Int,
    var text: String,
    var usPhonetic: String?,
    var ukPhonetic: String?,
    var bookId: Int
)

/**
 * sentences is the JSON list of the collocation's example sentences (SentenceVO). isReview is 1 once
 * the collocation was answered wrong, and it is then due again at dueAt; learned is 1 once it was
 * answered right.
 */
@Entity(tableName = "collocation_cache")
data class CollocationCache(
    @PrimaryKey val id: Int,
    val key: String,
    val bookId: Int,
    val prototype: String,
    val cnHint: String,
    val contextCat: String,
    val sentences: String,
    var caCount: Int = 0,
    var total: Int = 0,
    var missing: Int = 0,
    var isReview: Int = 0,
    var dueAt: Long = 0,
    var learned: Int = 0
)

/** level runs from 0 to 10; the counts add up every answer given for the collocation. */
@Entity(tableName = "collocation_stat")
data class CollocationStat(
    @PrimaryKey val key: String,
    var level: Int = 0,
    var correctCount: Int = 0,
    var wrongCount: Int = 0,
    var contextCat: String = "",
    var variantIdx: Int = 0,
    var cnHint: String = "",
    var updatedAt: Long = 0
)
