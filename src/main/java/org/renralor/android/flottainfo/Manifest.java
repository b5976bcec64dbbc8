package org.renralor.android.flottainfo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name built from the package name plus .permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE = "org.renralor.android.flottainfo.permission.C2D_MESSAGE";
    }
}
