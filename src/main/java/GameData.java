/**
 * Holds the game's fixed data as static fields: screen type ids, user-facing text, and numeric
 * tables for tracks, rewards, opponents, cars and sprite regions. The class has no methods.
 * Several car tables (carNames, carPrices, priceThresholds, carLevelStats and carUpgradeLevels)
 * each have eight entries, so one index from 0 to 7 is valid for all of them, and adding a car
 * means growing each one. Fields initialize in textual order when the class is first initialized,
 * and the screen id counter depends on that order. Most fields are public and non-final, and even
 * the final arrays have mutable elements, so any class can change this shared state for every
 * reader.
 */
public final class GameData {
  /**
   * Both keys are non-final, so any class can reassign them. Each is ten ASCII characters long,
   * and they differ only in their last four.
   */
  public static String gameKeyName = "zhuzhugame", rankKeyName = "zhuzhurand";

  /**
   * Both values are 24-bit 0xRRGGBB numbers with a zero top byte and no alpha component; for
   * example, backgroundColor has red 0x48, green 0x2D and blue 0x12.
   */
  public static int backgroundColor = 0x482D12, highlightColor = 0xFFB91B;

  // counter that hands out the consecutive type ids below
  private static byte nextTypeId = 1;

  /**
   * Each id takes the next counter value in declaration order, so SCREEN_TITLE through
   * SCREEN_INTRO are 1 through 14 and the counter ends at 15. Inserting or reordering a
   * declaration renumbers every id after it. The counter is declared above because a static initializer may not read a field
   * declared later by its simple name. As a byte it would wrap to negative after 127.
   */
  public final static byte SCREEN_TITLE = nextTypeId++, SCREEN_CHARACTER_SELECT = nextTypeId++,
      SCREEN_SETTINGS                                 = nextTypeId++, SCREEN_STORY_BRIEF = nextTypeId++,
      SCREEN_LOADING                                                             = nextTypeId++,
      SCREEN_MORE_GAMES                                     = nextTypeId++, SCREEN_SHOP = nextTypeId++,
      SCREEN_UPGRADE        = nextTypeId++, SCREEN_RACE = nextTypeId++, SCREEN_CAR_SELECT = nextTypeId++,
      SCREEN_UNLOCK              = nextTypeId++, SCREEN_STORY_END = nextTypeId++, SCREEN_EXIT_MORE = nextTypeId++,
      SCREEN_INTRO               = nextTypeId++;

  /**
   * Eleven entries. Entries 1 through 8 each contain exactly one "\n", which splits them into two
   * lines, while entries 0, 9 and 10 contain none. The eight middle entries match the eight rows
   * of trackLayouts and rewardRanges in count.
   */
  public static String stageIntros[] =
      { "\u53c8\u5230\u4e86\u6625\u6696\u82b1\u5f00\u7684\u65f6\u8282\uff0c\u6c34\u679c\u5c0f\u9547\u7684\u5927\u4f19\u4eec\u4e5f\u968f\u4e4b\u6cb8\u817e\u4e86\u8d77\u6765\uff0c\u56e0\u4e3a\u4e00\u5e74\u4e00\u5ea6\u7684\u5361\u4e01\u8f66\u5927\u8d5b\u5f00\u5e55\u5728\u5373\u3002\u672c\u5c4a\u7684\u5361\u4e01\u8f66\u5927\u8d5b\u5c06\u8fdb\u884c\u516b\u4e2a\u5927\u7ad9\u7684\u89d2\u9010\uff0c\u8c01\u80fd\u6700\u7ec8\u83b7\u5f97\u80dc\u5229\uff0c\u8d62\u53d6\u6c34\u679c\u5c0f\u9547\u795e\u79d8\u7684\u793c\u7269\u548c\u8f66\u738b\u7684\u79f0\u53f7\uff0c\u8ba9\u6211\u4eec\u62ed\u76ee\u4ee5\u5f85\u5427\uff01",
          "\u5361\u4e01\u8f66\u5927\u8d5b\u7684\u7b2c\u4e00\u7ad9\uff0c\u4e5f\u662f\u8d5b\u9053\u96be\u5ea6\u6700\u7b80\u6613\u7684\u4e00\u7ad9\u3002\u968f\u7740\u89c2\u4f17\u4eec\u7684\u6b22\u547c\u58f0\u56db\u8d77\uff0c\u5404\u4f4d\u8d5b\u8f66\u624b\u4eec\u5df2\u84c4\u52bf\u5f85\u53d1\uff0c\u90a3\u4e48\u8ba9\u6211\u4eec\u4e00\u8d77\u8fce\u63a5\u8fd9\u7b2c\u4e00\u573a\u63ed\u5e55\u6218\u5427\uff01\n\u80dc\u5229\u6761\u4ef6\uff1a\u524d5\u540d\u7684\u6210\u7ee9\u8dd1\u5b8c\u5168\u7a0b",
          "\u5361\u4e01\u8f66\u5927\u8d5b\u7684\u7b2c\u4e8c\u7ad9\uff0c\u60ec\u610f\u7684\u5854\u5854\u68ee\u6797\u8d5b\u9053\u3002\u672c\u8d5b\u9053\u4e2d\u8d5b\u8f66\u624b\u4eec\u5c06\u5728\u8302\u5bc6\u7684\u4e1b\u6797\u4e2d\u6765\u56de\u7a7f\u68ad\uff0c\u5982\u4f55\u5de7\u5999\u7684\u901a\u8fc7\u4e00\u4e2a\u4e2a\u53d1\u5361\u5f2f\u9053\u5c06\u6210\u4e3a\u8d5b\u8f66\u624b\u4eec\u9700\u8981\u514b\u670d\u7684\u6700\u5927\u96be\u9898\u3002\n\u80dc\u5229\u6761\u4ef6\uff1a\u524d3\u540d\u7684\u6210\u7ee9\u8dd1\u5b8c\u5168\u7a0b",
          "\u5361\u4e01\u8f66\u5927\u8d5b\u7684\u7b2c\u4e09\u7ad9\uff0c\u9669\u8981\u7684\u9999\u8549\u5ce1\u8c37\u8d5b\u9053\u3002\u672c\u7ad9\u4e2d\u9ad8\u6296\u7684\u5c71\u5cf0\uff0c\u5d0e\u5c96\u7684\u8d5b\u9053\u5c06\u6210\u4e3a\u963b\u6b62\u8d5b\u8f66\u624b\u4eec\u524d\u8fdb\u7684\u6700\u5927\u963b\u788d\u3002\n\u80dc\u5229\u6761\u4ef6\uff1a\u524d3\u540d\u7684\u6210\u7ee9\u8dd1\u5b8c\u5168\u7a0b",
          "\u5361\u4e01\u8f66\u5927\u8d5b\u7684\u7b2c\u56db\u7ad9\uff0c\u534e\u4e3d\u7684\u5357\u6781\u96ea\u539f\u8d5b\u9053\u3002\u5f15\u5165\u773c\u5e18\u7684\u662f\u904d\u5730\u767d\u8272\u7f8e\u666f\uff0c\u6f2b\u5929\u98d8\u6563\u7740\u7684\u96ea\u82b1\u3002\u8fd9\u4e9b\u7f8e\u666f\u65e0\u65f6\u65e0\u523b\u4e0d\u8bf1\u60d1\u7740\u8d5b\u8f66\u624b\u4eec\uff0c\u4e5f\u8bb8\u672c\u7ad9\u7684\u6700\u5927\u96be\u70b9\u5c31\u662f\u5982\u4f55\u514b\u670d\u8fd9\u4e9b\u7f8e\u666f\u5427\uff01\n\u80dc\u5229\u6761\u4ef6\uff1a\u524d2\u540d\u7684\u6210\u7ee9\u8dd1\u5b8c\u5168\u7a0b",
          "\u5361\u4e01\u8f66\u5927\u8d5b\u7684\u7b2c\u4e94\u7ad9\uff0c\u672a\u77e5\u7684\u8ff7\u5e7b\u4e1b\u6797\u8d5b\u9053\u3002\u672c\u5c4a\u5927\u8d5b\u4e2d\u91c7\u7528\u7684\u6700\u65b0\u8d5b\u9053\uff0c\u4e5f\u6b63\u56e0\u4e3a\u5982\u6b64\u4ece\u6765\u6ca1\u4eba\u5728\u8fd9\u4e2a\u8d5b\u9053\u4e0a\u884c\u9a76\u8fc7\uff0c\u4e0d\u8fc7\u5374\u4f20\u8a00\u5176\u4e2d\u5c31\u50cf\u8ff7\u5bab\u4e00\u6837\u3002\u7a76\u7adf\u662f\u5426\u548c\u4f20\u8a00\u4e00\u6837\uff0c\u8ba9\u6211\u4eec\u4e00\u8d77\u63ed\u6653\u5427\u3002\n\u80dc\u5229\u6761\u4ef6\uff1a\u524d2\u540d\u7684\u6210\u7ee9\u8dd1\u5b8c\u5168\u7a0b",
          "\u5361\u4e01\u8f66\u5927\u8d5b\u7684\u7b2c\u516d\u7ad9\uff0c\u8be1\u5f02\u7684\u6050\u6016\u5893\u7a74\u8d5b\u9053\u3002\u904d\u5730\u7684\u5341\u5b57\u67b6\u4e0e\u5893\u7891\uff0c\u7a7a\u4e2d\u6f02\u6d6e\u7740\u7684\u5e7d\u7075\u2026\u2026\u8fd9\u4e00\u5207\u6311\u6218\u7684\u5e76\u4e0d\u662f\u5404\u4f4d\u9009\u624b\u7684\u8d5b\u8f66\u6280\u5de7\uff0c\u800c\u5c06\u662f\u4ed6\u4eec\u52c7\u6562\u7684\u80c6\u8bc6\u3002\n\u80dc\u5229\u6761\u4ef6\uff1a\u7b2c1\u540d\u7684\u6210\u7ee9\u8dd1\u5b8c\u5168\u7a0b",
          "\u5361\u4e01\u8f66\u5927\u8d5b\u7684\u7b2c\u4e03\u7ad9\uff0c\u6050\u6016\u7684\u6b7b\u4ea1\u5c71\u8c37\u8d5b\u9053\u3002\u672c\u662f\u5e38\u5e74\u88ab\u5c01\u95ed\u7684\u5730\u65b9\uff0c\u56e0\u4e3a\u8fd9\u6b21\u6bd4\u8d5b\u624d\u88ab\u4e34\u65f6\u5f00\u542f\uff0c\u53ea\u6709\u771f\u6b63\u7684\u52c7\u6562\u8005\u624d\u80fd\u8e0f\u4e0a\u8fd9\u91cc\u3002\u4e00\u8d77\u52aa\u529b\u5427\uff01\u7a7f\u8fc7\u8fd9\u91cc\u5c31\u53ef\u5230\u8fbe\u6700\u7ec8\u7ad9\u4e86\u3002\n\u80dc\u5229\u6761\u4ef6\uff1a\u7b2c1\u540d\u7684\u6210\u7ee9\u8dd1\u5b8c\u5168\u7a0b",
          "\u5361\u4e01\u8f66\u5927\u8d5b\u7684\u6700\u7ec8\u7ad9\uff0c\u795e\u79d8\u7684\u6c99\u6f20\u4e4b\u6d32\u91d1\u5b57\u5854\u8d5b\u9053\u3002\u795e\u79d8\u7684\u57c3\u53ca\u91d1\u5b57\u5854\u548c\u72ee\u8eab\u4eba\u9762\u50cf\u2026\u2026\u968f\u5904\u53ef\u89c1\uff0c\u5230\u5e95\u8c01\u5c06\u6210\u4e3a\u672c\u5c4a\u5927\u8d5b\u7684\u5361\u4e01\u8f66\u738b\u8ba9\u6211\u4eec\u62ed\u76ee\u4ee5\u5f85\u5427\uff01\n\u80dc\u5229\u6761\u4ef6\uff1a\u7b2c1\u540d\u7684\u6210\u7ee9\u8dd1\u5b8c\u5168\u7a0b",
          "\u573a\u9762\u5230\u8fbe\u4e86\u6700\u9ad8\u6f6e\uff0c\u6c34\u679c\u5c0f\u9547\u7684\u5927\u4f19\u4eec\u518d\u6b21\u6cb8\u817e\u8d77\u6765\uff01\u6700\u7ec8",
          "\u9009\u624b\u5728\u6c99\u6f20\u4e4b\u6d32\u8d5b\u9053\u83b7\u5f97\u4e86\u672c\u5c4a\u5927\u8d5b\u7684\u6700\u7ec8\u80dc\u5229\uff0c\u540c\u65f6\u4e5f\u83b7\u5f97\u4e86\u6c34\u679c\u5c0f\u9547\u8f66\u738b\u7684\u79f0\u53f7\u3002\u81f3\u6b64\u672c\u5c4a\u5361\u4e01\u8f66\u5927\u8d5b\u5706\u6ee1\u7ed3\u675f\u3002\u8ba9\u6211\u4eec\u4e00\u540c\u671f\u5f85\u6765\u5e74\u6625\u6696\u82b1\u5f00\u4e4b\u65f6\u65b0\u4e00\u8f6e\u7684\u201c\u6fc0\u52a8\u201d\u5427\uff01" };

  /**
   * Eight entries, the same count as carNames and characterDescriptions.
   */
  public static String characterNames[] =
      { "\u74dc\u74dc", "\u6a59\u6a59", "\u6aac\u6aac", "\u6843\u6843", "\u8393\u8393", "\u679c\u679c",
          "\u4e32\u4e32", "\u8292\u8292" };

  /**
   * Six entries, so only indices 0 through 5 are valid here.
   */
  public static String trackNames[] =
      { "\u6c34\u679c\u5c0f\u9547", "\u5854\u5854\u68ee\u6797", "\u9999\u8549\u5ce1\u8c37", "\u5357\u6781\u96ea\u539f",
          "\u6050\u6016\u5893\u7a74", "\u6c99\u6f20\u4e4b\u6d32" };

  /**
   * Index 0 holds "GO" and index n holds the digit n for n from 1 to 3, so a countdown from 3
   * reads indices 3, 2, 1 and then 0.
   */
  public static String countdownLabels[] = { "GO", "1", "2", "3" };

  /**
   * Eight entries, the same count as carPrices, priceThresholds and the rows of carLevelStats and
   * carUpgradeLevels.
   */
  public static String carNames[] =
      { "\u660e\u65e5\u4e4b\u661f", "\u94f6\u8272\u6218\u9e70", "\u70c8\u7130\u5a01\u98ce",
          "\u5e7b\u5f71\u6e38\u4fa0", "\u9ed1\u6697\u738b\u5b50", "\u68a6\u5e7b\u96f7\u9706",
          "\u6982\u5ff5\u8f66\u738b", "\u8fdc\u53e4\u732a\u738b" };

  /**
   * Ten entries with an empty string at index 2. The placeholder keeps every later entry at its
   * position, so removing it would shift indices 3 through 9 down by one.
   */
  public static String menuItems[] =
      { "\u6545\u4e8b\u6a21\u5f0f", "\u81ea\u7531\u6a21\u5f0f", "", "\u5546\u57ce",
          "\u6392\u884c\u699c", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
          "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u9000\u51fa", "\u66f4\u591a\u6e38\u620f" };

  public static String controlHelp[] =
      { "\u64cd\u4f5c\u4ecb\u7ecd\n\u6570\u5b57\u952e4\u6216\u5bfc\u822a\u952e"
          + "\u5de6\uff1a\u8d5b\u8f66\u5411\u5de6\u79fb\u52a8\n\u6570\u5b57\u952e6"
          + "\u6216\u5bfc\u822a\u952e\u53f3\uff1a\u8d5b\u8f66\u5411\u53f3\u79fb\u52a8"
          + "\n\u6570\u5b57\u952e8\u6216\u5bfc\u822a\u952e\u4e0b\uff1a\u5239\u8f66"
          + "\n\u6570\u5b57\u952e2\u6216\u5bfc\u822a\u952e\u4e0a\uff1a\u6c2e\u6c14"
          + "\u52a0\u901f\n\u5de6\u8f6f\u952e\uff1a\u83dc\u5355\n\u53f3\u8f6f"
          + "\u952e\uff1a\u6682\u505c\n",
          "\u5708\u6570\uff1a\n\u5f53\u524d\u5173\u5361\u9700\u8981\u8dd1\u7684"
              + "\u5708\u6570\uff0c\u901a\u5e38\u4e3a3\u5708\uff08\u81ea\u7531\u6a21"
              + "\u5f0f\u4e2d\u53ef\u9009\u62e9\u5708\u6570\uff09\n\u65f6\u95f4\uff1a"
              + "\n\u5f53\u524d\u8dd1\u672c\u5173\u7528\u7684\u65f6\u95f4\uff0c\u968f"
              + "\u65f6\u8bb0\u5f55\u4e2d\uff0c\u5355\u5708\u6700\u5feb\u6210\u7ee9\u5c06"
              + "\u4f1a\u8bb0\u5f55\u5728\u6392\u884c\u699c\u4e2d\u3002\n\u89d2\u8272\u6280"
              + "\uff1a\n\u6bcf\u4e2a\u4eba\u7269\u7684\u7279\u6b8a\u6280\u80fd\uff0c\u672c"
              + "\u4f5c\u4e2d\u7684\u89d2\u8272\u6280\u90fd\u4e3a\u88ab\u52a8\u6548\u679c"
              + "\u3002\n\u6c2e\u6c14\u52a0\u901f\uff1a\n\u53ef\u4f7f\u8d5b\u8f66\u901f"
              + "\u5ea6\u8fbe\u5230\u4e0a\u9650\uff0c\u6301\u7eed5\u79d2\u949f\uff0c\u6c2e"
              + "\u6c14\u503c\u968f\u7740\u65f6\u95f4\u7684\u6d41\u901d\u4f1a\u6162\u6162\u589e"
              + "\u52a0\uff0c\u6216\u4f7f\u7528\u6c2e\u6c14\u74f6\u589e\u52a0\u3002"
              + "\n\u8d5b\u8f66-\u9a6c\u529b\uff1a"
              + "\n\u8f66\u5b50\u5728\u6b63\u5e38\u60c5\u51b5\u4e0b"
              + "\u7684\u6700\u5927\u65f6\u901f\u4e0e\u6c2e\u6c14\u53d1\u52a8\u540e"
              + "\u7684\u6700\u5927\u901f\u5ea6\u3002\n\u8d5b\u8f66-\u64cd\u63a7\uff1a"
              + "\n\u8f66\u5b50\u7684\u62d0\u5f2f\u6027\u80fd\u3002"
              + "\uff08\u6b64\u9879\u5c5e\u6027\u8d8a\u9ad8\u5728\u76f8\u540c\u65f6"
              + "\u95f4\u5185\u8f66\u5b50\u62d0\u5f2f\u89d2\u5ea6\u8d8a\u5927\uff09"
              + "\n\u8d5b\u8f66-\u8010\u4e45\uff1a\n\u5173\u7cfb\u5230\u8f66\u5b50\u7684"
              + "\u51b2\u649e\u80fd\u529b\u3002\n\u8d5b\u8f66-\u52a0\u901f\u5ea6\uff1a"
              + "\n\u8f66\u901f\u63d0\u5347\u5230\u6700\u5927\u901f\u5ea6\u6240\u9700\u8981"
              + "\u7684\u65f6\u95f4\u3002" };

  /**
   * Two entries, the same count as controlHelp.
   */
  public static String helpTabs[] = { "\u64cd\u4f5c\u4ecb\u7ecd", "\u540d\u8bcd\u89e3\u91ca" };
  /**
   * One string joined from literals at compile time, with "\n" separating its lines and ending the
   * last one.
   */
  public static String copyrightText =
      "\u661f\u6cb3\u6570\u7801\u4e3a" + "\u300a\u75af\u72c2\u6c34\u679c\u5361\u4e01"
          + "\u8f66\u300b\u6e38\u620f\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba\u3002"
          + "\u661f\u6cb3\u6570\u7801\u516c\u53f8\u6388\u6743\u4e91\u5e06\u7f51\u7edc"
          + "\u516c\u53f8\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u672c\u6e38\u620f"
          + "\u7684\u5546\u4e1a\u8fd0\u8425\u3002\u4e91\u5e06\u7f51\u7edc\u516c\u53f8"
          + "\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684"
          + "\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f\u6301"
          + "\n\u5ba2\u670d\u7535\u8bdd\uff1a" + "000-00000000\n"
          + "\u5ba2\u670d\u90ae\u7bb1\uff1a" + "support@publisher.example\n";

  static {
    String musicPrompts[] = { "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f",
        "\u5173\u95ed\u97f3\u4e50\u4f1a\u63d0\u5347\u6e38\u620f\u6548\u679c" };
  }

  /**
   * Three separate non-final strings in one declaration. Like the other text fields, any of them
   * can be replaced at run time.
   */
  public static String confirmExitMatchText = "\u786e\u5b9a\u9000\u51fa\u6bd4\u8d5b,\u8fd4\u56de\u4e3b\u83dc\u5355?",
      confirmExitText = "\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\uff1f", quitLabel = "\u9000\u51fa";

  public static String confirmReturnMenuText = "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355?",
      newGameLabel = "\u65b0\u6e38\u620f", confirmLabel = "\u786e\u5b9a", backLabel = "\u8fd4\u56de",
      yesLabel = "\u662f", noLabel = "\u5426", menuLabel = "\u83dc\u5355";

  /**
   * Two entries.
   */
  public static String carActionLabels[] = { "\u8d5b\u8f66\u8d2d\u4e70", "\u8d5b\u8f66\u5f3a\u5316" };

  /**
   * Six labels in one declaration, each its own non-final field.
   */
  public static String continueLabel = "\u7ee7\u7eed\u6e38\u620f",
      skipLabel = "\u8df3\u8fc7", pauseLabel = "\u6682\u505c",
      quitGameLabel = "\u9000\u51fa\u6e38\u620f", restartLabel = "\u91cd\u65b0\u5f00\u59cb",
      rankingLabel = "\u6392\u884c\u699c";

  public static String notEnoughCoinsText = "\u91d1\u5e01\u4e0d\u8db3",
      purchaseSuccessText = "\u8d2d\u4e70\u6210\u529f",
      alreadyOwnedText = "\u5df2\u8d2d\u4e70", emptyRecordLabel = "\uff0d",
      rewardLabel = "\u8fc7\u5173\u5956\u52b1:", coinLabel = "\u91d1";

  public static String purchaseConfirmText = "\u662f\u5426\u786e\u5b9a\u8d2d\u4e70\uff1f";

  /**
   * Three entries.
   */
  public static String resultMenuLabels[] =
      { "\u518d\u6218\u4e00\u6b21", "\u8fd4\u56de\u89d2\u8272\u754c\u9762", "\u8fd4\u56de\u4e3b\u83dc\u5355" };

  /**
   * Four entries.
   */
  public static String pauseMenuLabels[] =
      { "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6bd4\u8d5b" };

  static {
    String settingsItems[] = { "\u97f3\u91cf\u8bbe\u7f6e", "\u6309\u952e\u8bbe\u7f6e" };
  }

  /**
   * The first entry ends with a trailing space and the second does not.
   */
  public static String retryPrompts[] =
      { "\u662f\u5426\u91cd\u65b0\u6311\u6218? ", "\u8fd4\u56de\u5927\u5730\u56fe" };

  /**
   * Both entries carry one leading and one trailing space, so each has the same padding on both
   * sides.
   */
  public static String taskResultTexts[] = { " \u4efb\u52a1\u901a\u8fc7 ", " \u4efb\u52a1\u5931\u8d25 " };

  /**
   * Three headers, the same count as carColumnHeaders.
   */
  public static String rankHeaders[] = { "\u540d\u6b21", "\u65f6\u95f4", "\u73a9\u5bb6\u540d" };

  /**
   * Joined from two literals at compile time into one string.
   */
  public static String resetWarningText =
      "\u8b66\u544a:\u65b0\u6e38\u620f\u5c06\u6e05\u9664\u6545\u4e8b\u6a21\u5f0f" + "\u8bb0\u5f55\uff0c\u662f\u5426\u7ee7\u7eed?";

  static {
    String raceInfoLabels[] =
        { "\u89c4\u5b9a\u65f6\u95f4\uff1a", "s", "\u53d1\u751f\u78b0\u649e\uff1a", "\u6b21",
            "\u653b\u51fb\u5bf9\u624b\uff1a", "\u9700\u83b7\u5f97\u7b2c\u4e00\u540d",
            "\u91d1\u5e01\u9700\u6c42\uff1a", "/", "\u9700\u83b7\u5f97\u524d", "\u540d" };
  }

  public static String boostReadyText = "\u63092\u952e\u6c2e\u6c14\u52a0\u901f",
      anyKeyContinueText = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";

  public static String totalAmountLabel = "\u603b\u91d1\u989d\uff1a",
      newCarUnlockedText = "\u83b7\u5f97\u65b0\u8f66\u8f86";

  public static String carStatNames[] =
      { "\u9a6c\u529b", "\u52a0\u901f\u5ea6", "\u64cd\u63a7", "\u8010\u4e45" };

  /**
   * Three headers.
   */
  public static String carColumnHeaders[] = { "\u8d5b\u8f66\u540d", "\u4ef7\u683c", "\u5df2\u8d2d\u4e70" };

  public static String maxLevelText = "\u5df2\u6ee1\u7ea7";

  /**
   * Three entries.
   */
  public static String perkNames[] =
      { "\u5b8c\u7f8e\u9632\u62a4", "\u51fb\u4e2d\u76ee\u6807", "\u5168\u4f53\u51cf\u901f" };

  public static String infoLabels[] =
      { "\u5730\u56fe\uff1a", "\u4eba\u6570\uff1a", "\u5708\u6570\uff1a" };

  /**
   * Fifteen entries, five more than menuItems. Index 2 is empty as in menuItems, and index 13 is
   * also empty. Entries joined with "+" are still single constant strings.
   */
  public static String menuDescriptions[] =
      { "\u53ef\u81ea\u7531\u9009\u62e9\u5bf9\u6218\u53cc\u65b9\u7684\u89d2\u8272"
          + "\u548c\u6e38\u620f\u573a\u666f\u3002",
          "\u9009\u62e9\u559c\u6b22\u7684\u89d2\u8272\u8fdb\u884c8\u5927\u5173\u5361"
              + "\u7684\u4f9d\u6b21\u6311\u6218\u3002",
          "",
          "\u5546\u57ce\u4e2d\u5305\u62ec\u8d5b\u8f66\u8d2d\u4e70\uff0c\u8d5b\u8f66"
              + "\u6539\u88c5\u4e24\u5927\u9009\u9879\u3002",
          "\u8bb0\u5f55\u73a9\u5bb6\u6bcf\u4e2a\u573a\u666f\u6392\u540d\u524d5\u7684"
              + "\u6700\u597d\u6210\u7ee9\u3002",
          "\u63a7\u5236\u97f3\u4e50\u7684\u5f00\u5173\u3002",
          "\u6e38\u620f\u7684\u64cd\u4f5c\u4ecb\u7ecd\uff0c\u9053\u5177\u8bf4\u660e"
              + "\u4ee5\u53ca\u90e8\u5206\u540d\u8bcd\u89e3\u91ca\u3002",
          "\u5f00\u53d1\u5546\u548c\u8fd0\u8425\u5546\u7684\u76f8\u5173\u4fe1\u606f"
              + "\u3002",
          "\u9000\u51fa\u6e38\u620f\u3002",
          "\u5229\u7528\u5f97\u5230\u7684\u91d1\u5e01\u53ef\u8d2d\u4e70\u5404\u79cd"
              + "\u8f66\u8f86\u3002",
          "\u5229\u7528\u5f97\u5230\u7684\u91d1\u5e01\u53ef\u5bf9\u5df2\u8d2d\u4e70"
              + "\u8f66\u8f86\u7684\u5404\u9879\u5c5e\u6027\u8fdb\u884c\u5f3a\u5316"
              + "\u3002",
          "\u5404\u89d2\u8272\u4e0d\u4f46\u5f62\u8c61\u4e0d\u540c\uff0c\u4e14"
              + "\u90fd\u6709\u81ea\u5df1\u72ec\u6709\u7684\u7279\u6280\u3002",
          "\u53ef\u5728\u5546\u57ce\u4e2d\u8d2d\u4e70\u5404\u5f0f\u5404\u6837"
              + "\u7684\u65b0\u54c1\u8d5b\u8f66\u3002",
          "",
          "\u6e29\u99a8\u63d0\u793a:" };

  /**
   * Eight rows of ten bytes. The first nine values in each row lie between 0 and 7, and the last
   * column falls from 5 in row 0 to 1 in rows 5 to 7. The trailing comma after the last row adds
   * no element.
   */
  public final static byte trackLayouts[][] =
      { { 0, 0, 0, 0, 0, 1, 2, 1, 0, 5 },
          { 0, 0, 0, 0, 1, 2, 2, 1, 0, 3 },
          { 0, 0, 0, 1, 1, 2, 3, 2, 1, 3 },
          { 0, 0, 1, 2, 3, 4, 5, 3, 1, 2 },
          { 0, 1, 2, 3, 3, 4, 5, 4, 1, 2 },
          { 1, 2, 3, 4, 4, 5, 5, 5, 1, 1 },
          { 1, 2, 3, 4, 4, 5, 5, 6, 2, 1 },
          { 1, 2, 3, 3, 4, 5, 6, 7, 3, 1 },
  };

  /**
   * Eight pairs in which the second value is always five times the first; for example, row 1 holds
   * 250 and 1250. The first value rises by 150 per row up to 1000 in row 6, then jumps by 500 to
   * 1500. The largest value, 7500, fits in a short.
   */
  public final static short rewardRanges[][] =
      { { 100, 500 }, { 250, 1250 }, { 400, 2000 }, { 550, 2750 }, { 700, 3500 },
          { 850, 4250 }, { 1000, 5000 }, { 1500, 7500 } };

  /**
   * Seven rows of three, one fewer than the eight rows of trackLayouts and rewardRanges. No column
   * ever decreases from one row to the next: the first goes from 4 to 7, the second from 1 to 7
   * and the third from 0 to 2.
   */
  public final static byte opponentSettings[][] =
      { { 4, 1, 0 }, { 4, 1, 0 }, { 4, 2, 0 }, { 4, 3, 1 }, { 6, 4, 1 },
          { 6, 5, 2 }, { 7, 7, 2 } };

  /**
   * Eight rows of four shorts. The four columns match the entry count of carStatNames,
   * descriptionArea and each row of carUpgradeLevels.
   */
  public final static short carLevelStats[][] = {
      { 200, 190, 200, 200 }, { 235, 225, 210, 220 }, { 220, 220, 240, 195 },
      { 225, 225, 230, 220 }, { 265, 245, 230, 240 }, { 240, 245, 265, 215 },
      { 270, 270, 275, 265 }, { 350, 350, 350, 350 } };

  /**
   * These are ints rather than shorts because 150000 and 300000 exceed the short maximum of 32767.
   * Entries 0 and 3 are zero.
   */
  public final static int priceThresholds[] = { 0, 20000, 20000, 0, 50000, 50000, 150000, 300000 };
  /**
   * Three ascending values. Unlike the tables around it, the field is non-final, so the whole
   * array can be replaced.
   */
  public static byte difficultyLevels[] = { 2, 4, 7 };
  /**
   * menuItemIndex holds values up to 9, so an array indexed by its entries needs at least ten slots.
   * storyTracks holds values up to 8, so an array indexed by it needs at least nine. Neither array
   * lists every value in its range: menuItemIndex skips 2 and 5, and storyTracks skips 6.
   */
  public final static byte menuItemIndex[] =
      { 1, 9, 0, 4, 3, 6, 7, 8 }, storyTracks[] = { 0, 1, 2, 3, 7, 4, 8, 5 },
      carUpgradeLevels[][] =
          { { 5, 5, 5, 5 }, { 8, 6, 6, 6 }, { 6, 7, 7, 6 }, { 7, 7, 7, 7 },
              { 9, 7, 7, 7 }, { 7, 8, 8, 7 }, { 9, 9, 9, 9 }, { 0, 0, 0, 0 } };
  /**
   * Eight prices with a maximum of 2000, which fits a short. The last car's price is 0, and its
   * row in carUpgradeLevels is all zeros.
   */
  public final static short carPrices[] = { 300, 500, 500, 500, 1000, 1000, 2000, 0 };

  /**
   * Four 24-bit 0xRRGGBB values with no alpha byte, like backgroundColor and highlightColor.
   */
  public final static int colorValues[] = { 0x388ED6, 0x3ED790, 0xDD645B, 0xD8C528 };

  /**
   * Seven rows of three value pairs. In every nonzero pair the second value is five times the
   * first; for example, 130 and 650. Rows 0 to 2 have one nonzero pair, rows 3 and 4 have two, and
   * rows 5 and 6 have three, which is one more than the third value of the same row of
   * opponentSettings.
   */
  public static short placeRewards[][] =
      { { 50, 250, 0, 0, 0, 0 }, { 70, 350, 0, 0, 0, 0 }, { 90, 450, 0, 0, 0, 0 },
          { 130, 650, 70, 350, 0, 0 }, { 150, 750, 90, 450, 0, 0 },
          { 200, 1000, 100, 500, 70, 350 }, { 300, 1500, 150, 750, 100, 500 } };

  /**
   * Four shorts in a non-final array whose elements any class can overwrite.
   */
  public static short descriptionArea[] = { 10, 80, 108, 60 };

  /**
   * Three rows of four bytes. In each row, the first value plus the third never exceeds the next
   * row's first value; for example, 0 plus 14 is 14, below 15.
   */
  public static byte spriteRegionsA[][] = { { 0, 0, 14, 14 }, { 15, 1, 12, 12 }, { 28, 1, 12, 12 }
  };
  /**
   * Twelve rows of four bytes; row n + 3 draws the value n, up to 8. The first row's first value,
   * 104, is out of order with the ascending values that follow it.
   */
  public static byte spriteRegionsB[][] =
      { { 104, 1, 10, 13 }, { 1, 1, 5, 13 }, { 7, 1, 10, 13 }, { 18, 1, 9, 13 }, { 29, 1, 11, 13 },
          { 42, 1, 11, 13 }, { 55, 1, 10, 13 }, { 67, 1, 10, 13 }, { 80, 1, 10, 13 },
          { 92, 1, 10, 13 }, { 116, 1, 7, 13 }, { 124, 1, 10, 13 } };
  /**
   * Four rows. The first two end with 17 and 10, and the last two end with the same values swapped
   * to 10 and 17.
   */
  public static byte spriteRegionsC[][] =
      { { 0, 0, 17, 10 }, { 0, 10, 17, 10 }, { 17, 0, 10, 17 }, { 27, 0, 10, 17 } };
  /**
   * This table is short rather than byte because row 3 holds 144, above the byte maximum of 127.
   * Apart from that row, the first values rise from 0 to 131.
   */
  public final static short spriteRegionsD[][] =
      { { 0, 0, 16, 17 }, { 17, 0, 17, 17 }, { 35, 0, 16, 17 }, { 144, 0, 8, 17 },
          { 51, 0, 7, 17 }, { 58, 0, 11, 17 }, { 70, 0, 10, 16 }, { 81, 0, 11, 16 },
          { 93, 0, 12, 16 }, { 106, 0, 11, 16 }, { 118, 0, 12, 16 }, { 131, 0, 11, 16 } };
  /**
   * Eleven rows of four bytes, one fewer than spriteRegionsB.
   */
  public final static byte spriteRegionsE[][] =
      { { 104, 3, 8, 9 }, { 1, 3, 4, 9 }, { 7, 3, 7, 9 }, { 17, 3, 7, 9 }, { 28, 3, 7, 9 },
          { 38, 3, 8, 9 }, { 60, 3, 8, 9 }, { 72, 3, 7, 9 }, { 83, 3, 7, 9 }, { 94, 3, 7, 9 },
          { 115, 2, 7, 11 } };
  /**
   * Eight entries, matching characterNames. Each starts with the same three escaped characters
   * followed by an ASCII colon.
   */
  public final static String characterDescriptions[] =
      { "\u89d2\u8272\u6280:\u53ef\u4f7f\u6c2e\u6c14\u69fd\u589e\u957f\u901f"
          + "\u5ea6\u589e\u52a0\u3002",
          "\u89d2\u8272\u6280:\u53ef\u4f7f\u83b7\u5f97\u9053\u5177\u91cf\u51e0"
              + "\u7387\u6027\u589e\u5927\u3002",
          "\u89d2\u8272\u6280:\u5f53\u4f7f\u7528\u201c\u8fbe\u8fbe\u9f9f\u58f3\u201d"
              + "\u65f6\u53ef\u540c\u65f6\u4e22\u51fa2\u4e2a\u8fbe\u8fbe\u9f9f\u58f3"
              + "\u3002",
          "\u89d2\u8272\u6280:\u53ef\u4f7f\u6c2e\u6c14\u52a0\u901f\u65f6\u95f4\u4ece"
              + "5\u79d2\u63d0\u5347\u52307\u79d2\u3002",
          "\u89d2\u8272\u6280:\u5f53\u88ab\u653b\u51fb\u65f6\u6709\u4e00\u5b9a\u673a"
              + "\u4f1a\u81ea\u52a8\u89e6\u53d1\u9632\u62a4\u7f69",
          "\u89d2\u8272\u6280:\u4e0e\u5176\u4ed6\u5bf9\u624b\u8fdb\u884c\u78b0\u649e"
              + "\u65f6\uff0c\u6709\u4e00\u5b9a\u51e0\u7387\u8010\u4e45\u6700\u5927"
              + "\u5316\u3002",
          "\u89d2\u8272\u6280:\u5f53\u83b7\u5f97\u653b\u51fb\u578b\u9053\u5177"
              + "\u65f6\uff0c\u83b7\u5f97\u7684\u6570\u91cf\u4e3a\u6700\u5927\u3002",
          "\u89d2\u8272\u6280:\u6839\u636e\u81ea\u5df1\u7684\u5fc3\u60c5\u5f71\u54cd"
              + "\u8d5b\u8f66\u7684\u6574\u4f53\u80fd\u529b\u3002" };

  /**
   * Seven rows of four bytes. The first four rows end with 26 or 27, and the last three end with
   * smaller values from 11 to 18.
   */
  public static byte spriteRegionsF[][] =
      { { 0, 7, 23, 26 }, { 25, 7, 24, 26 }, { 50, 7, 23, 26 }, { 74, 6, 23, 27 },
          { 97, 5, 15, 18 }, { 113, 4, 13, 15 }, { 115, 21, 9, 11 } };
  /**
   * Nine rows. The first four share a second value of 0 and a last value of 15, and the other five
   * have second values of 16 or 17.
   */
  public static byte spriteRegionsG[][] =
      { { 0, 0, 11, 15 }, { 12, 0, 11, 15 }, { 24, 0, 12, 15 }, { 37, 0, 11, 15 },
          { 15, 16, 8, 10 }, { 27, 16, 7, 10 }, { 6, 16, 6, 8 }, { 0, 16, 5, 8 },
          { 37, 17, 5, 6 } };
  /**
   * Rows differ in length: rows 2 and 3 hold nine values and the other five hold six, so code
   * reading this table cannot assume a fixed row length. In each six-value row, the fourth value
   * repeats the first and the sixth repeats the third. The trailing commas add no elements.
   */
  public static byte spriteRegionsH[][] =
      { { 0, 0, 16, 0, 39, 16 }, { 1, 3, 16, 1, 37, 16 }, { 4, 45, 8, 2, 4, 14, 2, 36, 16 },
          { 4, 47, 8, 3, 5, 13, 3, 33, 15 }, { 4, 5, 15, 4, 29, 15 }, { 6, 2, 11, 6, 22, 11 },
          { 8, 3, 7, 8, 13, 7 }, };
  /**
   * Four rows whose first value is 0. Each row's second value is at least the previous row's
   * second value plus its fourth; for example, 16 plus 13 is 29, below 30.
   */
  public static byte spriteRegionsJ[][] =
      { { 0, 0, 29, 15 }, { 0, 16, 28, 13 }, { 0, 30, 25, 13 }, { 0, 44, 25, 13 } };
  /**
   * Seven rows of six shorts. In rows 0, 4, 5 and 6 the fifth value is exactly half the third; for
   * example, 25 and 50.
   */
  public static short spriteRegionsI[][] =
      { { 0, 2, 50, 30, 25, 11 }, { 50, 0, 49, 32, 30, 11 }, { 0, 32, 52, 32, 33, 10 },
          { 52, 32, 54, 32, 35, 11 }, { 4, 64, 40, 24, 20, 5 }, { 45, 69, 30, 18, 15, 5 },
          { 78, 72, 20, 12, 10, 4 } };
}
