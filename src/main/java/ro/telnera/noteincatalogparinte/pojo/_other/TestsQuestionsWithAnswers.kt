/*
 * Mutable holder for one question with four answer strings, raspunsCorect, punctaj and timing
 * values, plus a raspunsDat field that is set after construction.
 */
package ro.telnera.noteincatalogparinte.pojo._other

/**
 * The constructor parameters are plain parameters, not properties; the init block copies each one
 * into the matching field below.
 */
class TestsQuestionsWithAnswers (idTest: Int, idIntrebare: Int, intrebare: String, raspuns1: String, raspuns2: String,
                                 raspuns3: String, raspuns4: String, raspunsCorect: Int, punctaj: Int, timpRaspuns_sec: Int) {
    var idTest = 0
    var idIntrebare = 0
    var intrebare: String = ""
    var raspuns1: String = ""
    var raspuns2: String = ""
    var raspuns3: String = ""
    var raspuns4: String = ""
    var punctaj = 0
    var raspunsCorect = 0
    /**
     * Not set by the constructor, so it stays 0 until code assigns it.
     */
    var raspunsDat = 0
    var timpRaspuns_sec = 0

    init {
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
