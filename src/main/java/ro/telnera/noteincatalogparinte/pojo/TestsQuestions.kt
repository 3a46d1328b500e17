/*
 * Holds one TestsQuestions record: intrebare, four text fields raspuns1 to raspuns4, and the Int
 * values raspunsCorect, punctaj and timpRaspuns_sec. Being open, it can be subclassed.
 */
package ro.telnera.noteincatalogparinte.pojo

open class TestsQuestions {
    var idTest = 0
    var idIntrebare = 0
    var intrebare = ""
    var raspuns1 = ""
    var raspuns2 = ""
    var raspuns3 = ""
    var raspuns4 = ""
    /**
     * raspunsCorect is an Int kept beside the four raspuns strings, and nothing here checks its
     * range.
     */
    var raspunsCorect = 0
    var punctaj = 0
    var timpRaspuns_sec = 0

    /**
     * The empty constructor leaves every field at 0 or an empty string.
     */
    constructor() {}
    constructor(
        idTest: Int,
        idIntrebare: Int,
        intrebare: String,
        raspuns1: String,
        raspuns2: String,
        raspuns3: String,
        raspuns4: String,
        raspunsCorect: Int,
        punctaj: Int,
        timpRaspuns_sec: Int
    ) {
        this.idTest = idTest
        this.idIntrebare = idIntrebare
        this.intrebare = intrebare
        this.raspuns1 = raspuns1
        this.raspuns2 = raspuns2
        this.raspuns3 = raspuns3
        this.raspuns4 = raspuns4
        this.raspunsCorect = raspunsCorect
        this.punctaj = punctaj
        this.timpRaspuns_sec = timpRaspuns_sec
    }
}
