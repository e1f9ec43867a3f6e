package app.zalnono.medstudy;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131755008;
        public static int file_paths = 2131755009;
        public static int study_widget = 2131755010;
    }

    public static final class string {
        private string() {}

        public static int widget_description = 2131558469;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppThemeDark = 2131623942;
    }

    public static final class layout {
        private layout() {}

        public static int study_widget = 2131492905;
    }

    public static final class id {
        private id() {}

        public static int widget_brand = 2131296447;
        public static int widget_class = 2131296448;
        public static int widget_class_area = 2131296449;
        public static int widget_class_detail = 2131296450;
        public static int widget_current = 2131296451;
        public static int widget_current_area = 2131296452;
        public static int widget_current_detail = 2131296453;
        public static int widget_refresh = 2131296454;
        public static int widget_root = 2131296455;
        public static int widget_todo_area = 2131296456;
        public static int widget_todo_detail = 2131296457;
        public static int widget_todos = 2131296458;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_medstudy = 2131230843;
        public static int widget_dark = 2131230862;
        public static int widget_light = 2131230863;
    }
}
