package com.zenletor.api;

/**
 * @FileName MilelixListener
 * @Descript 鉴权监听
 */
public interface MilelixListener {

    /**
     * Callback receiving the outcome of the permission check as a boolean.
     */
    void onPermission(boolean permission);

}
