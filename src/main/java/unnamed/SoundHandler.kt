/*
 * A channel handler whose four untyped slots are read as different types depending on the method
 * called. Each method casts the slots to its own role, so an instance works only in the role its
 * slots were filled for. onMethodCall routes "pickSystem", "play", "stop" and "probe" to the sound
 * methods and turns any thrown error into a success reply. playSound stops the previous playback
 * first, and stopPlayback releases the player and abandons audio focus, so at most one player is
 * held. release tears down EGL objects and resets the slots to EGL "none" values.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Build
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.Surface
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.util.Locale
import java.util.Objects

class SoundHandler : ChannelHandler {
	// The four slots are shared by every role of this class (message channel,
	// readable text, EGL surface, sound player, refresh task), so they stay untyped.
	@JvmField
	var pendingResult: Any? = null

	@JvmField
	var activity: Any? = null

	@JvmField
	var player: Any? = null

	@JvmField
	var audioFocus: Any? = null

	/**
	 * Channel layout: the bus goes in pendingResult, the name in activity, the codec in player and
	 * the queue in audioFocus; the codec and name getters read them back.
	 */
	constructor(messenger: MessageBus, name: String, codec: PayloadCodec, taskQueue: TaskQueue?) {
		this.pendingResult = messenger
		this.activity = name
		this.player = codec
		this.audioFocus = taskQueue
	}

	constructor()

	// Channel role: the codec and name slots as a basic message channel reads them.
	val codec: Any?
		get() = player

	val name: Any?
		get() = activity

	/**
	 * Text role: activity holds the text, audioFocus a StringAttribute list, player a URL and
	 * pendingResult a language tag. With no text the method returns null.
	 */
	fun toSpannableString(): SpannableString? {
		if (activity as String? == null) {
			return null
		}
		val text = activity as String
		val string = SpannableString(text)
		val attributes = audioFocus as List<*>?
		if (attributes != null) {
			for (item in attributes) {
				val attribute = item as StringAttribute
				// Ordinal 0 marks the range as verbatim speech, 1 applies the attribute's locale,
				// and other ordinals add no span.
				when (IntEnums.ordinal(attribute.type)) {
					0 -> string.setSpan(
						TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
						attribute.start,
						attribute.end,
						0,
					)

					1 -> {
						val locale = Locale.forLanguageTag(attribute.locale)
						string.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
					}
				}
			}
		}
		val url = player as String?
		if (url != null && url.isNotEmpty()) {
			// The URL and locale spans cover the whole text, 0 to length, while attribute spans
			// keep their own ranges; empty strings add nothing.
			string.setSpan(URLSpan(url), 0, text.length, 0)
		}
		val localeTag = pendingResult as String?
		if (localeTag != null && localeTag.isNotEmpty()) {
			val locale = Locale.forLanguageTag(localeTag)
			string.setSpan(LocaleSpan(locale), 0, text.length, 0)
		}
		return string
	}

	/**
	 * With a non-empty key list the load runs inside a transaction through RefreshBlock, otherwise
	 * through load(repository, false); either result is published to the store's state.
	 */
	suspend fun refresh() {
		val repository = player as PreferenceStore
		val keys = audioFocus as List<*>?
		val result: RefreshResult = if (keys != null && !keys.isEmpty()) {
			repository.transactionRunner().runInTransaction(RefreshBlock(repository, this)) as RefreshResult
		} else {
			PreferenceStore.load(repository, false) as RefreshResult
		}
		(player as PreferenceStore).state.publish(result)
	}

	fun libraryFile(context: Context): File {
		// fails when no loader is set
		pendingResult as FlutterJNI
		// mapLibraryName gives the platform file name, such as "libflutter.so" on Android, placed
		// in the app's private "lib" directory.
		val name = System.mapLibraryName("flutter")
		return File(context.getDir("lib", Context.MODE_PRIVATE), name)
	}

	fun log(format: String, vararg args: Any?) {
		// Locale.US keeps number formatting independent of the device locale; the message goes out
		// only when audioFocus holds a FlutterJNI.
		val message = String.format(Locale.US, format, *args)
		if (audioFocus as FlutterJNI? != null) {
			FlutterJNI.a(message)
		}
	}

	/**
	 * The same surface is bound for both draw and read, and Errors.fail is reached only when EGL
	 * reports failure.
	 */
	fun makeCurrent() {
		val display = activity as EGLDisplay?
		val surface = player as EGLSurface?
		if (EGL14.eglMakeCurrent(display, surface, surface, pendingResult as EGLContext?)) {
			return
		}
		Errors.fail("eglMakeCurrent failed")
	}

	/**
	 * Unbinds by making no surface and no context current on the display.
	 */
	fun clearCurrent() {
		val display = activity as EGLDisplay?
		val surface = EGL14.EGL_NO_SURFACE
		if (EGL14.eglMakeCurrent(display, surface, surface, EGL14.EGL_NO_CONTEXT)) {
			return
		}
		Errors.fail("eglMakeCurrent failed")
	}

	/** 開啟系統鈴聲選擇器（透過上層 Activity 的 startActivityForResult）。 */
	fun pickSystemRingtone(kind: String, existing: String?, result: ChannelResult) {
		// Only one picker request may be outstanding, so a second one gets the BUSY error map
		// while pendingResult is set.
		if (pendingResult as ChannelResult? != null) {
			result.success(mapOf("error" to "BUSY"))
			return
		}
		// Only kind "cancel" lists alarm sounds; every other kind lists notification sounds.
		val isAlarm = kind == "cancel"
		val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
			putExtra(
				RingtoneManager.EXTRA_RINGTONE_TYPE,
				if (isAlarm) RingtoneManager.TYPE_ALARM else RingtoneManager.TYPE_NOTIFICATION,
			)
			putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
			putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
			putExtra(
				RingtoneManager.EXTRA_RINGTONE_TITLE,
				when (kind) {
					"cancel" -> "取消警報聲"; "message" -> "新訊息提醒聲"; else -> "新單提醒聲"
				},
			)
			if (!existing.isNullOrEmpty()) {
				putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existing))
			}
		}
		// Stored before launching so the picker's outcome can be answered later; if no picker
		// exists it is cleared and answered with NO_PICKER at once.
		pendingResult = result
		try {
			// request code of the ringtone picker result
			(activity as Activity).startActivityForResult(intent, 7320)
		} catch (e: ActivityNotFoundException) {
			pendingResult = null
			result.success(mapOf("error" to "NO_PICKER"))
		}
	}

	fun playSound(uri: String?, alarm: Boolean, loop: Boolean): Boolean {
		val host = activity as Activity?
		stopPlayback()
		if (!uri.isNullOrEmpty() && uri.startsWith("content://")) {
			val attributes = AudioAttributes.Builder()
				.setUsage(if (alarm) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build()
			val mediaPlayer = MediaPlayer()
			try {
				mediaPlayer.setAudioAttributes(attributes)
				mediaPlayer.setDataSource(host!!.applicationContext, Uri.parse(uri))
				mediaPlayer.isLooping = loop
				mediaPlayer.setOnCompletionListener(CompletionListener(1, this))
				mediaPlayer.setOnErrorListener(ErrorListener(1, this))
				// prepare is synchronous, so start below runs on a ready player; a failure throws
				// into the catch.
				mediaPlayer.prepare()
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					val manager = host.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
					if (manager != null) {
						val request = AudioFocusCompat.newFocusRequestBuilder()
							.setAudioAttributes(attributes)
							.setOnAudioFocusChangeListener(FocusChangeListener())
							.build()
						// Stored before the request so stopPlayback can abandon it even if start
						// then fails.
						audioFocus = request
						AudioFocusCompat.requestFocus(manager, request)
					}
				}
				mediaPlayer.start()
				player = mediaPlayer
				return true
			} catch (t: Throwable) {
				Log.w("Sound", "play failed", t)
				// The failed player is released directly because player was not set yet;
				// stopPlayback then drops any focus request.
				mediaPlayer.release()
				stopPlayback()
				return false
			}
		}
		return false
	}

	/**
	 * Opening and closing a descriptor checks that the uri is readable. A readable uri without a
	 * non-blank title gets the fallback label, and unreadable or non-content uris give null.
	 */
	fun probeRingtoneTitle(uri: String?): String? {
		val context = activity as Activity?
		if (!uri.isNullOrEmpty() && uri.startsWith("content://")) {
			try {
				val parsed = Uri.parse(uri)
				val descriptor: AssetFileDescriptor? =
					context!!.contentResolver.openAssetFileDescriptor(parsed, "r")
				if (descriptor != null) {
					descriptor.close()
					val ringtone: Ringtone? = RingtoneManager.getRingtone(context, parsed)
					if (ringtone != null) {
						val title: String? = ringtone.getTitle(context)
						if (title != null && !title.isBlank()) {
							return title
						}
					}
					return "手機鈴聲"
				}
			} catch (ignored: Throwable) {
				// an unreadable uri has no title
			}
		}
		return null
	}

	/**
	 * Teardown runs only while a display is held; the slots are then reset to EGL "none" values,
	 * so a second call skips the teardown.
	 */
	fun release() {
		if (!Objects.equals(activity as EGLDisplay?, EGL14.EGL_NO_DISPLAY)) {
			EGL14.eglDestroySurface(activity as EGLDisplay?, player as EGLSurface?)
			EGL14.eglDestroyContext(activity as EGLDisplay?, pendingResult as EGLContext?)
			EGL14.eglReleaseThread()
			EGL14.eglTerminate(activity as EGLDisplay?)
		}
		(audioFocus as Surface?)?.release()
		activity = EGL14.EGL_NO_DISPLAY
		pendingResult = EGL14.EGL_NO_CONTEXT
		player = EGL14.EGL_NO_SURFACE
		audioFocus = null
	}

	/**
	 * The state is checked once without the lock and again under it, so refresh is skipped when
	 * another caller completed the task while this one waited.
	 */
	suspend fun refreshIfActive() {
		val task = pendingResult as PendingTask
		if (PendingTask.STATE.get(task) !is Incomplete) {
			return
		}
		val lock = activity as AsyncLock
		lock.lock()
		try {
			val current = pendingResult as PendingTask
			if (PendingTask.STATE.get(current) is Incomplete) {
				refresh()
				(pendingResult as PendingTask).resume(Unit)
			}
		} finally {
			// unlock is in finally, so a failing refresh still frees the lock.
			lock.unlock(null)
		}
	}

	/**
	 * A null reply is sent with no callback; otherwise a ReplyCallback wraps it.
	 */
	fun send(message: Any?, reply: MessageReply?) {
		(pendingResult as MessageBus).send(
			activity as String,
			(player as PayloadCodec).encodeMessage(message),
			if (reply == null) null else ReplyCallback(0, this, reply),
		)
	}

	/**
	 * With a task queue the handler is registered on that queue; a null handler is passed on as
	 * null on either path.
	 */
	fun setMessageHandler(handler: MessageHandler?) {
		val name = activity as String
		val taskQueue = audioFocus as TaskQueue?
		val messenger = pendingResult as MessageBus
		if (taskQueue != null) {
			messenger.setMessageHandlerOnQueue(
				name,
				if (handler != null) PluginHandler(this, handler, 5, false) else null,
				taskQueue,
			)
			return
		}
		messenger.setMessageHandler(name, if (handler != null) PluginHandler(this, handler, 5, false) else null)
	}

	fun stopPlayback() {
		val current = player as MediaPlayer?
		player = null
		if (current != null) {
			try {
				current.stop()
			} catch (ignored: Throwable) {
				// stop fails when the player was never started
			}
			current.release()
		}
		val request = audioFocus as AudioFocusRequest?
		audioFocus = null
		if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// When a focus request is held, activity must be an Activity here.
			val manager = (activity as Activity).getSystemService(Context.AUDIO_SERVICE) as? AudioManager
			if (manager != null) {
				AudioFocusCompat.abandonFocus(manager, request)
			}
		}
	}

	/**
	 * A missing kind defaults to "ride", and alarm and loop are true only for a Boolean true
	 * argument.
	 */
	override fun onMethodCall(call: MethodCall, result: ChannelResult) {
		try {
			when (call.method) {
				"pickSystem" -> pickSystemRingtone(
					call.argument("kind") ?: "ride",
					call.argument("existing"),
					result,
				)

				"play" -> result.success(
					playSound(
						uri = call.argument("uri"),
						alarm = call.argument<Any>("alarm") == true,
						loop = call.argument<Any>("loop") == true,
					),
				)

				"stop" -> {
					stopPlayback()
					result.success(true)
				}

				"probe" -> result.success(probeRingtoneTitle(call.argument("uri")))
				else -> result.notImplemented()
			}
		} catch (t: Throwable) {
			// Errors never propagate: pickSystem answers the FAILED map and other methods answer
			// false.
			Log.w("Sound", "sound call failed: ${call.method}", t)
			val failure: Any = if (call.method == "pickSystem") {
				mapOf("error" to "FAILED")
			} else false
			result.success(failure)
		}
	}

	companion object {
		@JvmStatic
		fun checkEglError(operation: String) {
			// Codes are printed in hex, so error 255 would read "op: EGL error: 0xff".
			val error = EGL14.eglGetError()
			if (error != EGL14.EGL_SUCCESS) {
				throw RuntimeException(operation + ": EGL error: 0x" + Integer.toHexString(error))
			}
		}
	}
}
