/*
 * State of a single remote access step: running, done or failed.
 */
package com.obtelin.ticket.data.repository

enum class RemoteAccessStepState { Running, Done, Failed }
