/*
 * Lists the animation assets. Each constant maps to a JSON resource path under files/, and new
 * animations are added as constants.
 */
package com.obtelin.ticket.ui.components

/** Bundled animation assets. `file` is the resource path of the animation. */
enum class JpAnim(val file: String) {
    Success("files/anim_success.json"),
    Sync("files/anim_sync.json"),
    Setup("files/anim_setup.json"),
    RouterDark("files/anim_router_dark.json"),
    Cut("files/anim_cut.json"),
}
