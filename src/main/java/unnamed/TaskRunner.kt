/*
 * Runs one of many small deferred actions, chosen by an integer task id, against a single target
 * object given at construction. Each case casts the target to the type it expects, so the id and
 * the target must match or run throws ClassCastException. Most cases only forward to a method on
 * the target. A few carry their own logic: counting down a shared pending counter, turning one app
 * event into server-side event payloads and posting them in batches of up to ten over HTTP,
 * fetching and storing remote config with its etag, and recording app version, install time and
 * disk usage.
 */
package unnamed

import android.os.Build
import android.os.storage.StorageManager
import android.view.MotionEvent
import androidx.activity.ComponentDialog
import androidx.compose.ui.platform.AndroidComposeView
import androidx.fragment.app.FragmentTransition
import androidx.work.CoroutineWorker
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl
import com.braze.ui.BrazeFeedFragment
import com.braze.ui.BrazeXamarinFormsFeedFragment
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlayerMessage
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.util.Log
import io.embrace.android.embracesdk.internal.config.instrumented.schema.EnabledFeatureConfig
import io.embrace.android.embracesdk.internal.config.remote.RemoteConfig
import io.embrace.android.embracesdk.internal.payload.EnvelopeResource
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Both fields are fixed at construction; taskId picks the branch in run, and any id outside 0 to
 * 28 falls through to the last branch, which treats the target as a ViewDrawListener.
 */
class TaskRunner(
    @JvmField val target: Any,
    @JvmField val taskId: Int,
) : Runnable {

    /**
     * The player argument is not stored; only the message is kept, paired with id 27 so that run
     * delivers it through that case.
     */
    constructor(internalPlayer: com.google.android.exoplayer2.f, message: PlayerMessage) : this(message, 27)

    /**
     * Backs case 7. It runs entirely under the counter's lock and does nothing once finished is
     * set. Otherwise it decrements remaining: a positive result means more calls are due, zero
     * calls complete, and a negative result records an IllegalStateException as the failure. The
     * inner synchronized takes the same lock again, which JVM monitors allow because they are
     * reentrant. Example: with remaining at 2, the first call leaves 1 and returns, the second
     * reaches 0 and completes, and a third call made before finished is set records the failure.
     */
    private fun decrementAndRelease() {
        val self = target as PendingCounter
        synchronized(self.lock) {
            if (self.finished) {
                return
            }
            self.remaining--
            if (self.remaining > 0) {
                return
            } else if (self.remaining < 0) {
                val e = IllegalStateException()
                synchronized(self.lock) {
                    self.failure = e
                }
                return
            } else {
                self.complete()
            }
        }
    }

    /**
     * Each branch reads target through a cast, so a mismatched pair of id and target fails here at
     * run time, not at construction.
     */
    override fun run() {
        when (taskId) {
            // Any Throwable from execute is reported to errorLogger with code 4 and is not
            // rethrown, so the thread running this task never sees it.
            0 -> (target as GuardedTask).apply {
                try {
                    execute()
                } catch (t: Throwable) {
                    (errorLogger as InternalErrorLogger).trackInternalError(4, t)
                }
            }

            // Case 1 clears m0, then reads g0, which must be non-null or the !! throws. It passes
            // g0 to D only when its masked action is ACTION_HOVER_EXIT; any other action sends the
            // message string to h instead.
            1 -> (target as AndroidComposeView).apply {
                m0 = false
                val hoverEvent = g0!!
                if (hoverEvent.actionMasked == MotionEvent.ACTION_HOVER_EXIT) {
                    D(hoverEvent)
                } else {
                    io.bidmachine.media3.extractor.flac.c.h("The ACTION_HOVER_EXIT event was not cleared.")
                }
            }

            2 -> (target as PendingInvocation).invoke()
            // Removes every entry matched by EntryFilter.INSTANCE in one pass.
            3 -> (target as EntryRegistry).entries.removeAll(EntryFilter.INSTANCE)

            // Case 4 goes on only if b splits on "/" into exactly two pieces; for example
            // "123/activities" passes, while a null b or a path with three segments is logged and
            // dropped.
            4 -> (target as com.facebook.g0).apply {
                val pathPieces = b?.split("/")
                if (pathPieces == null || pathPieces.size != 2) {
                    com.facebook.appevents.n.p(com.facebook.l0.DEVELOPER_ERRORS, "CAPITransformerWebRequests", "\n GraphPathComponents Error when logging: \n%s", this)
                    return@apply
                }
                // Reading credentials before they are set throws
                // UninitializedPropertyAccessException; that is logged and the event is dropped
                // before anything is queued.
                val capiURL: String = try {
                    CapiWebRequests.credentials.endpointUrl + "/capi/" + CapiWebRequests.credentials.capiId + "/events"
                } catch (e: UninitializedPropertyAccessException) {
                    com.facebook.appevents.n.p(com.facebook.l0.DEVELOPER_ERRORS, "CAPITransformerWebRequests", "\n Credentials not initialized Error when logging: \n%s", e)
                    return@apply
                }
                // A null c_3 yields no payloads, so nothing is queued or sent for this request.
                val graphObject = c_3
                val preprocessedCapiEventList: List<Map<String, Any>>? = if (graphObject != null) {
                    val capiEventList = com.facebook.internal.u0.i(graphObject).toMutableMap()
                    // The custom_events entry comes from e, which must be non-null here.
                    capiEventList["custom_events"] = e!!
                    val capiEventString = StringBuilder()
                    capiEventList.keys.forEach { capiEventKey ->
                        capiEventString.append(capiEventKey)
                            .append(" : ")
                            .append(capiEventList[capiEventKey])
                            .append(System.getProperty("line.separator"))
                    }
                    // SDK logging-behaviour check; nothing is written out
                    synchronized(com.facebook.y.b) {}

                    val userData = LinkedHashMap<String, Any>()
                    val appData = LinkedHashMap<String, Any>()
                    val customEvents = ArrayList<Map<String, Any>>()
                    val dataProcessingOptions = LinkedHashMap<String, Any>()
                    // The event key must hold a String; a missing key or another type makes this
                    // cast throw.
                    val eventType = capiEventList["event"] as String
                    // 1: app install, 2: custom app events, 3: not transformed
                    val eventKind = when (eventType) {
                        "MOBILE_APP_INSTALL" -> 1
                        "CUSTOM_APP_EVENTS" -> 2
                        else -> 3
                    }
                    if (eventKind != 3) {
                        // Keys that match an AppEventParameter are routed by their mapping. The
                        // remaining keys either become data-processing options or, for custom app
                        // events, the custom_events list.
                        for ((key, value) in capiEventList) {
                            val parameter = AppEventParameter.values().firstOrNull { it.rawValue == key }
                            if (parameter != null) {
                                val mapping = CapiTransformer.topLevelMapping[parameter]
                                if (mapping != null) {
                                    val section = mapping.section
                                    // A section of 0 drops the key. When its ordinal is 0 the key
                                    // goes to user data, when it is 1 it goes to app data, and any
                                    // other ordinal drops it.
                                    if (section != 0) {
                                        val sectionOrdinal = EnumOrdinals.ordinalOf(section)
                                        if (sectionOrdinal != 0) {
                                            if (sectionOrdinal == 1) {
                                                val fieldId = CapiTransformer.topLevelMapping[parameter]?.field
                                                if (fieldId != null && fieldId != 0) {
                                                    appData[CapiFieldNames.dataFieldName(fieldId)] = value
                                                }
                                            }
                                        } else if (parameter == AppEventParameter.USER_DATA) {
                                            try {
                                                // USER_DATA arrives as a JSON object string whose
                                                // fields are merged into userData; if parsing fails,
                                                // the JSONException is swallowed and nothing from
                                                // that key is added.
                                                userData.putAll(com.facebook.internal.u0.i(JSONObject(value as String)))
                                            } catch (e: JSONException) {
                                                synchronized(com.facebook.y.b) {}
                                            }
                                        } else {
                                            val fieldId = CapiTransformer.topLevelMapping[parameter]?.field
                                            if (fieldId != null && fieldId != 0) {
                                                userData[CapiFieldNames.dataFieldName(fieldId)] = value
                                            }
                                        }
                                    }
                                }
                            } else if (eventKind != 2 || key != "custom_events" || value !is String) {
                                // Only the three named option keys are kept. For example, key
                                // "data_processing_options_country" matches option 2 and is copied
                                // as it is, while an unknown key leaves the option at 0 and is
                                // dropped.
                                var dataProcessingOption = 0
                                // Any value from valuesOf(3) outside 1 to 3 makes the when throw
                                // NullPointerException.
                                for (option in EnumOrdinals.valuesOf(3)) {
                                    val optionKey = when (option) {
                                        1 -> "data_processing_options"
                                        2 -> "data_processing_options_country"
                                        3 -> "data_processing_options_state"
                                        else -> throw NullPointerException()
                                    }
                                    if (optionKey == key) {
                                        dataProcessingOption = option
                                        break
                                    }
                                }
                                if (dataProcessingOption != 0) {
                                    dataProcessingOptions[key] = value
                                }
                            } else {
                                // custom_events holds a JSON array whose elements are JSON object
                                // strings. A single element that fails to parse marks the whole
                                // batch as unparsed, so no custom events are produced at all.
                                val rawCustomEvents = value as String
                                val parsedEvents = ArrayList<Map<String, Any>>()
                                var parsed = true
                                try {
                                    val rawEvents = com.facebook.internal.u0.h(JSONArray(rawCustomEvents))
                                    for (rawEvent in rawEvents) {
                                        parsedEvents.add(com.facebook.internal.u0.i(JSONObject(rawEvent as String)))
                                    }
                                } catch (e: JSONException) {
                                    synchronized(com.facebook.y.b) {}
                                    parsed = false
                                }
                                if (parsed && parsedEvents.isNotEmpty()) {
                                    val transformedEvents = ArrayList<Map<String, Any>>()
                                    for (rawEvent in parsedEvents) {
                                        val customData = LinkedHashMap<String, Any>()
                                        val event = LinkedHashMap<String, Any>()
                                        for (eventKey in rawEvent.keys) {
                                            // Event keys without a CustomEventKey or a mapping are
                                            // skipped.
                                            val eventField = CustomEventKey.values().firstOrNull { it.rawValue == eventKey }
                                            val eventMapping = eventField?.let { CapiTransformer.customEventMapping[it] }
                                            if (eventField != null && eventMapping != null) {
                                                val fieldId = eventMapping.field
                                                val section = eventMapping.section
                                                // Section 0 fields go to the top level of the event
                                                // and section 3 fields go into custom_data after
                                                // normalizeValue; any other section is dropped.
                                                if (section != 0) {
                                                    if (section == 3) {
                                                        customData[CapiFieldNames.customEventFieldName(fieldId)] =
                                                            CapiTransformer.normalizeValue(rawEvent[eventKey]!!, eventKey)!!
                                                    }
                                                } else {
                                                    try {
                                                        val fieldName = CapiFieldNames.customEventFieldName(fieldId)
                                                        // Standard event names are replaced by their
                                                        // capiName, or by an empty string when that is null.
                                                        // EVENT_TIME is kept only when it is an Int. A
                                                        // ClassCastException from these casts is formatted
                                                        // and the field is skipped.
                                                        if (eventField == CustomEventKey.EVENT_NAME && rawEvent[eventKey] as String? != null) {
                                                            var eventName = rawEvent[eventKey] as String
                                                            if (CapiTransformer.standardEventNames.containsKey(eventName)) {
                                                                eventName = CapiTransformer.standardEventNames[eventName]?.capiName ?: ""
                                                            }
                                                            event[fieldName] = eventName
                                                        } else if (eventField == CustomEventKey.EVENT_TIME && rawEvent[eventKey] as Int? != null) {
                                                            event[fieldName] = CapiTransformer.normalizeValue(rawEvent[eventKey]!!, eventKey)!!
                                                        }
                                                    } catch (e: ClassCastException) {
                                                        ThrowableFormatter.format(e)
                                                        synchronized(com.facebook.y.b) {}
                                                    }
                                                }
                                            }
                                        }
                                        // custom_data is nested only when it has at least one
                                        // field, but the event is added even when it stays empty.
                                        if (customData.isNotEmpty()) {
                                            event["custom_data"] = customData
                                        }
                                        transformedEvents.add(event)
                                    }
                                    customEvents.addAll(transformedEvents)
                                }
                            }
                        }
                    }
                    // Every outgoing event shares action_source "app", user_data, app_data and any
                    // processing options. With ordinal 1, each custom event is merged over these
                    // common fields, so its keys win on collision; two custom events give two
                    // payloads that share the same user and app data. With ordinal 0, a single
                    // install event is built, but only when install_timestamp is present. Every
                    // other case yields null.
                    if (eventKind != 3) {
                        val installTimestamp = capiEventList["install_timestamp"]
                        val commonFields = LinkedHashMap<String, Any>()
                        commonFields["action_source"] = "app"
                        commonFields["user_data"] = userData
                        commonFields["app_data"] = appData
                        commonFields.putAll(dataProcessingOptions)
                        val kindOrdinal = EnumOrdinals.ordinalOf(eventKind)
                        if (kindOrdinal != 0) {
                            if (kindOrdinal == 1 && customEvents.isNotEmpty()) {
                                customEvents.map { customEvent ->
                                    val merged = LinkedHashMap<String, Any>()
                                    merged.putAll(commonFields)
                                    merged.putAll(customEvent)
                                    merged
                                }
                            } else {
                                null
                            }
                        } else if (installTimestamp != null) {
                            val installEvent = LinkedHashMap<String, Any>()
                            installEvent.putAll(commonFields)
                            installEvent["event_name"] = "MobileAppInstall"
                            installEvent["event_time"] = installTimestamp
                            listOf(installEvent)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
                if (preprocessedCapiEventList != null) {
                    // New payloads join the shared queue first, so earlier unsent events go out
                    // before them.
                    CapiWebRequests.eventQueue().addAll(preprocessedCapiEventList)
                    // The queue is capped at 1000 entries by dropping the oldest; for example, 995
                    // queued plus 10 new gives 1005, so the first 5 are removed.
                    val overflowCount = max(0, CapiWebRequests.eventQueue().size - 1000)
                    if (overflowCount > 0) {
                        val newQueue = CapiWebRequests.eventQueue().drop(overflowCount)
                        CapiWebRequests.queuedEvents = MutableLists.copyOf(newQueue)
                    }
                    // At most 10 events go per request. slice copies them into a new list, so
                    // clearing the subList afterwards takes them out of the queue without emptying
                    // sendEvents. With 23 queued, 10 are sent and 13 remain for later runs.
                    val batchSize = min(CapiWebRequests.eventQueue().size, 10)
                    val sendEvents = CapiWebRequests.eventQueue().slice(0 until batchSize)
                    CapiWebRequests.eventQueue().subList(0, batchSize).clear()
                    val postData = JSONArray(sendEvents)
                    val postBody = JSONObject(
                        mapOf(
                            "data" to postData,
                            "accessKey" to CapiWebRequests.credentials.accessKey
                        )
                    ).toString()
                    val headers = mapOf("Content-Type" to "application/json")
                    // The handler gets the sent batch along with the response body and status
                    // code.
                    val responseHandler = CapiResponseHandler(sendEvents, 0)
                    try {
                        val url: URL = URL(capiURL)
                        val urlConnection = url.openConnection() as HttpURLConnection
                        urlConnection.requestMethod = "POST"
                        for (key in headers.keys) {
                            urlConnection.setRequestProperty(key, headers[key])
                        }
                        // The method was set to POST just above, so doOutput is always true here,
                        // which is required before writing a request body.
                        urlConnection.doOutput = urlConnection.requestMethod == "POST" || urlConnection.requestMethod == "PUT"
                        urlConnection.connectTimeout = 60000
                        val os = BufferedOutputStream(urlConnection.outputStream)
                        // Closing the writer through use also flushes and closes the wrapped
                        // buffered stream before the response code is read.
                        BufferedWriter(OutputStreamWriter(os, "UTF-8")).use { writer ->
                            writer.write(postBody)
                            writer.flush()
                        }
                        os.close()
                        val responseStringBuilder = StringBuilder()
                        // The body is read only for accepted status codes; for any other code the
                        // handler gets an empty string together with that code.
                        if (CapiWebRequests.acceptedResponseCodes.contains(urlConnection.responseCode)) {
                            val reader = BufferedReader(InputStreamReader(urlConnection.inputStream, "UTF-8"))
                            reader.useLines { lineSequence ->
                                lineSequence.forEach { line -> responseStringBuilder.append(line) }
                            }
                        }
                        com.facebook.appevents.n.p(com.facebook.l0.APP_EVENTS, "CAPITransformerWebRequests", "\nResponse Received: \n%s\n%s", responseStringBuilder.toString(), urlConnection.responseCode)
                        responseHandler.invoke(responseStringBuilder.toString(), urlConnection.responseCode)
                    } catch (response: UnknownHostException) {
                        com.facebook.appevents.n.p(com.facebook.l0.APP_EVENTS, "CAPITransformerWebRequests", "Connection failed, retrying: \n%s", response.toString())
                        responseHandler.invoke(null, HttpURLConnection.HTTP_UNAVAILABLE)
                    } catch (response: IOException) {
                        com.facebook.appevents.n.p(com.facebook.l0.DEVELOPER_ERRORS, "CAPITransformerWebRequests", "Send to server failed: \n%s", response.toString())
                    }
                }
            }

            5 -> AppLovinFullscreenActivity.d(target as AppLovinFullscreenActivity)
            6 -> AppLovinNativeAdImpl.e(target as AppLovinNativeAdImpl)
            7 -> decrementAndRelease()
            8 -> BrazeFeedFragment.r(target as BrazeFeedFragment)
            9 -> BrazeXamarinFormsFeedFragment.c(target as BrazeXamarinFormsFeedFragment)
            // Case 10 does nothing once ShieldedTask is listed in crashingClasses. Otherwise any
            // Throwable from perform goes to handleThrowable instead of propagating.
            10 -> (target as ShieldedTask).apply {
                if (CrashShield.crashingClasses.contains(ShieldedTask::class.java)) {
                    return
                }
                try {
                    perform()
                } catch (th: Throwable) {
                    CrashShield.handleThrowable(ShieldedTask::class.java, th)
                }
            }

            11 -> (target as RemoteConfigRefresh).apply {
                // The etag from the callback's current value, if it has one, is set on the fetcher
                // before the fetch.
                val data = callback.value?.etag
                if (data != null) {
                    (vtResult.value as RemoteConfigFetcher).etag = data
                }
                val fetcher = vtResult.value as RemoteConfigFetcher
                // An IOException from fetch yields null, and in that case nothing is written to
                // storage.
                val response = try {
                    fetcher.fetch()
                } catch (e: IOException) {
                    null
                }
                // The config is written to configFile first, then the etag, if the response has
                // one, goes to etagFile. Any failure deletes both files, so a config is not kept
                // without its etag or the other way round; errors during that cleanup are ignored.
                response?.let {
                    val storage = remoteConfigStorage as RemoteConfigStore
                    val storageFile = storage.etagFile
                    val storageFileTmp = storage.configFile
                    try {
                        FileOutputStream(storageFileTmp).buffered().use { fs ->
                            storage.serializer.serialize(it.config, RemoteConfig::class.java, fs)
                        }
                        it.etag?.let { it1 ->
                            FileTextWriter.write(storageFile, it1)
                        }
                    } catch (e: Exception) {
                        try {
                            storageFileTmp.delete()
                            storageFile.delete()
                        } catch (ignored: Exception) {
                            // best-effort cleanup
                        }
                    }
                }
            }

            // Releases one count of a latch that another thread may be waiting on.
            12 -> (target as CountDownLatch).countDown()
            13 -> ComponentDialog.a(target as ComponentDialog)
            14 -> ConstraintTrackingWorker.a(target as ConstraintTrackingWorker)
            15 -> CoroutineWorker.a(target as CoroutineWorker)
            16 -> DefaultAnalyticsCollector.h0(target as DefaultAnalyticsCollector)
            // The event time from a is used for event 1028, which carries a ListenerEventAction of
            // kind 29; only after that is release called on g.
            17 -> (target as androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector).run {
                val eventTime = a()
                o(eventTime, 1028, ListenerEventAction(eventTime, 29))
                g.release()
            }

            // The body runs only while d is false and sets it true at the end, so repeated runs
            // release once and remove this reference from preacquiredSessionReferences once; a
            // null c skips the release call.
            18 -> (target as com.google.android.exoplayer2.drm.d).apply {
                if (!d) {
                    c?.release(b)
                    e.preacquiredSessionReferences.remove(this)
                    d = true
                }
            }

            19 -> (target as com.google.android.exoplayer2.drm.b).release(null)
            20 -> FragmentTransition.c(4, target as ArrayList<*>)
            21 -> DefaultTimeBar.b(target as DefaultTimeBar)
            22 -> DownloadHelper.g(target as DownloadHelper)
            23 -> (target as QueuedAction).execute()
            // The last app and OS version strings are overwritten on every run. The install
            // timestamp is written only while the stored value is the -1 default, so the first run
            // fixes it for good. apply saves the change in the background.
            24 -> (target as DeviceEnvironmentCollector).apply {
                val store = preferencesService as PreferencesStore
                PreferencesStore.putString(store.prefs, "io.embrace.lastappversion", (envelopeResource.value as EnvelopeResource).a)
                PreferencesStore.putString(store.prefs, "io.embrace.lastosversion", (envelopeResource.value as EnvelopeResource).x)
                if (store.prefs.getLong("io.embrace.installtimestamp", -1L) == -1L) {
                    val now = clock.now()
                    val editor = store.prefs.edit()
                    editor.putLong("io.embrace.installtimestamp", now)
                    editor.apply()
                }

                // Free bytes are always read. Used bytes need API 26 or higher, because
                // StorageStatsManager is absent below that, and the disk-usage feature must be
                // enabled.
                val freeBytes = statFs.value.freeBytes
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    ((configService as ConfigServiceImpl).instrumentedConfig.e_3 as EnabledFeatureConfig).isDiskUsageCaptureEnabled()
                ) {
                    val statsManager = storageStatsManager.value
                    val packageManager = context.packageManager
                    val packageName = context.packageName
                    val used: Long? = try {
                        val packageInfo = packageManager.getPackageInfo(packageName, 0)
                        if (packageInfo?.packageName != null && statsManager != null) {
                            val stats = statsManager.queryStatsForPackage(
                                StorageManager.UUID_DEFAULT,
                                packageInfo.packageName,
                                android.os.Process.myUserHandle(),
                            )
                            // Used space is app plus data plus cache bytes; for example, 10 MB, 5
                            // MB and 1 MB give 16 MB.
                            stats.appBytes + stats.dataBytes + stats.cacheBytes
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        (logger as InternalErrorLogger).trackInternalError(14, e)
                        null
                    }
                    if (used != null) {
                        diskUsage = DiskUsageInternal(used, freeBytes)
                    }
                }
                // When used is unknown, disk usage still records free bytes with a null used
                // value, but only if no value was set before.
                if (diskUsage == null) {
                    diskUsage = DiskUsageInternal(null, freeBytes)
                }
            }

            25 -> (target as SelfRegisteringReceiver).apply {
                // Any exception from registerReceiver is discarded, so a failed registration stays
                // silent.
                runCatching {
                    context.registerReceiver(this, intentFilter)
                }
            }

            26 -> (target as AppLifecycleObserver).apply {
                // Passes this observer to the lifecycle's a.
                lifecycleOwner.lifecycle.a(this@apply)
            }

            // An ExoPlaybackException from delivering the message is logged, then handed to
            // ExceptionHelper.rethrow.
            27 -> (target as PlayerMessage).apply {
                try {
                    com.google.android.exoplayer2.f.b(this)
                } catch (e: ExoPlaybackException) {
                    Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
                    ExceptionHelper.rethrow(e)
                }
            }

            28 -> (target as DeferredInvocation).invoke()
            else -> (target as ViewDrawListener).apply {
                if (view.viewTreeObserver.isAlive) {
                    view.viewTreeObserver.removeOnDrawListener(this)
                }
            }
        }
    }
}
