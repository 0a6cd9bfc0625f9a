/*
 * Holds shared, mutable styling values that each row view reads once in its initialize step, so a
 * change only affects views built afterwards; the text sizes are applied in sp.
 */
package com.prirotro.widget;

public class Appearance {
	public static int app_space_line_color = 0xf0e0e0e0;
	public static boolean app_always_show_spacer = false;
	public static int app_label_text_color = 0xf0000000;
	public static int app_label_value_color = 0xf0ababab;
	public static int app_editor_text_color = 0xf0000000;
	public static int app_editor_hint_color = 0xf0000000;
	public static int app_group_view_border = 0;
	public static int app_group_view_backgroud = 0;
	public static int app_label_text_size = 17;
	public static int app_label_value_size = 17;
	public static int app_editor_text_size = 17;
	public static int app_button_selector = 0;
}
