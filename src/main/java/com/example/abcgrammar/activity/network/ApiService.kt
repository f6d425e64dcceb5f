/*
 * The backend's calls. ApiService serves accounts, study records, VIP, phonetics, words, grammar
 * and collocations; CommentApiService the comment pages; PhoneticService the phonetic quiz.
 */
package com.example.abcgrammar.activity.network

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit turns each annotated method into an HTTP request relative to the client's base URL and
 * returns a Call; the shown callers run execute() on Dispatchers.IO.
 */
interface ApiService {
    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("account") account: String, @Field("password") password: String): Call<LoginResponse>

    @FormUrlEncoded
    @POST("user/register")
    fun register(@Field("account") account: String, @Field("password") password: String): Call<BaseResponse>

    @FormUrlEncoded
    @POST("user/resetPassword")
    fun resetPassword(@Field("account") account: String, @Field("password") password: String): Call<BaseResponse>

    @FormUrlEncoded
    @POST("user/nickname")
    fun updateNickname(@Field("nickname") nickname: String): Call<BaseResponse>

    /**
     * The avatar goes as a single multipart part, and the reply's url field carries where it was
     * stored.
     */
    @Multipart
    @POST("user/avatar")
    fun uploadAvatar(@Part file: MultipartBody.Part): Call<UrlResponse>

    @POST("user/delete")
    fun deleteAccount(): Call<BaseResponse>

    /**
     * The body is the JSON object that abcViewMode.uploadAllStats assembles, with timer, usage,
     * phoneticProgress and collocationStats.
     */
    @POST("stats/upload")
    fun uploadStats(@Body stats: JsonObject): Call<BaseResponse>

    @GET("stats/restore")
    fun restoreStats(): Call<StatsResponse>

    @GET("stats/rank")
    fun getRankList(): Call<RankResponse>

    @GET("vip/info")
    fun getVipInfo(): Call<VipInfoResponse>

    @FormUrlEncoded
    @POST("vip/redeem")
    fun redeem(@Field("code") code: String): Call<RedeemResponse>

    @GET("phonetic/primary")
    fun getPhoneticPrimary(): Call<PhoneticPrimaryResponse>

    /** The comments of a target as a plain list (the phonetic page counts them). */
    @GET("comment/target")
    fun getComments(@Query("targetType") targetType: Int, @Query("targetId") targetId: Int): Call<CommentTargetResponse>

    /**
     * targetType, targetId, duration, rootId and replyToUserId go in the query string, while
     * content and the audio file are multipart parts; Retrofit leaves a null rootId or
     * replyToUserId out of the URL.
     */
    @Multipart
    @POST("comment/voice")
    fun uploadFeedbackVoiceComment(
        @Query("targetType") targetType: Int,
        @Query("targetId") targetId: Int,
        @Query("duration") duration: Int,
        @Part("content") content: RequestBody,
        @Query("rootId") rootId: Int?,
        @Query("replyToUserId") replyToUserId: Int?,
        @Part file: MultipartBody.Part
    ): Call<BaseResponse>

    @GET("word/book")
    fun getWordsByBook(@Query("id") id: Int): Call<WordListResponse>

    /**
     * The prefix is URL-encoded into the query; WordSearchFragment passes the trimmed input.
     */
    @GET("word/search")
    fun searchWords(@Query("prefix") prefix: String): Call<WordListResponse>

    @GET("grammar/list")
    fun getGrammarTopics(): Call<GrammarListResponse>

    @GET("grammar/detail")
    fun getGrammar(@Query("id") id: Int): Call<GrammarResponse>

    /**
     * This query parameter is named book, unlike the id parameter of word/book.
     */
    @GET("collocation/book")
    fun getCollocations(@Query("book") book: Int): Call<CollocationListResponse>
}

/**
 * getComments here takes targetId first and returns a CommentPage, while ApiService.getComments
 * takes targetType first and returns a plain list.
 */
interface CommentApiService {
    @GET("comment/list")
    fun getComments(@Query("targetId") targetId: Int, @Query("targetType") targetType: Int): Call<CommentPageResponse>

    @FormUrlEncoded
    @POST("comment/post")
    fun postComment(
        @Field("targetType") targetType: Int,
        @Field("targetId") targetId: Int,
        @Field("content") content: String,
        @Field("rootId") rootId: Int?,
        @Field("replyToUserId") replyToUserId: Int?
    ): Call<BaseResponse>

    /**
     * The reply gives the liked state and like count as they stand after the call.
     */
    @FormUrlEncoded
    @POST("comment/like")
    fun like(@Field("commentId") commentId: Int): Call<LikeResponse>

    @FormUrlEncoded
    @POST("comment/delete")
    fun delete(@Field("commentId") commentId: Int): Call<BaseResponse>

    @GET("comment/count")
    fun count(@Query("targetType") targetType: Int, @Query("targetId") targetId: Int): Call<CountResponse>

    @GET("comment/unread")
    fun unreadCount(): Call<CountResponse>

    /** The user's own comments; the server marks the replies to them read. */
    @GET("comment/mine")
    fun myComments(): Call<MyCommentResponse>
}

/**
 * The only suspend call: Retrofit returns the decoded list directly and throws on failure instead
 * of handing back a Call.
 */
interface PhoneticService {
    @GET("phonetic/questions")
    suspend fun getPhoneticQuestions(): List<PhoneticSymbolVO>
}
