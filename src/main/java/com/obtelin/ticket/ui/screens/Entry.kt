/*
 * Pairs a name and path with a directory flag and a nullable RouterFile.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.files.RouterFile

internal data class Entry(val name: String, val path: String, val dir: Boolean, val file: RouterFile?)
