package com.calranor.orion.pushnotifications.dependencies;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int ic_notification = 2131165326;
        public static int ic_notification_large = 2131165327;
        public static int ic_notification_small = 2131165328;
        public static int ic_test = 2131165330;

    }

}
