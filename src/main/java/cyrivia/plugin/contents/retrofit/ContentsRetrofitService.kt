/*
 * Declares the two requests that Retrofit implements at runtime. Each one targets a caller-given
 * path relative to the base URL and returns the body unconverted as a raw ResponseBody. The path
 * and the query map are marked encoded, so their values are inserted as given, slashes included,
 * and callers must percent-encode them first.
 */
package cyrivia.plugin.contents.retrofit

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

//*****************************************************************************************************************
//
// 컨텐츠 Retrofit Service 정의
//
//*****************************************************************************************************************
interface ContentsRetrofitService {

    //#################################################################################################################
    //
    // 중앙서버 API
    //
    //#################################################################################################################
    @GET("{fullPath}")
    suspend fun fileDownloadGet(@Path(value = "fullPath", encoded = true) fullPath: String,
                                @QueryMap(encoded = true) parameters: Map<String, String>): Response<ResponseBody>

    /**
     * The String body is serialized by the first registered converter that accepts String.
     */
    @POST("{fullPath}")
    suspend fun fileDownloadPost(@Path(value = "fullPath", encoded = true) fullPath: String,
                                 @Body body: String): Response<ResponseBody>
}
