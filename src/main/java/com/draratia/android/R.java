package com.draratia.android;

public final class R {

	public static final class anim {
		public static final int exchange_push_down_out = 0x7f040000;
		public static final int exchange_push_up_in = 0x7f040001;
		public static final int exchange_push_up_out = 0x7f040002;
		public static final int ssl_fade = 0x7f040008;
		public static final int ssl_hold = 0x7f040009;
		public static final int ssl_lighten = 0x7f04000a;
	}

	public static final class attr {
	    public static final int dotRadius = 0x7f010000;
	    public static final int spacing = 0x7f010001;
	    public static final int dotColor = 0x7f010002;
	    public static final int currentColor = 0x7f010003;
	  };
	  
	public static final class color {
		public static final int dot_unselect_color = 0x7f070005;
		public static final int dot_select_color = 0x7f070006;
		public static final int ssl_white = 0x7f070000;
		public static final int ssl_dot_image_color = 0x7f070001;
		public static final int ssl_dot_current_color = 0x7f070002;
		public static final int ssl_dot_color = 0x7f070003;
		public static final int dot_bg = 0x7f070004;
	}

	public static final class dimen {
		  public static final int ssl_dot_radius = 0x7f080000;
		  public static final int ssl_dot_spacing = 0x7f080001;
	}

	public static final class drawable {
		public static final int update_icon = 0x7f0201a5;
		public static final int circle1 = 0x7f020041;
		public static final int circle2 = 0x7f020042;
		public static final int ssl_ic_pulltorefresh_arrow = 0x7f020186;
		public static final int ssl_about_white_button_status = 0x7f020184;
		public static final int ssl_dial_icon = 0x7f020185;
		public static final int ssl_progressbar_black = 0x7f020187;
		public static final int ssl_progressbar_lightgreen = 0x7f020188;
		public static final int ssl_progressbar_lightyellow = 0x7f020189;
		public static final int ssl_progressbar_red = 0x7f02018a;
		public static final int ssl_pull_to_refresh_header_background = 0x7f02018b;
		public static final int ssl_rounded_edittext = 0x7f02018c;
		public static final int ssl_rounded_edittext_focused = 0x7f02018d;
		public static final int ssl_rounded_edittext_states = 0x7f02018e;
		public static final int ssl_white_button_normal = 0x7f02018f;
		public static final int ssl_white_button_pressed = 0x7f020190;
		public static final int wheel_bg = 0x7f0201b5;
		public static final int wheel_val = 0x7f0201b6;
		public static final int about_relative_layout_bg = 0x7f020000;
		public static final int parting_line = 0x7f020114;
	}

	public static final class id {
		public static final int ssl_pull_to_refresh_image = 0x7f090200;
		public static final int ssl_pull_to_refresh_progress = 0x7f0901ff;
		public static final int ssl_pull_to_refresh_text = 0x7f090201;
		public static final int ssl_pull_to_refresh_updated_at = 0x7f090202;
		public static final int ssl_notify_downloading = 0x7f090000;
		public static final int ssl_notify_update_avail = 0x7f090001;
		public static final int ssl_notify_download_ok = 0x7f090003;
		public static final int ssl_notify_download_fail = 0x7f090002;
		public static final int exchange_appIcon0 = 0x7f09009e;
		public static final int exchange_size0 = 0x7f0900a1;
		public static final int exchange_name0 = 0x7f0900a0;
		public static final int exchange_titleContainer = 0x7f09009f;
		public static final int exchange_content0 = 0x7f0900a2;
		public static final int exchange_app = 0x7f0900a3;
		public static final int exchange_appIcon = 0x7f0900a4;
		public static final int exchange_progress_text = 0x7f0900a5;
		public static final int exchange_notification = 0x7f0900a6;
		public static final int exchange_description = 0x7f0900a8;
		public static final int exchange_title = 0x7f0900a7;
		public static final int exchange_progress_bar = 0x7f0900a9;
		public static final int app_gallery = 0x7f0901fa;
		public static final int back_btn = 0x7f09020c;
		public static final int ssl_more_base = 0x7f0901f5;
		public static final int more_standard_option_layout = 0x7f0901f6;
		public static final int main_more_relate_option_title = 0x7f0901f7;
		public static final int item1 = 0x7f0901f2;
		public static final int item2 = 0x7f0901f3;
		public static final int item3 = 0x7f0901f4;
		public static final int more_more_app_layout = 0x7f0901f8;
		public static final int more_app_text = 0x7f0901f9;
		public static final int notification_icon = 0x7f0901fc;
		public static final int progress_text = 0x7f0901fd;
		public static final int progress = 0x7f0901fe;
		public static final int icon = 0x7f0901dc;
		public static final int update_title = 0x7f090203;
		public static final int progress_container = 0x7f090204;
		public static final int whatsnew_container = 0x7f090206;
		public static final int whatsnew = 0x7f090207;
		public static final int update_btn = 0x7f090208;
		public static final int install_btn = 0x7f090209;
		public static final int cancel_btn = 0x7f09020b;
		public static final int stop_btn = 0x7f09020a;
		public static final int progressdialog_content_text = 0x7f090178;
		public static final int parting_line = 0x7f090205;
		public static final int contact = 0x7f0901ee;
		public static final int feedbackList = 0x7f0901ef;
		public static final int normal_list_item = 0x7f090176;
		public static final int title = 0x7f090074;
		public static final int feedbackarea = 0x7f0901ed;
		public static final int feedback_answer_textview = 0x7f0901f1;
		public static final int feedback_question_textview = 0x7f0901f0;
		public static final int dot_indicator = 0x7f0901fb;
		public static final int name = 0x7f0901eb;
	}

	public static final class layout {
		public static final int update_activity = 0x7f03006d;
		public static final int ssl_feedback_base = 0x7f030064;
		public static final int ssl_feedback_row = 0x7f030065;
		public static final int ssl_gallery_item = 0x7f030066;
		public static final int ssl_gallery_page = 0x7f030067;
		public static final int exchange_big_handler_flipper_content = 0x7f030015;
		public static final int exchange_download_notification = 0x7f030016;
		public static final int ssl_more_base = 0x7f030068;
		public static final int ssl_more_content = 0x7f030069;
		public static final int ssl_notification_progress = 0x7f03006a;
		public static final int ssl_progress_content = 0x7f03006b;
		public static final int ssl_pull_to_refresh_header = 0x7f03006c;
	}

	public static final class string {
		public static final int ssl_app_name_agency = 0x7f0a0041;
		public static final int ssl_app_name_diary = 0x7f0a0040;
		public static final int ssl_app_name_house = 0x7f0a003e;
		public static final int ssl_app_name_newhouse = 0x7f0a003c;
		public static final int ssl_app_name_rent = 0x7f0a003d;
		public static final int ssl_app_name_news = 0x7f0a003f;
		public static final int ssl_netstate = 0x7f0a0042;
		public static final int ssl_setnetwork = 0x7f0a0043;
		public static final int ssl_setting = 0x7f0a0044;
		public static final int ssl_answer = 0x7f0a001e;
		public static final int ssl_question = 0x7f0a001d;
		public static final int ssl_no_answer = 0x7f0a001f;
		public static final int ssl_tip_input_feedback = 0x7f0a0016;
		public static final int ssl_tip_leave_contacts = 0x7f0a0017;
		public static final int ssl_error_can_not_be_empty = 0x7f0a0019;
		public static final int ssl_submitting = 0x7f0a0018;
		public static final int ssl_feedback_contact_us = 0x7f0a001a;
		public static final int ssl_feedback_wrongtime_to_call = 0x7f0a001b;
		public static final int ssl_feedback_telephone_number_no_transform = 0x7f0a001c;
		public static final int ssl_more_recommend_app = 0x7f0a0022;
		public static final int ssl_label_has_new_reply = 0x7f0a0023;
		public static final int ssl_update_title = 0x7f0a0030;
		public static final int ssl_update_downloading_fmt = 0x7f0a0032;
		public static final int ssl_update_back = 0x7f0a0037;
		public static final int ssl_update_stop = 0x7f0a0038;
		public static final int ssl_update_update = 0x7f0a0036;
		public static final int ssl_update_install = 0x7f0a0039;
		public static final int ssl_update_redownload = 0x7f0a003a;
		public static final int ssl_update_unknown_size = 0x7f0a003b;
		public static final int ssl_update_fail = 0x7f0a0012;
		public static final int ssl_update_none = 0x7f0a0035;
		public static final int ssl_update_whatsnew = 0x7f0a0034;
		public static final int ssl_update_avail_fmt = 0x7f0a0031;
		public static final int ssl_download_fail = 0x7f0a002f;
		public static final int ssl_update_info = 0x7f0a0010;
		public static final int ssl_info_updating = 0x7f0a000f;
		public static final int ssl_info_feedback_success = 0x7f0a0013;
		public static final int ssl_feedback_example_q = 0x7f0a0014;
		public static final int ssl_feedback_example_a = 0x7f0a0015;
		public static final int ssl_checking_update = 0x7f0a0025;
		public static final int ssl_no_update_version = 0x7f0a0024;
		public static final int ssl_pull_to_refresh_tap_label = 0x7f0a0003;
		public static final int ssl_pull_to_refresh_refreshing_label = 0x7f0a0002;
		public static final int ssl_pull_to_refresh_release_label = 0x7f0a0001;
		public static final int ssl_pull_to_refresh_pull_label = 0x7f0a0000;
		public static final int ssl_network_error = 0x7f0a0028;
		public static final int ssl_notify_download_fmt = 0x7f0a002c;
		public static final int ssl_notify_avail_fmt = 0x7f0a002e;
		public static final int ssl_notify_ready_fmt = 0x7f0a002d;
		public static final int ssl_info_downloading = 0x7f0a0027;
		public static final int ssl_update_ready_fmt = 0x7f0a0033;
		public static final int ssl_network_unavailable = 0x7f0a0026;
		public static final int ssl_label_update = 0x7f0a0011;
		public static final int ssl_info_confirm_add_shortcut = 0x7f0a0004;
		public static final int ssl_feedback_prompt_see = 0x7f0a000a;
		public static final int ssl_cancel = 0x7f0a0007;
		public static final int ssl_confirm = 0x7f0a0006;
		public static final int ssl_tip = 0x7f0a0005;
		public static final int ssl_feedback_prompt = 0x7f0a0008;
		public static final int ssl_feedback_prompt_content = 0x7f0a0009;
		public static final int ssl_feedback_prompt_cancle = 0x7f0a000b;
		public static final int ssl_feed_back_yes = 0x7f0a000d;
		public static final int ssl_feed_back_no = 0x7f0a000e;
		public static final int ssl_more_app_title = 0x7f0a0029;
		public static final int ssl_feed_back_info = 0x7f0a000c;
		public static final int ssl_more_app_tab_relate_option_prompt = 0x7f0a0020;
		public static final int ssl_update_tip = 0x7f0a0021;
		
		public static final int ssl_notify_avail_ticker = 0x7f0a002a;
		public static final int ssl_notify_ready_ticker = 0x7f0a002b;
	}

	public static final class style {
		public static final int ssl_main_more_app_standard_option_prompt = 0x7f0b0001;
		public static final int ssl_main_more_app_standard_option = 0x7f0b0000;
		public static final int ssl_main_more_app_relate_option_prompt = 0x7f0b0002;
		public static final int ssl_main_more_app_relate_option = 0x7f0b0003;
		public static final int title_label_relativeLayout = 0x7f0b0007;
		public static final int NotificationText = 0x7f0b0004;
		public static final int UpdateButton = 0x7f0b0006;
		public static final int NotificationTitle = 0x7f0b0005;
	}

	public static final class styleable {
	public static final int[] DotIndicatorView = {
		R.attr.dotRadius, 
        R.attr.spacing, 
        R.attr.dotColor, 
        R.attr.currentColor};

   /** Attributes that can be used with a DotIndicatorView.
    * @see #DotIndicatorView_currentColor
    * @see #DotIndicatorView_dotColor
    * @see #DotIndicatorView_dotRadius
    * @see #DotIndicatorView_spacing
    */
	public static final int DotIndicatorView_currentColor = 3;
	public static final int DotIndicatorView_dotColor = 2;
	public static final int DotIndicatorView_dotRadius = 0;
	public static final int DotIndicatorView_spacing = 1;
	}

}
