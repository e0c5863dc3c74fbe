package cyrivia.plugin.contents

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import cyrivia.plugin.contents.utils.ImageUtils

/** 이미지 피커 결과 처리 */
suspend fun ContentsPlugin.handleImagePickerResult(resultCode: Int, intent: Intent?) {
    // Any code other than OK is thrown as IMAGE_PICKER_CANCEL.
    if (resultCode != Activity.RESULT_OK) {
        throw ContentsPluginException(pluginError = ContentsPluginError.IMAGE_PICKER_CANCEL)
    }
    // An OK result with no intent selected nothing.
    intent ?: throw ContentsPluginException(pluginError = ContentsPluginError.IMAGE_NOT_SELECTED)
    intent.let { i ->
        // 다중 이미지 피킹
        if (i.action == "android.intent.action.MULTIPLE_PICK" || i.action == "android.intent.action.SEND_MULTIPLE") {
            val bundle = i.extras
            // extras 가 없으면 기본 포토 피커 결과로 처리
            if (bundle == null) {
                defaultPhotoPickerResult(i)
            }
            else {
                val selectedItems = bundle.getParcelableArrayList<Uri>("selectedItems")
                // A missing or empty list is an error, so this path never sends an empty array.
                if (selectedItems == null || selectedItems.size <= 0) {
                    throw ContentsPluginException(pluginError = ContentsPluginError.IMAGE_NOT_SELECTED)
                }
                val images = JSONArray()
                // Type 1 returns the URIs themselves; any other type reads each file into Base64.
                selectedItems.forEach { item ->
                    if (imagePickerType == 1) {
                        images.put(item)
                    } else {
                        images.put(ImageUtils.makeBase64FromFileUri(pluginActivity, item))
                    }
                }
                callbackContext?.success(images)
            }
        }
        else {
            defaultPhotoPickerResult(i)
        }
    }
}
