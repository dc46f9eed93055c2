/*
 * Wraps one delegate object and one long offset, and serves several callback roles depending on
 * the delegate's runtime type. As an OkHttp callback it forwards a response's headers and body to
 * BridgeEntry through direct buffers, and it maps transport failures to a failure kind and an
 * error code. It also passes calls through to a readable input while shifting reported positions
 * by offset, looks up segments in arrays held by the delegate, runs a database function that
 * counts and stores a signal, and acts as a download callback that writes a body into a file
 * starting at offset. Every method casts delegate to the type it needs, so calling a method on an
 * instance built with a different delegate throws ClassCastException.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import android.util.LongSparseArray
import com.bytedance.sdk.component.ahm.kgy.ahm_2
import com.bytedance.sdk.component.ahm.kgy.kus
import com.bytedance.sdk.component.ahm.kgy.vs
import com.google.android.gms.ads.internal.util.zzg
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.util.Clock
import com.google.android.gms.tasks.OnFailureListener
import com.superplay.http.BridgeEntry
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ReadableByteChannel
import java.security.cert.CertificateException
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.internal.http2.StreamResetException
import kotlin.text.Charsets

class OkHttpBridgeCallback : BridgeComponent, Callback, com.bytedance.sdk.component.ahm.kgy.rz,
    io.bidmachine.media3.exoplayer.dash.i, io.bidmachine.media3.extractor.n, io.bidmachine.media3.extractor.o,
    ObjectFunction, OnFailureListener {

    /**
     * The meaning of offset depends on the role: a request id for HTTP callbacks, a base
     * subtracted from the delegate's positions and times, a timestamp for the stored signal, or
     * the file position where a download resumes. This class assigns it only in its constructors.
     */
    @JvmField
    var offset: Long = 0L

    /**
     * Set exactly once by each constructor; its runtime type decides which of the methods below
     * can be called without a cast failure.
     */
    @JvmField
    val delegate: Any

    /**
     * Kind 9 starts with an empty ArrayList, and any other value gets a LongSparseArray with
     * initial capacity 2000; offset is 0 either way.
     */
    constructor(kind: Int) {
        when (kind) {
            9 -> {
                this.offset = 0L
                this.delegate = ArrayList<Any>()
            }
            else -> {
                this.offset = 0L
                this.delegate = LongSparseArray<Any>(2000)
            }
        }
    }

    /**
     * This constructor and the next store the same pair; the swapped parameter order only tells
     * the overloads apart.
     */
    constructor(a: Any, offset: Long) {
        this.delegate = a
        this.offset = offset
    }

    constructor(offset: Long, source: Any) {
        this.offset = offset
        this.delegate = source
    }

    /**
     * Rejects a null clock before storing it; offset keeps its default of 0.
     */
    constructor(clock: Clock) {
        Preconditions.checkNotNull(clock)
        this.delegate = clock
    }

    /**
     * Passes delegate.getPosition() >= offset to a helper before storing offset. The position
     * getters subtract offset, so a delegate at position 1500 with offset 1000 reports 500.
     */
    constructor(delegate: io.bidmachine.media3.extractor.n, offset: Long) {
        this.delegate = delegate
        io.bidmachine.media3.common.util.a.b(delegate.getPosition() >= offset)
        this.offset = offset
    }

    /**
     * Indexes the delegate's d array with segmentNum narrowed to Int; periodDurationUs is ignored.
     */
    override fun a(segmentNum: Long, periodDurationUs: Long): Long {
        return (delegate as io.bidmachine.media3.extractor.i).d[segmentNum.toInt()]
    }

    override fun advancePeekPosition(length: Int) {
        (delegate as io.bidmachine.media3.extractor.n).advancePeekPosition(length)
    }

    /**
     * Returns 0 for every input.
     */
    override fun c(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return 0L
    }

    /**
     * Sends the headers first and then the body, tagged with engine.offset and this request's id.
     * A null body or a failed read throws, and onResponse catches that and reports it as a
     * failure.
     */
    @Throws(IOException::class)
    fun forwardResponse(response: Response) {
        val tracker  = delegate as CallTracker
        val engine   = tracker.engine
        val bodyPool = tracker.bodyPool
        val body     = checkNotNull(response.body)
        // Transparent gzip: OkHttp added Accept-Encoding itself and decompresses the body.
        val isGzip   = response.request.header("Accept-Encoding") == null &&
                       "gzip".equals(response.networkResponse?.header("Content-Encoding"), ignoreCase = true)
        // With transparent gzip OkHttp decompresses the body, so the network Content-Length no
        // longer matches the bytes delivered; -1 is sent instead.
        val contentLength = if (isGzip) -1L else body.contentLength()

        val streamId = offset

        // ── 1. Build the serialised headers buffer from the Headers object ────
        //    Layout: [numPairs:int32] { [lenName:int32][name] [lenVal:int32][val] }…
        val protocolString = response.protocol.toString()
        val headersPool = engine.delegate as BufferPool
        // Names and values are encoded as UTF-8. serializedSize counts the 4-byte pair count plus
        // a 4-byte length before each name and each value, so one header "A: bc" gives 4 + 4+1 +
        // 4+2 = 15 bytes.
        val nameVals: MutableList<ByteArray> = ArrayList(response.headers.size * 2)
        var serializedSize = 4
        for (i in 0 until response.headers.size) {
            val nameBytes = response.headers.name(i).toByteArray()
            val valueBytes = response.headers.value(i).toByteArray()
            nameVals.add(nameBytes)
            nameVals.add(valueBytes)
            serializedSize += 4 + nameBytes.size + 4 + valueBytes.size
        }
        // Little-endian fixes the byte order of the int32 fields. A heap buffer of exactly
        // serializedSize bytes makes array() return just the serialized bytes.
        val headerBuf: ByteBuffer  = ByteBuffer.allocate(serializedSize).order(ByteOrder.LITTLE_ENDIAN)
        headerBuf.putInt(response.headers.size)
        for (item in nameVals) {
            headerBuf.putInt(item.size)
            headerBuf.put(item)
        }
        val serializedBytes = headerBuf.array()
        val protocolBytes = protocolString.toByteArray(Charsets.UTF_8)

        val totalSize                 = serializedBytes.size + protocolBytes.size
        val headerJniBuffer: ByteBuffer
        // prefer the pooled direct buffer
        if (totalSize > 65_536) {
            // Headers plus protocol larger than 64 KiB get a one-off direct buffer of exactly
            // their size.
            headerJniBuffer = ByteBuffer.allocateDirect(totalSize)
        } else {
            // Smaller headers reuse a pooled buffer, or a new 64 KiB one when the queue is empty.
            headerJniBuffer = (headersPool.delegate as ConcurrentLinkedQueue<*>).poll() as ByteBuffer?
                ?: ByteBuffer.allocateDirect(65_536)
            // A pooled buffer keeps the position from its last use, so clear resets it before
            // anything is written.
            headerJniBuffer.clear()
        }
        try {
            headerJniBuffer.put(serializedBytes)
            headerJniBuffer.put(protocolBytes)
            // The two lengths are passed separately so the receiver can split the serialized
            // headers from the protocol bytes that follow them in the same buffer.
            BridgeEntry.onHeaders(
                engine.offset,
                streamId,
                response.code,
                headerJniBuffer,
                serializedBytes.size,
                protocolBytes.size,
                contentLength,
                isGzip,
            )
        } finally {
            // The release runs even if onHeaders throws, and it also runs for the exact-size
            // buffer allocated above 64 KiB.
            headersPool.release(headerJniBuffer)
        }

        // ── 2. Stream ReadableByteChannel → pooled direct buffer ──────
        val src: ReadableByteChannel = body.source()
        // One buffer is refilled for every chunk, so BridgeEntry.onBody has to finish with its
        // contents before the next pass overwrites them.
        val poolBuffer: ByteBuffer    = (bodyPool.delegate as ConcurrentLinkedQueue<*>).poll() as ByteBuffer?
            ?: ByteBuffer.allocateDirect(65_536)
        poolBuffer.clear()
        try {
            while (true) {
                poolBuffer.clear()
                var exhausted = false
                // read can return 0 without the stream ending, so the loop keeps reading until the
                // buffer is full or a negative count marks the end.
                while (poolBuffer.hasRemaining()) {
                    val nRead = src.read(poolBuffer)
                    if (nRead < 0) { exhausted = true; break }
                }
                // Every chunk except the last fills the buffer completely; with a 65536-byte
                // buffer, a 150000-byte body is sent as 65536, 65536 and 18928 bytes. An empty
                // body produces no onBody call.
                if (poolBuffer.position() > 0) {
                    BridgeEntry.onBody(
                        engine.offset,
                        offset,
                        poolBuffer,
                        poolBuffer.position(),
                    )
                }
                // The loop exits only after any final partial chunk has been sent.
                if (exhausted) break
            }
        } finally {
            bodyPool.release(poolBuffer)
        }
    }

    override fun endTracks() {
        (delegate as io.bidmachine.media3.extractor.o).endTracks()
    }

    /**
     * Returns Long.MIN_VALUE + 1 for every input, ignoring both arguments.
     */
    override fun f(segmentNum: Long, periodDurationUs: Long): Long {
        return -9_223_372_036_854_775_807L
    }

    /**
     * Forwards a structured error through [BridgeEntry].
     *
     * @param requestId  The request that failed.
     * @param failure    The failure kind determined by [reportFailure].
     * @param code       The matching error code.
     * @param message    The human-readable error text.
     */
    fun reportError(requestId: Long, failure: FailureKind, code: ErrorCode, message: String) {
        // The message is copied into a direct buffer as UTF-8. If that allocation runs out of
        // memory, the error is still reported, with a null buffer and length 0.
        val msgBytes = message.toByteArray()
        val msgBuf   = try {
            ByteBuffer.allocateDirect(msgBytes.size).put(msgBytes)
        } catch (e: OutOfMemoryError) { null }
        // When this is called as tracker.engine.reportError, offset is the engine's value, the
        // same one that onHeaders and onBody receive as engine.offset.
        BridgeEntry.onError(
            offset,
            requestId,
            failure.code,
            code.code,
            msgBuf,
            msgBuf?.let { msgBytes.size } ?: 0,
        )
    }

    /**
     * Length and both positions are shifted so that the delegate's position offset reads as 0
     * here.
     */
    override fun getLength(): Long {
        return (delegate as io.bidmachine.media3.extractor.n).getLength() - offset
    }

    override fun getPeekPosition(): Long {
        return (delegate as io.bidmachine.media3.extractor.n).getPeekPosition() - offset
    }

    override fun getPosition(): Long {
        return (delegate as io.bidmachine.media3.extractor.n).getPosition() - offset
    }

    /**
     * Shifts the delegate's times back by offset; k does the reverse by adding offset before its
     * search.
     */
    override fun getTimeUs(segmentNum: Long): Long {
        return (delegate as io.bidmachine.media3.extractor.i).e[segmentNum.toInt()] - offset
    }

    /**
     * Wraps this instance and seekMap in a new object, passing seekMap twice, and forwards that
     * object instead of seekMap itself.
     */
    override fun h(seekMap: io.bidmachine.media3.extractor.z?) {
        (delegate as io.bidmachine.media3.extractor.o).h(
            io.bidmachine.media3.extractor.jpeg.c(this, seekMap, seekMap)
        )
    }

    // Maps a transport failure to a failure kind and an error code and reports it to the engine.
    fun reportFailure(call: Call, e: Throwable) {
        // Earlier branches win. Cancellation is checked first, so any exception that follows
        // call.cancel() is classed as Cancelled whatever its type.
        val kind: FailureKind = when {
            call.isCanceled() -> FailureKind.Cancelled
            e is UnknownHostException -> FailureKind.Dns
            e is ConnectException || e is NoRouteToHostException || e is PortUnreachableException -> FailureKind.Connect
            // Only the direct cause is checked for CertificateException; deeper causes are not
            // examined.
            e is SSLException || e.cause is CertificateException -> FailureKind.Tls
            e is SocketTimeoutException -> FailureKind.Timeout
            // SocketTimeoutException is caught one branch earlier. An InterruptedIOException
            // counts as a timeout only when its message is exactly "timeout", and other
            // interruptions fall through to Unknown.
            e is InterruptedIOException && e.message == "timeout" -> FailureKind.Timeout
            e is ProtocolException || e is StreamResetException -> FailureKind.Protocol
            else -> FailureKind.Unknown
        }
        // Only evaluated for DNS and connect failures.
        val isOffline = NetworkStatus::isOffline
        val code: ErrorCode = when (kind) {
            FailureKind.Timeout  -> ErrorCode.TimedOut
            FailureKind.Cancelled -> ErrorCode.Cancelled
            // With no network, DNS and connect failures are reported as NoInternet rather than
            // with the host-specific code.
            FailureKind.Dns      -> if (isOffline()) ErrorCode.NoInternet else ErrorCode.HostNotFound
            FailureKind.Connect  -> if (isOffline()) ErrorCode.NoInternet else ErrorCode.CannotConnect
            FailureKind.Tls      -> ErrorCode.SecureConnectionFailed
            FailureKind.Protocol -> ErrorCode.BadResponse
            FailureKind.Unknown  -> ErrorCode.Other
        }
        // Routing through tracker.engine gives the report the engine's offset, while this
        // instance's offset travels as the request id.
        val tracker = delegate as CallTracker
        tracker.engine.reportError(offset, kind, code, ThrowableUtil.format(e))
    }

    /**
     * Adds offset to move timeUs into the delegate's time base, then passes the delegate's e
     * array, the shifted time and true to a helper and returns its Int result as a Long.
     */
    override fun k(timeUs: Long, periodDurationUs: Long): Long {
        return io.bidmachine.media3.common.util.y.e(
            (delegate as io.bidmachine.media3.extractor.i).e,
            timeUs + this.offset,
            true,
        ).toLong()
    }

    /**
     * Returns the delegate's a field as a Long and ignores the argument; x does the same.
     */
    override fun m(periodDurationUs: Long): Long {
        return (delegate as io.bidmachine.media3.extractor.i).a.toLong()
    }

    /**
     * Only the callback that actually removes requestId from calls goes on to report and
     * decrement, so each request is counted down once. The finally block decrements even if
     * reporting throws. At zero, allDone is signalled while lock is held, as Condition.signalAll
     * requires.
     */
    override fun onFailure(call: Call, e: IOException) {
        val tracker = delegate as CallTracker
        val requestId = offset
        if (tracker.calls.remove(requestId) != null) {
            try {
                reportFailure(call, e)
            } finally {
                if (tracker.pendingCount.decrementAndGet() == 0) {
                    tracker.lock.lock()
                    try {
                        tracker.allDone.signalAll()
                    } finally {
                        tracker.lock.unlock()
                    }
                }
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // forwardResponse runs inside response.use, so the response is closed even on failure. The
        // exception is kept rather than thrown, so the bookkeeping below still runs.
        val failure = runCatching { response.use { forwardResponse(it) } }.exceptionOrNull()

        val tracker = this.delegate as CallTracker
        val requestId = this.offset
        if (tracker.calls.remove(requestId) != null) {
            try {
                if (failure == null) {
                    // Success is signalled with a null buffer and length 0. A failure during
                    // forwarding goes through the same mapping as transport errors, so a read
                    // timeout partway through the body is reported as Timeout.
                    BridgeEntry.onComplete(tracker.engine.offset, this.offset, null, 0)
                } else {
                    reportFailure(call, failure)
                }
            } finally {
                if (tracker.pendingCount.decrementAndGet() == 0) {
                    tracker.lock.lock()
                    try {
                        tracker.allDone.signalAll()
                    } finally {
                        tracker.lock.unlock()
                    }
                }
            }
        }
    }

    /**
     * Reads, peeks and skips pass through unchanged; only the reported length, positions and times
     * are shifted by offset.
     */
    override fun peek(buffer: ByteArray, bufferOffset: Int, length: Int): Int {
        return (delegate as io.bidmachine.media3.extractor.n).peek(buffer, bufferOffset, length)
    }

    override fun peekFully(buffer: ByteArray, bufferOffset: Int, length: Int, allowEndOfInput: Boolean): Boolean {
        return (delegate as io.bidmachine.media3.extractor.n).peekFully(buffer, bufferOffset, length, allowEndOfInput)
    }

    /**
     * Always returns 0.
     */
    override fun r(): Long {
        return 0L
    }

    override fun read(buffer: ByteArray, bufferOffset: Int, length: Int): Int {
        return (delegate as io.bidmachine.media3.extractor.n).read(buffer, bufferOffset, length)
    }

    override fun readFully(buffer: ByteArray, bufferOffset: Int, length: Int, allowEndOfInput: Boolean): Boolean {
        return (delegate as io.bidmachine.media3.extractor.n).readFully(buffer, bufferOffset, length, allowEndOfInput)
    }

    override fun resetPeekPosition() {
        (delegate as io.bidmachine.media3.extractor.n).resetPeekPosition()
    }

    /**
     * segmentNum is narrowed to Int once and used to index both the c array and the b array, with
     * the b value widened to Long.
     */
    override fun s(segmentNum: Long): io.bidmachine.media3.exoplayer.dash.manifest.j {
        val intIndex = segmentNum.toInt()
        val chunkIndex = delegate as io.bidmachine.media3.extractor.i
        return io.bidmachine.media3.exoplayer.dash.manifest.j(
            /* refId  */ null,
            /* start  */ chunkIndex.c[intIndex],
            /* bytes  */ chunkIndex.b[intIndex].toLong(),
        )
    }

    override fun skip(length: Int): Int {
        return (delegate as io.bidmachine.media3.extractor.n).skip(length)
    }

    override fun skipFully(length: Int) {
        (delegate as io.bidmachine.media3.extractor.n).skipFully(length)
    }

    override fun track(id: Int, type: Int): io.bidmachine.media3.extractor.e0 {
        return (delegate as io.bidmachine.media3.extractor.o).track(id, type)
    }

    /**
     * Always returns true.
     */
    override fun w(): Boolean {
        return true
    }

    override fun x(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return (delegate as io.bidmachine.media3.extractor.i).a.toLong()
    }

    override fun apply(`object`: Any?): Any? {
        // Note: 'object' here is an SQLiteDatabase passed as Object
        val db = `object` as SQLiteDatabase

        // Returns null without touching the database when zzx() on the held object is true.
        if (((delegate as ServiceHolder).delegate as zzg).zzx()) {
            return null
        }

        val currentOffset = offset

        // Construct Protobuf (SignalMessage)
        val builder = SignalMessage.newBuilder()
        // Writing to builder.instance directly bypasses the builder's setters, so copyOnWrite is
        // needed first to make sure the instance being changed is the builder's own copy.
        builder.copyOnWrite()
        (builder.instance as SignalMessage).setTimestamp(currentOffset)
        // offset is the timestamp both inside the message and passed as the key to
        // SignalStore.store.
        val signalBytes = (builder.build() as SignalMessage).toByteArray()

        // 1. Increment total request count in DB
        db.execSQL("UPDATE offline_signal_statistics SET value = value+1 WHERE statistic_name = 'total_requests'")

        // 2. Store signal
        SignalStore.store(db, currentOffset, signalBytes)

        // Returns null in both branches; the work lies only in the database writes.
        return null
    }

    override fun kgy(call: ahm_2?, response: kus?) {
        // position starts at offset and advances by each chunk written to dataFile.
        var position = offset
        val task = delegate as DownloadTask

        // Local variables for resource holding
        var stream: InputStream? = null
        var file: RandomAccessFile? = null
        var body: vs? = null

        try {
            if (response == null) {
                // Null response check
                DownloadTask.notifyFailure(task, task.session, 601, "Network link failed.")
            } else {
                // Check success status
                val success = response.uq()
                if (!success) {
                    DownloadTask.notifyFailure(task, task.session, response.rz(), response.ct())
                } else {
                    // Get body and stream
                    body = response.noq()
                    body = response.noq()
                    val expectedLength: Long
                    if (body != null) {
                        // expectedLength is offset plus body.kgy(). It is compared with the file
                        // length at the end and with offset plus the bytes read when deciding
                        // whether to flush.
                        expectedLength = this.offset + body.kgy()
                        stream = body.rz()
                    } else {
                        stream = null
                        expectedLength = 0L
                    }

                    if (stream == null) {
                        DownloadTask.notifyFailure(task, task.session, response.rz(), response.ct())
                    } else {
                        file = RandomAccessFile(task.dataFile, "rw")
                        val bufferSize = BufferConfig.bufferSize
                        val buffer = ByteArray(bufferSize)
                        var bytesReadInChunk = 0
                        var totalBytesRead = 0L

                        while (true) {
                            // Each read appends after bytesReadInChunk, so several short reads
                            // fill one buffer before it is written.
                            val readCount = stream.read(buffer, bytesReadInChunk, bufferSize - bytesReadInChunk)

                            // Loop Termination: End of Stream
                            if (readCount == -1) {
                                // A body of unknown length can end mid-buffer; write what is left.
                                if (bytesReadInChunk > 0) {
                                    file.seek(position)
                                    file.write(buffer, 0, bytesReadInChunk)
                                }
                                // The download is committed only when the session allows it and
                                // dataFile has exactly expectedLength bytes; success is notified
                                // in both cases.
                                if (task.session.shouldCommit() && expectedLength == task.dataFile.length()) {
                                    DownloadTask.commit(task)
                                }
                                task.notifySuccess(task.session, response.rz())
                                break
                            }

                            // Check cancellation
                            if (task.cancelled) {
                                // Cancellation is checked only after a read that returned data.
                                // Bytes buffered but not yet written are dropped, and neither
                                // success nor failure is notified, though the finally block still
                                // closes everything and finishes the session.
                                val session = task.session
                                val status = response.rz()
                                // Listeners are notified while the DownloadListener class lock is
                                // held, and null entries are skipped.
                                synchronized(DownloadListener::class.java) {
                                    val listeners = task.listeners
                                    val size = listeners.size
                                    for (index in 0 until size) {
                                        val listener = listeners[index] as DownloadListener?
                                        listener?.onCancelled(session, status)
                                    }
                                }
                                break
                            }

                            // Processing Data
                            bytesReadInChunk += readCount
                            totalBytesRead += readCount.toLong()

                            // Flush when the buffer is full or the expected length has been read.
                            if (totalBytesRead % bufferSize == 0L || totalBytesRead == expectedLength - this.offset) {
                                val safePos = position.toInt()
                                task.session.onWrite()
                                try {
                                    file.seek(safePos.toLong())
                                    file.write(buffer, 0, bytesReadInChunk)
                                } catch (t: Throwable) {
                                    com.bytedance.sdk.openadsdk.fpz.rz.kgy(t, "", "", "", 69)
                                    throw t
                                }
                                position += bytesReadInChunk
                                bytesReadInChunk = 0 // Reset for next chunk
                            }
                        }
                    }
                }
            }
        } catch (exception: Throwable) {
            // Any thrown failure deletes both targetFile and dataFile. Failures notified inside
            // the try, such as a non-success status, leave the files in place.
            com.bytedance.sdk.openadsdk.fpz.rz.kgy(exception, "", "", "", 244)
            try {
                task.targetFile.delete()
                task.dataFile.delete()
            } catch (t: Throwable) {
                com.bytedance.sdk.openadsdk.fpz.rz.kgy(t, "", "", "", 317)
            }

            // 601 is used when there is no response to take a status from.
            val finalCode = response?.rz() ?: 601
            val finalMsg = exception.message
            DownloadTask.notifyFailure(task, task.session, finalCode, finalMsg)
        } finally {
            // Resource Closing Sequence
            DownloadTask.closeQuietly(task, file)
            DownloadTask.closeQuietly(task, stream)
            DownloadTask.closeQuietly(task, body)
            DownloadTask.closeQuietly(task, response)

            // Finalization
            task.session.onFinished()
            task.session.release()
            SessionFinalizer.finish(task.session)
        }
    }

    /**
     * This overload and the next one lack allowEndOfInput and forward unchanged.
     */
    override fun peekFully(buffer: ByteArray, bufferOffset: Int, length: Int) {
        (delegate as io.bidmachine.media3.extractor.n).peekFully(buffer, bufferOffset, length)
    }

    override fun readFully(buffer: ByteArray, bufferOffset: Int, length: Int) {
        (delegate as io.bidmachine.media3.extractor.n).readFully(buffer, bufferOffset, length)
    }

    /**
     * Ignores the exception and stores this instance's offset into the holder.
     */
    override fun onFailure(exc: Exception) {
        val tracker = delegate as OffsetHolder
        tracker.offset.set(offset)
    }

    /**
     * Handles a transport failure that happened before any response: notifies code 601 with the
     * exception message, then finishes the session. Unlike the response path, it calls neither
     * onFinished nor release.
     */
    override fun kgy(call: ahm_2?, e: IOException) {
        val task = delegate as DownloadTask
        val session = task.session
        DownloadTask.notifyFailure(task, session, 601, e.message)
        SessionFinalizer.finish(session)
    }
}
