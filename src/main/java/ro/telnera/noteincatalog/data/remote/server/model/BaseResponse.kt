/*
 * Shared reply envelope: status stays -1 and message stays empty when the JSON omits them.
 */
package ro.telnera.noteincatalog.data.remote.server.model

import com.google.gson.annotations.SerializedName

open class BaseResponse {

    @SerializedName("status")
    val status: Int = -1

    @SerializedName("message")
    val message: String = ""

}
