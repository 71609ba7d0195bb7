package com.obtelin.ticket.platform

/** Types de son joués par l'app. */
enum class JpSound { Success, Error, Print, Tap, RadarSweep, RadarPing, NewRouter }
