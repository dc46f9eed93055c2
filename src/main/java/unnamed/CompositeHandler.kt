/*
 * Keeps an integer kind and three untyped slots, primary, secondary and tertiary, which a
 * constructor fills and the interface methods read back by casting them to the types that kind
 * needs. Calling a method that does not match how the slots were filled fails with a
 * ClassCastException. Some methods also write slots later: createAdSession puts its session in
 * tertiary, which removeFriendlyObstruction then reads, and createTracks fills the array that the
 * list constructor left in secondary. The companion's static helpers decide the error result and
 * whether a hardware bitmap config is allowed, and options uses them when it builds decode
 * settings.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Build
import android.os.PersistableBundle
import android.os.RemoteException
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.internal.util.client.zzo
import com.google.android.gms.ads.internal.util.zze
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterscrollerAd
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.games.gamessignin.AuthResponse
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.helpshift.log.HSLogger
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.jallatra.dicedreams.R

import io.embrace.android.embracesdk.internal.config.instrumented.schema.InstrumentedConfig
import io.embrace.android.embracesdk.internal.config.remote.RemoteConfig

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Arrays
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.zip.Adler32

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance

import org.json.JSONException
import org.json.JSONObject

/**
 * Multi-purpose handler; which members apply depends on [kind].
 */
public class CompositeHandler : ClientPluginFactory, CueIndex, ServiceClientBuilder, InstanceSource, ComponentFactory,
    TrackInfoFactory, OnCompleteListener<Any?>, ObjectConstructor, Continuation<Any?, Any?>, EngineCallback,
    MediationAdLoadCallback<Any?, Any?>, LazyProvider {

    /**
     * Static helpers and shared values that need no instance state.
     */
    companion object {
        @JvmField
        val RETRY_ACTION_TYPE_2 = RetryAction(2, false, -9223372036854775807L)

        @JvmField
        val RETRY_ACTION_TYPE_3 = RetryAction(3, false, -9223372036854775807L)

        /**
         * Whether or not the throwable is a NullDataException, the result is built the same way:
         * an ErrorResult with no drawable, the request, and the throwable, which may be null.
         */
        @JvmStatic
        fun errorResult(request: ImageRequest, throwable: Throwable?): ErrorResult {
            if (throwable is NullDataException) {
                val errorFactory = request.errorFactory
                val emptyFactory = RequestDefaults.EMPTY_FACTORY
            } else {
                val errorFactory = request.errorFactory
                val emptyFactory = RequestDefaults.EMPTY_FACTORY
            }
            return ErrorResult(null, request, throwable)
        }

        /**
         * Only Bitmap.Config.HARDWARE on API 26 or higher is checked, and every other config or
         * older API returns true. Hardware is refused when the request disallows it. A non-view
         * target is always accepted. A view target is accepted unless it is attached to a window
         * that is not hardware-accelerated. For example, an attached view with acceleration off
         * returns false, and a detached view returns true.
         */
        @JvmStatic
        fun isHardwareConfigValid(request: ImageRequest, config: Bitmap.Config?): Boolean {
            if (Build.VERSION.SDK_INT >= 26 && config == Bitmap.Config.HARDWARE) {
                if (request.allowHardware) {
                    val target = request.target
                    if (target !is ViewTarget) {
                        return true
                    }
                    val view: View = target.view
                    if (!view.isAttachedToWindow || view.isHardwareAccelerated) {
                        return true
                    }
                }
                return false
            }
            return true
        }
    }

    /**
     * Kind 16 stores the context in primary and the default ContextSettings in secondary. Every
     * other kind reads the material calendar style from the theme and keeps three of the resulting
     * ItemStyle objects in the slots.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
            16 -> {
                val dispatcher: Dispatcher = DispatcherHolder.DEFAULT
                val settings = ContextSettings.DEFAULT
                primary = context
                secondary = settings
            }
            else -> {
                // resolveOrThrow fails if the theme does not define materialCalendarStyle. The
                // TypedArray must be recycled once the reads are done, which happens at the end of
                // this branch.
                val array: TypedArray = context.obtainStyledAttributes(
                    ThemeAttrs.resolveOrThrow(context, R.attr.materialCalendarStyle, com.google.android.material.datepicker.g::class.java.canonicalName),
                    StyleableIds.MATERIAL_CALENDAR
                )
                ItemStyle.create(array.getResourceId(3, 0), context)
                tertiary = ItemStyle.create(array.getResourceId(1, 0), context)
                ItemStyle.create(array.getResourceId(2, 0), context)
                ItemStyle.create(array.getResourceId(4, 0), context)
                val list: ColorStateList = ResourceColors.getColorStateList(context, array, 6)
                // Only the styles read from indexes 1, 8 and 9 are kept, in tertiary, primary and
                // secondary. The other create calls still run but their results are not stored.
                primary = ItemStyle.create(array.getResourceId(8, 0), context)
                ItemStyle.create(array.getResourceId(7, 0), context)
                secondary = ItemStyle.create(array.getResourceId(9, 0), context)
                val paint = Paint()
                paint.setColor(list.defaultColor)
                array.recycle()
            }
        }
    }

    /**
     * Selects the role of this instance and which branch the constructors, onFailure, onSuccess
     * and toString take.
     */
    @JvmField
    val kind: Int

    /**
     * The first untyped slot. What it holds, such as a Context, list, allocator, listener or
     * factory, depends on kind, and readers cast it without checking.
     */
    @JvmField
    var primary: Any? = null

    /**
     * The second untyped slot, set per kind. For the cue index it holds the start and end times in
     * the original cue order.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * The third untyped slot, set per kind. createAdSession overwrites it after construction.
     */
    @JvmField
    var tertiary: Any? = null

    /**
     * Stores the kind and the three slot values as given, with no check that they suit that kind.
     */
    public constructor(
      kind : Int,
        primary : Any?,
      secondary : Any?,
      tertiary : Any?,
    ) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
    }

    /**
     * Kind 9 leaves every slot null. Any other kind puts into primary a ReleasableExecutor that
     * wraps a single-thread executor whose threads are named for the ExoPlayer progressive loader.
     */
    public constructor(kind : Int) {
        this.kind = kind
        when (kind) {
            9 -> { }
            else -> {
                val platformName = PlatformInfo.NAME
                val service: ExecutorService = Executors.newSingleThreadExecutor(
                    NamedThreadFactory("ExoPlayer:Loader:ProgressiveMediaPeriod", 1)
                )
                val executor = ReleasableExecutor(service, 1)
                primary = executor
            }
        }
    }

    /**
     * Kind 15 stores the partner and a JSON string that createAdSession parses later. tertiary
     * stays null until that session is created.
     */
    public constructor(
        partner: com.iab.omid.library.jungroup.adsession.k?,
        sessionData: String,
    ) {
        kind = 15
        primary = partner
        secondary = sessionData
    }

    /**
     * Kind 11 backs options(). The hardware bitmap policy is chosen once here. On API 26 or higher
     * with hardware not blocked, API 26 and 27 get LimitedFdHardwarePolicy and later APIs get
     * ImmutableHardwarePolicy(true). Blocked devices and APIs below 26 get
     * ImmutableHardwarePolicy(false).
     */
    public constructor(
        imageLoader: ImageLoaderCore?,
        connectivity: ConnectivityMonitor?,
    ) {
        kind = 11
        primary = imageLoader
        secondary = connectivity
        tertiary =
            if (Build.VERSION.SDK_INT >= 26) {
                if (!DeviceFlags.HARDWARE_BLOCKED) {
                    if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) LimitedFdHardwarePolicy()
                    else ImmutableHardwarePolicy(true)
                } else ImmutableHardwarePolicy(false)
            } else {
                val hardwareBlocked = DeviceFlags.HARDWARE_BLOCKED
                ImmutableHardwarePolicy(false)
            }
    }

    /**
     * Kind 0 is a plugin factory. primary creates the configuration, secondary is the body that
     * install runs, and tertiary is the PluginKey that getKey returns.
     */
    public constructor(
        name: String?,
        createConfiguration: Function0<*>,
        body: Function1<*, *>?,
    ) {
        kind = 0
        primary = createConfiguration
        secondary = body
        val pluginType = ReflectionSupport.classOf(PluginInstance::class.java)
        var kotlinType: KotlinTypeRef? = null
        // If building the reflective Kotlin type throws, the error is swallowed and the key is
        // still built with a null Kotlin type beside the plugin class.
        try {
            val companion = KTypeProjection.Companion
            val container = ReflectionSupport.classOf(CompositeHandler::class.java)
            val variance = KVariance.INVARIANT
            val parameter = TypeParameterRef(container, variance)
            ReflectionSupport.setUpperBounds(parameter, ReflectionSupport.nullableTypeOf(Any::class.java))
            kotlinType = ReflectionSupport.typeOf(
                PluginInstance::class.java,
                companion.invariant(TypeFactory.createType(parameter, Collections.EMPTY_LIST, false))
            )
        } catch (e: Throwable) {
        }
        val typeInfo = TypeDescriptor(pluginType, kotlinType)
        tertiary = PluginKey(name, typeInfo)
    }

    /**
     * Stores the kind and two slots. tertiary keeps its default of null.
     */
    public constructor(kind: Int, primary: Any?, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * The flag argument is not stored. Only the kind and the three slots are kept.
     */
    public constructor(tertiary : Any?, primary : Any?, secondary : Any?, flag: Boolean, kind : Int) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
    }

    /**
     * Kind 21 keeps the activity for hideLoading and isDarkMode, and keeps the window manager
     * looked up through the "window" system service.
     */
    public constructor(activity: Activity) {
        kind = 21
        tertiary = null
        primary = activity
        secondary = activity.getSystemService("window") as WindowManager?
    }

    /**
     * Indexes [list] by the start and end time of each entry.
     */
    public constructor(list: ArrayList<*>) {
        // Kind 19 is a cue index. primary is an unmodifiable copy of the list, so later changes to
        // the caller's list do not affect it.
        kind = 19
        primary = Collections.unmodifiableList(ArrayList(list))
        val size: Int = list.size
        // Each cue takes two slots, its start at 2*i and its end at 2*i+1. For example, cues (0,5)
        // and (2,3) give [0,5,2,3].
        val length = size + size
        secondary = LongArray(length)
        var index = 0
        var offset = 0
        while (index < list.size) {
            // Every entry must be a TimedCue, or the cast throws here.
            val instance = list.get(index) as TimedCue
            val times = secondary as LongArray
            val start = instance.startTimeUs
            times[offset] = start
            times[offset + 1] = instance.endTimeUs
            index++
            offset += 2
        }
        val times = secondary as LongArray
        // The sorted copy backs getEventTime and getEventTimeCount, while secondary keeps the
        // per-cue pairs that getCues needs. For the example above, tertiary becomes [0,2,3,5].
        val sortedTimes = Arrays.copyOf(times, times.size)
        tertiary = sortedTimes
        Arrays.sort(sortedTimes)
    }

    /**
     * Kind 20 keeps the caption formats. The outputs array starts all null and has one entry per
     * format, which createTracks fills in the same order.
     */
    public constructor(formats: List<*>) {
        kind = 20
        primary = formats
        secondary = arrayOfNulls<SampleOutput>(formats.size)
        val action = DelegateAction(this, 21)
        tertiary = MessageQueue(
            action
        )
    }

    /**
     * Kind 2 keeps the action, the remote config, and the enabled features taken from the
     * instrumented config.
     */
    public constructor(
        action: DelegateAction?,
        config: InstrumentedConfig,
        remoteConfig: RemoteConfig?,
    ) {
        kind = 2
        primary = action
        secondary = remoteConfig
        tertiary = config.enabledFeatures
    }

    /**
     * Kind 6 serves queueDownloads, which submits its work to the background executor of the
     * TaskRunners kept in secondary.
     */
    public constructor(store: ResourceStore?, cacheKey: String?, runners: TaskRunners?) {
        kind = 6
        primary = store
        secondary = runners
        tertiary = cacheKey
    }

    /**
     * Kind 23 starts its chain with a LinkedHolder and every other kind with a ChainNode.
     * secondary and tertiary both start at that same head node. toString prints from the node
     * after secondary, so the head's own value is never shown.
     */
    public constructor(className: String?, kind: Int) {
        this.kind = kind
        when (kind) {
            23 -> {
                val head = LinkedHolder(27, false)
                secondary = head
                tertiary = head
                primary = className
            }
            else -> {
                val head = ChainNode(21)
                secondary = head
                tertiary = head
                primary = className
            }
        }
    }

    /**
     * Kind 4 builds instances of rawType without running a constructor. The type is kept only for
     * the error message in construct.
     */
    public constructor(rawType: Class<*>?, type: Type?) {
        kind = 4
        secondary = rawType
        tertiary = type
        // Tries Unsafe, then ObjectStreamClass, then ObjectInputStream to allocate instances without a constructor.
        val allocator: InstanceAllocator =
            try {
                // Step one uses the static theUnsafe field and its allocateInstance(Class) method.
                // Any Exception at any point, such as a missing class or field, moves on to the
                // next step.
                val unsafeClass: Class<*> = Class.forName("sun.misc.Unsafe")
                val field: Field = unsafeClass.getDeclaredField("theUnsafe")
                field.isAccessible = true
                val unsafe: Any? = field.get(null)
                val allocateInstance: Method = unsafeClass.getMethod("allocateInstance", Class::class.java)
                UnsafeInstanceAllocator(unsafe, allocateInstance)
            } catch (e: Exception) {
                try {
                    val idTypes = arrayOf<Class<*>>(Class::class.java)
                    val getConstructorId: Method =
                        ObjectStreamClass::class.java.getDeclaredMethod("getConstructorId", *idTypes)
                    getConstructorId.isAccessible = true
                    // Step two gets the constructor id for Object and pairs it with
                    // ObjectStreamClass.newInstance(Class, int).
                    val constructorId = getConstructorId.invoke(null, Any::class.java) as Int
                    val instanceTypes = arrayOf<Class<*>?>(Class::class.java, Int::class.javaPrimitiveType)
                    val newInstance: Method =
                        ObjectStreamClass::class.java.getDeclaredMethod("newInstance", *instanceTypes)
                    newInstance.isAccessible = true
                    ConstructorIdAllocator(constructorId, newInstance)
                } catch (e2: Exception) {
                    try {
                        // Step three uses ObjectInputStream.newInstance(Class, Class). If that
                        // also fails, UnsupportedAllocator is used.
                        val streamTypes = arrayOf<Class<*>>(Class::class.java, Class::class.java)
                        val newInstance: Method =
                            ObjectInputStream::class.java.getDeclaredMethod("newInstance", *streamTypes)
                        newInstance.isAccessible = true
                        StreamInstanceAllocator(newInstance)
                    } catch (e3: Exception) {
                        UnsupportedAllocator()
                    }
                }
            }
        primary = allocator
    }

    /**
     * Returns the cues active at [time]; cues without a set line are appended in sorted order.
     */
    override fun getCues(time: Long): ArrayList<Any?> {
        // A cue is active when start <= time < end, so the end is not included. With times
        // [0,5,2,3], time 2 matches both cues and time 3 matches only the first.
        val poppedBoosts = ArrayList<Any?>()
        val ongoingBoosts = ArrayList<TimedCue>()
        for (i in (primary as List<*>).indices) {
            val times = secondary as LongArray
            if (times[2 * i] <= time && time < times[2 * i + 1]) {
                val boostValue = (primary as List<*>)[i] as TimedCue
                // A cue whose line equals this value is set aside to be numbered below. Every
                // other active cue is returned as it is, in list order.
                if (boostValue.cue.line == -3.4028235E38f) ongoingBoosts += boostValue
                else poppedBoosts += boostValue.cue
            }
        }
        // After sorting with LINE_ORDER, each set-aside cue is rebuilt with line -1 - i and 1 in
        // the argument that follows. The first becomes -1 and the second -2, and they are added
        // after the cues that kept their own line.
        Collections.sort(ongoingBoosts, Comparators.LINE_ORDER)
        for (i in ongoingBoosts.indices) {
            val cue = ongoingBoosts[i].cue
            poppedBoosts += SubtitleCue(
                cue.text,
                cue.textAlignment,
                cue.multiRowAlignment,
                cue.bitmap,
                -1 - i,
                1,
                cue.lineAnchor,
                cue.position,
                cue.positionAnchor,
                cue.textSizeType,
                cue.textSize,
                cue.size,
                cue.bitmapHeight,
                cue.windowColor,
                cue.shearDegrees,
                cue.verticalType,
            )
        }
        return poppedBoosts
    }

    /**
     * Resolves the path on the coroutine context in [secondary] and checks whether that file exists.
     */
    suspend fun fileExists(): Boolean {
        // The cast to String fails if the block on that context does not return a String.
        val path = CoroutineHelpers.withContext(secondary as ContextElement?, SuspendBlock(this, null, 18)) as String
        return File(path).exists()
    }

    override fun build(): ServiceClient {
        // Kind-specific factory: the two strings in secondary and tertiary go to the handle in
        // primary along with the default call options.
        return (primary as ServiceHandle).create(secondary as String?, tertiary as String?, CallOptions.DEFAULT) as ServiceClient
    }

    /**
     * Creates the configuration with primary, lets the caller adjust it, and then wraps it with
     * the key and body so that install can use them.
     */
    override fun prepare(function: Function1<Any?, *>): Any {
        val obj = (primary as Function0<*>).invoke()
        function.invoke(obj)
        return PluginInstance(tertiary as PluginKey?, obj, secondary as Function1<*, *>?)
    }

    fun removeFriendlyObstruction(view: View) {
        // Works only after createAdSession has stored a session in tertiary. A null session, or
        // one whose g flag is set, is left untouched.
        try {
            val session = tertiary as com.iab.omid.library.jungroup.adsession.l?
            if (session != null && !session.g) {
                val instanceCount = com.iab.omid.library.jungroup.adsession.l.k
                val obstructions = session.c_3
                val size: Int = obstructions.size
                var match: com.iab.omid.library.jungroup.internal.f? = null
                var index = 0
                while (index < size) {
                    val obj = obstructions.get(index) as com.iab.omid.library.jungroup.internal.f
                    index++
                    if (obj.a.get() === view) {
                        match = obj
                        break
                    }
                }
                if (match != null) {
                    session.c_3.remove(match)
                }
            }
        } catch (e1: IllegalArgumentException) {
            HyprMXLog.e("Error removing registered obstruction with error msg - ${e1.localizedMessage}")
        }
    }

    /**
     * The plugin body runs first because it fills setup.hooks and onClose. Each hook is then
     * installed on the host in the order it was added.
     */
    override fun install(plugin: Any, host: PluginHost) {
        val instance = plugin as PluginInstance
        val setup = PluginSetup(instance.key, host, instance.config)
        instance.body.invoke(setup)
        instance.onClose = setup.onClose
        val hooks = setup.hooks
        val size = hooks.size
        var index = 0
        while (index < size) {
            val obj = hooks.get(index)
            index++
            val handler = obj as HookHandler
            handler.hook.install(host, handler.handler)
        }
    }

    override fun createTrackInfos(rendererIndex: Int, group: TrackGroupRef, support: IntArray): RegularImmutableSeq {
        val emptyCursor = ImmutableSeq.EMPTY_CURSOR
        // The array starts with room for 4 entries. expandedCapacity decides when to grow it, and
        // the copy is only made if it returns more than the current length.
        CollectionChecks.checkNonnegative(4, "initialCapacity")
        var entries = arrayOfNulls<Any>(4)
        var trackIndex = 0
        var count = 0
        while (trackIndex < group.length) {
            // Every track shares the same parameters and languages. support must have at least
            // group.length entries, or the index read throws.
            val fallbackLanguage = tertiary as String?
            val language = secondary as String?
            val parameters = primary as SelectionParameters?
            val info = TrackInfoEntry(rendererIndex, group, trackIndex, parameters, support[trackIndex], language, fallbackLanguage)
            val length = entries.size
            val newCount = count + 1
            val capacity = CapacityMath.expandedCapacity(length, newCount)
            if (capacity > length) {
                entries = Arrays.copyOf(entries, capacity)
            }
            entries[count] = info
            trackIndex++
            count = newCount
        }
        // Only the first count entries are taken, so unused slots at the end of the array are
        // ignored.
        return ImmutableSeq.fromArray(count, entries)
    }

    /**
     * Each call asks the three providers for storage, settings and an event sink, and builds a new
     * Repository with new factory and supplier objects.
     */
    public override fun get(): Any {
        val first = IndexedFactory(13)
        val second = IndexedSupplier(13)
        val storage = (primary as ServiceHandle).get() as Storage?
        val settings = (secondary as SettingsProvider).get() as Settings?
        val sink = (tertiary as EventSinkProvider).get() as EventSink?
        return Repository(first, second, storage, settings, sink)
    }

    public override fun getKey() : PluginKey {
        return tertiary as PluginKey
    }

    /**
     * A null secondary or tertiary is replaced with a default request stage or response stage. The
     * routing stage is always created fresh, with empty lists, an empty identity map and default
     * timeouts.
     */
    fun createEngine(): PipelineBundle {
        val clock = ClockSource.SYSTEM
        var requestStage: RequestStage = secondary as RequestStage? ?: run {
            val logger = RequestStage.LOGGER
            val builder = RequestStageBuilder()
            val transport = builder.transport
            val headers = builder.headers
            val supplier = builder.supplier
            val configBuilder = builder.configBuilder
            val config = StageConfig(configBuilder)
            val codec = builder.codec
            val policy = builder.policy
            val stages = builder.stages
            RequestStage(transport, codec, headers, supplier, policy, stages, config)
        }
        val routingLogger = RoutingStage.LOGGER
        val headers = HeaderSet.EMPTY
        val map = IdentityHashMap<Any?, Any?>()
        val list = ArrayList<Any?>()
        val list1 = ArrayList<Any?>()
        val timeouts = Timeouts.DEFAULT
        val stageConfigBuilder = StageConfigs.builder()
        val config = StageConfig(stageConfigBuilder)
        val routing = RoutingStage(list1, map, list, headers, timeouts, config)
        var responseStage: ResponseStage = tertiary as ResponseStage? ?: run {
            val logger = ResponseStage.LOGGER
            val list2 = ArrayList<Any?>()
            val emptyHeaders = HeaderSet.EMPTY
            val counter = Counter(1)
            val builder = StageConfigs.builder()
            val responseConfig = StageConfig(builder)
            ResponseStage(emptyHeaders, counter, list2, clock, responseConfig)
        }
        // primary is passed as the session context and may be null.
        return PipelineBundle(requestStage, routing, responseStage, primary as SessionContext?)
    }

    @Throws(IOException::class)
    fun encode(value: Any?, stream: ByteArrayOutputStream) {
        // primary maps classes to encoders and is also passed into the context along with the
        // fallback map and encoder from secondary and tertiary.
        val objectEncoders = primary as HashMap<*, *>
        val context = ObjectEncoderContext(stream, objectEncoders, secondary as HashMap<*, *>?, tertiary as TypedObjectEncoder?)
        // A null value writes nothing and returns normally.
        if (value == null) {
            return
        }
        // The lookup uses the value's exact runtime class, so an encoder registered only for a
        // superclass or interface is not found and EncodingException is thrown.
        val encoder: ObjectEncoder? = objectEncoders[value.javaClass] as TypedObjectEncoder?
        if (encoder == null) {
            throw EncodingException("No encoder for " + value.javaClass.toString())
        }
        encoder.encode(value, context)
    }

    fun options(request: ImageRequest, size: ImageSize): DecodeOptions {
        // Falls back to ARGB_8888 when transformations are present and the requested config is not
        // in TRANSFORMATION_CONFIGS, when the hardware config check fails, or when the policy in
        // tertiary refuses hardware for this size.
        val config =
            if (!request.transformations.isEmpty() && !ArrayUtils.contains(ConfigDefaults.TRANSFORMATION_CONFIGS, request.bitmapConfig) ||
                !isHardwareConfigValid(request, request.bitmapConfig) ||
                !(tertiary as HardwareBitmapPolicy).allowHardware(size)
            ) Bitmap.Config.ARGB_8888 else request.bitmapConfig
        // When the monitor in secondary reports offline, the request's network policy is replaced
        // with 4.
        val networkCachePolicy = if ((secondary as ConnectivityMonitor).online) request.networkCachePolicy else 4
        // RGB_565 is allowed only if the request allows it, no transformations are present, and
        // the chosen config is not ALPHA_8.
        val allowRgb565 = request.allowRgb565 && request.transformations.isEmpty() && config != Bitmap.Config.ALPHA_8
        val width = size.width
        val undefined = Dimensions.UNDEFINED
        // The request's scale is used only when both width and height are defined. Otherwise the
        // fixed value 2 is used.
        val scale = if (width != undefined && size.height != undefined) request.scale else 2
        return DecodeOptions(
            request.context,
            config,
            size,
            scale,
            RequestDefaults.allowInexactSize(request),
            allowRgb565,
            request.premultipliedAlpha,
            request.diskCacheKey,
            request.headers,
            request.tags,
            request.memoryCachePolicy,
            request.diskCachePolicy,
            networkCachePolicy,
        )
    }

    /**
     * Uses the allocator picked in the kind 4 constructor, passing the raw class from secondary.
     */
    override fun construct(): Any? {
        return try {
            (primary as InstanceAllocator).newInstance(secondary as Class<*>?)
        } catch (e: Exception) {
            // The error message names the type in tertiary. null is returned only if rethrow
            // returns without throwing.
            ErrorHelper.rethrow(
                "Unable to invoke no-args constructor for ", tertiary as Type?, ". " +
                        "Registering an InstanceCreator with Gson for this type may fix this problem.", e
            )
            null
        }
    }

    /**
     * Queues downloads of the notification resources in [missingTexts].
     *
     * @param missingTexts resources to download; empty entries are removed
     * @param callback called once the queued downloads are handled
     */
    fun queueDownloads(missingTexts: HashSet<String?>, callback: DownloadCallback?) {
        // The map is shared by every submitted task and by the delayed runnable, so the runnable
        // sees what those tasks have put into it.
        val images = HashMap<Any?, Any?>()

        // Empty entries are removed before the size is logged and before anything is submitted. If
        // removal throws, the error is logged and the set is used as it stands.
        try {
            val iterator = missingTexts.iterator()
            while (iterator.hasNext()) {
                if (ResourceUtils.isEmpty(iterator.next())) iterator.remove()
            }
        } catch (e: Exception) {
            HSLogger.e("Utils", "Error removing empty items from collection", e)
        }
        val tag = "HelpshiftNotificationResourceCacheManager"
        HSLogger.d(tag, "Queueing notification resource downloads, size: " + missingTexts.size)

        // Each remaining resource becomes its own task on the background serial executor.
        for (missingText in missingTexts) {
            ((secondary as TaskRunners).background as SerialExecutor).submit(MergedTask(17, this, missingText, images))
        }

        val size = missingTexts.size
        // Runs after 1000 ms with the count of queued resources, the shared map and the callback.
        ResourceUtils.runDelayed(MergedRunnable(this, 20, size, images, callback), 1000L)
    }

    /**
     * Schedules an upload job for [transportContext], unless the same job is already
     * pending with at least [attemptNumber] attempts and [force] is false.
     */
    fun schedule(transportContext: TransportContext, attemptNumber: Int, force: Boolean) {
        val config = tertiary as ScheduleConfig
        val context = primary as Context
        val name = ComponentName(context, JobInfoSchedulerService::class.java)
        val jobScheduler = context.getSystemService("jobscheduler") as JobScheduler
        // The job id is an Adler32 checksum of the package name, the backend name, the priority as
        // a 4-byte big-endian int, and the extras if present. The same context always gives the
        // same id, so a pending job for that context can be found and replaced.
        val adler = Adler32()
        adler.update(
            context.packageName.toByteArray(Charset.forName("UTF-8"))
        )
        adler.update(
            (transportContext as TransportContextImpl).backendName.toByteArray(Charset.forName("UTF-8"))
        )
        val buffer = ByteBuffer.allocate(4)
        val contextImpl = transportContext as TransportContextImpl
        adler.update(buffer.putInt(PriorityMapping.toInt(contextImpl.priority)).array())
        val extras: ByteArray? = contextImpl.extras
        if (extras != null) {
            adler.update(extras)
        }
        val jobId = adler.value.toInt()
        // Without force, a pending job with the same id stops the call when its stored
        // attemptNumber is at least the requested one. For example, pending 3 against requested 2
        // returns, while pending 1 against requested 2 schedules again. The loop ends at the first
        // job with the same id.
        if (!force) {
            for (info: JobInfo in jobScheduler.allPendingJobs) {
                val attempt = info.extras.getInt("attemptNumber")
                if (info.id == jobId) {
                    if (attempt >= attemptNumber) {
                        LogUtil.debug("JobInfoScheduler", "Upload for context %s is already scheduled. Returning...", transportContext)
                        return
                    }
                    break
                }
            }
        }

        val database : SQLiteDatabase = (secondary as SQLiteEventStore).getDatabase()
        val args = arrayOfNulls<String>(2)
        val backendName = contextImpl.backendName
        args[0] = backendName
        val priority = contextImpl.priority
        args[1] = PriorityMapping.toInt(priority).toString()

        // Reads the backend's next allowed request time for this backend and priority. If there is
        // no row the value is 0. The cursor is closed in finally even if the read throws.
        val cursor = database.rawQuery(
            "SELECT next_request_ms FROM transport_contexts WHERE backend_name = ? and priority = ?",
            args
        )
        val nextRequestMs : Long =
            try {
                if (cursor.moveToNext()) {
                    cursor.getLong(0)
                } else {
                    0L
                }
            } finally {
                cursor.close()
            }
        val builder = JobInfo.Builder(jobId, name)
        // The delay depends on the priority, nextRequestMs and the attempt number, as computed by
        // the ScheduleConfig in tertiary.
        builder.setMinimumLatency(config.getScheduleDelay(priority, nextRequestMs, attemptNumber))
        val flags = (config.configs.get(priority) as ConfigValue).flags
        // NETWORK_UNMETERED requests an unmetered network (2). Otherwise any network (1) is
        // required.
        if (flags.contains(SchedulerFlag.NETWORK_UNMETERED)) {
            builder.setRequiredNetworkType(2)
        } else {
            builder.setRequiredNetworkType(1)
        }

        if (flags.contains(SchedulerFlag.DEVICE_CHARGING)) {
            builder.setRequiresCharging(true)
        }

        if (flags.contains(SchedulerFlag.DEVICE_IDLE)) {
            builder.setRequiresDeviceIdle(true)
        }

        // The extras carry the attempt number, backend, priority and Base64 extras, so the job
        // service can rebuild the context and the dedup check above can read attemptNumber.
        val bundle = PersistableBundle()
        bundle.putInt("attemptNumber", attemptNumber)
        bundle.putString("backendName", backendName)
        bundle.putInt("priority", PriorityMapping.toInt(priority))
        val extrasBytes: ByteArray? = contextImpl.extras
        if (extrasBytes != null) {
            bundle.putString("extras", Base64.encodeToString(extrasBytes, 0))
        }

        builder.setExtras(bundle)
        val logArgs = arrayOf<Any?>(
            transportContext,
            jobId,
            config.getScheduleDelay(priority, nextRequestMs, attemptNumber),
            nextRequestMs,
            attemptNumber
        )
        val tag = LogUtil.tagFor("JobInfoScheduler")
        // The message is only formatted when debug logging is enabled for the tag.
        if (Log.isLoggable(tag, 3)) {
            Log.d(
                tag,
                String.format(
                    "Scheduling upload for context %s with jobId=%d in %dms(Backend next call timestamp %d). Attempt %d",
                    *logArgs
                )
            )
        }

        // Scheduling with an id that is already pending replaces that job.
        jobScheduler.schedule(builder.build())
    }

    /**
     * Runs whether the task succeeded or failed. It removes the key from the in-flight map while
     * holding the map's lock, then cancels the scheduled future without interrupting it.
     */
    public override fun onComplete(task: Task<Any?>) {
        val requests = primary as PendingRequests
        val key = secondary as String?
        val future: Future<*> = tertiary as ScheduledFuture<*>
        val map = requests.inFlight
        synchronized(map) {
            map.remove(key)
        }
        future.cancel(false)
    }

    public override fun onFailure(e1: AdError) {
        when (kind) {
            // Kind 26 logs the adapter class and error details, then notifies the listener in
            // three forms: the full error, the code and message, and the code alone. A
            // RemoteException is logged and the remaining calls are skipped.
            26 -> {
                try {
                    val canonicalName = (secondary as Adapter).javaClass.canonicalName
                    val code: Int = e1.code
                    val message = e1.message
                    val domain = e1.domain
                    zzo.zzd("${canonicalName}failed to load mediation ad: ErrorCode = $code. ErrorMessage = $message. ErrorDomain = $domain")
                    val listener = primary as MediationListener
                    listener.onAdFailedWithError(e1.zza())
                    listener.onAdFailedWithMessage(e1.code, e1.message)
                    listener.onAdFailedWithCode(e1.code)
                } catch (e: RemoteException) {
                    zzo.zzg("", e)
                }
            }
            // Kind 27 passes the converted error to the interstitial callback. Every other kind
            // passes it to the rewarded callback.
            27 -> {
                try {
                    (primary as InterstitialLoadCallback).onFailure(e1.zza())
                } catch (e: RemoteException) {
                    zzo.zzg("", e)
                }
            }
            else -> {
                try {
                    (primary as RewardedLoadCallback).onFailure(e1.zza())
                } catch (e: RemoteException) {
                    zzo.zzg("", e)
                }
            }
        }
    }

    public override fun onSuccess(o: Any?): Any? {
        return when (kind) {
            // Kind 26 stores the ad in the session even when it is null, then reports it loaded.
            // The returned wrapper holds the listener.
            26 -> {
                val listener = primary as MediationListener
                val ad = o as MediationInterscrollerAd?
                try {
                    (tertiary as InterscrollerSession).ad = ad
                    listener.onAdLoaded()
                } catch (e: RemoteException) {
                    zzo.zzg("", e)
                }
                ListenerWrapper(listener, 0)
            }
            27 -> {
                val callback = primary as InterstitialLoadCallback
                val ad = o as MediationInterstitialAd?
                if (ad == null) {
                    zzo.zzi("Adapter incorrectly returned a null ad. The onFailure() callback should be called if an adapter fails to load an ad.")
                    try {
                        callback.onFailureMessage("Adapter returned null.")
                    } catch (e: RemoteException) {
                        zzo.zzg("", e)
                    }
                    null
                } else {
                    try {
                        (tertiary as AdSession).interstitialAd = ad
                        callback.onLoaded()
                    } catch (e: RemoteException) {
                        zzo.zzg("", e)
                    }
                    CallbackWrapper(secondary as MediationListener?, 23)
                }
            }
            else -> {
                val callback = primary as RewardedLoadCallback
                val ad = o as MediationRewardedAd?
                if (ad == null) {
                    zzo.zzi("Adapter incorrectly returned a null ad. The onFailure() callback should be called if an adapter fails to load an ad.")
                    try {
                        callback.onFailureMessage("Adapter returned null.")
                    } catch (e: RemoteException) {
                        zzo.zzg("", e)
                    }
                    null
                } else {
                    // The ad is stored before the callback runs. A RemoteException from the
                    // callback is logged and the wrapper is still returned.
                    try {
                        (tertiary as AdSession).rewardedAd = ad
                        callback.onLoaded()
                    } catch (e: RemoteException) {
                        zzo.zzg("", e)
                    }
                    CallbackWrapper(secondary as MediationListener?, 23)
                }
            }
        }
    }

    /**
     * Creates one closed-caption output per format in [primary].
     */
    fun createTracks(extractorOutput: OutputFactory, idGenerator: io.bidmachine.media3.extractor.ts.h0) {
        // Runs once for each format kept by the kind 20 constructor, and stores each new output at
        // the same index in secondary.
        var index = 0
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val outputs = secondary as Array<SampleOutput?>
            if (index >= outputs.size) {
                return
            }
            idGenerator.c()
            idGenerator.d()
            // Each output is created as a track of type 3 under the id read from idGenerator after
            // the preceding calls.
            val output = extractorOutput.track(idGenerator.d, 3)

            val format = (primary as List<*>).get(index) as TrackFormat
            val mimeType = format.sampleMimeType
            val isCaptionMimeType : Boolean
            // Only CEA-608 and CEA-708 MIME types pass. Any other type fails the argument check
            // and stops the loop, leaving later outputs null.
            if ("application/cea-608" != mimeType && "application/cea-708" != mimeType) {
                isCaptionMimeType = false
            } else {
                isCaptionMimeType = true
            }
            Assertions.checkArgumentWithMessage(isCaptionMimeType, "Invalid closed caption MIME type provided: %s", mimeType)
            var id = format.id
            // A format with no id takes one from idGenerator.
            if (id == null) {
                idGenerator.d()
                id = idGenerator.e
            }
            val builder = TrackFormatBuilder()
            builder.id = id
            // Each caption track is described as carried in an MPEG-TS container, and keeps the
            // format's selection flags, language, accessibility channel and initialization data.
            builder.setContainerMimeType("video/mp2t")
            builder.setSampleMimeType(mimeType)
            builder.selectionFlags = format.selectionFlags
            builder.language = format.language
            builder.accessibilityChannel = format.accessibilityChannel
            builder.initializationData = format.initializationData
            output.format(TrackFormat(builder))
            outputs[index] = output
            index++
        }
    }

    fun hideLoading() {
        Log.i("HsdpLoadingPanel", "try to hideLoading")
        // Returns early when no loading view is stored. Otherwise the UiTask runs on the
        // activity's UI thread.
        val loadingView = tertiary as View? ?: return
        val activity = primary as Activity
        val task = UiTask(8, this, loadingView)
        activity.runOnUiThread(task)
    }

    fun isDarkMode(): Boolean {
        val resources = (primary as Activity).getResources()
        // Keeps the night bits of uiMode (mask 48) and compares them with the night-yes value
        // (32).
        return (resources.getConfiguration().uiMode and 48) == 32
    }

    /**
     * A successful task is passed on as its AuthResponse. A ResolvableApiException with a
     * resolution intent and a foreground activity starts that resolution, and TaskStep runs only
     * if the resolution succeeds. Any other failure is returned as is, or as an ApiException with
     * a Status of code 8 when the exception is null.
     */
    public override fun then(task: Task<Any?>) : Any? {
        val client = primary as SignInClient
        val request = secondary as SignInRequest?
        val scopes = tertiary as List<*>?
        if (task.isSuccessful) {
            return Tasks.forResult(task.result as AuthResponse?)
        }
        val exception = task.exception
        if (exception is ResolvableApiException) {
            val resolution: PendingIntent? = exception.resolution
            val resolvedTask: Task<Any?>
            // Missing resolution intents and missing foreground activities each become failed
            // tasks, which also skip TaskStep.
            if (resolution == null) {
                resolvedTask = Tasks.forException(IllegalArgumentException("Resolution intent must not be null."))
            } else {
                val activity: Activity? = client.activityTracker.currentActivity()
                if (activity == null) {
                    resolvedTask = Tasks.forException(IllegalStateException("Foreground activity is missing."))
                } else {
                    val source = TaskCompletionSource<Any?>()
                    com.google.android.gms.games.internal.v2.resolution.a.a(activity, resolution)
                        .addOnSuccessListener(SuccessForwarder(source))
                        .addOnFailureListener(FailureForwarder(source))
                    resolvedTask = source.task
                }
            }
            return resolvedTask.onSuccessTask(TaskStep(22, client, scopes, request))
        }
        return Tasks.forException<Any?>(exception ?: ApiException(Status(8)))
    }

    /**
     * Kinds 8 and 23 render the class name in [primary] followed by the chained values.
     */
    public override fun toString(): String {
        // The separator starts empty and becomes ", " after the first value. For class name "Foo"
        // with values 1 and an int array of 2 and 3, the output is Foo{1, [2, 3]}.
        var separator = ""
        when (kind) {
            8 -> {
                val builder = StringBuilder(32)
                builder.append(primary as String?)
                builder.append('{')
                var holder = (secondary as ChainNode).next as ChainNode?
                while (holder != null) {
                    val value = holder.value
                    builder.append(separator)
                    // Wrapping the array in another array lets deepToString handle primitive and
                    // nested arrays, and the outer brackets are then cut off.
                    if (value != null && value.javaClass.isArray) {
                        val text = Arrays.deepToString(arrayOf(value))
                        builder.append(text, 1, text.length - 1)
                    } else {
                        builder.append(value)
                    }
                    holder = holder.next as ChainNode?
                    separator = ", "
                }
                return builder.append('}').toString()
            }
            23 -> {
                val builder = StringBuilder(32)
                builder.append(primary as String?)
                builder.append('{')
                var holder = (secondary as LinkedHolder).next as LinkedHolder?
                while (holder != null) {
                    val value = holder.value
                    builder.append(separator)
                    if (value != null && value.javaClass.isArray) {
                        val text = Arrays.deepToString(arrayOf(value))
                        builder.append(text, 1, text.length - 1)
                    } else {
                        builder.append(value)
                    }
                    holder = holder.next as LinkedHolder?
                    separator = ", "
                }
                return builder.append('}').toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Uses the manager's lock so that the failure count, the active engine and the report change
     * together.
     */
    public override fun onEngineLoaded(o: Any?) {
        val engine = o as EngineHandle?
        zze.zza("loadNewJavascriptEngine (success): Trying to acquire lock")
        val manager = tertiary as EngineManager
        synchronized(manager.lock) {
            zze.zza("loadNewJavascriptEngine (success): Lock acquired")
            manager.failureCount = 0
            val current = manager.activeEngine
            // The previous engine is marked destroyable only when it is a different object from
            // the one in primary. Reloading the same engine leaves it alone.
            if (current != null && primary as JsEngine? !== current) {
                zze.zza("New JS engine is loaded, marking previous one as destroyable.")
                manager.activeEngine.markDestroyable()
            }
            manager.activeEngine = primary as JsEngine?

            if (AdFlags.ENGINE_REPORTING.value() as Boolean) {
                val reporter = manager.reporter
                if (reporter != null) {
                    val report = secondary as ReportBuilder
                    report.setSuccess(true)
                    reporter.report(report.toReport())
                }
            }
        }
        zze.zza("loadNewJavascriptEngine (success): Lock released")
    }

    /**
     * Builds the cache service from the provided settings and the application in secondary, with
     * the shared background executor, which must not be null, and the store from tertiary.
     */
    override fun provide(): Any {
        val appSettings = (primary as InstanceProvider).provide() as AppSettings?
        val application = (secondary as AppHolder).application as Application?
        val executor = SharedExecutors.BACKGROUND
        NullChecks.checkNotNull(executor)
        val cacheStore = (tertiary as InstanceProvider).provide() as CacheStore?
        return AdCacheService(application, executor, cacheStore, false)
    }

    /**
     * Indexes the sorted times from the cue index. index must be in [0, size). With [0,2,3,5],
     * index 2 returns 3.
     */
    public override fun getEventTime(index: Int): Long {
        Assertions.checkArgument(index >= 0)
        val times = tertiary as LongArray
        Assertions.checkArgument(index < times.size)
        return times[index]
    }

    /**
     * Always twice the number of cues, because each cue adds a start and an end. Equal times are
     * still counted separately.
     */
    override fun getEventTimeCount(): Int {
        return (tertiary as LongArray).size
    }

    /**
     * Copies the options in tertiary into a new ModelOptions and uses a fresh counter starting at
     * 0, so components built by separate calls do not share these objects.
     */
    override fun create(): Any {
        val context = (primary as ContextHolder).context
        val store = (secondary as ModelProvider).obtain() as ModelStore?
        val source = tertiary as ModelOptions
        val options = ModelOptions(source.options, source.flags)
        val counter = ModelCounter(0)
        return ModelComponent(context, store, options, counter)
    }

    @Throws(JSONException::class)
    fun createAdSession(view: WebView) {
        val sessionData = secondary as String
        val jsonObject = JSONObject(sessionData)

        // forVideo is required, and a missing key throws JSONException to the caller. A true value
        // makes JavaScript the media event owner. Otherwise the owner is NONE.
        val forVideo = jsonObject.getBoolean("forVideo")
        val customData: String? = JsonHelpers.optStringOrNull(jsonObject, "customData")
        var mediaOwner = com.iab.omid.library.jungroup.adsession.j.NONE
        if (forVideo) {
            mediaOwner = com.iab.omid.library.jungroup.adsession.j.JAVASCRIPT
        }

        try {
            val partner = primary as com.iab.omid.library.jungroup.adsession.k?
            com.iab.omid.library.jungroup.utils.i.a("Partner is null", partner)
            com.iab.omid.library.jungroup.utils.i.a("WebView is null", view)
            // Custom reference data longer than 256 characters is rejected before the session is
            // built.
            if (customData != null && customData.length > 256) {
                throw IllegalArgumentException("CustomReferenceData is greater than 256 characters")
            }
            val context = com.iab.omid.library.jungroup.adsession.d(partner, view, null, customData)
            val configuration = com.iab.omid.library.jungroup.adsession.c.a(
                com.iab.omid.library.jungroup.adsession.f.DEFINED_BY_JAVASCRIPT,
                com.iab.omid.library.jungroup.adsession.i.DEFINED_BY_JAVASCRIPT,
                com.iab.omid.library.jungroup.adsession.j.JAVASCRIPT,
                mediaOwner,
            )
            // The session is only created after OM SDK activation. An IllegalStateException from
            // this check is not caught here.
            if (!com.iab.omid.library.jungroup.a.a_3.a) {
                throw IllegalStateException("Method called before OM SDK activation")
            }
            tertiary = com.iab.omid.library.jungroup.adsession.l(configuration, context)
        } catch (e1: IllegalArgumentException) {
            HyprMXLog.e("Error creating or configuring open measurement ad session: ${e1.localizedMessage}")
        }
        // Registers the view and then starts whichever session tertiary now holds. Both calls are
        // skipped when it is null.
        val session = tertiary as com.iab.omid.library.jungroup.adsession.l?
        session?.a(view)
        val startedSession = tertiary as com.iab.omid.library.jungroup.adsession.l?
        startedSession?.b()
    }
}
