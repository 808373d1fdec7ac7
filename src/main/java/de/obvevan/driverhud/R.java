package de.obvevan.driverhud;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f02000f;

        private color() {
        }
    }

    public static final class drawable {
        public static int accessory_obdlink_cx = 0x7f040000;
        public static int accessory_vgate = 0x7f040001;
        public static int ic_launcher_foreground = 0x7f04001d;
        public static int splash_bg = 0x7f04002b;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_nearest_fuel = 0x7f090000;
        public static int app_name = 0x7f090002;
        public static int hint_upshift = 0x7f090021;
        public static int warn_crossing = 0x7f09006b;
        public static int warn_crossing_left = 0x7f09006c;
        public static int warn_crossing_right = 0x7f09006d;
        public static int warn_fuel_low = 0x7f09006e;
        public static int warn_ice = 0x7f09006f;
        public static int warn_idle = 0x7f090070;
        public static int warn_roundabout = 0x7f090071;

        private string() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {
        }
    }
}
