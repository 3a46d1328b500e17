/*
 * Subclass of the AndroidX FileProvider that adds no members of its own.
 */
package ro.telnera.noteincatalogparinte;

import androidx.core.content.FileProvider;

public class FileProviderHack extends FileProvider {
}
