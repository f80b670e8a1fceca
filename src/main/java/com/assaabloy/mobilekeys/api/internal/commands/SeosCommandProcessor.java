/*
 * Turns JSON Seos commands from the server into secure element traffic and JSON acknowledgements,
 * on top of a CommandProcessor whose subclasses supply the transport channel. processCommand
 * parses each command and reports progress. It then either waits out a poll interval, or sends the
 * command's hex APDUs through the SecureElementGateway and returns their responses, recording a
 * statistics event for each command type. An uninstall command sets a pending flag that
 * completeUninstall later clears after notifying the session. execute records session activity for
 * the device through dispatch, and a reflective char decoder builds the message thrown when an
 * uninstall finishes asynchronously.
 */
package com.assaabloy.mobilekeys.api.internal.commands;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.session.ApduBatch;
import com.assaabloy.mobilekeys.api.internal.session.ApduResponses;
import com.assaabloy.mobilekeys.api.internal.session.apdu.SecureElementGateway;
import com.assaabloy.mobilekeys.api.internal.state.SessionHandle;
import com.assaabloy.mobilekeys.api.internal.statistics.IssueEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.RevokeEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsReporter;
import com.assaabloy.mobilekeys.api.internal.statistics.UpdateEvent;
import com.assaabloy.mobilekeys.api.internal.transport.Channel;
import com.assaabloy.mobilekeys.api.internal.transport.TransportContext;
import com.assaabloy.mobilekeys.api.internal.transport.TransportException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.google.gson.Gson;
import com.runtime.support.IndexHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Command processor that forwards the APDUs of received Seos commands to the secure element
 * and acknowledges them with the responses.
 */
public abstract class SeosCommandProcessor extends CommandProcessor {
    /**
     * Supplies session info for every Response, receives activity timestamps from touchSession and
     * is told when a pending uninstall completes.
     */
    private final SessionHandle session;
    private final SecureElementGateway secureElement;
    private String appId;
    private String deviceId;
    private final StatisticsReporter statistics;
    /**
     * Set when an UNINSTALL command reaches the secure element and cleared only by
     * completeUninstall, so completion is forwarded to the session at most once per uninstall.
     */
    private boolean uninstallPending = false;

    /**
     * Stores the collaborators only; no session or secure element call happens until a command is
     * processed or executed.
     */
    protected SeosCommandProcessor(
            String appId,
            String deviceId,
            SessionHandle session,
            TransportContext transportContext,
            SecureElementGateway secureElement,
            MobileKeysCallback callback,
            StatisticsReporter statistics) {
        super(transportContext, callback);
        this.appId = appId;
        this.deviceId = deviceId;
        this.session = session;
        this.secureElement = secureElement;
        this.statistics = statistics;
    }

    protected final String getAppId() {
        return appId;

    }

    protected final String getDeviceId() {
        return deviceId;

    }

    protected final String getSessionInfo() {
        return session.getSessionInfo();
    }

    @Override
    protected final Response processCommand(String json) throws CommandException {
        // A new Gson is built on each call, and the parsed command type drives both progress
        // reporting and the branch below.
        SeosCommand command = new Gson().fromJson(json, SeosCommand.class);
        reportProgress(ProgressType.fromCommandType(command.getSeosCommandType()));
        // The id sent back in each Response is the encoded form combining appId and deviceId, not
        // the raw id from the JSON.
        String commandId = encodeCommandId(command.getCommandId());

        if (command.getSeosCommandType() == SeosCommandType.POLL) {
            // A poll sends nothing to the secure element: the thread blocks for the interval given
            // in the command, then acknowledges OK with an empty response list.
            sleepQuietly(command.getPollIntervalMillis());
            SeosAcknowledgement acknowledgement =
                    new SeosAcknowledgement().withCommandStatus(CommandStatus.OK).withResponseApdus(
                            Collections.<String> emptyList());
            return new Response(new Gson().toJson(acknowledgement), commandId, getSessionInfo());
        } else {
            List<String> snmpApdus = command.getSnmpApdus();
            // The APDUs are parsed and sent as one batch; any exception from parsing or
            // transmitting propagates before an acknowledgement or statistics event is produced.
            ApduResponses seResponses = secureElement.transmit(toApduBatch(snmpApdus));
            SeosAcknowledgement acknowledgement =
                    new SeosAcknowledgement().withCommandStatus(CommandStatus.OK);
            acknowledgement =
                    acknowledgement.withResponseApdus(toHexStrings(seResponses.results));

            if (command.getSeosCommandType() == SeosCommandType.UNINSTALL) {
                // The flag is set before the uninstall call and stays set whatever result comes
                // back.
                uninstallPending = true; // We're uninstalling.
                // The serialized acknowledgement is passed to the uninstall parameters together
                // with the encoded command id.
                SecureElementConnection.UninstallResult uninstallResult = secureElement.uninstall(new AsynchronousUninstallParameters (commandId, new Gson().toJson(acknowledgement)));
                if (uninstallResult == SecureElementConnection.UninstallResult.ASYNCHRONOUS) {
                    Object[] message = new Object[1];
                    // For an asynchronous uninstall no Response is returned here: decodeString
                    // builds a message from a length, offset and key computed at runtime, and it
                    // is thrown as a CommandException, which also skips recordStatistics.
                    decodeString(21 - TextUtils.lastIndexOf("", '0', 0), TextUtils.lastIndexOf("", '0') + 1,
                            (char) (ViewConfiguration.getMaximumFlingVelocity() >> 16), message);
                    throw new CommandException(((String) message[0]).intern());
                }
                else if (uninstallResult != SecureElementConnection.UninstallResult.OK) {
                    // Any other non-OK result still returns the acknowledgement, now marked
                    // FAILED, and the uninstall is still recorded in statistics.
                    acknowledgement.setCommandStatus(CommandStatus.FAILED);
                }
            }

            recordStatistics(command.getSeosCommandType());
            return new Response(new Gson().toJson(acknowledgement), commandId, getSessionInfo());
        }

    }

    /**
     * The encoding depends on the appId and deviceId given at construction.
     */
    private String encodeCommandId(String commandId) {
        return CommandIdEncoder.encode(appId, deviceId, commandId);
    }

    /**
     * InterruptedException is swallowed, so an interrupt only ends the wait early, and the
     * thread's interrupted status stays cleared because Thread.sleep clears it when it throws.
     */
    private static void sleepQuietly(long pauseTimeMillis) {
        try {
            Thread.sleep(pauseTimeMillis);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    @Override
    protected final void completeUninstall() {
        // Guarded by the flag, so a call without a preceding UNINSTALL command, or a repeated
        // call, does nothing.
        if (uninstallPending) {
            session.onUninstallCompleted();
            uninstallPending = false; // We have uninstalled.
        }
    }

    private void recordStatistics(SeosCommandType seosCommandType) {
        // POLL never reaches here, and any type without a case records nothing.
        switch (seosCommandType) {
            case ISSUE:
                statistics.record(new IssueEvent());
                break;
            case REVOKE:
                statistics.record(new RevokeEvent());
                break;
            case UNINSTALL:
                statistics.recordUninstall();
                break;
            case UPDATE:
                statistics.record(new UpdateEvent());
            break;
        }
    }

    @Override
    protected abstract Channel createConnection(TransportContext transportContext) throws TransportException;

    /**
     * Each hex string becomes one ApduCommand in list order; an empty list gives an empty batch.
     */
    private static ApduBatch toApduBatch(List<String> snmpApdus) {
        ApduBatch se312ApduBatch = new ApduBatch();
        for (String snmpApdu : snmpApdus) {
            se312ApduBatch.commands.add(ApduCommand.parseHexString(snmpApdu));
        }
        return se312ApduBatch;
    }

    /**
     * Keeps the order of the results returned by the gateway, so the acknowledgement lists
     * responses in that order.
     */
    private static List<String> toHexStrings(List<ApduResult> apduResults) {
        List<String> hexStrings = new ArrayList<String>();
        for (ApduResult apduResult : apduResults) {
            hexStrings.add(apduResult.toHexString());
        }
        return hexStrings;
    }

    /**
     * Only args is read, and code, mask and hash are ignored; args[0] must be a
     * SeosCommandProcessor, or touchSession throws ClassCastException.
     */
    public static Object dispatch(Object[] args, int code, int mask, int hash) {
        return touchSession(args);
    }

    @Override
    protected final void execute() {
        // Each execution stamps session activity for this device with the current wall-clock time.
        dispatch(new Object[]{this}, -94045521, 94045521, System.identityHashCode(this));
    }

    private static int keyOffset = 0;
    private static byte[] encodedBytes = null;

    static {
        // Runs once at class load, so encodedBytes is set before any decode call.
        initEncoding();
    }

    static void initEncoding() {
        encodedBytes = new byte[]{};
        keyOffset = 73;
    }

    private static char[] encodedChars = {}; // chars to be decoded later
    private static long decodeKey = 9019506124410524044L;   // key for chars decoding

    // Builds a short string from a seed value and the deltas in encodedBytes.
    private static void decodeBytes(short start, short count, short seed, Object[] em) {
        // The output length is 1 - 4*count, so count 0 gives one byte and count -1 gives five. The
        // first delta is read at index 3*start+4, and the first byte is 3*seed+107. Each later
        // byte subtracts the next delta from the previous byte, and the method returns once the
        // last index is written.
        int sourceIndex = start * 3 + 4;
        byte[] decoded = encodedBytes;
        int length = 1 - count * 4;
        int current = seed * 3 + 107;
        byte[] results = new byte[length];
        int destIndex = -1;
        int lastIndex = length - 1;
        if (decoded == null) {
            current = -sourceIndex + current;
            sourceIndex++;
        }
        while (true) {
            destIndex++;
            results[destIndex] = (byte) current;
            if (destIndex == lastIndex) {
                // The String constructor with a hibyte of 0 turns each byte into a char whose high
                // byte is zero.
                em[0] = new String(results, 0);
                return;
            }
            byte delta = decoded[sourceIndex];
            sourceIndex++;
            current = -delta + current;
        }
    }

    // Decodes a string of the given length from encodedChars, using reflectively looked up helpers.
    private static void decodeString(int length, int offset, char key, Object[] em) {
        try {
            IndexHolder ctrWrapper = new IndexHolder();
            // Holds one computed long per output char until the second pass narrows them.
            long[] longArray = new long[length];
            ctrWrapper.index = 0;
            Throwable failure;
            decoding:
            {
                // Nothing in this loop increments ctrWrapper.index; only the third reflective
                // call, which is given the holder twice, can move it, so the loop ends only
                // through that call or a failure.
                while (ctrWrapper.index < length) {
                    int ndx = ctrWrapper.index;
                    char seed = encodedChars[offset + ctrWrapper.index];
                    long varKeyPiece;
                    try {
                        Object[] args = {(int) seed};
                        // Each helper Method is looked up once and cached in
                        // ReflectionCache.methodCache under a fixed int key, so later chars skip
                        // class loading and name decoding.
                        Object method = ReflectionCache.methodCache.get(-1082056856);
                        if (method == null) {
                            Class<?> type = (Class<?>) ReflectionCache.loadClass(TextUtils.lastIndexOf("", '0', 0) + 1909,
                                    (char) View.combineMeasuredStates(0, 0),
                                    20 - (ViewConfiguration.getDoubleTapTimeout() >> 16));
                            Object[] name = new Object[1];
                            decodeBytes((byte) 0, (byte) 0, (byte) 0, name);
                            method = type.getMethod((String) name[0], int.class);
                            ReflectionCache.methodCache.put(-1082056856, method);
                        }
                        // The first helper turns the source char into a long piece.
                        varKeyPiece = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable t) {
                        failure = t;
                        break decoding;
                    }
                    long varKey;
                    try {
                        // The second helper combines that piece with the position, decodeKey and
                        // the caller's key into the value stored for this position.
                        Object[] args = {varKeyPiece, (long) ctrWrapper.index, decodeKey, (int) key};
                        Object method = ReflectionCache.methodCache.get(1116823229);
                        if (method == null) {
                            method = ((Class<?>) ReflectionCache.loadClass((byte) KeyEvent.getModifierMetaStateMask() + 473,
                                    (char) Color.red(0), 53 - KeyEvent.keyCodeFromString("")))
                                    .getMethod("", long.class, long.class, long.class, int.class);
                            ReflectionCache.methodCache.put(1116823229, method);
                        }
                        varKey = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable t) {
                        failure = t;
                        break decoding;
                    }
                    longArray[ndx] = varKey;
                    try {
                        Object[] args = {ctrWrapper, ctrWrapper};
                        Object method = ReflectionCache.methodCache.get(-1046026790);
                        if (method == null) {
                            int classId = (ViewConfiguration.getPressedStateDuration() >> 16) + 2027;
                            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                            Class<?> type = (Class<?>) ReflectionCache.loadClass(classId,
                                    (char) (Long.signum(elapsedCpuTime) + 59587),
                                    20 - (ViewConfiguration.getTouchSlop() >> 8));
                            Object[] name = new Object[1];
                            decodeBytes((byte) 0, (byte) 0, (byte) 1, name);
                            method = type.getMethod((String) name[0], Object.class, Object.class);
                            ReflectionCache.methodCache.put(-1046026790, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable t) {
                        failure = t;
                        break decoding;
                    }
                }

                // The second pass keeps only the low 16 bits of each long as a char, and again
                // steps the index through the same cached helper.
                char[] bitArray = new char[length];
                ctrWrapper.index = 0;

                while (ctrWrapper.index < length) {
                    bitArray[ctrWrapper.index] = (char) longArray[ctrWrapper.index];
                    try {
                        Object[] args = {ctrWrapper, ctrWrapper};
                        Object method = ReflectionCache.methodCache.get(-1046026790);
                        if (method == null) {
                            Class<?> type = (Class<?>) ReflectionCache.loadClass(View.combineMeasuredStates(0, 0) + 2027,
                                    (char) (59588 - (ViewConfiguration.getFadingEdgeLength() >> 16)),
                                    Gravity.getAbsoluteGravity(0, 0) + 20);
                            Object[] name = new Object[1];
                            decodeBytes((byte) 0, (byte) 0, (byte) 1, name);
                            method = type.getMethod((String) name[0], Object.class, Object.class);
                            ReflectionCache.methodCache.put(-1046026790, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable t) {
                        failure = t;
                        break decoding;
                    }
                }

                em[0] = new String(bitArray);
                return;
            }
            // Method.invoke wraps exceptions thrown by a helper in an InvocationTargetException,
            // so the cause is thrown when present, and otherwise the throwable itself.
            Throwable cause = failure.getCause();
            if (cause != null)
                throw cause;
            else
                throw failure;
        } catch (Throwable t) {
            // rethrow lets a checked Throwable leave a method that declares none.
            throw rethrow(t);
        }
    }

    /**
     * Records activity for deviceId at the current time; always returns null.
     */
    private static Object touchSession(Object[] k) {
        SeosCommandProcessor instance = (SeosCommandProcessor)k[0];
        instance.session.recordActivity(instance.deviceId, System.currentTimeMillis());
        return null;
    }

    /**
     * The unchecked cast to T is erased at runtime, so t is thrown unchanged whatever its type.
     * The declared RuntimeException is never returned, which lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
