/*
 * Pairs one answer string with an integer position; both fields are mutable.
 */
package ro.telnera.noteincatalogparinte.pojo._other

class OneAnswer (var answer: String,
                 var position: Int)
