/*
 * Res resolves paths under one fixed resource folder, reading bytes in a suspending call or
 * returning a URI; its empty nested objects serve as namespaces.
 */
package tortabex.shared.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

internal object Res {
  /**
   * The path is joined after a slash, so "a.png" becomes
   * composeResources/tortabex.shared.generated.resources/a.png.
   */
  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/tortabex.shared.generated.resources/$path")

  @ExperimentalResourceApi
  public fun getUri(path: String): String = getResourceUri("composeResources/tortabex.shared.generated.resources/$path")

  internal object drawable
  internal object string
  internal object array
  internal object plurals
  internal object font
}
