/*
 * A fragment with no view that stores one permission code in its arguments, requests that
 * permission once when started, and forwards the result to Unity. After the result it removes
 * itself from the Unity activity. Only PermissionGranter.grantPermission creates and attaches it.
 */
package be.fenralin.requestpermission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Fragment.requestPermissions exists only from API 23, and grantPermission adds this fragment only
 * on API 23 or later.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionRequestFragment extends Fragment {

    /**
     * The code is kept in the arguments Bundle under "requested", so it survives when the fragment
     * is re-created.
     */
    public static PermissionRequestFragment newInstance(int permissionEnum) {
        PermissionRequestFragment frag = new PermissionRequestFragment();
        Bundle args = new Bundle();
        args.putInt("requested", permissionEnum);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        int permissionEnum = getArguments().getInt("requested");
        // onStart runs again when the app comes back while the dialog shows; asking once more
        // would drop the pending answer. The arguments keep this mark when the fragment is
        // re-created.
        if (getArguments().getBoolean("asked")) {
            return;
        }
        // The mark is set before the request, so a failed mapping is not retried on a later
        // onStart either.
        getArguments().putBoolean("asked", true);
        // The request code is the enum index, for example 1 for CAMERA, and the result callback
        // checks for the same value.
        final int PERMISSIONS_REQUEST_CODE = permissionEnum;
        try {
            String permission = PermissionGranter.getPermissionStringFromEnumInt(permissionEnum);
            String[] permissions = {permission};
            Log.i("PermissionGranter", "fragment start " + permissions[0]);
            this.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
        } catch (Exception error) {
            Log.w("PermissionGranter", String.format("Unable to request permission: " +
                    "%s", error.getMessage()));
            com.unity3d.player.UnityPlayer.UnitySendMessage(
                    PermissionGranter.UNITY_CALLBACK_GAMEOBJECT_NAME,
                    PermissionGranter.UNITY_CALLBACK_METHOD_NAME,
                    PermissionGranter.PERMISSION_DENIED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i("PermissionGranter", "onRequestPermissionsResult");
        int permissionEnum = getArguments().getInt("requested");
        final int PERMISSIONS_REQUEST_CODE = permissionEnum;
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An empty grantResults, which happens when the request is interrupted, falls to the
            // denied branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionGranter", PermissionGranter.PERMISSION_GRANTED);
                com.unity3d.player.UnityPlayer.UnitySendMessage(
                        PermissionGranter.UNITY_CALLBACK_GAMEOBJECT_NAME,
                        PermissionGranter.UNITY_CALLBACK_METHOD_NAME,
                        PermissionGranter.PERMISSION_GRANTED);
            } else {
                Log.i("PermissionGranter", PermissionGranter.PERMISSION_DENIED);
                com.unity3d.player.UnityPlayer.UnitySendMessage(
                        PermissionGranter.UNITY_CALLBACK_GAMEOBJECT_NAME,
                        PermissionGranter.UNITY_CALLBACK_METHOD_NAME,
                        PermissionGranter.PERMISSION_DENIED);
            }
            // Removal happens only inside the request-code match, so a result with any other code
            // leaves the fragment attached. It uses UnityPlayer.currentActivity rather than the
            // fragment's own activity.
            Activity act = UnityPlayer.currentActivity;
            FragmentManager fragMan = act.getFragmentManager();
            FragmentTransaction fragTransaction = fragMan.beginTransaction();
            fragTransaction.remove(this);
            fragTransaction.commit();
        }
    }
}
