/*
 * Carries a single mutable idInstance integer and no other state.
 */
package ro.telnera.noteincatalogparinte.pojo.events

class ActionStartTest(var idInstance: Int)
