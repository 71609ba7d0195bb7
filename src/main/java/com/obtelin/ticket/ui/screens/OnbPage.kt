/*
 * Holds one onboarding page: an illustration with its title and body.
 */
package com.obtelin.ticket.ui.screens

import org.jetbrains.compose.resources.DrawableResource

internal data class OnbPage(val illus: DrawableResource, val title: String, val body: String)
