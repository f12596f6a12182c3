package com.fentavo.bingobloon.resources;

/**
 * Handle of R Resources file.
 */

public final class R {
    private R() {
    }

    //drawable resources
    public static final class drawable {
        public static final int notification_icon_default = 2131099794;

        private drawable() {

        }
    }

    //xml resources
    public static final class xml {
        public static final int provider_paths = 2131689473;

        private xml() {

        }
    }
}
