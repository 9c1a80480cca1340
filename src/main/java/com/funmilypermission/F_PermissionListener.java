package com.funmilypermission;

import com.zenletor.api.MilelixListener;

/**
 * Answer of MilelixSignInpermission: onPermission(true) when every asked permission is granted.
 */
public interface F_PermissionListener extends MilelixListener {

}
