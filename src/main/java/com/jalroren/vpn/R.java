package com.jalroren.vpn;

public final class R {

    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050008;
        public static int ic_qs_tile = 0x7f050009;
        public static int mascot = 0x7f05000b;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0005;
        public static int brand = 0x7f0a0006;
        public static int tab_vpn = 0x7f0a0085;
        public static int tab_account = 0x7f0a0082;
        public static int tab_exclusions = 0x7f0a0083;
        public static int tab_more = 0x7f0a0084;
        public static int status_disconnected = 0x7f0a007c;
        public static int status_connecting = 0x7f0a007b;
        public static int status_connected = 0x7f0a007a;
        public static int status_disconnecting = 0x7f0a007d;
        public static int status_error = 0x7f0a007e;
        public static int split_on = 0x7f0a0075;
        public static int kill_switch_on = 0x7f0a0022;
        public static int server_connected = 0x7f0a0069;
        public static int server_coming_soon = 0x7f0a0068;
        public static int server_online = 0x7f0a006a;
        public static int traffic = 0x7f0a0089;
        public static int speed_download = 0x7f0a0073;
        public static int speed_upload = 0x7f0a0074;
        public static int account_title = 0x7f0a0000;
        public static int subscription_active = 0x7f0a007f;
        public static int no_subscription = 0x7f0a005d;
        public static int active_until = 0x7f0a0003;
        public static int buy_subscription = 0x7f0a0007;
        public static int buy_subscription_desc = 0x7f0a0008;
        public static int devices = 0x7f0a0017;
        public static int activation_code = 0x7f0a0002;
        public static int enter_code_hint = 0x7f0a0019;
        public static int change_code = 0x7f0a0011;
        public static int code_placeholder = 0x7f0a0014;
        public static int activate = 0x7f0a0001;
        public static int trial_mode = 0x7f0a008a;
        public static int exclusions_title = 0x7f0a001f;
        public static int exclusions_apps = 0x7f0a001c;
        public static int exclusions_domains = 0x7f0a001e;
        public static int exclusions_changes_applied_hint = 0x7f0a001d;
        public static int settings_title = 0x7f0a0072;
        public static int settings_section_connection = 0x7f0a0071;
        public static int setting_split_routing = 0x7f0a006f;
        public static int setting_split_routing_desc = 0x7f0a0070;
        public static int setting_kill_switch = 0x7f0a006d;
        public static int setting_kill_switch_desc = 0x7f0a006e;
        public static int setting_auto_connect = 0x7f0a006b;
        public static int setting_auto_connect_desc = 0x7f0a006c;
        public static int onboarding_skip = 0x7f0a0063;
        public static int onboarding_subtitle = 0x7f0a0064;
        public static int onboarding_card_title = 0x7f0a0061;
        public static int onboarding_card_body = 0x7f0a0060;
        public static int onboarding_scan = 0x7f0a0062;
        public static int error_empty_code = 0x7f0a001a;
        public static int error_no_server = 0x7f0a001b;
        public static int cancel = 0x7f0a0010;
        public static int ok = 0x7f0a005f;
        private string() {}
    }

    public static final class style {
        public static int Theme_JalrorenVpn = 0x7f0b0011;
        private style() {}
    }

    public static final class color {
        public static int background = 0x7f030003;
        public static int surface = 0x7f03000e;
        public static int surface_light = 0x7f03000f;
        public static int text_primary = 0x7f030010;
        public static int text_secondary = 0x7f030011;
        public static int icon_blue = 0x7f03000b;
        public static int amber = 0x7f030000;
        public static int green = 0x7f030009;
        public static int error = 0x7f030008;
        public static int border = 0x7f030004;
        public static int bottom_nav = 0x7f030005;
        public static int ic_launcher_background = 0x7f03000a;
        private color() {}
    }

    public static final class xml {
        public static int file_provider_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
        private xml() {}
    }
}
