package com.prirotro.widget;

public final class R {
	public static final class id {
		public static final int spacer;
		public static final int text_label;
		public static final int chkbox;

		public static final int edit_text;
		public static final int edit_text_label;
		public static final int text_value;
		public static final int btn_toggle;

		public static final int items_container;

		public static final int seek_bar;
		
		public static final int accessory;

		public static final int plain_text_view;

		static {
			spacer = 2131361910;
			text_label = 2131361908;
			chkbox = 2131361909;

			edit_text = 2131361928;
			edit_text_label = 2131361927;
			text_value = 2131361929;
			btn_toggle = 2131361919;

			items_container = 2131361933;

			seek_bar = 2131362028;
			
			accessory = 2131361930;

			plain_text_view = 2131361994;
		}
	}

	public static final class layout {
		public static final int spacer = 2130903107;

		public static final int plain_text_view;
		public static final int edit_text_view;
		public static final int label_text_view;
		public static final int grouped_text_view;
		public static final int checkbox_view;

		public static final int seekbar_view;

		static {
			plain_text_view = 2130903096;
			edit_text_view = 2130903073;
			label_text_view = 2130903084;
			grouped_text_view = 2130903078;
			checkbox_view = 2130903069;
			seekbar_view = 2130903102;
		}
	}

	public static final class drawable {
		public static final int into_icon = 2130837752;
		public static final int item_background = 2130837753;
		public static final int item_border = 2130837754;
	}
}
