/*
 * Registers the string resources (app_name, brand, the launcher labels) and creates each one lazily from its entry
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
  map.put("cd_repair_router", CommonMainString0.cd_repair_router)
  map.put("cd_router_offline", CommonMainString0.cd_router_offline)
  map.put("cd_router_online", CommonMainString0.cd_router_online)
  map.put("launcher_details_link", CommonMainString0.launcher_details_link)
  map.put("launcher_reach_checking", CommonMainString0.launcher_reach_checking)
  map.put("launcher_reach_offline", CommonMainString0.launcher_reach_offline)
  map.put("launcher_reach_online", CommonMainString0.launcher_reach_online)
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

  public val cd_repair_router: StringResource by 
      lazy { init_cd_repair_router() }

  public val cd_router_offline: StringResource by 
      lazy { init_cd_router_offline() }

  public val cd_router_online: StringResource by 
      lazy { init_cd_router_online() }

  public val launcher_details_link: StringResource by 
      lazy { init_launcher_details_link() }

  public val launcher_reach_checking: StringResource by 
      lazy { init_launcher_reach_checking() }

  public val launcher_reach_offline: StringResource by 
      lazy { init_launcher_reach_offline() }

  public val launcher_reach_online: StringResource by 
      lazy { init_launcher_reach_online() }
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

internal val Res.string.cd_repair_router: StringResource
  get() = CommonMainString0.cd_repair_router

private fun init_cd_repair_router(): StringResource = StringResource(
  "string:cd_repair_router", "cd_repair_router",
    setOf(
      ResourceItem(setOf(),
      "composeResources/zenrolia.composeapp.generated.resources/values/strings.commonMain.cvr", 73, 52),
    )
)

internal val Res.string.cd_router_offline: StringResource
  get() = CommonMainString0.cd_router_offline

private fun init_cd_router_offline(): StringResource = StringResource(
  "string:cd_router_offline", "cd_router_offline",
    setOf(
      ResourceItem(setOf(),
      "composeResources/zenrolia.composeapp.generated.resources/values/strings.commonMain.cvr", 126, 49),
    )
)

internal val Res.string.cd_router_online: StringResource
  get() = CommonMainString0.cd_router_online

private fun init_cd_router_online(): StringResource = StringResource(
  "string:cd_router_online", "cd_router_online",
    setOf(
      ResourceItem(setOf(),
      "composeResources/zenrolia.composeapp.generated.resources/values/strings.commonMain.cvr", 176, 48),
    )
)

internal val Res.string.launcher_details_link: StringResource
  get() = CommonMainString0.launcher_details_link

private fun init_launcher_details_link(): StringResource = StringResource(
  "string:launcher_details_link", "launcher_details_link",
    setOf(
      ResourceItem(setOf(),
      "composeResources/zenrolia.composeapp.generated.resources/values/strings.commonMain.cvr", 225, 41),
    )
)

internal val Res.string.launcher_reach_checking: StringResource
  get() = CommonMainString0.launcher_reach_checking

private fun init_launcher_reach_checking(): StringResource = StringResource(
  "string:launcher_reach_checking", "launcher_reach_checking",
    setOf(
      ResourceItem(setOf(),
      "composeResources/zenrolia.composeapp.generated.resources/values/strings.commonMain.cvr", 267, 55),
    )
)

internal val Res.string.launcher_reach_offline: StringResource
  get() = CommonMainString0.launcher_reach_offline

private fun init_launcher_reach_offline(): StringResource = StringResource(
  "string:launcher_reach_offline", "launcher_reach_offline",
    setOf(
      ResourceItem(setOf(),
      "composeResources/zenrolia.composeapp.generated.resources/values/strings.commonMain.cvr", 323, 46),
    )
)

internal val Res.string.launcher_reach_online: StringResource
  get() = CommonMainString0.launcher_reach_online

private fun init_launcher_reach_online(): StringResource = StringResource(
  "string:launcher_reach_online", "launcher_reach_online",
    setOf(
      ResourceItem(setOf(),
      "composeResources/zenrolia.composeapp.generated.resources/values/strings.commonMain.cvr", 370, 41),
    )
)
