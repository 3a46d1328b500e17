/*
 * Empty marker type with no fields; only its class carries meaning.
 */
package ro.telnera.noteincatalogparinte.pojo.events;

public class EventAppMovedToBackground {
}
