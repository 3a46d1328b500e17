/*
 * Carries one mutable instanceId integer and no other data.
 */
package ro.telnera.noteincatalogparinte.pojo.events

class EventTestFinished(var instanceId: Int)
