/*
 * Builds an OkHttp client from the caller's builder or a fresh one; outside offline mode it adds
 * an interceptor tagging each request with OS, device-type and keep-alive headers.
 */
package cyrivia.plugin.contents.retrofit

import inswave.cyrivia.CyriViaSdk
import inswave.cyrivia.utils.CommonUtils
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class ContentsHttpClient {
    /**
     * okhttpclient 생성
     *
     * @param userBuilder
     * @return okhttpclient
     */
    fun getClient(userBuilder: OkHttpClient.Builder?): OkHttpClient {

        val okhttpBuilder = userBuilder ?: OkHttpClient.Builder()

        // Without braces, this condition governs only the addInterceptor call below.
        if(!CyriViaSdk.isOfflineMode())
        /** 공통 Interceptor (header) */
        okhttpBuilder.addInterceptor { chain ->
            try {
                val request =
                    chain.request().newBuilder()
                        .addHeader("cyrivia-os", "Android")
                        .addHeader("cyrivia-devicetype", CommonUtils.getDeviceType())
                        .addHeader("Connection", "keep-alive")
                        .build()
                chain.proceed(request)
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception in the try block lands here, and the request then proceeds without
                // the added headers.
                chain.proceed(chain.request().newBuilder().build())
            }

        }

        /** no user builder: default timeouts */
        if (userBuilder == null) {
            // A caller's builder keeps its own timeouts; only a fresh builder gets 30 seconds.
            okhttpBuilder.readTimeout(30, TimeUnit.SECONDS)
            okhttpBuilder.connectTimeout(30, TimeUnit.SECONDS)
        }

        /** build */
        return okhttpBuilder.build()
    }
}
