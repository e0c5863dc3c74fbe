/*
 * Builds, on first use, a Retrofit client for the configured server and wraps each of its two
 * download requests in a cold Flow that emits one raw Response on the IO dispatcher. The Gson
 * instance, the OkHttp client and the service are lazy: they are created in dependency order on
 * the first download call and reused after that.
 */
package cyrivia.plugin.contents.retrofit

import com.google.gson.GsonBuilder
import inswave.cyrivia.config.CyriViaConfig
import inswave.cyrivia.extension.addPostfix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

//*****************************************************************************************************************
//
// 컨텐츠 Retrofit Module 정의
//
//*****************************************************************************************************************
class ContentsRetrofitModule(private val okHttpClientBuilder: OkHttpClient.Builder?,
                             private val serverUrl: String = CyriViaConfig.serverUrl) {

    //#################################################################################################################
    //
    // Private Properties
    //
    //#################################################################################################################
    private val gson by lazy {
        // Lenient mode lets Gson accept loosely formed JSON, such as unquoted names, instead of
        // failing on it.
        GsonBuilder().setLenient().create()
    }
    /**
     * ContentsHttpClient adds the common header interceptor to a caller-supplied builder too; the
     * 30-second timeouts apply only to the default builder.
     */
    private val client by lazy {
        ContentsHttpClient().getClient(okHttpClientBuilder)
    }
    private val contentsRetrofitService by lazy {
        // Retrofit asks converter factories in the order they were added, so the scalars factory
        // claims String bodies first and Gson handles only other types.
        Retrofit.Builder().apply {
            // Retrofit rejects a base URL without a trailing '/', so the server URL gets the
            // postfix before it is set.
            baseUrl(serverUrl.addPostfix("/"))

            // OK HTTP Client 추가
            client(client)

            // String 타입에 대한 컨버터 등록
            addConverterFactory(ScalarsConverterFactory.create())

            // JSON 타입에 대한 컨버터 등록
            addConverterFactory(GsonConverterFactory.create(gson))
        }.build().create(ContentsRetrofitService::class.java)
    }

    //#################################################################################################################
    //
    // Public Methods
    //
    //#################################################################################################################
    suspend fun fileDownloadGet(fullPath: String,
                                parameters: Map<String, String>): Flow<Response<ResponseBody>> = flow {
        // Nothing is sent until the Flow is collected, and each collection sends a new request. A
        // non-2xx status still arrives as a Response, while network failures are thrown to the
        // collector.
        emit(contentsRetrofitService.fileDownloadGet(fullPath, parameters))
    }.flowOn(Dispatchers.IO)

    suspend fun fileDownloadPost(fullPath: String,
                                 body: String): Flow<Response<ResponseBody>> = flow {
        // The String body goes through the scalars converter, so it is sent as plain text rather
        // than as a quoted JSON string.
        emit(contentsRetrofitService.fileDownloadPost(fullPath, body))
    }.flowOn(Dispatchers.IO)
}
