package com.game.space.shooter2.resources;

public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static final int mtg_provider_paths = 2131689472;
        public static final int network_security_config = 2131689473;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 2131492903;
    }
    public static final class raw {
        private raw() {}
        public static final int boing = 2131427328;
    }
    public static final class drawable {
        private drawable() {}
        public static final int notify_icon_small = 2131099829;
    }
}
