/*
 * Holds the signed-in account's data as read by Gson, each field mapped from the JSON key in its
 * @SerializedName.
 */
package ro.telnera.noteincatalogparinte.pojo

import com.google.gson.annotations.SerializedName

/**
 * Gson builds it through the no-argument constructor, so a key absent from the JSON leaves its
 * field at 0 or an empty string.
 */
class LoggedinUser {
    @SerializedName("idCatalog")
    var idCatalog = 0

    @SerializedName("idStudent")
    var idStudent = 0

    @SerializedName("stareCont")
    var stareCont = 0

    @SerializedName("studentName")
    var studentName = ""

    @SerializedName("catalogName")
    var catalogName = ""

    @SerializedName("catalogURLParam")
    var catalogURLParam = ""

    @SerializedName("authToken")
    var authToken = ""

    @SerializedName("studentPwd")
    var studentPwd = ""

    @SerializedName("parolaAppElev")
    var parolaAppElev = ""

    @SerializedName("encryptionKey")
    var encryptionKey = ""

    @SerializedName("NumeUtilizator")
    var NumeUtilizator = ""

    @SerializedName("AssistantToken")
    var AssistantToken = ""
}
