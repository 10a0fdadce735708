/*
 * Stores the given content MIME types, null included, on an Android EditorInfo through one static
 * call.
 */
package kotlin.io.path

import android.view.inputmethod.EditorInfo

object `LinkFollowing$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(info: EditorInfo, contentMimeTypes: Array<String?>?) {
        info.contentMimeTypes = contentMimeTypes
    }
}
