package com.veldanix.promotion;

public final class R {
	public static final class id {
		public static final int video_view = 2131558423;
		public static final int content_view = 2131558422;
		public static final int surfaceView = 2131558424;
		public static final int ivLogo = 2131558425;
		public static final int ivHeader = 2131558426;
		public static final int ivPlay = 2131558427;
		public static final int banner_image = 2131558428;
		public static final int validateBtn = 2131558429;
		public static final int closeBtn = 2131558430;
	}

	public static final class drawable {
		public static final int validate = 2130837544;
		public static final int close = 2130837505;
	}

	public static final class anim {
		public static final int fade_out = 2131034113;
		public static final int fade_in = 2131034112;
	}

	public static final class layout {
		public static final int promotion = 2130968576;
	}

	public static final class dimen {
		public static final int button_size = 2131492866;
		public static final int play_button_margin_bottom = 2131492868;
		public static final int play_button_margin_left = 2131492869;
		public static final int close_button_padding = 2131492867;
		public static final int activity_vertical_margin = 2131492865;
		public static final int activity_horizontal_margin = 2131492864;
	}
}
