/*
 * Wraps one LoggedinUser in a mutable property and holds nothing else.
 */
package ro.telnera.noteincatalogparinte.pojo.events

import ro.telnera.noteincatalogparinte.pojo.LoggedinUser

class EventChildAdded(var loggedinUser: LoggedinUser)
