package zendesk.core;

/**
 * Class defining resource IDs in zendesk-core.
 */
public final class R {
    private R() { }

    public static final class attr {
        private attr() { }

        public static int font = 0x7f040271;
        public static int fontProviderAuthority = 0x7f040273;
        public static int fontProviderCerts = 0x7f040274;
        public static int fontProviderFetchStrategy = 0x7f040276;
        public static int fontProviderFetchTimeout = 0x7f040277;
        public static int fontProviderPackage = 0x7f040278;
        public static int fontProviderQuery = 0x7f040279;
        public static int fontStyle = 0x7f04027b;
        public static int fontVariationSettings = 0x7f04027c;
        public static int fontWeight = 0x7f04027d;
        public static int ttcIndex = 0x7f040613;
        public static int alpha = 0x7f04003c;

    }

    public static final class dimen {
        private dimen() { }

        public static int notification_large_icon_width = 0x7f0704fc;
        public static int notification_subtext_size = 0x7f070503;
        public static int notification_top_pad = 0x7f070504;
        public static int compat_notification_large_icon_max_height = 0x7f0700aa;
        public static int compat_control_corner_material = 0x7f0700a9;
        public static int compat_button_inset_horizontal_material = 0x7f0700a5;
        public static int compat_button_padding_vertical_material = 0x7f0700a8;
        public static int compat_button_padding_horizontal_material = 0x7f0700a7;
        public static int compat_button_inset_vertical_material = 0x7f0700a6;
        public static int notification_big_circle_margin = 0x7f0704f9;
        public static int notification_small_icon_size_as_large = 0x7f070502;
        public static int notification_main_column_padding_top = 0x7f0704fd;
        public static int notification_top_pad_large_text = 0x7f070505;
        public static int notification_small_icon_background_padding = 0x7f070501;
        public static int notification_right_icon_size = 0x7f0704ff;
        public static int notification_media_narrow_margin = 0x7f0704fe;
        public static int notification_large_icon_height = 0x7f0704fb;
        public static int notification_action_icon_size = 0x7f0704f7;
        public static int notification_action_text_size = 0x7f0704f8;
        public static int notification_content_margin_start = 0x7f0704fa;
        public static int notification_right_side_padding_top = 0x7f070500;
        public static int compat_notification_large_icon_max_width = 0x7f0700ab;

    }

    public static final class color {
        private color() { }

        public static int ripple_material_light = 0x7f060412;
        public static int secondary_text_default_material_light = 0x7f060418;
        public static int notification_action_color_filter = 0x7f060402;
        public static int notification_icon_bg_color = 0x7f060403;

    }

    public static final class xml {
        private xml() { }

        public static int zendesk_user_attachments = 0x7f170012;

    }

    public static final class string {
        private string() { }

        public static int status_bar_notification_info_overflow = 0x7f130556;

    }

    public static final class integer {
        private integer() { }

        public static int status_bar_notification_info_maxnum = 0x7f0b006b;

    }

    public static final class id {
        private id() { }

        public static int italic = 0x7f0a028f;
        public static int icon = 0x7f0a0271;
        public static int chronometer = 0x7f0a0127;
        public static int info = 0x7f0a0283;
        public static int notification_main_column_container = 0x7f0a0355;
        public static int notification_main_column = 0x7f0a0354;
        public static int tag_unhandled_key_listeners = 0x7f0a04b4;
        public static int right_icon = 0x7f0a0419;
        public static int right_side = 0x7f0a041b;
        public static int tag_transition_group = 0x7f0a04b2;
        public static int normal = 0x7f0a0351;
        public static int blocking = 0x7f0a00c5;
        public static int async = 0x7f0a009d;
        public static int tag_unhandled_key_event_manager = 0x7f0a04b3;
        public static int forever = 0x7f0a0231;
        public static int action_text = 0x7f0a004e;
        public static int icon_group = 0x7f0a0273;
        public static int notification_background = 0x7f0a0353;
        public static int title = 0x7f0a04e9;
        public static int line1 = 0x7f0a02b5;
        public static int line3 = 0x7f0a02b7;
        public static int time = 0x7f0a04dd;
        public static int action_divider = 0x7f0a0040;
        public static int text = 0x7f0a04c3;
        public static int action_container = 0x7f0a003e;
        public static int text2 = 0x7f0a04c4;
        public static int actions = 0x7f0a0051;
        public static int action_image = 0x7f0a0042;

    }

    public static final class drawable {
        private drawable() { }

        public static int notification_action_background = 0x7f080353;
        public static int notification_template_icon_low_bg = 0x7f08035d;
        public static int notification_bg_low_pressed = 0x7f080357;
        public static int notification_bg_low = 0x7f080355;
        public static int notification_bg_normal_pressed = 0x7f080359;
        public static int notification_template_icon_bg = 0x7f08035c;
        public static int notification_bg_low_normal = 0x7f080356;
        public static int notification_tile_bg = 0x7f08035e;
        public static int notify_panel_notification_icon_bg = 0x7f08035f;
        public static int notification_icon_background = 0x7f08035a;
        public static int notification_bg = 0x7f080354;
        public static int notification_bg_normal = 0x7f080358;

    }

    public static final class layout {
        private layout() { }

        public static int notification_action = 0x7f0d011f;
        public static int notification_action_tombstone = 0x7f0d0120;
        public static int notification_template_custom_big = 0x7f0d0127;
        public static int notification_template_icon_group = 0x7f0d0128;
        public static int notification_template_part_chronometer = 0x7f0d012c;
        public static int notification_template_part_time = 0x7f0d012d;

    }

    public static final class style {
        private style() { }

        public static int TextAppearance_Compat_Notification_Line2 = 0x7f14023c;
        public static int TextAppearance_Compat_Notification_Info = 0x7f14023a;
        public static int TextAppearance_Compat_Notification = 0x7f140239;
        public static int TextAppearance_Compat_Notification_Time = 0x7f14023f;
        public static int TextAppearance_Compat_Notification_Title = 0x7f140241;
        public static int Widget_Compat_NotificationActionText = 0x7f140459;
        public static int Widget_Compat_NotificationActionContainer = 0x7f140458;
    }

    public static final class styleable {
        private styleable() { }

        public static int[] FontFamily = {
                0x7f040273, 0x7f040274, 0x7f040275, 0x7f040276,
                0x7f040277, 0x7f040278, 0x7f040279, 0x7f04027a
        };
        public static int FontFamily_fontProviderSystemFontFamily = 0x7;
        public static int FontFamily_fontProviderPackage = 0x5;
        public static int FontFamily_fontProviderCerts = 0x1;
        public static int FontFamily_fontProviderAuthority = 0x0;
        public static int FontFamily_fontProviderFetchStrategy = 0x3;
        public static int FontFamily_fontProviderFallbackQuery = 0x2;
        public static int FontFamily_fontProviderQuery = 0x6;
        public static int FontFamily_fontProviderFetchTimeout = 0x4;

        public static int[] ColorStateListItem = {
                0x10101a5, 0x101031f, 0x1010647,
                0x7f04003c, 0x7f0402fe
        };
        public static int ColorStateListItem_alpha = 0x3;
        public static int ColorStateListItem_android_color = 0x0;
        public static int ColorStateListItem_android_lStar = 0x2;
        public static int ColorStateListItem_lStar = 0x4;
        public static int ColorStateListItem_android_alpha = 0x1;

        public static int[] FontFamilyFont = {
                0x1010532, 0x1010533, 0x101053f, 0x101056f,
                0x1010570, 0x7f040271, 0x7f04027b, 0x7f04027c,
                0x7f04027d, 0x7f040613
        };
        public static int FontFamilyFont_fontStyle = 0x6;
        public static int FontFamilyFont_font = 0x5;
        public static int FontFamilyFont_ttcIndex = 0x9;
        public static int FontFamilyFont_fontVariationSettings = 0x7;
        public static int FontFamilyFont_android_font = 0x0;
        public static int FontFamilyFont_fontWeight = 0x8;
        public static int FontFamilyFont_android_fontVariationSettings = 0x4;
        public static int FontFamilyFont_android_fontWeight = 0x1;
        public static int FontFamilyFont_android_fontStyle = 0x2;
        public static int FontFamilyFont_android_ttcIndex = 0x3;

        public static int[] GradientColor = {
                0x101019d, 0x101019e, 0x10101a1, 0x10101a2,
                0x10101a3, 0x10101a4, 0x1010201, 0x101020b,
                0x1010510, 0x1010511, 0x1010512, 0x1010513
        };
        public static int GradientColor_android_type = 0x2;
        public static int GradientColor_android_endY = 0xb;
        public static int GradientColor_android_endX = 0xa;
        public static int GradientColor_android_centerY = 0x4;
        public static int GradientColor_android_tileMode = 0x6;
        public static int GradientColor_android_startX = 0x8;
        public static int GradientColor_android_startY = 0x9;
        public static int GradientColor_android_centerX = 0x3;
        public static int GradientColor_android_centerColor = 0x7;
        public static int GradientColor_android_endColor = 0x1;
        public static int GradientColor_android_startColor = 0x0;
        public static int GradientColor_android_gradientRadius = 0x5;

        public static int[] GradientColorItem = {0x10101a5, 0x1010514};
        public static int GradientColorItem_android_color = 0x0;
        public static int GradientColorItem_android_offset = 0x1;
    }
}
