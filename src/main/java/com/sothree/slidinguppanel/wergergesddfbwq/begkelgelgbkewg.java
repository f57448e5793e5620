/*
 * Holds int identifier constants named after shadow and notification background drawables. Most
 * are compile-time constants inlined at each use; above_shadow and below_shadow are blank finals
 * given their values once in the static initializer, so code reads them from this class at run
 * time.
 */
package com.sothree.slidinguppanel.wergergesddfbwq;

public final class begkelgelgbkewg {
    public static final int above_shadow;
    public static final int below_shadow;
    public static final int notification_action_background = 2131231168;
    public static final int notification_bg = 2131231169;
    public static final int notification_bg_low = 2131231170;
    public static final int notification_bg_low_normal = 2131231171;
    public static final int notification_bg_low_pressed = 2131231172;
    public static final int notification_bg_normal = 2131231173;
    public static final int notification_bg_normal_pressed = 2131231174;
    public static final int notification_icon_background = 2131231175;
    public static final int notification_template_icon_bg = 2131231178;
    public static final int notification_template_icon_low_bg = 2131231179;
    public static final int notification_tile_bg = 2131231180;
    public static final int notify_panel_notification_icon_bg = 2131231181;

    static {
        above_shadow = 2131230812;
        below_shadow = 2131230830;
    }
}
