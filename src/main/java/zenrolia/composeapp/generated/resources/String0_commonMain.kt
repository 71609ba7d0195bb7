/*
 * Registers two string resources, app_name and brand, and creates each one lazily from its entry
 * in a single packed strings file. The collector fills a key-to-resource map, and the Res.string
 * extension properties return the same cached objects.
 */
package zenrolia.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // A map key is the resource name, so a later put with the same key would replace this entry.
  map.put("app_name", CommonMainString0.app_name)
  map.put("brand", CommonMainString0.brand)
}

internal object CommonMainString0 {
  /**
   * By default, lazy runs the initializer once, synchronized, on first read, and then returns the
   * cached value.
   */
  public val app_name: StringResource by 
      lazy { init_app_name() }

  public val brand: StringResource by 
      lazy { init_brand() }
}

internal val Res.string.app_name: StringResource
  get() = CommonMainString0.app_name

// Offset and length of the entry inside the packed strings file
private fun init_app_name(): StringResource = StringResource(
  "string:app_name", "app_name",
    setOf(
      ResourceItem(setOf(),
      "composeResources/zenrolia.composeapp.generated.resources/values/strings.commonMain.cvr", 10, 36),
    )
)

internal val Res.string.brand: StringResource
  get() = CommonMainString0.brand

private fun init_brand(): StringResource = StringResource(
  "string:brand", "brand",
    setOf(
      ResourceItem(setOf(),
      "composeResources/zenrolia.composeapp.generated.resources/values/strings.commonMain.cvr", 47, 25),
    )
)
