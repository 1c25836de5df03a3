package app.zalraria.server;

public final class R {
  private R() {
  }

  public static final class color {
    public static int accent = 2131034137;

    public static int bg = 2131034146;

    public static int border = 2131034147;

    public static int surface = 2131035051;

    public static int text = 2131035058;

    public static int text_muted = 2131035059;

    private color() {
    }
  }

  public static final class drawable {
    public static int card = 2131165313;

    public static int ic_stat_stream = 2131165340;

    private drawable() {
    }
  }

  public static final class id {
    public static int address = 2131230791;

    public static int connectCard = 2131230846;

    public static int findRokus = 2131230913;

    public static int ip = 2131230954;

    public static int name = 2131231028;

    public static int nowCard = 2131231050;

    public static int nowStats = 2131231051;

    public static int nowTitle = 2131231052;

    public static int rokuHint = 2131231102;

    public static int rokuIp = 2131231103;

    public static int rokuList = 2131231104;

    public static int send = 2131231130;

    public static int sendIp = 2131231131;

    public static int status = 2131231166;

    public static int toggle = 2131231208;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int item_roku = 2131427375;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int channel_name = 2131689514;

    public static int connect_body = 2131689519;

    public static int connect_manual = 2131689520;

    public static int connect_title = 2131689521;

    public static int find_rokus = 2131689527;

    public static int footer = 2131689528;

    public static int intro = 2131689531;

    public static int no_rokus = 2131689640;

    public static int notification_title = 2131689641;

    public static int now_stats = 2131689642;

    public static int now_streaming = 2131689643;

    public static int paired = 2131689644;

    public static int pick_roku = 2131689650;

    public static int roku_ip_hint = 2131689651;

    public static int searching = 2131689654;

    public static int send_to_roku = 2131689657;

    public static int start = 2131689660;

    public static int start_first = 2131689661;

    public static int status_running = 2131689663;

    public static int status_stopped = 2131689664;

    public static int stop = 2131689665;

    private string() {
    }
  }

  public static final class style {
    public static int Body = 2131755298;

    public static int Button = 2131755299;

    public static int ButtonOutline = 2131755300;

    public static int Caption = 2131755301;

    public static int Card = 2131755302;

    public static int Heading = 2131755306;

    public static int Mono = 2131755327;

    public static int Theme_Zalraria = 2131755711;

    public static int Title = 2131755832;

    private style() {
    }
  }
}
