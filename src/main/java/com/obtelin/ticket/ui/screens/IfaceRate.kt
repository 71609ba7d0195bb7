package com.obtelin.ticket.ui.screens

    /** One sampled rate row (current throughput, peaks, history). */
    internal data class IfaceRate(
        val name: String,
        val type: String,
        val running: Boolean,
        val rx: Long,
        val tx: Long,
        val rxPeak: Long,
        val txPeak: Long,
        val downHist: List<Long>,
        val upHist: List<Long>,
    )
