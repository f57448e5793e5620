/*
 * Holds a flat table of named int ids, all public static final, whose values run upward from
 * 0x7f090000 in the ASCII order of the field names. Uppercase letters sort before digits'
 * neighbours the underscore and lowercase letters, so uppercase names come first, then a digit or
 * underscore before a lowercase letter. Most fields get their value in the declaration and are
 * compile-time constants. A smaller set is declared blank and receives its value in the static
 * block at the end, so reads of those depend on class initialization. The class has no behavior;
 * callers only read the fields, so the rule to keep is that every value stays in its slot and no
 * two names share one.
 */
package app.viewids;

/**
 * Final, so no subclass can add or shadow ids. It declares no instance fields and no constructor,
 * so all use goes through the static fields.
 */
public final class ViewIds {
  /**
   * Lowest value in the table, 0x7f090000. The uppercase names take the first slots because ASCII
   * uppercase letters sort before every lowercase letter. Every later field counts up by one from
   * here.
   */
  public static final int ALT = 0x7f090000;

  public static final int BOTTOM_END = 0x7f090001;

  public static final int BOTTOM_START = 0x7f090002;

  public static final int CTRL = 0x7f090003;

  /**
   * Mixed-case names sort by their raw characters, so this name lands at 0x7f090004, between CTRL
   * (…03) and FUNCTION (…05). It does not sit among the lowercase e-names such as email_button at
   * 0x7f090132.
   */
  public static final int EmailText = 0x7f090004;

  public static final int FUNCTION = 0x7f090005;

  public static final int META = 0x7f090006;

  /**
   * Sorted by its leading uppercase 'P', this takes 0x7f090007 between META and SHIFT. It is far
   * from progressBar at 0x7f090320, because 'P' and 'p' are compared as different characters.
   */
  public static final int ProgressBarPercentage = 0x7f090007;

  public static final int SHIFT = 0x7f090008;

  public static final int SYM = 0x7f090009;

  /**
   * 'Y' (0x59) sorts before 'u' (0x75), so SYM gets 0x7f090009 and this name the next slot,
   * 0x7f09000a. A plain alphabetical sort that ignored case would reverse them.
   */
  public static final int SubmitBtn = 0x7f09000a;

  public static final int TOP_END = 0x7f09000b;

  /**
   * Last of the uppercase-led names, at 0x7f09000c. The lowercase block starts with the very next
   * value.
   */
  public static final int TOP_START = 0x7f09000c;

  /**
   * First lowercase name, 0x7f09000d, exactly one above TOP_START (0x7f09000c). From here to
   * zxing_viewfinder_view the values keep rising by one per name in declaration order, including
   * the blank finals filled in by the static block.
   */
  public static final int abovelist = 0x7f09000d;

  public static final int accept = 0x7f09000e;

  public static final int acceptbtn = 0x7f09000f;

  public static final int access_code_input = 0x7f090010;

  public static final int access_code_label = 0x7f090011;

  public static final int access_code_lost = 0x7f090012;

  public static final int access_code_lost_email_input = 0x7f090013;

  public static final int access_code_lost_label = 0x7f090014;

  public static final int access_code_lost_submit_button = 0x7f090015;

  public static final int access_code_ok = 0x7f090016;

  public static final int access_code_or = 0x7f090017;

  public static final int access_code_qr = 0x7f090018;

  public static final int access_code_recent_events = 0x7f090019;

  public static final int access_code_recent_events_gear = 0x7f09001a;

  public static final int access_code_recent_events_gear_done = 0x7f09001b;

  public static final int access_token_info = 0x7f09001c;

  public static final int accessibility_action_clickable_span = 0x7f09001d;

  /**
   * Start of a numbered run whose order follows the text of the names, not the numbers. _0 is
   * 0x7f09001e and _1 is …1f. Next come _10 through _19 (…20 to …29), then _2 at …2a, then _20 to
   * _29 and so on. So a numeric suffix cannot be turned into an id by adding it to _0's value.
   */
  public static final int accessibility_custom_action_0 = 0x7f09001e;

  public static final int accessibility_custom_action_1 = 0x7f09001f;

  /**
   * Because "10" sorts after "1" and before "2", this takes 0x7f090020, lower than
   * accessibility_custom_action_2 at 0x7f09002a.
   */
  public static final int accessibility_custom_action_10 = 0x7f090020;

  public static final int accessibility_custom_action_11 = 0x7f090021;

  public static final int accessibility_custom_action_12 = 0x7f090022;

  public static final int accessibility_custom_action_13 = 0x7f090023;

  public static final int accessibility_custom_action_14 = 0x7f090024;

  public static final int accessibility_custom_action_15 = 0x7f090025;

  public static final int accessibility_custom_action_16 = 0x7f090026;

  public static final int accessibility_custom_action_17 = 0x7f090027;

  public static final int accessibility_custom_action_18 = 0x7f090028;

  public static final int accessibility_custom_action_19 = 0x7f090029;

  /**
   * Worked example of the text ordering: this follows _19 (0x7f090029) and precedes _20
   * (0x7f09002b).
   */
  public static final int accessibility_custom_action_2 = 0x7f09002a;

  public static final int accessibility_custom_action_20 = 0x7f09002b;

  public static final int accessibility_custom_action_21 = 0x7f09002c;

  public static final int accessibility_custom_action_22 = 0x7f09002d;

  public static final int accessibility_custom_action_23 = 0x7f09002e;

  public static final int accessibility_custom_action_24 = 0x7f09002f;

  public static final int accessibility_custom_action_25 = 0x7f090030;

  public static final int accessibility_custom_action_26 = 0x7f090031;

  public static final int accessibility_custom_action_27 = 0x7f090032;

  public static final int accessibility_custom_action_28 = 0x7f090033;

  public static final int accessibility_custom_action_29 = 0x7f090034;

  /**
   * _3 comes after _29 (0x7f090034) and before _30 (0x7f090036). The single digit again follows
   * all the two-digit names that start with a smaller digit.
   */
  public static final int accessibility_custom_action_3 = 0x7f090035;

  public static final int accessibility_custom_action_30 = 0x7f090036;

  public static final int accessibility_custom_action_31 = 0x7f090037;

  public static final int accessibility_custom_action_4 = 0x7f090038;

  public static final int accessibility_custom_action_5 = 0x7f090039;

  public static final int accessibility_custom_action_6 = 0x7f09003a;

  public static final int accessibility_custom_action_7 = 0x7f09003b;

  public static final int accessibility_custom_action_8 = 0x7f09003c;

  /**
   * Last of this numbered run at 0x7f09003d: 32 names (suffixes 0 to 31) spanning 0x1e to 0x3d
   * inclusive.
   */
  public static final int accessibility_custom_action_9 = 0x7f09003d;

  /**
   * A name that is a prefix of others sorts first, so action gets 0x7f09003e before action0 and
   * every action_ name.
   */
  public static final int action = 0x7f09003e;

  /**
   * '0' (0x30) sorts before '_' (0x5f), so action0 takes 0x7f09003f and action_bar follows at
   * 0x7f090040.
   */
  public static final int action0 = 0x7f09003f;

  public static final int action_bar = 0x7f090040;

  public static final int action_bar_activity_content = 0x7f090041;

  public static final int action_bar_container = 0x7f090042;

  public static final int action_bar_root = 0x7f090043;

  public static final int action_bar_spinner = 0x7f090044;

  public static final int action_bar_subtitle = 0x7f090045;

  public static final int action_bar_title = 0x7f090046;

  public static final int action_container = 0x7f090047;

  public static final int action_context_bar = 0x7f090048;

  public static final int action_divider = 0x7f090049;

  public static final int action_image = 0x7f09004a;

  public static final int action_menu_divider = 0x7f09004b;

  public static final int action_menu_presenter = 0x7f09004c;

  public static final int action_mode_bar = 0x7f09004d;

  public static final int action_mode_bar_stub = 0x7f09004e;

  public static final int action_mode_close_button = 0x7f09004f;

  public static final int action_text = 0x7f090050;

  /**
   * '_' (0x5f) sorts before 'b' (0x62), so every action_ name (…40 to …50) precedes actionbuttons
   * at 0x7f090051.
   */
  public static final int actionbuttons = 0x7f090051;

  public static final int actions = 0x7f090052;

  public static final int activity_chooser_view_content = 0x7f090053;

  public static final int adcontainer = 0x7f090054;

  public static final int add = 0x7f090055;

  public static final int add_button = 0x7f090056;

  public static final int add_participant_control = 0x7f090057;

  public static final int add_participant_control_img = 0x7f090058;

  public static final int add_participant_control_text = 0x7f090059;

  public static final int address = 0x7f09005a;

  public static final int adjust_height = 0x7f09005b;

  public static final int adjust_width = 0x7f09005c;

  public static final int ads = 0x7f09005d;

  public static final int adsDrawer = 0x7f09005e;

  public static final int alertTitle = 0x7f09005f;

  public static final int align = 0x7f090060;

  public static final int all = 0x7f090061;

  public static final int alphabet = 0x7f090062;

  public static final int always = 0x7f090063;

  public static final int anchored = 0x7f090064;

  public static final int answer = 0x7f090065;

  public static final int arrow = 0x7f090066;

  public static final int async = 0x7f090067;

  public static final int attendee_name = 0x7f090068;

  public static final int auth_container = 0x7f090069;

  public static final int auth_endpoint = 0x7f09006a;

  public static final int authorImage = 0x7f09006b;

  public static final int authorized = 0x7f09006c;

  public static final int auto = 0x7f09006d;

  /**
   * Blank final that the static block sets to 0x7f09006e, the slot between auto (…6d) and
   * backgroundColorView (…6f). It is not a constant expression. So it cannot appear as a case
   * label in a switch or as an annotation element value. Each read from another class goes through
   * the field at run time and first forces this class to initialize.
   */
  public static final int avatarsContainer;

  public static final int backgroundColorView = 0x7f09006f;

  public static final int backgroundGuideline = 0x7f090070;

  public static final int backgroundView = 0x7f090071;

  public static final int background_dimmer = 0x7f090072;

  public static final int badge = 0x7f090073;

  public static final int badgeIcon = 0x7f090074;

  public static final int badgeLoadingIcon = 0x7f090075;

  public static final int badgeLoadingView = 0x7f090076;

  public static final int barcode = 0x7f090077;

  public static final int barrier = 0x7f090078;

  public static final int barrier3 = 0x7f090079;

  public static final int barrier4 = 0x7f09007a;

  public static final int baseline = 0x7f09007b;

  public static final int beginning = 0x7f09007c;

  public static final int bg = 0x7f09007d;

  public static final int blankView = 0x7f09007e;

  public static final int blocking = 0x7f09007f;

  public static final int bot = 0x7f090080;

  public static final int bottom = 0x7f090081;

  /**
   * Set in the static block to 0x7f090082. Capital 'S' sorts before 'b', so this follows bottom
   * (…81) and precedes bottombar (…83). Like every blank final here, it cannot serve as a switch
   * case label.
   */
  public static final int bottomSeparator;

  public static final int bottombar = 0x7f090083;

  public static final int bottombox = 0x7f090084;

  public static final int bottombuttoncontainer = 0x7f090085;

  public static final int box = 0x7f090086;

  public static final int browser_actions_header_text = 0x7f090087;

  public static final int browser_actions_menu_item_icon = 0x7f090088;

  public static final int browser_actions_menu_item_text = 0x7f090089;

  public static final int browser_actions_menu_items = 0x7f09008a;

  public static final int browser_actions_menu_view = 0x7f09008b;

  public static final int browser_selector = 0x7f09008c;

  public static final int btActivate = 0x7f09008d;

  public static final int btLogin = 0x7f09008e;

  public static final int bt_close_error = 0x7f09008f;

  public static final int bt_done = 0x7f090090;

  public static final int bt_negative = 0x7f090091;

  public static final int bt_next = 0x7f090092;

  public static final int bt_positive = 0x7f090093;

  public static final int bt_prev = 0x7f090094;

  public static final int bt_submit = 0x7f090095;

  public static final int button = 0x7f090096;

  public static final int buttonPanel = 0x7f090097;

  public static final int buttonTextSpace = 0x7f090098;

  public static final int button_next = 0x7f090099;

  public static final int button_previous = 0x7f09009a;

  public static final int button_update_text = 0x7f09009b;

  public static final int button_view_result = 0x7f09009c;

  public static final int button_vote = 0x7f09009d;

  public static final int button_vote_now = 0x7f09009e;

  public static final int button_vote_now_or_view_result = 0x7f09009f;

  public static final int button_vote_now_or_view_result_agenda = 0x7f0900a0;

  public static final int buttons = 0x7f0900a1;

  public static final int calendarView = 0x7f0900a2;

  public static final int calendar_grid = 0x7f0900a3;

  public static final int calligraphy_tag_id = 0x7f0900a4;

  public static final int cancel = 0x7f0900a5;

  public static final int cancel_action = 0x7f0900a6;

  public static final int cancel_button = 0x7f0900a7;

  public static final int cancelbtn = 0x7f0900a8;

  public static final int caption = 0x7f0900a9;

  public static final int card_view = 0x7f0900aa;

  public static final int card_view_polls = 0x7f0900ab;

  public static final int cb_field = 0x7f0900ac;

  public static final int cb_topic = 0x7f0900ad;

  public static final int cell_1_text = 0x7f0900ae;

  public static final int cell_1_title = 0x7f0900af;

  public static final int cell_2_text = 0x7f0900b0;

  public static final int cell_2_title = 0x7f0900b1;

  public static final int cell_3_text = 0x7f0900b2;

  public static final int cell_3_title = 0x7f0900b3;

  public static final int cellbg = 0x7f0900b4;

  public static final int center = 0x7f0900b5;

  public static final int centerCrop = 0x7f0900b6;

  public static final int center_horizontal = 0x7f0900b7;

  public static final int center_vertical = 0x7f0900b8;

  public static final int chains = 0x7f0900b9;

  public static final int check_box_session_group = 0x7f0900ba;

  public static final int checkbox = 0x7f0900bb;

  public static final int checked = 0x7f0900bc;

  public static final int checkin = 0x7f0900bd;

  public static final int checkins_container = 0x7f0900be;

  public static final int checkins_counter_border_1 = 0x7f0900bf;

  public static final int checkins_counter_border_2 = 0x7f0900c0;

  public static final int checkins_counter_wrapper = 0x7f0900c1;

  public static final int checkins_in = 0x7f0900c2;

  public static final int checkins_in_lbl = 0x7f0900c3;

  public static final int checkins_in_ll = 0x7f0900c4;

  public static final int checkins_out = 0x7f0900c5;

  public static final int checkins_out_lbl = 0x7f0900c6;

  public static final int checkins_out_ll = 0x7f0900c7;

  public static final int checkins_total = 0x7f0900c8;

  public static final int checkins_total_lbl = 0x7f0900c9;

  public static final int checkins_total_ll = 0x7f0900ca;

  public static final int checkout = 0x7f0900cb;

  public static final int checkout_separator = 0x7f0900cc;

  public static final int chip = 0x7f0900cd;

  public static final int chip_group = 0x7f0900ce;

  public static final int chronometer = 0x7f0900cf;

  public static final int clearEnd = 0x7f0900d0;

  public static final int clearFilter = 0x7f0900d1;

  public static final int clearStart = 0x7f0900d2;

  public static final int clear_text = 0x7f0900d3;

  public static final int client_id = 0x7f0900d4;

  public static final int clip_horizontal = 0x7f0900d5;

  public static final int clip_vertical = 0x7f0900d6;

  public static final int close = 0x7f0900d7;

  public static final int closebutton = 0x7f0900d8;

  public static final int collapseActionView = 0x7f0900d9;

  public static final int collapsed = 0x7f0900da;

  public static final int color = 0x7f0900db;

  public static final int colored_toolbar = 0x7f0900dc;

  public static final int colouredtoolbar = 0x7f0900dd;

  public static final int column = 0x7f0900de;

  public static final int column_reverse = 0x7f0900df;

  public static final int company = 0x7f0900e0;

  public static final int confbag = 0x7f0900e1;

  public static final int confirm_button = 0x7f0900e2;

  public static final int confirmationbuttons = 0x7f0900e3;

  public static final int constraint_layout_contact = 0x7f0900e4;

  public static final int constraint_layout_notes = 0x7f0900e5;

  /**
   * Static-block value 0x7f0900e6, just after constraint_layout_notes (…e5). "contac" sorts before
   * "contai", so these contact names come before container. Not usable where Java demands a
   * constant expression.
   */
  public static final int contactImageView;

  /**
   * Receives 0x7f0900e7 in the static block, the next slot after contactImageView. Code comparing
   * ids against it must use an equality test rather than a case label.
   */
  public static final int contactLayout;

  /**
   * Static-block value 0x7f0900e8. Uppercase 'R' sorts before lowercase 's', so it precedes
   * contactsDiscoverInfo.
   */
  public static final int contactRequestsView;

  /**
   * Static-block value 0x7f0900e9, the last contact name before container at 0x7f0900ea. Reading
   * it triggers initialization of this class if that has not yet happened.
   */
  public static final int contactsDiscoverInfo;

  public static final int container = 0x7f0900ea;

  public static final int container2 = 0x7f0900eb;

  public static final int container_0 = 0x7f0900ec;

  public static final int container_1 = 0x7f0900ed;

  public static final int container_2 = 0x7f0900ee;

  public static final int container_3 = 0x7f0900ef;

  public static final int container_4 = 0x7f0900f0;

  public static final int container_5 = 0x7f0900f1;

  /**
   * A shorter name sorts before any longer name it prefixes. So container_5 is 0x7f0900f1,
   * container_5b 0x7f0900f2, and container_6 0x7f0900f3.
   */
  public static final int container_5b = 0x7f0900f2;

  public static final int container_6 = 0x7f0900f3;

  public static final int content = 0x7f0900f4;

  public static final int contentPanel = 0x7f0900f5;

  public static final int contentbox1 = 0x7f0900f6;

  public static final int conversation_name = 0x7f0900f7;

  public static final int coordinator = 0x7f0900f8;

  public static final int count = 0x7f0900f9;

  public static final int current_scene = 0x7f0900fa;

  public static final int currently_in_separator = 0x7f0900fb;

  public static final int curtime = 0x7f0900fc;

  public static final int custom = 0x7f0900fd;

  public static final int customPanel = 0x7f0900fe;

  public static final int cut = 0x7f0900ff;

  public static final int dark = 0x7f090100;

  public static final int dashboard_text = 0x7f090101;

  public static final int date = 0x7f090102;

  public static final int date_picker_actions = 0x7f090103;

  public static final int decline = 0x7f090104;

  public static final int declinemeetingintro = 0x7f090105;

  public static final int decor_content_parent = 0x7f090106;

  public static final int default_activity_button = 0x7f090107;

  public static final int description = 0x7f090108;

  public static final int descriptionsep = 0x7f090109;

  public static final int design_bottom_sheet = 0x7f09010a;

  public static final int design_menu_item_action_area = 0x7f09010b;

  public static final int design_menu_item_action_area_stub = 0x7f09010c;

  public static final int design_menu_item_text = 0x7f09010d;

  public static final int design_navigation_view = 0x7f09010e;

  public static final int dialog_button = 0x7f09010f;

  public static final int dimensions = 0x7f090110;

  public static final int direct = 0x7f090111;

  public static final int disableHome = 0x7f090112;

  /**
   * Blank final set to 0x7f090113 in the static block, between disableHome (…112) and
   * discoverContainer (…114). 'B' sorts before 'C', which puts it first among the discover names.
   */
  public static final int discoverButton;

  public static final int discoverContainer = 0x7f090114;

  /**
   * Static-block value 0x7f090115, after discoverContainer. It is not a compile-time constant, so
   * it cannot label a switch case.
   */
  public static final int discoverInfoButton;

  /**
   * Assigned 0x7f090116 in the static block. Its final modifier still forbids any later
   * reassignment once class initialization completes.
   */
  public static final int discoverLayout;

  /**
   * Static-block value 0x7f090117, directly before dismissContainer (…118). "disc" sorts before
   * "dism".
   */
  public static final int discoverPanel;

  public static final int dismissContainer = 0x7f090118;

  public static final int divider_country = 0x7f090119;

  public static final int divider_description = 0x7f09011a;

  public static final int divider_firstname = 0x7f09011b;

  public static final int divider_function = 0x7f09011c;

  public static final int divider_name = 0x7f09011d;

  public static final int divider_phone = 0x7f09011e;

  public static final int done = 0x7f09011f;

  public static final int downloadBadgeContactsLayout = 0x7f090120;

  public static final int downloadContactsCompletedView = 0x7f090121;

  /**
   * Static-block value 0x7f090122, after downloadContactsCompletedView (…121). 'V' sorts after
   * 'C', and both come before 'r' in drawer.
   */
  public static final int downloadView;

  /**
   * Static-block value 0x7f090123, the last slot before drawer at 0x7f090124. Usable in equality
   * checks but not as a switch case label.
   */
  public static final int dragedDiscoverButton;

  public static final int drawer = 0x7f090124;

  public static final int drawer_content = 0x7f090125;

  public static final int drawer_layout = 0x7f090126;

  public static final int drawer_top = 0x7f090127;

  public static final int drawer_top_image = 0x7f090128;

  public static final int drawer_top_text = 0x7f090129;

  public static final int dropdown_menu = 0x7f09012a;

  public static final int edComment = 0x7f09012b;

  public static final int edit = 0x7f09012c;

  public static final int editText = 0x7f09012d;

  public static final int editText_note = 0x7f09012e;

  public static final int edit_query = 0x7f09012f;

  public static final int edit_text_answer = 0x7f090130;

  public static final int edittext = 0x7f090131;

  public static final int email_button = 0x7f090132;

  public static final int empty = 0x7f090133;

  public static final int empty1 = 0x7f090134;

  /**
   * Static-block value 0x7f090135. '1' sorts before 'N', so empty1 (…134) comes first. All of
   * these uppercase-continued empty names precede empty_arrow_down at …13a.
   */
  public static final int emptyNearByView;

  /**
   * Static-block value 0x7f090136. Because emptyNearByView is a prefix of this name, this name
   * follows it directly.
   */
  public static final int emptyNearByViewRefreshLayout;

  /**
   * Static-block value 0x7f090137. 'R' sorts after 'N' and before 'S', so this name sits between
   * the NearBy pair and the Search pair.
   */
  public static final int emptyRefreshLayout;

  /**
   * Static-block value 0x7f090138. "SearchR" sorts before "SearchV", so this precedes
   * emptySearchView.
   */
  public static final int emptySearchRefreshLayout;

  /**
   * Static-block value 0x7f090139, the last of this blank-final run before the constant
   * empty_arrow_down at 0x7f09013a.
   */
  public static final int emptySearchView;

  public static final int empty_arrow_down = 0x7f09013a;

  public static final int empty_arrow_right = 0x7f09013b;

  public static final int empty_center_msg = 0x7f09013c;

  public static final int empty_view = 0x7f09013d;

  public static final int emptycontainer = 0x7f09013e;

  public static final int emptyimg = 0x7f09013f;

  public static final int end = 0x7f090140;

  public static final int end_padder = 0x7f090141;

  public static final int endtime = 0x7f090142;

  public static final int endtxt = 0x7f090143;

  public static final int enterAlways = 0x7f090144;

  public static final int enterAlwaysCollapsed = 0x7f090145;

  public static final int error = 0x7f090146;

  public static final int error_container = 0x7f090147;

  public static final int error_description = 0x7f090148;

  public static final int error_icon = 0x7f090149;

  public static final int error_msg = 0x7f09014a;

  public static final int error_ok_btn = 0x7f09014b;

  public static final int etEmail = 0x7f09014c;

  public static final int etText = 0x7f09014d;

  public static final int etTitle = 0x7f09014e;

  public static final int et_company = 0x7f09014f;

  public static final int et_company_attendee = 0x7f090150;

  public static final int et_country = 0x7f090151;

  public static final int et_description = 0x7f090152;

  public static final int et_email = 0x7f090153;

  public static final int et_firstname = 0x7f090154;

  public static final int et_function = 0x7f090155;

  public static final int et_input = 0x7f090156;

  public static final int et_interests = 0x7f090157;

  public static final int et_name = 0x7f090158;

  public static final int et_name_attendee = 0x7f090159;

  public static final int et_other = 0x7f09015a;

  public static final int et_phone = 0x7f09015b;

  public static final int et_post_text = 0x7f09015c;

  public static final int et_review = 0x7f09015d;

  public static final int et_search = 0x7f09015e;

  public static final int event_date = 0x7f09015f;

  public static final int event_delete = 0x7f090160;

  public static final int event_end_date = 0x7f090161;

  public static final int event_icon = 0x7f090162;

  public static final int event_icon_background = 0x7f090163;

  public static final int event_icon_wrapper = 0x7f090164;

  public static final int event_live = 0x7f090165;

  public static final int event_live_indicator = 0x7f090166;

  public static final int event_live_label = 0x7f090167;

  public static final int event_location = 0x7f090168;

  public static final int event_location_wrapper = 0x7f090169;

  public static final int event_name = 0x7f09016a;

  public static final int event_start_date = 0x7f09016b;

  public static final int exitUntilCollapsed = 0x7f09016c;

  public static final int expand = 0x7f09016d;

  public static final int expand_activities_button = 0x7f09016e;

  public static final int expanded = 0x7f09016f;

  public static final int expanded_menu = 0x7f090170;

  public static final int explanation = 0x7f090171;

  public static final int fab = 0x7f090172;

  public static final int fabDigitalPass = 0x7f090173;

  public static final int fade = 0x7f090174;

  public static final int fade_in = 0x7f090175;

  public static final int fade_in_out = 0x7f090176;

  public static final int fade_out = 0x7f090177;

  public static final int fast_scroller = 0x7f090178;

  public static final int fill = 0x7f090179;

  public static final int fill_horizontal = 0x7f09017a;

  public static final int fill_vertical = 0x7f09017b;

  public static final int filled = 0x7f09017c;

  public static final int filter = 0x7f09017d;

  public static final int filter_chip = 0x7f09017e;

  public static final int filterbtn = 0x7f09017f;

  public static final int fingerprint_container = 0x7f090180;

  public static final int fingerprint_label = 0x7f090181;

  public static final int fitCenter = 0x7f090182;

  public static final int fitToContents = 0x7f090183;

  public static final int fitXY = 0x7f090184;

  public static final int fixed = 0x7f090185;

  /**
   * Static-block value 0x7f090186. 'I' (0x49) sorts before '_' (0x5f), so this precedes
   * fl_form_screen (…187) and follows fixed (…185).
   */
  public static final int flInterests;

  public static final int fl_form_screen = 0x7f090187;

  public static final int fl_view = 0x7f090188;

  public static final int flex_end = 0x7f090189;

  public static final int flex_start = 0x7f09018a;

  public static final int flexbox = 0x7f09018b;

  public static final int flight_icon = 0x7f09018c;

  public static final int floorplan = 0x7f09018d;

  public static final int forever = 0x7f09018e;

  public static final int fragment_container_view_tag = 0x7f09018f;

  public static final int frame_for_fragment = 0x7f090190;

  public static final int frame_layout_session_list = 0x7f090191;

  public static final int frame_view_pager = 0x7f090192;

  public static final int from = 0x7f090193;

  public static final int fromTxt = 0x7f090194;

  public static final int fromtoDate = 0x7f090195;

  public static final int ga = 0x7f090196;

  public static final int ghost_view = 0x7f090197;

  public static final int ghost_view_holder = 0x7f090198;

  public static final int glide_custom_view_target_tag = 0x7f090199;

  public static final int gone = 0x7f09019a;

  public static final int gradient = 0x7f09019b;

  public static final int grid = 0x7f09019c;

  public static final int group = 0x7f09019d;

  public static final int group_chat_control = 0x7f09019e;

  public static final int group_chat_control_text = 0x7f09019f;

  public static final int group_divider = 0x7f0901a0;

  public static final int group_layouttransition_backup = 0x7f0901a1;

  public static final int groupcontainer = 0x7f0901a2;

  public static final int groups = 0x7f0901a3;

  public static final int hc_layoutContent = 0x7f0901a4;

  public static final int hc_selector = 0x7f0901a5;

  public static final int hc_text_middle = 0x7f0901a6;

  public static final int hc_text_top = 0x7f0901a7;

  public static final int head = 0x7f0901a8;

  public static final int header = 0x7f0901a9;

  public static final int header_bgimg = 0x7f0901aa;

  public static final int header_container = 0x7f0901ab;

  public static final int header_text = 0x7f0901ac;

  public static final int hidden = 0x7f0901ad;

  public static final int hideable = 0x7f0901ae;

  public static final int hint = 0x7f0901af;

  public static final int home = 0x7f0901b0;

  public static final int homeAsUp = 0x7f0901b1;

  public static final int hotel_icon = 0x7f0901b2;

  public static final int hsv_timeline = 0x7f0901b3;

  public static final int hybrid = 0x7f0901b4;

  public static final int icon = 0x7f0901b5;

  public static final int icon_forward = 0x7f0901b6;

  public static final int icon_group = 0x7f0901b7;

  public static final int icon_only = 0x7f0901b8;

  public static final int id_token_info = 0x7f0901b9;

  public static final int ifRoom = 0x7f0901ba;

  public static final int image = 0x7f0901bb;

  public static final int imageBarrier = 0x7f0901bc;

  public static final int imageView = 0x7f0901bd;

  public static final int image_button_checked_anonymous = 0x7f0901be;

  public static final int image_view_add_meetings = 0x7f0901bf;

  public static final int image_view_anonymous = 0x7f0901c0;

  public static final int image_view_arrow = 0x7f0901c1;

  public static final int image_view_chat = 0x7f0901c2;

  public static final int image_view_checkbox = 0x7f0901c3;

  public static final int image_view_email = 0x7f0901c4;

  public static final int image_view_empty_content = 0x7f0901c5;

  public static final int image_view_option = 0x7f0901c6;

  public static final int image_view_option_color = 0x7f0901c7;

  public static final int image_view_show_report_dialog_comments = 0x7f0901c8;

  public static final int image_view_star_my_agenda = 0x7f0901c9;

  public static final int image_view_star_my_agenda_timeline = 0x7f0901ca;

  public static final int imagesPager = 0x7f0901cb;

  public static final int imagetype = 0x7f0901cc;

  public static final int img = 0x7f0901cd;

  public static final int img_preview = 0x7f0901ce;

  public static final int info = 0x7f0901cf;

  public static final int information_icon = 0x7f0901d0;

  public static final int information_text = 0x7f0901d1;

  public static final int initial = 0x7f0901d2;

  public static final int innercontainer = 0x7f0901d3;

  public static final int innerheader = 0x7f0901d4;

  public static final int innerwrapper = 0x7f0901d5;

  /**
   * Static-block value 0x7f0901d6, between innerwrapper (…1d5) and invisible (…1d7). It is not a
   * constant expression, so a switch over ids has to test it outside the case labels.
   */
  public static final int interest;

  public static final int invisible = 0x7f0901d7;

  public static final int invitees = 0x7f0901d8;

  public static final int inviteescount = 0x7f0901d9;

  public static final int invitieestxt = 0x7f0901da;

  public static final int italic = 0x7f0901db;

  public static final int item_touch_helper_previous_elevation = 0x7f0901dc;

  /**
   * Prefix of the names that follow, so iv takes 0x7f0901dd. Then the uppercase-continued iv names
   * come, and after them all the iv_ names, since uppercase letters sort before '_'.
   */
  public static final int iv = 0x7f0901dd;

  /**
   * Static-block value 0x7f0901de, the first name after iv. It is read at run time and is not
   * inlined into callers the way the constant fields are.
   */
  public static final int ivConnect;

  /**
   * Static-block value 0x7f0901df. "Dec" sorts before "Def" and "Del", so this leads the three D
   * names.
   */
  public static final int ivDecline;

  /**
   * Static-block value 0x7f0901e0, before the constant ivDeleteImage at …1e1. Constant and
   * blank-final names interleave freely; only the name order fixes the value.
   */
  public static final int ivDefaultProfile;

  public static final int ivDeleteImage = 0x7f0901e1;

  /**
   * Static-block value 0x7f0901e2, between ivDeleteImage (…1e1) and ivNews (…1e3).
   */
  public static final int ivEdit;

  public static final int ivNews = 0x7f0901e3;

  /**
   * Static-block value 0x7f0901e4. "New" sorts before "Not", so ivNews precedes it, and ivPhoto
   * follows at …1e5.
   */
  public static final int ivNote;

  public static final int ivPhoto = 0x7f0901e5;

  public static final int ivPicture = 0x7f0901e6;

  /**
   * Static-block value 0x7f0901e7, after ivPicture (…1e6). "Pi" sorts before "Pr".
   */
  public static final int ivProfile;

  /**
   * Static-block value 0x7f0901e8. It directly follows ivProfile because that name is its prefix.
   */
  public static final int ivProfileImage;

  /**
   * Static-block value 0x7f0901e9, the last blank-final iv name before ivTwitter (…1ea).
   */
  public static final int ivRemove;

  public static final int ivTwitter = 0x7f0901ea;

  public static final int iv_agenda = 0x7f0901eb;

  public static final int iv_approve_question_moderator = 0x7f0901ec;

  public static final int iv_arrow_down = 0x7f0901ed;

  public static final int iv_attendee = 0x7f0901ee;

  public static final int iv_camera = 0x7f0901ef;

  public static final int iv_check_in = 0x7f0901f0;

  public static final int iv_check_out = 0x7f0901f1;

  public static final int iv_checkbox = 0x7f0901f2;

  public static final int iv_close = 0x7f0901f3;

  public static final int iv_comment_user_profile_picture = 0x7f0901f4;

  public static final int iv_delete_question = 0x7f0901f5;

  public static final int iv_deny_question_moderator = 0x7f0901f6;

  public static final int iv_dislike_question_attendee = 0x7f0901f7;

  public static final int iv_dislike_question_moderator = 0x7f0901f8;

  public static final int iv_dislike_question_speaker = 0x7f0901f9;

  public static final int iv_down_arrow = 0x7f0901fa;

  public static final int iv_edit = 0x7f0901fb;

  public static final int iv_edit_agenda = 0x7f0901fc;

  public static final int iv_form_loading_place_holder = 0x7f0901fd;

  public static final int iv_forward = 0x7f0901fe;

  public static final int iv_image = 0x7f0901ff;

  public static final int iv_image_field = 0x7f090200;

  public static final int iv_info = 0x7f090201;

  public static final int iv_like = 0x7f090202;

  public static final int iv_like_detail = 0x7f090203;

  public static final int iv_like_question_attendee = 0x7f090204;

  public static final int iv_like_question_moderator = 0x7f090205;

  public static final int iv_like_question_speaker = 0x7f090206;

  public static final int iv_logo = 0x7f090207;

  public static final int iv_mark_as_answered_question_moderator = 0x7f090208;

  public static final int iv_message = 0x7f090209;

  public static final int iv_other = 0x7f09020a;

  public static final int iv_picture = 0x7f09020b;

  public static final int iv_post_anonymously = 0x7f09020c;

  public static final int iv_post_image = 0x7f09020d;

  public static final int iv_post_type = 0x7f09020e;

  public static final int iv_profile_picture = 0x7f09020f;

  public static final int iv_profile_picture1 = 0x7f090210;

  public static final int iv_profile_picture2 = 0x7f090211;

  public static final int iv_profile_picture3 = 0x7f090212;

  public static final int iv_profile_post_type = 0x7f090213;

  public static final int iv_question_mark_as_answered_speaker = 0x7f090214;

  public static final int iv_remove = 0x7f090215;

  public static final int iv_reply = 0x7f090216;

  public static final int iv_report_abuse_post = 0x7f090217;

  public static final int iv_send = 0x7f090218;

  public static final int iv_send_to_screen_question_moderator = 0x7f090219;

  public static final int iv_send_to_speaker_question_moderator = 0x7f09021a;

  public static final int iv_session = 0x7f09021b;

  public static final int iv_session_location = 0x7f09021c;

  public static final int iv_session_speaker = 0x7f09021d;

  public static final int iv_share = 0x7f09021e;

  public static final int iv_share_post_on_social_media = 0x7f09021f;

  public static final int iv_social = 0x7f090220;

  public static final int iv_speaker = 0x7f090221;

  public static final int iv_star_1 = 0x7f090222;

  public static final int iv_star_2 = 0x7f090223;

  public static final int iv_star_3 = 0x7f090224;

  public static final int iv_star_4 = 0x7f090225;

  public static final int iv_star_5 = 0x7f090226;

  public static final int iv_success = 0x7f090227;

  public static final int iv_track_circle = 0x7f090228;

  public static final int iv_video_call = 0x7f090229;

  public static final int label = 0x7f09022a;

  public static final int labelBarrier = 0x7f09022b;

  /**
   * Static-block value 0x7f09022c. 'N' sorts after 'B' and before 'e', so it falls between
   * labelBarrier (…22b) and labeled (…22d).
   */
  public static final int labelNoInterests;

  public static final int labeled = 0x7f09022d;

  public static final int lang = 0x7f09022e;

  public static final int langtitle = 0x7f09022f;

  public static final int language = 0x7f090230;

  public static final int largeLabel = 0x7f090231;

  public static final int lbl_company = 0x7f090232;

  public static final int lbl_country = 0x7f090233;

  public static final int lbl_email = 0x7f090234;

  public static final int lbl_firstname = 0x7f090235;

  public static final int lbl_function = 0x7f090236;

  public static final int lbl_name = 0x7f090237;

  public static final int lbl_phone = 0x7f090238;

  public static final int leadtracking_label_explain_email_leads = 0x7f090239;

  public static final int leadtracking_label_explain_scan_code = 0x7f09023a;

  public static final int left = 0x7f09023b;

  public static final int left_icon = 0x7f09023c;

  public static final int left_stripe = 0x7f09023d;

  public static final int light = 0x7f09023e;

  public static final int linVp = 0x7f09023f;

  public static final int linalyContainer = 0x7f090240;

  public static final int line = 0x7f090241;

  public static final int line1 = 0x7f090242;

  public static final int line3 = 0x7f090243;

  public static final int line_after_sent_to_speaker = 0x7f090244;

  public static final int line_before_approve = 0x7f090245;

  public static final int line_before_deny = 0x7f090246;

  public static final int linearLayout = 0x7f090247;

  public static final int linear_agenda_session = 0x7f090248;

  public static final int linear_button_next_previous = 0x7f090249;

  public static final int linear_button_vote = 0x7f09024a;

  public static final int linear_circle = 0x7f09024b;

  public static final int linear_dates = 0x7f09024c;

  public static final int linear_filter_time_line = 0x7f09024d;

  /**
   * Uppercase 'F' sorts before lowercase 'a', so this takes 0x7f09024e ahead of
   * linear_layout_add_interest.
   */
  public static final int linear_layout_Filter = 0x7f09024e;

  /**
   * Static-block value 0x7f09024f, between linear_layout_Filter (…24e) and
   * linear_layout_attendee_options (…250). "add" sorts before "att".
   */
  public static final int linear_layout_add_interest;

  public static final int linear_layout_attendee_options = 0x7f090250;

  public static final int linear_layout_et = 0x7f090251;

  public static final int linear_layout_moderator_options_top = 0x7f090252;

  public static final int linear_layout_no_content = 0x7f090253;

  public static final int linear_layout_participant_images = 0x7f090254;

  public static final int linear_layout_speaker_options = 0x7f090255;

  public static final int linear_layout_tabs_ask_question = 0x7f090256;

  public static final int linear_poll_item = 0x7f090257;

  public static final int linear_recycle = 0x7f090258;

  public static final int linear_update_box = 0x7f090259;

  public static final int linear_vote_now_and_view_result = 0x7f09025a;

  public static final int lineupview = 0x7f09025b;

  public static final int lintime = 0x7f09025c;

  public static final int list = 0x7f09025d;

  public static final int listMode = 0x7f09025e;

  public static final int listView = 0x7f09025f;

  public static final int list_item = 0x7f090260;

  public static final int ll2 = 0x7f090261;

  public static final int ll3 = 0x7f090262;

  public static final int llActions = 0x7f090263;

  public static final int llDetails = 0x7f090264;

  public static final int ll_add_to_agenda = 0x7f090265;

  public static final int ll_check_in_msg = 0x7f090266;

  public static final int ll_checkbox_field = 0x7f090267;

  public static final int ll_detail = 0x7f090268;

  public static final int ll_dots_inside = 0x7f090269;

  public static final int ll_empty_view = 0x7f09026a;

  public static final int ll_location = 0x7f09026b;

  public static final int ll_msg_view = 0x7f09026c;

  public static final int ll_other = 0x7f09026d;

  public static final int ll_pic = 0x7f09026e;

  public static final int ll_picture_field_info = 0x7f09026f;

  public static final int ll_post_anonymous = 0x7f090270;

  public static final int ll_profile_picture = 0x7f090271;

  public static final int ll_radio_field = 0x7f090272;

  public static final int ll_seat_indicator = 0x7f090273;

  public static final int ll_seating = 0x7f090274;

  public static final int ll_share = 0x7f090275;

  public static final int ll_time = 0x7f090276;

  public static final int ll_time_layout = 0x7f090277;

  public static final int ll_time_line = 0x7f090278;

  public static final int ln_line = 0x7f090279;

  public static final int loadingIndicator = 0x7f09027a;

  public static final int loading_bar = 0x7f09027b;

  public static final int loading_container = 0x7f09027c;

  public static final int loading_description = 0x7f09027d;

  public static final int loading_label = 0x7f09027e;

  public static final int location = 0x7f09027f;

  public static final int location_wrapper = 0x7f090280;

  public static final int login = 0x7f090281;

  public static final int login_hint_value = 0x7f090282;

  public static final int login_title_login = 0x7f090283;

  public static final int loginintro = 0x7f090284;

  public static final int logout = 0x7f090285;

  public static final int logout_container = 0x7f090286;

  public static final int logouttxt = 0x7f090287;

  public static final int loopd_button_icon = 0x7f090288;

  public static final int loopd_button_progress_bar = 0x7f090289;

  public static final int loopd_button_text = 0x7f09028a;

  public static final int loopd_button_wrapper = 0x7f09028b;

  public static final int mTextViewTime = 0x7f09028c;

  public static final int main = 0x7f09028d;

  public static final int map = 0x7f09028e;

  public static final int marginSpace = 0x7f09028f;

  public static final int markerscontainer = 0x7f090290;

  public static final int masked = 0x7f090291;

  public static final int media_actions = 0x7f090292;

  public static final int meeting_date = 0x7f090293;

  public static final int meeting_date2 = 0x7f090294;

  public static final int meeting_image = 0x7f090295;

  public static final int meeting_points = 0x7f090296;

  public static final int meeting_points_label = 0x7f090297;

  public static final int menu = 0x7f090298;

  public static final int message = 0x7f090299;

  public static final int messageText = 0x7f09029a;

  public static final int messageType = 0x7f09029b;

  public static final int message_controls = 0x7f09029c;

  public static final int messages = 0x7f09029d;

  public static final int metric = 0x7f09029e;

  public static final int metrictitle = 0x7f09029f;

  public static final int metricunit = 0x7f0902a0;

  public static final int middle = 0x7f0902a1;

  public static final int mini = 0x7f0902a2;

  public static final int mode_in = 0x7f0902a3;

  public static final int mode_out = 0x7f0902a4;

  public static final int month_grid = 0x7f0902a5;

  public static final int month_navigation_bar = 0x7f0902a6;

  public static final int month_navigation_fragment_toggle = 0x7f0902a7;

  public static final int month_navigation_next = 0x7f0902a8;

  public static final int month_navigation_previous = 0x7f0902a9;

  public static final int month_title = 0x7f0902aa;

  public static final int morebtn = 0x7f0902ab;

  public static final int mtrl_calendar_day_selector_frame = 0x7f0902ac;

  public static final int mtrl_calendar_days_of_week = 0x7f0902ad;

  public static final int mtrl_calendar_frame = 0x7f0902ae;

  public static final int mtrl_calendar_main_pane = 0x7f0902af;

  public static final int mtrl_calendar_months = 0x7f0902b0;

  public static final int mtrl_calendar_selection_frame = 0x7f0902b1;

  public static final int mtrl_calendar_text_input_frame = 0x7f0902b2;

  public static final int mtrl_calendar_year_selector_frame = 0x7f0902b3;

  public static final int mtrl_card_checked_layer_id = 0x7f0902b4;

  public static final int mtrl_child_content_container = 0x7f0902b5;

  public static final int mtrl_internal_children_alpha_tag = 0x7f0902b6;

  public static final int mtrl_picker_fullscreen = 0x7f0902b7;

  public static final int mtrl_picker_header = 0x7f0902b8;

  public static final int mtrl_picker_header_selection_text = 0x7f0902b9;

  public static final int mtrl_picker_header_title_and_selection = 0x7f0902ba;

  public static final int mtrl_picker_header_toggle = 0x7f0902bb;

  public static final int mtrl_picker_text_input_date = 0x7f0902bc;

  public static final int mtrl_picker_text_input_range_end = 0x7f0902bd;

  public static final int mtrl_picker_text_input_range_start = 0x7f0902be;

  public static final int mtrl_picker_title_text = 0x7f0902bf;

  public static final int multiply = 0x7f0902c0;

  public static final int naamEvent = 0x7f0902c1;

  public static final int name = 0x7f0902c2;

  public static final int nav_controller_view_tag = 0x7f0902c3;

  public static final int nav_graph = 0x7f0902c4;

  public static final int nav_host_fragment = 0x7f0902c5;

  public static final int nav_host_fragment_container = 0x7f0902c6;

  public static final int navigate = 0x7f0902c7;

  public static final int navigation = 0x7f0902c8;

  public static final int navigation_header_container = 0x7f0902c9;

  public static final int never = 0x7f0902ca;

  public static final int next = 0x7f0902cb;

  public static final int noScroll = 0x7f0902cc;

  public static final int no_content = 0x7f0902cd;

  public static final int no_content_img = 0x7f0902ce;

  public static final int no_content_text = 0x7f0902cf;

  public static final int no_items = 0x7f0902d0;

  public static final int no_notes = 0x7f0902d1;

  public static final int noitems = 0x7f0902d2;

  public static final int none = 0x7f0902d3;

  public static final int normal = 0x7f0902d4;

  public static final int not_authorized = 0x7f0902d5;

  public static final int notification_background = 0x7f0902d6;

  public static final int notification_bell = 0x7f0902d7;

  public static final int notification_main_column = 0x7f0902d8;

  public static final int notification_main_column_container = 0x7f0902d9;

  public static final int notificationmain = 0x7f0902da;

  public static final int now = 0x7f0902db;

  public static final int nowcontainer = 0x7f0902dc;

  public static final int nowrap = 0x7f0902dd;

  public static final int number = 0x7f0902de;

  public static final int numberLT = 0x7f0902df;

  public static final int numchars = 0x7f0902e0;

  public static final int off = 0x7f0902e1;

  public static final int offline_container = 0x7f0902e2;

  public static final int offline_progress_bar = 0x7f0902e3;

  public static final int offline_refresh_icon = 0x7f0902e4;

  public static final int offline_separator = 0x7f0902e5;

  public static final int offline_subtitle = 0x7f0902e6;

  public static final int offline_switch = 0x7f0902e7;

  public static final int offline_title = 0x7f0902e8;

  public static final int ok = 0x7f0902e9;

  public static final int on = 0x7f0902ea;

  public static final int openNavigate = 0x7f0902eb;

  public static final int openSearch = 0x7f0902ec;

  public static final int other_points = 0x7f0902ed;

  public static final int outline = 0x7f0902ee;

  public static final int overlay = 0x7f0902ef;

  public static final int overlay_layout_params_backup = 0x7f0902f0;

  public static final int overlay_view = 0x7f0902f1;

  public static final int packed = 0x7f0902f2;

  public static final int pager = 0x7f0902f3;

  public static final int pagers = 0x7f0902f4;

  public static final int parallax = 0x7f0902f5;

  public static final int parent = 0x7f0902f6;

  public static final int parentMatrix = 0x7f0902f7;

  public static final int parentPanel = 0x7f0902f8;

  public static final int parent_matrix = 0x7f0902f9;

  public static final int participants_separator = 0x7f0902fa;

  public static final int password = 0x7f0902fb;

  public static final int password_toggle = 0x7f0902fc;

  public static final int pathdrawer = 0x7f0902fd;

  public static final int pbLoading = 0x7f0902fe;

  public static final int pb_loading = 0x7f0902ff;

  public static final int pb_loading_add_remove = 0x7f090300;

  public static final int pb_rating_1 = 0x7f090301;

  public static final int pb_rating_2 = 0x7f090302;

  public static final int pb_rating_3 = 0x7f090303;

  public static final int pb_rating_4 = 0x7f090304;

  public static final int pb_rating_5 = 0x7f090305;

  public static final int peekHeight = 0x7f090306;

  public static final int pending_intents_checkbox = 0x7f090307;

  public static final int people_pic_five = 0x7f090308;

  public static final int people_pic_four = 0x7f090309;

  public static final int people_pic_one = 0x7f09030a;

  public static final int people_pic_three = 0x7f09030b;

  public static final int people_pic_two = 0x7f09030c;

  public static final int percent = 0x7f09030d;

  /**
   * Static-block value 0x7f09030e. "ph" sorts after "pe" and before "pi", so it follows percent
   * (…30d).
   */
  public static final int photoOverlayMessageText;

  /**
   * Static-block value 0x7f09030f, just before picture at 0x7f090310. A read of it from elsewhere
   * requires this class to be initialized first.
   */
  public static final int photoOverlayShareButton;

  public static final int picture = 0x7f090310;

  public static final int pie_chart_view = 0x7f090311;

  public static final int pin = 0x7f090312;

  public static final int placeBadgeView = 0x7f090313;

  public static final int placeholder = 0x7f090314;

  public static final int popup = 0x7f090315;

  public static final int popupcontainer = 0x7f090316;

  public static final int preset_1 = 0x7f090317;

  public static final int preset_2 = 0x7f090318;

  public static final int preset_3 = 0x7f090319;

  public static final int prev = 0x7f09031a;

  public static final int prevnext = 0x7f09031b;

  public static final int privacy_container = 0x7f09031c;

  public static final int profilepictureurl = 0x7f09031d;

  public static final int prog = 0x7f09031e;

  public static final int progress = 0x7f09031f;

  /**
   * Static-block value 0x7f090320, right after progress (…31f). 'B' sorts before '_', so all four
   * progressBar names precede progress_circular at …324.
   */
  public static final int progressBar;

  /**
   * Static-block value 0x7f090321, one above progressBar, which is its prefix.
   */
  public static final int progressBar1;

  /**
   * Static-block value 0x7f090322. The digit suffixes 1, 2, 3 sort in numeric order here only
   * because each is a single digit.
   */
  public static final int progressBar2;

  /**
   * Static-block value 0x7f090323, the last blank final before progress_circular (…324).
   */
  public static final int progressBar3;

  public static final int progress_circular = 0x7f090324;

  public static final int progress_horizontal = 0x7f090325;

  public static final int progressbar = 0x7f090326;

  public static final int progressbarCircle = 0x7f090327;

  public static final int pull_to_refresh_image = 0x7f090328;

  public static final int pull_to_refresh_progress = 0x7f090329;

  public static final int pull_to_refresh_text = 0x7f09032a;

  public static final int pull_to_refresh_updated_at = 0x7f09032b;

  public static final int push = 0x7f09032c;

  public static final int push_notifications_list = 0x7f09032d;

  public static final int question = 0x7f09032e;

  public static final int radio = 0x7f09032f;

  public static final int ratingBar = 0x7f090330;

  public static final int rb_rating = 0x7f090331;

  public static final int rb_speaker = 0x7f090332;

  public static final int reauth = 0x7f090333;

  public static final int recent_events_wrapper = 0x7f090334;

  public static final int recycle_view_agenda_sessions = 0x7f090335;

  public static final int recycle_view_filters = 0x7f090336;

  public static final int recycle_view_pending_meetings = 0x7f090337;

  public static final int recycle_view_poll = 0x7f090338;

  public static final int recycle_view_polls = 0x7f090339;

  public static final int recycle_view_questions = 0x7f09033a;

  public static final int recycle_view_search_registrant = 0x7f09033b;

  public static final int recycle_view_session = 0x7f09033c;

  public static final int recycle_view_sessions_speaker = 0x7f09033d;

  public static final int recycle_view_speakers = 0x7f09033e;

  public static final int recyclerView = 0x7f09033f;

  /**
   * Static-block value 0x7f090340, directly after recyclerView (…33f), which is its prefix.
   */
  public static final int recyclerViewDiscoveredContact;

  /**
   * Static-block value 0x7f090341. 'M' sorts after 'D', and both sort before '_', so this precedes
   * recycler_view_option_with_color at …342.
   */
  public static final int recyclerViewMyContact;

  public static final int recycler_view_option_with_color = 0x7f090342;

  public static final int recycler_view_options = 0x7f090343;

  public static final int reference_view = 0x7f090344;

  public static final int refresh_token = 0x7f090345;

  public static final int refresh_token_info = 0x7f090346;

  public static final int rel_agenda_list = 0x7f090347;

  public static final int rel_answer_from_speaker = 0x7f090348;

  public static final int rel_approve_question_moderator = 0x7f090349;

  public static final int rel_attendee = 0x7f09034a;

  public static final int rel_attendee_anonynmous = 0x7f09034b;

  public static final int rel_attendee_data_input = 0x7f09034c;

  public static final int rel_attendee_detail = 0x7f09034d;

  public static final int rel_deny_question_moderator = 0x7f09034e;

  public static final int rel_dislike_attendee = 0x7f09034f;

  public static final int rel_dislike_question_moderator = 0x7f090350;

  public static final int rel_dislike_speaker = 0x7f090351;

  public static final int rel_like_attendee = 0x7f090352;

  public static final int rel_like_question_moderator = 0x7f090353;

  public static final int rel_like_speaker = 0x7f090354;

  public static final int rel_mark_as_question_moderator = 0x7f090355;

  public static final int rel_oval_chat = 0x7f090356;

  public static final int rel_oval_email = 0x7f090357;

  public static final int rel_oval_meeting = 0x7f090358;

  public static final int rel_oval_now = 0x7f090359;

  public static final int rel_pending_meetings = 0x7f09035a;

  public static final int rel_poll_answer = 0x7f09035b;

  public static final int rel_poll_question = 0x7f09035c;

  public static final int rel_poll_vote = 0x7f09035d;

  public static final int rel_question_type_answer = 0x7f09035e;

  public static final int rel_questioner_section = 0x7f09035f;

  public static final int rel_send_to_screen_question_moderator = 0x7f090360;

  public static final int rel_send_to_speaker_question_moderator = 0x7f090361;

  public static final int rel_session_location = 0x7f090362;

  public static final int rel_session_speaker = 0x7f090363;

  public static final int rel_show_speakers = 0x7f090364;

  public static final int rel_speaker_detail = 0x7f090365;

  public static final int rel_tabs = 0x7f090366;

  public static final int rel_type_question = 0x7f090367;

  public static final int relative_layout_bar_moderate = 0x7f090368;

  public static final int relative_layout_image_profile = 0x7f090369;

  public static final int relative_layout_image_profile_speaker = 0x7f09036a;

  public static final int relative_layout_moderator_options = 0x7f09036b;

  public static final int relative_layout_question_top = 0x7f09036c;

  public static final int relative_layout_speaker_top = 0x7f09036d;

  public static final int relative_layout_type_question = 0x7f09036e;

  public static final int relative_refresh_progress = 0x7f09036f;

  public static final int replybtn = 0x7f090370;

  public static final int retry = 0x7f090371;

  public static final int rich_editor = 0x7f090372;

  public static final int right = 0x7f090373;

  public static final int right_icon = 0x7f090374;

  public static final int right_side = 0x7f090375;

  public static final int right_stripe = 0x7f090376;

  public static final int rl_post_image = 0x7f090377;

  public static final int rl_top_leader = 0x7f090378;

  public static final int rootContainer = 0x7f090379;

  public static final int rounded = 0x7f09037a;

  public static final int rounded_image_attendee = 0x7f09037b;

  public static final int rounded_image_attendee_item = 0x7f09037c;

  public static final int rounded_image_participant = 0x7f09037d;

  public static final int rounded_image_registrant_item = 0x7f09037e;

  public static final int rounded_image_speaker = 0x7f09037f;

  public static final int routeacontainer = 0x7f090380;

  public static final int routebcontainer = 0x7f090381;

  public static final int routepicker = 0x7f090382;

  public static final int row = 0x7f090383;

  public static final int row_reverse = 0x7f090384;

  public static final int runningTransitions = 0x7f090385;

  public static final int rvPhotos = 0x7f090386;

  public static final int rv_comments = 0x7f090387;

  public static final int rv_data = 0x7f090388;

  public static final int rv_leader = 0x7f090389;

  public static final int rv_posts = 0x7f09038a;

  public static final int rv_reviews = 0x7f09038b;

  public static final int rv_speaker = 0x7f09038c;

  public static final int rv_suggestion = 0x7f09038d;

  public static final int rv_topic = 0x7f09038e;

  public static final int rv_topics = 0x7f09038f;

  public static final int satellite = 0x7f090390;

  public static final int save_non_transition_alpha = 0x7f090391;

  public static final int save_overlay_view = 0x7f090392;

  public static final int scale = 0x7f090393;

  public static final int scan = 0x7f090394;

  public static final int scan_change_camera = 0x7f090395;

  public static final int scan_flash = 0x7f090396;

  public static final int scan_manual_input = 0x7f090397;

  public static final int scanner = 0x7f090398;

  public static final int scene_layoutid_cache = 0x7f090399;

  public static final int screen = 0x7f09039a;

  public static final int scroll = 0x7f09039b;

  public static final int scrollIndicatorDown = 0x7f09039c;

  public static final int scrollIndicatorUp = 0x7f09039d;

  /**
   * Static-block value 0x7f09039e. 'V' sorts after 'I' and before '_', so it sits between
   * scrollIndicatorUp (…39d) and scroll_view (…39f). These two names differ only in case and
   * underscore, yet they carry distinct values.
   */
  public static final int scrollView;

  public static final int scroll_view = 0x7f09039f;

  public static final int scrollable = 0x7f0903a0;

  public static final int scroller = 0x7f0903a1;

  public static final int scrollview = 0x7f0903a2;

  public static final int search = 0x7f0903a3;

  /**
   * Static-block value 0x7f0903a4. It follows search (…3a3) and precedes search_badge (…3a5),
   * again because 'V' sorts before '_'.
   */
  public static final int searchView;

  public static final int search_badge = 0x7f0903a5;

  public static final int search_bar = 0x7f0903a6;

  public static final int search_box = 0x7f0903a7;

  public static final int search_button = 0x7f0903a8;

  public static final int search_cat = 0x7f0903a9;

  public static final int search_close_btn = 0x7f0903aa;

  public static final int search_edit_frame = 0x7f0903ab;

  public static final int search_go_btn = 0x7f0903ac;

  public static final int search_mag_icon = 0x7f0903ad;

  public static final int search_plate = 0x7f0903ae;

  public static final int search_src_text = 0x7f0903af;

  public static final int search_voice_btn = 0x7f0903b0;

  public static final int searchbtn = 0x7f0903b1;

  public static final int select_dialog_listview = 0x7f0903b2;

  public static final int select_meeting = 0x7f0903b3;

  public static final int selected = 0x7f0903b4;

  public static final int send = 0x7f0903b5;

  public static final int send_request = 0x7f0903b6;

  public static final int sendbtn = 0x7f0903b7;

  public static final int sendcont = 0x7f0903b8;

  public static final int sender = 0x7f0903b9;

  public static final int sep = 0x7f0903ba;

  public static final int sepInfo = 0x7f0903bb;

  public static final int separator = 0x7f0903bc;

  public static final int sequential = 0x7f0903bd;

  public static final int session = 0x7f0903be;

  public static final int session_register_button = 0x7f0903bf;

  public static final int session_register_button_prev = 0x7f0903c0;

  public static final int session_registration_container = 0x7f0903c1;

  public static final int session_registration_container_prev = 0x7f0903c2;

  public static final int session_unregister_button = 0x7f0903c3;

  public static final int session_unregister_button_prev = 0x7f0903c4;

  public static final int share = 0x7f0903c5;

  public static final int shortcut = 0x7f0903c6;

  public static final int should_get_bg = 0x7f0903c7;

  public static final int showCustom = 0x7f0903c8;

  public static final int showHome = 0x7f0903c9;

  public static final int showTitle = 0x7f0903ca;

  public static final int showon = 0x7f0903cb;

  public static final int shtop = 0x7f0903cc;

  public static final int side_line = 0x7f0903cd;

  public static final int sign_out = 0x7f0903ce;

  public static final int skipCollapsed = 0x7f0903cf;

  public static final int slide = 0x7f0903d0;

  /**
   * Static-block value 0x7f0903d1, between slide (…3d0) and smallLabel (…3d2). "sli" sorts before
   * "sma".
   */
  public static final int slidingLayout;

  public static final int smallLabel = 0x7f0903d2;

  public static final int snackbar_action = 0x7f0903d3;

  public static final int snackbar_text = 0x7f0903d4;

  public static final int snap = 0x7f0903d5;

  public static final int snapMargins = 0x7f0903d6;

  public static final int space1 = 0x7f0903d7;

  public static final int space_around = 0x7f0903d8;

  public static final int space_between = 0x7f0903d9;

  public static final int spacer = 0x7f0903da;

  public static final int spinner = 0x7f0903db;

  public static final int spinner_nav = 0x7f0903dc;

  public static final int spinner_nav_icon = 0x7f0903dd;

  public static final int splash = 0x7f0903de;

  public static final int splashloading = 0x7f0903df;

  public static final int splashloadingprogress = 0x7f0903e0;

  public static final int split_action_bar = 0x7f0903e1;

  public static final int spread = 0x7f0903e2;

  public static final int spread_inside = 0x7f0903e3;

  public static final int src_atop = 0x7f0903e4;

  public static final int src_in = 0x7f0903e5;

  public static final int src_over = 0x7f0903e6;

  public static final int standard = 0x7f0903e7;

  public static final int start = 0x7f0903e8;

  public static final int start_auth = 0x7f0903e9;

  public static final int starttime = 0x7f0903ea;

  public static final int starttxt = 0x7f0903eb;

  public static final int status_bar_latest_event_content = 0x7f0903ec;

  public static final int stretch = 0x7f0903ed;

  public static final int sub = 0x7f0903ee;

  public static final int sub1 = 0x7f0903ef;

  public static final int sub2 = 0x7f0903f0;

  public static final int sub3 = 0x7f0903f1;

  public static final int subjcont = 0x7f0903f2;

  public static final int submenuarrow = 0x7f0903f3;

  public static final int submit = 0x7f0903f4;

  public static final int submit_area = 0x7f0903f5;

  public static final int subtitle = 0x7f0903f6;

  public static final int suggestedContactsSeparator = 0x7f0903f7;

  public static final int suggestions_list = 0x7f0903f8;

  /**
   * Static-block value 0x7f0903f9. "sw" sorts after "su", so it follows suggestions_list (…3f8)
   * and leads the switch names.
   */
  public static final int swipeRefreshLayout;

  public static final int switchDiscoverable = 0x7f0903fa;

  public static final int switchDiscoverableDescription = 0x7f0903fb;

  public static final int switchDiscoverableLabel = 0x7f0903fc;

  public static final int switchDiscoverableParent = 0x7f0903fd;

  /**
   * Static-block value 0x7f0903fe. 'S' sorts after 'D' and before 'V', placing it after
   * switchDiscoverableParent (…3fd) and before switchView (…3ff).
   */
  public static final int switchShowInterest;

  public static final int switchView = 0x7f0903ff;

  public static final int switchViewParent = 0x7f090400;

  public static final int switch_topic = 0x7f090401;

  public static final int switchview = 0x7f090402;

  public static final int tabMode = 0x7f090403;

  public static final int tabs = 0x7f090404;

  public static final int tabs_container = 0x7f090405;

  public static final int tabs_pager = 0x7f090406;

  public static final int tabscontainer = 0x7f090407;

  public static final int tag_accessibility_actions = 0x7f090408;

  public static final int tag_accessibility_clickable_spans = 0x7f090409;

  public static final int tag_accessibility_heading = 0x7f09040a;

  public static final int tag_accessibility_pane_title = 0x7f09040b;

  public static final int tag_container = 0x7f09040c;

  public static final int tag_screen_reader_focusable = 0x7f09040d;

  public static final int tag_transition_group = 0x7f09040e;

  public static final int tag_unhandled_key_event_manager = 0x7f09040f;

  public static final int tag_unhandled_key_listeners = 0x7f090410;

  /**
   * Static-block value 0x7f090411, between tag_unhandled_key_listeners (…410) and terrain (…412).
   * "tem" sorts before "ter".
   */
  public static final int tempInterest;

  public static final int terrain = 0x7f090412;

  public static final int test_checkbox_android_button_tint = 0x7f090413;

  public static final int test_checkbox_app_button_tint = 0x7f090414;

  public static final int text = 0x7f090415;

  public static final int text2 = 0x7f090416;

  public static final int textEnd = 0x7f090417;

  public static final int textSpacerNoButtons = 0x7f090418;

  public static final int textSpacerNoTitle = 0x7f090419;

  public static final int textStart = 0x7f09041a;

  public static final int textView = 0x7f09041b;

  public static final int text_bold = 0x7f09041c;

  public static final int text_counter = 0x7f09041d;

  public static final int text_editor = 0x7f09041e;

  public static final int text_input_end_icon = 0x7f09041f;

  public static final int text_input_start_icon = 0x7f090420;

  public static final int text_month_year = 0x7f090421;

  public static final int text_view_filter_time_line = 0x7f090422;

  public static final int text_view_no_content_available = 0x7f090423;

  public static final int text_view_now = 0x7f090424;

  public static final int text_view_now_with_line = 0x7f090425;

  public static final int text_view_oops = 0x7f090426;

  public static final int text_view_option = 0x7f090427;

  public static final int text_view_pending_meeting_count = 0x7f090428;

  public static final int text_view_percentage = 0x7f090429;

  public static final int text_view_seat_name = 0x7f09042a;

  public static final int text_view_seat_name_heading = 0x7f09042b;

  public static final int text_view_seating_area = 0x7f09042c;

  public static final int text_view_seating_area_heading = 0x7f09042d;

  public static final int text_view_speaker_list_top = 0x7f09042e;

  public static final int text_view_speaker_name = 0x7f09042f;

  public static final int text_view_table_name = 0x7f090430;

  public static final int text_view_table_name_heading = 0x7f090431;

  public static final int text_view_topic_name = 0x7f090432;

  public static final int text_view_update_text = 0x7f090433;

  public static final int textinput_counter = 0x7f090434;

  public static final int textinput_error = 0x7f090435;

  public static final int textinput_helper_text = 0x7f090436;

  public static final int textview_header_title = 0x7f090437;

  public static final int time = 0x7f090438;

  public static final int timeago = 0x7f090439;

  public static final int timeindicator = 0x7f09043a;

  public static final int timelines = 0x7f09043b;

  public static final int timereference = 0x7f09043c;

  public static final int timestamp = 0x7f09043d;

  public static final int title = 0x7f09043e;

  public static final int titleDividerNoCustom = 0x7f09043f;

  public static final int title_template = 0x7f090440;

  public static final int titlemes = 0x7f090441;

  public static final int to = 0x7f090442;

  public static final int toTxt = 0x7f090443;

  public static final int together = 0x7f090444;

  public static final int toggle_facebook = 0x7f090445;

  public static final int toggle_instagram = 0x7f090446;

  public static final int toggle_news = 0x7f090447;

  public static final int toggle_twitter = 0x7f090448;

  public static final int toolbar = 0x7f090449;

  public static final int top = 0x7f09044a;

  public static final int topPanel = 0x7f09044b;

  /**
   * Static-block value 0x7f09044c. 'S' sorts after 'P', so it follows topPanel (…44b).
   */
  public static final int topSeparator;

  /**
   * Static-block value 0x7f09044d. Uppercase 'V' sorts before '_', so it precedes top_part at
   * …44e.
   */
  public static final int topView;

  public static final int top_part = 0x7f09044e;

  public static final int total_counter = 0x7f09044f;

  public static final int touch_outside = 0x7f090450;

  public static final int track_border_circle = 0x7f090451;

  public static final int track_circle = 0x7f090452;

  public static final int track_color = 0x7f090453;

  public static final int track_color1 = 0x7f090454;

  public static final int track_color2 = 0x7f090455;

  public static final int track_color3 = 0x7f090456;

  public static final int track_color4 = 0x7f090457;

  public static final int track_color5 = 0x7f090458;

  public static final int transitionAlpha = 0x7f090459;

  public static final int transitionImageContainer = 0x7f09045a;

  public static final int transitionImageView = 0x7f09045b;

  public static final int transitionName = 0x7f09045c;

  public static final int transitionPosition = 0x7f09045d;

  public static final int transitionTransform = 0x7f09045e;

  public static final int transition_current_scene = 0x7f09045f;

  public static final int transition_layout_save = 0x7f090460;

  public static final int transition_position = 0x7f090461;

  public static final int transition_scene_layoutid_cache = 0x7f090462;

  public static final int transition_transform = 0x7f090463;

  public static final int trash_action = 0x7f090464;

  public static final int travel_detail_container = 0x7f090465;

  /**
   * Static-block value 0x7f090466, right after travel_detail_container (…465). "tr" sorts before
   * "tv", which starts the tv run.
   */
  public static final int tvCompany;

  /**
   * Static-block value 0x7f090467. "Com" sorts before "Con", so tvCompany comes first.
   */
  public static final int tvConnect;

  /**
   * Static-block value 0x7f090468. "Conn" sorts before "Cont".
   */
  public static final int tvContactRequestCount;

  public static final int tvDesc = 0x7f090469;

  /**
   * Static-block value 0x7f09046a, between the constant tvDesc (…469) and tvDone (…46b).
   */
  public static final int tvDiscoverInfo;

  /**
   * Static-block value 0x7f09046b. As a blank final it cannot be a case label, unlike its constant
   * neighbour tvDesc.
   */
  public static final int tvDone;

  /**
   * Static-block value 0x7f09046c, before the constant tvForgotPassword (…46d). "Fi" sorts before
   * "Fo".
   */
  public static final int tvFirstName;

  public static final int tvForgotPassword = 0x7f09046d;

  /**
   * Static-block value 0x7f09046e. "Fu" sorts after "Fo", so it follows tvForgotPassword.
   */
  public static final int tvFunction;

  /**
   * Static-block value 0x7f09046f, between tvFunction and tvInitial.
   */
  public static final int tvHeader;

  /**
   * Static-block value 0x7f090470, just before the constant tvLabel at …471.
   */
  public static final int tvInitial;

  public static final int tvLabel = 0x7f090471;

  /**
   * Static-block value 0x7f090472. "Las" sorts after "Lab".
   */
  public static final int tvLastName;

  /**
   * Static-block value 0x7f090473, directly before tvNearByContactCount. It is the prefix-sharing
   * shorter name, so it comes first.
   */
  public static final int tvName;

  /**
   * Static-block value 0x7f090474, followed by the constant tvOR at …475.
   */
  public static final int tvNearByContactCount;

  /**
   * Upper-case 'R' in the second place sorts this tvOR ahead of any lowercase continuation, at
   * 0x7f090475.
   */
  public static final int tvOR = 0x7f090475;

  /**
   * Static-block value 0x7f090476, after tvOR. 'P' sorts after 'O'.
   */
  public static final int tvProfile;

  /**
   * Static-block value 0x7f090477. "Sk" sorts before "St" and "Su".
   */
  public static final int tvSkip;

  /**
   * Static-block value 0x7f090478, the last blank-final tv name. It precedes the constant tvSub at
   * …479.
   */
  public static final int tvStatus;

  public static final int tvSub = 0x7f090479;

  public static final int tvText = 0x7f09047a;

  public static final int tvTime = 0x7f09047b;

  public static final int tvTimeCount = 0x7f09047c;

  /**
   * Last of the tvX names at 0x7f09047d. 'T' (0x54) sorts before '_' (0x5f), so every tv_ name,
   * starting with tv_DislikeCount_question_attendee at …47e, follows.
   */
  public static final int tvTitle = 0x7f09047d;

  /**
   * Uppercase 'D' after the underscore sorts before every lowercase letter, so this precedes
   * tv_all_label.
   */
  public static final int tv_DislikeCount_question_attendee = 0x7f09047e;

  public static final int tv_all_label = 0x7f09047f;

  public static final int tv_answer = 0x7f090480;

  public static final int tv_auto_refresh = 0x7f090481;

  public static final int tv_category = 0x7f090482;

  public static final int tv_check_box_value = 0x7f090483;

  public static final int tv_check_in_status = 0x7f090484;

  public static final int tv_comment = 0x7f090485;

  public static final int tv_comment_time = 0x7f090486;

  public static final int tv_comment_user_initial = 0x7f090487;

  public static final int tv_comment_user_name = 0x7f090488;

  public static final int tv_comments = 0x7f090489;

  public static final int tv_company = 0x7f09048a;

  public static final int tv_company_name_attendee = 0x7f09048b;

  public static final int tv_company_name_questioner = 0x7f09048c;

  public static final int tv_company_name_speaker = 0x7f09048d;

  public static final int tv_contact_function = 0x7f09048e;

  public static final int tv_contact_mood = 0x7f09048f;

  public static final int tv_contact_name = 0x7f090490;

  public static final int tv_content_not_available = 0x7f090491;

  public static final int tv_desc = 0x7f090492;

  public static final int tv_description = 0x7f090493;

  public static final int tv_detail = 0x7f090494;

  public static final int tv_dislikeCount_question_moderator = 0x7f090495;

  public static final int tv_dislikeCount_question_speaker = 0x7f090496;

  public static final int tv_dots = 0x7f090497;

  public static final int tv_download_pass = 0x7f090498;

  public static final int tv_error = 0x7f090499;

  public static final int tv_error_cb = 0x7f09049a;

  public static final int tv_filter_item_name = 0x7f09049b;

  public static final int tv_filter_name = 0x7f09049c;

  public static final int tv_filter_type = 0x7f09049d;

  public static final int tv_form_success = 0x7f09049e;

  public static final int tv_indicator = 0x7f09049f;

  public static final int tv_initial = 0x7f0904a0;

  public static final int tv_label = 0x7f0904a1;

  public static final int tv_label_company = 0x7f0904a2;

  public static final int tv_label_name = 0x7f0904a3;

  public static final int tv_label_review = 0x7f0904a4;

  public static final int tv_like = 0x7f0904a5;

  public static final int tv_likeCount_question_attendee = 0x7f0904a6;

  public static final int tv_likeCount_question_moderator = 0x7f0904a7;

  public static final int tv_likeCount_question_speaker = 0x7f0904a8;

  public static final int tv_like_detail = 0x7f0904a9;

  public static final int tv_live_polling = 0x7f0904aa;

  public static final int tv_location = 0x7f0904ab;

  public static final int tv_max_rating = 0x7f0904ac;

  public static final int tv_message = 0x7f0904ad;

  public static final int tv_moderated_label = 0x7f0904ae;

  public static final int tv_msg_desc = 0x7f0904af;

  public static final int tv_msg_title = 0x7f0904b0;

  public static final int tv_name = 0x7f0904b1;

  public static final int tv_name1 = 0x7f0904b2;

  public static final int tv_name2 = 0x7f0904b3;

  public static final int tv_name3 = 0x7f0904b4;

  public static final int tv_name_attendee = 0x7f0904b5;

  public static final int tv_name_questioner = 0x7f0904b6;

  public static final int tv_name_speaker = 0x7f0904b7;

  public static final int tv_no_content = 0x7f0904b8;

  public static final int tv_note = 0x7f0904b9;

  public static final int tv_open_wallet = 0x7f0904ba;

  public static final int tv_picture_field_info = 0x7f0904bb;

  public static final int tv_point1 = 0x7f0904bc;

  public static final int tv_point2 = 0x7f0904bd;

  public static final int tv_point3 = 0x7f0904be;

  public static final int tv_points = 0x7f0904bf;

  public static final int tv_poll_participant_count = 0x7f0904c0;

  public static final int tv_poll_question = 0x7f0904c1;

  public static final int tv_poll_question_votes = 0x7f0904c2;

  public static final int tv_poll_status = 0x7f0904c3;

  public static final int tv_poll_time = 0x7f0904c4;

  public static final int tv_poll_title = 0x7f0904c5;

  public static final int tv_polls_not_available = 0x7f0904c6;

  public static final int tv_position = 0x7f0904c7;

  public static final int tv_post = 0x7f0904c8;

  public static final int tv_post_anonymously = 0x7f0904c9;

  public static final int tv_post_question_anonymously = 0x7f0904ca;

  public static final int tv_post_text = 0x7f0904cb;

  public static final int tv_post_time = 0x7f0904cc;

  public static final int tv_profile_initial = 0x7f0904cd;

  public static final int tv_profile_initial1 = 0x7f0904ce;

  public static final int tv_profile_initial2 = 0x7f0904cf;

  public static final int tv_profile_initial3 = 0x7f0904d0;

  public static final int tv_profile_initial_speaker = 0x7f0904d1;

  public static final int tv_question = 0x7f0904d2;

  public static final int tv_question_not_available = 0x7f0904d3;

  public static final int tv_question_number = 0x7f0904d4;

  public static final int tv_question_status = 0x7f0904d5;

  public static final int tv_question_to_speaker = 0x7f0904d6;

  public static final int tv_questioner_company_name = 0x7f0904d7;

  public static final int tv_questioner_name = 0x7f0904d8;

  public static final int tv_questioner_name_anonymous = 0x7f0904d9;

  public static final int tv_questioner_name_center = 0x7f0904da;

  public static final int tv_rank = 0x7f0904db;

  public static final int tv_rating = 0x7f0904dc;

  public static final int tv_rating_1 = 0x7f0904dd;

  public static final int tv_rating_2 = 0x7f0904de;

  public static final int tv_rating_3 = 0x7f0904df;

  public static final int tv_rating_4 = 0x7f0904e0;

  public static final int tv_rating_5 = 0x7f0904e1;

  public static final int tv_rating_description = 0x7f0904e2;

  public static final int tv_rating_title = 0x7f0904e3;

  public static final int tv_rating_value = 0x7f0904e4;

  public static final int tv_registrant_checkin_status = 0x7f0904e5;

  public static final int tv_registrant_company_name = 0x7f0904e6;

  public static final int tv_registrant_name = 0x7f0904e7;

  public static final int tv_reply = 0x7f0904e8;

  public static final int tv_review = 0x7f0904e9;

  public static final int tv_review_agenda = 0x7f0904ea;

  public static final int tv_review_time = 0x7f0904eb;

  public static final int tv_session_date = 0x7f0904ec;

  public static final int tv_session_date_and_time = 0x7f0904ed;

  public static final int tv_session_end_time = 0x7f0904ee;

  public static final int tv_session_label = 0x7f0904ef;

  public static final int tv_session_location = 0x7f0904f0;

  public static final int tv_session_name = 0x7f0904f1;

  public static final int tv_session_premium_extra_line = 0x7f0904f2;

  public static final int tv_session_speakers = 0x7f0904f3;

  public static final int tv_session_start_time = 0x7f0904f4;

  public static final int tv_session_title = 0x7f0904f5;

  public static final int tv_share_post_on_social_media = 0x7f0904f6;

  public static final int tv_social = 0x7f0904f7;

  public static final int tv_speaker = 0x7f0904f8;

  public static final int tv_speaker_label = 0x7f0904f9;

  public static final int tv_speaker_name = 0x7f0904fa;

  public static final int tv_speaker_name_center = 0x7f0904fb;

  public static final int tv_status = 0x7f0904fc;

  public static final int tv_text = 0x7f0904fd;

  public static final int tv_title = 0x7f0904fe;

  public static final int tv_topic = 0x7f0904ff;

  public static final int tv_total_rating = 0x7f090500;

  public static final int tv_total_rating_1 = 0x7f090501;

  public static final int tv_total_rating_2 = 0x7f090502;

  public static final int tv_total_rating_3 = 0x7f090503;

  public static final int tv_total_rating_4 = 0x7f090504;

  public static final int tv_total_rating_5 = 0x7f090505;

  public static final int tv_type_your_question = 0x7f090506;

  public static final int tv_user_rating = 0x7f090507;

  public static final int tv_word = 0x7f090508;

  public static final int tweet = 0x7f090509;

  public static final int twoDScrollView = 0x7f09050a;

  public static final int txtvwUnreadCount = 0x7f09050b;

  public static final int type_meeting = 0x7f09050c;

  public static final int unable = 0x7f09050d;

  public static final int unable_to_connect_label = 0x7f09050e;

  public static final int unchecked = 0x7f09050f;

  public static final int uniform = 0x7f090510;

  public static final int unlabeled = 0x7f090511;

  public static final int unreadIndicator = 0x7f090512;

  public static final int unread_action = 0x7f090513;

  public static final int up = 0x7f090514;

  public static final int url = 0x7f090515;

  public static final int useLogo = 0x7f090516;

  public static final int userinfo_card = 0x7f090517;

  public static final int userinfo_json = 0x7f090518;

  public static final int userinfo_name = 0x7f090519;

  public static final int userinfo_profile = 0x7f09051a;

  public static final int username = 0x7f09051b;

  public static final int username2 = 0x7f09051c;

  public static final int version = 0x7f09051d;

  public static final int videoCallContainer = 0x7f09051e;

  public static final int view = 0x7f09051f;

  /**
   * Static-block value 0x7f090520, directly after view (…51f), its prefix. It starts the
   * uppercase-continued view names, all of which precede the view_ names.
   */
  public static final int viewBackground;

  /**
   * Static-block value 0x7f090521, before the constant viewEmail at …522.
   */
  public static final int viewContactRequest;

  public static final int viewEmail = 0x7f090522;

  /**
   * Static-block value 0x7f090523. 'I' sorts after 'E', and this shorter name is a prefix-sharing
   * sibling of the Interest names, coming ahead of them.
   */
  public static final int viewImage;

  /**
   * Static-block value 0x7f090524. It directly precedes viewInterestSetting because it is that
   * name's prefix.
   */
  public static final int viewInterest;

  /**
   * Static-block value 0x7f090525, followed by the constant viewMap at …526.
   */
  public static final int viewInterestSetting;

  public static final int viewMap = 0x7f090526;

  /**
   * Static-block value 0x7f090527, between viewMap and viewPager. 'N' sorts between 'M' and 'P'.
   */
  public static final int viewNearByContact;

  public static final int viewPager = 0x7f090528;

  public static final int viewPosts = 0x7f090529;

  /**
   * Static-block value 0x7f09052a. "Pr" sorts after "Pa" and "Po", so this follows viewPosts
   * (…529).
   */
  public static final int viewProgress;

  public static final int viewSeparator = 0x7f09052b;

  public static final int viewTab = 0x7f09052c;

  public static final int viewTopSeparator = 0x7f09052d;

  /**
   * Static-block value 0x7f09052e, after viewTopSeparator (…52d). 'Y' sorts before '_', so it
   * precedes view_add_picture_location at …52f.
   */
  public static final int viewYouAreSet;

  public static final int view_add_picture_location = 0x7f09052f;

  public static final int view_add_post = 0x7f090530;

  public static final int view_anonymous_separator = 0x7f090531;

  public static final int view_check_in = 0x7f090532;

  public static final int view_current_time = 0x7f090533;

  public static final int view_data = 0x7f090534;

  public static final int view_detail = 0x7f090535;

  public static final int view_detail_separator = 0x7f090536;

  public static final int view_details = 0x7f090537;

  public static final int view_empty = 0x7f090538;

  public static final int view_error = 0x7f090539;

  public static final int view_error_cb = 0x7f09053a;

  public static final int view_filter = 0x7f09053b;

  public static final int view_leader_board = 0x7f09053c;

  public static final int view_like = 0x7f09053d;

  public static final int view_loading = 0x7f09053e;

  public static final int view_no_content = 0x7f09053f;

  public static final int view_now_line = 0x7f090540;

  public static final int view_now_point = 0x7f090541;

  public static final int view_offset_helper = 0x7f090542;

  public static final int view_on_social = 0x7f090543;

  public static final int view_over = 0x7f090544;

  public static final int view_pager_indicator = 0x7f090545;

  public static final int view_pager_seating = 0x7f090546;

  public static final int view_post_detail = 0x7f090547;

  public static final int view_post_image_text = 0x7f090548;

  public static final int view_post_share = 0x7f090549;

  public static final int view_profile = 0x7f09054a;

  public static final int view_profile_image = 0x7f09054b;

  public static final int view_profile_pic = 0x7f09054c;

  public static final int view_profile_pic1 = 0x7f09054d;

  public static final int view_profile_pic2 = 0x7f09054e;

  public static final int view_profile_pic3 = 0x7f09054f;

  public static final int view_rating = 0x7f090550;

  public static final int view_rating_details = 0x7f090551;

  public static final int view_rating_separator_top = 0x7f090552;

  public static final int view_refresh = 0x7f090553;

  public static final int view_reply = 0x7f090554;

  public static final int view_review = 0x7f090555;

  public static final int view_review_agenda = 0x7f090556;

  public static final int view_review_rating = 0x7f090557;

  public static final int view_search_separator = 0x7f090558;

  public static final int view_sep1 = 0x7f090559;

  public static final int view_sep2 = 0x7f09055a;

  public static final int view_sep3 = 0x7f09055b;

  public static final int view_separator = 0x7f09055c;

  public static final int view_share = 0x7f09055d;

  public static final int view_share_on_facebook = 0x7f09055e;

  public static final int view_share_post_on_social_media = 0x7f09055f;

  public static final int view_swipe_refresh = 0x7f090560;

  public static final int view_user_profile = 0x7f090561;

  public static final int viewerpager = 0x7f090562;

  public static final int viewpager = 0x7f090563;

  public static final int visible = 0x7f090564;

  public static final int visible_removing_fragment_view_tag = 0x7f090565;

  public static final int voting_closed = 0x7f090566;

  public static final int webModuleFragment = 0x7f090567;

  public static final int webview = 0x7f090568;

  public static final int wide = 0x7f090569;

  public static final int widget = 0x7f09056a;

  public static final int withText = 0x7f09056b;

  public static final int wrap = 0x7f09056c;

  public static final int wrap_company = 0x7f09056d;

  public static final int wrap_content = 0x7f09056e;

  public static final int wrap_country = 0x7f09056f;

  public static final int wrap_email = 0x7f090570;

  public static final int wrap_firstname = 0x7f090571;

  public static final int wrap_function = 0x7f090572;

  public static final int wrap_name = 0x7f090573;

  public static final int wrap_phone = 0x7f090574;

  public static final int wrap_reverse = 0x7f090575;

  public static final int wrapper = 0x7f090576;

  public static final int wv = 0x7f090577;

  public static final int zxing_back_button = 0x7f090578;

  public static final int zxing_barcode_scanner = 0x7f090579;

  public static final int zxing_barcode_surface = 0x7f09057a;

  public static final int zxing_camera_error = 0x7f09057b;

  public static final int zxing_decode = 0x7f09057c;

  public static final int zxing_decode_failed = 0x7f09057d;

  public static final int zxing_decode_succeeded = 0x7f09057e;

  public static final int zxing_possible_result_points = 0x7f09057f;

  public static final int zxing_preview_failed = 0x7f090580;

  public static final int zxing_prewiew_size_ready = 0x7f090581;

  public static final int zxing_status_view = 0x7f090582;

  /**
   * Highest value, 0x7f090583. With the lowest at 0x7f090000, the table spans 0x584, that is 1412
   * consecutive values. Any new name would have to take a free slot or shift every later value,
   * and any stored copy of an old number would then stop matching.
   */
  public static final int zxing_viewfinder_view = 0x7f090583;

  // These ids are assigned at class initialization, so they are not compile-time constants.
  static {
    // A blank static final must be assigned exactly once before class initialization ends.
    // Dropping one of these lines, or assigning a field twice, is a compile error. Constant fields
    // already hold their values when this block runs, so only these names change from 0 here.
    avatarsContainer = 0x7f09006e;
    bottomSeparator = 0x7f090082;
    contactImageView = 0x7f0900e6;
    contactLayout = 0x7f0900e7;
    contactRequestsView = 0x7f0900e8;
    contactsDiscoverInfo = 0x7f0900e9;
    discoverButton = 0x7f090113;
    discoverInfoButton = 0x7f090115;
    discoverLayout = 0x7f090116;
    discoverPanel = 0x7f090117;
    downloadView = 0x7f090122;
    dragedDiscoverButton = 0x7f090123;
    emptyNearByView = 0x7f090135;
    emptyNearByViewRefreshLayout = 0x7f090136;
    emptyRefreshLayout = 0x7f090137;
    emptySearchRefreshLayout = 0x7f090138;
    emptySearchView = 0x7f090139;
    flInterests = 0x7f090186;
    // The assignments follow the same name order as the declarations, so each value here can be
    // checked against its neighbours in the field list above.
    interest = 0x7f0901d6;
    ivConnect = 0x7f0901de;
    ivDecline = 0x7f0901df;
    ivDefaultProfile = 0x7f0901e0;
    ivEdit = 0x7f0901e2;
    ivNote = 0x7f0901e4;
    ivProfile = 0x7f0901e7;
    ivProfileImage = 0x7f0901e8;
    ivRemove = 0x7f0901e9;
    labelNoInterests = 0x7f09022c;
    linear_layout_add_interest = 0x7f09024f;
    photoOverlayMessageText = 0x7f09030e;
    photoOverlayShareButton = 0x7f09030f;
    // The four progressBar ids take four consecutive values, 0x7f090320 to 0x7f090323, matching
    // their sorted declaration order.
    progressBar = 0x7f090320;
    progressBar1 = 0x7f090321;
    progressBar2 = 0x7f090322;
    progressBar3 = 0x7f090323;
    recyclerViewDiscoveredContact = 0x7f090340;
    recyclerViewMyContact = 0x7f090341;
    scrollView = 0x7f09039e;
    searchView = 0x7f0903a4;
    slidingLayout = 0x7f0903d1;
    swipeRefreshLayout = 0x7f0903f9;
    switchShowInterest = 0x7f0903fe;
    tempInterest = 0x7f090411;
    topSeparator = 0x7f09044c;
    topView = 0x7f09044d;
    // The tv names here skip the values taken by constant tv fields, for example 0x7f090469 held
    // by tvDesc, which is why the sequence has gaps in this block.
    tvCompany = 0x7f090466;
    tvConnect = 0x7f090467;
    tvContactRequestCount = 0x7f090468;
    tvDiscoverInfo = 0x7f09046a;
    tvDone = 0x7f09046b;
    tvFirstName = 0x7f09046c;
    tvFunction = 0x7f09046e;
    tvHeader = 0x7f09046f;
    tvInitial = 0x7f090470;
    tvLastName = 0x7f090472;
    tvName = 0x7f090473;
    tvNearByContactCount = 0x7f090474;
    tvProfile = 0x7f090476;
    tvSkip = 0x7f090477;
    tvStatus = 0x7f090478;
    viewBackground = 0x7f090520;
    viewContactRequest = 0x7f090521;
    viewImage = 0x7f090523;
    viewInterest = 0x7f090524;
    viewInterestSetting = 0x7f090525;
    viewNearByContact = 0x7f090527;
    viewProgress = 0x7f09052a;
    // Last assignment, 0x7f09052e. Once this line runs, class initialization is complete, and
    // every field in the table holds its final value for the rest of the run.
    viewYouAreSet = 0x7f09052e;
  }
}
