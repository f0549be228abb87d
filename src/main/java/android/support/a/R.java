package android.support.a;

public final class R {

  public static final class id {
    public static final int action_container = 2131099649;
    public static final int action_divider = 2131099650;
    public static final int action_image = 2131099651;
    public static final int action_text = 2131099652;
    public static final int actions = 2131099653;
    public static final int async = 2131099657;
    public static final int blocking = 2131099659;
    public static final int chronometer = 2131099666;
    public static final int forever = 2131099684;
    public static final int icon = 2131099685;
    public static final int icon_group = 2131099686;
    public static final int info = 2131099688;
    public static final int italic = 2131099690;
    public static final int line1 = 2131099693;
    public static final int line3 = 2131099694;
    public static final int normal = 2131099728;
    public static final int notification_background = 2131099729;
    public static final int notification_main_column = 2131099730;
    public static final int notification_main_column_container = 2131099731;
    public static final int right_icon = 2131099739;
    public static final int right_side = 2131099740;
    public static final int tag_transition_group;
    public static final int tag_unhandled_key_event_manager;
    public static final int tag_unhandled_key_listeners;
    public static final int text = 2131099750;
    public static final int text2 = 2131099751;
    public static final int time = 2131099752;
    public static final int title = 2131099753;

    static {
      tag_transition_group = 2131099747;
      tag_unhandled_key_event_manager = 2131099748;
      tag_unhandled_key_listeners = 2131099749;
    }
  }
}
