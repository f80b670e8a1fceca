// Stand-in for the door-key SDK's public API (a private SDK that drives door locks; no registry serves
// it). Plain stand-in that lets SeosAPI run here: only the members the app calls.
package com.assaabloy.mobilekeys.api;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The endpoint (this device's registration with the key server) and its keys. Transactions answer
 * their callback later on the main looper, as the SDK does. Setup takes an invitation code and
 * registers the endpoint; the key the invitation was issued for arrives with the next update.
 */
public class MobileKeys {
    private static int nextSeosId = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MobileKey> keys = new ArrayList<>();
    private final List<MobileKey> issuedKeys = new ArrayList<>();
    private String seosId;

    MobileKeys() {
    }

    public void applicationStartup(MobileKeysCallback callback) {
        completed(callback);
    }

    public boolean isEndpointSetupComplete() throws MobileKeysException {
        return seosId != null;
    }

    public EndpointInfo getEndpointInfo() throws MobileKeysException {
        if (seosId == null) {
            throw new MobileKeysException(MobileKeysException.ErrorCode.ENDPOINT_NOT_SETUP);
        }
        return new EndpointInfo(seosId);
    }

    public void endpointSetup(MobileKeysCallback callback, String invitationCode,
                              EndpointSetupConfiguration configuration) {
        if (invitationCode == null || invitationCode.trim().isEmpty()) {
            failed(callback, MobileKeysException.ErrorCode.INVALID_INVITATION_CODE);
            return;
        }
        seosId = String.valueOf(nextSeosId++);
        String keyId = UUID.nameUUIDFromBytes(invitationCode.getBytes(StandardCharsets.UTF_8)).toString();
        issuedKeys.add(new MobileKey(new KeyIdentifier(keyId)));
        completed(callback);
    }

    public void endpointUpdate(MobileKeysCallback callback) {
        keys.addAll(issuedKeys);
        issuedKeys.clear();
        completed(callback);
    }

    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        if (seosId == null) {
            throw new MobileKeysException(MobileKeysException.ErrorCode.ENDPOINT_NOT_SETUP);
        }
        return new ArrayList<>(keys);
    }

    public void unregisterEndpoint(MobileKeysCallback callback) {
        seosId = null;
        keys.clear();
        issuedKeys.clear();
        completed(callback);
    }

    private void completed(MobileKeysCallback callback) {
        handler.post(callback::handleMobileKeysTransactionCompleted);
    }

    private void failed(MobileKeysCallback callback, MobileKeysException.ErrorCode errorCode) {
        handler.post(() -> callback.handleMobileKeysTransactionFailed(new MobileKeysException(errorCode)));
    }
}
