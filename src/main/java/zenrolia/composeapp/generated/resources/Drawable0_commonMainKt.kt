/*
 * Describes every image in the common drawable set and makes each one reachable two ways: by a
 * typed property on Res.drawable, and by its bare name through a map that
 * _collectCommonMainDrawable0Resources fills. Both routes read the same lazily built values in
 * CommonMainDrawable0, so each DrawableResource is created on first use and then shared. Each
 * value comes from a private init_ function that pairs an id of the form "drawable:<name>" with
 * one ResourceItem pointing at a file under the composeResources directory. The file-level opt-in
 * lets this code use ResourceItem and the other internal library APIs.
 */
@file:OptIn(InternalResourceApi::class)

package zenrolia.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The annotation passes the internal-API opt-in requirement on to callers, so any code that calls
 * this function must itself opt in to InternalResourceApi or the compiler reports an error.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Reading CommonMainDrawable0.app_icon_1024 here runs its lazy initializer. One call to this
  // function therefore builds all 52 DrawableResource objects at once instead of on demand. Keys
  // are bare names without the "drawable:" prefix used in the resource ids. put replaces any
  // earlier value under the same key, so entries already in the map under these names are
  // overwritten, while other keys are left as they were.
  map.put("app_icon_1024", CommonMainDrawable0.app_icon_1024)
  // Keys appear in alphabetical order, matching the property order in CommonMainDrawable0; the
  // order only helps when comparing the two lists, since lookup is by key.
  map.put("ic_alert", CommonMainDrawable0.ic_alert)
  map.put("ic_app", CommonMainDrawable0.ic_app)
  map.put("ic_captive_portal", CommonMainDrawable0.ic_captive_portal)
  map.put("ic_color_circle", CommonMainDrawable0.ic_color_circle)
  map.put("ic_credentials_router", CommonMainDrawable0.ic_credentials_router)
  map.put("ic_crown", CommonMainDrawable0.ic_crown)
  map.put("ic_data_router", CommonMainDrawable0.ic_data_router)
  map.put("ic_fr_flag", CommonMainDrawable0.ic_fr_flag)
  map.put("ic_google", CommonMainDrawable0.ic_google)
  map.put("ic_key_vertical", CommonMainDrawable0.ic_key_vertical)
  map.put("ic_mail", CommonMainDrawable0.ic_mail)
  map.put("ic_memory", CommonMainDrawable0.ic_memory)
  map.put("ic_mikrothemes", CommonMainDrawable0.ic_mikrothemes)
  map.put("ic_mikroticket", CommonMainDrawable0.ic_mikroticket)
  map.put("ic_mikroticket_round", CommonMainDrawable0.ic_mikroticket_round)
  map.put("ic_model_antenna", CommonMainDrawable0.ic_model_antenna)
  map.put("ic_model_ap", CommonMainDrawable0.ic_model_ap)
  map.put("ic_model_cloud", CommonMainDrawable0.ic_model_cloud)
  map.put("ic_model_hex", CommonMainDrawable0.ic_model_hex)
  map.put("ic_model_lte", CommonMainDrawable0.ic_model_lte)
  map.put("ic_model_rack", CommonMainDrawable0.ic_model_rack)
  map.put("ic_model_router", CommonMainDrawable0.ic_model_router)
  map.put("ic_model_switch", CommonMainDrawable0.ic_model_switch)
  map.put("ic_offline", CommonMainDrawable0.ic_offline)
  map.put("ic_package", CommonMainDrawable0.ic_package)
  map.put("ic_passkey", CommonMainDrawable0.ic_passkey)
  map.put("ic_password_ticket", CommonMainDrawable0.ic_password_ticket)
  map.put("ic_pin_ticket", CommonMainDrawable0.ic_pin_ticket)
  map.put("ic_processor", CommonMainDrawable0.ic_processor)
  map.put("ic_qrcode", CommonMainDrawable0.ic_qrcode)
  map.put("ic_remote_access", CommonMainDrawable0.ic_remote_access)
  map.put("ic_router", CommonMainDrawable0.ic_router)
  map.put("ic_schedule", CommonMainDrawable0.ic_schedule)
  map.put("ic_unplug_router", CommonMainDrawable0.ic_unplug_router)
  map.put("ic_us_flag", CommonMainDrawable0.ic_us_flag)
  map.put("ic_user_ticket", CommonMainDrawable0.ic_user_ticket)
  map.put("ic_warning", CommonMainDrawable0.ic_warning)
  map.put("ic_winbox", CommonMainDrawable0.ic_winbox)
  map.put("illus_cloud", CommonMainDrawable0.illus_cloud)
  map.put("illus_mascot", CommonMainDrawable0.illus_mascot)
  map.put("illus_money", CommonMainDrawable0.illus_money)
  map.put("illus_tickets", CommonMainDrawable0.illus_tickets)
  map.put("mikrotik_cap", CommonMainDrawable0.mikrotik_cap)
  map.put("mikrotik_ccr", CommonMainDrawable0.mikrotik_ccr)
  map.put("mikrotik_crs", CommonMainDrawable0.mikrotik_crs)
  map.put("mikrotik_hapax_lite", CommonMainDrawable0.mikrotik_hapax_lite)
  map.put("mikrotik_l009", CommonMainDrawable0.mikrotik_l009)
  map.put("mikrotik_ltap", CommonMainDrawable0.mikrotik_ltap)
  map.put("mikrotik_rb4011", CommonMainDrawable0.mikrotik_rb4011)
  map.put("mikrotik_rb941_2nd_tc", CommonMainDrawable0.mikrotik_rb941_2nd_tc)
  // Each key must equal its property name exactly. A name added to CommonMainDrawable0 but not put
  // here is still reachable through Res.drawable but is missing from any name lookup on this map.
  map.put("mikrotik_rb951ui_2hnd", CommonMainDrawable0.mikrotik_rb951ui_2hnd)
}

/**
 * Holds one lazily initialised DrawableResource per image. The first access to the object only
 * creates the Lazy holders; no init_ function runs until its matching property is read. Kotlin's
 * lazy defaults to synchronized mode, so two threads reading the same property for the first time
 * still get one instance. Every later read, through Res.drawable or through the collected map,
 * returns that same object.
 */
internal object CommonMainDrawable0 {
  /**
   * If the initializer throws, the exception reaches the reader, the value stays unset, and the
   * next read runs init_app_icon_1024 again. After one successful run the value is fixed for the
   * life of the process.
   */
  val app_icon_1024: DrawableResource by
      lazy { init_app_icon_1024() }

  /**
   * The init_ functions are private top-level functions, so they are visible only inside this
   * file. These lazy blocks are the only callers shown, and no other file can build these
   * resources through them.
   */
  val ic_alert: DrawableResource by
      lazy { init_ic_alert() }

  val ic_app: DrawableResource by
      lazy { init_ic_app() }

  val ic_captive_portal: DrawableResource by
      lazy { init_ic_captive_portal() }

  val ic_color_circle: DrawableResource by
      lazy { init_ic_color_circle() }

  val ic_credentials_router: DrawableResource by
      lazy { init_ic_credentials_router() }

  val ic_crown: DrawableResource by
      lazy { init_ic_crown() }

  val ic_data_router: DrawableResource by
      lazy { init_ic_data_router() }

  val ic_fr_flag: DrawableResource by
      lazy { init_ic_fr_flag() }

  val ic_google: DrawableResource by
      lazy { init_ic_google() }

  val ic_key_vertical: DrawableResource by
      lazy { init_ic_key_vertical() }

  val ic_mail: DrawableResource by
      lazy { init_ic_mail() }

  val ic_memory: DrawableResource by
      lazy { init_ic_memory() }

  val ic_mikrothemes: DrawableResource by
      lazy { init_ic_mikrothemes() }

  val ic_mikroticket: DrawableResource by
      lazy { init_ic_mikroticket() }

  val ic_mikroticket_round: DrawableResource by
      lazy { init_ic_mikroticket_round() }

  val ic_model_antenna: DrawableResource by
      lazy { init_ic_model_antenna() }

  val ic_model_ap: DrawableResource by
      lazy { init_ic_model_ap() }

  val ic_model_cloud: DrawableResource by
      lazy { init_ic_model_cloud() }

  val ic_model_hex: DrawableResource by
      lazy { init_ic_model_hex() }

  val ic_model_lte: DrawableResource by
      lazy { init_ic_model_lte() }

  val ic_model_rack: DrawableResource by
      lazy { init_ic_model_rack() }

  val ic_model_router: DrawableResource by
      lazy { init_ic_model_router() }

  val ic_model_switch: DrawableResource by
      lazy { init_ic_model_switch() }

  val ic_offline: DrawableResource by
      lazy { init_ic_offline() }

  val ic_package: DrawableResource by
      lazy { init_ic_package() }

  val ic_passkey: DrawableResource by
      lazy { init_ic_passkey() }

  val ic_password_ticket: DrawableResource by
      lazy { init_ic_password_ticket() }

  val ic_pin_ticket: DrawableResource by
      lazy { init_ic_pin_ticket() }

  val ic_processor: DrawableResource by
      lazy { init_ic_processor() }

  val ic_qrcode: DrawableResource by
      lazy { init_ic_qrcode() }

  val ic_remote_access: DrawableResource by
      lazy { init_ic_remote_access() }

  val ic_router: DrawableResource by
      lazy { init_ic_router() }

  val ic_schedule: DrawableResource by
      lazy { init_ic_schedule() }

  val ic_unplug_router: DrawableResource by
      lazy { init_ic_unplug_router() }

  val ic_us_flag: DrawableResource by
      lazy { init_ic_us_flag() }

  val ic_user_ticket: DrawableResource by
      lazy { init_ic_user_ticket() }

  val ic_warning: DrawableResource by
      lazy { init_ic_warning() }

  val ic_winbox: DrawableResource by
      lazy { init_ic_winbox() }

  val illus_cloud: DrawableResource by
      lazy { init_illus_cloud() }

  val illus_mascot: DrawableResource by
      lazy { init_illus_mascot() }

  val illus_money: DrawableResource by
      lazy { init_illus_money() }

  val illus_tickets: DrawableResource by
      lazy { init_illus_tickets() }

  /**
   * The lazy properties from here to the end follow the same pattern as those above. Their order
   * matches the put calls in the collector, so the two lists can be checked line against line when
   * an entry is added or removed.
   */
  val mikrotik_cap: DrawableResource by
      lazy { init_mikrotik_cap() }

  val mikrotik_ccr: DrawableResource by
      lazy { init_mikrotik_ccr() }

  val mikrotik_crs: DrawableResource by
      lazy { init_mikrotik_crs() }

  val mikrotik_hapax_lite: DrawableResource by
      lazy { init_mikrotik_hapax_lite() }

  val mikrotik_l009: DrawableResource by
      lazy { init_mikrotik_l009() }

  val mikrotik_ltap: DrawableResource by
      lazy { init_mikrotik_ltap() }

  val mikrotik_rb4011: DrawableResource by
      lazy { init_mikrotik_rb4011() }

  val mikrotik_rb941_2nd_tc: DrawableResource by
      lazy { init_mikrotik_rb941_2nd_tc() }

  val mikrotik_rb951ui_2hnd: DrawableResource by
      lazy { init_mikrotik_rb951ui_2hnd() }
}

/**
 * The extension getter has no backing field and forwards to the cached object property. Because of
 * that, Res.drawable.app_icon_1024 and CommonMainDrawable0.app_icon_1024 are the same instance on
 * every read. Internal visibility limits the property to this module.
 */
internal val Res.drawable.app_icon_1024: DrawableResource
  get() = CommonMainDrawable0.app_icon_1024

/**
 * Builds the resource from an id and a set of variants. The single ResourceItem has an empty
 * qualifier set, so it has no locale, theme or density restriction and is used for every
 * configuration. The two -1 arguments are the offset and size, which mean the whole file is read
 * rather than a slice. The property name uses underscores, but the file on disk is
 * app-icon-1024.png with hyphens. Renaming the file means editing this path; the id and the
 * property name do not follow the file name.
 */
private fun init_app_icon_1024(): DrawableResource = DrawableResource(
  "drawable:app_icon_1024",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/app-icon-1024.png", -1, -1),
  )
)

internal val Res.drawable.ic_alert: DrawableResource
  get() = CommonMainDrawable0.ic_alert

/**
 * Unlike the png above, ic_alert points at an .xml file. Both formats are wrapped in the same
 * DrawableResource shape, so the extension in the path is the only place where this file tells
 * them apart.
 */
private fun init_ic_alert(): DrawableResource = DrawableResource(
  "drawable:ic_alert",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_alert.xml", -1, -1),
  )
)

/**
 * Every getter here is a read-only val with a custom get, so assigning through Res.drawable is
 * rejected at compile time.
 */
internal val Res.drawable.ic_app: DrawableResource
  get() = CommonMainDrawable0.ic_app

/**
 * For ic_app the id is "drawable:ic_app" and the path ends in drawable/ic_app.xml. Unlike
 * app_icon_1024, the property name, the id suffix and the file stem are the same text here.
 */
private fun init_ic_app(): DrawableResource = DrawableResource(
  "drawable:ic_app",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_app.xml", -1, -1),
  )
)

internal val Res.drawable.ic_captive_portal: DrawableResource
  get() = CommonMainDrawable0.ic_captive_portal

private fun init_ic_captive_portal(): DrawableResource = DrawableResource(
  "drawable:ic_captive_portal",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_captive_portal.xml", -1, -1),
  )
)

internal val Res.drawable.ic_color_circle: DrawableResource
  get() = CommonMainDrawable0.ic_color_circle

private fun init_ic_color_circle(): DrawableResource = DrawableResource(
  "drawable:ic_color_circle",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_color_circle.xml", -1, -1),
  )
)

internal val Res.drawable.ic_credentials_router: DrawableResource
  get() = CommonMainDrawable0.ic_credentials_router

/**
 * This is a .jpg file. Together with ic_data_router and ic_unplug_router it is one of only three
 * jpg entries; every other entry is .png or .xml.
 */
private fun init_ic_credentials_router(): DrawableResource = DrawableResource(
  "drawable:ic_credentials_router",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_credentials_router.jpg", -1, -1),
  )
)

internal val Res.drawable.ic_crown: DrawableResource
  get() = CommonMainDrawable0.ic_crown

private fun init_ic_crown(): DrawableResource = DrawableResource(
  "drawable:ic_crown",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_crown.xml", -1, -1),
  )
)

internal val Res.drawable.ic_data_router: DrawableResource
  get() = CommonMainDrawable0.ic_data_router

/**
 * Like ic_credentials_router, this points at a .jpg. Replacing the image with a png or xml file
 * means changing the extension in this path as well as the file itself.
 */
private fun init_ic_data_router(): DrawableResource = DrawableResource(
  "drawable:ic_data_router",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_data_router.jpg", -1, -1),
  )
)

internal val Res.drawable.ic_fr_flag: DrawableResource
  get() = CommonMainDrawable0.ic_fr_flag

/**
 * ic_fr_flag and ic_us_flag are separate resources, and each has an empty qualifier set. Nothing
 * in this file picks one by locale, so choosing between them is left to the code that reads them.
 */
private fun init_ic_fr_flag(): DrawableResource = DrawableResource(
  "drawable:ic_fr_flag",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_fr_flag.xml", -1, -1),
  )
)

internal val Res.drawable.ic_google: DrawableResource
  get() = CommonMainDrawable0.ic_google

private fun init_ic_google(): DrawableResource = DrawableResource(
  "drawable:ic_google",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_google.xml", -1, -1),
  )
)

internal val Res.drawable.ic_key_vertical: DrawableResource
  get() = CommonMainDrawable0.ic_key_vertical

private fun init_ic_key_vertical(): DrawableResource = DrawableResource(
  "drawable:ic_key_vertical",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_key_vertical.xml", -1, -1),
  )
)

internal val Res.drawable.ic_mail: DrawableResource
  get() = CommonMainDrawable0.ic_mail

private fun init_ic_mail(): DrawableResource = DrawableResource(
  "drawable:ic_mail",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_mail.xml", -1, -1),
  )
)

internal val Res.drawable.ic_memory: DrawableResource
  get() = CommonMainDrawable0.ic_memory

private fun init_ic_memory(): DrawableResource = DrawableResource(
  "drawable:ic_memory",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_memory.xml", -1, -1),
  )
)

internal val Res.drawable.ic_mikrothemes: DrawableResource
  get() = CommonMainDrawable0.ic_mikrothemes

private fun init_ic_mikrothemes(): DrawableResource = DrawableResource(
  "drawable:ic_mikrothemes",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_mikrothemes.xml", -1, -1),
  )
)

internal val Res.drawable.ic_mikroticket: DrawableResource
  get() = CommonMainDrawable0.ic_mikroticket

/**
 * ic_mikroticket and ic_mikroticket_round are two independent resources with their own png files.
 * Nothing here links them, so each is built and cached on its own.
 */
private fun init_ic_mikroticket(): DrawableResource = DrawableResource(
  "drawable:ic_mikroticket",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_mikroticket.png", -1, -1),
  )
)

internal val Res.drawable.ic_mikroticket_round: DrawableResource
  get() = CommonMainDrawable0.ic_mikroticket_round

private fun init_ic_mikroticket_round(): DrawableResource = DrawableResource(
  "drawable:ic_mikroticket_round",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_mikroticket_round.png", -1, -1),
  )
)

/**
 * The eight ic_model_ entries, antenna through switch, are all .xml files. The Res.drawable
 * properties are fixed at compile time, so choosing one by a computed name works only through the
 * collected map, with a key such as "ic_model_hex".
 */
internal val Res.drawable.ic_model_antenna: DrawableResource
  get() = CommonMainDrawable0.ic_model_antenna

private fun init_ic_model_antenna(): DrawableResource = DrawableResource(
  "drawable:ic_model_antenna",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_model_antenna.xml", -1, -1),
  )
)

internal val Res.drawable.ic_model_ap: DrawableResource
  get() = CommonMainDrawable0.ic_model_ap

private fun init_ic_model_ap(): DrawableResource = DrawableResource(
  "drawable:ic_model_ap",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_model_ap.xml", -1, -1),
  )
)

internal val Res.drawable.ic_model_cloud: DrawableResource
  get() = CommonMainDrawable0.ic_model_cloud

private fun init_ic_model_cloud(): DrawableResource = DrawableResource(
  "drawable:ic_model_cloud",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_model_cloud.xml", -1, -1),
  )
)

internal val Res.drawable.ic_model_hex: DrawableResource
  get() = CommonMainDrawable0.ic_model_hex

private fun init_ic_model_hex(): DrawableResource = DrawableResource(
  "drawable:ic_model_hex",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_model_hex.xml", -1, -1),
  )
)

internal val Res.drawable.ic_model_lte: DrawableResource
  get() = CommonMainDrawable0.ic_model_lte

private fun init_ic_model_lte(): DrawableResource = DrawableResource(
  "drawable:ic_model_lte",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_model_lte.xml", -1, -1),
  )
)

internal val Res.drawable.ic_model_rack: DrawableResource
  get() = CommonMainDrawable0.ic_model_rack

private fun init_ic_model_rack(): DrawableResource = DrawableResource(
  "drawable:ic_model_rack",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_model_rack.xml", -1, -1),
  )
)

internal val Res.drawable.ic_model_router: DrawableResource
  get() = CommonMainDrawable0.ic_model_router

/**
 * ic_model_router and ic_router below are separate entries pointing at separate files,
 * ic_model_router.xml and ic_router.xml. Changing one leaves the other untouched.
 */
private fun init_ic_model_router(): DrawableResource = DrawableResource(
  "drawable:ic_model_router",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_model_router.xml", -1, -1),
  )
)

internal val Res.drawable.ic_model_switch: DrawableResource
  get() = CommonMainDrawable0.ic_model_switch

private fun init_ic_model_switch(): DrawableResource = DrawableResource(
  "drawable:ic_model_switch",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_model_switch.xml", -1, -1),
  )
)

internal val Res.drawable.ic_offline: DrawableResource
  get() = CommonMainDrawable0.ic_offline

private fun init_ic_offline(): DrawableResource = DrawableResource(
  "drawable:ic_offline",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_offline.xml", -1, -1),
  )
)

internal val Res.drawable.ic_package: DrawableResource
  get() = CommonMainDrawable0.ic_package

private fun init_ic_package(): DrawableResource = DrawableResource(
  "drawable:ic_package",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_package.xml", -1, -1),
  )
)

internal val Res.drawable.ic_passkey: DrawableResource
  get() = CommonMainDrawable0.ic_passkey

private fun init_ic_passkey(): DrawableResource = DrawableResource(
  "drawable:ic_passkey",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_passkey.xml", -1, -1),
  )
)

internal val Res.drawable.ic_password_ticket: DrawableResource
  get() = CommonMainDrawable0.ic_password_ticket

/**
 * ic_password_ticket, ic_pin_ticket and ic_user_ticket are .png files, while the icons around them
 * are mostly .xml. Swapping one of them for an xml file means changing the extension in its path.
 */
private fun init_ic_password_ticket(): DrawableResource = DrawableResource(
  "drawable:ic_password_ticket",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_password_ticket.png", -1, -1),
  )
)

internal val Res.drawable.ic_pin_ticket: DrawableResource
  get() = CommonMainDrawable0.ic_pin_ticket

private fun init_ic_pin_ticket(): DrawableResource = DrawableResource(
  "drawable:ic_pin_ticket",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_pin_ticket.png", -1, -1),
  )
)

internal val Res.drawable.ic_processor: DrawableResource
  get() = CommonMainDrawable0.ic_processor

private fun init_ic_processor(): DrawableResource = DrawableResource(
  "drawable:ic_processor",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_processor.xml", -1, -1),
  )
)

internal val Res.drawable.ic_qrcode: DrawableResource
  get() = CommonMainDrawable0.ic_qrcode

/**
 * The path is a plain string checked only when the file is read, not when the DrawableResource is
 * built. A typo in the path or the extension does not stop this function from returning a value.
 */
private fun init_ic_qrcode(): DrawableResource = DrawableResource(
  "drawable:ic_qrcode",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_qrcode.xml", -1, -1),
  )
)

internal val Res.drawable.ic_remote_access: DrawableResource
  get() = CommonMainDrawable0.ic_remote_access

private fun init_ic_remote_access(): DrawableResource = DrawableResource(
  "drawable:ic_remote_access",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_remote_access.xml", -1, -1),
  )
)

internal val Res.drawable.ic_router: DrawableResource
  get() = CommonMainDrawable0.ic_router

private fun init_ic_router(): DrawableResource = DrawableResource(
  "drawable:ic_router",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_router.xml", -1, -1),
  )
)

internal val Res.drawable.ic_schedule: DrawableResource
  get() = CommonMainDrawable0.ic_schedule

private fun init_ic_schedule(): DrawableResource = DrawableResource(
  "drawable:ic_schedule",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_schedule.xml", -1, -1),
  )
)

internal val Res.drawable.ic_unplug_router: DrawableResource
  get() = CommonMainDrawable0.ic_unplug_router

/**
 * This is the third and last .jpg entry, after ic_credentials_router and ic_data_router.
 */
private fun init_ic_unplug_router(): DrawableResource = DrawableResource(
  "drawable:ic_unplug_router",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_unplug_router.jpg", -1, -1),
  )
)

internal val Res.drawable.ic_us_flag: DrawableResource
  get() = CommonMainDrawable0.ic_us_flag

/**
 * Paired with ic_fr_flag above; it has the same empty qualifier set and the same .xml format.
 */
private fun init_ic_us_flag(): DrawableResource = DrawableResource(
  "drawable:ic_us_flag",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_us_flag.xml", -1, -1),
  )
)

internal val Res.drawable.ic_user_ticket: DrawableResource
  get() = CommonMainDrawable0.ic_user_ticket

private fun init_ic_user_ticket(): DrawableResource = DrawableResource(
  "drawable:ic_user_ticket",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_user_ticket.png", -1, -1),
  )
)

internal val Res.drawable.ic_warning: DrawableResource
  get() = CommonMainDrawable0.ic_warning

private fun init_ic_warning(): DrawableResource = DrawableResource(
  "drawable:ic_warning",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_warning.xml", -1, -1),
  )
)

internal val Res.drawable.ic_winbox: DrawableResource
  get() = CommonMainDrawable0.ic_winbox

/**
 * ic_winbox is a .png, unlike most ic_ entries. Its id "drawable:ic_winbox" and its map key
 * "ic_winbox" differ only by the "drawable:" prefix.
 */
private fun init_ic_winbox(): DrawableResource = DrawableResource(
  "drawable:ic_winbox",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/ic_winbox.png", -1, -1),
  )
)

/**
 * The four illus_ entries are .png files referenced the same way. File size has no effect on when
 * they are built, because each DrawableResource only records an id and a path; no file is opened
 * in this file.
 */
internal val Res.drawable.illus_cloud: DrawableResource
  get() = CommonMainDrawable0.illus_cloud

private fun init_illus_cloud(): DrawableResource = DrawableResource(
  "drawable:illus_cloud",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/illus_cloud.png", -1, -1),
  )
)

internal val Res.drawable.illus_mascot: DrawableResource
  get() = CommonMainDrawable0.illus_mascot

private fun init_illus_mascot(): DrawableResource = DrawableResource(
  "drawable:illus_mascot",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/illus_mascot.png", -1, -1),
  )
)

internal val Res.drawable.illus_money: DrawableResource
  get() = CommonMainDrawable0.illus_money

private fun init_illus_money(): DrawableResource = DrawableResource(
  "drawable:illus_money",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/illus_money.png", -1, -1),
  )
)

internal val Res.drawable.illus_tickets: DrawableResource
  get() = CommonMainDrawable0.illus_tickets

private fun init_illus_tickets(): DrawableResource = DrawableResource(
  "drawable:illus_tickets",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/illus_tickets.png", -1, -1),
  )
)

/**
 * The nine mikrotik_ entries from here to the end are all .png files, and each file stem equals
 * its property name.
 */
internal val Res.drawable.mikrotik_cap: DrawableResource
  get() = CommonMainDrawable0.mikrotik_cap

private fun init_mikrotik_cap(): DrawableResource = DrawableResource(
  "drawable:mikrotik_cap",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/mikrotik_cap.png", -1, -1),
  )
)

internal val Res.drawable.mikrotik_ccr: DrawableResource
  get() = CommonMainDrawable0.mikrotik_ccr

private fun init_mikrotik_ccr(): DrawableResource = DrawableResource(
  "drawable:mikrotik_ccr",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/mikrotik_ccr.png", -1, -1),
  )
)

internal val Res.drawable.mikrotik_crs: DrawableResource
  get() = CommonMainDrawable0.mikrotik_crs

private fun init_mikrotik_crs(): DrawableResource = DrawableResource(
  "drawable:mikrotik_crs",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/mikrotik_crs.png", -1, -1),
  )
)

internal val Res.drawable.mikrotik_hapax_lite: DrawableResource
  get() = CommonMainDrawable0.mikrotik_hapax_lite

private fun init_mikrotik_hapax_lite(): DrawableResource = DrawableResource(
  "drawable:mikrotik_hapax_lite",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/mikrotik_hapax_lite.png", -1, -1),
  )
)

internal val Res.drawable.mikrotik_l009: DrawableResource
  get() = CommonMainDrawable0.mikrotik_l009

/**
 * For mikrotik_l009 the id is "drawable:mikrotik_l009" and the path ends in
 * drawable/mikrotik_l009.png. Digits stay exactly as they are in the name, id and path.
 */
private fun init_mikrotik_l009(): DrawableResource = DrawableResource(
  "drawable:mikrotik_l009",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/mikrotik_l009.png", -1, -1),
  )
)

internal val Res.drawable.mikrotik_ltap: DrawableResource
  get() = CommonMainDrawable0.mikrotik_ltap

private fun init_mikrotik_ltap(): DrawableResource = DrawableResource(
  "drawable:mikrotik_ltap",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/mikrotik_ltap.png", -1, -1),
  )
)

internal val Res.drawable.mikrotik_rb4011: DrawableResource
  get() = CommonMainDrawable0.mikrotik_rb4011

private fun init_mikrotik_rb4011(): DrawableResource = DrawableResource(
  "drawable:mikrotik_rb4011",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/mikrotik_rb4011.png", -1, -1),
  )
)

internal val Res.drawable.mikrotik_rb941_2nd_tc: DrawableResource
  get() = CommonMainDrawable0.mikrotik_rb941_2nd_tc

/**
 * Digits and underscores are kept as they are in every form of the name: the map key
 * "mikrotik_rb941_2nd_tc", the id "drawable:mikrotik_rb941_2nd_tc" and the path ending
 * mikrotik_rb941_2nd_tc.png.
 */
private fun init_mikrotik_rb941_2nd_tc(): DrawableResource = DrawableResource(
  "drawable:mikrotik_rb941_2nd_tc",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/mikrotik_rb941_2nd_tc.png", -1, -1),
  )
)

internal val Res.drawable.mikrotik_rb951ui_2hnd: DrawableResource
  get() = CommonMainDrawable0.mikrotik_rb951ui_2hnd

/**
 * For an image to be reachable both by property and by name, it needs four pieces in this file: a
 * put call in the collector, a lazy val in CommonMainDrawable0, a Res.drawable getter and an init_
 * function like this one.
 */
private fun init_mikrotik_rb951ui_2hnd(): DrawableResource = DrawableResource(
  "drawable:mikrotik_rb951ui_2hnd",
  setOf(
    ResourceItem(setOf(), "composeResources/zenrolia.composeapp.generated.resources/drawable/mikrotik_rb951ui_2hnd.png", -1, -1),
  )
)
