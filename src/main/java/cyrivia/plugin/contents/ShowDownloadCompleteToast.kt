/*
 * Shows a toast with the localized download-complete message, formatting the file name into it.
 */
package cyrivia.plugin.contents

import inswave.cyrivia.utils.CommonUtils

fun ContentsPlugin.showDownloadCompleteToast(fileName: String) {
  CommonUtils.showToast(
    String.format(pluginActivity.resources.getString(getResourceID("action_download_complete","string")), fileName)
  )
}
