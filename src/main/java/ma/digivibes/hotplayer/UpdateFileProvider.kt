/*
 * Declares a file provider that adds nothing to FileProviderCompat.
 */
package ma.digivibes.hotplayer

import provider.FileProviderCompat

class UpdateFileProvider : FileProviderCompat()
