/*
 * Holds the common drawable resource handles as lazily built properties of one object. Each
 * DrawableResource is created by its matching init function the first time that property is read,
 * then reused on every later read. Nothing here loads image data: a property only yields the
 * handle that later loading code resolves. The object keeps no other state, and no call order is
 * required, since any property can be read first.
 */
package zenrolia.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource

/**
 * Accessing the object for the first time creates one Lazy holder per property but builds no
 * resource. Each handle stays unbuilt until its own property is read, so images the program never
 * shows never have their handles constructed.
 */
internal object CommonMainDrawable0 {
  /**
   * The lazy delegate uses the default synchronized mode. If two threads read this property at
   * once, the init function still runs only once and both get the same instance. If the init call
   * throws, nothing is cached and the next read retries.
   */
  public val app_icon_1024: DrawableResource by lazy { init_app_icon_1024() }

  public val ic_alert: DrawableResource by lazy { init_ic_alert() }

  public val ic_app: DrawableResource by lazy { init_ic_app() }

  public val ic_captive_portal: DrawableResource by lazy { init_ic_captive_portal() }

  public val ic_color_circle: DrawableResource by lazy { init_ic_color_circle() }

  public val ic_credentials_router: DrawableResource by lazy { init_ic_credentials_router() }

  public val ic_crown: DrawableResource by lazy { init_ic_crown() }

  public val ic_data_router: DrawableResource by lazy { init_ic_data_router() }

  public val ic_fr_flag: DrawableResource by lazy { init_ic_fr_flag() }

  public val ic_google: DrawableResource by lazy { init_ic_google() }

  public val ic_key_vertical: DrawableResource by lazy { init_ic_key_vertical() }

  public val ic_mail: DrawableResource by lazy { init_ic_mail() }

  public val ic_memory: DrawableResource by lazy { init_ic_memory() }

  public val ic_mikrothemes: DrawableResource by lazy { init_ic_mikrothemes() }

  public val ic_mikroticket: DrawableResource by lazy { init_ic_mikroticket() }

  public val ic_mikroticket_round: DrawableResource by lazy { init_ic_mikroticket_round() }

  public val ic_model_antenna: DrawableResource by lazy { init_ic_model_antenna() }

  public val ic_model_ap: DrawableResource by lazy { init_ic_model_ap() }

  public val ic_model_cloud: DrawableResource by lazy { init_ic_model_cloud() }

  public val ic_model_hex: DrawableResource by lazy { init_ic_model_hex() }

  public val ic_model_lte: DrawableResource by lazy { init_ic_model_lte() }

  public val ic_model_rack: DrawableResource by lazy { init_ic_model_rack() }

  public val ic_model_router: DrawableResource by lazy { init_ic_model_router() }

  public val ic_model_switch: DrawableResource by lazy { init_ic_model_switch() }

  /**
   * Each remaining property follows the same rule: the first read triggers one init call, and
   * later reads return the cached handle.
   */
  public val ic_offline: DrawableResource by lazy { init_ic_offline() }

  public val ic_package: DrawableResource by lazy { init_ic_package() }

  public val ic_passkey: DrawableResource by lazy { init_ic_passkey() }

  public val ic_password_ticket: DrawableResource by lazy { init_ic_password_ticket() }

  public val ic_pin_ticket: DrawableResource by lazy { init_ic_pin_ticket() }

  public val ic_processor: DrawableResource by lazy { init_ic_processor() }

  public val ic_qrcode: DrawableResource by lazy { init_ic_qrcode() }

  public val ic_remote_access: DrawableResource by lazy { init_ic_remote_access() }

  public val ic_router: DrawableResource by lazy { init_ic_router() }

  public val ic_schedule: DrawableResource by lazy { init_ic_schedule() }

  public val ic_unplug_router: DrawableResource by lazy { init_ic_unplug_router() }

  public val ic_us_flag: DrawableResource by lazy { init_ic_us_flag() }

  public val ic_user_ticket: DrawableResource by lazy { init_ic_user_ticket() }

  public val ic_warning: DrawableResource by lazy { init_ic_warning() }

  public val ic_winbox: DrawableResource by lazy { init_ic_winbox() }

  public val illus_cloud: DrawableResource by lazy { init_illus_cloud() }

  public val illus_mascot: DrawableResource by lazy { init_illus_mascot() }

  public val illus_money: DrawableResource by lazy { init_illus_money() }

  public val illus_tickets: DrawableResource by lazy { init_illus_tickets() }

  /**
   * A property and the init function it calls are paired only by the call inside each lazy block,
   * so renaming either side requires editing that call to keep them linked.
   */
  public val mikrotik_cap: DrawableResource by lazy { init_mikrotik_cap() }

  public val mikrotik_ccr: DrawableResource by lazy { init_mikrotik_ccr() }

  public val mikrotik_crs: DrawableResource by lazy { init_mikrotik_crs() }

  public val mikrotik_hapax_lite: DrawableResource by lazy { init_mikrotik_hapax_lite() }

  public val mikrotik_l009: DrawableResource by lazy { init_mikrotik_l009() }

  public val mikrotik_ltap: DrawableResource by lazy { init_mikrotik_ltap() }

  public val mikrotik_rb4011: DrawableResource by lazy { init_mikrotik_rb4011() }

  public val mikrotik_rb941_2nd_tc: DrawableResource by lazy { init_mikrotik_rb941_2nd_tc() }

  public val mikrotik_rb951ui_2hnd: DrawableResource by lazy { init_mikrotik_rb951ui_2hnd() }
}
