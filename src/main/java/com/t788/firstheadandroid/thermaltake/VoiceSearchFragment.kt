/*
 * Drives a voice-control screen: pressing and releasing a button starts a SpeechRecognizer, and
 * the recognized text is matched against phrases loaded from VoiceDbHelper for the current locale.
 * Each matched phrase sets a flag in matchedFlags under its mode, and applyCommand turns flagged
 * entries into Command objects passed to dispatchCommand. Permissions are checked on every
 * onResume, and the recognizer is rebuilt there. onCreate must run first because it fills locale,
 * voices, the dialog and the icon URIs that later calls read. SpeechListener keeps the speaking
 * flag in step with the recognizer so a new session is not started while one is running.
 */
package com.t788.firstheadandroid.thermaltake

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.drawee.view.SimpleDraweeView
import com.t788.firstheadandroid.BaseFragment
import com.t788.firstheadandroid.MainActivity
import com.t788.firstheadandroid.R
import com.t788.firstheadandroid.ViewIds
import com.t788.firstheadandroid.d.Command
import framework.android.app.support.common.ContextUtils
import lib.common.app.ui.dialog.DialogHelper
import java.util.Locale

class VoiceSearchFragment(private val device: EffectKind) : BaseFragment() {
  private lateinit var dialogEnableSR: AlertDialog
  private lateinit var helper: VoiceDbHelper
  private lateinit var voices: ArrayList<Voice>
  private lateinit var locale: Locale
  private lateinit var uriIconIdle: String
  private lateinit var uriIconWork: String
  private lateinit var recognizer: SpeechRecognizer
  private var speaking = false
  /**
   * One slot per voice mode, indexed by Voice.mode. A 1 marks a mode matched in the latest
   * results, and onSpeechResults resets every slot to 0 first.
   */
  private val matchedFlags = Array(9) { 0 }
  private var permissionGranted = false
  private var recognitionAvailable = false
  private var speedLevel = 4
  /**
   * Holds the main and vice mode. onCreate sets it from the saved effect, and a mode phrase
   * overwrites it in applyCommand.
   */
  private val range = intArrayOf(0, 13)

  companion object {
    fun create(device: EffectKind): VoiceSearchFragment {
      return VoiceSearchFragment(device)
    }
  }

  /**
   * Substrings are tested in order, so the first hit wins. For example, a locale whose string is
   * "zh_CN_#Hans" lowercases to "zh_cn_#hans" and gives 6. A Russian locale string that also
   * contains "us" or "ua" skips 11 and falls through to the later checks.
   */
  private fun getLanguageIndex(locale: Locale) : Int {
    val lang = locale.toString().toLowerCase(Locale.getDefault())
    return when {
      lang.contains("zh") -> if (lang.contains("hans")) 6 else 5
      lang.contains("de") -> 8
      lang.contains("ja") -> 9
      lang.contains("ko") -> 10
      lang.contains("ru") && !lang.contains("us") && !lang.contains("ua") -> 11
      lang.contains("es") -> 12
      lang.contains("it") -> 13
      lang.contains("th") -> 14
      lang.contains("pt") -> 15
      else -> 4
    }
  }

  /**
   * Keys above 3, and the early returns in key 3, end here without dispatching anything.
   */
  private fun applyCommand(key: Int, item: Voice) {
    val command = when (key) {
      0 -> {
        // "5,7" sets range to [5, 7], while "5" sets it to [5, -1]; only range[0] goes into the
        // command.
        val modes = item.command.split(",")
        range[0] = modes[0].toInt()
        range[1] = if (modes.size > 1) modes[1].toInt() else -1
        Command.CommandBuilder().apply {
          setCommand(99)
          setMode(range[0])
        }.build()
      }

      1 -> {
        // -2 steps up, -1 steps down, any other value is taken as the level itself
        val value = if (item.command.toInt() == -2) speedLevel + 1 else if (item.command.toInt() == -1) speedLevel - 1 else item.command.toInt()
        // This clamps speedLevel to 0..4. For example, a level of 4 with "-2" gives 5, which is
        // stored as 4.
        speedLevel = if (value < 0) 0 else value
        speedLevel = if (speedLevel > 4) 4 else speedLevel
        Command.CommandBuilder().apply {
          setCommand(7)
          setSpeed(speedLevel)
        }.build()
      }

      2 -> {
        Command.CommandBuilder().apply {
          setCommand(8)
          setBrightness(item.command.toInt())
        }.build()
      }

      3 -> {
        // Each part is trimmed, so "255, 0, 128" is accepted. Any count other than three parts
        // returns without a command.
        val rgb = item.command.split(",")
        if (rgb.size != 3) return
        Command.CommandBuilder().apply {
          setCommand(2)
          setRgbColor(Color.rgb(rgb[0].trim().toInt(), rgb[1].trim().toInt(), rgb[2].trim().toInt()))
        }.build()
      }

      else -> null
    } ?: return
    dispatchCommand(command)
  }

  /**
   * The keys and the SparseArray entries are filled together in onSpeechResults, so each flagged
   * key has a voice. Devices with id 1 get no commands.
   */
  private fun applyMatchedVoices(list: SparseArray<Voice>) {
    if (device.id == 1) return
    matchedFlags.forEachIndexed { key, value ->
      if (value == 1) applyCommand(key, list.get(key))
    }
  }

  // Uses the system's default recognition service when it is installed, else the first one found
  private fun startRecognizer() {
    context?.apply {
      try {
        run setup@{
          // If the setting cannot be parsed, setup ends here and recognitionAvailable keeps its
          // previous value.
          val id = ComponentName.unflattenFromString(Settings.Secure.getString(contentResolver, "voice_recognition_service")) ?: return@setup
          val list = packageManager.queryIntentServices(Intent("android.speech.RecognitionService"), PackageManager.MATCH_ALL)
          if (list.size <= 0) { recognitionAvailable = false; return@setup }
          recognitionAvailable = list.any { it.serviceInfo.packageName == id.packageName }
          // The default service is used when it is among the installed ones; otherwise the first
          // found service is bound explicitly. Either way, recognition counts as available
          // afterwards. A recognizer from an earlier call is destroyed first.
          if (this@VoiceSearchFragment::recognizer.isInitialized) recognizer.destroy()
          recognizer = if (recognitionAvailable) SpeechRecognizer.createSpeechRecognizer(this) else SpeechRecognizer.createSpeechRecognizer(this, ComponentName(list[0].serviceInfo.packageName, list[0].serviceInfo.name))
          recognizer.setRecognitionListener(SpeechListener())
          recognitionAvailable = true
        }
      } catch (_: PackageManager.NameNotFoundException) {
        recognitionAvailable = false
      } catch (_: NullPointerException) {
        recognitionAvailable = false
      }
      // The dialog is shown only while the fragment is attached, so it is never shown over a
      // detached fragment.
      if (recognitionAvailable.not() && isDetached.not() && isAdded) { dialogEnableSR.show() }
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // 1008 is the code used by both permission requests. An empty grantResults, from an
    // interrupted request, grants nothing.
    if (requestCode == 1008 && grantResults.isNotEmpty() && grantResults.contains(PackageManager.PERMISSION_DENIED).not()) {
      permissionGranted = true
      startRecognizer()
    }
  }

  override fun onResume() {
    super.onResume()
    context?.let {
      // All three permissions must be held; otherwise they are requested under 1008 and the
      // recognizer starts from onRequestPermissionsResult.
      permissionGranted = ContextUtils.hasPermissions(it, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
      if (permissionGranted) { startRecognizer() } else activity?.apply { ContextUtils.requestPermissions(this, this, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), 1008) }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<SimpleDraweeView>(ViewIds.startButton).setImageURI(uriIconIdle)
    // The DOWN event swaps in the working icon and the UP event restores the idle one, then starts
    // listening. If a session is already speaking or no recognizer is available, performClick runs
    // instead.
    requireView().findViewById<SimpleDraweeView>(ViewIds.startButton).setOnTouchListener { v, event ->
      when (event.action) {
        MotionEvent.ACTION_DOWN -> { requireView().findViewById<SimpleDraweeView>(ViewIds.startButton).setImageURI(uriIconWork) }
        MotionEvent.ACTION_UP -> {
          requireView().findViewById<SimpleDraweeView>(ViewIds.startButton).setImageURI(uriIconIdle)
          if (permissionGranted) {
            if (speaking.not() && recognitionAvailable) recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
              putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
              // The language is passed as a language tag, e.g. "de-DE".
              putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag())
            }) else v?.performClick()
          } else activity?.apply { ContextUtils.requestPermissions(this, this, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), 1008) }
        }
        else -> {}
      }
      // Returning true consumes every touch event, so the button's own click handling only runs
      // through performClick.
      true
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The preference key combines the device name with fixed parts; the stored int indexes
    // effectNames(0) and defaults to 0.
    val key = "${device.name}, 0, last"
    (activity as? MainActivity)?.apply {
      // If the effect is missing, range becomes [0, 0]; without a current device the fallback
      // apply also zeroes both slots.
      currentDevice?.apply { effectRepository.getEffect(effectNames(0)[getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).getInt(key, 0)])?.command.also { range[0] = it?.main ?: 0; range[1] = it?.vice ?: 0 } } ?: apply { range[0] = 0; range[1] = 0 }
    }

    // locale must be set before queryIntents, because it both picks the phrase set and supplies
    // the recognition language tag.
    locale = resources.configuration.locales[0]
    context?.run {
      VoiceDbHelper(this).apply {
        helper = this
        voices = this.queryIntents(getLanguageIndex(locale))
      }

      dialogEnableSR = DialogHelper.createMessageDialog(this, R.string.str_t31, R.string.str_t291) {
        // The positive button opens a store page for a recognition app, and the negative button
        // opens system settings.
        setPositiveButton(R.string.str_t292, { r, _ -> this@run.startActivity(Intent(Intent.ACTION_VIEW).apply { this.data = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox") }); r.dismiss() })
        setNegativeButton(R.string.str_t293, { r, _ -> this@VoiceSearchFragment.startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0); r.dismiss() })
      }
    }
    // The icon strings are built here so that onViewCreated can load them, using the "res" scheme
    // with the drawable id as the path.
    uriIconIdle = Uri.Builder().scheme("res").path(R.drawable.voice.toString()).build().toString()
    uriIconWork = Uri.Builder().scheme("res").path(R.drawable.voice_touch.toString()).build().toString()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_voice, container, false)
  }

  override fun onDestroy() {
    super.onDestroy()
    // helper, voices and dialogEnableSR are always set in onCreate when a context exists; the
    // recognizer may never have been created, hence the check.
    helper.close()
    if (::recognizer.isInitialized) {
      recognizer.stopListening()
      recognizer.destroy()
    }
    voices.clear()
  }

  /**
   * Matching runs on every candidate string until one is fully consumed. Each matched phrase is
   * removed from the text, so the same words do not match twice. Only the first voice matched per
   * mode is kept, so a later voice with the same mode is ignored.
   */
  fun onSpeechResults(list: ArrayList<String>) {
    matchedFlags.fill(0)
    val stringBuilder = StringBuilder()
    val matchedVoices = SparseArray<Voice>()
    results@ for (result in list) {
      var speech = result.trim().toLowerCase(Locale.getDefault())
      for (voice in voices) {
        for (value in voice.values) {
          if (speech.contains(value.trim())) {
            speech = speech.replace(value, "")
            if (matchedFlags[voice.mode] == 0) {
              matchedFlags[voice.mode] = 1
              stringBuilder.append(voice.name).append(", ")
              matchedVoices.append(voice.mode, voice)
            }
            if (speech.isEmpty()) break@results
          }
        }
      }
    }

    if (stringBuilder.isNotEmpty()) {
      applyMatchedVoices(matchedVoices)
      // Names are joined with ", " and the trailing separator is cut, so "A, B, " is shown as "A,
      // B".
      requireView().findViewById<TextView>(ViewIds.resultText).text = stringBuilder.run { delete(this.length - 2, this.length).toString() }
    } else {
      // No match shows a fixed message and sends no command.
      requireView().findViewById<TextView>(ViewIds.resultText).text = getString(R.string.str_v2)
    }
  }

  inner class SpeechListener : RecognitionListener {
    override fun onRmsChanged(rmsdB: Float) {}

    override fun onPartialResults(p0: Bundle?) {}

    override fun onEvent(p0: Int, p1: Bundle?) {}

    override fun onReadyForSpeech(params: Bundle?) { }

    /**
     * speaking is set here and cleared on end or error, which blocks new startListening calls from
     * the touch handler.
     */
    override fun onBeginningOfSpeech() { speaking = true; requireView().findViewById<SpeechView>(ViewIds.speech).startAnimation() }

    override fun onBufferReceived(buffer: ByteArray?) { }

    override fun onEndOfSpeech() { speaking = false; requireView().findViewById<SpeechView>(ViewIds.speech).stopAnimation() }

    override fun onError(error: Int) { speaking = false; requireView().findViewById<SpeechView>(ViewIds.speech).stopAnimation() }

    /**
     * A null bundle or a missing result list returns without touching the display.
     */
    override fun onResults(results: Bundle?) { onSpeechResults(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: return) }
  }
}
