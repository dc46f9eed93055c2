/*
 * DispatchRunnable is a Runnable that carries an integer selector and three untyped arguments, and
 * does one job when run(). run() casts the arguments to the types the chosen case expects, then
 * either forwards them to a static method or does the work inline. The inline work includes
 * reporting errors to and tearing down an ad session, pruning a per-format cache, loading and
 * showing ads with failure callbacks, updating a media queue tracker, syncing a surface,
 * forwarding viewability events, creating a video player and filling request builders. The only
 * state is the four constructor values, so a caller must put each argument in the position its
 * case reads.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.view.AttachedSurfaceControl
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.window.SurfaceSyncGroup

import androidx.browser.customtabs.CustomTabsSession

import com.iab.omid.library.appodeal.adsession.AdSession
import com.iab.omid.library.appodeal.adsession.ErrorType

import io.bidmachine.AdPlacementConfig
import io.bidmachine.AdProcessCallback
import io.bidmachine.AdRequest
import io.bidmachine.AdsFormat
import io.bidmachine.BidMachine
import io.bidmachine.BidTokenCallback
import io.bidmachine.DeviceInfo
import io.bidmachine.protobuf.InitRequest
import io.bidmachine.protobuf.sdk.MaskedSignals

import kotlin.Pair

/**
 * The values are only read when run() executes. A wrong type, or a null passed where a non-null
 * cast is used, fails at run time rather than at construction.
 */
class DispatchRunnable(val kind: Int, val first: Any?, val second: Any?, val third: Any?) : Runnable {
    override fun run() {
        // Any kind outside 0 to 28, such as 29 or -1, falls through to the else branch.
        when (kind) {
            // Forwards the three arguments unchanged; Pair here is kotlin.Pair because of the
            // explicit import.
            0 -> com.inmobi.media.fa0.a(first as com.inmobi.media.ia0?, second as ImageView?, third as Pair<*, *>?)
            1 -> com.applovin.impl.g1.b(first as com.applovin.impl.g1?, second as com.applovin.impl.h1?, third as CustomTabsSession?)
            2 -> com.applovin.impl.g1.a(first as com.applovin.impl.g1?, second as List<*>?, third as CustomTabsSession?)
            3 -> com.applovin.impl.mediation.h.q(first as com.applovin.impl.mediation.h?, second as String?, third as Runnable?)
            4 -> com.applovin.impl.mediation.h.p(first as com.applovin.impl.mediation.h?, second as com.applovin.impl.c3?, third as Runnable?)
            5 -> com.vungle.ads.internal.downloader.i.a(
                first as com.vungle.ads.internal.downloader.i?,
                second as com.vungle.ads.internal.downloader.l?,
                third as com.vungle.ads.internal.downloader.e?
            )
            6 -> com.applovin.impl.i2.b(first as com.applovin.impl.i2?, second as com.applovin.impl.h2?, third as List<*>?)
            7 -> AdRequest.n(first as io.bidmachine.r1?, second as MaskedSignals.Builder?, third as io.bidmachine.internal.z0?)
            8 -> BidMachine.b(first as BidTokenCallback?, second as Context?, third as AdPlacementConfig?)
            // The casts on the next lines sit outside the try, so a mismatched argument escapes
            // run(). A null measurer fails inside the try and is handed to io.bidmachine.core.a.i.
            9 -> {
                val measurer = first as io.bidmachine.ads.networks.adaptiverendering.measurer.e?
                val errorType = second as ErrorType
                val message = third as String
                try {
                    val session: AdSession? = measurer!!.f
                    // With no session in f, nothing is reported and the "error" call is skipped
                    // too.
                    if (session != null) {
                        session.error(errorType, message)
                        io.bidmachine.core.a.c(measurer.b, "error")
                    }
                } catch (th: Throwable) {
                    io.bidmachine.core.a.i(th)
                }
            }
            // h and g are cleared before the session is finished. The "destroy" call happens
            // whether or not a session existed.
            10 -> {
                val measurer = first as io.bidmachine.ads.networks.adaptiverendering.measurer.e?
                val runnable = second as Runnable?
                val handler = third as Handler?
                try {
                    measurer!!.h = null
                    measurer.g = null
                    val session: AdSession? = measurer.f
                    if (session != null) {
                        session.finish()
                    }
                    io.bidmachine.core.a.c(measurer.b, "destroy")
                    // The runnable is posted only when it is non-null, after the delay from
                    // measurer.d(); the handler must then be non-null, or the failure lands in the
                    // catch.
                    if (runnable != null) {
                        handler!!.postDelayed(
                            runnable, measurer.d()
                        )
                    }
                } catch (th: Throwable) {
                    io.bidmachine.core.a.i(th)
                }
            }
            // Both first and second are non-null casts here, and there is no try, so an exception
            // from loader.run() skips the removal below.
            11 -> {
                val cache = first as io.bidmachine.ads.networks.gam.h
                val loader = second as io.bidmachine.ads.networks.gam.i
                val adsFormat = third as AdsFormat?
                loader.run()
                val key = loader.b
                // Removal from the map for this format is done under the lock on cache.c. If no
                // map exists for the format, nothing is removed.
                synchronized(cache.c) {
                    @Suppress("UNCHECKED_CAST")
                    val map = cache.b.get(adsFormat) as MutableMap<Any?, Any?>?
                    if (map != null) {
                        map.remove(key)
                    }
                }
            }
            12 -> {
                val ad = first as io.bidmachine.ads.networks.gam.n?
                val context = second as Context?
                val callback = third as com.facebook.ads.a?
                try {
                    // f is set to 2 before loading starts. If loading throws, the failure is
                    // logged and callback.L() is called; a null callback makes that call throw
                    // from inside the catch.
                    ad!!.f = 2
                    ad.d(context, callback)
                } catch (th: Throwable) {
                    io.bidmachine.core.a.i(th)
                    io.bidmachine.utils.a.e("Exception loading InternalGAM object", th)
                    callback!!.L()
                }
            }
            13 -> {
                val ad = first as io.bidmachine.ads.networks.gam.p?
                val activity = second as Activity?
                val callback = third as io.bidmachine.ads.networks.gam.d?
                try {
                    // f is set to 4 before showing. On failure the error reaches processShowFail
                    // through a chain of casts, which assumes the callback is a gam.c whose a is
                    // an mraid.l holding an AdProcessCallback in a_3.
                    ad!!.f = 4
                    ad.g(activity, callback)
                } catch (th: Throwable) {
                    io.bidmachine.core.a.i(th)
                    val error = io.bidmachine.utils.a.e("Exception showing InternalGAM object", th)
                    (((callback as io.bidmachine.ads.networks.gam.c).a as io.bidmachine.iab.mraid.l).a_3 as AdProcessCallback)
                        .processShowFail(error)
                }
            }
            14 -> {
                val ad = first as io.bidmachine.ads.networks.gam_dynamic.p?
                val context = second as Context?
                val callback = third as io.bidmachine.ads.networks.gam_dynamic.d0?
                try {
                    // Mirrors case 12 with h set to 2, but a failure is passed to callback.a
                    // together with the ad.
                    ad!!.h = 2
                    ad.d(context, callback)
                } catch (th: Throwable) {
                    io.bidmachine.core.a.i(th)
                    callback!!.a(ad, io.bidmachine.utils.a.e("Exception loading InternalAd object", th))
                }
            }
            15 -> {
                val ad = first as io.bidmachine.ads.networks.gam_dynamic.t
                val activity = second as Activity?
                val callback = third as io.bidmachine.ads.networks.gam_dynamic.j?
                try {
                    // Mirrors case 13 with h set to 4; first is a non-null cast, so a null ad
                    // fails before the try.
                    ad.h = 4
                    ad.i(activity, callback)
                } catch (th: Throwable) {
                    io.bidmachine.core.a.i(th)
                    val error = io.bidmachine.utils.a.e("Exception showing InternalAd object", th)
                    (((callback as io.bidmachine.ads.networks.gam_dynamic.g).a as io.bidmachine.iab.mraid.l).a_3 as AdProcessCallback)
                        .processShowFail(error)
                }
            }
            16 -> {
                val holder = first as io.bidmachine.media3.exoplayer.j0
                val queueBuilder = second as ItemListBuilder
                val readingPeriod = third as io.bidmachine.media3.exoplayer.source.d0?
                val collector = holder.j as io.bidmachine.media3.exoplayer.analytics.e
                // The built queue is stored in tracker.b as an immutable copy. For a three-item
                // queue, e becomes item 0 and f takes readingPeriod, which must be non-null
                // whenever the queue is non-empty.
                val queue: ItemList = queueBuilder.build()
                val tracker = collector.e
                val player: io.bidmachine.media3.common.m0 = collector.h!!
                tracker.b = ImmutableItemList.copyOf(queue)
                // An empty queue leaves e and f at their previous values.
                if (!queue.isEmpty()) {
                    tracker.e = queue.get(0) as io.bidmachine.media3.exoplayer.source.d0?
                    tracker.f = readingPeriod!!
                }
                // d is computed only while it is still null, from the player, the stored queue, e
                // and a.
                if ((tracker.d as io.bidmachine.media3.exoplayer.source.d0?) == null) {
                    tracker.d = com.moloco.sdk.acm.eventprocessing.i.f(
                        player,
                        tracker.b as ImmutableItemList,
                        tracker.e as io.bidmachine.media3.exoplayer.source.d0?,
                        tracker.a as io.bidmachine.media3.common.o0?
                    )
                }
                // collector.h must be an io.bidmachine.media3.exoplayer.v, or this cast fails
                // after the tracker has already been updated.
                tracker.h((player as io.bidmachine.media3.exoplayer.v).j())
            }
            17 -> {
                val syncHolder = first as io.bidmachine.iab.mraid.v
                val surfaceView = second as SurfaceView
                val onSync = third as io.bidmachine.media3.ui.f?
                val rootSurfaceControl: AttachedSurfaceControl? = surfaceView.getRootSurfaceControl()
                // getRootSurfaceControl() is null when the view is not attached to a window. In
                // that case no sync group is created and onSync is not run.
                if (rootSurfaceControl != null) {
                    val surfaceSyncGroup: SurfaceSyncGroup = com.appsflyer.internal.k.a()
                    // The group is kept in syncHolder.b. The root control is then added with an
                    // IndexedRunnable(6), and the result of add is passed to util.a.i.
                    syncHolder.b = surfaceSyncGroup
                    io.bidmachine.media3.common.util.a.i(surfaceSyncGroup.add(rootSurfaceControl, IndexedRunnable(6)))
                    // onSync runs after the control joins the group and before blur.a.g receives
                    // the control.
                    onSync!!.run()
                    com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.blur.a.g(
                        rootSurfaceControl,
                        io.bidmachine.media3.exoplayer.audio.v.c()
                    )
                }
            }
            // The visibility and error are forwarded only when the fullscreen ad has a listener in
            // c; otherwise the event is dropped.
            18 -> {
                val fullscreenAd = first as io.bidmachine.rendering.ad.fullscreen.f
                val visibility = second as io.bidmachine.util.viewabilitytracker.model.a
                val error = third as io.bidmachine.util.e?
                val listener = fullscreenAd.c
                listener?.u(fullscreenAd, visibility, error)
            }
            // Same as case 18, but the listener is read from n_2 of the ad view.
            19 -> {
                val adView = first as io.bidmachine.rendering.ad.view.i
                val visibility = second as io.bidmachine.util.viewabilitytracker.model.a
                val error = third as io.bidmachine.util.e?
                val listener = adView.n_2
                listener?.u(adView, visibility, error)
            }
            // Forwards the result and element to the n_2 listener's n method; it does nothing when
            // no listener is set.
            20 -> {
                val adView = first as io.bidmachine.rendering.ad.view.i
                val result = second as io.bidmachine.util.m?
                val element = third as io.bidmachine.rendering.model.q?
                val listener = adView.n_2
                listener?.n(adView, result, element)
            }
            21 -> {
                val videoForm = first as io.bidmachine.rendering.internal.adform.video.d?
                val playerType = second as String?
                val mediaSource = third as io.bidmachine.rendering.model.a1?
                try {
                    val context: Context = videoForm!!.j
                    // Only the exact string "exo" selects exo.b. Any other value, including null,
                    // creates media.e.
                    val player: io.bidmachine.rendering.internal.adform.video.player.b = if (playerType == "exo") {
                        io.bidmachine.media3.common.audio.c.i("PlayerFactory", "Create player (ExoPlayerImpl)", false)
                        io.bidmachine.rendering.internal.adform.video.player.exo.b(context)
                    } else {
                        io.bidmachine.media3.common.audio.c.i("PlayerFactory", "Create player (MediaPlayerImpl)", false)
                        io.bidmachine.rendering.internal.adform.video.player.media.e(context)
                    }
                    // The new player gets its callback and is reported to measurer y if one
                    // exists. It is then stored in z before the media source is handled.
                    player.i = io.bidmachine.rendering.internal.adform.video.c(videoForm)
                    val measurer = videoForm.y
                    measurer?.v(player.u())
                    videoForm.z = player
                    // When g.l is set, the source is handed to the repository on a coroutine, and
                    // e must be non-null. Otherwise mediaSource is stored in A and h_2.c is called
                    // directly.
                    if (videoForm.g.l) {
                        val delegate = videoForm.f
                        val source = videoForm.e
                        val callback = io.bidmachine.rendering.internal.adform.video.c(videoForm)
                        val repository = delegate as io.bidmachine.rendering.internal.repository.m
                        CoroutineLauncher.launch(
                            repository.b_3, null, null,
                            InitializeRunnable(repository, mediaSource, source!!, callback, null, 15), 3
                        )
                    } else {
                        videoForm.A = mediaSource
                        videoForm.h_2.c(videoForm)
                    }
                } catch (th: Throwable) {
                    io.bidmachine.media3.common.audio.c.l(th)
                    videoForm!!.E(io.bidmachine.util.e(th))
                }
            }
            22 -> {
                val containerView = first as io.bidmachine.rendering.internal.view.m
                val download = second as io.bidmachine.media3.exoplayer.offline.b?
                val event = third as io.bidmachine.rendering.internal.event.e?
                val listener = containerView.e
                // With no listener in e, the download and event are dropped. A listener that is
                // not a controller.a fails the cast.
                if (listener != null) {
                    val controller = (listener as io.bidmachine.rendering.internal.controller.a).b
                    controller.k.V(controller.l, download, IndexedCallback(17, controller, event))
                }
            }
            23 -> {
                val measurer = first as io.bidmachine.rendering.measurer.a
                val handler = second as Handler?
                val runnable = third as Runnable
                // b is cleared before the runnable is posted; handler is required to be non-null.
                measurer.b.clear()
                handler!!.post(runnable)
            }
            24 -> {
                val identifiers = first as io.bidmachine.z1
                val builder = second as InitRequest.Builder?
                val params = third as io.bidmachine.r1?
                io.bidmachine.u.b(identifiers.a)
                builder!!.setIfa(io.bidmachine.u.a(identifiers.a))
                val ifv: String? = params!!.n.b
                // TextUtils.isEmpty is true for both null and "", so Ifv is set only for a
                // non-empty value; params must be non-null either way.
                if (!TextUtils.isEmpty(ifv)) {
                    builder.setIfv(ifv)
                }
            }
            25 -> {
                val deviceInfo = first as DeviceInfo
                val builder = second as MaskedSignals.Builder?
                val masker = third as io.bidmachine.internal.z0?
                val model = deviceInfo.getModel()
                io.bidmachine.util.o.a
                // A null model or HWV leaves that builder field unset. builder and masker are
                // dereferenced only when the field is present, and the value passes through k.y,
                // masker.a and d.y in that order.
                if (model != null) {
                    builder!!.setModel(
                        com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze.d.y(
                            masker!!.a(com.facebook.appevents.k.y(model))
                        )
                    )
                }
                val hwv = deviceInfo.getHWV()
                if (hwv != null) {
                    builder!!.setHwv(
                        com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze.d.y(
                            masker!!.a(com.facebook.appevents.k.y(hwv))
                        )
                    )
                }
            }
            26 -> {
                val context = first as Context
                val value = second as String?
                val callback = third as io.bidmachine.util.f?
                val converted = com.facebook.appevents.k.n(value)
                io.bidmachine.util.n.a
                io.bidmachine.util.n.b(
                    io.bidmachine.util.p.E(context, converted),
                    callback
                )
            }
            // Forwards the loader, placement and response unchanged to load.k.a.
            27 -> {
                val loader = first as com.vungle.ads.internal.load.l?
                val placement = second as com.vungle.ads.internal.model.j3?
                val response = third as com.vungle.ads.internal.network.o?
                com.vungle.ads.internal.load.k.a(loader, placement, response)
            }
            // Forwards the helper, view and list to k4.f.
            28 -> {
                val helper = first as com.applovin.impl.k4?
                val view = second as View?
                val list = third as List<*>?
                com.applovin.impl.k4.f(helper, view, list)
            }
            else -> {
                // Reached by every kind not matched above, so an out-of-range kind calls k4.a with
                // whatever arguments were supplied.
                val helper = first as com.applovin.impl.k4?
                val value = second as String?
                val runnable = third as Runnable?
                com.applovin.impl.k4.a(helper, value, runnable)
            }
        }
    }
}
