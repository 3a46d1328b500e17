/*
 * Mutable record of instance and test ids, a nullable name, a question count and a nullable
 * dataTest string.
 */
package ro.telnera.noteincatalogparinte.pojo._other

class TestListing (var idInstance: Int,
                   var idTest: Int,
                   var name: String?,
                   var questionsNum: Int,
                   var dataTest: String?
)
