package ru.norlatra.android;

public final class R {

    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131296256;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon = 2130968577;
        public static int autopay_background = 2130968578;
        public static int login_hero = 2130968585;
        public static int logo = 2130968613;
        public static int norlatra_official_logo = 2130968586;
        public static int referral_friend_hero = 2130968600;
        public static int referral_gift_background = 2130968601;
        public static int relocation_promo = 2130968602;
        public static int static_i_p_hero = 2130968603;
        public static int story_bonus = 2130968604;
        public static int story_referral = 2130968605;
        public static int story_speed = 2130968606;
        public static int story_t_v = 2130968607;
        public static int support_maria = 2130968608;
        public static int trust_payment_background = 2130968609;
        public static int trust_payment_coins = 2130968610;
        public static int twenty_four_t_v_logo = 2130968611;
        public static int voluntary_block_hero = 2130968612;
    }
}
