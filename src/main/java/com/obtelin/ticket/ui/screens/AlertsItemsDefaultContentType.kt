package com.obtelin.ticket.ui.screens
