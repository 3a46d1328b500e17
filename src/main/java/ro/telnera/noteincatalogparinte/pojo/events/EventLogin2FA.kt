package ro.telnera.noteincatalogparinte.pojo.events

/**
 * The server asks for a two-factor code; token goes back with the code.
 */
class EventLogin2FA(var token: String)
