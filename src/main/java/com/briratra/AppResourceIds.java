/*
 * Groups integer identifiers by resource kind (colors, drawables, an integer, launcher mipmaps,
 * raw sounds, strings, a style and an xml entry) in nested holder classes, so callers write
 * AppResourceIds.raw.call_ringtone and pass the int to whatever lookup expects it. No code here
 * reads or changes the values, and each holder only declares fields and blocks construction. The
 * fields are public static but not final, so they are not compile-time constants: they cannot
 * serve as switch case labels, and an assignment made anywhere is seen by every later reader.
 */
package com.briratra;

public final class AppResourceIds {
  /**
   * Private so the outer class is never instantiated; it only namespaces the nested holders.
   */
  private AppResourceIds() {
  }

  /**
   * The name ic_launcher_background also appears in drawable, with 2131099824 here against
   * 2131230940 there, so the holder class a caller names decides which id it gets.
   */
  public static final class color {
    public static int ic_launcher_background = 2131099824;
    public static int notification_color = 2131100340;

    private color() {
    }
  }

  /**
   * Ids in this group rise in declaration order but not by one, for example ic_call_answer
   * 2131230927 then ic_call_callback 2131230931, so no id may be computed from a neighbour's
   * value.
   */
  public static final class drawable {
    public static int assets_logo512 = 2131230805;

    public static int ic_call_answer = 2131230927;

    public static int ic_call_callback = 2131230931;

    public static int ic_call_decline = 2131230932;

    public static int ic_call_mute = 2131230934;

    public static int ic_call_speaker = 2131230935;

    public static int ic_call_speaker_off = 2131230936;

    public static int ic_launcher_background = 2131230940;

    public static int ic_mic_on = 2131230944;

    public static int ic_notification = 2131230949;

    public static int ic_pip_expand = 2131230950;

    public static int ic_voice_close = 2131230952;

    public static int ic_voice_next = 2131230953;

    public static int ic_voice_pause = 2131230954;

    public static int ic_voice_play = 2131230955;

    public static int ic_voice_prev = 2131230956;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231062;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231063;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231064;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231065;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231066;

    public static int node_modules_rnemojikeyboard_src_assets_funnel_funnel = 2131231067;

    public static int node_modules_rnemojikeyboard_src_assets_icons_backspace = 2131231068;

    public static int node_modules_rnemojikeyboard_src_assets_icons_ban = 2131231069;

    public static int node_modules_rnemojikeyboard_src_assets_icons_clock = 2131231070;

    public static int node_modules_rnemojikeyboard_src_assets_icons_close = 2131231071;

    public static int node_modules_rnemojikeyboard_src_assets_icons_flag = 2131231072;

    public static int node_modules_rnemojikeyboard_src_assets_icons_football = 2131231073;

    public static int node_modules_rnemojikeyboard_src_assets_icons_lightbulb = 2131231074;

    public static int node_modules_rnemojikeyboard_src_assets_icons_pizza = 2131231075;

    public static int node_modules_rnemojikeyboard_src_assets_icons_plane = 2131231076;

    public static int node_modules_rnemojikeyboard_src_assets_icons_questionmark = 2131231077;

    public static int node_modules_rnemojikeyboard_src_assets_icons_search = 2131231078;

    public static int node_modules_rnemojikeyboard_src_assets_icons_smile = 2131231079;

    public static int node_modules_rnemojikeyboard_src_assets_icons_trees = 2131231080;

    public static int node_modules_rnemojikeyboard_src_assets_icons_users = 2131231081;

    public static int obsidian_logo_badge = 2131231095;

    public static int rn_edit_text_material = 2131231100;

    public static int src_assets_logo = 2131231102;

    private drawable() {
    }
  }

  public static final class integer {
    /**
     * Holds an identifier, not the port itself: 2131427382 is far above 65535, the largest TCP
     * port, so the number has to be looked up before use.
     */
    public static int react_native_dev_server_port = 2131427382;

    private integer() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_monochrome = 2131689474;

    public static int ic_launcher_round = 2131689475;

    private mipmap() {
    }
  }

  /**
   * Sound entries; each id is distinct, running from 2131820544 to 2131820556, with a gap between
   * call_ringtone and message_received.
   */
  public static final class raw {
    public static int call_connect = 2131820544;

    public static int call_end = 2131820545;

    public static int call_ringback = 2131820546;

    public static int call_ringtone = 2131820547;

    public static int message_received = 2131820550;

    public static int message_sent = 2131820551;

    public static int notification = 2131820552;

    public static int reaction = 2131820553;

    public static int ui_tap = 2131820554;

    public static int voice_join = 2131820555;

    public static int voice_leave = 2131820556;

    private raw() {
    }
  }

  /**
   * Only the identifiers of these string entries live here; the text itself, including key and
   * project values, is not in this file.
   */
  public static final class string {
    public static int app_name = 2131886109;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886151;

    public static int gcm_defaultSenderId = 2131886266;

    public static int google_api_key = 2131886270;

    public static int google_app_id = 2131886271;

    public static int google_crash_reporting_api_key = 2131886272;

    public static int google_storage_bucket = 2131886273;

    public static int project_id = 2131886374;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131951626;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2132082688;

    private xml() {
    }
  }
}
