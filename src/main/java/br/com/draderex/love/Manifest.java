package br.com.draderex.love;

/**
 * Wrapper class that exposes Manifest permission names from the package
 * to plugins.
 */
public final class Manifest
{
    public static final class permission
    {
        /**
         * Single place where plugins read this permission name. It must equal the permission the
         * app manifest declares.
         */
        public static final String C2D_MESSAGE = "br.com.draderex.mygirlstown.permission.C2D_MESSAGE";
    }
}
