package com.elrono.bodegaintermec.speech

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Speaks the screens' messages in Spanish through the device's text-to-speech engine.
 */
class TTSManager {
    private var mTts: TextToSpeech? = null

    fun init(context: Context) {
        mTts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                mTts?.language = Locale("es", "ES")
            }
        }
    }

    /**
     * Starts a new queue with this text, dropping what was still being said.
     */
    fun initQueue(text: String) {
        mTts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
    }

    fun shutDown() {
        mTts?.stop()
        mTts?.shutdown()
    }
}
