package ro.telnera.noteincatalogparinte.pojo

class TestsAnswers {
    var idRaspuns = 0
    var idTest = 0
    var idIntrebare = 0
    var idElev = 0
    var idInstance = 0
    var raspunsDat = 0

    /**
     * All six values are required. The parameter idIntance fills the field idInstance.
     */
    constructor(
        idRaspuns: Int,
        idTest: Int,
        idIntrebare: Int,
        idElev: Int,
        idIntance: Int,
        raspunsDat: Int
    ) {
        this.idRaspuns = idRaspuns
        this.idTest = idTest
        this.idIntrebare = idIntrebare
        this.idElev = idElev
        idInstance = idIntance
        this.raspunsDat = raspunsDat
    }
}
