/*
 * One final class that stands in for many unrelated callbacks, factories and helpers. Each
 * instance fixes an int tag at construction and keeps a single delegate object whose type depends
 * on that tag. Almost every method casts the delegate to the type it needs, so a method only works
 * on instances built with the matching constructor or tag. A few methods (createProvider,
 * toString, handleResult, onError) branch on the tag themselves. The larger workflows are an ID3
 * tag scan over peeked input, timed signal fetches with fallbacks, a consent map encoded as a
 * digit string, and returning read buffers to a shared pool.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.util.client.zzo;
import com.google.android.gms.ads.internal.util.client.zzv;
import com.google.android.gms.ads.internal.util.zzbt;
import com.google.android.gms.ads.internal.util.zze;
import com.google.android.gms.ads.internal.util.zzs;
import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.hyprmx.android.sdk.utility.HyprMXProperties;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

public final class TaggedDelegate
        implements RequestInterceptor, ActivityHook, FileChannelSource, NoArgFactory, ValueSupplier, InstanceFactory,
        OnCompleteListener, EngineLoadListener, ResultCallback, SessionCallback, InitializationCompleteCallback {

    /**
     * Created lazily by getInstance under the class monitor and always built with tag 0, so its
     * delegate is the shared PreferenceStore.
     */
    public static TaggedDelegate secondaryInstance;
    public static TaggedDelegate sharedInstance;
    public static final Object lock = new Object();
    /**
     * Passed as the second module, after Modules.core, to the ModuleSet built by the default
     * branch of the int-only constructor.
     */
    public static final ModuleEntry EXTRA_MODULE = new ModuleEntry((byte) 0, 18);
    /**
     * Fixed for the instance's lifetime and selects what the delegate holds. For example, tag 19
     * means an EnumMap of ConsentType to ConsentSource, and tag 17 means a ByteScanner scratch
     * buffer.
     */
    public final int tag;
    /**
     * Its runtime type follows from the tag or constructor, so a cast in a method built for
     * another tag throws ClassCastException.
     */
    public final Object delegate;

    /**
     * Tag 11 wraps a lazy context factory, and tag 15 builds a memoized provider graph. Every
     * other tag takes the shared PreferenceStore and runs StoreSetup.initialize.
     */
    public TaggedDelegate(Context context, int tag) {
        this.tag = tag;
        switch (tag) {
            case 11: {
                // Rejects a null context early with a NullPointerException.
                context.getClass();
                delegate = Lazies.of(new ContextFactory(context, 0));
                return;
            }
            case 15: {
                ContextModule contextModule = new ContextModule(context, 0);
                // The combined provider receives the context module, the memoized base provider
                // and the derived provider. The outer CombinedProvider then joins it with the
                // mapped view, and MemoizedProvider.wrap makes each layer compute once.
                MemoizedProvider baseProvider = MemoizedProvider.wrap(BaseProviders.standard);
                DependencyProvider dependency = SharedProviders.dependency;
                DerivedProvider derivedProvider = new DerivedProvider(contextModule, dependency);
                MemoizedProvider combinedProvider = MemoizedProvider.wrap(
                        new CombinedProvider(contextModule, baseProvider, derivedProvider));
                MemoizedProvider mappedProvider = MemoizedProvider.wrap(new MappedProvider(combinedProvider, 1));
                delegate = MemoizedProvider.wrap(new CombinedProvider(7, combinedProvider, mappedProvider));
                return;
            }
            default: {
                // Creates the process-wide store on first use. The constructor itself takes no
                // lock, and getInstance is the shown caller that runs this branch while holding
                // the class monitor.
                if (PreferenceStore.instance == null) {
                    PreferenceStore.instance = new PreferenceStore(context);
                }
                delegate = PreferenceStore.instance;
                // Runs on every construction through this branch, not only when the store is first
                // created.
                StoreSetup.initialize(context);
                return;
            }
        }
    }

    /**
     * Uses double-free lazy creation under the class monitor, so concurrent callers receive the
     * same tag-0 instance and only the first call's context is used.
     */
    public static final TaggedDelegate getInstance(Context context) {
        TaggedDelegate instance;
        synchronized (TaggedDelegate.class) {
            if (secondaryInstance == null) {
                secondaryInstance = new TaggedDelegate(context, 0);
            }
            instance = secondaryInstance;
        }
        return instance;
    }

    /**
     * Plain pairing of an already built delegate with the tag that selects its behaviour.
     */
    public TaggedDelegate(Object delegate, int tag) {
        this.tag = tag;
        this.delegate = delegate;
    }

    /**
     * Tags 16, 17 and 19 create an empty listener list, a scanner sized for one ID3 header, or an
     * empty consent map. Any other tag builds the two-module ModuleSet.
     */
    public TaggedDelegate(int tag) {
        this.tag = tag;
        switch (tag) {
            case 16:
                delegate = new CopyOnWriteArrayList<>();
                return;
            case 17:
                // Ten bytes hold one ID3 header. peekId3Metadata enlarges it to 20 after its first
                // failed attempt.
                delegate = new ByteScanner(10);
                return;
            case 19:
                delegate = new EnumMap<>(ConsentType.class);
                return;
            default: {
                int version = ModuleVersion.current;
                Module[] modules = {Modules.core, EXTRA_MODULE};
                ModuleSet moduleSet = new ModuleSet(modules, 24);
                Charset charset = Encodings.defaultCharset;
                delegate = moduleSet;
                return;
            }
        }
    }

    /**
     * Only the bridge is kept as the delegate. dispatchErrorEvent later evaluates script through
     * it.
     */
    public TaggedDelegate(JsBridge bridge, TaggedDelegate delegate, Dispatcher dispatcher) {
        this.tag = 14;
        this.delegate = bridge;
        HyprMXProperties.INSTANCE.getBaseUrl();
    }

    public TaggedDelegate(Context context, Executor executor) {
        this.tag = 22;
        // Starts the context work on the given executor immediately, so the stored delegate is the
        // pending future, not its value.
        delegate = FutureUtils.submit(executor, new ContextCallable(context, 1));
    }

    public TaggedDelegate(Handler handler) {
        this.tag = 21;
        // postResponse posts through the handler inside this executor.
        delegate = new HandlerExecutor(this, handler);
    }

    public TaggedDelegate(EngineLoader loader, SessionRequest delegate) {
        this.tag = 26;
        this.delegate = delegate;
        // The loader is only null-checked. The session request stored as delegate is completed
        // later by onSessionCreated.
        Objects.requireNonNull(loader);
    }

    public TaggedDelegate(AdapterHost host, AdapterInitCallback delegate) {
        this.tag = 27;
        this.delegate = delegate;
    }

    public TaggedDelegate(PendingRegistry registry, PendingTask delegate) {
        this.tag = 29;
        this.delegate = delegate;
        // The registry is only null-checked. handleResult and onError later remove the stored task
        // from PendingRegistry.pending.
        Objects.requireNonNull(registry);
    }

    public TaggedDelegate(Context context, SignalConfig config, SignalOptions options) {
        this.tag = 1;
        // Both getClass calls act as null checks on context and config before the component is
        // built.
        context.getClass();
        config.getClass();
        com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.k component =
                new com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.k(config, context, options);
        // The delegate is the SignalCollector taken from the component's lazy value. fetchSignal,
        // fetchClickSignal and forwardMotionEvent read their settings from it.
        delegate = (SignalCollector) ((LazyValue) component.m).provide();
    }

    /**
     * Copies the entries into a fresh map, so later changes to the argument do not reach this
     * instance.
     */
    public TaggedDelegate(EnumMap map) {
        this.tag = 19;
        delegate = new EnumMap<>(ConsentType.class);
        ((EnumMap) this.delegate).putAll(map);
    }

    public TaggedDelegate(InputStream inputStream) {
        this.tag = 7;
        // Decodes the stream as UTF-8. recycleBuffer later hands this reader's backing array to
        // the shared pool.
        delegate = new StreamReader(inputStream, Charsets.UTF_8);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only enforces a non-null activity, and throws NullPointerException otherwise.
        activity.getClass();
    }

    @Override
    public Object get() {
        // Resolves the context from the delegate on each call, so nothing is cached between calls.
        String packageName = ((Context) ((ContextSource) this.delegate).get()).getPackageName();
        if (packageName != null) {
            return packageName;
        }

        // A null package name is reported through Checks.reportNull. If that call returns, null is
        // returned.
        Checks.reportNull("Cannot return null from a non-@Nullable @Provides method");
        return null;
    }

    /**
     * Runs the request first and then inspects the result. Only a 401 whose body is non-blank and
     * equals one of the two phrases, ignoring case, becomes an exception; every other response,
     * including other 401s, is returned unchanged.
     */
    @Override
    public RawResponse checkAuthResponse(RawRequest request) {
        RawResponse authResponse = ((HttpExecutor) this.delegate).execute(request);
        int responseCode = authResponse.statusCode;
        String responseBody = (String) authResponse.body;

        if (responseCode == 401 && !Texts.isBlank(responseBody)) {
            if ("missing user auth token".equalsIgnoreCase(responseBody)) {
                throw ApiErrors.create(null, ErrorCode.AUTH_TOKEN_NOT_PROVIDED, null);
            } else if ("invalid user auth token".equalsIgnoreCase(responseBody)) {
                throw ApiErrors.create(null, ErrorCode.INVALID_AUTH_TOKEN, null);
            }
        }

        return authResponse;
    }

    /**
     * errorType must be 1 to 9. The value 0 and any out-of-range value reach throw null, which
     * raises NullPointerException. A null message also throws.
     */
    public void dispatchErrorEvent(int errorType, String message, int severity) {
        if (errorType == 0) {
            throw null;
        }
        message.getClass();
        String type;

        switch (errorType) {
            case 1:
                type = "HYPRErrorTypeFailureToLoad";
                break;
            case 2:
                type = "HYPRErrorTypeVastPlayerError";
                break;
            case 3:
                type = "HYPRErrorTypeSDKInternalError";
                break;
            case 4:
                type = "HYPRErrorTypeJSONParsingFailure";
                break;
            case 5:
                type = "HYPRErrorTypeShouldNeverHappen";
                break;
            case 6:
                type = "HYPRErrorAdDisplay";
                break;
            case 7:
                type = "HYPRErrorExitingAd";
                break;
            case 8:
                type = "HYPRErrorTypeCacheJournal";
                break;
            case 9:
                type = "HYPRErrorInvalidEndpoint";
                break;
            default:
                throw null;
        }

        JsBridge dispatcher = (JsBridge) this.delegate;
        // The message is inserted as is between single quotes. For errorType 2, message "x" and
        // severity 3, the script is dispatchCEC({ message:'x', type:'<case 2 name>', severity:3
        // }).
        String payload = "dispatchCEC({ message:'" + message + "', type:'" + type + "', severity:" + severity + " })";
        dispatcher.evaluate(payload);
    }

    /**
     * Calls the stored no-argument constructor reflectively.
     */
    @Override
    public Object newInstanceNoArgs() {
        Constructor constructor = (Constructor) this.delegate;

        try {
            return constructor.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to invoke " + constructor + " with no args", e);
        } catch (InvocationTargetException e) {
            // The exception thrown inside the constructor, not the reflection wrapper, goes to
            // Checks.fail. If that returns, the result is null.
            Throwable cause = e.getTargetException();
            Checks.fail("Failed to invoke " + constructor + " with no args", cause);
            return null;
        } catch (IllegalAccessException e) {
            // The access failure is handed off and null is returned instead of throwing.
            com.facebook.appevents.p.b(e);
            return null;
        }
    }

    /**
     * Returns a response wrapping the cache's current snapshot for the editor's key, or null if
     * the cache holds no entry for it.
     */
    public SnapshotResponse readNextEntry() throws IOException {
        CacheEditor reader = (CacheEditor) this.delegate;
        DiskCache zipFile = (DiskCache) reader.cache;

        CacheSnapshot entry;
        // Completing the editor and reading the key happen under the cache's monitor, so no other
        // holder of that monitor can change the entry between the two steps.
        synchronized (zipFile) {
            reader.complete(true);
            CacheEntry wrapper = (CacheEntry) reader.entry;
            entry = zipFile.get(wrapper.key);
        }

        if (entry != null) {
            return new SnapshotResponse(entry);
        }

        return null;
    }

    /**
     * Gives the reader's backing array back to BufferPool.shared so later readers can reuse it.
     */
    public void recycleBuffer() {
        StreamReader input = (StreamReader) this.delegate;
        input.getClass();
        BufferPool pool = BufferPool.shared;
        byte[] buffer = input.buffer.array();
        buffer.getClass();
        pool.getClass();

        synchronized (pool) {
            int currentSize = pool.size;
            // The strict less-than keeps the pool total below PoolLimits.maxSize; a buffer that
            // would reach or pass the limit is simply dropped. For example, with size 7000, a
            // 2048-byte buffer and a limit of 8192, the sum 9048 fails the test and the array is
            // not pooled.
            if (buffer.length + currentSize < PoolLimits.maxSize) {
                pool.size = currentSize + buffer.length;
                pool.buffers.addLast(buffer);
            }
        }
    }

    /**
     * Removes both keys while holding the class monitor, the same lock getInstance uses to create
     * the shared store.
     */
    public void clearGpidKeys() {
        synchronized (TaggedDelegate.class) {
            PreferenceStore sharedPrefs = (PreferenceStore) this.delegate;
            sharedPrefs.remove("vendor_scoped_gpid_v2_id");
            sharedPrefs.remove("vendor_scoped_gpid_v2_creation_time");
        }
    }

    public void postResponse(QueuedRequest request, QueuedResponse response, PostAction executable) {
        // The request is marked delivered and tagged before the delivery runnable is queued. This
        // state is set on the calling thread, ahead of the handler thread running the delivery.
        request.markDelivered();

        request.addMarker("post-response");

        ResponseDeliveryRunnable runnable = new ResponseDeliveryRunnable(request, response, executable);
        ((HandlerExecutor) this.delegate).handler.post(runnable);
    }

    /**
     * A RemoteException from the callback is logged with an empty message and not rethrown. The
     * two sibling overloads and onInitializationSucceeded do the same.
     */
    @Override
    public void onInitializationFailed(String error) {
        try {
            ((AdapterInitCallback) this.delegate).onFailed(error);
        } catch (RemoteException e) {
            zzo.zzg("", e);
        }
    }

    /**
     * Skips over consecutive ID3 tags at the peek position and decodes only the first one found.
     * It uses a sliding 10-byte window over the delegate scratch buffer to resync past junk for at
     * most maxAttempts bytes. On every normal exit the peek position is reset and advanced by the
     * summed lengths of the tags seen.
     */
    public Id3Metadata peekId3Metadata(
            PeekableInput extractorInput,
            FramePredicate framePredicate,
            int maxAttempts
    ) throws IOException {
        ByteScanner peeker = (ByteScanner) this.delegate; // scratch buffer

        // Running total of the lengths of the tags found so far; each exit path restores the peek
        // position to it.
        int initialPosition = 0;
        Id3Metadata metadata = null;

        // Each pass of the outer loop looks for one more tag immediately after the previous one,
        // restarting the attempt count at 0.
        while (true) {
            int currentAttempt = 0;

            while (true) {
                // Attempt n scans the window starting at n mod 10 in the 20-byte buffer. Every
                // tenth attempt after the first, the nine newest bytes (10 to 18) are copied to
                // the front, so the window keeps sliding by one byte. For example, attempt 10
                // moves bytes 10 to 18 to 0 to 8 and reads a new byte into index 9.
                int peekSize = currentAttempt % 10;
                int frameHeaderLength = 10;
                int scanPosition;

                if (peekSize == 0) {
                    if (currentAttempt != 0) {
                        byte[] bytes = peeker.data;
                        System.arraycopy(bytes, 10, bytes, 0, 9);
                    }
                    scanPosition = 0;
                } else {
                    scanPosition = peekSize;
                }

                int lengthToRead;
                // The first attempt peeks a whole 10-byte header. Each later attempt peeks one new
                // byte at index peekSize minus 1, so attempt 1 fills index 10 and scans bytes 1 to
                // 10.
                if (currentAttempt == 0) {
                    lengthToRead = 10;
                } else {
                    lengthToRead = 1;
                }

                try {
                    byte[] bytes = peeker.data;
                    peekSize += 10;
                    extractorInput.peekFully(peekSize - lengthToRead, lengthToRead, bytes);
                } catch (EOFException e) {
                    extractorInput.resetPeekPosition();
                    extractorInput.advancePeekPosition(initialPosition);
                    return metadata;
                }

                peeker.setPosition(scanPosition);
                peeker.setLimit(peekSize);

                // A window shorter than the three bytes needed for the marker logs the bounds and
                // returns null, even if metadata was already decoded.
                if (peeker.bytesLeft() < 3) {
                    int position = peeker.position;
                    int limit = peeker.limit;
                    int length = String.valueOf(position).length();
                    int length1 = String.valueOf(limit).length();
                    io.bidmachine.media3.extractor.flac.c.g(TextJoiner.join(position, limit, "position=", ", limit=",
                            new StringBuilder(length + 17 + length1)));
                    return null;
                }

                int uint24 = peeker.readUnsignedInt24();
                // Rewinds the three marker bytes, so the MPEG check below can read from the window
                // start.
                peeker.position -= 3;

                // 0x494433 is "ID3"
                if (uint24 == 4801587) {
                    peeker.skipBytes(3);

                    // Only major versions 2 to 4 are accepted. An ID3 marker with another version
                    // falls through to the one-byte resync below and skips the MPEG check.
                    int major = peeker.readUnsignedByte();
                    if (major >= 2 && major <= 4) {
                        peeker.setPosition(scanPosition);
                        int tagStart = peeker.position;

                        // Skips the marker, the two version bytes and the flags byte, then reads
                        // the synchsafe body size. A body of 1000 bytes gives a tagLength of 1010,
                        // counting the 10-byte header.
                        peeker.skipBytes(6);
                        int tagSizeByte = peeker.readSynchSafeInt();
                        int tagLength = tagSizeByte + 10;

                        // A length of -1 means the input length is unknown, and the check is
                        // skipped. Otherwise, a tag body running past the end of input stops the
                        // scan with the earlier result.
                        if (extractorInput.getLength() != -1L
                                && extractorInput.getPeekPosition() + tagSizeByte > extractorInput.getLength()) {
                            long inputLength = extractorInput.getLength();
                            int length = String.valueOf(tagLength).length();
                            int length1 = String.valueOf(inputLength).length();
                            Logs.warn("Id3Peeker",
                                    new StringBuilder(length + 59 + length1).append("Skipping ID3 tag with tagLength=")
                                            .append(tagLength).append(" greater than input length=")
                                            .append(inputLength).toString());

                            extractorInput.resetPeekPosition();
                            extractorInput.advancePeekPosition(initialPosition);
                            return metadata;
                        }

                        decode: {
                            // Only the first tag is decoded. Later tags are skipped by advancing
                            // the peek position past their bodies.
                            if (metadata == null) {
                                byte[] tag = new byte[tagLength];

                                // Rebuilds the full tag by copying the header bytes from the scan
                                // window and peeking the body directly after them at offset 10.
                                System.arraycopy(peeker.data, tagStart, tag, 0, 10);
                                extractorInput.peekFully(10, tagSizeByte, tag);

                                ArrayList frames = new ArrayList<>();
                                ByteScanner innerScratch = new ByteScanner(tag, tagLength);

                                Id3Header header;
                                // header read
                                readHeader: {
                                    // The header is parsed again from the copy, and any failure
                                    // yields a null header, which leaves metadata null for this
                                    // tag.
                                    if (innerScratch.bytesLeft() < 10) {
                                        Logs.warn("Id3Decoder", "Data too short to be an ID3 tag");
                                        header = null;
                                    } else {
                                        int id3 = innerScratch.readUnsignedInt24();
                                        if (id3 == 4801587) {
                                            int majorVersion = innerScratch.readUnsignedByte();
                                            if (majorVersion >= 2 && majorVersion <= 4) {
                                                innerScratch.skipBytes(1);
                                                int flags = innerScratch.readUnsignedByte();
                                                int framesSize = innerScratch.readSynchSafeInt();
                                                if (majorVersion == 2) {
                                                    // In version 2, flag 0x40 marks compression, which
                                                    // is not handled, so the tag is skipped.
                                                    if ((flags & 0x40) != 0) {
                                                        Logs.warn("Id3Decoder",
                                                                "Skipped ID3 tag with majorVersion=2 and undefined compression scheme");
                                                        header = null;
                                                        break readHeader;
                                                    }
                                                } else if (majorVersion == 3) {
                                                    if ((flags & 0x40) != 0) {
                                                        // The version 3 extended-header size is a plain int
                                                        // that excludes its own four bytes, so four more are
                                                        // subtracted from the frame bytes.
                                                        int extendedHeaderSize = innerScratch.readInt();
                                                        innerScratch.skipBytes(extendedHeaderSize);
                                                        framesSize -= extendedHeaderSize + 4;
                                                    }
                                                } else if (majorVersion == 4) {
                                                    if ((flags & 0x40) != 0) {
                                                        // The version 4 extended-header size is synchsafe
                                                        // and includes its own four bytes, which were
                                                        // already read. That is why only size minus 4 is
                                                        // skipped while the full size is subtracted.
                                                        int extendedHeaderSize = innerScratch.readSynchSafeInt();
                                                        innerScratch.skipBytes(extendedHeaderSize - 4);
                                                        framesSize -= extendedHeaderSize;
                                                    }
                                                    // Flag 0x10 means a 10-byte footer follows the
                                                    // frames, so those bytes are not frame data.
                                                    if ((flags & 0x10) != 0) {
                                                        framesSize -= 10;
                                                    }
                                                    majorVersion = 4;
                                                }
                                                // Whole-tag unsynchronization applies only before
                                                // version 4, where flag 0x80 sets it.
                                                boolean unsynchronized = majorVersion < 4 && (flags & 0x80) != 0;
                                                header = new Id3Header(majorVersion, unsynchronized, framesSize);
                                            } else {
                                                int length = String.valueOf(majorVersion).length();
                                                LogFormat.warnWithNumber(majorVersion,
                                                        "Skipped ID3 tag with unsupported majorVersion=", "Id3Decoder",
                                                        new StringBuilder(length + 46));
                                                header = null;
                                            }
                                        } else {
                                            Logs.warn("Id3Decoder",
                                                    "Unexpected first three bytes of ID3 tag header: 0x"
                                                            .concat(String.format("%06X", Integer.valueOf(id3))));
                                            header = null;
                                        }
                                    }
                                }

                                if (header != null) {
                                    int version = header.majorVersion;
                                    int startPos = innerScratch.position;
                                    if (version == 2) {
                                        // Version 2 frames have 6-byte headers; versions 3 and 4
                                        // keep the default of 10.
                                        frameHeaderLength = 6;
                                    }
                                    int framesSize = header.framesSize;
                                    if (header.unsynchronized) {
                                        framesSize = Id3Frames.removeUnsynchronization(framesSize, innerScratch);
                                    }
                                    // Limits reads to the frame area, so padding or a footer
                                    // beyond it is never decoded as frames.
                                    innerScratch.setLimit(startPos + framesSize);

                                    boolean unsignedFrameSizes;
                                    // Frames are first checked in the default size mode. Only
                                    // version 4 gets a second check with the flag set, and that
                                    // flag is then passed to every decodeFrame call. A tag that
                                    // fails all checks yields null metadata.
                                    if (!Id3Frames.validateFrames(innerScratch, version, frameHeaderLength, false)) {
                                        if (version != 4
                                                || !Id3Frames.validateFrames(innerScratch, 4, frameHeaderLength, true)) {
                                            int length = String.valueOf(version).length();
                                            LogFormat.warnWithNumber(version,
                                                    "Failed to validate ID3 tag with majorVersion=", "Id3Decoder",
                                                    new StringBuilder(length + 45));
                                            metadata = null;
                                            break decode;
                                        }
                                        unsignedFrameSizes = true;
                                    } else {
                                        unsignedFrameSizes = false;
                                    }

                                    // Frames are decoded until fewer bytes remain than a frame
                                    // header. A null frame is not added, and the loop keeps going.
                                    while (innerScratch.bytesLeft() >= frameHeaderLength) {
                                        Id3Frame frame = Id3Frames.decodeFrame(version, innerScratch,
                                                unsignedFrameSizes, framePredicate);
                                        if (frame != null) {
                                            frames.add(frame);
                                        }
                                    }
                                    metadata = new Id3Metadata(frames);
                                } else {
                                    metadata = null;
                                }
                            } else {
                                extractorInput.advancePeekPosition(tagSizeByte);
                            }
                        }

                        // Counts this tag toward the restore position. Breaking out restarts the
                        // search at attempt 0 just after the tag.
                        initialPosition += tagLength;
                        break;
                    }
                } else if (MpegHeaders.frameSize(peeker.readHeaderInt()) != -1) {
                    extractorInput.resetPeekPosition();
                    extractorInput.advancePeekPosition(initialPosition);
                    return metadata;
                }

                // Not a valid ID3 header; try next position
                if (currentAttempt == 0) {
                    // Grows the scratch buffer to 20 bytes so the one-byte sliding window has
                    // room.
                    peeker.reset(20);
                }
                // Up to maxAttempts single-byte shifts are tried. For example, with maxAttempts 0
                // the first miss ends the scan.
                if (++currentAttempt > maxAttempts) {
                    extractorInput.resetPeekPosition();
                    extractorInput.advancePeekPosition(initialPosition);
                    return metadata;
                }
            }
        }
    }

    /**
     * Opens a new stream on the stored File for each call and keeps no reference to it. Closing
     * the returned channel also closes that stream, so the caller must close it.
     */
    @Override
    public FileChannel getChannel() throws FileNotFoundException {
        FileInputStream stream = new FileInputStream((File) this.delegate);
        return stream.getChannel();
    }

    public void forwardMotionEvent(MotionEvent motionEvent) {
        SignalCollector bannerWebView = (SignalCollector) this.delegate;
        TouchTracker banner = bannerWebView.touchTracker;

        // When the reference is empty, no event is delivered and only metric 54 is recorded.
        TouchHandler bannerInternal = (TouchHandler) banner.handlerRef.get();
        if (bannerInternal == null) {
            banner.metrics.record(54);
        } else {
            bannerInternal.onTouch(motionEvent);
        }
    }

    /**
     * Tag 20 builds a LifecycleTracker from the holder's application field. Every other tag builds
     * an ActivityTracker from the application the source provides.
     */
    @Override
    public Object createProvider() {
        switch (this.tag) {
            case 20: {
                Application app = (Application) ((ApplicationHolder) this.delegate).application;
                return new LifecycleTracker(app);
            }
            default: {
                Application app = (Application) ((ApplicationSource) this.delegate).provide();
                return new ActivityTracker(app);
            }
        }
    }

    /**
     * Maps a numeric status to a source before storing it. Both -20 and 0 map to API, and any
     * status not listed, such as 10, stores UNSET.
     */
    public void putConsentStatus(ConsentType key, int status) {
        ConsentSource value;
        switch (status) {
            case -30:
                value = ConsentSource.TCF;
                break;
            case -20:
                value = ConsentSource.API;
                break;
            case -10:
                value = ConsentSource.MANIFEST;
                break;
            case 0:
                value = ConsentSource.API;
                break;
            case 30:
                value = ConsentSource.INITIALIZATION;
                break;
            default:
                value = ConsentSource.UNSET;
                break;
        }
        ((EnumMap) this.delegate).put(key, value);
    }

    /**
     * The list's iterator works on a snapshot, so listeners added or removed during the loop do
     * not affect this pass and cause no ConcurrentModificationException.
     */
    public void notifyProgress(int done, long total, long speed) {
        CopyOnWriteArrayList listeners = (CopyOnWriteArrayList) this.delegate;
        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {
            ProgressListenerRecord listener = (ProgressListenerRecord) iterator.next();
            // Released listeners are skipped. Each remaining listener receives its update on its
            // own handler, not on the calling thread.
            if (!listener.released) {
                listener.handler.post(new ProgressDispatch(listener, done, total, speed));
            }
        }
    }

    @Override
    public void onInitializationSucceeded() {
        try {
            ((AdapterInitCallback) this.delegate).onSucceeded();
        } catch (RemoteException e) {
            zzo.zzg("", e);
        }
    }

    /**
     * Runs action synchronously on the calling thread first, and only then queues errorHandler. A
     * null activity throws before either runs.
     */
    @Override
    public void postFrontOfQueue(Activity activity, Function0 action, Function0 errorHandler) {
        activity.getClass();
        action.invoke();

        Handler handler = (Handler) ((HandlerHolder) this.delegate).handler;
        Message message = Message.obtain(
                handler,
                new FunctionRunnable(errorHandler, 5)
        );
        // An asynchronous message is not held back by a synchronization barrier. Sending it at the
        // front of the queue makes it run before messages already waiting.
        message.setAsynchronous(true);
        handler.sendMessageAtFrontOfQueue(message);
    }

    /**
     * Waits for the collector's signal, transformed with the context, for a bounded time. It falls
     * back to a cached value or a numeric code string on timeout, to "3" on failure, and to "" on
     * interrupt; the metric span and completion tracker are always closed.
     */
    public String fetchSignal(Context context) {
        SignalCollector bannerWebView = (SignalCollector) this.delegate;
        CompletionTracker timer = bannerWebView.completionTracker;
        boolean useUndocAssets = bannerWebView.cancelOnTimeout;
        MetricsRecorder metrics = bannerWebView.metrics;
        long signalFetchedTime = bannerWebView.lastSignalTime;

        boolean signalComplete = false;
        // The cache window counts as active only when caching is on and the last signal is no
        // older than cacheTtlMs. For example, with a 60000 ms TTL and a signal fetched 30000 ms
        // ago, the shorter-path cachedTimeoutMs is used and a timeout falls back to the cache.
        if (bannerWebView.cacheEnabled
                && System.currentTimeMillis() - signalFetchedTime <= bannerWebView.cacheTtlMs) {
            signalComplete = true;
        }

        MetricSpan metric = metrics.start(3);
        SignalSource signalGenerator = bannerWebView.signalSource;

        SignalFunction transform = new SignalFunction(14, bannerWebView, context);
        // In cancel-on-timeout mode the source future is wrapped with FutureUtils.nonCancelling
        // before the transform. Only in that mode is the transformed future cancelled on timeout.
        SignalFuture future = FutureUtils.transform(
                useUndocAssets ? FutureUtils.nonCancelling(signalGenerator.load()) : signalGenerator.load(),
                transform, DirectExecutor.INSTANCE);

        try {
            metric.begin();
            TimeUnit unit = TimeUnit.MILLISECONDS;
            long timeout = signalComplete ? bannerWebView.cachedTimeoutMs : bannerWebView.timeoutMs;
            return (String) future.get(timeout, unit);
        } catch (TimeoutException e) {
            // cancel(false) does not interrupt a transform that is already running.
            if (useUndocAssets) {
                future.cancel(false);
            }
            if (signalComplete) {
                SignalCache cache = (SignalCache) bannerWebView.cacheSource.provide();
                return cache.lookup(signalFetchedTime);
            } else {
                metrics.record(56);
                return Integer.toString(17);
            }
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause == null) {
                cause = e;
            }
            metric.fail(cause);
            return Integer.toString(3);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            metric.fail(e);
            return "";
        } catch (Throwable t) {
            metric.fail(t);
            throw t;
        } finally {
            metric.end();
            timer.onFinished();
        }
    }

    /**
     * Follows the same timeout and failure rules as fetchSignal but has no cache path. It always
     * waits timeoutMs, and on timeout it records metric 58 and returns the string "17".
     */
    public String fetchClickSignal(Context context, String signalInputs, View view) {
        SignalCollector bannerWebView = (SignalCollector) this.delegate;
        CompletionTracker timer = bannerWebView.completionTracker;
        MetricsRecorder metrics = bannerWebView.metrics;

        MetricSpan metric = metrics.start(5);
        boolean useUndocAssets = bannerWebView.cancelOnTimeout;
        SignalSource signalGenerator = bannerWebView.signalSource;

        ClickSignalFunction transform = new ClickSignalFunction(bannerWebView, context, signalInputs, view, 7);
        SignalFuture future = FutureUtils.transform(
                useUndocAssets ? FutureUtils.nonCancelling(signalGenerator.load()) : signalGenerator.load(),
                transform, DirectExecutor.INSTANCE);

        try {
            metric.begin();
            return (String) future.get(bannerWebView.timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            if (useUndocAssets) {
                future.cancel(false);
            }
            metrics.record(58);
            return Integer.toString(17);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause == null) {
                cause = e;
            }
            metric.fail(cause);
            return Integer.toString(3);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            metric.fail(e);
            return "";
        } catch (Throwable t) {
            metric.fail(t);
            throw t;
        } finally {
            metric.end();
            timer.onFinished();
        }
    }

    @Override
    public void onSessionCreated(Object sessionObj) {
        // Wraps the new session and completes the pending future held by the stored session
        // request; a null session throws before completion.
        EngineSession session = (EngineSession) sessionObj;
        zze.zza("Getting a new session for JS Engine.");

        session.getClass();
        SessionResult engineRef = new SessionResult(session);

        Object engine = ((SessionRequest) this.delegate).sessionFuture;
        ((SessionFuture) engine).complete(engineRef);
    }

    @Override
    public String toString() {
        switch (tag) {
            case 19: {
                // Encodes the map as "1" followed by one code per ConsentType in declaration
                // order. Missing keys count as UNSET, so the string length is always one plus the
                // number of constants.
                StringBuilder sb = new StringBuilder("1");
                for (ConsentType key : ConsentType.values()) {
                    ConsentSource consent = (ConsentSource) ((EnumMap) this.delegate).get(key);
                    if (consent == null) {
                        consent = ConsentSource.UNSET;
                    }
                    sb.append(consent.code);
                }
                return sb.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Tag 24 treats the result as a URL and runs a zzbt built from the web view's context,
     * version, that URL and the response's client info. Client info is null when there is no ad
     * response. Every other tag removes the stored task from PendingRegistry.pending.
     */
    @Override
    public void handleResult(Object result) {
        switch (this.tag) {
            case 24:
                String costListenerUrl = (String) result;
                AdWebView adWebView = (AdWebView) this.delegate;
                zzv adUserInfo = null;
                if (adWebView.getAdResponse() != null) {
                    adUserInfo = adWebView.getAdResponse().clientInfo;
                }
                zzbt task = new zzbt(
                        adWebView.getContext(),
                        adWebView.getVersionInfo().afmaVersion,
                        costListenerUrl,
                        null,
                        adUserInfo
                );
                task.zzb();
                break;
            default:
                PendingRegistry.pending.remove((PendingTask) this.delegate);
                break;
        }
    }

    @Override
    public void onComplete(Task task) {
        TaskCompletionSource completionSource = (TaskCompletionSource) this.delegate;

        // Uses trySet calls, so a source that is already completed ignores the outcome instead of
        // throwing.
        if (task.isSuccessful()) {
            completionSource.trySetResult(task.getResult());
        } else {
            Exception exception = task.getException();
            // A failed task is expected to carry an exception, and a null one is rejected before
            // forwarding.
            Nulls.checkNotNull(exception);
            completionSource.trySetException(exception);
        }
    }

    @Override
    public void onEngineLoaded() {
        LatencyTracker latencyTracker = (LatencyTracker) this.delegate;

        long now = zzt.zzk().currentTimeMillis();
        long start = latencyTracker.startTime;
        ArrayList latencies = (ArrayList) latencyTracker.latencies;
        // Appends this load's elapsed time to the shared list, but the log line reports the list's
        // first entry.
        latencies.add(now - start);

        String elapsedStr = String.valueOf(latencies.get(0));
        zze.zza(new StringBuilder(elapsedStr.length() + 52).append("LoadNewJavascriptEngine(onEngLoaded) latency is ").append(elapsedStr).append(" ms.").toString());

        Handler handler = zzs.zza;
        // Schedules an EngineReload with the same engine, loader, session, latency list and start
        // time on the zzs.zza handler. The delay in ms is read from the Flags.engineSessionDelay
        // setting.
        handler.postDelayed(
                new EngineReload(
                        (JsEngine) latencyTracker.engine,
                        (EngineLoader) latencyTracker.loader,
                        (EngineSession) latencyTracker.session,
                        latencies,
                        start,
                        1
                ),
                ((Integer) zzba.zzc().a(Flags.engineSessionDelay)).intValue()
        );
    }

    /**
     * The error is forwarded as its toString text.
     */
    @Override
    public void onInitializationFailed(AdError error) {
        try {
            ((AdapterInitCallback) this.delegate).onFailed(error.toString());
        } catch (RemoteException e) {
            zzo.zzg("", e);
        }
    }

    @Override
    public void onError(Throwable t) {
        // Tag 24 only logs the throwable. Every other tag removes the stored task from the pending
        // registry, as handleResult does.
        switch (this.tag) {
            case 24:
                zzt.zzh().d("DefaultGmsgHandlers.attributionReportingManager", t);
                return;
            default:
                break;
        }

        PendingRegistry.pending.remove((PendingTask) this.delegate);
    }

    /**
     * Stores the source directly, unlike putConsentStatus, which first maps a numeric status.
     */
    public void putStatus(ConsentType key, ConsentSource status) {
        ((EnumMap) this.delegate).put(key, status);
    }
}
