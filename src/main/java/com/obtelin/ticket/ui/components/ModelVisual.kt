package com.obtelin.ticket.ui.components

import org.jetbrains.compose.resources.DrawableResource

/**
 * Drawable shown for a model, and whether it is a photo.
 */
internal data class ModelVisual(
    val res: DrawableResource,
    val hasPhoto: Boolean,
)
