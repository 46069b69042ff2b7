/*
 * Checks PermissionGranter's two entry points against a Robolectric activity that stands in for
 * Unity's, reading every answer back from the UnityPlayer log. Each test builds a fresh activity
 * in startUnity and points UnityPlayer.currentActivity at it. messages() collects what
 * UnitySendMessage logged, and fragments() drains the main looper before listing fragments,
 * because fragment transactions run later. Dialog answers come from UnityHostExample.answerDialog,
 * which takes the queued permission request and feeds a result back to the activity. The numbers
 * used are 1 for CAMERA, 4 for RECORD_AUDIO and 9 for no permission at all.
 */
package be.fenralin.requestpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest {
    /**
     * The stub logs gameObject + "." + method + "(" + message + ")", so a grant arrives as the
     * SynapsePlugin_listener object, method permissionRequestCallbackInternal and message
     * PERMISSION_GRANTED.
     */
    private static final String GRANTED =
            "SynapsePlugin_listener.permissionRequestCallbackInternal(PERMISSION_GRANTED)";
    private static final String DENIED =
            "SynapsePlugin_listener.permissionRequestCallbackInternal(PERMISSION_DENIED)";

    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void startUnity() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // The tests grant permissions to this activity and list its fragments, so it must be the
        // one the stub exposes.
        UnityPlayer.currentActivity = activity;
    }

    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private List<Fragment> fragments() {
        // A committed fragment transaction only runs when the main looper runs, so without idling
        // a just-added fragment would be missing from the list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().getFragments();
    }

    @Test
    public void checkPermissionReportsHeldUnheldAndUnknown() {
        // Granting on the shadow application makes CAMERA, number 1, count as held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionGranter.checkPermission(1));
        assertEquals(Collections.singletonList(GRANTED), messages());

        ShadowLog.clear();
        // A known permission that is not held returns false but sends no message, unlike the
        // unknown number 9 below, which also reports DENIED. That is why no clear is needed before
        // the next check.
        assertFalse(PermissionGranter.checkPermission(4));
        assertEquals(Collections.emptyList(), messages());

        assertFalse(PermissionGranter.checkPermission(9));
        assertEquals(Collections.singletonList(DENIED), messages());
    }

    @Test
    public void grantPermissionAsksThroughFragmentAndReportsTheAnswer() {
        PermissionGranter.grantPermission(1);
        List<Fragment> added = fragments();
        assertEquals(1, added.size());
        assertTrue(added.get(0) instanceof PermissionRequestFragment);
        // Peeking leaves the request queued, so answerDialog can still take it later.
        IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        assertEquals(Collections.emptyList(), messages());

        // Backgrounded and brought back while the dialog shows: the pending request still answers.
        controller.pause().stop().restart();
        assertEquals(Collections.emptyList(), messages());
        // The fragment survives the restart, so it is still there to receive the answer.
        assertEquals(1, fragments().size());

        UnityHostExample.answerDialog(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(Collections.singletonList(GRANTED), messages());
        // After answering, the fragment has removed itself.
        assertEquals(Collections.emptyList(), fragments());
        // Null here means the single request answered above was the only one started.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void grantPermissionReportsDeniedAnswer() {
        PermissionGranter.grantPermission(4);
        UnityHostExample.answerDialog(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(Collections.singletonList(DENIED), messages());
        assertEquals(Collections.emptyList(), fragments());
    }

    @Test
    public void grantPermissionAnswersWithoutAskingWhenHeldUnknownOrBelowApi23() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO is already granted here, so number 4 is answered at once and no dialog is
        // needed.
        PermissionGranter.grantPermission(4);
        assertEquals(Collections.singletonList(GRANTED), messages());

        ShadowLog.clear();
        PermissionGranter.grantPermission(9);
        assertEquals(Collections.singletonList(DENIED), messages());

        ShadowLog.clear();
        int sdk = Build.VERSION.SDK_INT;
        // Robolectric allows writing the static SDK_INT, and 22 is below API 23, where runtime
        // permission dialogs do not exist. CAMERA is not granted in this test, yet number 1 must
        // still report GRANTED.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            PermissionGranter.grantPermission(1);
        } finally {
            // The finally block restores the level even if the call throws, so the asserts and any
            // later code see the real SDK.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Collections.singletonList(GRANTED), messages());
        assertEquals(Collections.emptyList(), fragments());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void fragmentIgnoresOtherRequestCodesAndDeniesEmptyResults() {
        PermissionGranter.grantPermission(1);
        Fragment fragment = fragments().get(0);

        // Request code 4 is not the code the fragment asked with, which is 1. It must be ignored
        // and the fragment kept.
        fragment.onRequestPermissionsResult(4, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.emptyList(), messages());
        assertSame(fragment, fragments().get(0));

        // A result with the matching code but empty arrays, as when the dialog is cancelled,
        // counts as a denial and still removes the fragment.
        fragment.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(Collections.singletonList(DENIED), messages());
        assertEquals(Collections.emptyList(), fragments());
    }

    @Test
    public void permissionNumbersMapInFixedOrder() throws Exception {
        String[] expected = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE};
        // Numbers 0 to 5 are positions in this array, so reordering the mapping breaks saved
        // numbers on the Unity side.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], PermissionGranter.getPermissionStringFromEnumInt(i));
        }
        try {
            PermissionGranter.getPermissionStringFromEnumInt(6);
            fail("6 is no permission number");
        } catch (Exception expectedError) {
            // 6 is one past the last number, and the error message must name it.
            assertTrue(expectedError.getMessage().contains("6"));
        }
    }
}
