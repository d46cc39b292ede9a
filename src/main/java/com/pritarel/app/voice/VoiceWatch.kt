/*
 * Keeps an on/off flag per mode in private preferences under "enabled_<mode name>", and plays a
 * spoken sample. preview builds a new TextToSpeech engine each time and speaks only after
 * initialisation succeeds. The engine is shut down when speech finishes, fails, or a newer preview
 * replaces it.
 */
package com.pritarel.app.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.pritarel.app.core.ServiceLocator
import java.util.Locale

/** 语音播报新订单的开关（按身份分别保存在 SharedPreferences），以及开启时的试听。 */
object VoiceWatch {
    enum class Mode { STORE_A }

    private const val PREFS = "voice_watch"
    private const val SAMPLE = "您有新的订单，请及时处理"

    private fun prefs() = ServiceLocator.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 默认关闭。 */
    fun isEnabled(mode: Mode): Boolean = prefs().getBoolean("enabled_${mode.name}", false)

    fun setEnabled(enabled: Boolean, mode: Mode) {
        prefs().edit().putBoolean("enabled_${mode.name}", enabled).apply()
    }

    /** 当前试听用的引擎；播完（或出错）后释放。 */
    @Volatile private var tts: TextToSpeech? = null

    /** 用系统 TTS 读一句示例播报。 */
    fun preview(mode: Mode) {
        // The previous engine is shut down first, so overlapping previews do not speak together.
        tts?.shutdown()
        var engine: TextToSpeech? = null
        engine = TextToSpeech(ServiceLocator.appContext) { status ->
            val t = engine ?: return@TextToSpeech
            if (status != TextToSpeech.SUCCESS) { release(t); return@TextToSpeech }
            t.language = Locale.CHINA
            t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) = release(t)
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = release(t)
            })
            // QUEUE_FLUSH drops anything queued on this engine before the sample.
            t.speak(SAMPLE, TextToSpeech.QUEUE_FLUSH, null, "preview_${mode.name}")
        }
        tts = engine
    }

    private fun release(t: TextToSpeech) {
        t.shutdown()
        // The identity check stops an older engine's release from clearing a newer engine stored
        // in tts.
        if (tts === t) tts = null
    }
}
