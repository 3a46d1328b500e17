/*
 * Carries no data; a receiver acts on the event's type alone.
 */
package ro.telnera.noteincatalogparinte.pojo.events;

public class EventLicenseDialogShow {
}
