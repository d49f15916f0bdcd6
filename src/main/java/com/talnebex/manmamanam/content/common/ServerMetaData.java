package com.talnebex.manmamanam.content.common;

import java.io.Serializable;

/**
 * Server side metadata, for now the app's version control.
 */
public class ServerMetaData implements Serializable {
    public VersionControl VersionControl;

    public static class VersionControl implements Serializable {
        public long CurrentAndroidVersion;
        public long LeastSupportedAndroidVersion;
        public Update Update;
    }

    public static class Update implements Serializable {
        /**
         * Where the Android build is downloaded from.
         */
        public String Android;
    }
}
