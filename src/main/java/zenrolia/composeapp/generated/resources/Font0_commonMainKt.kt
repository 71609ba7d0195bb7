/*
 * Defines the font resources in three parts: an init function per font builds a FontResource from
 * an id and one packaged file path, an extension property on Res.font exposes each cached
 * instance, and a collector copies all of them into a name-keyed map. The file-level opt-in lets
 * this code use the internal ResourceItem API without marking every declaration.
 */
@file:OptIn(InternalResourceApi::class)

package zenrolia.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Adds all seven fonts to the map under their property names, overwriting any entries with those
 * keys. Because each value is read through a lazy property, calling this forces every font handle
 * to be built.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map["rubik_black"] = CommonMainFont0.rubik_black
  map["rubik_bold"] = CommonMainFont0.rubik_bold
  map["rubik_extrabold"] = CommonMainFont0.rubik_extrabold
  map["rubik_light"] = CommonMainFont0.rubik_light
  map["rubik_medium"] = CommonMainFont0.rubik_medium
  map["rubik_regular"] = CommonMainFont0.rubik_regular
  map["rubik_semibold"] = CommonMainFont0.rubik_semibold
}

/**
 * Each getter returns the same cached instance from CommonMainFont0 rather than calling init
 * again, so repeated reads yield the identical object.
 */
public val Res.font.rubik_black: FontResource
  get() = CommonMainFont0.rubik_black

/**
 * Builds the handle with the id "font:rubik_black" and a single ResourceItem carrying no
 * qualifiers. The path is a plain string that is not checked here, so it has to match the packaged
 * file's location and name exactly.
 */
internal fun init_rubik_black(): FontResource = FontResource("font:rubik_black",
    setOf(
      ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/font/rubik_black.ttf", -1, -1),
    )
)

public val Res.font.rubik_bold: FontResource
  get() = CommonMainFont0.rubik_bold

internal fun init_rubik_bold(): FontResource = FontResource("font:rubik_bold",
    setOf(
      ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/font/rubik_bold.ttf", -1, -1),
    )
)

public val Res.font.rubik_extrabold: FontResource
  get() = CommonMainFont0.rubik_extrabold

internal fun init_rubik_extrabold(): FontResource = FontResource("font:rubik_extrabold",
    setOf(
      ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/font/rubik_extrabold.ttf", -1, -1),
    )
)

public val Res.font.rubik_light: FontResource
  get() = CommonMainFont0.rubik_light

internal fun init_rubik_light(): FontResource = FontResource("font:rubik_light",
    setOf(
      ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/font/rubik_light.ttf", -1, -1),
    )
)

public val Res.font.rubik_medium: FontResource
  get() = CommonMainFont0.rubik_medium

internal fun init_rubik_medium(): FontResource = FontResource("font:rubik_medium",
    setOf(
      ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/font/rubik_medium.ttf", -1, -1),
    )
)

public val Res.font.rubik_regular: FontResource
  get() = CommonMainFont0.rubik_regular

internal fun init_rubik_regular(): FontResource = FontResource("font:rubik_regular",
    setOf(
      ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/font/rubik_regular.ttf", -1, -1),
    )
)

public val Res.font.rubik_semibold: FontResource
  get() = CommonMainFont0.rubik_semibold

internal fun init_rubik_semibold(): FontResource = FontResource("font:rubik_semibold",
    setOf(
      ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/font/rubik_semibold.ttf", -1, -1),
    )
)
