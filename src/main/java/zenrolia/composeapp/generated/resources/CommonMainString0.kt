/*
 * Holds the two string resource handles, each built lazily on first read and then cached.
 */
package zenrolia.composeapp.generated.resources

import org.jetbrains.compose.resources.StringResource

internal object CommonMainString0 {
  public val app_name: StringResource by lazy { init_app_name() }

  public val brand: StringResource by lazy { init_brand() }
}
