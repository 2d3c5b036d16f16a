package com.android.databinding.library;

final public class R {
 private R() {}
 final static public class layout {
   private layout() {}
   public final static int notification_template_custom_big = 2131492985;
   public final static int notification_template_icon_group = 2131492986;
   public final static int notification_template_part_chronometer = 2131492990;
   public final static int notification_template_part_time = 2131492991;
   public final static int notification_action = 2131492977;
   public final static int notification_action_tombstone = 2131492978;
 }
 final static public class id {
   private id() {}
   public final static int action_container = 2131296287;
   public final static int action_divider = 2131296289;
   public final static int action_image = 2131296291;
   public final static int action_text = 2131296304;
   public final static int actions = 2131296305;
   public final static int time = 2131296880;
   public final static int info = 2131296566;
   public final static int title = 2131296881;
   public final static int blocking = 2131296350;
   public final static int forever = 2131296522;
   public final static int chronometer = 2131296407;
   public final static int async = 2131296335;
   public final static int text = 2131296853;
   public final static int icon_group = 2131296549;
   public final static int line3 = 2131296586;
   public final static int notification_background = 2131296655;
   public final static int normal = 2131296653;
   public final static int right_icon = 2131296753;
   public final static int line1 = 2131296585;
   public final static int right_side = 2131296754;
   public final static int text2 = 2131296854;
   public final static int icon = 2131296548;
   public final static int notification_main_column_container = 2131296657;
   public final static int italic = 2131296570;
   public final static int notification_main_column = 2131296656;
   public final static int dataBinding = 2131296449;
 }
 final static public class color {
   private color() {}
   public final static int notification_action_color_filter = 2131099800;
   public final static int ripple_material_light = 2131099814;
   public final static int notification_icon_bg_color = 2131099801;
   public final static int secondary_text_default_material_light = 2131099816;
 }
 final static public class string {
   private string() {}
   public final static int status_bar_notification_info_overflow = 2131821065;
 }
 final static public class drawable {
   private drawable() {}
   public final static int notification_bg_normal = 2131230974;
   public final static int notification_bg_low = 2131230971;
   public final static int notification_bg = 2131230970;
   public final static int notification_tile_bg = 2131230979;
   public final static int notification_icon_background = 2131230976;
   public final static int notification_bg_normal_pressed = 2131230975;
   public final static int notification_template_icon_bg = 2131230977;
   public final static int notification_bg_low_pressed = 2131230973;
   public final static int notify_panel_notification_icon_bg = 2131230980;
   public final static int notification_template_icon_low_bg = 2131230978;
   public final static int notification_action_background = 2131230969;
   public final static int notification_bg_low_normal = 2131230972;
 }
 final static public class integer {
   private integer() {}
   public final static int status_bar_notification_info_maxnum = 2131361807;
 }
 final static public class attr {
   private attr() {}
   public final static int fontProviderCerts = 2130968825;
   public final static int fontStyle = 2130968830;
   public final static int fontProviderAuthority = 2130968824;
   public final static int fontWeight = 2130968832;
   public final static int fontProviderQuery = 2130968829;
   public final static int font = 2130968822;
   public final static int fontProviderPackage = 2130968828;
   public final static int fontProviderFetchStrategy = 2130968826;
   public final static int fontProviderFetchTimeout = 2130968827;
 }
 final static public class styleable {
   private styleable() {}
   public final static int[] FontFamily = {
     2130968824, 2130968825, 2130968826, 2130968827, 2130968828, 2130968829
   };
   public final static int FontFamily_fontProviderAuthority = 0;
   public final static int FontFamily_fontProviderCerts = 1;
   public final static int FontFamily_fontProviderFetchStrategy = 2;
   public final static int FontFamily_fontProviderFetchTimeout = 3;
   public final static int FontFamily_fontProviderPackage = 4;
   public final static int FontFamily_fontProviderQuery = 5;
   public final static int[] FontFamilyFont = {
     16844082, 16844083, 16844095, 16844143, 16844144, 2130968822, 2130968830, 2130968831,
     2130968832, 2130969178
   };
   public final static int FontFamilyFont_android_font = 0;
   public final static int FontFamilyFont_font = 5;
   public final static int FontFamilyFont_android_fontStyle = 2;
   public final static int FontFamilyFont_android_fontWeight = 1;
   public final static int FontFamilyFont_fontStyle = 6;
   public final static int FontFamilyFont_android_ttcIndex = 3;
   public final static int FontFamilyFont_fontWeight = 8;
   public final static int FontFamilyFont_android_fontVariationSettings = 4;
   public final static int FontFamilyFont_ttcIndex = 9;
   public final static int FontFamilyFont_fontVariationSettings = 7;
 }
 final static public class dimen {
   private dimen() {}
   public final static int compat_button_inset_vertical_material = 2131165265;
   public final static int compat_button_inset_horizontal_material = 2131165264;
   public final static int compat_button_padding_vertical_material = 2131165267;
   public final static int compat_control_corner_material = 2131165268;
   public final static int compat_button_padding_horizontal_material = 2131165266;
   public final static int notification_top_pad = 2131165406;
   public final static int notification_large_icon_height = 2131165397;
   public final static int notification_subtext_size = 2131165405;
   public final static int notification_small_icon_background_padding = 2131165403;
   public final static int notification_media_narrow_margin = 2131165400;
   public final static int notification_big_circle_margin = 2131165395;
   public final static int notification_action_text_size = 2131165394;
   public final static int notification_right_icon_size = 2131165401;
   public final static int notification_top_pad_large_text = 2131165407;
   public final static int notification_main_column_padding_top = 2131165399;
   public final static int notification_right_side_padding_top = 2131165402;
   public final static int notification_action_icon_size = 2131165393;
   public final static int notification_large_icon_width = 2131165398;
   public final static int notification_small_icon_size_as_large = 2131165404;
   public final static int notification_content_margin_start = 2131165396;
 }
 final static public class bool {
   private bool() {}
   public final static int abc_action_bar_embed_tabs = 2131034112;
 }
 final static public class style {
   private style() {}
   public final static int TextAppearance_Compat_Notification_Line2 = 2131886364;
   public final static int TextAppearance_Compat_Notification = 2131886361;
   public final static int TextAppearance_Compat_Notification_Title = 2131886369;
   public final static int TextAppearance_Compat_Notification_Time = 2131886367;
   public final static int Widget_Compat_NotificationActionContainer = 2131886538;
   public final static int TextAppearance_Compat_Notification_Info = 2131886362;
   public final static int Widget_Compat_NotificationActionText = 2131886539;
 }
}
