/*
 * Keeps the font resource handles in one object, each built lazily by its init function on first
 * read and then cached. The extension getters and the collector function in the package read their
 * values from here.
 */
package zenrolia.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource

internal object CommonMainFont0 {
  public val rubik_black: FontResource by lazy { init_rubik_black() }

  public val rubik_bold: FontResource by lazy { init_rubik_bold() }

  public val rubik_extrabold: FontResource by lazy { init_rubik_extrabold() }

  public val rubik_light: FontResource by lazy { init_rubik_light() }

  public val rubik_medium: FontResource by lazy { init_rubik_medium() }

  public val rubik_regular: FontResource by lazy { init_rubik_regular() }

  public val rubik_semibold: FontResource by lazy { init_rubik_semibold() }
}
