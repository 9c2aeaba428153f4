/*
 * Holds string constants grouped under Core, mostly preference key names; CommonUtil.isFirstLaunch
 * reads IS_FIRST_LAUNCH through ShareUtil.
 */
package com.snail.mobilesdk.core.util;

final public class Const {

    public static final class Core {
        public static final String NATIVE_KEY = "YOUR_NATIVE_KEY";

        public static final String IS_FIRST_LAUNCH = "is_first_launch";

        public static final String LIFE_CYCLE_ID = "life_cycle_id";

        public static final String UPDATE_INFO_LIFE_ID = "update_info_life_id";

        public static final String INSTALL_TIME1 = "install_time1";
        public static final String INSTALL_TIME2 = "install_time2";
    }
}
