/*
 * Turns small integer codes (0 to 5) into Android permission names and reports each outcome to
 * Unity by sending PERMISSION_GRANTED or PERMISSION_DENIED to a fixed game object and method.
 * grantPermission answers at once when the device is below API 23 or the permission is already
 * held. Otherwise it attaches a PermissionRequestFragment, which asks the system and sends the
 * answer later. checkPermission returns a boolean and also sends GRANTED when the permission is
 * held. An unknown code throws in the mapping, and both callers catch that and report it as
 * denied.
 */
package be.fenralin.requestpermission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionGranter {
    /**
     * These two strings are the only message payloads Unity receives from this code and from
     * PermissionRequestFragment.
     */
    public static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    public static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    /**
     * Both files pass these names to UnitySendMessage, so the Unity scene needs an object and
     * method with exactly these names.
     */
    public static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "SynapsePlugin_listener";
    public static final String UNITY_CALLBACK_METHOD_NAME = "permissionRequestCallbackInternal";


    /**
     * The integer is the only identifier passed in from Unity, and the fragment reuses it as its
     * request code. For example, 1 gives CAMERA, while 6 or -1 is logged and throws.
     */
    public static String getPermissionStringFromEnumInt(int permissionEnum) throws Exception {
        String permission = null;

        switch (permissionEnum) {
            case 0:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case 1:
                permission = Manifest.permission.CAMERA;
                break;
            case 2:
                permission = Manifest.permission.INTERNET;
                break;
            case 3:
                permission = Manifest.permission.ACCESS_NETWORK_STATE;
                break;
            case 4:
                permission = Manifest.permission.RECORD_AUDIO;
                break;
            case 5:
                permission = Manifest.permission.VIBRATE;
                break;
            default:
                Log.e("PermissionGranter", "Error. Unknown permissionEnum "
                        + permissionEnum);
                throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
        }
        return permission;
    }

    /**
     * Has no return value: the answer reaches Unity only as a message, either here or later from
     * the fragment.
     */
    public static void grantPermission(int permissionEnum) {
        Activity act = com.unity3d.player.UnityPlayer.currentActivity;
        Log.i("PermissionGranter", "grantPermission " + permissionEnum);
        // Runtime permissions only exist on API 23+
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            Log.i("PermissionGranter", "Build.VERSION.SDK_INT < 23 ("
                    + android.os.Build.VERSION.SDK_INT + ")");
            // This branch runs before the code is mapped, so below API 23 even an unknown code is
            // reported as granted.
            com.unity3d.player.UnityPlayer.UnitySendMessage(
                    UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            return;
        }
        try {
            String permission = getPermissionStringFromEnumInt(permissionEnum);
            // Check to see if permission is granted
            if (act.checkCallingOrSelfPermission(permission) ==
                    PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionGranter", "already granted");
                com.unity3d.player.UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME,
                        UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            } else {
                // Ask for permission if not granted yet
                Fragment fragment = PermissionRequestFragment.newInstance(permissionEnum);
                android.app.FragmentManager fragMan = act.getFragmentManager();
                android.app.FragmentTransaction fragTransaction = fragMan.beginTransaction();
                // Container id 0 attaches the fragment without placing it in any view. commit only
                // schedules the transaction, so the request starts later in the fragment's
                // onStart.
                fragTransaction.add(0, fragment);
                fragTransaction.commit();
            }
        } catch (Exception error) {
            // This catches an unknown code and any failure in the check or the transaction, and
            // reports it as denied.
            Log.w("PermissionGranter", String.format("Unable to request permission: " +
                    "%s", error.getMessage()));
            com.unity3d.player.UnityPlayer.UnitySendMessage(
                    UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
        }
    }

    /**
     * If the permission is held, this returns true and sends GRANTED. If it is not held, it
     * returns false and sends no message. An unknown code sends DENIED and returns false. There is
     * no API-level check, so the result reflects whatever checkCallingOrSelfPermission reports on
     * that device.
     */
    public static boolean checkPermission(int permissionEnum) {
        Activity act = com.unity3d.player.UnityPlayer.currentActivity;
        boolean hasPermission = false;
        try {
            String permission = getPermissionStringFromEnumInt(permissionEnum);
            if (act.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionGranter", "already granted");
                com.unity3d.player.UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME,
                        UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                hasPermission = true;
            }
        } catch (Exception error) {
            Log.w("PermissionGranter", String.format("Unable to check permission: " +
                    "%s", error.getMessage()));
            com.unity3d.player.UnityPlayer.UnitySendMessage(
                    UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
            hasPermission = false;
        }
        return hasPermission;
    }

}
