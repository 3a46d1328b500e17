/*
 * Holds one catalog record read by Gson, each field filled from the JSON key in its
 * @SerializedName, such as flagCriptat into flagEncrypted.
 */
package ro.telnera.noteincatalogparinte.pojo

import com.google.gson.annotations.SerializedName

open class Catalogs {
    @SerializedName("flagCriptat")
    var flagEncrypted = 0

    @SerializedName("idCatalogs")
    var idCatalogs = 0

    @SerializedName("CatalogURLParam")
    var CatalogURLParam = ""

    @SerializedName("CatalogName")
    var CatalogName = ""

    @SerializedName("Locality")
    var Locality = ""

    @SerializedName("County")
    var County = ""
}
