/*
 * Declares a file provider that adds nothing to FileProvider.
 */
package ma.digivibes.hotplayer

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
