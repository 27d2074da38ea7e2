package com.norvario.neonsiege;

public final class R {
    public static final class drawable { public static final int loading_logo = 0x7f010000; }
    public static final class mipmap { public static final int ic_launcher = 0x7f020000; public static final int ic_launcher_round = 0x7f020001; }
    public static final class raw { public static final int explosion = 0x7f030000; public static final int hit = 0x7f030001; public static final int hurt = 0x7f030002; public static final int pickup = 0x7f030003; public static final int shot = 0x7f030004; }
    public static final class style { public static final int GameTheme = 0x7f040000; }
}
