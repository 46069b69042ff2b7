/*
 * Drives the plug-in once as Unity would, taking the permission number and the dialog answer from
 * system properties and printing each step. run checks the permission first and asks only when it
 * is not held. answerDialog then plays the system's part: it takes the request the fragment
 * started and returns one result for it. The tests reuse answerDialog for the same job.
 */
package be.fenralin.requestpermission;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part for one permission number and one answer to the system's dialog.
 * mvn -q test -Dtest=UnityHostExample -Dpermission=4 -Danswer=deny
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // With no properties set, this asks for number 1 and grants it. Any answer other than
        // "deny" counts as a grant.
        int permission = Integer.parseInt(System.getProperty("permission", "1"));
        String answer = System.getProperty("answer", "grant");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        boolean held = PermissionGranter.checkPermission(permission);
        System.out.println("checkPermission(" + permission + ") returned " + held);
        if (!held) {
            PermissionGranter.grantPermission(permission);
            String[] asked = answerDialog(activity, "deny".equals(answer)
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
            // asked is null when grantPermission answered at once without starting a request, for
            // example for an unknown number.
            if (asked != null) {
                System.out.println("system dialog asked for " + asked[0] + ": " + answer);
            }
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }

    /**
     * Answers the system's permission dialog, if one was asked for, the way Android hands the
     * answer back to the activity. Returns the permissions asked for, or null.
     */
    static String[] answerDialog(Activity activity, int result) {
        // Idling first lets the fragment's pending commit run and start its permission request.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return null;
        }
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Robolectric delivers this as the result of the matching started request, which Android
        // routes to the fragment's onRequestPermissionsResult.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        return asked;
    }
}
