/*
 * Dispatches one deferred call per instance. The constructor stores an integer kind and three
 * untyped arguments. run() switches on the kind, casts the arguments to the types that branch
 * expects and invokes it, so what each argument slot means depends entirely on kind. Most branches
 * forward to one existing method. Kinds 9, 12, 14 to 17 and 20 to 24 carry their own logic: event
 * scheduling, legacy data migration with component wiring, resource caching, reflective proxy
 * installation, inset padding and envelope caching. Casts and calls happen only when run()
 * executes, and anything thrown leaves run() unwrapped.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;

import com.applovin.impl.mediation.ads.MaxAdViewImpl;
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl;
import com.applovin.impl.sdk.AppLovinAdServiceImpl;
import com.applovin.impl.sdk.AppLovinError;
import com.applovin.impl.sdk.utils.ImageViewUtils;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.unity.MaxUnityAdManager;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.braze.events.FeedUpdatedEvent;
import com.braze.ui.BrazeFeedFragment;
import com.braze.ui.BrazeXamarinFormsFeedFragment;
import com.braze.ui.inappmessage.views.InAppMessageImmersiveBaseView;
import com.google.android.exoplayer2.source.MediaPeriodId;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;
import com.helpshift.log.HSLogger;
import com.helpshift.unityproxy.UnityPluginAPIEventsBridge;
import com.vungle.ads.internal.AnalyticsClient;
import com.vungle.ads.internal.protos.Sdk;

import io.embrace.android.embracesdk.internal.payload.Envelope;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Logger;

import net.pubnative.lite.sdk.viewability.baseom.BaseViewabilityManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one of several deferred actions, selected by {@code kind}, on up to three captured arguments.
 */
public final class DeferredActionRunnable implements Runnable {
    /**
     * First argument slot; its type depends on kind and is checked only by the cast inside run(),
     * so a wrong object fails with ClassCastException at run time, not at construction.
     */
    public final Object primary;
    /**
     * Second argument slot, cast per kind inside run(). Kinds 2, 7 and 8 pass it to their target
     * in a different position than its slot order suggests.
     */
    public final Object secondary;
    /**
     * Third argument slot, cast per kind inside run(); for kind 9 it holds the event to schedule.
     */
    public final Object tertiary;
    /**
     * Selects the branch in run(). Values 0 to 28 each have their own case, and any other value,
     * negatives included, falls to the default branch.
     */
    public final int kind;
    /**
     * Set only by the kind 9 constructor and read only by case 9. The four-argument constructor
     * leaves it null.
     */
    public final ScheduleCallback callback;

    /**
     * Stores the kind and arguments as given, with no check that they match the kind. The work is
     * deferred until run() so the object can be handed to an executor or handler.
     */
    public DeferredActionRunnable(int kind, Object primary, Object secondary, Object tertiary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.callback = null;
    }

    /**
     * Always builds a kind 9 task: scheduler in primary, context in secondary, event in tertiary.
     * The callback is told the outcome of the schedule.
     */
    public DeferredActionRunnable(EventScheduler scheduler, TransportContext transportContext, ScheduleCallback callback, TransportEvent event) {
        this.kind = 9;
        this.primary = scheduler;
        this.secondary = transportContext;
        this.tertiary = event;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Every branch runs inside this try so that any throwable, checked or not, reaches
        // sneakyThrow and leaves run() as the original object.
        try {
            switch (this.kind) {
                case 0: {
                    com.google.android.exoplayer2.source.ads.a adsCallback = (com.google.android.exoplayer2.source.ads.a) this.primary;
                    MediaPeriodId mediaPeriodId = (MediaSource.MediaPeriodId) this.secondary;
                    IOException exception = (IOException) this.tertiary;
                    // The media source owning the ad loader is read from the callback object, and
                    // the failing ad is located by the period id's ad group index and index within
                    // that group.
                    AdsMediaSource adsMediaSource = adsCallback.b;
                    adsMediaSource.adsLoader.handlePrepareError(adsMediaSource, mediaPeriodId.adGroupIndex, mediaPeriodId.adIndexInAdGroup, exception);
                    return;
                }
                case 1:
                    // Passes the three slots in order to the static handler.
                    AnalyticsClient.b((Sdk.SDKError.Reason) this.primary, (String) this.secondary, (com.vungle.ads.internal.util.t) this.tertiary);
                    return;
                case 2:
                    // Argument order differs from slot order: tertiary (the ad) comes before
                    // secondary (the listener).
                    AppLovinAdServiceImpl.f((AppLovinAdServiceImpl) this.primary, (AppLovinAd) this.tertiary, (AppLovinAdLoadListener) this.secondary);
                    return;
                case 3:
                    // Here the order matches the slots: service, error, then listener.
                    AppLovinAdServiceImpl.b((AppLovinAdServiceImpl) this.primary, (AppLovinError) this.secondary, (AppLovinAdLoadListener) this.tertiary);
                    return;
                case 4: {
                    AudioRendererEventListener.EventDispatcher eventDispatcher = (AudioRendererEventListener.EventDispatcher) this.primary;
                    Format format = (Format) this.secondary;
                    DecoderReuseEvaluation decoderReuseEvaluation = (DecoderReuseEvaluation) this.tertiary;
                    // Forwards the new audio input format and reuse evaluation to the dispatcher's
                    // listener. castNonNull only narrows the type and performs no runtime check,
                    // so a null listener throws NullPointerException at the call.
                    Util.castNonNull(eventDispatcher.b).onAudioInputFormatChanged(format, decoderReuseEvaluation);
                    return;
                }
                case 5:
                    // Same forwarding as kind 4, but for the older player library's audio
                    // dispatcher, format and reuse evaluation types.
                    com.google.android.exoplayer2.audio.AudioRendererEventListener.EventDispatcher.d((com.google.android.exoplayer2.audio.AudioRendererEventListener.EventDispatcher) this.primary, (com.google.android.exoplayer2.Format) this.secondary, (com.google.android.exoplayer2.decoder.DecoderReuseEvaluation) this.tertiary);
                    return;
                case 6:
                    // Passes manager, application and string in slot order.
                    BaseViewabilityManager.a((BaseViewabilityManager) this.primary, (Application) this.secondary, (String) this.tertiary);
                    return;
                case 7:
                    // Arguments are passed in reverse slot order: list view, feed event, then
                    // fragment.
                    BrazeFeedFragment.o((ListView) this.tertiary, (FeedUpdatedEvent) this.secondary, (BrazeFeedFragment) this.primary);
                    return;
                case 8:
                    // Same reversed order as kind 7, for the other feed fragment type.
                    BrazeXamarinFormsFeedFragment.e((ListView) this.tertiary, (FeedUpdatedEvent) this.secondary, (BrazeXamarinFormsFeedFragment) this.primary);
                    return;
                case 9: {
                    EventScheduler scheduler = (EventScheduler) this.primary;
                    TransportContext transportContext = (TransportContext) this.secondary;
                    // The backend name is read before the try, so a null context fails here and
                    // goes to the outer handler rather than to the callback.
                    String backendName = transportContext.backendName;
                    TransportEvent event = (TransportEvent) this.tertiary;
                    Logger logger = EventScheduler.LOGGER;
                    // Anything thrown while scheduling is logged and handed to the callback, and
                    // never reaches the caller of run().
                    try {
                        // Backends are looked up by the context's backend name. An unregistered
                        // name is logged and reported, and the event is not stored.
                        TransportBackend backend = scheduler.backendRegistry.get(backendName);
                        if (backend == null) {
                            String message = "Transport backend '" + backendName + "' is not registered";
                            logger.warning(message);
                            callback.onSchedule(new IllegalArgumentException(message));
                        } else {
                            // The registered backend is cast to DecoratingBackend, so a backend of
                            // another type throws ClassCastException. That exception is caught
                            // below and reported through the callback.
                            TransportEvent decoratedEvent = ((DecoratingBackend) backend).decorate(event);
                            SynchronizationGuard guard = scheduler.guard;
                            // The store task is kind 2 of StoreEventRunnable and carries the
                            // scheduler, context and decorated event into the guard's critical
                            // section.
                            StoreEventRunnable storeTask = new StoreEventRunnable(2, scheduler, transportContext, decoratedEvent);
                            ((EventStore) guard).runCriticalSection(storeTask);
                            // A null outcome tells the callback that scheduling succeeded. It is
                            // reached only after the critical section returns without throwing.
                            callback.onSchedule(null);
                        }
                    } catch (Exception scheduleError) {
                        logger.warning("Error scheduling event " + scheduleError.getMessage());
                        callback.onSchedule(scheduleError);
                    }
                    return;
                }
                case 10: {
                    DrmSessionEventListener.EventDispatcher drmDispatcher = (DrmSessionEventListener.EventDispatcher) this.primary;
                    ((DrmSessionEventListener) this.secondary).t(drmDispatcher.a, drmDispatcher.b, (Exception) this.tertiary);
                    return;
                }
                case 11:
                    // Same reporting as kind 10, for the older player library's DRM dispatcher and
                    // listener types.
                    com.google.android.exoplayer2.drm.DrmSessionEventListener.EventDispatcher.e((com.google.android.exoplayer2.drm.DrmSessionEventListener.EventDispatcher) this.primary, (com.google.android.exoplayer2.drm.DrmSessionEventListener) this.secondary, (Exception) this.tertiary);
                    return;
                case 12: {
                    IntentHandlingService service = (IntentHandlingService) this.primary;
                    Intent intent = (Intent) this.secondary;
                    TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.tertiary;
                    // The finally block completes the task with a null result whether handleIntent
                    // returns or throws. Waiters are therefore released even on failure, while the
                    // exception still propagates through the outer catch.
                    try {
                        service.handleIntent(intent);
                        return;
                    } finally {
                        taskCompletionSource.setResult(null);
                    }
                }
                case 13:
                    // Passes messaging instance, completion source and request in slot order.
                    FirebaseMessaging.a((FirebaseMessaging) this.primary, (TaskCompletionSource) this.secondary, (MessagingRequest) this.tertiary);
                    return;
                case 14: {
                    WebchatFragment webchatFragment = (WebchatFragment) this.primary;
                    String command = (String) this.secondary;
                    ValueCallback valueCallback = (ValueCallback) this.tertiary;
                    // With no web view, the command is only logged and dropped, and valueCallback
                    // is never invoked, so callers waiting on it get no answer.
                    if (webchatFragment.webView == null) {
                        HSLogger.d("HSChatFragment", "error callWebchatApi, webview is null");
                        return;
                    } else {
                        HSLogger.d("HSChatFragment", "Executing command: " + command);
                        webchatFragment.webView.evaluateJavascript(command, valueCallback);
                        return;
                    }
                }
                case 15: {
                    EventNotifier eventNotifier = (EventNotifier) this.primary;
                    Map<String, Object> eventData = (Map) this.secondary;
                    String eventName = (String) this.tertiary;
                    if (eventNotifier.listener != null) {
                        // The listener receives a fresh HashMap copy, so later changes to
                        // eventData do not affect it. A null eventData yields an empty map, and a
                        // null listener means nothing is delivered.
                        HashMap payload = new HashMap();
                        if (eventData != null) {
                            payload.putAll(eventData);
                        }
                        eventNotifier.listener.onEventOccurred(eventName, payload);
                    }
                    return;
                }
                case 16: {
                    SdkComponents components = (SdkComponents) this.primary;
                    Application application = (Application) this.secondary;
                    HashMap options = (HashMap) this.tertiary;
                    DataMigrator migrator = components.migrator;
                    // Locking on the migrator lets only one thread at a time check and perform the
                    // migration, so two initializations cannot migrate the same data at once.
                    synchronized (migrator) {
                        boolean shouldMigrate = false;
                        try {
                            int migrationState = migrator.prefs.getInt("migration_state", 0);
                            // Migration is chosen only when the legacy key-value database exists
                            // and migration_state is still its default 0. After a run has stored 1
                            // or -1, later inits skip it.
                            if (!migrator.hasDatabase("__hs__db_support_key_values") || migrationState != 0) {
                                LogUtil.debug("Helpshift_Migrator", "Migration not required, skipping");
                            } else {
                                shouldMigrate = true;
                            }
                        } catch (Exception checkError) {
                            LogUtil.debug("Helpshift_Migrator", "Error checking shouldMigrate. Skipping");
                        }
                        if (shouldMigrate) {
                            // Both legacy databases are opened with try-with-resources and closed
                            // after the attempts, even when an attempt throws.
                            try (DatabaseHelper keyValueDb = new DatabaseHelper(migrator.context, "__hs__db_support_key_values", null, 1, 0);
                                 DatabaseHelper usersDb = new DatabaseHelper(migrator.context, "__hs_db_helpshift_users", null, 2, 1)) {
                                boolean keyValuesMigrated = false;
                                boolean usersMigrated = false;
                                boolean analyticsIdsMigrated = false;
                                // Up to three attempts until every part of the legacy data is migrated.
                                for (int attempt = 0; attempt < 3; attempt++) {
                                    migrator.attemptCount++;
                                    // The key-value result only feeds the success test, while the
                                    // user and analytics-id results are also tracked and logged.
                                    keyValuesMigrated = migrator.migrateKeyValues(keyValueDb);
                                    usersMigrated = migrator.migrateUsers(usersDb);
                                    migrator.trackStep("User data migration", usersMigrated);
                                    migrator.logResult("User Data : ", usersMigrated);
                                    analyticsIdsMigrated = migrator.migrateLegacyAnalyticsIds(usersDb);
                                    migrator.trackStep("Legacy analytics event ID data migration", analyticsIdsMigrated);
                                    migrator.logResult("Legacy Analytics Id : ", analyticsIdsMigrated);
                                    if (keyValuesMigrated && usersMigrated && analyticsIdsMigrated) {
                                        break;
                                    }
                                    // The attempt number is logged one-based, so the third failed
                                    // pass reports "Attempt : 3".
                                    migrator.logger.logError("Native SDK to SDK X migration failed! Attempt : " + (attempt + 1), null);
                                }
                                // Example: if users migrate on every pass but analytics ids fail
                                // all three times, the loop ends without a break and the state is
                                // -1. With every part true on one pass the state is 1.
                                int resultState = (keyValuesMigrated && usersMigrated && analyticsIdsMigrated) ? 1 : -1;
                                migrator.applyState(resultState);
                                migrator.reportState(resultState);
                                // commit() writes synchronously. After this, the check above sees
                                // a nonzero state and never migrates again, whether the result was
                                // 1 or -1.
                                migrator.prefs.edit().putInt("migration_state", resultState).commit();
                            } catch (Exception migrationError) {
                                // If an exception escapes before the commit, migration_state keeps
                                // its previous value of 0, and the check will select migration
                                // again on the next initialization.
                                migrator.logger.logError("Migration failed with exception", migrationError);
                            }
                        }
                    }
                    // The shared scheduler is replaced with a new single-thread executor each time
                    // this branch runs.
                    HsUtils.scheduler = Executors.newSingleThreadScheduledExecutor();
                    ValueHolder store = components.store;
                    // The application holder is built first because the request factory,
                    // controller and bundles below all take it as a dependency.
                    ValueHolder appHolder = components.appHolder = new ValueHolder(2, application, store);
                    components.configProvider = new ConfigProvider(store);
                    components.storeAdapter = new StoreAdapter(store, 5);
                    components.limitedCache = new LimitedCache(10);
                    components.requestFactory = new RequestFactory(store, appHolder);
                    PlatformInfo platformInfo = components.platformInfo;
                    EventNotifier eventNotifier = components.eventNotifier = new EventNotifier(platformInfo);
                    ComponentBundle coreBundle = new ComponentBundle(0);
                    coreBundle.sixth = components.appHolder;
                    coreBundle.first = components.store;
                    coreBundle.second = platformInfo;
                    coreBundle.fifth = eventNotifier;
                    coreBundle.third = components.limitedCache;
                    coreBundle.fourth = components.storeAdapter;
                    components.coreBundle = coreBundle;
                    // UserManager needs the store, core bundle, adapter, platform info, cache, app
                    // holder, notifier and request factory, so every one of those must already be
                    // set on components at this point.
                    UserManager userManager = components.userManager = new UserManager(components.store, components.coreBundle, components.storeAdapter, components.platformInfo, components.limitedCache, components.appHolder, components.eventNotifier, components.requestFactory);
                    SdkController controller = components.controller = new SdkController(application, components.appHolder, userManager, components.store, components.platformInfo, components.configProvider);
                    UserManager controlledUserManager = components.userManager;
                    // The controller needs the user manager to be constructed, so the user
                    // manager's back-reference to the controller can only be set afterwards.
                    controlledUserManager.controller = controller;
                    ComponentGroup componentGroup = new ComponentGroup();
                    componentGroup.pendingItems = new ArrayList<>();
                    componentGroup.store = store;
                    componentGroup.requestFactory = components.requestFactory;
                    componentGroup.appHolder = components.appHolder;
                    componentGroup.userManager = controlledUserManager;
                    componentGroup.listeners = new ArrayList<>();
                    components.componentGroup = componentGroup;
                    SdkController groupController = components.controller;
                    groupController.componentGroup = componentGroup;
                    ComponentGroup notificationGroup = new ComponentGroup(components.appHolder, components.store, components.storeAdapter, components.userManager, groupController, components.limitedCache, components.eventNotifier);
                    // Notification polling gets its own one-thread executor with a named thread,
                    // separate from the data-sync executor created below.
                    ScheduledThreadPoolExecutor notificationExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("notif_poller", 0));
                    PollingConfig pollingConfig = new PollingConfig(0);
                    // Polling delays are in milliseconds: a 5 s initial delay, growing in 5 s
                    // steps up to 60 s.
                    pollingConfig.initialDelayMs = 5000;
                    pollingConfig.maxDelayMs = 60000;
                    pollingConfig.stepMs = 5000;
                    UserManager pollingUserManager = components.userManager;
                    NotificationPoller notificationPoller = new NotificationPoller(notificationGroup, pollingUserManager, pollingConfig, notificationExecutor);
                    // The same holder instance is stored on both components and the user manager.
                    pollingUserManager.pollerHolder = components.pollerHolder = new ValueHolder(9, notificationPoller, pollingUserManager);
                    ScheduledThreadPoolExecutor syncExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("usrmngr_datasync_poller", 0));
                    // The periodic sync runs kind 22 of TaskRunnable on components, on the single
                    // "usrmngr_datasync_poller" thread.
                    PeriodicTask syncTask = new PeriodicTask(new TaskRunnable(components, 22), syncExecutor);
                    UserManager syncingUserManager = components.userManager;
                    syncingUserManager.syncTask = syncTask;
                    // The user_init event is raised only after the sync task is attached, so
                    // anything it triggers can already use that task.
                    syncingUserManager.onEvent("user_init");
                    UserManager initializedUserManager = components.userManager;
                    initializedUserManager.notificationGroup = notificationGroup;
                    ComponentBundle userBundle = new ComponentBundle(0);
                    userBundle.first = components.appHolder;
                    userBundle.sixth = initializedUserManager;
                    userBundle.second = components.store;
                    userBundle.third = components.requestFactory;
                    userBundle.fourth = components.platformInfo;
                    userBundle.fifth = components.limitedCache;
                    components.userBundle = userBundle;
                    SdkController userController = components.controller;
                    userController.userBundle = userBundle;
                    // The controller's state is created only after its component group and user
                    // bundle are assigned.
                    userController.state = components.createState();
                    components.delegate = new SdkDelegate(components.componentGroup, 6);
                    ComponentBundle syncBundle = new ComponentBundle(0);
                    syncBundle.sixth = new ConcurrentHashMap<>();
                    syncBundle.first = components.store;
                    syncBundle.second = notificationGroup;
                    syncBundle.third = components.userManager;
                    syncBundle.fourth = components.eventNotifier;
                    syncBundle.fifth = components.platformInfo;
                    components.syncBundle = syncBundle;
                    components.appHolderRef = new ValueHolder(components.appHolder);
                    components.sessionTracker = new SessionTracker();
                    Object manualTrackingValue = options.get("manualLifecycleTracking");
                    // Only an actual Boolean true enables manual tracking. A missing key, a null
                    // value or a string such as "true" all select automatic activity tracking.
                    boolean manualLifecycleTracking = manualTrackingValue instanceof Boolean && ((Boolean) manualTrackingValue).booleanValue();
                    // The registry is a lazily created shared instance, so repeated
                    // initializations reuse the same registry and its tracker.
                    if (LifecycleRegistry.instance == null) {
                        LifecycleRegistry.instance = new LifecycleRegistry(9);
                    }
                    LifecycleRegistry registry = LifecycleRegistry.instance;
                    LifecycleListener lifecycleListener = new LifecycleListener(components);
                    // The lifecycle tracker is installed only once.
                    if (registry.tracker == null) {
                        if (manualLifecycleTracking) {
                            registry.tracker = new ManualLifecycleTracker(lifecycleListener);
                        } else {
                            ActivityLifecycleTracker activityTracker = new ActivityLifecycleTracker(lifecycleListener);
                            activityTracker.stopped = false;
                            // The new tracker is removed before being added, so it appears at most
                            // once in the application's callback list.
                            application.unregisterActivityLifecycleCallbacks(activityTracker);
                            application.registerActivityLifecycleCallbacks(activityTracker);
                            UnityPluginAPIEventsBridge eventsBridge = PluginBridges.eventsBridge;
                            // With no events bridge the check is false. When the bridge asks for
                            // it, the tracker starts as if one activity is already started and the
                            // app is in the foreground.
                            if (eventsBridge != null ? eventsBridge.shouldCallFirstForegroundEvent() : false) {
                                activityTracker.startedActivities++;
                                activityTracker.inForeground = true;
                            }
                            registry.tracker = activityTracker;
                        }
                    }
                    return;
                }
                case 17: {
                    NotificationResourceCache resourceCache = (NotificationResourceCache) this.primary;
                    String resourceUrl = (String) this.secondary;
                    HashMap results = (HashMap) this.tertiary;
                    try {
                        // Malformed URLs, file errors and download failures all land in the catch
                        // below, which records a null entry for this URL.
                        URL url = new URL(resourceUrl);
                        // The cache file name is built from both the URL path and query, so URLs
                        // that differ only by query can map to different files.
                        String fileName = HsUtils.buildFileName(url.getPath(), url.getQuery());
                        String directory = HsUtils.resolveDirectory((String) resourceCache.cacheRoot, "notifications");
                        File file = new File(directory, fileName);
                        // A cached file counts only if it is non-empty. A zero-length leftover
                        // from an earlier failed download is downloaded again and overwritten.
                        if (file.exists() && file.length() > 0) {
                            HSLogger.d("HelpshiftNotificationResourceCacheManager", "File exists in cache, skip network: " + resourceUrl);
                            results.put(resourceUrl, file);
                            return;
                        }
                        // Parent directories are created before the download writes the file.
                        file.getParentFile().mkdirs();
                        ((ResourceDownloader) resourceCache.downloader).download(resourceUrl, file, new HashMap());
                        results.put(resourceUrl, file);
                        return;
                    } catch (Exception downloadError) {
                        HSLogger.e("HelpshiftNotificationResourceCacheManager", "Error downloading notification resource", downloadError);
                        // Callers can tell failure from success by a null value stored under the
                        // URL key, as opposed to a missing key.
                        results.put(resourceUrl, null);
                        return;
                    }
                }
                case 18:
                    // Passes the object from the first slot, the bitmap and the image view in slot
                    // order.
                    ImageViewUtils.e((com.applovin.impl.sdk.l) this.primary, (Bitmap) this.secondary, (ImageView) this.tertiary);
                    return;
                case 19:
                    // Passes view, in-app message view and parent in slot order.
                    InAppMessageImmersiveBaseView.a((View) this.primary, (InAppMessageImmersiveBaseView) this.secondary, (ViewParent) this.tertiary);
                    return;
                case 20: {
                    ListenerProxyInstaller installer = (ListenerProxyInstaller) this.primary;
                    ProxyRequest request = (ProxyRequest) this.secondary;
                    Runnable callback = (Runnable) this.tertiary;
                    // Once an install of this type has failed, the class is in the disabled set
                    // and every later attempt returns at once without touching reflection.
                    if (ReflectionGuard.disabledClasses.contains(ListenerProxyInstaller.class)) {
                        return;
                    }
                    try {
                        // The dynamic proxy implements the installer's listener interface and
                        // routes its calls to a handler holding the installer, request and
                        // callback.
                        Object proxy = Proxy.newProxyInstance(installer.listenerInterface.getClassLoader(), new Class[]{installer.listenerInterface}, new ListenerInvocationHandler(installer, request, callback));
                        Class targetClass = installer.targetClass;
                        Method registerMethod = installer.registerMethod;
                        Object target = installer.getTarget();
                        // The register method is invoked reflectively on the target with two
                        // arguments: the request's delegate and the proxy.
                        ReflectionUtil.invokeMethod(targetClass, registerMethod, target, new Object[]{request.delegate, proxy});
                        return;
                    } catch (Throwable installError) {
                        // Any throwable, including reflection and linkage errors, disables this
                        // installer type for the rest of the process instead of propagating.
                        ReflectionGuard.disable(ListenerProxyInstaller.class, installError);
                        return;
                    }
                }
                case 21: {
                    CallbackProxyInstaller installer = (CallbackProxyInstaller) this.primary;
                    ProxyRequest request = (ProxyRequest) this.secondary;
                    Runnable callback = (Runnable) this.tertiary;
                    // Same early exit as kind 20, tracked separately for the callback installer
                    // type.
                    if (ReflectionGuard.disabledClasses.contains(CallbackProxyInstaller.class)) {
                        return;
                    }
                    try {
                        // The handler receives the request and callback as an argument array
                        // together with the mode value 1.
                        Object proxy = Proxy.newProxyInstance(installer.callbackInterface.getClassLoader(), new Class[]{installer.callbackInterface}, new ArgsInvocationHandler(installer, new Object[]{request, callback}, 1));
                        Class targetClass = installer.targetClass;
                        Method registerMethod = installer.registerMethod;
                        Object target = installer.getTarget();
                        // Unlike kind 20, the first register argument is produced by
                        // installer.toArgument(request) instead of being read from a field.
                        ReflectionUtil.invokeMethod(targetClass, registerMethod, target, new Object[]{installer.toArgument(request), proxy});
                        return;
                    } catch (Throwable installError) {
                        ReflectionGuard.disable(CallbackProxyInstaller.class, installError);
                        return;
                    }
                }
                case 22: {
                    JSONObject config = (JSONObject) this.primary;
                    View view = (View) this.secondary;
                    Context context = (Context) this.tertiary;
                    try {
                        // A missing "margin" array is passed on as null, and whatever readInts
                        // leaves in the zeroed array is used.
                        JSONArray marginArray = config.optJSONArray("margin");
                        int[] margins = new int[4];
                        JsonUtil.readInts(marginArray, margins);
                        // getRootWindowInsets returns null while the view is detached, and the
                        // NullPointerException that follows is caught and logged below.
                        WindowInsets rootWindowInsets = view.getRootWindowInsets();
                        int top = rootWindowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).top;
                        int bottom = rootWindowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).bottom;
                        // Only the top and bottom margins, array indices 1 and 3, are used, and
                        // left and right padding is forced to 0. Example: margin [0,16,0,8] with a
                        // 24 px top inset gives top padding dpToPx(16) + 24.
                        view.setPadding(0, DisplayUtil.dpToPx(context, margins[1]) + top, 0, DisplayUtil.dpToPx(context, margins[3]) + bottom);
                        return;
                    } catch (Exception insetsError) {
                        HSLogger.e("InAppViewMngr", "Error in applying window insets", insetsError);
                        return;
                    }
                }
                case 23: {
                    EnvelopeDelivery delivery = (EnvelopeDelivery) this.primary;
                    Envelope envelope = (Envelope) this.secondary;
                    EnvelopeRequest request = (EnvelopeRequest) this.tertiary;
                    boolean immediate = request.immediate;
                    ErrorReporter errorReporter = delivery.errorReporter;
                    ConcurrentHashMap cachedEnvelopes = delivery.cachedEnvelopes;
                    EnvelopeStorage cacheStorage = delivery.cacheStorage;
                    EnvelopeType envelopeType = request.type;
                    try {
                        // Immediate requests go to the immediate storage. All others go to the
                        // cache storage, which is also where replaced cached requests are removed
                        // from.
                        EnvelopeStorage storage = immediate ? delivery.immediateStorage : cacheStorage;
                        EnvelopeWriteCallback writeCallback = new EnvelopeWriteCallback(0, request, delivery, envelope);
                        EnvelopeWriter writer = ((EnvelopeStorageImpl) storage).writer;
                        CallbackAdapter callbackAdapter = new CallbackAdapter(writeCallback, 5);
                        try {
                            // A failed write is reported with code 31 but does not stop the
                            // caching and scheduling steps below.
                            writer.write(request, callbackAdapter);
                        } catch (Throwable writeError) {
                            ((ErrorReporterImpl) writer.errorReporter).report(31, writeError);
                        }
                        // The previous cached request for this type is read before any
                        // replacement, so it can be removed from cache storage afterwards.
                        EnvelopeRequest previousRequest = (EnvelopeRequest) cachedEnvelopes.get(envelopeType);
                        if (immediate) {
                            ((DeliveryScheduler) delivery.deliveryScheduler).schedule();
                        } else {
                            // The request is cached even when its type is not cacheable. That case
                            // is only reported with code 30, and the entry stays in the map.
                            cachedEnvelopes.put(envelopeType, request);
                            if (!EnvelopeDelivery.CACHEABLE_TYPES.contains(envelopeType)) {
                                IllegalStateException illegalStateException = new IllegalStateException("Unexpected envelope type cache attempt: " + envelopeType);
                                ((ErrorReporterImpl) errorReporter).report(30, illegalStateException);
                            }
                        }
                        if (previousRequest != null) {
                            // In both the immediate and cached paths, an earlier cached request of
                            // the same type is removed from cache storage.
                            EnvelopeStorageUtil.remove(cacheStorage, previousRequest);
                            return;
                        }
                        return;
                    } catch (Throwable deliveryError) {
                        ((ErrorReporterImpl) errorReporter).report(29, deliveryError);
                        return;
                    }
                }
                case 24: {
                    ValueHolder holder = (ValueHolder) this.primary;
                    String reason = (String) this.secondary;
                    Map details = (Map) this.tertiary;
                    ((LoginEventListener) holder.second).onLoginFailure(reason, details);
                    return;
                }
                case 25:
                    // Passes the view implementation, the object from the second slot and the
                    // object from the third slot in order.
                    MaxAdViewImpl.l((MaxAdViewImpl) this.primary, (com.applovin.impl.mediation.ads.a.a_2) this.secondary, (com.applovin.impl.i) this.tertiary);
                    return;
                case 26:
                    // Passes the fullscreen listener, the object from the second slot and the ad
                    // in slot order.
                    MaxFullscreenAdImpl.b.b((MaxFullscreenAdImpl.b) this.primary, (com.applovin.impl.g3) this.secondary, (MaxAd) this.tertiary);
                    return;
                case 27:
                    // Passes the fullscreen listener, the ad unit string and the error in slot
                    // order.
                    MaxFullscreenAdImpl.b.a((MaxFullscreenAdImpl.b) this.primary, (String) this.secondary, (MaxError) this.tertiary);
                    return;
                case 28:
                    // Passes manager, listener and SDK configuration in slot order.
                    MaxUnityAdManager.g((MaxUnityAdManager) this.primary, (MaxUnityAdManager.Listener) this.secondary, (AppLovinSdkConfiguration) this.tertiary);
                    return;
                default:
                    // Reached for kind 29 and for any unassigned kind value.
                    MaxUnityAdManager.C((MaxUnityAdManager) this.primary, (MaxAd) this.secondary, (MaxReward) this.tertiary);
                    return;
            }
        } catch (Throwable error) {
            // sneakyThrow never returns. The throw keyword only satisfies the compiler, and the
            // original throwable escapes run() unwrapped even if checked.
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is rethrown
        // as is and run() need not declare it.
        throw (T) thrown;
    }
}
