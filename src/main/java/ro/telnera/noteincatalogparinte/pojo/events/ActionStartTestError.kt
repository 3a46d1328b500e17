package ro.telnera.noteincatalogparinte.pojo.events

/**
 * The test could not be started; message says why.
 */
class ActionStartTestError(var message: String)
