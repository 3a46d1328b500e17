/*
 * Holds a mutable question string paired with its answer string.
 */
package ro.telnera.noteincatalogparinte.pojo._other

class Captcha(var question: String, var answer: String)
