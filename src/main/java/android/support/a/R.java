package android.support.a;

/**
 * Every field here is a static final int or int[]. The int fields are compile-time constants, so
 * Java copies their values into each class that uses them, and a changed value takes effect there
 * only after that class is recompiled.
 */
public final class R {
    public static final class color {
        public static final int notification_action_color_filter  = 2131099861;

        public static final int notification_icon_bg_color  = 2131099862;
        public static final int ripple_material_light  = 2131099889;
        public static final int secondary_text_default_material_light  = 2131099893;
    }
    public static final class dimen {

        public static final int compat_button_inset_horizontal_material  = 2131165873;
        public static final int compat_button_inset_vertical_material  = 2131165874;
        public static final int compat_button_padding_horizontal_material  = 2131165875;
        public static final int compat_button_padding_vertical_material  = 2131165876;
        public static final int compat_control_corner_material  = 2131165877;

        public static final int notification_action_icon_size  = 2131165981;
        public static final int notification_action_text_size  = 2131165982;

        public static final int notification_big_circle_margin  = 2131165983;
        public static final int notification_content_margin_start  = 2131165984;
        public static final int notification_large_icon_height  = 2131165985;
        public static final int notification_large_icon_width  = 2131165986;
        public static final int notification_main_column_padding_top  = 2131165987;
        public static final int notification_media_narrow_margin  = 2131165988;
        public static final int notification_right_icon_size  = 2131165989;
        public static final int notification_right_side_padding_top  = 2131165990;
        public static final int notification_small_icon_background_padding  = 2131165991;
        public static final int notification_small_icon_size_as_large  = 2131165992;
        public static final int notification_subtext_size  = 2131165993;
        public static final int notification_top_pad  = 2131165994;
        public static final int notification_top_pad_large_text  = 2131165995;
    }

    public static final class drawable {
        public static final int notification_action_background  = 2131231347;
        public static final int notification_bg  = 2131231348;
        public static final int notification_bg_low  = 2131231349;
        public static final int notification_bg_low_normal  = 2131231350;
        public static final int notification_bg_low_pressed  = 2131231351;
        public static final int notification_bg_normal  = 2131231352;
        public static final int notification_bg_normal_pressed  = 2131231353;

        public static final int notification_icon_background  = 2131231354;
        public static final int notification_tile_bg  = 2131231357;
        public static final int notification_template_icon_bg  = 2131231355;
        public static final int notification_template_icon_low_bg  = 2131231356;
        public static final int notify_panel_notification_icon_bg  = 2131231358;
    }

    public static final class id {

        public static final int action_container  = 2131296270;

        public static final int action_divider  = 2131296272;

        public static final int action_image  = 2131296273;

        public static final int action_text  = 2131296279;

        public static final int actions  = 2131296280;
        public static final int async  = 2131296290;

        public static final int blocking  = 2131296297;

        public static final int chronometer  = 2131296322;

        public static final int forever  = 2131296363;

        public static final int icon  = 2131296383;
        public static final int icon_group  = 2131296384;

        public static final int info  = 2131296411;
        public static final int italic  = 2131296412;

        public static final int line1  = 2131296487;

        public static final int line3  = 2131296488;

        public static final int normal  = 2131296600;

        public static final int notification_background  = 2131296602;

        public static final int notification_main_column  = 2131296603;

        public static final int notification_main_column_container  = 2131296604;

        public static final int right_icon  = 2131296636;

        public static final int right_side  = 2131296637;

        public static final int text  = 2131296722;

        public static final int text2  = 2131296723;

        public static final int time  = 2131296752;

        public static final int title  = 2131296759;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum  = 2131361807;
    }
    public static final class layout {
        public static final int notification_action  = 2131427439;
        public static final int notification_action_tombstone  = 2131427440;
        public static final int notification_template_custom_big  = 2131427448;
        public static final int notification_template_icon_group  = 2131427449;

        public static final int notification_template_part_chronometer  = 2131427453;
        public static final int notification_template_part_time  = 2131427454;
    }
    public static final class string {
        public static final int status_bar_notification_info_overflow  = 2131689843;
    }
    /**
     * The int constants below are positions in the two arrays at the end of this class, not values
     * of their own.
     */
    public static final class styleable {
        /**
         * The FontFamilyFont_ indexes 0 to 2 match the three entries of FontFamilyFont, so
         * FontFamilyFont_fontWeight = 2 reads its third value.
         */
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        /**
         * The FontFamily_ indexes run from 0 to 5, one for each of the six entries in FontFamily;
         * FontFamily_fontProviderQuery = 5 reads the last one.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        /**
         * Entry order must stay in step with the FontFamily_ indexes above; inserting or
         * reordering an element shifts every later index.
         */
        public static final int[] FontFamily = new int[]{
                2130968763,
                2130968764,
                2130968765,
                2130968766,
                2130968767,
                2130968768
        };
        /**
         * The same rule holds here: the three entries line up with FontFamilyFont_font,
         * FontFamilyFont_fontStyle and FontFamilyFont_fontWeight, in that order.
         */
        public static final int[] FontFamilyFont = new int[]{
                2130968761,
                2130968769,
                2130968770
        };
    }
}
