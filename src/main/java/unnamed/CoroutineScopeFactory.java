/*
 * Holds one class whose int kind picks a branch in its switch-based callbacks, alongside static
 * and instance helpers that share no state beyond that field and the session quanta table. The
 * UTF-8 helpers decode bytes from arrays or ByteBuffers into Strings and encode text into a
 * ByteBuffer at absolute indexes. They also validate bytes across chunks, returning 0 when
 * complete, -1 when invalid, or a packed state that the next call resumes from. The remaining
 * members log app activation and deactivation events with session timing, read and write version
 * strings in preferences, frame a length-prefixed codeword run, and complete Google Play services
 * calls or forward ad events to listeners by kind.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewParent;

import com.google.android.gms.ads.internal.client.zza;
import com.google.android.gms.ads.internal.util.zzbc;
import com.google.android.gms.ads.internal.util.zze;
import com.google.android.gms.ads.internal.util.zzs;
import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoroutineScopeFactory implements ComponentCreator, InstanceSupplier, CodewordEncoder, ListFactory, UpdateDispatcher, kotlin.coroutines.f, ConfigValueSource, SignerFactory, SignalsTransformer, zzbc, RemoteCall, HybridSdkVersionStore, EventDispatchListener {
    /**
     * Chooses the branch taken in accept, createComponent, getConfigValue and onEventDispatched;
     * every other method ignores it.
     */
    public final int kind;
    /**
     * Ascending thresholds in milliseconds; logSessionDeactivate reports the index of the first
     * entry at or above the gap between sessions, so its 19 entries yield indexes 0 to 19.
     */
    public static final long[] SESSION_QUANTA_MILLIS = new long[]{300000L, 900000L, 1800000L, 3600000L, 21600000L, 43200000L, 86400000L, 172800000L, 259200000L, 604800000L, 1209600000L, 1814400000L, 2419200000L, 5184000000L, 7776000000L, 10368000000L, 12960000000L, 15552000000L, 31536000000L};
    /**
     * Used by logSessionDeactivate as the receiver for flushSessionState when a negative gap or
     * duration is clamped.
     */
    public static final CoroutineScopeFactory ZERO_INSTANCE = new CoroutineScopeFactory(0);
    public static final CoroutineScopeFactory KIND_1 = new CoroutineScopeFactory(1);
    public static final CoroutineScopeFactory KIND_2 = new CoroutineScopeFactory(2);
    public static final CoroutineScopeFactory KIND_3 = new CoroutineScopeFactory(3);
    public static final CoroutineScopeFactory KIND_4 = new CoroutineScopeFactory(4);
    public static final CoroutineScopeFactory KIND_5 = new CoroutineScopeFactory(5);
    public static final CoroutineScopeFactory KIND_6 = new CoroutineScopeFactory(6);
    public static final CoroutineScopeFactory KIND_7 = new CoroutineScopeFactory(7);
    public static final CoroutineScopeFactory KIND_16 = new CoroutineScopeFactory(16);
    public static final CoroutineScopeFactory KIND_17 = new CoroutineScopeFactory(17);
    public static final CoroutineScopeFactory KIND_19 = new CoroutineScopeFactory(19);
    public static final CoroutineScopeFactory KIND_20 = new CoroutineScopeFactory(20);
    public static final CoroutineScopeFactory KIND_21 = new CoroutineScopeFactory(21);
    public static final CoroutineScopeFactory KIND_22 = new CoroutineScopeFactory(22);
    public static final CoroutineScopeFactory KIND_23 = new CoroutineScopeFactory(23);
    public static final CoroutineScopeFactory KIND_24 = new CoroutineScopeFactory(24);
    public static final CoroutineScopeFactory KIND_25 = new CoroutineScopeFactory(25);
    public static final CoroutineScopeFactory KIND_26 = new CoroutineScopeFactory(26);
    public static final CoroutineScopeFactory KIND_27 = new CoroutineScopeFactory(27);
    public static final CoroutineScopeFactory KIND_28 = new CoroutineScopeFactory(28);
    public static final CoroutineScopeFactory KIND_29 = new CoroutineScopeFactory(29);


    /**
     * Any int is accepted; a value that no switch matches takes that switch's default branch.
     */
    public CoroutineScopeFactory(int i) {
        this.kind = i;
    }

    /**
     * Decodes size bytes from index as UTF-8 using absolute gets, so the buffer's position is left
     * unchanged. A truncated multi-byte sequence throws InvalidProtocolBufferException.
     */
    public static String decodeUtf8Buffer(ByteBuffer byteBuffer, int index, int size) throws InvalidProtocolBufferException {
        // ORing the three values gives a negative result if any of them is negative, so one test
        // checks that index, size and the room left after them are all non-negative: with limit 10
        // and index 4, size 6 gives 0|4|6 and passes, while size 7 gives -1 and fails.
        if ((((byteBuffer.limit() - index) - size) | index | size) >= 0) {
            int limit = index + size;
            // No byte produces more than one char: one-, two- and three-byte sequences each give
            // one char, and a four-byte sequence gives two, so size chars always suffice.
            char[] chars = new char[size];
            int charCount = 0;
            // Leading ASCII run.
            while (index < limit) {
                byte current = byteBuffer.get(index);
                if (current < 0) {
                    break;
                }
                index++;
                chars[charCount] = (char) current;
                charCount++;
            }
            // After the ASCII run, the signed lead byte picks the sequence length: non-negative is
            // ASCII, below -32 starts two bytes, below -16 starts three, and anything else starts
            // four.
            while (index < limit) {
                int next = index + 1;
                byte current = byteBuffer.get(index);
                if (current >= 0) {
                    // Copies any further ASCII bytes in a tight inner loop so a return to plain
                    // text does not go through the lead-byte dispatch for every byte.
                    int out = charCount + 1;
                    chars[charCount] = (char) current;
                    while (next < limit) {
                        byte following = byteBuffer.get(next);
                        if (following < 0) {
                            break;
                        }
                        next++;
                        chars[out] = (char) following;
                        out++;
                    }
                    charCount = out;
                    index = next;
                } else if (current < -32) {
                    // A two-byte lead in the final slot has no continuation byte to read, so the
                    // input is rejected rather than read past limit.
                    if (next >= limit) {
                        throw InvalidProtocolBufferException.invalidUtf8();
                    }
                    index += 2;
                    Utf8Surrogates.decodeTwoBytes(current, byteBuffer.get(next), chars, charCount);
                    charCount++;
                } else if (current < -16) {
                    // Three bytes need next and next + 1 both below limit.
                    if (next >= limit - 1) {
                        throw InvalidProtocolBufferException.invalidUtf8();
                    }
                    int thirdIndex = index + 2;
                    byte second = byteBuffer.get(next);
                    index += 3;
                    Utf8Surrogates.decodeThreeBytes(current, second, byteBuffer.get(thirdIndex), chars, charCount);
                    charCount++;
                } else {
                    // Four bytes need next through next + 2 below limit.
                    if (next >= limit - 2) {
                        throw InvalidProtocolBufferException.invalidUtf8();
                    }
                    byte second = byteBuffer.get(next);
                    int fourthIndex = index + 3;
                    byte third = byteBuffer.get(index + 2);
                    index += 4;
                    Utf8Surrogates.decodeFourBytes(current, second, third, byteBuffer.get(fourthIndex), chars, charCount);
                    // A four-byte sequence fills two char slots, so the count moves by two.
                    charCount += 2;
                }
            }
            return new String(chars, 0, charCount);
        }
        // Out-of-range arguments are reported with the buffer limit, index and size; the null
        // return is reached only if reportBounds returns.
        Logger2.reportBounds("buffer limit=%d, index=%d, limit=%d", new Object[]{Integer.valueOf(byteBuffer.limit()), Integer.valueOf(index), Integer.valueOf(size)});
        return null;
    }

    /**
     * Writes charSequence as UTF-8 starting at the buffer's current position, using absolute puts.
     * The position is moved past the output only after everything is written.
     */
    public static void encodeUtf8(CharSequence charSequence, ByteBuffer byteBuffer) {
        int length = charSequence.length();
        int position = byteBuffer.position();
        int index = 0;
        try {
            // Leading ASCII run is written relative to the starting position.
            char charAt;
            while (index < length && (charAt = charSequence.charAt(index)) < '\u0080') {
                // In the ASCII run, the char index doubles as the byte offset from the starting
                // position, since each char takes exactly one byte.
                byteBuffer.put(position + index, (byte) charAt);
                index++;
            }
            // All-ASCII input finishes here and sets the position to start + length.
            if (index == length) {
                byteBuffer.position(position + index);
                return;
            }
            // From here on, position is the absolute index of the next byte, and it gains extra
            // steps for every multi-byte char.
            position += index;
            for (; index < length; index++, position++) {
                char current = charSequence.charAt(index);
                if (current < '\u0080') {
                    byteBuffer.put(position, (byte) current);
                } else if (current < '\u0800') {
                    byteBuffer.put(position++, (byte) (current >>> 6 | 0xc0));
                    byteBuffer.put(position, (byte) (current & 0x3f | 0x80));
                } else if (current < '\ud800' || '\udfff' < current) {
                    byteBuffer.put(position++, (byte) (current >>> 12 | 0xe0));
                    byteBuffer.put(position++, (byte) (current >>> 6 & 0x3f | 0x80));
                    byteBuffer.put(position, (byte) (current & 0x3f | 0x80));
                } else {
                    char low;
                    // A high surrogate must be followed by a matching low surrogate, otherwise
                    // IndexRangeException is thrown. Note that index is advanced to the low
                    // surrogate while the condition is evaluated.
                    if (index + 1 == length || !Character.isSurrogatePair(current, low = charSequence.charAt(++index))) {
                        throw new IndexRangeException(index, length);
                    }
                    // The pair is combined into one code point, which is written as four bytes
                    // carrying bits 18+, 12-17, 6-11 and 0-5.
                    int codePoint = Character.toCodePoint(current, low);
                    byteBuffer.put(position++, (byte) (codePoint >>> 18 | 0xf0));
                    byteBuffer.put(position++, (byte) (codePoint >>> 12 & 0x3f | 0x80));
                    byteBuffer.put(position++, (byte) (codePoint >>> 6 & 0x3f | 0x80));
                    byteBuffer.put(position, (byte) (codePoint & 0x3f | 0x80));
                }
            }
            byteBuffer.position(position);
        } catch (IndexOutOfBoundsException e) {
            int bufferPosition = byteBuffer.position();
            int failedIndex = Math.max(index, position - byteBuffer.position() + 1) + bufferPosition;
            Logger2.reportWriteFailure(charSequence.charAt(index), failedIndex);
        }
    }

    /**
     * Logs an activate event for the given activity and application, tags the launch source as
     * "Unclassified", and then calls j.c(1) unless n.l() is 2 or the new logger is in the crashing
     * set. Any Throwable is routed to AppEventState.handleThrowable.
     */
    public static final void logAppActivation(Context context, String activityName, String applicationId) {
        Class<CoroutineScopeFactory> cls = CoroutineScopeFactory.class;
        Set set = AppEventState.crashingObjects;
        // Once this class is in the crashing set, the method does nothing.
        if (set.contains(cls)) {
            return;
        }
        try {
            context.getClass();
            Bundle bundle = new Bundle();
            bundle.putString("fb_mobile_launch_source", "Unclassified");
            com.facebook.appevents.o logger = new com.facebook.appevents.o(activityName, applicationId);
            com.facebook.y sdk = com.facebook.y.a;
            // The event is logged only when t0.c() returns true; the later steps run either way.
            if (com.facebook.t0.c()) {
                logger.e("fb_mobile_activate_app", bundle);
            }
            String staticValue = com.facebook.appevents.o.c_3;
            if (com.facebook.appevents.n.l() == 2 || set.contains(logger)) {
                return;
            }
            // This inner try attributes a failure in j.c to the logger object, not to the class,
            // before the outer handler can see it.
            try {
                com.facebook.appevents.j.c(1);
            } catch (Throwable th) {
                AppEventState.handleThrowable(logger, th);
            }
        } catch (Throwable th2) {
            AppEventState.handleThrowable(cls, th2);
        }
    }

    /**
     * Validates UTF-8 between index and limit in a ByteBuffer, resuming from state. It returns 0
     * when the bytes end on a character boundary, -1 on any invalid or overlong sequence, or a
     * non-zero state describing a sequence cut off at limit, which a later call on the following
     * bytes takes as input.
     */
    public static int validateUtf8Partial(int state, int index, int limit, ByteBuffer byteBuffer) {
        // A non-zero state means the previous chunk stopped mid-sequence: the low byte holds the
        // lead byte, and the higher bytes hold what was already seen of the rest. The pending
        // sequence is finished before the main scan starts.
        if (state != 0) {
            // With no new bytes, the state is passed back unchanged.
            if (index >= limit) {
                return state;
            }
            byte first = (byte) state;
            if (first < -32) {
                // Leads below -62 (0x80 to 0xC1) are either continuation bytes or overlong
                // two-byte forms, so they are rejected.
                if (first < -62) {
                    return -1;
                }
                int next = index + 1;
                if (byteBuffer.get(index) > -65) {
                    return -1;
                }
                index = next;
            } else if (first < -16) {
                // When the state holds only the sign-extended lead byte, its high bits are all
                // ones, so this complement is zero. That zero marks the second byte as not yet
                // seen, and it is read from the buffer.
                byte second = (byte) ~(state >> 8);
                int next;
                if (second == 0) {
                    next = index + 1;
                    second = byteBuffer.get(index);
                    if (next >= limit) {
                        return Utf8Validator.stateAfterOne(first, second);
                    }
                } else {
                    next = index;
                }
                // Continuation bytes must be at most -65 (0xBF). After 0xE0 the second byte must
                // be at least 0xA0 to rule out overlong forms, and after 0xED it must be below
                // 0xA0 to rule out surrogate code points.
                if (second > -65 || first == -32 && second < -96 || first == -19 && second >= -96) {
                    return -1;
                }
                index = next + 1;
                if (byteBuffer.get(next) > -65) {
                    return -1;
                }
            } else {
                int second = (byte) ~(state >> 8);
                int next;
                byte third;
                if (second == 0) {
                    next = index + 1;
                    second = byteBuffer.get(index);
                    if (next >= limit) {
                        return Utf8Validator.stateAfterOne(first, second);
                    }
                    third = 0;
                } else {
                    // The third byte is stored un-complemented in bits 16 to 23, where zero means
                    // not yet seen.
                    third = (byte) (state >> 16);
                    next = index;
                }
                if (third == 0) {
                    int afterThird = next + 1;
                    third = byteBuffer.get(next);
                    if (afterThird >= limit) {
                        return Utf8Validator.stateAfterTwo(first, second, third);
                    }
                    next = afterThird;
                }
                if (second > -65) {
                    return -1;
                }
                // Adding 112 and then shifting with the lead in the top bits rejects both overlong
                // and out-of-range four-byte forms in one test. For lead 0xF0, second 0x8F gives
                // -1 >> 30 = -1, which is rejected, while 0x90 gives 0. For lead 0xF4, second 0x90
                // gives 0x40000000 >> 30 = 1, which is rejected. Any lead from 0xF5 up fails for
                // every second byte.
                second += 112;
                if (second + (first << 28) >> 30 != 0 || third > -65) {
                    return -1;
                }
                index = next + 1;
                if (byteBuffer.get(next) > -65) {
                    return -1;
                }
            }
        }
        CoroutineScopeFactory coroutineScopeFactory = Utf8Validator.processor;
        // Stopping at limit - 7 keeps each 8-byte getLong inside the range; masking with 0x80 in
        // every byte is zero only when all eight bytes are ASCII.
        int wordLimit = limit - 7;
        int scan;
        // Skip ASCII eight bytes at a time.
        for (scan = index; scan < wordLimit && (byteBuffer.getLong(scan) & 0x8080808080808080L) == 0L; scan += 8) {}
        int position = scan - index + index;
        while (position < limit) {
            int next = position + 1;
            byte current = byteBuffer.get(position);
            if (current < 0) {
                if (current < -32) {
                    if (next >= limit) {
                        // A two-byte lead in the last slot is returned as the state itself; being
                        // negative, it is never 0 and never reads as valid.
                        return current;
                    }
                    if (current >= -62 && byteBuffer.get(next) <= -65) {
                        position += 2;
                        continue;
                    }
                    return -1;
                }
                if (current < -16) {
                    if (next >= limit - 1) {
                        // With fewer bytes left than the sequence needs, the remaining bytes are
                        // packed into a resumable state.
                        return Utf8Validator.stateInBuffer(current, next, limit - next, byteBuffer);
                    }
                    byte second = byteBuffer.get(next);
                    if (second <= -65 && (current != -32 || second >= -96) && (current != -19 || second < -96)
                            && byteBuffer.get(position + 2) <= -65) {
                        position += 3;
                        continue;
                    }
                    return -1;
                }
                if (next >= limit - 2) {
                    return Utf8Validator.stateInBuffer(current, next, limit - next, byteBuffer);
                }
                int thirdIndex = position + 2;
                int second = byteBuffer.get(next);
                if (second > -65) {
                    return -1;
                }
                second += 112;
                if (second + (current << 28) >> 30 != 0) {
                    return -1;
                }
                int fourthIndex = position + 3;
                if (byteBuffer.get(thirdIndex) > -65) {
                    return -1;
                }
                position += 4;
                if (byteBuffer.get(fourthIndex) > -65) {
                    return -1;
                }
            } else {
                position = next;
            }
        }
        return 0;
    }

    /**
     * Decodes UTF-8 from a byte array in the same way as decodeUtf8Buffer, using the same range
     * test, the same lead-byte dispatch and the same char sizing. It also throws on a truncated
     * sequence and reports an out-of-range request instead of decoding it.
     */
    public String decodeUtf8Bytes(int index, int size, byte[] bytes) throws InvalidProtocolBufferException {
        if ((((bytes.length - index) - size) | index | size) >= 0) {
            int limit = index + size;
            char[] chars = new char[size];
            int charCount = 0;
            // Leading ASCII run.
            while (index < limit) {
                byte current = bytes[index];
                if (current < 0) {
                    break;
                }
                index++;
                chars[charCount] = (char) current;
                charCount++;
            }
            while (index < limit) {
                int next = index + 1;
                byte current = bytes[index];
                if (current >= 0) {
                    int out = charCount + 1;
                    chars[charCount] = (char) current;
                    while (next < limit) {
                        byte following = bytes[next];
                        if (following < 0) {
                            break;
                        }
                        next++;
                        chars[out] = (char) following;
                        out++;
                    }
                    charCount = out;
                    index = next;
                } else if (current < -32) {
                    if (next >= limit) {
                        throw InvalidProtocolBufferException.invalidUtf8();
                    }
                    index += 2;
                    Utf8Surrogates.decodeTwoBytes(current, bytes[next], chars, charCount);
                    charCount++;
                } else if (current < -16) {
                    if (next >= limit - 1) {
                        throw InvalidProtocolBufferException.invalidUtf8();
                    }
                    int thirdIndex = index + 2;
                    byte second = bytes[next];
                    index += 3;
                    Utf8Surrogates.decodeThreeBytes(current, second, bytes[thirdIndex], chars, charCount);
                    charCount++;
                } else {
                    if (next >= limit - 2) {
                        throw InvalidProtocolBufferException.invalidUtf8();
                    }
                    byte second = bytes[next];
                    int fourthIndex = index + 3;
                    byte third = bytes[index + 2];
                    index += 4;
                    Utf8Surrogates.decodeFourBytes(current, second, third, bytes[fourthIndex], chars, charCount);
                    charCount += 2;
                }
            }
            return new String(chars, 0, charCount);
        }
        Logger2.reportBounds("buffer length=%d, index=%d, size=%d", new Object[]{Integer.valueOf(bytes.length), Integer.valueOf(index), Integer.valueOf(size)});
        return null;
    }

    /**
     * Runs as a Play services RemoteCall: it casts the client to the games client and completes
     * the TaskCompletionSource. A RemoteException from the transaction in the default branch
     * propagates to the caller, and the source is then left unset.
     */
    @Override
    public void accept(Object client, Object completionSource) throws RemoteException {
        TaskCompletionSource source = (TaskCompletionSource) completionSource;
        BaseGmsClient gamesClient = (GamesClientImpl) client;
        switch (this.kind) {
            case 21:
                gamesClient.getClass();
                try {
                    ServiceProxy service = (ServiceProxy) ((GamesService) gamesClient.getService());
                    // Kind 21 sends a one-way transaction and waits for no reply.
                    service.transactOneway(27016, service.obtainData());
                } catch (SecurityException e) {
                    GamesLog.logger.e(GamesLog.tag("GamesGmsClientImpl"), "Is player signed out?", e);
                }
                source.setResult(null);
                return;
            default:
                ServiceProxy service = (ServiceProxy) ((GamesService) gamesClient.getService());
                // The reply parcel is read for an Intent and recycled only after it has been read;
                // the Intent becomes the task result.
                Parcel reply = service.transactAndRead(9010, service.obtainData());
                Intent intent = (Intent) ParcelUtil.readParcelable(reply, Intent.CREATOR);
                reply.recycle();
                source.setResult(intent);
                return;
        }
    }

    /**
     * Checks sessionInfo for null and returns null; getClass on a null reference throws
     * NullPointerException.
     */
    @Override
    public String readNullValue(SessionInfo sessionInfo) {
        sessionInfo.getClass();
        return null;
    }

    /**
     * Only the null check runs; the value is not stored anywhere.
     */
    @Override
    public void writeNullValue(String value, SessionInfo sessionInfo) {
        sessionInfo.getClass();
    }

    /**
     * Kind 1 resolves the Executor registered under the BackgroundMarker qualifier and returns it
     * wrapped. Every other kind delegates to AnalyticsConnectorRegistrar.zza with the same lookup.
     */
    @Override
    public Object createComponent(ComponentLookup lookup) {
        switch (this.kind) {
            case 1:
                Executor executor = (Executor) lookup.resolve(new QualifiedKey(BackgroundMarker.class, Executor.class));
                executor.getClass();
                return ExecutorWrappers.wrap(executor);
            default:
                return AnalyticsConnectorRegistrar.zza(lookup);
        }
    }

    /**
     * Reads the SDK version string from the SdkPreferences behind sessionInfo, passing null as the
     * fallback; sessionInfo must be an SdkPreferences or the cast throws ClassCastException.
     */
    @Override
    public String getSdkVersion(SessionInfo sessionInfo) {
        sessionInfo.getClass();
        return ((SdkPreferences) sessionInfo).prefs.getString("io.embrace.reactnative.sdk.version", null);
    }

    /**
     * Posts a new UpdateTask wrapping the handler under the default key on the scope's channel.
     * The method returns without waiting for the task, and a null scope throws before anything is
     * posted.
     */
    @Override
    public void dispatchUpdate(UpdateScope scope, ContinuationBase continuation) {
        UpdateHandler handler = (UpdateHandler) continuation;
        scope.getClass();
        scope.channel.post(UpdateKeys.DEFAULT_KEY, new UpdateTask(handler, null, 1));
    }

    /**
     * Each call creates a new single-thread executor, so callers that ask twice get two separate
     * threads.
     */
    @Override
    public Object get() {
        return new ExecutorWrapper(Executors.newSingleThreadExecutor(), 0);
    }

    /**
     * Reads the stored React Native version under the same preference and cast rules as
     * getSdkVersion.
     */
    @Override
    public String getReactNativeVersion(SessionInfo sessionInfo) {
        sessionInfo.getClass();
        return ((SdkPreferences) sessionInfo).prefs.getString("io.embrace.reactnative.version", null);
    }

    /**
     * Writes the React Native version through SdkPreferences.writeString into the same preferences
     * that getReactNativeVersion reads.
     */
    @Override
    public void setReactNativeVersion(String version, SessionInfo sessionInfo) {
        sessionInfo.getClass();
        SdkPreferences.writeString(((SdkPreferences) sessionInfo).prefs, "io.embrace.reactnative.version", version);
    }

    /**
     * True only when the whole range validates to state 0; a sequence cut off at limit returns a
     * non-zero state and therefore counts as invalid.
     */
    public boolean isValidUtf8(int index, int limit, byte[] bytes) {
        return validateUtf8Bytes(0, index, limit, bytes) == 0;
    }

    /**
     * Stores the JavaScript patch string under its own key, which getJavascriptPatch reads back.
     */
    @Override
    public void setJavascriptPatch(String patch, SessionInfo sessionInfo) {
        sessionInfo.getClass();
        SdkPreferences.writeString(((SdkPreferences) sessionInfo).prefs, "io.embrace.javascript.patch", patch);
    }

    /**
     * Returns a new mutable list on every call, so lists are never shared.
     */
    @Override
    public Object newList() {
        return new ArrayList();
    }

    /**
     * Reads the JavaScript patch string, or the null fallback when it is absent.
     */
    @Override
    public String getJavascriptPatch(SessionInfo sessionInfo) {
        sessionInfo.getClass();
        return ((SdkPreferences) sessionInfo).prefs.getString("io.embrace.javascript.patch", null);
    }

    /**
     * Stores the SDK version that getSdkVersion reads.
     */
    @Override
    public void setSdkVersion(String version, SessionInfo sessionInfo) {
        sessionInfo.getClass();
        SdkPreferences.writeString(((SdkPreferences) sessionInfo).prefs, "io.embrace.reactnative.sdk.version", version);
    }

    /**
     * Collects characters from messageBuffer until the lookahead picks a mode other than 5 or the
     * input runs out. It then puts a length prefix in front and writes every collected codeword
     * after scrambling each one by its position.
     */
    @Override
    public void writeFramedMessage(MessageBuffer messageBuffer) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Reserves slot 0 for the length prefix, which is filled in once the run length is known.
        sb.append((char) 0);
        StringBuilder codewords;
        while (true) {
            boolean hasMore = messageBuffer.hasMoreCharacters();
            codewords = messageBuffer.codewords;
            if (!hasMore) {
                break;
            }
            sb.append(messageBuffer.currentChar());
            int position = ++messageBuffer.position;
            // After each character, the lookahead starts from the new position; a result other
            // than 5 resets newEncoding to 0 and ends the run, leaving that character for the next
            // encoder.
            if (EncodingLookahead.chooseMode(messageBuffer.message, position, 5) != 5) {
                messageBuffer.newEncoding = 0;
                break;
            }
        }
        // The run length excludes the reserved prefix slot, and needed adds one codeword for that
        // prefix to the ones already written.
        int length = sb.length() - 1;
        int needed = codewords.length() + length + 1;
        // Symbol info is refreshed for the needed size before its data capacity is compared.
        messageBuffer.updateSymbolInfo(needed);
        boolean hasSpareCapacity = messageBuffer.symbolInfo.dataCapacity - needed > 0;
        // The length prefix takes one codeword, or two above 249.
        if (messageBuffer.hasMoreCharacters() || hasSpareCapacity) {
            // The real length is written only if more input follows or the symbol has room to
            // spare; otherwise slot 0 stays 0.
            if (length <= 249) {
                sb.setCharAt(0, (char) length);
            } else if (length > 1555) {
                // Beyond 1555 the length cannot be expressed in two codewords, so the method calls
                // c.h with the message and returns without writing any codeword.
                io.bidmachine.media3.extractor.flac.c.h("Message length not in valid ranges: ".concat(String.valueOf(length)));
                return;
            } else {
                // A length of 300 gives 300 / 250 + 249 = 250 in slot 0 and 300 % 250 = 50
                // inserted after it. The largest length allowed, 1555, gives 255 and 55.
                sb.setCharAt(0, (char) ((length / 250) + 249));
                sb.insert(1, (char) (length % 250));
            }
        }
        int total = sb.length();
        // Each codeword is scrambled by its position before it is written.
        while (i < total) {
            char charAt = sb.charAt(i);
            // The offset comes from the current codeword count plus one. With 4 codewords, (5 *
            // 149) % 255 + 1 = 236, so a char of 10 becomes 246, and a sum above 255 wraps by
            // subtracting 256.
            int randomized = (((codewords.length() + 1) * 149) % 255) + 1 + charAt;
            if (randomized > 255) {
                randomized -= 256;
            }
            messageBuffer.writeCodeword((char) randomized);
            i++;
        }
    }

    /**
     * Returns at once if this instance is in the crashing set, and routes any Throwable to
     * AppEventState.handleThrowable with this instance.
     */
    public void flushSessionState() {
        if (AppEventState.crashingObjects.contains(this)) {
            return;
        }
        try {
            com.facebook.appevents.n nVar = com.facebook.internal.j0.c;
            synchronized (com.facebook.y.b) {}
        } catch (Throwable th) {
            AppEventState.handleThrowable(this, th);
        }
    }

    /**
     * Buffers backed by an array are validated directly on that array, with arrayOffset added to
     * both bounds so the indexes stay buffer-relative. All other buffers use the absolute-get path
     * in validateUtf8Partial.
     */
    public int validateUtf8Buffer(int state, int index, int limit, ByteBuffer byteBuffer) {
        if (byteBuffer.hasArray()) {
            int arrayOffset = byteBuffer.arrayOffset();
            return validateUtf8Bytes(state, index + arrayOffset, arrayOffset + limit, byteBuffer.array());
        } else if (byteBuffer.isDirect()) {
            return validateUtf8Partial(state, index, limit, byteBuffer);
        }
        return validateUtf8Partial(state, index, limit, byteBuffer);
    }

    /**
     * The array counterpart of validateUtf8Partial, with the same state encoding, return values
     * and continuation rules. The pending sequence from state is finished first, and then the rest
     * of the range is scanned.
     */
    public int validateUtf8Bytes(int state, int index, int limit, byte[] bytes) {
        if (state != 0) {
            if (index >= limit) {
                return state;
            }
            byte first = (byte) state;
            int next;
            if (first < -32) {
                if (first < -62) {
                    return -1;
                }
                next = index + 1;
                if (bytes[index] > -65) {
                    return -1;
                }
            } else if (first < -16) {
                byte second = (byte) ~(state >> 8);
                if (second == 0) {
                    int afterSecond = index + 1;
                    second = bytes[index];
                    if (afterSecond >= limit) {
                        return Utf8Validator.stateAfterOne(first, second);
                    }
                    index = afterSecond;
                }
                if (second > -65 || first == -32 && second < -96 || first == -19 && second >= -96) {
                    return -1;
                }
                next = index + 1;
                if (bytes[index] > -65) {
                    return -1;
                }
            } else {
                int second = (byte) ~(state >> 8);
                byte third;
                if (second == 0) {
                    int afterSecond = index + 1;
                    second = bytes[index];
                    if (afterSecond >= limit) {
                        return Utf8Validator.stateAfterOne(first, second);
                    }
                    index = afterSecond;
                    third = 0;
                } else {
                    third = (byte) (state >> 16);
                }
                if (third == 0) {
                    int afterThird = index + 1;
                    third = bytes[index];
                    if (afterThird >= limit) {
                        return Utf8Validator.stateAfterTwo(first, second, third);
                    }
                    index = afterThird;
                }
                if (second > -65) {
                    return -1;
                }
                second += 112;
                if (second + (first << 28) >> 30 != 0 || third > -65) {
                    return -1;
                }
                next = index + 1;
                if (bytes[index] > -65) {
                    return -1;
                }
            }
            index = next;
        }
        // The ASCII prefix is skipped one byte at a time here, without the eight-byte word check.
        while (index < limit && bytes[index] >= 0) {
            index++;
        }
        if (index < limit) {
            while (index < limit) {
                int next = index + 1;
                byte current = bytes[index];
                if (current < 0) {
                    if (current < -32) {
                        if (next >= limit) {
                            return current;
                        }
                        // Leads below -62 skip this block and reach the shared return -1, as does
                        // a second byte that is not a continuation.
                        if (current >= -62) {
                            index += 2;
                            if (bytes[next] <= -65) {
                                continue;
                            }
                        }
                    } else if (current < -16) {
                        if (next >= limit - 1) {
                            // A three-byte sequence missing its tail is packed by stateInArray
                            // from the bytes that remain before limit.
                            return Utf8Validator.stateInArray(next, limit, bytes);
                        }
                        int thirdIndex = index + 2;
                        byte second = bytes[next];
                        if (second <= -65 && (current != -32 || second >= -96) && (current != -19 || second < -96)) {
                            index += 3;
                            if (bytes[thirdIndex] <= -65) {
                                continue;
                            }
                        }
                    } else {
                        if (next >= limit - 2) {
                            return Utf8Validator.stateInArray(next, limit, bytes);
                        }
                        int thirdIndex = index + 2;
                        int second = bytes[next];
                        // Uses the same add-112-and-shift test as validateUtf8Partial to reject
                        // overlong four-byte forms and those above U+10FFFF.
                        if (second <= -65) {
                            second += 112;
                            if (second + (current << 28) >> 30 == 0) {
                                int fourthIndex = index + 3;
                                if (bytes[thirdIndex] <= -65) {
                                    index += 4;
                                    if (bytes[fourthIndex] <= -65) {
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                    // Every branch that fails a check falls through to this single rejection.
                    return -1;
                }
                index = next;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Logs a deactivate event with the session duration in seconds, the interruption count, a
     * bucketed gap between sessions, the launch source and the last event time. Nothing is logged
     * when session is null or this class is in the crashing set.
     */
    public static final void logSessionDeactivate(String activityName, SessionRecord session, String applicationId) {
        Class<CoroutineScopeFactory> cls = CoroutineScopeFactory.class;
        Set set = AppEventState.crashingObjects;
        if (set.contains(cls) || session == null) {
            return;
        }
        long betweenSessions;
        try {
            Long stored = (Long) session.timeBetweenSessions;
            // A missing gap counts as 0.
            betweenSessions = stored == null ? 0L : stored;
        } catch (Throwable th) {
            AppEventState.handleThrowable(cls, th);
            return;
        }
        CoroutineScopeFactory coroutineScopeFactory = ZERO_INSTANCE;
        try {
            // Negative gaps and durations call flushSessionState and are clamped to 0, so both
            // logged values are never negative.
            if (betweenSessions < 0L) {
                coroutineScopeFactory.flushSessionState();
                betweenSessions = 0L;
            }
            Long startTime = (Long) session.sessionStartTime;
            Long lastEventTime;
            long duration;
            // The duration is the last event time minus the start time, and it is 0 when either
            // time is missing.
            if (startTime != null && (lastEventTime = (Long) session.sessionLastEventTime) != null) {
                duration = lastEventTime.longValue() - startTime;
            } else {
                duration = 0L;
            }
            if (duration < 0L) {
                coroutineScopeFactory.flushSessionState();
                duration = 0L;
            }

            Bundle bundle = new Bundle();
            bundle.putInt("fb_mobile_app_interruptions", session.interruptionCount);
            Locale locale = Locale.ROOT;
            boolean excluded = set.contains(cls);
            int quanta = 0;
            if (!excluded) {
                int index = 0;
                try {
                    while (true) {
                        long[] quantaMillis = SESSION_QUANTA_MILLIS;
                        // A gap of 1,000,000 ms passes 300000 and 900000 and stops at index 2,
                        // where 1800000 is not below it, giving "session_quanta_2"; a gap beyond
                        // every entry gives 19.
                        if (index >= 19 || quantaMillis[index] >= betweenSessions) {
                            break;
                        }
                        index++;
                    }
                    quanta = index;
                } catch (Throwable th) {
                    AppEventState.handleThrowable(cls, th);
                }
            }
            // Locale.ROOT keeps the digits in the bucket label unaffected by the device locale.
            String format = String.format(locale, "session_quanta_%d", Arrays.copyOf(new Object[]{Integer.valueOf(quanta)}, 1));
            bundle.putString("fb_mobile_time_between_sessions", format);
            LaunchSource launchSource = (LaunchSource) session.launchSource;
            bundle.putString("fb_mobile_launch_source", launchSource != null ? launchSource.toString() : "Unclassified");
            Long logTime = (Long) session.sessionLastEventTime;
            // The last event time is logged in whole seconds, truncated, and as 0 when it is
            // missing.
            bundle.putLong("_logTime", (logTime != null ? logTime.longValue() : 0L) / 1000L);
            com.facebook.appevents.o logger = new com.facebook.appevents.o(activityName, applicationId);
            // A start of 10000 ms and a last event of 25500 ms give 15.5 seconds.
            double seconds = duration / 1000.0d;
            com.facebook.y sdk = com.facebook.y.a;
            // As in logAppActivation, the event is logged only when t0.c() returns true.
            if (com.facebook.t0.c()) {
                logger.d("fb_mobile_deactivate_app", seconds, bundle);
            }

        } catch (Throwable th) {
            AppEventState.handleThrowable(cls, th);
        }
    }

    /**
     * Passes a header line and the signals JSON, indented by two spaces, to zze.zza, then returns
     * the same object unchanged so it can sit inside a transform chain; toString can throw
     * JSONException.
     */
    @Override
    public Object logSignals(Object signals) throws JSONException {
        JSONObject jSONObject = (JSONObject) signals;
        zze.zza("Ad request signals:");
        zze.zza(jSONObject.toString(2));
        return jSONObject;
    }

    /**
     * Returns a flag value picked by kind: 17 reads a Boolean, 19 a String, and 20 and all other
     * kinds read Long limits. Each branch calls get on its holder before reading the flag.
     */
    @Override
    public Object getConfigValue() {
        switch (this.kind) {
            case 17: {
                List flags = FlagRegistry.flags;
                BooleanFlagHolder.INSTANCE.get();
                Boolean enabled = (Boolean) BooleanFlags.INSTANCE.read();
                // A null flag value throws NullPointerException here instead of being returned.
                enabled.getClass();
                return enabled;
            }
            case 19: {
                List flags = FlagRegistry.flags;
                ConfigFlagHolder.INSTANCE.get();
                return (String) ConfigFlags.TEXT_FLAG.read();
            }
            case 20: {
                List flags = FlagRegistry.flags;
                ConfigFlagHolder.INSTANCE.get();
                // Narrowing to int keeps only the low 32 bits, so a stored value outside the int
                // range wraps.
                return (int) ((Long) ConfigFlags.SECONDARY_LIMIT_FLAG.read()).longValue();
            }
            default: {
                List flags = FlagRegistry.flags;
                ConfigFlagHolder.INSTANCE.get();
                return (int) ((Long) ConfigFlags.PRIMARY_LIMIT_FLAG.read()).longValue();
            }
        }
    }

    /**
     * Each call returns a new RequestSigner.
     */
    @Override
    public Object createRequestSigner() {
        return new RequestSigner();
    }

    /**
     * Casts listener to the type expected by kind and invokes it; a listener of the wrong type
     * throws ClassCastException.
     */
    @Override
    public void onEventDispatched(Object listener) {
        switch (this.kind) {
            case 22:
                ((zza) listener).onAdClicked();
                return;
            case 23:
                ((AdEventCallback) listener).onEvent();
                return;
            // Holds the holder's lock for the whole check, so the tracker is not read while
            // another thread holding the same lock changes it.
            case 24:
                ViewabilityHolder holder = (ViewabilityHolder) listener;
                synchronized (holder) {
                    ViewabilityTracker tracker = holder.tracker;
                    ViewParent parent = tracker.adView.getParent();
                    boolean viewable = false;
                    // Viewability can only be checked when the ad view's parent is a View; any
                    // other parent counts as not viewable.
                    if (parent instanceof View) {
                        View view = (View) parent;
                        zzt.zzc();
                        viewable = zzs.zzab(view, view.getContext());
                    }
                    if (viewable) {
                        tracker.reportViewable();
                        return;
                    }
                    EventCounter counter = tracker.counter;
                    ViewabilityCallback callback = tracker.callback;
                    int count;
                    // The count is read under the counter's own lock, and the callback runs after
                    // that lock is released but while the holder lock is still held.
                    synchronized (counter) {
                        count = counter.count;
                    }
                    callback.onCountReported(count);
                    return;
                }
            case 25:
                ((AdStateCallback) listener).onStateChanged();
                return;
            default:
                ((AdActionCallback) listener).perform();
                return;
        }
    }


}
