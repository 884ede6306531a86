package cn.zennozo.support.runtime.android.libmewchan;

public final class R {
    public static final class drawable {
        public static final int mewvillage_brand_logo=0x7f02000c;
        public static final int mewvillage_launch_background=0x7f02000d;
    }
    public static final class style {
        public static final int mew_village=0x7f050000;
    }
}
