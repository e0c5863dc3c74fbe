/*
 * Gives the plug-in a no-argument function for ContentsRetrofitModule, passing the SDK options'
 * OkHttp builder, possibly null, straight to its constructor.
 */
package cyrivia.plugin.contents

import inswave.cyrivia.CyriViaSdk
import cyrivia.plugin.contents.retrofit.ContentsRetrofitModule

internal object ContentsRetrofitModuleFactory : () -> ContentsRetrofitModule {
    override fun invoke(): ContentsRetrofitModule {
        // Each invoke builds a new module from the SDK's OkHttp client builder.
        return ContentsRetrofitModule(CyriViaSdk.options.okHttpClientBuilder)
    }
}
