/*
 * Holds one test instance record, built either empty with its defaults or with all five fields;
 * both dates stay unchecked strings.
 */
package ro.telnera.noteincatalogparinte.pojo

class TestsInstances {
    var idInstance = 0
    var idTest = 0
    var idClasa = 0
    var dataTest = ""
    var dataSfarsitTest = ""

    constructor() {}
    constructor(
        idInstance: Int,
        idTest: Int,
        idClasa: Int,
        dataTest: String,
        dataSfarsitTest: String
    ) {
        this.idInstance = idInstance
        this.idTest = idTest
        this.idClasa = idClasa
        this.dataTest = dataTest
        this.dataSfarsitTest = dataSfarsitTest
    }
}
