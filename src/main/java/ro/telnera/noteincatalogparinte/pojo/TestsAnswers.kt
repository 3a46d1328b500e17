/*
 * Holds one TestsAnswers record of six Int values, all set together through the only constructor.
 */
package ro.telnera.noteincatalogparinte.pojo

class TestsAnswers {
    var idRaspuns = 0
    var idTest = 0
    var idIntrebare = 0
    var idElev = 0
    var idInstance = 0
    var raspunsDat = 0

    /**
     * All six values are required.
     */
    constructor(
        idRaspuns: Int,
        idTest: Int,
        idIntrebare: Int,
        idElev: Int,
        idInstance: Int,
        raspunsDat: Int
    ) {
        // Each argument is copied to the property of the same name, and the properties stay
        // mutable afterwards.
        this.idRaspuns = idRaspuns
        this.idTest = idTest
        this.idIntrebare = idIntrebare
        this.idElev = idElev
        this.idInstance = idInstance
        this.raspunsDat = raspunsDat
    }
}
