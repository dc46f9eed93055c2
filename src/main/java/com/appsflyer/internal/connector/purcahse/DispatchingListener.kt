/*
 * Routes callbacks from many unrelated SDK interfaces through one object that holds a target and
 * an integer kind. Each interface method casts target to the type it needs. Methods with several
 * behaviours (accept, get, invoke, onActivityResult, onCompleted) switch on kind, and any value
 * not listed falls to their else branch. The secondary constructors fix the kind ahead of time so
 * that invoke later runs a chosen branch. Kind and target must match, because a mismatch shows up
 * only as a ClassCastException when the callback fires.
 */
package com.appsflyer.internal.connector.purcahse

import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.facebook.FacebookRequestError
import com.facebook.gamingservices.j
import com.facebook.j0
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidActivity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.inlineInstall.l
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastActivity

import io.bidmachine.media3.common.b0
import io.bidmachine.media3.common.d0
import io.bidmachine.media3.common.g0
import io.bidmachine.media3.common.k0
import io.bidmachine.media3.common.o
import io.bidmachine.media3.common.r0
import io.bidmachine.media3.common.text.c
import io.bidmachine.media3.common.util.d
import io.bidmachine.media3.common.util.i
import io.bidmachine.media3.common.util.q
import io.bidmachine.media3.common.util.y
import io.bidmachine.media3.common.v0
import io.bidmachine.media3.container.s
import io.bidmachine.media3.exoplayer.mediacodec.u
import io.bidmachine.media3.exoplayer.mediacodec.v
import io.bidmachine.media3.exoplayer.source.z
import io.bidmachine.media3.exoplayer.trackselection.m
import io.bidmachine.media3.extractor.f
import io.bidmachine.media3.extractor.r
import io.bidmachine.media3.extractor.text.g
import io.bidmachine.media3.extractor.text.h
import io.bidmachine.protobuf.rendering.Rendering
import io.bidmachine.utils.lazy.b

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import unnamed.fx
import unnamed.ry0
import unnamed.vx1
import unnamed.vy0

/**
 * Shared callback object; the behaviour of each callback is selected by [kind].
 */
class DispatchingListener(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : PurchasesResponseListener,
    fx,
    ActivityResultCallback<Any?>,
    OnApplyWindowInsetsListener,
    b<Any>,
    i<Any?>,
    u<Any?>,
    m,
    f,
    s,
    d<Any?> {

    /**
     * Keeps only mediaLoadData as target, with kind 17, so invoke later copies its field a into
     * the listener's w; the other four arguments are not stored.
     */
    constructor(
        eventTime: io.bidmachine.media3.exoplayer.analytics.a?,
        loadEventInfo: io.bidmachine.media3.exoplayer.source.u?,
        mediaLoadData: z?,
        error: IOException?,
        wasCanceled: Boolean,
    ) : this(mediaLoadData, 17)

    /**
     * Drops eventTime and passes target and kind through unchanged, so the result behaves exactly
     * like the primary constructor.
     */
    constructor(
        eventTime: io.bidmachine.media3.exoplayer.analytics.a?,
        target: Any?,
        kind: Int,
    ) : this(target, kind)

    /**
     * Keeps target with kind 19; the value argument is not stored.
     */
    constructor(
        eventTime: io.bidmachine.media3.exoplayer.analytics.a?,
        target: Any?,
        value: Long,
    ) : this(target, 19)

    /**
     * Returns 1 only when the codec's b_3 string matches format.n or v.b(format), and both
     * c(format, false) and d(format) return true. Any other case returns 0; for example, a
     * matching string with c returning false gives 0.
     */
    override fun a(codec: Any?): Int {
        val format: o = target as o
        val codecInfo = codec as io.bidmachine.media3.exoplayer.mediacodec.m
        val mimeType: String = codecInfo.b_3
        // String.equals returns false for a null argument, so a null format.n just leaves the
        // check to the second comparison.
        if (!mimeType.equals(format.n) && !mimeType.equals(v.b(format))) {
            return 0
        }
        if (codecInfo.c(format, false) && codecInfo.d(format)) {
            return 1
        }
        return 0
    }

    override fun accept(value: Any?) {
        // Kind 27 stores a timed sample in the text target; every other kind hands the cues object
        // unchanged to the target's a method.
        when (kind) {
            27 -> {
                val text: h = target as h
                val cues = value as io.bidmachine.media3.extractor.text.a
                val startTimeUs: Long = cues.b
                val cueList: vy0 = cues.a
                // The encoded bytes come from cues.c and the cue list, then are paired with the
                // start time to form the sample.
                val encoded = io.bidmachine.displays.mapper.b.n(cues.c, cueList)
                val sample = g(startTimeUs, encoded)
                // The sample is added to text.c before the threshold test, so it is kept even when
                // it is not passed on to text.b.
                text.c.add(sample)
                val threshold: Long = text.j
                // A threshold of exactly -9223372036854775807 skips the comparison; otherwise the
                // sample is passed on only when its start time reaches the threshold. With
                // threshold 5000000 and start 4000000 the sample is stored but not passed on.
                if (threshold == -9223372036854775807L || cues.b >= threshold) {
                    text.b(sample)
                }
                return
            }
            else -> {
                (target as ry0).a(value as io.bidmachine.media3.extractor.text.a)
                return
            }
        }
    }

    /**
     * Delegates straight to the static helper, adding the J value read from the target.
     */
    override fun b(presentationTimeUs: Long, buffer: q) {
        io.bidmachine.media3.extractor.b.d(
            presentationTimeUs,
            buffer,
            (target as io.bidmachine.media3.extractor.mp4.f).J
        )
    }

    override fun c(insets: WindowInsetsCompat, view: View): WindowInsetsCompat {
        // The cast to a function type is unchecked, so only the Function1 shape is verified here;
        // a lambda with the wrong parameter type fails later, inside the call.
        @Suppress("UNCHECKED_CAST")
        return com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.z.a(
            target as (Any?) -> Unit,
            view,
            insets
        )
    }

    /**
     * Builds one entry for each track index from 0 to group.a_3 minus 1, using support[trackIndex]
     * as its value. support must therefore hold at least a_3 entries. An empty group yields the
     * builder's result with nothing added.
     */
    override fun d(rendererIndex: Int, group: r0, support: IntArray): vx1 {
        val parameters = target as io.bidmachine.media3.exoplayer.trackselection.i
        val builder: ry0 = vy0.x()
        for (trackIndex in 0 until group.a_3) {
            builder.a(
                io.bidmachine.media3.exoplayer.trackselection.f(
                    rendererIndex,
                    group,
                    trackIndex,
                    parameters,
                    support[trackIndex]
                )
            )
        }
        return builder.g()
    }

    override fun get(): Any {
        // Kinds 7, 8 and 9 describe task, view component and event names; any other kind assumes
        // an image scale type. Each message uses the enum constant's name.
        return when (kind) {
            7 -> {
                "Unsupported TaskName - ${(target as Rendering.Phase.Event.Task.TaskName).name}"
            }
            8 -> {
                "Unsupported ViewComponentType - ${(target as Rendering.Phase.ViewComponent.ViewComponentType).name}"
            }
            9 -> {
                "Unsupported EventName - ${(target as Rendering.Phase.Event.EventName).name}"
            }
            else -> {
                "Unsupported ScaleType - ${(target as Rendering.Image.ScaleType).name}"
            }
        }
    }

    override fun invoke(listener: Any?) {
        // Kinds 11 to 15 forward data from target to a method on a k0 listener. Kinds 17, 18 and
        // every unlisted kind write fields on an analytics h listener instead.
        when (kind) {
            11 -> {
                val metadata: b0 = target as b0
                (listener as k0).s(metadata)
            }
            12 -> {
                val tracks: v0 = target as v0
                (listener as k0).p(tracks)
            }
            13 -> {
                val cueGroup: c = target as c
                (listener as k0).n(cueGroup)
            }
            14 -> {
                val state = target as io.bidmachine.media3.exoplayer.s
                (listener as k0).s(state.b.P)
            }
            15 -> {
                val parameters: d0 = target as d0
                (listener as k0).k(parameters)
            }
            17 -> {
                val loadData: z = target as z
                val stats = listener as io.bidmachine.media3.exoplayer.analytics.h
                stats.w = loadData.a
            }
            18 -> {
                val counters = target as io.bidmachine.media3.exoplayer.f
                val stats = listener as io.bidmachine.media3.exoplayer.analytics.h
                // Counts accumulate rather than overwrite. For example, y_2 of 3 plus counters.h
                // of 2 leaves 5.
                stats.y_2 += counters.h
                stats.z += counters.f
            }
            19 -> {
                listener as io.bidmachine.media3.exoplayer.analytics.b
            }
            else -> {
                // Reached by kind 16 and by every other kind not matched above.
                val error: g0 = target as g0
                (listener as io.bidmachine.media3.exoplayer.analytics.h).o = error
            }
        }
    }

    override fun onActivityResult(result: Any?) {
        // Kind 4 handles an MraidActivity result; any other kind treats the target as a
        // VastActivity. Both pass the result code b to the activity's installer.
        when (kind) {
            4 -> {
                val activity: MraidActivity = target as MraidActivity
                val activityResult: ActivityResult = result as ActivityResult
                // A null installer throws UninitializedPropertyAccessException with the same
                // message as a Kotlin lateinit read, so the installer must be set before any
                // result arrives.
                val installer: l = activity.h
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property storeInstallerImpl has not been initialized"
                    )
                installer.a(activityResult.b)
            }
            else -> {
                val activity: VastActivity = target as VastActivity
                val activityResult: ActivityResult = result as ActivityResult
                // Logs the result code and the result data as two separate entries before the
                // installer is called.
                MolocoLogger.info(
                    "VastActivity",
                    "Activity result received: resultCode=${activityResult.b}"
                )
                MolocoLogger.info(
                    "VastActivity",
                    "Activity result received: resultData=${activityResult.c}"
                )
                val installer: l = activity.e
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property storeInstallerImpl has not been initialized"
                    )
                installer.a(activityResult.b)
            }
        }
    }

    override fun onCompleted(response: j0) {
        // The three branches are identical except for the target type and the result class. If the
        // target has no callback, the response is dropped. An error is reported through onError,
        // and anything else through onSuccess.
        when (kind) {
            1 -> {
                val callback = (target as com.facebook.gamingservices.d).f
                if (callback != null) {
                    val requestError: FacebookRequestError? = response.d
                    if (requestError != null) {
                        callback.onError(com.facebook.s(requestError.a()))
                    } else {
                        val result = com.facebook.gamingservices.c()
                        try {
                            // A missing body or a missing "data" object leaves result.a untouched.
                            // A missing "id" makes getString throw JSONException, which sets
                            // result.a to null, and success is still reported.
                            val json: JSONObject? = response.b
                            if (json != null) {
                                val data: JSONObject? = json.optJSONObject("data")
                                if (data != null) {
                                    result.a = data.getString("id")
                                }
                            }
                        } catch (e: JSONException) {
                            result.a = null
                        }
                        callback.onSuccess(result)
                    }
                }
            }
            2 -> {
                val callback = (target as com.facebook.gamingservices.g).f
                if (callback != null) {
                    val requestError: FacebookRequestError? = response.d
                    if (requestError != null) {
                        callback.onError(com.facebook.s(requestError.a()))
                    } else {
                        val result = com.facebook.gamingservices.f()
                        try {
                            val json: JSONObject? = response.b
                            if (json != null) {
                                val data: JSONObject? = json.optJSONObject("data")
                                if (data != null) {
                                    result.a = data.getString("id")
                                }
                            }
                        } catch (e: JSONException) {
                            result.a = null
                        }
                        callback.onSuccess(result)
                    }
                }
            }
            else -> {
                // Any kind other than 1 or 2 takes this branch.
                val callback = (target as j).f
                if (callback != null) {
                    val requestError: FacebookRequestError? = response.d
                    if (requestError != null) {
                        callback.onError(com.facebook.s(requestError.a()))
                    } else {
                        val result = com.facebook.gamingservices.i()
                        try {
                            val json: JSONObject? = response.b
                            if (json != null) {
                                val data: JSONObject? = json.optJSONObject("data")
                                if (data != null) {
                                    result.a = data.getString("id")
                                }
                            }
                        } catch (e: JSONException) {
                            result.a = null
                        }
                        callback.onSuccess(result)
                    }
                }
            }
        }
    }

    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchases: List<Purchase>
    ) {
        // Forwards the billing result and purchase list, together with the target connector, to
        // AFPurchaseConnectorA1u.a.
        AFPurchaseConnectorA1u.a(target as AFPurchaseConnectorA1u, billingResult, purchases)
    }

    override fun timeUsToTargetTime(timeUs: Long): Long {
        val metadata: r = target as r
        // Scales timeUs by metadata.e per second, multiplying before dividing so that fractions
        // are not lost. For example, 2500000 us with e of 44100 gives 110250. The result is passed
        // to y.i with 0 and j minus 1.
        return y.i(timeUs * metadata.e / 1000000L, 0L, metadata.j - 1L)
    }
}
