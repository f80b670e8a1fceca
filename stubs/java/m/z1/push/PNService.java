// Stand-in for the private ZineOne SDK's push service (m.z1.push), which no registry serves. The
// SDK shows its own notification for the "message" it gets; here the message is logged under the
// tag "PNService", so the app's service runs on Firebase messaging as it does on a device.
package m.z1.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PNService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("PNService", String.valueOf(remoteMessage.getData().get("message")));
    }
}
