/*
 * Subclasses FileProvider unchanged, so it can be declared as its own provider class.
 */
package au.com.valnonix.mediaclient

import androidx.core.content.FileProvider

class UpdateApkFileProvider : FileProvider()
