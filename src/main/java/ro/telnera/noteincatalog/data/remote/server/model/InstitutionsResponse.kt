/*
 * Institutions reply: the inherited status and message plus a data list of Catalogs, empty when
 * the key is absent.
 */
package ro.telnera.noteincatalog.data.remote.server.model

import com.google.gson.annotations.SerializedName

import ro.telnera.noteincatalogparinte.pojo.Catalogs

class InstitutionsResponse: BaseResponse() {

    @SerializedName("data")
    val data: List<Catalogs> = ArrayList()
}
