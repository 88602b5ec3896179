package unnamed

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.util.LongSparseArray
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import io.flutter.embedding.engine.FlutterJNI
import net.belvelix.driver.MainActivity
import net.belvelix.driver.alarm.RideWatchService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Objects
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

/**
 * Implements every callback interface the merged behaviours need, so one object can be handed to
 * channels, views, flows and audio code alike; each override is meaningful only for the kinds
 * whose constructor filled primary and secondary with the matching types.
 */
class PluginHandler : ResultCallback, MessageReply, EventStreamHandler, ValueFlow, KeyResponder, ChannelHandler,
    ViewsChannelHandler, ViewsAccessor, AudioPlayerBackend {

    // Selects which of the merged behaviours this instance carries out.
    @JvmField
    val kind: Int

    /**
     * First state slot; its type depends on kind, for example a MediaPlayer's PlayerState for kind
     * 15, the Activity for kind 21, or the list of "name=value" strings for kind 22.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second state slot, also typed by kind: the MediaPlayer for kind 15, the current
     * EventSinkImpl for kind 8 (null while nobody listens), or the pending permission results for
     * kind 21.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Only records kind; both slots stay null, so the caller must assign primary and secondary
     * before calling any method that casts them.
     */
    constructor(kind: Int, marker: Boolean) {
        this.kind = kind
    }

    /**
     * Takes secondary before primary. handleMessage uses this order to build a kind-4 reply holder
     * with the message handler in secondary and the BinaryReply in primary, which onReply then
     * unpacks in that same order.
     */
    constructor(secondaryValue: Any?, primaryValue: Any?, kind: Int, marker: Boolean) {
        this.kind = kind
        this.secondary = secondaryValue
        this.primary = primaryValue
    }

    /**
     * Kind 22 builds a readable description: addValue appends "name=value" entries to the list in
     * primary, and toString prints them after the simple class name of target, for example
     * "Foo{a=1, b=2}".
     */
    constructor(target: Any?) {
        kind = 22
        this.secondary = target
        this.primary = ArrayList<String>()
    }

    /**
     * Kind 1 keeps the name in primary and the WatchServiceControl in secondary.
     */
    constructor(name: String, control: WatchServiceControl, config: WatchConfig) {
        kind = 1
        primary = name
        secondary = control
    }

    /**
     * Kind 15 wraps a new MediaPlayer for audio playback. Every listener receives the shared
     * PlayerState, so player callbacks and this backend report to the same state object.
     */
    constructor(state: PlayerState) {
        kind = 15
        primary = state
        val player = MediaPlayer()
        player.setOnPreparedListener(PreparedListener(state))
        player.setOnCompletionListener(CompletionListener(0, state))
        player.setOnSeekCompleteListener(SeekCompleteListener(state))
        player.setOnErrorListener(ErrorListener(0, state))
        player.setOnBufferingUpdateListener(BufferingListener())
        // The initial audio attributes come from the state's current audio context;
        // setAudioContext replaces them later.
        player.setAudioAttributes(state.audioContext.buildAttributes())
        secondary = player
    }

    /**
     * Kind 19 stores the host view and its handler, and puts a MultiCallback that points back at
     * this instance into handler.value, so the handler can reach this object once construction
     * ends.
     */
    constructor(host: View, handler: MultiHandler) {
        this.kind = 19
        this.primary = host
        this.secondary = handler
        handler.value = MultiCallback(14, this)
    }

    /**
     * Kind 16 answers permission calls; handlePermissions reads the Context from primary and the
     * PermissionManager from secondary.
     */
    constructor(context: Context, codec: JsonCodec, manager: PermissionManager, options: PermissionOptions) {
        kind = 16
        primary = context
        secondary = manager
    }

    /**
     * Kind 12 forwards key events; handleEvent sends each event through the channel in primary and
     * builds its character with the CharacterCombiner in secondary.
     */
    constructor(channel: KeyEventChannel) {
        kind = 12
        secondary = CharacterCombiner()
        primary = channel
    }

    /**
     * Kind 13 answers keyboard-state queries. primary starts as an empty map, which onMethodCall
     * returns while the callback has no SharedSlots yet.
     */
    constructor(callback: MultiCallback) {
        kind = 13
        secondary = callback
        primary = HashMap<Any?, Any?>()
    }

    /**
     * Kind 18 gets the motion-event store used by takeMotionEvent; every other kind passed here
     * gets a lock with an insertion-ordered map.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            18 -> {
                // Events are stored by id in the sparse array, and their ids go into a min-heap so
                // the smallest outstanding id can always be found and evicted first.
                primary = LongSparseArray<MotionEvent>()
                secondary = PriorityQueue<Long>()
            }
            else -> {
                primary = ReentrantLock()
                secondary = LinkedHashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Kind 3 prepares a foreground notification on a fixed channel id at high priority.
     * applyOptions runs with notify false, so the builder is filled in here but nothing is posted
     * yet.
     */
    constructor(context: Context, options: ForegroundNotificationOptions) {
        kind = 3
        primary = context
        val builder = NotificationBuilderCompat(context, "geolocator_channel_01")
        builder.priority = Notification.PRIORITY_HIGH
        secondary = builder
        applyOptions(options, false)
    }

    /**
     * Kind 28 stores the view in secondary and the input method manager in primary. On API 33 and
     * later the view is prepared first, and handler.value is pointed at this instance so the
     * handler can call back.
     */
    constructor(view: View, inputManager: InputMethodManager, handler: MultiHandler) {
        kind = 28
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Api33Helper.prepareView(view)
        }
        secondary = view
        primary = inputManager
        handler.value = this
    }

    /**
     * Kind 21 serves the driver notification channel. The list in secondary collects results that
     * wait for the single outstanding notification permission request.
     */
    constructor(activity: MainActivity) {
        kind = 21
        primary = activity
        secondary = ArrayList<ChannelResult>()
    }

    constructor(kind: Int, primaryValue: Any?, secondaryValue: Any?) {
        this.kind = kind
        this.primary = primaryValue
        this.secondary = secondaryValue
    }

    /**
     * Picks the channel name and codec from kind: 23 is platform (JSON), 24 and 25 are the two
     * platform-views channels (standard codec), and any other value is localization (JSON). The
     * channel lands in primary, and the handler gets a back reference to this instance.
     */
    constructor(messenger: MessageBus, kind: Int) {
        this.kind = kind
        when (kind) {
            23 -> {
                val handler = MultiHandler(17, this)
                val channel = Channel(messenger, "flutter/platform", JsonCodec.instance)
                primary = channel
                channel.setMethodCallHandler(handler)
            }
            24 -> {
                val handler = MultiHandler(19, this)
                val channel = Channel(messenger, "flutter/platform_views_2", StandardCodec.instance)
                primary = channel
                channel.setMethodCallHandler(handler)
            }
            25 -> {
                val handler = MultiCallback(16, this)
                val channel = Channel(messenger, "flutter/platform_views", StandardCodec.instance)
                primary = channel
                channel.setMethodCallHandler(handler)
            }
            else -> {
                val handler = MultiHandler(13, this)
                val channel = Channel(messenger, "flutter/localization", JsonCodec.instance)
                primary = channel
                channel.setMethodCallHandler(handler)
            }
        }
    }

    /**
     * Kind 8 becomes the stream handler of the given channel, so onListen and onCancel keep the
     * current event sink in secondary for emitEvent and tearDown.
     */
    constructor(channel: Channel) {
        kind = 8
        primary = channel
        channel.setStreamHandler(this)
    }

    /**
     * Kind 27 keeps only the PackageManager; the process-text channel is not stored, and its
     * handler reaches this instance through the back reference passed to MultiHandler.
     */
    constructor(messenger: MessageBus, packageManager: PackageManager) {
        kind = 27
        val handler = MultiHandler(21, this)
        this.primary = packageManager
        val channel = Channel(messenger, "flutter/processtext", StandardCodec.instance)
        channel.setMethodCallHandler(handler)
    }

    /**
     * View ids that the SurfaceViewsController in secondary already holds return here without
     * resizing; any other id is forwarded, with its onComplete, to the object in primary.
     */
    override fun resize(request: ViewResizeRequest, onComplete: ResultRelay) {
        val controller = secondary as SurfaceViewsController
        if (controller.getViewById(request.viewId) != null) return
        (primary as io.flutter.plugin.platform.c).D.A(request, onComplete)
    }

    /**
     * Left and right are per-channel volumes passed straight to the MediaPlayer.
     */
    override fun setVolume(left: Float, right: Float) {
        (secondary as MediaPlayer).setVolume(left, right)
    }

    /**
     * Only key-down and key-up events are forwarded. Any other action is answered false at once
     * through the callback, so the framework goes on handling that event.
     */
    override fun handleEvent(event: KeyEvent, callback: KeyResultCallback) {
        val action = event.action
        if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP) {
            // The combiner is called for every down and up event in the order they arrive, and its
            // result is sent as the "character" string.
            val character = (secondary as CharacterCombiner).combine(event.unicodeChar)
            // Holds 0 for key-down and 1 for key-up, and that value picks "keydown" or "keyup" as
            // the message type.
            val isKeyUp = if (action == KeyEvent.ACTION_DOWN) 0 else 1

            val keyChannel = primary as KeyEventChannel
            val reply = MultiReply(5, callback)

            val channel = keyChannel.channel
            val hashMap = HashMap<String, Any>()
            hashMap["type"] = if (isKeyUp != 0) "keyup" else "keydown"
            hashMap["keymap"] = "android"
            hashMap["flags"] = event.flags
            // getUnicodeChar(0) gives the character with no meta keys applied, while codePoint
            // uses the event's own meta state. For shift+a, for example, that is 'a' against 'A'.
            hashMap["plainCodePoint"] = event.getUnicodeChar(0)
            hashMap["codePoint"] = event.unicodeChar
            hashMap["keyCode"] = event.keyCode
            hashMap["scanCode"] = event.scanCode
            hashMap["metaState"] = event.metaState
            hashMap["character"] = character.toString()
            hashMap["source"] = event.source
            hashMap["deviceId"] = event.deviceId
            hashMap["repeatCount"] = event.repeatCount
            // The callback is not answered here for forwarded events. The channel's reply goes
            // through MultiReply(6) into MultiReply(5), which wraps the callback, so the answer
            // arrives asynchronously.
            channel.send(hashMap, MultiReply(6, reply))
            return
        }
        callback.onResult(false)
    }

    /**
     * Playback position of the MediaPlayer, in milliseconds.
     */
    override fun getCurrentPosition(): Int {
        return (secondary as MediaPlayer).currentPosition
    }

    /**
     * Without a FlutterJNI on the controller the answer is false, and the JNI is not asked.
     */
    override fun isSurfaceControlEnabled(): Boolean {
        val jni: FlutterJNI = (secondary as SurfaceViewsController).flutterJni ?: return false
        return jni.IsSurfaceControlEnabled()
    }

    /**
     * A suspend collect written as a coroutine state machine. Kind 9 runs a block and then
     * collects an upstream flow, kind 10 wraps the collector in a transform, and any other kind
     * runs an upstream flow that may stop early by throwing its own AbortFlowException.
     */
    override fun collect(collector: FlowSink, continuation: ContinuationBase): Any? {
        val unit: Any? = Unit
        val suspended = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
        when (kind) {
            9 -> {
                val frame: ReleasingCollectFrame
                // If the Int.MIN_VALUE bit is set on the label, this frame is being resumed;
                // clearing the bit recovers the saved state number. A frame without the bit is a
                // fresh call, so it is wrapped in a new frame.
                if (continuation is ReleasingCollectFrame && (continuation.label and Int.MIN_VALUE) != 0) {
                    frame = continuation
                    frame.label = frame.label - Int.MIN_VALUE
                } else {
                    frame = ReleasingCollectFrame(this, continuation)
                }
                val result = frame.result
                val owner: PluginHandler
                val sink: FlowSink
                val scope: ContinuationBase
                when (frame.label) {
                    0 -> {
                        ObjectsUtil.throwOnFailure(result)
                        // The ScopedCollector wraps the caller's collector with the frame's
                        // context, and requireNonNull throws if that context is missing.
                        val scoped = ScopedCollector(collector, Objects.requireNonNull(frame.context))
                        val outcome = try {
                            val block = primary as SuspendBlock
                            frame.owner = this
                            frame.collector = collector
                            frame.scope = scoped
                            // The label is set to 1 before the block runs, so if it suspends,
                            // resumption reenters at state 1 with owner, collector and scope
                            // restored from the frame.
                            frame.label = 1
                            block.invoke(scoped, frame)
                        } catch (e: Throwable) {
                            // If the block throws, the scope is released before the exception
                            // moves on, just as on the normal path.
                            scoped.releaseIntercepted()
                            throw e
                        }
                        if (outcome === suspended) return suspended
                        owner = this
                        sink = collector
                        scope = scoped
                    }
                    // Resumed after the block suspended. A failed result is rethrown only after
                    // the scope is released.
                    1 -> {
                        scope = frame.scope
                        sink = frame.collector
                        owner = frame.owner
                        try {
                            ObjectsUtil.throwOnFailure(result)
                        } catch (e: Throwable) {
                            scope.releaseIntercepted()
                            throw e
                        }
                    }
                    2 -> {
                        ObjectsUtil.throwOnFailure(result)
                        return unit
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Both the direct path and the resumed path reach this point, so the scope is
                // always released before the upstream in secondary is collected into the original
                // sink.
                scope.releaseIntercepted()
                val upstream = owner.secondary as ValueFlow
                // The frame's fields are cleared and its label set to 2 before the upstream call,
                // so a resume lands in state 2 and returns Unit without holding on to these
                // objects.
                frame.owner = null
                frame.collector = null
                frame.scope = null
                frame.label = 2
                if (upstream.collect(sink, frame) !== suspended) return unit
                return suspended
            }
            // Kind 10 builds a TransformingCollector from a fresh ValueRef, the caller's collector
            // and the transform in secondary, then delegates to the flow in primary. Any outcome
            // other than suspension becomes Unit.
            10 -> {
                val ref = ValueRef()
                val outcome = (primary as PluginHandler).collect(
                    TransformingCollector(ref, collector, secondary as FlowTransform), continuation
                )
                return if (outcome === suspended) outcome else unit
            }
            else -> {
                // Other kinds collect the flow in primary through an AbortingCollector built from
                // the CollectAction in secondary. An AbortFlowException thrown during collection
                // is caught as a value instead of ending the call.
                val frame: AbortableCollectFrame
                if (continuation is AbortableCollectFrame && (continuation.label and Int.MIN_VALUE) != 0) {
                    frame = continuation
                    frame.label = frame.label - Int.MIN_VALUE
                } else {
                    frame = AbortableCollectFrame(this, continuation)
                }
                val result = frame.result
                val aborting: AbortingCollector
                val abort: AbortFlowException = when (frame.label) {
                    0 -> {
                        ObjectsUtil.throwOnFailure(result)
                        val upstream = primary as PluginHandler
                        aborting = AbortingCollector(secondary as CollectAction, collector)
                        try {
                            frame.collector = aborting
                            // Label 1 is stored with the collector first, so a resumed frame can
                            // get the same AbortingCollector back and compare it with the owner of
                            // any abort.
                            frame.label = 1
                            return if (upstream.collect(aborting, frame) === suspended) suspended else unit
                        } catch (e: AbortFlowException) {
                            e
                        }
                    }
                    1 -> {
                        aborting = frame.collector
                        try {
                            ObjectsUtil.throwOnFailure(result)
                            return unit
                        } catch (e: AbortFlowException) {
                            e
                        }
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Only an abort raised by this call's own collector ends collection normally with
                // Unit; an abort owned by any other collector, such as a nested one, is rethrown
                // unchanged.
                if (abort.owner !== aborting) throw abort
                return unit
            }
        }
    }

    /**
     * Appends one "name=value" entry for toString. For example, value 3 with name "id" adds
     * "id=3".
     */
    fun addValue(value: Any?, name: String) {
        (primary as ArrayList<String>).add("$name=$value")
    }

    /**
     * Opens the system app-details settings page for this activity's package. The result is
     * launch's success flag.
     */
    fun openAppDetails(): Boolean {
        return launch(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + (primary as Activity).getPackageName())))
    }

    /**
     * Closes the stream. getAndSet(true) makes sure the closing null message goes out at most
     * once, and only while the stream still points at this same sink; after that the sink is
     * dropped and the channel's stream handler removed.
     */
    fun tearDown() {
        val sink = secondary as EventSinkImpl?
        if (sink != null) {
            val stream = sink.stream
            if (!sink.closed.getAndSet(true) && (stream.reference as AtomicReference<*>).get() === sink) {
                val channel = stream.channel as Channel
                channel.messenger.send(channel.name, null)
            }
            secondary = null
        }
        (primary as Channel).setStreamHandler(null)
    }

    /**
     * Starts the intent as a new task. Any Throwable while starting, such as a missing target
     * activity, is turned into false rather than passed to the caller.
     */
    fun launch(intent: Intent): Boolean {
        val outcome: Any = try {
            (primary as Activity).startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            java.lang.Boolean.TRUE
        } catch (e: Throwable) {
            ThrowableWrapper(e)
        }
        return if (outcome is ThrowableWrapper) {
            false
        } else {
            outcome as Boolean
        }
    }

    /**
     * Status 0 means the typeface is delivered through runnable variant 1; any other status value
     * goes through variant 2. Both run on the serial executor in secondary, never on the caller's
     * thread.
     */
    fun deliverFont(fontResult: FontResult) {
        val executor = secondary as SerialExecutor
        val callback = primary as MultiCallback
        val status = fontResult.status
        if (status == 0) {
            val typeface = fontResult.typeface
            executor.execute(MultiRunnable(1, callback, typeface))
            return
        }
        executor.execute(MultiRunnable(2, callback, status))
    }

    /**
     * Tries three screens in order. First comes the direct request to ignore battery
     * optimizations, skipped when the package is already exempt. Then comes the general
     * optimization settings list, and last the app-details page. The first that launches gives
     * true.
     */
    fun openBatterySettings(): Boolean {
        val activity = primary as Activity
        val pm = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pm == null || !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            val req = Intent(
                "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                Uri.parse("package:" + activity.getPackageName())
            )
            if (launch(req)) {
                return true
            }
        }
        if (launch(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))) {
            return true
        }
        return openAppDetails()
    }

    /**
     * Returns and removes the stored event with the given id, and also drops all stored events
     * with smaller ids. For example, with ids 3, 5 and 7 pending, asking for 5 evicts 3, takes 5
     * and leaves 7. An id never stored returns null after the smaller ones are evicted.
     */
    fun takeMotionEvent(key: EventKey): MotionEvent? {
        val id = key.id
        val events = primary as LongSparseArray<MotionEvent>
        val pending = secondary as PriorityQueue<Long>
        while (!pending.isEmpty() && pending.peek() < id) {
            events.remove(pending.poll())
        }
        // The matching id is polled from the heap as well, so the heap and the sparse array stay
        // in step.
        if (!pending.isEmpty() && pending.peek() == id) {
            pending.poll()
        }
        val event = events.get(id)
        events.remove(id)
        return event
    }

    /**
     * Below API 33 no runtime permission is needed for notifications, so the answer is true at
     * once. It is also true at once when the permission is already granted.
     */
    fun requestNotificationPermission(result: ChannelResult) {
        val pending = secondary as ArrayList<ChannelResult>
        val activity = primary as Activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result.success(true)
            return
        }
        if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") ==
            PackageManager.PERMISSION_GRANTED
        ) {
            result.success(true)
            return
        }
        // Callers queue up, and only the first one in the list starts the system request. Later
        // callers wait until completePermissionRequests answers them all with the same value.
        pending.add(result)
        if (pending.size > 1) return
        try {
            ActivityHelper.requestPermissions(
                activity,
                arrayOf("android.permission.POST_NOTIFICATIONS"),
                7330
            )
        } catch (e: Throwable) {
            Log.w("NotifyChannel", "requestPermissions failed", e)
            // If the request cannot be started, every queued result, including this one, is
            // answered false so none is left waiting.
            completePermissionRequests(false)
        }
    }

    /**
     * Answers every queued permission result with the same value. The list is copied and cleared
     * first, so a callback that asks again starts a new request instead of joining this batch.
     */
    @JvmName("flushPermissionCallbacks")
    fun completePermissionRequests(granted: Boolean) {
        val pending = secondary as ArrayList<ChannelResult>
        val list = ArrayList(pending)
        pending.clear()
        for (result in list) {
            try {
                // An exception thrown by one result, for example one already answered, is ignored
                // so the remaining results still get their answer.
                result.success(granted)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Posts one notification for the driver app and returns whether it was posted. It returns
     * false when id, tag or channel is missing, the tag is refused, notifications are disabled, or
     * the channel name is unknown.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun showNotification(call: MethodCall): Boolean {
        val idArg: Number? = call.argument("id")
        if (idArg == null) return false
        val id = idArg.toInt()
        val tag: String? = call.argument("tag")
        if (tag == null) return false
        val channel: String? = call.argument("channel")
        if (channel == null) return false

        val applicationContext: Context = (primary as Activity).applicationContext
        val kindArg: String? = call.argument("kind")
        // kind appears only in the log lines written when a notification is refused.
        val notifyKind = kindArg ?: ""
        val titleArg: String? = call.argument("title")
        val title = titleArg ?: ""
        val bodyArg: String? = call.argument("body")
        val body = bodyArg ?: ""
        val soundKey: String? = call.argument("soundKey")

        // Optional map that may carry "tab" and "rideId"; it decides where a tap on the
        // notification navigates.
        val route: Map<*, *>? = call.argument("route")
        val vibrationPattern = NotificationChannels.VIBRATION_PATTERN_SHORT

        // Empty tags and any tag starting with "ride_cancel" are refused before any channel is
        // created.
        if (tag.isEmpty() || tag.startsWith("ride_cancel")) {
            Log.w("DriverNotify", "show refused: tag=$tag kind=$notifyKind")
            return false
        }

        val notificationManager: NotificationManager = NotificationChannels.getNotificationManager(applicationContext)
        if (!notificationManager.areNotificationsEnabled()) return false

        val spec: ChannelSpec?
        if (channel == "ride_result") {
            spec = ChannelSpec(
                "ride_result", null, "接單成功", "自動派單把單派給你了",
                NotificationManager.IMPORTANCE_DEFAULT, null, true, true,
                true, "status", android.R.drawable.ic_dialog_info
            )
        } else if (channel == "far_ride") {
            spec = ChannelSpec(
                "far_ride", null, "範圍外的新單", "待命時比你設定的公里數更遠的新單，不響、不跳出來；不想看到可以關掉",
                NotificationManager.IMPORTANCE_LOW, null, false, false,
                false, "event", android.R.drawable.ic_dialog_info
            )
        } else if (channel == "ride_result_quiet") {
            spec = ChannelSpec(
                "ride_result_quiet", null, "派單結果", "你按過的單派給了其他司機、或已取消；不響",
                NotificationManager.IMPORTANCE_LOW, null, false, false,
                false, "status", android.R.drawable.ic_dialog_info
            )
        } else if (channel == "new_ride") {
            // For new_ride and driver_message the channel id and sound come from
            // resolveChannelSound with soundKey, not from a fixed value, and the matching id
            // prefix is passed to ensureChannel along with that id.
            val choice = NotificationChannels.resolveChannelSound(applicationContext, "new_ride", soundKey)
            val channelId = choice.first as String
            val sound = choice.second as Uri?
            spec = ChannelSpec(
                channelId, "new_ride_", "新單", "待命時附近有新單（在背景時提醒；打開 App 時不會重複）",
                NotificationManager.IMPORTANCE_HIGH, sound, false, true,
                true, "event", android.R.drawable.ic_dialog_info
            )
        } else if (channel == "driver_message") {
            val choice = NotificationChannels.resolveChannelSound(applicationContext, "driver_message", soundKey)
            val channelId = choice.first as String
            val sound = choice.second as Uri?
            spec = ChannelSpec(
                channelId, "driver_message_", "車隊訊息", "車隊客服傳訊息給你（在背景時提醒）",
                NotificationManager.IMPORTANCE_HIGH, sound, false, true,
                true, "msg", android.R.drawable.ic_dialog_email
            )
        } else {
            spec = null
        }

        if (spec == null) {
            Log.w("DriverNotify", "show refused: unknown channel=$channel kind=$notifyKind")
            return false
        }

        val vibrate = spec.vibrate
        val sound = spec.sound
        val useDefaultSound = spec.useDefaultSound
        // When the spec asks for the default sound, the system default notification URI replaces
        // spec.sound for the channel.
        val channelSound = if (useDefaultSound) Settings.System.DEFAULT_NOTIFICATION_URI else sound
        val channelAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // The channel is ensured before the builder is made, because on API 26 and later the
        // builder is tied to spec.id.
        NotificationChannels.ensureChannel(
            notificationManager,
            spec.id,
            spec.idPrefix,
            spec.name,
            spec.description,
            spec.importance,
            channelSound,
            channelAttributes,
            if (vibrate) vibrationPattern else null,
            spec.badge
        )

        // Tapping the notification brings MainActivity to the front with a fixed ROUTE action.
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of stacking a new one.
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.action = "net.belvelix.driver.notify.ROUTE"
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(flags)

        // A tab outside ROUTE_TABS is dropped. An empty rideId counts as absent, and rideId is
        // attached only together with a valid tab.
        var tab: String? = route?.get("tab") as? String
        if (tab != null && !NotificationChannels.ROUTE_TABS.contains(tab)) tab = null
        var rideId: String? = route?.get("rideId") as? String
        if (rideId != null && rideId.isEmpty()) rideId = null

        if (tab != null) {
            intent.putExtra("route_tab", tab)
            if (rideId != null) {
                intent.putExtra("route_ride_id", rideId)
            }
        }

        // The request code is the hash of "tag:id", for example "ride:12". Different tag and id
        // pairs, barring hash collisions, get different PendingIntents, while the same pair
        // updates its existing one through FLAG_UPDATE_CURRENT.
        val requestCode = (tag + ":" + id).hashCode()
        val pi: Any = try {
            PendingIntent.getActivity(
                applicationContext,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } catch (e: Throwable) {
            ThrowableWrapper(e)
        }
        // If the PendingIntent cannot be created, the notification is still posted, just without a
        // tap action.
        val pendingIntent = if (pi is ThrowableWrapper) null else pi as PendingIntent?

        val builder: Notification.Builder
        // Before API 26 there are no channels, so the spec's importance, sound and vibration are
        // applied to each notification. Low importance maps to low priority, high to high, and
        // anything else to default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = ChannelApi.newBuilder(applicationContext, spec.id)
        } else {
            builder = Notification.Builder(applicationContext)
            val importance = spec.importance
            val priority = if (importance == NotificationManager.IMPORTANCE_LOW) Notification.PRIORITY_LOW
            else (if (importance == NotificationManager.IMPORTANCE_HIGH) Notification.PRIORITY_HIGH else Notification.PRIORITY_DEFAULT)
            builder.setPriority(priority)
            if (useDefaultSound) {
                builder.setDefaults(Notification.DEFAULT_SOUND)
            } else if (sound != null) {
                builder.setSound(sound, channelAttributes)
            }
            if (vibrate) builder.setVibrate(vibrationPattern)
        }

        val notif = builder
            .setSmallIcon(spec.smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setCategory(spec.category)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(false)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setOnlyAlertOnce(false)

        if (pendingIntent != null) {
            notif.setContentIntent(pendingIntent)
        }
        // Posting with the same tag and id replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(tag, id, notif.build())
        return true
    }

    /**
     * Sends one event on the stream. With no listener the event is dropped silently.
     */
    fun emitEvent(event: String, map: HashMap<String, Any?>) {
        val sink = secondary as EventSinkImpl? ?: return
        // An empty map becomes the one-entry map {event=name}. Otherwise a copy keeps the caller's
        // insertion order and sets "event"; for example, {rideId=7} becomes {rideId=7,
        // event=name}.
        val payload: Map<String, Any?> = if (map.isEmpty()) {
            Collections.singletonMap("event", event)
        } else {
            val linkedHashMap = LinkedHashMap<String, Any?>(map)
            linkedHashMap["event"] = event
            linkedHashMap
        }
        sink.success(payload)
    }

    /**
     * Fills the foreground notification builder from options, and posts it under a fixed id when
     * notify is true.
     */
    fun applyOptions(options: ForegroundNotificationOptions, notify: Boolean) {
        val icon = options.icon
        val name = icon.primary as String
        val type = icon.secondary as String

        val ctx = primary as Context
        val resources = ctx.resources
        val pkg = ctx.packageName
        // getIdentifier returns 0 when no resource matches, so an unknown icon falls back to the
        // app's ic_launcher mipmap.
        var id = resources.getIdentifier(name, type, pkg)

        if (id == 0) {
            id = resources.getIdentifier(
                "ic_launcher",
                "mipmap",
                pkg
            )
        }
        val builder = secondary as NotificationBuilderCompat
        builder.title = NotificationBuilderCompat.limitLength(options.title)
        builder.notification.icon = id
        builder.text = NotificationBuilderCompat.limitLength(options.text)

        val pm = ctx.packageManager
        // The launch intent of this package opens the app when tapped. When the package has none,
        // the content intent is null.
        val intent = pm.getLaunchIntentForPackage(pkg)

        val pendingIntent: PendingIntent? = if (intent != null) {
            intent.setPackage(null)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            PendingIntent.getActivity(
                ctx,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else null

        builder.contentIntent = pendingIntent
        val ongoing = options.ongoing
        val notification = builder.notification
        // ongoing sets or clears only the ONGOING flag, so other flags already on the notification
        // are kept.
        if (ongoing) {
            notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT
        } else {
            notification.flags = notification.flags and Notification.FLAG_ONGOING_EVENT.inv()
        }

        secondary = builder
        val color = options.color
        if (color != null) {
            builder.color = color
            secondary = builder
        }

        // With notify true, the built notification is posted with the fixed id and a null tag,
        // replacing any earlier one with that id.
        if (notify) {
            val managerCompat = NotificationManagerCompatImpl(ctx)
            val built = (secondary as NotificationBuilderCompat).build()
            val extras: BaseBundle? = built.extras
            // When the built notification asks for the side channel, it is queued to a lazily
            // created SideChannelManager under the shared lock, and any directly posted copy with
            // the same id is cancelled.
            if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
                val task = NotifyTask(pkg, 75415, built)
                synchronized(NotificationManagerCompatImpl.lock) {
                    if (NotificationManagerCompatImpl.sideChannel == null) {
                        NotificationManagerCompatImpl.sideChannel = SideChannelManager(ctx.applicationContext)
                    }
                    NotificationManagerCompatImpl.sideChannel.handler.obtainMessage(0, task).sendToTarget()
                }
                managerCompat.manager.cancel(null, 75415)
                return
            }
            managerCompat.manager.notify(null, 75415, built)
        }
    }

    /**
     * These playback methods hand the call straight to the MediaPlayer held in secondary.
     */
    override fun pause() {
        (secondary as MediaPlayer).pause()
    }

    override fun setLooping(looping: Boolean) {
        (secondary as MediaPlayer).setLooping(looping)
    }

    override fun createForPlatformViewLayer(request: ViewCreationRequest) {
        (primary as io.flutter.plugin.platform.c).D.c(request)
    }

    override fun synchronizeToNativeViewHierarchy(synchronize: Boolean) {
        (primary as io.flutter.plugin.platform.c).D.h.y = synchronize
    }

    override fun stop() {
        (secondary as MediaPlayer).stop()
    }

    override fun attachAccessibilityBridge(bridge: io.flutter.view.b) {
        (primary as io.flutter.plugin.platform.c).p.a = bridge
        (secondary as SurfaceViewsController).accessibility.bridge = bridge
    }

    /**
     * Applies the new audio attributes at once. With stayAwake it also holds a partial wake lock
     * during playback, which needs the owner's context; a missing context throws.
     */
    override fun setAudioContext(audioContext: AudioContext) {
        val player = secondary as MediaPlayer
        player.setAudioAttributes(audioContext.buildAttributes())

        if (audioContext.stayAwake) {
            val context = (primary as PlayerState).owner.context
            if (context == null) {
                ObjectsUtil.throwUninitialized("context")
                throw NullPointerException()
            }
            val applicationContext = context.getApplicationContext()
            player.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        }
    }

    /**
     * MediaPlayer reports -1 when the duration is unknown, and that is returned as null.
     */
    override fun getDuration(): Int? {
        val duration = (secondary as MediaPlayer).duration
        return if (duration == -1) null else duration
    }

    /**
     * Ids held by the SurfaceViewsController return here without moving; other ids have their
     * offset forwarded to primary.
     */
    override fun offset(viewId: Int, top: Double, left: Double) {
        val controller = secondary as SurfaceViewsController
        if (controller.getViewById(viewId) != null) return
        (primary as io.flutter.plugin.platform.c).D.h(viewId, top, left)
    }

    /**
     * Ids held by the SurfaceViewsController get the direction through its channel handler; all
     * other ids go to primary.
     */
    override fun setDirection(viewId: Int, direction: Int) {
        val controller = secondary as SurfaceViewsController
        if (controller.getViewById(viewId) != null) {
            controller.channelHandler.applyDirection(viewId, direction)
            return
        }
        (primary as io.flutter.plugin.platform.c).D.i(viewId, direction)
    }

    /**
     * Creates a view from the factory registered for the request's view type. Creation params are
     * decoded with that factory's own codec only when present, and the new view gets the requested
     * layout direction before it is stored under its id.
     */
    override fun createPlatformView(request: ViewCreationRequest) {
        val controller = (secondary as SurfaceViewsController).channelHandler.controller as SurfaceViewsController

        val registry = controller.factoryRegistry
        val viewType = request.viewType

        val viewId = request.viewId

        val factory = (registry.value as HashMap<*, *>)[viewType] as ViewFactory?
        if (factory != null) {
            val params = request.params
            val creationArgs = if (params != null) factory.argsCodec.decodeMessage(params) else null
            val handle = factory.create(creationArgs)
            val view = handle.getView()
            if (view != null) {
                view.setLayoutDirection(request.direction)
                controller.views.put(viewId, handle)
            } else {
                // A factory whose handle gives no view is reported through Errors.illegalState,
                // and nothing is stored for that id.
                Errors.illegalState("PlatformView#getView() returned null, but an Android view reference was expected.")
            }
        } else {
            // A view type with no registered factory is reported through Errors.failWith with the
            // type name.
            Errors.failWith(viewType, "Trying to create a platform view of unregistered type: ")
        }
    }

    /**
     * Ids held by the SurfaceViewsController always answer false; for other ids primary decides.
     */
    override fun usesVirtualDisplay(viewId: Int): Boolean {
        val controller = secondary as SurfaceViewsController
        if (controller.getViewById(viewId) != null) {
            return false
        }
        return (primary as io.flutter.plugin.platform.c).k(viewId)
    }

    override fun prepare() {
        (secondary as MediaPlayer).prepareAsync()
    }

    /**
     * Ids held by the SurfaceViewsController return that controller's view; for any other id the
     * view comes from primary.
     */
    override fun getPlatformViewById(viewId: Int): View? {
        val controller = secondary as SurfaceViewsController
        if (controller.getViewById(viewId) != null) return controller.getViewById(viewId)
        return (primary as io.flutter.plugin.platform.c).m(viewId)
    }

    override fun clearFocus(viewId: Int) {
        val controller = secondary as SurfaceViewsController
        if (controller.getViewById(viewId) != null) {
            controller.channelHandler.clearViewFocus(viewId)
            return
        }
        (primary as io.flutter.plugin.platform.c).D.n(viewId)
    }

    /**
     * Keeps the latest sink, replacing any earlier one, so emitEvent and tearDown write to the
     * current listener.
     */
    override fun onListen(arguments: Any?, sink: EventSinkImpl) {
        secondary = sink
    }

    override fun onCancel() {
        secondary = null
    }

    /**
     * Detaches both view paths, first the one in primary and then the SurfaceViewsController.
     */
    override fun onDetached() {
        (primary as io.flutter.plugin.platform.c).p()
        (secondary as SurfaceViewsController).detach()
    }

    /**
     * Touches on ids held by the SurfaceViewsController go through its channel handler; all others
     * are forwarded to primary.
     */
    override fun onTouch(event: TouchEvent) {
        val controller = secondary as SurfaceViewsController
        if (controller.getViewById(event.viewId) != null) {
            controller.channelHandler.dispatchTouch(event)
            return
        }
        (primary as io.flutter.plugin.platform.c).D.q(event)
    }

    /**
     * Entry point for raw channel messages. Kind 5 handles basic messages, and every other kind
     * decodes a method call and sends it to the handler in primary.
     */
    override fun handleMessage(message: ByteBuffer, reply: BinaryReply) {
        when (kind) {
            5 -> {
                val channel = secondary as SoundHandler
                try {
                    val decoded = (channel.codec as PayloadCodec).decodeMessage(message)
                    val handler = this.primary as MessageHandler
                    // The reply is a kind-4 PluginHandler built from this instance and the raw
                    // reply, so onReply can encode the answer with this channel's codec.
                    handler.onMessage(decoded, PluginHandler(this, reply, 4, false))
                } catch (e: RuntimeException) {
                    Log.e("BasicMessageChannel#" + (channel.name as String), "Failed to handle message", e)
                    // A RuntimeException while decoding or handling is logged and answered with a
                    // null reply, so the sender is not left waiting.
                    reply.reply(null)
                }
            }
            else -> {
                val channel = secondary as Channel
                val codec = channel.codec
                // The decode happens outside the try, so a message that cannot be decoded throws
                // to the caller instead of being answered with an error envelope.
                val call = codec.decodeMethodCall(message)
                try {
                    (primary as ChannelHandler).onMethodCall(call, ChannelResult(0, this, reply))
                } catch (e: RuntimeException) {
                    Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e)
                    // A handler failure is answered with an error envelope that carries the
                    // exception message and its stack trace.
                    reply.reply(codec.encodeErrorEnvelope(e.message, Log.getStackTraceString(e)))
                }

            }
        }
    }

    /**
     * The player is reset before it is released; after release it cannot be used again.
     */
    override fun release() {
        val player = secondary as MediaPlayer
        player.reset()
        player.release()

    }

    override fun reset() {
        (secondary as MediaPlayer).reset()
    }

    /**
     * Kind 13 answers keyboard-state queries, kind 16 answers permission calls, and every other
     * kind runs the driver notification methods.
     */
    override fun onMethodCall(call: MethodCall, result: ChannelResult) {
        when (kind) {
            13 -> {
                // While the callback has no SharedSlots, every call gets the map currently in
                // primary, whatever its method name.
                val state = (secondary as MultiCallback).value as SharedSlots?
                if (state == null) {
                    result.success(primary as Map<*, *>)
                    return
                }
                if ("getKeyboardState" != call.method) {
                    result.notImplemented()
                    return
                }
                try {
                    // The snapshot of pressed keys is stored as an unmodifiable map in primary, so
                    // later calls made before the slots exist still get this last snapshot.
                    primary = Collections.unmodifiableMap(((state.value as Array<*>)[0] as KeyboardStateResponder).pressedKeys)
                } catch (e: IllegalStateException) {
                    result.error("error", e.message, null)
                    return
                }

                result.success(primary as Map<*, *>)
            }
            16 -> handlePermissions(call, result)
            else -> {
                // Each notification method answers through result. Any Throwable is logged and
                // answered with a fallback value instead of reaching the channel.
                try {
                    when (call.method) {
                        "show" -> {
                            result.success(showNotification(call))
                        }
                        "cancel" -> {
                            // Only tags in OWNED_TAGS can be cancelled. Any other tag, or a missing
                            // tag or id, answers false.
                            var ok = false
                            val tag = call.argument("tag") as String?
                            val idNum = call.argument("id") as Number?
                            val id = idNum?.toInt()
                            // A missing tag or a non-numeric id skips cancelling and answers
                            // false.
                            if (tag != null && id != null) {
                                val applicationContext = (primary as Activity).applicationContext
                                if (NotificationChannels.OWNED_TAGS.contains(tag)) {
                                    val notificationManager =
                                        NotificationChannels.getNotificationManager(applicationContext)
                                    notificationManager.cancel(tag, id)
                                    ok = true
                                }
                            }
                            result.success(ok)
                            return
                        }
                        "notificationsEnabled" -> {
                            val applicationContext = (primary as Activity).applicationContext
                            result.success(NotificationChannels.getNotificationManager(applicationContext).areNotificationsEnabled())
                        }
                        "requestPermission" -> requestNotificationPermission(result)
                        "openNotificationSettings" -> {
                            var ok: Boolean
                            // On API 26 and later, the app's own notification settings page is
                            // opened first, and the app-details page is used when that fails;
                            // older versions go straight to app details.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                val intent =
                                    Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra(
                                        "android.provider.extra.APP_PACKAGE",
                                        (primary as Activity).getPackageName()
                                    )
                                ok = if (!launch(intent)) openAppDetails() else true
                            } else {
                                ok = openAppDetails()
                            }
                            result.success(ok)
                            return
                        }
                        "openBatterySettings" -> {
                            result.success(openBatterySettings())
                        }
                        "batteryOptimizationIgnored" -> {
                            val activity = primary as Activity
                            val pm = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
                            // Without a PowerManager the answer is false.
                            val ok = pm?.isIgnoringBatteryOptimizations(activity.getPackageName())
                            result.success(ok ?: false)
                        }
                        "consumeTapRoute" -> {
                            // Returns the stored tap route, or null when there is none.
                            val routeMap: Map<*, *>? = pendingTapRoute
                            // consume exactly once
                            pendingTapRoute = null
                            result.success(routeMap)
                        }
                        "cancelAll" -> {
                            val applicationContext = (primary as Activity).applicationContext
                            val notificationManager = NotificationChannels.getNotificationManager(applicationContext)
                            // Only notifications whose tag is in OWNED_TAGS are cancelled; this
                            // app's other active notifications stay.
                            val active = notificationManager.activeNotifications
                            for (sbn in active) {
                                if (NotificationChannels.OWNED_TAGS.contains(sbn.tag)) {
                                    notificationManager.cancel(sbn.tag, sbn.id)
                                }
                            }
                            result.success(true)
                        }
                        "setStandby" -> {
                            val applicationContext = (primary as Activity).applicationContext
                            // Only a Boolean true argument turns standby on; a missing or
                            // non-Boolean value counts as off.
                            val on = ObjectsUtil.equal(call.argument("on"), true)
                            RideWatchService.active = on
                            // The service flag is set first, and then whatever applyStandby
                            // returns is sent back as the answer.
                            result.success(WatchServiceControl.applyStandby(applicationContext))
                        }
                        else -> {
                            result.notImplemented()
                        }
                    }
                    return
                } catch (e: Throwable) {
                    Log.w("NotifyChannel", "notify call failed: " + call.method, e)
                    // consumeTapRoute answers null on failure, every other call answers false.
                    result.success(if (call.method == "consumeTapRoute") null else false)
                }
            }
        }
    }

    /**
     * Carries out the permission-plugin methods with the Context in primary and the
     * PermissionManager in secondary; an unknown method is answered notImplemented.
     */
    private fun handlePermissions(call: MethodCall, result: ChannelResult) {
        val context = primary as Context?
        val manager = secondary as PermissionManager?
        val method = call.method
        val arguments = call.arguments
        when (method) {
            "requestPermissions" -> {
                val list = (arguments as List<Int>)
                val relay = ResultRelay(result, 0)
                val permissions = manager!!
                // Only one request may run at a time; a second call while any request is still
                // counted as pending gets an error instead of a result.
                if (permissions.pendingRequestCount > 0) {
                    result.error("PermissionHandler.PermissionManager", "A request for permissions is already running, please wait for it to finish before doing another request (note that you can request multiple permissions at the same time).", null)
                } else if (permissions.activity == null) {
                    Log.d("permissions_handler", "Unable to detect current Activity.")
                    result.error("PermissionHandler.PermissionManager", "Unable to detect current Android Activity.", null)
                } else {
                    // The callback, the result map and the pending count are reset before the
                    // loop, and the loop fills the map and raises the count.
                    permissions.pendingCallback = relay
                    permissions.requestResults = HashMap()
                    permissions.pendingRequestCount = 0
                    val toRequest = ArrayList<String>()
                    for (permission in list) {
                        // A permission whose status is already 1 is recorded as 1 and not
                        // requested again; containsKey keeps the first value when the list has
                        // duplicates.
                        if (permissions.checkPermissionStatus(permission) == 1) {
                            if (!permissions.requestResults.containsKey(permission)) {
                                permissions.requestResults[permission] = 1
                            }
                        } else {
                            // No manifest names means the permission cannot be requested: it is
                            // recorded as 0, except permission 22 below API 30, which is recorded
                            // as 2.
                            val names = PermissionNames.forPermission(permissions.activity, permission)
                            if (names == null || names.isEmpty()) {
                                if (!permissions.requestResults.containsKey(permission)) {
                                    if (permission == 22 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        permissions.requestResults[permission] = 2
                                    } else {
                                        permissions.requestResults[permission] = 0
                                    }
                                }
                            } else if (permission == 16) {
                                // Some permissions are granted on their own settings screens, not
                                // in the runtime dialog, so each one launches its screen with its
                                // own request code.
                                permissions.launchSpecialPermission("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", 209)
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permission == 22) {
                                permissions.launchSpecialPermission("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", 210)
                            } else if (permission == 23) {
                                permissions.launchSpecialPermission("android.settings.action.MANAGE_OVERLAY_PERMISSION", 211)
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && permission == 24) {
                                permissions.launchSpecialPermission("android.settings.MANAGE_UNKNOWN_APP_SOURCES", 212)
                            } else if (permission == 27) {
                                permissions.launchSpecialPermission("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", 213)
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && permission == 34) {
                                permissions.launchSpecialPermission("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", 214)
                            } else if (permission == 37 || permission == 0) {
                                if (permissions.canRequestCalendar()) {
                                    toRequest.add("android.permission.WRITE_CALENDAR")
                                    toRequest.add("android.permission.READ_CALENDAR")
                                    permissions.pendingRequestCount += 2
                                } else {
                                    permissions.requestResults[permission] = 0
                                }
                            } else {
                                toRequest.addAll(names)
                                permissions.pendingRequestCount += names.size
                            }
                        }
                    }
                    // All runtime permissions collected in the loop go out in a single system
                    // request.
                    if (toRequest.size > 0) {
                        ActivityHelper.requestPermissions(permissions.activity, toRequest.toTypedArray(), 24)
                    }
                    // When nothing was left pending, for example when every permission was already
                    // at status 1, the map is returned at once; otherwise the answer waits for the
                    // request results.
                    val callback = permissions.pendingCallback
                    if (callback != null && permissions.pendingRequestCount == 0) {
                        val results = permissions.requestResults
                        callback.result.success(results)
                    }
                }
            }
            "checkServiceStatus" -> {
                // The argument arrives as a number and is parsed from its string form; text that
                // is not a number throws NumberFormatException.
                val service = Integer.parseInt(arguments.toString())
                if (context == null) {
                    Log.d("permissions_handler", "Context cannot be null.")
                    result.error("PermissionHandler.ServiceManager", "Android context cannot be null.", null)
                } else if (service == 3 || service == 4 || service == 5) {
                    var status = 1
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val locationManager = context.getSystemService(LocationManager::class.java)
                        status = if (locationManager != null) {
                            if (locationManager.isLocationEnabled()) 1 else 0
                        } else {
                            0
                        }
                    } else {
                        try {
                            if (Settings.Secure.getInt(context.getContentResolver(), "location_mode") == 0) {
                                status = 0
                            }
                        } catch (e: Settings.SettingNotFoundException) {
                            e.printStackTrace()
                            status = 0
                        }
                    }
                    result.success(status)
                } else if (service != 8) {
                    if (service == 16) {
                        result.success(1)
                    } else if (service != 21) {
                        result.success(2)
                    } else {
                        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                        result.success(if (bluetoothManager.getAdapter().isEnabled()) 1 else 0)
                    }
                } else {
                    // Service 8 answers 2 without telephony hardware, without a phone type, or
                    // without any activity that handles a CALL intent; otherwise it answers 1 when
                    // the SIM is ready and 0 when it is not.
                    val packageManager = context.getPackageManager()
                    if (packageManager.hasSystemFeature("android.hardware.telephony")) {
                        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                        if (telephony != null && telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                            val callIntent = Intent("android.intent.action.CALL")
                            callIntent.data = Uri.parse("tel:123123")
                            val handlers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) packageManager.queryIntentActivities(callIntent, Api33Helper.resolveFlags()) else packageManager.queryIntentActivities(callIntent, 0)
                            if (handlers.isEmpty()) {
                                result.success(2)
                            } else if (telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
                                result.success(0)
                            } else {
                                result.success(1)
                            }
                        } else {
                            result.success(2)
                        }
                    } else {
                        result.success(2)
                    }
                }
            }
            "checkPermissionStatus" -> {
                val permission = Integer.parseInt(arguments.toString())
                result.success(manager!!.checkPermissionStatus(permission))
            }
            "shouldShowRequestPermissionRationale" -> {
                // Only the first manifest name of the permission decides the answer. A permission
                // with no names answers false, and so does one with an empty list.
                val permission = Integer.parseInt(arguments.toString())
                val activity = manager!!.activity
                if (activity == null) {
                    Log.d("permissions_handler", "Unable to detect current Activity.")
                    result.error("PermissionHandler.PermissionManager", "Unable to detect current Android Activity.", null)
                } else {
                    val names = PermissionNames.forPermission(activity, permission)
                    if (names == null) {
                        Log.d("permissions_handler", "No android specific permissions needed for: $permission")
                        result.success(false)
                    } else if (names.isEmpty()) {
                        Log.d("permissions_handler", "No permissions found in manifest for: $permission no need to show request rationale")
                        result.success(false)
                    } else {
                        result.success(ActivityHelper.shouldShowRationale(manager.activity, names[0]))
                    }
                }
            }
            "openAppSettings" -> {
                // Opens this package's app-details screen as a new task, kept out of history and
                // recents; failure to start it answers false.
                if (context == null) {
                    Log.d("permissions_handler", "Context cannot be null.")
                    result.error("PermissionHandler.AppSettingsManager", "Android context cannot be null.", null)
                    return
                } else {
                    try {
                        val intent = Intent()
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                        intent.addCategory("android.intent.category.DEFAULT")
                        intent.setData(Uri.parse("package:" + context.getPackageName()))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        context.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * start only sets the stored rate. On MediaPlayer, a non-zero speed set through
     * setPlaybackParams starts playback, so a stored rate of 0 would not start it.
     */
    override fun start() {
        setRate((primary as PlayerState).rate)
    }

    /**
     * An unknown duration (null) or a zero duration counts as a live stream.
     */
    override fun isLiveStream(): Boolean {
        val duration = getDuration()
        return duration == null || duration == 0
    }

    /**
     * Only kind 22 builds the custom text, for example "Foo{a=1, b=2}"; every other kind uses the
     * default Object text.
     */
    override fun toString(): String {
        if (kind != 22) {
            return super.toString()
        }
        val builder = StringBuilder(100)
        builder.append(secondary!!.javaClass.simpleName)
        builder.append('{')
        val arrayList = primary as ArrayList<String>
        val size = arrayList.size
        for (i in 0 until size) {
            builder.append(arrayList[i])
            if (i < size - 1) builder.append(", ")
        }
        builder.append('}')
        return builder.toString()
    }

    override fun setRate(rate: Float) {
        val player = secondary as MediaPlayer
        // Only the speed is changed; the player's other playback parameters are kept.
        player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate))
    }

    /**
     * Texture-layer creation is forwarded to primary, and its Long result is returned unchanged.
     */
    override fun createForTextureLayer(request: ViewCreationRequest): Long {
        return (primary as io.flutter.plugin.platform.c).D.v(request)
    }

    override fun seekTo(position: Int) {
        (secondary as MediaPlayer).seekTo(position)
    }

    /**
     * Ids held by the SurfaceViewsController are disposed through its channel handler; all others
     * through primary.
     */
    override fun dispose(viewId: Int) {
        val controller = secondary as SurfaceViewsController
        if (controller.getViewById(viewId) != null) {
            controller.channelHandler.disposeView(viewId)
        } else {
            (primary as io.flutter.plugin.platform.c).D.x(viewId)
        }
    }

    /**
     * The player is reset first because MediaPlayer accepts a new data source only in its idle
     * state.
     */
    override fun setSource(source: PlayerSource) {
        reset()
        source.applyTo(secondary as MediaPlayer)
    }

    /**
     * Kind 4 encodes the answer with the codec of the channel that received the message and sends
     * it through the stored BinaryReply; other kinds take a config generation out of a shared
     * queue.
     */
    override fun onReply(message: Any?) {
        when (kind) {
            // secondary is the kind-5 handler that created this reply, and its secondary is the
            // SoundHandler that owns the codec.
            4 -> (primary as BinaryReply).reply((((secondary as PluginHandler).secondary as SoundHandler).codec as PayloadCodec).encodeMessage(message))
            else -> {
                val slots = secondary as SharedSlots
                val queue = slots.value as ConcurrentLinkedQueue<ConfigGeneration>
                val generation = primary as ConfigGeneration
                queue.remove(generation)
                val remaining = slots.value as ConcurrentLinkedQueue<*>
                // After this generation is removed, an error is logged when any other generations
                // are still in the queue.
                if (!remaining.isEmpty()) {
                    Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + generation.generationNumber)
                }
            }
        }

    }

    companion object {

        @JvmField
        var instance: PluginHandler? = null

        @JvmField
        var sharedState: SharedSlots? = null

        /**
         * Volatile, so a route written on one thread is visible to the thread that runs
         * consumeTapRoute, which reads it and then clears it.
         */
        @Volatile
        @JvmField
        var pendingTapRoute: Map<*, *>? = null

        /**
         * Combines the requested orientation names into a bit mask, then maps that mask to one
         * result code.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseOrientationMask(handler: PluginHandler, array: JSONArray): Int {
            var mask = 0
            var firstMask = 0
            var i = 0
            outer@ while (i < array.length()) {
                val string = array.getString(i)
                for (j in IntEnums.values(4)) {
                    val name = when (j) {
                        1 -> "DeviceOrientation.portraitUp"
                        2 -> "DeviceOrientation.portraitDown"
                        3 -> "DeviceOrientation.landscapeLeft"
                        4 -> "DeviceOrientation.landscapeRight"
                        else -> throw NullPointerException()
                    }
                    if (name == string) {
                        // A match at ordinal 0 sets bit 1, ordinal 1 sets bit 4, ordinal 2 sets
                        // bit 2 and ordinal 3 sets bit 8.
                        when (IntEnums.ordinal(j)) {
                            0 -> mask = mask or 1
                            1 -> mask = mask or 4
                            2 -> mask = mask or 2
                            3 -> mask = mask or 8
                        }
                        // firstMask keeps the mask after the first match, which is just that first
                        // entry's bit, since mask was still 0.
                        if (firstMask == 0) {
                            firstMask = mask
                        }
                        i++
                        continue@outer
                    }
                }
                // An unknown name is reported through Errors.noSuchValue, and the parse then gives
                // 0.
                Errors.noSuchValue(string, "No such DeviceOrientation: ")
                return 0
            }
            // An empty array leaves the mask at 0 and gives -1.
            if (mask == 0) {
                return -1
            }

            // Multi-bit masks such as 3 are resolved by the first entry. If it set bit 2 the
            // result is 0, bit 4 gives 9 and bit 8 gives 8, while bit 1 gives 1. So listing the
            // bit-2 entry first in a mask of 3 gives 0, and listing it second gives 1.
            return when (mask) {
                2 -> 0
                3, 6, 7,
                9, 12, 13,
                14 -> when (firstMask) {
                    2 -> 0
                    4 -> 9
                    8 -> 8
                    else -> 1
                }
                4 -> 9
                5 -> 12
                8 -> 8
                10 -> 11
                11 -> 2
                15 -> 13
                else -> 1
            }
        }

        /**
         * Maps encoded overlay names to SystemUiOverlay values in array order. An empty array
         * gives an empty list.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseSystemUiOverlays(handler: PluginHandler, array: JSONArray): ArrayList<SystemUiOverlay>? {
            var list: ArrayList<SystemUiOverlay>? = ArrayList()
            var i = 0
            outer@ while (i < array.length()) {
                val string = array.getString(i)
                for (overlay in SystemUiOverlay.values()) {
                    if (overlay.encodedName == string) {
                        when (overlay.ordinal) {
                            0 -> list!!.add(SystemUiOverlay.TOP_OVERLAYS)
                            1 -> list!!.add(SystemUiOverlay.BOTTOM_OVERLAYS)
                        }
                        i++
                        continue@outer
                    }
                }
                // One unknown name is reported and makes the whole result null, even if earlier
                // names matched.
                Errors.noSuchValue(string, "No such SystemUiOverlay: ")
                list = null
                break
            }
            return list
        }

        /**
         * Turns an encoded mode name into a code: ordinal 0 gives 1, ordinal 1 gives 2, ordinal 2
         * gives 3 and ordinal 3 gives 4. An unknown name is reported and gives 0.
         */
        @JvmStatic
        fun parseSystemUiMode(handler: PluginHandler, encodedMode: String): Int {
            for (j in IntEnums.values(4)) {
                val name = when (j) {
                    1 -> "SystemUiMode.leanBack"
                    2 -> "SystemUiMode.immersive"
                    3 -> "SystemUiMode.immersiveSticky"
                    4 -> "SystemUiMode.edgeToEdge"
                    else -> throw NullPointerException()
                }
                if (name == encodedMode) {
                    val i = IntEnums.ordinal(j)
                    return if (i != 0) {
                        if (i == 1) 2 else if (i != 2) 4 else 3
                    } else 1
                }
            }
            Errors.noSuchValue(encodedMode, "No such SystemUiMode: ")
            return 0
        }

        /**
         * Reads each style key separately. isNull is true for a missing key as well as for JSON
         * null, so absent colours and contrast flags become null and absent icon brightness
         * becomes 0.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseSystemUiStyle(handler: PluginHandler, json: JSONObject): SystemChromeStyle {
            val statusBarColor = if (json.isNull("statusBarColor")) null else json.getInt("statusBarColor")
            val statusBarIconBrightness = if (json.isNull("statusBarIconBrightness")) 0 else IntEnums.brightnessOf(json.getString("statusBarIconBrightness"))
            val systemStatusBarContrastEnforced = if (json.isNull("systemStatusBarContrastEnforced")) null else json.getBoolean("systemStatusBarContrastEnforced")
            val systemNavigationBarColor = if (json.isNull("systemNavigationBarColor")) null else json.getInt("systemNavigationBarColor")
            val navigationBarIconBrightness = if (json.isNull("systemNavigationBarIconBrightness")) 0 else IntEnums.brightnessOf(json.getString("systemNavigationBarIconBrightness"))
            val systemNavigationBarDividerColor = if (json.isNull("systemNavigationBarDividerColor")) null else json.getInt("systemNavigationBarDividerColor")
            val systemNavigationBarContrastEnforced = if (json.isNull("systemNavigationBarContrastEnforced")) null else json.getBoolean("systemNavigationBarContrastEnforced")
            return SystemChromeStyle(
                statusBarColor, statusBarIconBrightness, systemStatusBarContrastEnforced, systemNavigationBarColor,
                navigationBarIconBrightness, systemNavigationBarDividerColor, systemNavigationBarContrastEnforced
            )
        }
    }
}
