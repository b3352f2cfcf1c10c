/**
 * Holds the game's on-screen text as static strings and string arrays: menu entries, confirm
 * prompts, intro and rules text, mission, stage and character names, and credit lines. Only two
 * members run code: stageName maps a stage id to a name, and credits builds a fresh credit list on
 * each call. Callers index the arrays directly, so the position of each entry decides which menu
 * item, mission or section it stands for.
 */
public final class GameStrings
{
   //======== 标题菜单	========
   public static final String[] mainMenuItems = { "新游戏", "继续游戏", "挑战模式", "帮助", "设置", "QQ游戏中心", "关于", "退出游戏"};
   /**
    * Same as mainMenuItems with its sixth entry left out, so later indexes shift down by one: 关于
    * is index 6 in the full list but 5 here.
    */
   public static final String[] mainMenuItemsBasic = { "新游戏", "继续游戏", "挑战模式", "帮助", "设置", "关于", "退出游戏"};

   //======== 游戏暂停菜单 ========
   public static final String[] pauseMenuItems = { "返回游戏", "重新开始", "帮助", "设置", "主菜单", "退出游戏" };

   //======== 通用字符	========
   public static String pressToStart = "按确认键开始";
   public static String gameTitle = "罪恶武器2";
   public static String pressFireToStart = "按确认键开始游戏";
   public static String mainMenuPrompt = "确定要返回主菜单？";
   public static String exitPrompt = "确定要退出游戏？";
   public static String restartPrompt = "是否重新开始？";
   public static String soundPrompt = "开启游戏声音吗？";
   public static String missionComplete = "任务完成！";
   public static String missionFailed = "任务失败！";
   public static String thanksText = "非常感谢使用";
   public static String splashCaption = "示例工作室";

   //======== 游戏開始介绍	========
   public static String[] introTexts = {
      "游戏介绍", "",
      "金博士秘密研制威胁人类的罪恶武器，知道内幕的迈克发誓要阻止他。面对各种机关和僵尸守卫的威胁，迈克能阻止博士、救出爱伦吗？",
      "",
      "游戏规则：", "",
      "玩家需要控制迈克躲避敌人，解开机关，最终击败隐藏在幕后的罪恶头目。",
      "",
      "操作说明：", "",
      "1.方向键控制人物移动。",
      "2.中间键确认操作。",
      "3.触摸屏幕炸弹图标，可放置、引爆一个炸弹。",
      "4.在游戏关卡中触摸跳关提示是否跳过此关。",
   };

   //======== 關卡名稱 ========
   public static final String[] missionNames = {
      "试训", "任务1", "任务2", "任务3", "任务4", "任务5",
      "任务6", "任务7", "任务8", "任务9", "任务10",
      "任务11", "任务12"
   };

   /**
    * Seventeen entries with ？？？ at indexes 3, 7, 11 and 16, so from index 3 on its indexes differ
    * from missionNames; e.g. 任务3 is index 3 there but 4 here.
    */
   public static final String[] missionNamesWithUnknown = {
      "试训", "任务1", "任务2", "？？？", "任务3", "任务4",
      "任务5", "？？？", "任务6", "任务7", "任务8",
      "？？？", "任务9", "任务10", "任务11", "任务12", "？？？"
   };

   /**
    * Builds its 17-name table on every call and indexes it directly, so valid ids are 0 to 16; any
    * other id, negative bytes included, throws ArrayIndexOutOfBoundsException. E.g. stageId 6
    * gives 危急.
    */
   public static final String stageName(byte stageId) {
      String[] names = new String[] {
         "遇险", "试训",
         "任务1", "任务2", "任务3", "任务4", "危急", "任务5", "任务6",
         "任务7", "任务8", "潜入", "任务9", "任务10", "任务11", "任务12", "逃离"
      };
      return names[stageId];
   }

   //======== 角色名	========
   public static final String[] characterNames = { "迈克", "爱伦", "金博士", "僵尸守卫" };

   //======== 作者名单		========
  public static String[] credits() {
	  // A new array each call, so a caller may change it freely; unlike creditsLines it lists the
	  // content-provider pair twice and has no closing version lines.
	  String[] creditList = {
		      "罪恶武器2", "",
		      "内容提供：", "示例工作室", "",
		      "客服电话:", "000-0000000", "", "客服信箱：", "service@studio.example", "",
		      "内容提供：", "示例工作室", "",
		      "制作组", "", "制作人", "Alan", "Ben", "",
		      "策划", "Ben", "Carl", "Alan", "Dave", "",
		      "美术", "Dave", "Eric", "Fred", "Gary", "Hank", "",
		      "音乐", "Ivan", "",
		      "程序", "Alan", "Kyle", "Leon", "Mark", "",
		      "市场", "Nick", "",
		      "测试", "Owen", "Paul", "Ivan", "Ross", "Sean", "Tony", "Umar", "Vick", "Walt", "Zane"
		    };
	  return creditList;
  }

   //======== 作者名单     ========
   public static String[] creditsLines =
   {
      "罪恶武器2", "",
      "内容提供:", "示例工作室", "",
      "客服电话：", "000-0000000", "",
      "客服信箱：", "service@studio.example", "",
      "制作组", "",
      "制作人", "Alan", "Ben", "",
      "策划", "Ben", "Carl", "Alan", "Dave", "",
      "美术", "Dave", "Eric", "Fred", "Gary", "Hank", "",
      "音乐", "Ivan", "",
      "程序", "Alan", "Kyle", "Leon", "Mark", "",
      "市场", "Nick", "",
      "测试", "Owen", "Paul", "Ivan", "Ross", "Sean", "Tony", "Umar", "Vick", "Walt", "Zane", "",
      "版本", "", ""
   };


   public static final String[] englishSlogans =
   {
      "TO BE A KNIGHT? RAISE YOUR BLADE.",
      "NOWHERE TO HIDE......",
      "A DOG’S Adventure",
      "press CENTER key to visit "
   };  
}
