package com.lanlavel.goodvoicerecorder.models

import java.io.Serializable

// duration is in whole seconds.
data class Recording(val id: Long, val title: String, val duration: Int) : Serializable
