/*
 * Gives the entry point for resource access. Two helpers prefix a relative path with the resource
 * directory before reading bytes or producing a URI, and empty nested objects serve as receivers
 * that extension properties attach to.
 */
package zenrolia.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * Reads the contents of the given file from `composeResources/zenrolia.composeapp.generated.resources`.
   */
  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/zenrolia.composeapp.generated.resources/$path")

  /**
   * Gets a platform-specific URI to the given file from `composeResources/zenrolia.composeapp.generated.resources`.
   * You can use it as an unique identificator for a file.
   */
  @ExperimentalResourceApi
  public fun getUri(path: String): String = getResourceUri("composeResources/zenrolia.composeapp.generated.resources/$path")

  /**
   * These objects carry no members of their own; they exist so that properties such as
   * Res.font.rubik_black can be declared as extensions on them.
   */
  public object array

  public object drawable

  public object font

  public object plurals

  public object string
}
