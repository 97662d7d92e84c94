package com.prinorio.chat

import android.app.Application

class ChatApplication : Application() {
    // Created on first use, so the relay setting can be set before anything reads it.
    internal val chat by lazy {
        AppViewModel(ChatStorage(this), RelayApi(System.getProperty("prinorio.relay", RelayApi.SITE)))
            .also { it.watchGenerations(this) }
    }
}
