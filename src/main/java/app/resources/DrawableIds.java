/*
 * Holds the int identifiers for drawables as public static final fields that other code reads by
 * field name. A field with an initializer on its declaration is a compile-time constant, so javac
 * copies its value into every class that reads it. A field without one is a blank final that the
 * static block fills in when this class is first initialized, and readers fetch it from here at
 * run time. Across both kinds the values rise in declaration order with no duplicates, though the
 * sequence has a few gaps.
 */
package app.resources;

/**
 * Final with no declared constructor, so only the implicit constructor exists and there is no
 * instance state; every member is static.
 */
public final class DrawableIds {
    /**
     * Has no initializer, so it is not a constant variable. Reads compile to a field access, it
     * cannot serve as a switch case label, and the static block must assign it exactly once or the
     * class does not compile.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;
    /**
     * Has a constant initializer, so callers get 2131230838 baked in when they compile. Changing
     * it here does not reach readers that were already compiled until they are rebuilt.
     */
    public static final int abc_action_bar_item_background_material = 2131230838;
    public static final int abc_btn_borderless_material;
    public static final int abc_btn_check_material;
    public static final int abc_btn_check_material_anim;
    /**
     * The 000 and 015 pair takes the adjacent values 2131230842 and 2131230843. These follow
     * abc_btn_check_material_anim, which the static block sets to 2131230841.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230842;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230843;
    public static final int abc_btn_colored_material;
    public static final int abc_btn_default_mtrl_shape;
    public static final int abc_btn_radio_material;
    public static final int abc_btn_radio_material_anim;
    /**
     * The radio pair repeats the same layout as the check pair, at 2131230848 and 2131230849, one
     * above abc_btn_radio_material_anim's 2131230847.
     */
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230848;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230849;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230850;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230851;
    /**
     * The static block fills these three blank finals with 2131230852 to 2131230854. That places
     * them between abc_btn_switch_to_on_mtrl_00012 (2131230851) and
     * abc_control_background_material (2131230855), so the constant and blank fields interleave
     * into one unbroken run.
     */
    public static final int abc_cab_background_internal_bg;
    public static final int abc_cab_background_top_material;
    public static final int abc_cab_background_top_mtrl_alpha;
    public static final int abc_control_background_material = 2131230855;
    public static final int abc_dialog_material_background;
    public static final int abc_edit_text_material;
    public static final int abc_ic_ab_back_material;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230859;
    public static final int abc_ic_clear_material = 2131230860;
    public static final int abc_ic_commit_search_api_mtrl_alpha;
    public static final int abc_ic_go_search_api_material = 2131230862;
    public static final int abc_ic_menu_copy_mtrl_am_alpha;
    public static final int abc_ic_menu_cut_mtrl_alpha;
    public static final int abc_ic_menu_overflow_material = 2131230865;
    public static final int abc_ic_menu_paste_mtrl_am_alpha;
    public static final int abc_ic_menu_selectall_mtrl_alpha;
    public static final int abc_ic_menu_share_mtrl_alpha;
    public static final int abc_ic_search_api_material = 2131230869;
    /**
     * The six star fields take 2131230870 through 2131230875 in declaration order, one value each.
     */
    public static final int abc_ic_star_black_16dp = 2131230870;
    public static final int abc_ic_star_black_36dp = 2131230871;
    public static final int abc_ic_star_black_48dp = 2131230872;
    public static final int abc_ic_star_half_black_16dp = 2131230873;
    public static final int abc_ic_star_half_black_36dp = 2131230874;
    public static final int abc_ic_star_half_black_48dp = 2131230875;
    public static final int abc_ic_voice_search_api_material = 2131230876;
    public static final int abc_item_background_holo_dark = 2131230877;
    public static final int abc_item_background_holo_light = 2131230878;
    public static final int abc_list_divider_material = 2131230879;
    public static final int abc_list_divider_mtrl_alpha;
    public static final int abc_list_focused_holo = 2131230881;
    public static final int abc_list_longpressed_holo = 2131230882;
    public static final int abc_list_pressed_holo_dark = 2131230883;
    public static final int abc_list_pressed_holo_light = 2131230884;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230885;
    public static final int abc_list_selector_background_transition_holo_light = 2131230886;
    public static final int abc_list_selector_disabled_holo_dark = 2131230887;
    public static final int abc_list_selector_disabled_holo_light = 2131230888;
    public static final int abc_list_selector_holo_dark = 2131230889;
    public static final int abc_list_selector_holo_light = 2131230890;
    /**
     * These five blank finals receive 2131230891 to 2131230895, which closes the span between
     * abc_list_selector_holo_light (2131230890) and abc_scrubber_control_off_mtrl_alpha
     * (2131230896).
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult;
    public static final int abc_popup_background_mtrl_mult;
    public static final int abc_ratingbar_indicator_material;
    public static final int abc_ratingbar_material;
    public static final int abc_ratingbar_small_material;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230896;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230897;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230898;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230899;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230900;
    public static final int abc_seekbar_thumb_material;
    public static final int abc_seekbar_tick_mark_material;
    public static final int abc_seekbar_track_material;
    public static final int abc_spinner_mtrl_am_alpha;
    public static final int abc_spinner_textfield_background_material;
    public static final int abc_switch_thumb_material;
    public static final int abc_switch_track_mtrl_alpha;
    public static final int abc_tab_indicator_material;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230909;
    public static final int abc_text_cursor_material;
    public static final int abc_text_select_handle_left_mtrl_dark;
    public static final int abc_text_select_handle_left_mtrl_light;
    public static final int abc_text_select_handle_middle_mtrl_dark;
    public static final int abc_text_select_handle_middle_mtrl_light;
    public static final int abc_text_select_handle_right_mtrl_dark;
    public static final int abc_text_select_handle_right_mtrl_light;
    public static final int abc_textfield_activated_mtrl_alpha;
    public static final int abc_textfield_default_mtrl_alpha;
    public static final int abc_textfield_search_activated_mtrl_alpha;
    public static final int abc_textfield_search_default_mtrl_alpha;
    public static final int abc_textfield_search_material;
    /**
     * Ends the unbroken run that began at 2131230837. The next field, btn_checkbox_checked_mtrl,
     * is 2131230927, so no field here holds 2131230923 to 2131230926, and an id cannot be inferred
     * from its neighbour's.
     */
    public static final int abc_vector_test = 2131230922;
    public static final int btn_checkbox_checked_mtrl = 2131230927;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230928;
    public static final int btn_checkbox_unchecked_mtrl = 2131230929;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230930;
    public static final int btn_radio_off_mtrl = 2131230931;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230932;
    public static final int btn_radio_on_mtrl = 2131230933;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230934;
    /**
     * After 2131230934 the values jump to 2131231046 and then run without a break to 2131231057 at
     * notify_panel_notification_icon_bg.
     */
    public static final int notification_action_background = 2131231046;
    public static final int notification_bg = 2131231047;
    public static final int notification_bg_low = 2131231048;
    public static final int notification_bg_low_normal = 2131231049;
    public static final int notification_bg_low_pressed = 2131231050;
    public static final int notification_bg_normal = 2131231051;
    public static final int notification_bg_normal_pressed = 2131231052;
    public static final int notification_icon_background = 2131231053;
    public static final int notification_template_icon_bg = 2131231054;
    public static final int notification_template_icon_low_bg = 2131231055;
    public static final int notification_tile_bg = 2131231056;
    public static final int notify_panel_notification_icon_bg = 2131231057;
    /**
     * The last gap runs from 2131231057 to 2131231069, so these final two fields hold 2131231069
     * and 2131231070.
     */
    public static final int tooltip_frame_dark = 2131231069;
    public static final int tooltip_frame_light = 2131231070;

    static {
        // Runs once, when the class is first initialized, for example on the first read of any
        // blank final. Reading a constant field such as abc_vector_test from another class does
        // not trigger it, because that value was inlined at compile time. Each line assigns one
        // blank final, in the same order as the declarations above.
        abc_ab_share_pack_mtrl_alpha = 2131230837;
        abc_btn_borderless_material = 2131230839;
        abc_btn_check_material = 2131230840;
        abc_btn_check_material_anim = 2131230841;
        abc_btn_colored_material = 2131230844;
        abc_btn_default_mtrl_shape = 2131230845;
        abc_btn_radio_material = 2131230846;
        abc_btn_radio_material_anim = 2131230847;
        abc_cab_background_internal_bg = 2131230852;
        abc_cab_background_top_material = 2131230853;
        abc_cab_background_top_mtrl_alpha = 2131230854;
        abc_dialog_material_background = 2131230856;
        abc_edit_text_material = 2131230857;
        abc_ic_ab_back_material = 2131230858;
        abc_ic_commit_search_api_mtrl_alpha = 2131230861;
        abc_ic_menu_copy_mtrl_am_alpha = 2131230863;
        abc_ic_menu_cut_mtrl_alpha = 2131230864;
        abc_ic_menu_paste_mtrl_am_alpha = 2131230866;
        abc_ic_menu_selectall_mtrl_alpha = 2131230867;
        abc_ic_menu_share_mtrl_alpha = 2131230868;
        abc_list_divider_mtrl_alpha = 2131230880;
        abc_menu_hardkey_panel_mtrl_mult = 2131230891;
        abc_popup_background_mtrl_mult = 2131230892;
        abc_ratingbar_indicator_material = 2131230893;
        abc_ratingbar_material = 2131230894;
        abc_ratingbar_small_material = 2131230895;
        // The seekbar, spinner, switch and tab entries take 2131230901 to 2131230908 in sequence.
        // The constant abc_tab_indicator_mtrl_alpha (2131230909) then sits between this run and
        // abc_text_cursor_material's 2131230910.
        abc_seekbar_thumb_material = 2131230901;
        abc_seekbar_tick_mark_material = 2131230902;
        abc_seekbar_track_material = 2131230903;
        abc_spinner_mtrl_am_alpha = 2131230904;
        abc_spinner_textfield_background_material = 2131230905;
        abc_switch_thumb_material = 2131230906;
        abc_switch_track_mtrl_alpha = 2131230907;
        abc_tab_indicator_material = 2131230908;
        abc_text_cursor_material = 2131230910;
        abc_text_select_handle_left_mtrl_dark = 2131230911;
        abc_text_select_handle_left_mtrl_light = 2131230912;
        abc_text_select_handle_middle_mtrl_dark = 2131230913;
        abc_text_select_handle_middle_mtrl_light = 2131230914;
        abc_text_select_handle_right_mtrl_dark = 2131230915;
        abc_text_select_handle_right_mtrl_light = 2131230916;
        abc_textfield_activated_mtrl_alpha = 2131230917;
        abc_textfield_default_mtrl_alpha = 2131230918;
        abc_textfield_search_activated_mtrl_alpha = 2131230919;
        abc_textfield_search_default_mtrl_alpha = 2131230920;
        // Last assignment, giving 2131230921, one below the constant abc_vector_test. Because the
        // compiler checks definite assignment, adding a blank final without a matching line here,
        // or assigning one twice, stops the build.
        abc_textfield_search_material = 2131230921;
    }
}
