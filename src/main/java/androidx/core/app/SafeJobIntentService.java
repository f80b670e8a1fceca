package androidx.core.app;

/**
 * A {@link JobIntentService} that survives the SecurityException some devices throw when a job's
 * work is dequeued after the job was stopped: that work is dropped instead of crashing the app.
 * It lives in androidx.core.app because dequeueWork is package-private there.
 */
public abstract class SafeJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            return null;
        }
    }
}
