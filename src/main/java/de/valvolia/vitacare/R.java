package de.valvolia.vitacare;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int marke = 2131034120;
        public static int ic_launcher_vordergrund = 2131034118;
        public static int ic_mitteilung = 2131034119;
        private drawable() {}
    }

    public static final class color {
        public static int vitacare_marke = 2130903049;
        public static int vitacare_hintergrund = 2130903048;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        private mipmap() {}
    }

    public static final class style {
        public static int Vitacare = 2131427337;
        private style() {}
    }
}
