/*
 * Holds no fields, so instances differ from other events only by class.
 */
package ro.telnera.noteincatalogparinte.pojo.events

class EventLoggedOutUser
