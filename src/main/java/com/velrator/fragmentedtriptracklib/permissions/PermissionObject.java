/*
 * Bundles one runtime permission request: the permission name, a request code, a rationale given
 * as either a string resource id or literal text, and the listener told whether it was granted or
 * denied. The Context is kept only to resolve the rationale resource.
 */
package com.velrator.fragmentedtriptracklib.permissions;

import android.content.Context;

public class PermissionObject {
    private String mRationalStr;
    private int mRationalRes;
    public PermissionListener mPermissionListener;
    /**
     * Both callbacks receive the permission name and the code it was requested with.
     */
    public interface PermissionListener {
        void onGranted(String permission, int permissionCode);
        void onDenied(String permission, int permissionCode);
    }
    public String mPermission;
    public int mCode;
    private Context mContext;

    /**
     * Resource-id variant: mRationalStr stays null, so getRational resolves the id.
     */
    public PermissionObject(Context c, String permission, int rational, PermissionListener permissionListener, int permissionCode) {
        this.mPermission = permission;
        this.mRationalRes=rational;
        this.mContext=c;
        this.mPermissionListener=permissionListener;
        this.mCode=permissionCode;
    }

    /**
     * Literal-text variant: mRationalRes stays 0, and getRational returns this text whenever it is
     * non-null.
     */
    public PermissionObject(Context c, String permission, String rationalStr, PermissionListener permissionListener, int permissionCode) {
        this.mPermission = permission;
        this.mRationalStr = rationalStr;
        this.mContext=c;
        this.mPermissionListener=permissionListener;
        this.mCode=permissionCode;
    }

    /**
     * Picks the literal rationale when present; otherwise it looks up the resource id through the
     * stored Context.
     */
    public String getRational(){
        return  mRationalStr!=null?mRationalStr:mContext.getString(mRationalRes);
    }
}
