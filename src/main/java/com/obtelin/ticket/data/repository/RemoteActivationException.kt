/*
 * Exception carrying the stage-specific timeout messages of the remote access workflow.
 */
package com.obtelin.ticket.data.repository

internal class RemoteActivationException(message: String) : IllegalStateException(message)
