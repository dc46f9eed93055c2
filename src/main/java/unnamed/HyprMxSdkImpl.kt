/*
 * Implements the HyprMX public API by storing app settings (test mode, age restriction, consent,
 * user extras, mediation details, audio listener) in fields, then building a session from them
 * when initialize runs. Initialization is launched on a main-thread scope. It checks the OS level
 * and the system WebView, tears down any previous session, and creates a new one. If creation
 * fails, it retries after a delay. Query methods delegate to sdkSession when it exists and fall
 * back to defaults otherwise. Most settings are read only when a session is created, so they must
 * be set before initialize; consent is also pushed to a live session.
 */
package unnamed

import android.content.Context
import android.os.Build

import androidx.webkit.WebViewCompat

import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMXIf
import com.hyprmx.android.sdk.core.HyprMXState
import com.hyprmx.android.sdk.core.InitResult
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.HyprMXLog

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** [HyprMXIf] implementation. */
internal class HyprMxSdkImpl(
    backgroundDispatcher: DispatcherHolder,
    private val coroutineContext: AppCoroutineContext,
    actionDispatcher: ActionDispatcher,
    private val mediationConfig: MediationConfig
) : HyprMXIf {

    /** Main-thread coroutine scope used to run initialization. */
    private val scope = CoroutineScope(Dispatchers.Main + coroutineContext)

    /** Constants local to the public API wiring. */
    private object ApiConstants {
        val INITIALIZATION_FAILURE_UNSUPPORTED_SDK_VERSION =
            "HyprMX requires Android OS version API 28 or newer. SDK disabled."

        val INITIALIZATION_FAILURE_MISSING_SYSTEM_WEBVIEW =
            "HyprMX requires a system webview be enabled. Please enable your system webview."
    }

    /** Whether this client application has opted into Test Mode for their ads. */
    private var testModeEnabled = false

    /** State instance for the rest of the HyprMX SDK */
    private var sdkSession: SdkSession? = null

    /**
     * Read only when initializeInternal creates a session; setting it later just replaces the
     * stored value.
     */
    private var audioAdListener: HyprMXIf.HyprMXAudioAdListener? = null

    /** An HyprMX Ad is age restricted, or not. Default is **false**. */
    private var ageRestrictedUser = false

    /** Number of initialization retries performed so far. */
    private var retryCount = 0

    /** Consent status for the Consent Controller. */
    private var consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN

    /** Key-value pairs with extra information set by the app. */
    private val userExtras = HashMap<String, String>()

    override fun enableTestMode() {
        // Because of this early return, the error below can only be logged the first time test
        // mode is enabled.
        if (testModeEnabled) {
            HyprMXLog.i("Test mode is already enabled")
            return
        }
        // The flag is set even when a session is already running; it is read only in
        // SessionConfiguration.create, so it affects the next initialization.
        testModeEnabled = true
        val state = sdkSession?.state
        if (state == HyprMXState.INITIALIZING || state == HyprMXState.INITIALIZATION_COMPLETE) {
            HyprMXLog.e("Test mode must be set before HyprMX is initialized")
        }
    }

    override fun getInitializationState(): HyprMXState {
        // A null session means no session has been created yet, either because initialize was not
        // called or because creation never succeeded.
        return sdkSession?.state ?: HyprMXState.NOT_INITIALIZED
    }

    override fun getPlacement(placementName: String): Placement {
        // Callers always get a non-null Placement. Without a session, this is an InvalidPlacement
        // with a no-op dispatcher and its own MainScope.
        return sdkSession?.getPlacement(placementName) ?: InvalidPlacement(
            ActionDispatcher { }, PlacementType.INVALID,
            placementName, MainScope()
        )
    }

    override fun getPlacements(): Set<Placement> {
        return sdkSession?.core?.placementController?.placements ?: emptySet()
    }

    /**
     * Bridges the listener-based overload to a suspend call, resuming with success or with the
     * failure's error text.
     */
    override suspend fun initialize(context: Context, appDistributorId: String): InitResult =
        suspendCoroutine { cont ->
            initialize(context, appDistributorId,
                object : HyprMXIf.HyprMXInitializationListener {
                    override fun initializationComplete() {
                        cont.resume(InitResult(true))
                    }

                    override fun initializationFailed(error: String?) {
                        cont.resume(InitResult(false, error))
                    }

                })
        }

    override fun initialize(
        context: Context, appDistributorId: String,
        listener: HyprMXIf.HyprMXInitializationListener
    ) {
        // Throws CancellationException if the app coroutine context has been cancelled, before
        // anything is launched.
        coroutineContext.ensureActive()
        // Since scope uses Dispatchers.Main, the listener callbacks run on the main thread.
        scope.launch {
            val result = initializeInternal(context, appDistributorId)
            if (result.success) {
                listener.initializationComplete()
            } else {
                listener.initializationFailed(result.error)
            }
        }
    }

    private suspend fun initializeInternal(context: Context, appDistributorId: String): InitResult {
        // Check for API version compatibility.
        val early: InitResult?
        when {
            // VERSION_CODES.P is API 28, matching the message. The OS check runs before the
            // WebView check, so only the first failure is reported.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> {
                HyprMXLog.e(ApiConstants.INITIALIZATION_FAILURE_UNSUPPORTED_SDK_VERSION)
                early = InitResult(false, ApiConstants.INITIALIZATION_FAILURE_UNSUPPORTED_SDK_VERSION)
            }
            WebViewCompat.getCurrentWebViewPackage(context) == null -> {
                HyprMXLog.e(ApiConstants.INITIALIZATION_FAILURE_MISSING_SYSTEM_WEBVIEW)
                early = InitResult(false, ApiConstants.INITIALIZATION_FAILURE_MISSING_SYSTEM_WEBVIEW)
            }
            else -> early = null
        }
        // Either failure returns before logging is set up or the existing session is touched.
        early?.let { return it }

        HyprMXLog.setup(context)
        // Tear down the previous session before starting a new one.
        sdkSession?.let { session ->
            val references = session.trackedReferences
            val core = session.core
            for (reference in references) {
                // References whose get() returns null are skipped.
                reference.get()?.cleanup()
            }
            references.clear()
            val preferenceListener = core.preferenceListener
            preferenceListener.observers.clear()
            preferenceListener.preferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
            val powerSaveModeListener = core.powerSaveModeListener
            HyprMXLog.d("Disabling PowerSaveModeListener $powerSaveModeListener")
            powerSaveModeListener.enabled = false
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching it lets the rest of the teardown run.
            try {
                powerSaveModeListener.context.unregisterReceiver(powerSaveModeListener)
            } catch (e: IllegalArgumentException) {
                HyprMXLog.e("Receiver $powerSaveModeListener cannot be unregistered!")
            }
            core.closeable.close()
            core.scope.cancel()
        }
        val result = withContext(Dispatchers.Main) {
            SessionConfiguration.create(
                context, this@HyprMxSdkImpl.coroutineContext, testModeEnabled, ageRestrictedUser,
                consentStatus, userExtras, appDistributorId, mediationConfig,
                audioAdListener
            ).getOrNull(context)?.let { session ->
                sdkSession = session
                // sdkSession is assigned before initialize(), so getInitializationState reflects
                // the new session while it initializes.
                session.initialize()
            } ?: run {
                // When getOrNull yields null, the code waits RETRY_DELAY seconds, converted to
                // milliseconds, then re-runs the whole of initializeInternal, including the checks
                // and teardown. Once retryCount reaches MAX_RETRIES, the block yields null.
                if (retryCount < SdkConfiguration.MAX_RETRIES) {
                    delay(SdkConfiguration.RETRY_DELAY * 1000L)
                    retryCount++
                    initializeInternal(context, appDistributorId)
                } else {
                    null
                }
            }
        }
        // Exhausted retries give InitResult(false) with no error text.
        return result ?: InitResult(false)
    }

    override fun sessionToken(): String? {
        val session = sdkSession
        // A session that exists but has not completed gives null with warnings; having no session
        // at all falls through to the final silent null.
        if (session != null && session.state != HyprMXState.INITIALIZATION_COMPLETE) {
            HyprMXLog.w(
                "HyprMX is not initialized.  Please call HyprMX.initialize " +
                        "and wait for HyprMXInitializationListener.setInitializationComplete to proceed"
            )
            HyprMXLog.e("HyprMX needs to be initialized before retrieving session token")
            return null
        }
        if (session != null) {
            // Any exception from token generation is logged and turned into null instead of being
            // thrown.
            try {
                return session.tokenGenerator.generateToken()
            } catch (ex: Exception) {
                HyprMXLog.e("There was an error generating the session token")
                return null
            }
        }
        return null
    }

    override fun setAgeRestrictedUser(ageRestrictedUser: Boolean) {
        this.ageRestrictedUser = ageRestrictedUser
    }

    override fun setAudioAdListener(audioAdListener: HyprMXIf.HyprMXAudioAdListener?) {
        this.audioAdListener = audioAdListener
    }

    override fun setConsentStatus(status: ConsentStatus) {
        // Only a real change is applied. With a live session, the new value is sent to its consent
        // controller script as the numeric consent value; otherwise it is only stored for the next
        // session.
        if (consentStatus != status) {
            HyprMXLog.d("Setting consent status to $status")

            consentStatus = status
            sdkSession?.let {
                it.core.consentController.scriptEvaluator.evaluate(
                    "HYPRConsentController.consentStatusChanged(" + status.consent + ")"
                )
            }
        } else {
            HyprMXLog.d("Consent status is already set to $status")
        }
    }

    /**
     * Writes into the shared mediationConfig that SessionConfiguration.create receives, so the
     * values apply to sessions created afterwards.
     */
    override fun setMediationProvider(provider: String?, versionName: String?, versionCode: String?) {
        mediationConfig.provider = provider
        mediationConfig.versionName = versionName
        mediationConfig.versionCode = versionCode
    }

    override fun setUnityVersion(unityVersion: String?) {
        mediationConfig.unityVersion = unityVersion
    }

    override fun setUserExtras(key: String, value: String?) {
        // A null value removes the key instead of storing it.
        if (value != null) {
            userExtras[key] = value
        } else {
            userExtras.remove(key)
        }
    }
}
