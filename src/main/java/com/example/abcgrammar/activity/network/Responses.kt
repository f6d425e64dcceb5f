/*
 * The shapes of the backend's JSON answers. Gson fills them; status is "success" when a call worked,
 * and message says why it did not.
 */
package com.example.abcgrammar.activity.network

import com.google.gson.JsonObject

/**
 * Used by calls whose only result is success or failure; both fields are nullable, so a missing
 * key reads as null.
 */
data class BaseResponse(val status: String?, val message: String?)

/**
 * Gson can build these without running the Kotlin constructor, so a missing Int such as userId
 * reads 0 and a missing String reads null.
 */
data class LoginData(
    val userId: Int,
    val token: String?,
    val nickname: String?,
    val avatar: String?,
    val vipSource: String?,
    val vipExpireTime: String?
)

data class LoginResponse(val status: String?, val message: String?, val data: LoginData?)

data class UrlResponse(val status: String?, val message: String?, val url: String?)

/** data is the JSON the app uploaded last (see abcViewMode.uploadAllStats). */
data class StatsResponse(val status: String?, val message: String?, val data: JsonObject?)

data class RankItem(val userId: Int, val nickname: String?, val totalSeconds: Int)

data class RankResponse(val status: String?, val items: List<RankItem>?)

data class VipPlanVO(val name: String?, val days: Int, val price: String?, val originalPrice: String?)

/**
 * name's default of null and a missing name give the same result: null.
 */
data class ShopData(val url: String?, val buttonText: String?, val name: String? = null)

data class PurchaseData(
    val channel: String?,
    val wechat: String?,
    val qq: String?,
    val shops: List<ShopData>?,
    val purchaseUrl: String?,
    val buttonText: String?,
    val deliveryNote: String?
)

/**
 * When the keys are absent, isVip reads false and remainDays reads 0.
 */
data class VipInfoData(
    val isVip: Boolean,
    val expireTime: String?,
    val remainDays: Int,
    val plans: List<VipPlanVO>?,
    val purchase: PurchaseData?
)

data class VipInfoResponse(val status: String?, val data: VipInfoData?)

/**
 * A redeem reply can carry a message and an errorMessage side by side.
 */
data class RedeemData(val isVip: Boolean, val expireTime: String?, val message: String?, val errorMessage: String?)

data class RedeemResponse(val status: String?, val data: RedeemData?)

/**
 * Every field is nullable, so an entry missing some keys still parses.
 */
data class PhoneticSymbolVO(
    val id: Int?,
    val targetId: Int?,
    val symbol: String?,
    val kkSymbol: String?,
    val description: String?,
    val example: String?,
    val pattern: String?,
    val wordId: Int?,
    val audioUrl: String?,
    val exampleAudioUrl: String?,
    val djAudioUrl: String?,
    val kkAudioUrl: String?,
    val usAudioUrl: String?
)

data class PhoneticPrimaryResponse(val status: String?, val items: List<PhoneticSymbolVO>?)

data class CommentTargetResponse(val status: String?, val data: List<CommentItem>?)

data class CommentPage(val list: List<CommentItem>?)

data class CommentPageResponse(val status: String?, val data: CommentPage?)

data class LikeData(val liked: Boolean, val likeCount: Int)

data class LikeResponse(val status: String?, val data: LikeData?)

/**
 * data holds the count, and it is null when the server sends none.
 */
data class CountResponse(val status: String?, val data: Int?)

/** One of the user's own comments and the target it was left on. */
data class MyCommentVO(val id: Int, val content: String?, val targetType: Int, val targetId: Int, val targetTitle: String?)

data class MyCommentResponse(val status: String?, val items: List<MyCommentVO>?)

/**
 * In WordSearchFragment, targetId becomes the cached word's id, and a null bookId is stored as 0.
 */
data class WordVO(val targetId: Int?, val word: String?, val usPhonetic: String?, val ukPhonetic: String?, val bookId: Int?)

data class WordListResponse(val status: String?, val items: List<WordVO>?)

data class GrammarVO(val id: Int, val title: String?, val content: String?)

data class GrammarListResponse(val status: String?, val items: List<GrammarVO>?)

data class GrammarResponse(val status: String?, val data: GrammarVO?)

/** One example sentence: text has "___" where each missing word goes, in order. */
data class SentenceVO(val text: String?, val missing: List<String>?)

/**
 * sentences arrives here as a list, while CollocationCache.sentences keeps the same sentences as a
 * JSON string; id and key are non-null.
 */
data class CollocationVO(
    val id: Int,
    val key: String,
    val prototype: String?,
    val cnHint: String?,
    val contextCat: String?,
    val sentences: List<SentenceVO>?
)

data class CollocationListResponse(val status: String?, val items: List<CollocationVO>?)
