/*
 * Holds one TestsList entry, built either empty with its defaults or from all five fields.
 */
package ro.telnera.noteincatalogparinte.pojo

class TestsList {
    var idTest = 0
    var denumireTest = ""
    var idCatalog = 0
    var idProfesor = 0
    var adresa_mail_prof = ""

    constructor() {}
    /**
     * Arguments come as idTest, idCatalog, denumireTest, unlike the field order, so positional
     * calls must follow this constructor.
     */
    constructor(
        idTest: Int,
        idCatalog: Int,
        denumireTest: String,
        idProfesor: Int,
        adresa_mail_prof: String
    ) {
        this.idTest = idTest
        this.idCatalog = idCatalog
        this.denumireTest = denumireTest
        this.idProfesor = idProfesor
        this.adresa_mail_prof = adresa_mail_prof
    }
}
