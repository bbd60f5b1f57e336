package edu.umich.imlc.mydesk.test.common;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020024;
    }
    public static final class string {
        public static final int app_name=0x7f070001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f08000b;
        public static final int AppTheme=0x7f08000c;
    }
}
