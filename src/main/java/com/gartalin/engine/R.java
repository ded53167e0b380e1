package com.gartalin.engine;

public final class R {
    public static final class attr {
        public static final int vire_gl_params=0x7f010000;
    }
    public static final class id {
        public static final int Settings=0x7f090018;
        public static final int color_picker_view=0x7f090003;
        public static final int dummyText=0x7f090001;
        public static final int email=0x7f090014;
        public static final int emailButton=0x7f090015;
        public static final int exceptionExit=0x7f090016;
        public static final int exceptionSubject=0x7f09000d;
        public static final int file_picker_image=0x7f090006;
        public static final int file_picker_text=0x7f090007;
        public static final int logCatButton=0x7f090012;
        public static final int new_color_panel=0x7f090005;
        public static final int old_color_panel=0x7f090004;
        public static final int sdcardFile=0x7f09000f;
        public static final int stackTrace=0x7f090010;
        public static final int stackTraceButton=0x7f090011;
        public static final int textView2=0x7f09000e;
        public static final int textView4=0x7f090013;
        public static final int vireLauncherView=0x7f090002;
        public static final int vireMainGroup=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int dialog_color_picker=0x7f030001;
        public static final int file_picker_empty_view=0x7f030002;
        public static final int file_picker_list_item=0x7f030003;
        public static final int vire_exception=0x7f030005;
        public static final int vire_second_window=0x7f030006;
        public static final int vire_text=0x7f030007;
    }
    public static final class dimen {
        public static final int vire_cell_height=0x7f050001;
        public static final int vire_cell_height_land=0x7f050004;
        public static final int vire_cell_height_port=0x7f050005;
        public static final int vire_cell_width=0x7f050000;
        public static final int vire_cell_width_land=0x7f050002;
        public static final int vire_cell_width_port=0x7f050003;
    }
    public static final class drawable {
        public static final int external_storage=0x7f020002;
        public static final int file=0x7f020003;
        public static final int folder=0x7f020004;
    }
    public static final class menu {
        public static final int options_menu=0x7f080001;
    }
    public static final class string {
        public static final int Build=0x7f060005;
        public static final int General_Settings=0x7f060002;
        public static final int Hide_Status_Bar=0x7f060006;
        public static final int Hide_Status_Bar_summary=0x7f060007;
        public static final int Loading___=0x7f060008;
        public static final int Select_Wallpaper=0x7f060009;
        public static final int Settings=0x7f060000;
        public static final int Theme_Settings=0x7f060001;
        public static final int Vire_Life_Engine=0x7f060004;
        public static final int Wallpaper_Settings=0x7f060003;
        public static final int already_exists=0x7f060018;
        public static final int applying_preset=0x7f06000e;
        public static final int applying_profile=0x7f060013;
        public static final int backup_failed=0x7f06002e;
        public static final int backup_settings=0x7f06001d;
        public static final int cannot_delete_profile=0x7f060017;
        public static final int choose_file=0x7f06000c;
        public static final int corrupted_file=0x7f060019;
        public static final int creating_profile=0x7f060012;
        public static final int delete_location=0x7f060022;
        public static final int delete_preset=0x7f060011;
        public static final int delete_profile=0x7f060016;
        public static final int deleting_preset=0x7f06000f;
        public static final int deleting_profile=0x7f060014;
        public static final int dialog_color_picker=0x7f06000a;
        public static final int fetch_cities=0x7f060024;
        public static final int file_exists=0x7f06001b;
        public static final int new_filename=0x7f06001a;
        public static final int new_location_completions=0x7f060021;
        public static final int new_location_name=0x7f060020;
        public static final int new_preset_name=0x7f060010;
        public static final int new_profile_name=0x7f060015;
        public static final int press_color_to_apply=0x7f06000b;
        public static final int profile_exists=0x7f06001c;
        public static final int reset_all_settings=0x7f060026;
        public static final int reset_settings=0x7f060025;
        public static final int restore_settings=0x7f06001f;
        public static final int save_backup_file=0x7f06001e;
        public static final int saving_preset=0x7f06000d;
        public static final int search=0x7f060023;
        public static final int uninstall_application=0x7f060027;
    }
    public static final class style {
        public static final int Theme_Transparent=0x7f070000;
        public static final int Theme_TransparentActivity=0x7f070001;
    }
    public static final class styleable {
        /** Attributes that can be used with a VireGLWindow.
           @see #VireGLWindow_vire_gl_params
         */
        public static final int[] VireGLWindow = {
            0x7f010000
        };
        /**
          Index of the vire_gl_params attribute in {@link #VireGLWindow}.
        */
        public static final int VireGLWindow_vire_gl_params = 0;
    };
}
