/*
 * Runs a 240x320 MIDP canvas game as a byte-coded screen state machine. `paint` renders whatever
 * `screenState` (and `subScreenState` during play) selects, and `keyPressed` and `pointerPressed`
 * move between states. `run` repaints every `frameDelay` milliseconds and does the blocking asset
 * loads. Most screen changes go through `startLoading`: it shows a progress bar kept alive by a
 * short repaint thread, then `run` calls `updateLoading` to load what `loadStage` asks for and
 * `finishLoading` to choose the next screen. Win, lose and level-start screens use a four-block
 * slide driven by `cornerPositions`. Settings, progress and the player name are persisted through
 * `KeyValueStore` record stores.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so the same object serves as the main loop body. Screen state, fade state
 * and `canvasSurface` are static, which lets the static helper `fadeRect` reach them without an
 * instance.
 */
public final class GameScreen extends FullScreenCanvas implements Runnable {
    // 游戏主画布：负责渲染与输入分发，也管理主要游戏流程。
    public static byte screenState; //屏幕状态
    /**
     * Selects both what updateLoading loads and where finishLoading goes next: 6 is first start, 2
     * a level, 3 the ending and 5 a return to the title. 0 loads like 6 but finishes like 5.
     */
    private static byte loadStage; //加载阶段
    /**
     * Only read while screenState is 2. Value 2 is free play with keys going to the hero, 4 runs
     * the ActionPanel script, 13 fades and then advances to the next stage, and 14 plays the
     * opening slide before starting script 0.
     */
    public static byte subScreenState; //运行中子状态
    public static boolean pauseMenuOpen; //游戏内暂停菜单是否打开
    public static boolean scriptRunning; //剧情动作面板是否运行
    public Image backgroundImage; //背景图
    /**
     * Rewrapped from the Graphics on every paint. fadeRect draws its translucent polygon through
     * it, so fadeRect only works inside a paint call that has already done this wrap.
     */
    public static ImageDrawer canvasSurface; //画布封装
    public boolean mapReady; //地图加载完成标志
    public MapLoader mapLoader; //地图加载器
    public MapTile hero; //主角
    private boolean messageShowing; //提示是否显示
    private String messageText; //提示内容
    private byte messageTimer; //提示计时
    public SoundManager soundManager; //音乐播放器/音效
    private Image[] splashImages; //开场图片
    private int[] splashDurations; //开场图片展示时长
    private byte splashIndex; //开场当前图索引
    private byte splashFrame; //开场帧计数
    public ActionPanel actionPanel; //动作面板
    private boolean moreGameEnabled; //是否显示更多游戏入口
    public String[] menuItems; //主菜单项
    private boolean loadingDone; //加载画面已绘制
    private boolean loadingFinished; //加载进度是否完成
    public Image[] loadingFrames; //加载条资源
    public LoadingAnim loadingAnim; //加载动画
    private boolean confirmExit; //确认对话框是否为退出游戏
    public byte confirmKind; //确认对话框用途
    /**
     * Records whether a confirm dialog or sub page was opened from the pause menu. Cancelling
     * returns to screenState 2 when it is true and to the title menu (3) when it is false.
     */
    private boolean fromGame;
    private Image coverImage; //背景封面
    private byte animTick = 0; //动画帧次数
    private short coverScrollX; //封面水平滚动
    private short coverScrollY; //封面垂直滚动
    public int slideOffset; //菜单箭头摆动偏移
    public boolean slideBack; //滑动返回标记
    private byte menuPage; //游戏多级菜单索引
    private byte menuCursor; //游戏菜单光标
    public static boolean dpadNormal = true; //方向键映射设置
    private byte optionCursor; //设置选项光标
    public TextBlock helpText; //帮助文本块
    public String[] dialogLines; //帮助/关于文本
    public String aboutText; //关于说明
    private Image sideButton; //侧边工具按钮
    private Image keyIcon; //钥匙图标
    private byte messageFade; //提示淡入控制
    private boolean blinkOn; //闪烁开关
    private byte blinkTick; //闪烁计时
    /**
     * Set to false each time loadMapAssets finishes centering the view on the hero.
     */
    public boolean mapDirty;
    public StringBuffer cheatInput = new StringBuffer(); //作弊按键序列
    public long cheatStartTime = 0L; //作弊输入起始时间
    public boolean cheatActive; //作弊输入是否生效中
    /**
     * Persisted by saveProgress under its own key. At the challenge stage intro, a currentStage
     * above this value sends the confirm key to SMS page 0 instead of starting the stage.
     */
    public byte deathModeLevel = -1; //新模式进度标记
    public byte gamePlan = -1; //新模式标记
    /**
     * Each of the four flags flips between 0 and 1 every time openSmsPage runs for its index. The
     * flag picks which of the two SMS info tables the next request for that index uses.
     */
    public int smsState0; //短信按钮一状态
    public int smsState1; //短信按钮二状态
    public int smsState2; //短信按钮三状态
    public int smsState3; //短信按钮四状态
    private int cursorIndex; //关卡列表光标
    private int scrollOffset; //关卡列表滚动偏移
    private int prevCursor; //上一个关卡光标
    /**
     * Added to lineHeight to give the row pitch used by initSizes, the level list and the
     * scoreboard. Raising it lowers how many rows fit in 320 pixels.
     */
    public byte rowPadding = 4; //列表行距
    public Image chooseArrow; //选关箭头
    public Image finger; //选关手指
    public Image fingerBar; //选关手指条
    public int slideProgress; //手指滑动进度
    public boolean slideDone = true; //选择指针动画是否完成
    /**
     * Set by initSizes to rowCount - 1. It is the last list row the cursor may reach before
     * further moves scroll the list instead.
     */
    private byte visibleRows = 0; //列表可见行数
    /**
     * x position of the running loading animation. drawLoadingScreen moves it 3 pixels per paint
     * toward loadingTarget minus half the flag image width, and updateLoading jumps it straight to
     * that end once assets are in.
     */
    public static int loadingProgress; //加载进度值
    public static int loadingTarget; //加载目标位置
    public boolean assetsLoaded; //资源加载完成标志
    private int creditsScroll; //制作名单滚动
    private boolean creditsMode; //名单滚动结束后显示结尾文字
    private boolean creditsDone; //名单滚完标记
    public boolean bottomPanelOpen; //底部面板展开
    /**
     * Highest normal-mode level index that can be selected. The value 15 is replaced by the saved
     * "plan" value in loadProgress, set to 0 by a new game, and raised by nextStage when the
     * player clears the frontier level.
     */
    private byte unlockedLevels = 15; //已解锁关卡
    public boolean tipShown; //提示框是否已显示
    /**
     * Computed by initSizes from charWidth and not read anywhere else in this class.
     */
    public static byte bottomPanelHeight;
    /**
     * Rows per help/about page. The constructor finishes by assigning 214 / lineHeight again, so
     * the value written by initSizes does not last past construction.
     */
    private static byte pageRows = (byte) (214 / GameConfig.lineHeight);
    private boolean runLoop = true; //动画循环控制
    private byte frameDelay = 50; //循环帧间隔
    private boolean inputEnabled;
    public byte currentLevel; //当前关卡索引
    public static Image shadowImage; //阴影图
    public static Image tipImage; //提示图
    private Image buttonImage; //按钮图
    private int margin = 10; //页边距
    public static boolean fadeIn; //淡入淡出模式
    public static boolean fadeActive; //淡入淡出进行中
    public static int fadeColor;
    private static Image digitsImage; //数字字体图
    public static boolean threadRunning; //加载重绘线程是否继续
    public String tipText; //引导文字
    public static Image barImage; //面板边角图
    public boolean coverShown = false; //封面是否显示
    private Image arrowImage; //箭头图标
    private int dpadUpX1; //上键触摸区域左上坐标
    private int dpadUpY1;
    private int dpadUpX2; //上键触摸区域右下坐标
    private int dpadUpY2;
    private int dpadDownX1; //下键触摸区域坐标
    private int dpadDownY1;
    private int dpadDownX2;
    private int dpadDownY2;
    private int okX1; //OK highlight rect bounds
    private int okY1;
    private int okX2;
    private int okY2;
    /**
     * Four top-left x,y pairs for the transition blocks, in the order top-left, top-right,
     * bottom-left, bottom-right. Each block is blockW x blockH and is clipped on its own by
     * drawSlideOut and drawPageSlide.
     */
    private int[] cornerPositions = new int[8]; //过场四块的坐标
    private int originX; //过场自身位移起点X
    private int originY; //过场自身位移起点Y
    private int blockW; //过场方块宽
    private int blockH; //过场方块高
    /**
     * Pixels moved per frame by the transition blocks. With the 160 pixel limit set by
     * resetTransition, a slide takes 160 / 8 = 20 frames.
     */
    private int shakeStep = 8; //过场移动步幅
    private int shakeLimit; //过场最大距离
    private int shakeProgress; //已移动距离
    /**
     * Stays null unless readUpgradeUrl finds the application property. Both the title menu and the
     * promo page check it before calling platformRequest.
     */
    public static String upgradeUrl; //更多游戏外链
    public Image[] moreGameImages; //推广图列表
    public Image moreGameArrow; //更多游戏箭头
    public int moreGameSlide = 0; //更多游戏切换滑动量
    /**
     * 0 means the promo page is idle on moreGameIndex, 1 means it is sliding toward moreGameNext.
     * drawMoreGame sets it back to 0 when the slide reaches 150 pixels.
     */
    public int moreGameState = 0; //更多游戏滑动状态机
    public int moreGameDir = 0; //更多游戏滑动方向
    public int moreGameIndex = 0; //当前推广索引
    public int moreGameNext = 0; //下一个推广索引
    public int moreGameBob = 0; //箭头起伏偏移
    public boolean moreGameBobDown;
    public TextBlock bannerText; //横幅文字块
    /**
     * Set to 0 for ordinary levels and to -1 for levels 0, 6, 11 and 16 whenever a level is loaded
     * or restarted. The win panel only lays out and draws the step lines when it is not -1.
     */
    public short stepsUsed = -1; //已用步数，-1 表示不显示
    public byte levelScrollIndex; //高分榜滚动偏移
    public byte levelCursor; //高分榜光标
    public byte scoreboardState;
    /**
     * Three step counts per mission, paired by index with levelNotes for the scoreboard detail
     * view. Both arrays are sized to missionNamesWithUnknown, so levelCursor + levelScrollIndex
     * indexes them directly.
     */
    public short[][] levelSteps = new short[GameStrings.missionNamesWithUnknown.length][3]; //关卡步数
    public String[][] levelNotes = new String[GameStrings.missionNamesWithUnknown.length][3]; //备注
    /**
     * Thirteen entries indexed by the n that loadMapAssets derives for ordinary challenge stages.
     * The stage budget is the entry plus 6.
     */
    public final short[] levelStepBase = {117, 59, 121, 95, 83, 105, 43, 62, 36, 79, 153, 31, 140}; //基础步数
    public boolean newRecordFlag;
    /**
     * 48 characters that handleNameKey cycles through for each name slot. The default name is
     * three copies of the first character.
     */
    private static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "; //姓名可选字符
    public StringBuffer nameBuffer = new StringBuffer(NAME_CHARS.substring(0, 1)
            + NAME_CHARS.substring(0, 1)
            + NAME_CHARS.substring(0, 1));
    public String playerName;
    public int nameCursor; // 0-2
    public int nameLetterIndex; // 当前选中的字母索引
    public int nameCurrentChar;
    public static LevelData levelData;
    public short stepBudget = 0; //当前可用步数
    public byte gameMode = 0; //游戏模式 0 = 普通 1 = 挑战
    public byte deathModeUnlocked = 0; //挑战模式进度
    public byte currentStage = 0; //当前模式下的关卡
    public Image[] showImages; //演出动画帧
    public boolean showPlaying;
    public long showStartTime;
    public byte showFrameIndex;

    static {
        upgradeUrl = null;
    }

    /**
     * Builds the action panel and sizes the lists before loading the two splash logos. It reads
     * the promotion URL only when Main.main is already set. Any exception from the try block is
     * only printed.
     */
    public GameScreen() throws Exception {
        splashIndex = 0;
        splashFrame = 0;
        inputEnabled = true;
        actionPanel = new ActionPanel(this); //实例化动作面板
        initSizes(); //根据设备屏幕计算尺寸
        try {
            splashImages = new Image[] {
                Image.createImage("/res/logo1.png"),
                Image.createImage("/res/logo2.png")
            };
            // Per-logo thresholds in paints. paint advances to the next logo once splashFrame has
            // reached the threshold, so each logo stays up for 31 paints.
            splashDurations = new int[] { 30, 30 };
            screenState = 0;
            if (Main.main != null) {
                readUpgradeUrl();
            }
            // Overwrites the pageRows value that initSizes computed a few lines earlier.
            pageRows = (byte) (214 / GameConfig.lineHeight);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Derives list geometry from the font metrics in GameConfig. For example, with lineHeight 16
     * and rowPadding 4, rowCount = 320 / 20 - 4 = 12 and visibleRows = 11. A rowCount above 17 is
     * capped at 17, which keeps the level list inside the bars. bottomPanelHeight with charWidth
     * 12 would be (20 - 1) * 2 = 38.
     */
    private void initSizes() {
        pageRows = (byte) (320 / GameConfig.lineHeight - 4);
        bottomPanelHeight = (byte) ((240 / GameConfig.charWidth - 1) * 2);
        GameConfig.rowCount = (byte) (320 / (GameConfig.lineHeight + rowPadding) - 4);
        if (GameConfig.rowCount > 17) {
            GameConfig.rowCount = 17;
        }
        visibleRows = (byte) (GameConfig.rowCount - 1);
    }

    /**
     * Called for every repaint, from run or from the loading thread. When the SMS page is up it
     * owns the whole canvas. Each state branch draws a full 240x320 frame, and several of them
     * also step per-frame counters (splash, credits scroll, transitions), so the repaint rate sets
     * their speed. Exceptions from the states are printed. Branches that return early skip the
     * blink counter and music check at the end.
     */
    public final void paint(Graphics g) {
        // 主绘制：切换画布转换器，刷新字体后按screenState渲染
        if (gameSms.showSms) {
            Main.main.drawSmsPage(g);
            return;
        }
        // Refreshes the static wrapper before any state draws, because fadeRect relies on it
        // during this same paint.
        canvasSurface = GraphicsUtil.wrap(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        try {
            switch (screenState) {
                case -1:
                    drawBackground(g, 0, 0, "", true, (byte) 0);
                    drawText(g, GameStrings.gameTitle, 12, 160 - GameConfig.lineHeight, (byte) 2, new int[]{10679285, 6710886}, 216, 10, false);
                    drawSoftKeys(g, "", "");
                    break;
                case 0:
                    // After the last logo, the logo images are released and first-time loading
                    // (stage 6) starts. The return skips the rest of this paint.
                    if (splashIndex >= splashImages.length) {
                        splashImages = null;
                        startLoading((byte) 6);
                        return;
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                    // Centres the current logo on the white screen.
                    int sx = (240 - splashImages[splashIndex].getWidth()) / 2;
                    int sy = (320 - splashImages[splashIndex].getHeight()) / 2;
                    g.drawImage(splashImages[splashIndex], sx, sy, 0);
                    // Counts paints per logo. splashFrame goes 0, 1, ... 30, and the paint that
                    // finds it at 30 moves on to the next logo.
                    if (splashFrame >= splashDurations[splashIndex]) {
                        splashIndex++;
                        splashFrame = 0;
                    } else {
                        splashFrame++;
                    }
                    break;
                case 1:
                    drawLoadingScreen(g);
                    break;
                case 2:
                    drawPlaying(g);
                    break;
                case 3:
                    drawMenuSlide(g);
                    break;
                case 4:
                    drawBackground(g, 0, 0, "", true, (byte) 0);
                    drawStageName(g);
                    // Challenge mode shows only the stage name. Normal mode also shows a
                    // press-to-start line that blinks with blinkOn.
                    if (gameMode == 1) {
                        this.drawSoftKeys(g, "", "");
                        break;
                    } else {
                        // The throwaway TextBlock only counts the prompt's lines. The prompt's top
                        // is then 320 - lineHeight * lines - lineHeight / 2, so it ends half a
                        // line above the bottom edge.
                        TextBlock block = new TextBlock(GameStrings.pressToStart, 216, GameConfig.lineHeight, 10, GameConfig.font, false);
                        if (!blinkOn) {
                            this.drawText(g, GameStrings.pressToStart, 12, 320 - GameConfig.lineHeight * block.lines.length - GameConfig.lineHeight / 2, (byte) 2, new int[]{10679285, 6710886}, 216, 10, false);
                        }
                        break;
                    }
                case 5:
                    // drawSlideOut returns false while the four blocks are still closing. Input
                    // was turned off by showLoseScreen and is turned back on only once the blocks
                    // have met.
                    if (drawSlideOut(g)) {
                        inputEnabled = true;
                        this.drawBackground(g, 0, 0, "", true, (byte) 0);
                        int boxH = GameConfig.lineHeight * 2 + 10;
                        int yPos = (320 - boxH) / 2;
                        // drawText returns the number of lines it wrapped to. Adding lines *
                        // lineHeight places the restart prompt directly below the failure text.
                        yPos += this.drawText(g, GameStrings.missionFailed, 12, yPos, (byte) 1, new int[]{10679285, 0}, 216, 10, false) * GameConfig.lineHeight;
                        this.drawText(g, GameStrings.restartPrompt, 12, yPos, (byte) 1, new int[]{10679285, 0}, 216, 10, false);
                        this.drawSoftKeys(g, "", "");
                        return;
                    }
                    break;
                case 6:
                    // Same closing slide as the lose screen. After it, the result panel is laid
                    // out from measured text heights.
                    if (drawSlideOut(g)) {
                        inputEnabled = true;
                        this.drawBackground(g, 0, 0, "", true, (byte) 0);
                        g.setClip(0, 0, 240, 320);
                        // The panel height is the sum of title lines, then either the step label
                        // lines plus one value line plus 32 pixels, or just 32 pixels, plus the
                        // record line. For example, with lineHeight 16 and one line each: 16 + (1
                        // + 1) * 16 + 32 = 80, and 96 with a new record.
                        TextBlock titleBlock = new TextBlock(GameStrings.missionComplete, 128, GameConfig.lineHeight, 10, GameConfig.font, false);
                        int boxH = titleBlock.lines.length * GameConfig.lineHeight;
                        System.gc();
                        Thread.yield();
                        if (stepsUsed != -1) {
                            TextBlock steps = new TextBlock("\u6240\u7528\u6b65\u6570 :", 128, GameConfig.lineHeight, 10, GameConfig.font, false);
                            boxH += (steps.lines.length + 1) * GameConfig.lineHeight + 32;
                        } else {
                            boxH += 32;
                        }
                        System.gc();
                        Thread.yield();
                        if (newRecordFlag) {
                            TextBlock rec = new TextBlock("\u606d\u559c\u60a8\u521b\u9020\u65b0\u7684\u8bb0\u5f55\uff01", 128, GameConfig.lineHeight, 10, GameConfig.font, false);
                            boxH += rec.lines.length * GameConfig.lineHeight;
                        }
                        System.gc();
                        Thread.yield();
                        int top = (320 - boxH) / 2;
                        // Shifts the panel down by half the hero sprite height, then draws the
                        // sprite directly above the panel at top minus its height. The null checks
                        // cover maps and sprites that are not loaded.
                        if (mapLoader != null && mapLoader.images != null && hero != null && mapLoader.images[hero.imageIndex] != null) {
                            top += mapLoader.images[hero.imageIndex].getHeight() / 2;
                        }
                        if (mapLoader != null && mapLoader.images != null && hero != null && mapLoader.images[hero.imageIndex] != null) {
                            g.drawImage(mapLoader.images[hero.imageIndex], 40, top - mapLoader.images[hero.imageIndex].getHeight(), 0);
                        }
                        drawPanel(g, 40, top, 160, boxH);
                        // Text sits 16 pixels inside the panel at x 56. The returned line count
                        // positions the step label below the title.
                        int titleLines = this.drawText(g, GameStrings.missionComplete, 56, top + 16, (byte) 0, new int[]{10679285, 10679285}, 128, 10, false);
                        int stepLines = 0;
                        // Step label and count are drawn only in normal mode and only when
                        // stepsUsed is set. The count goes on the line after the label.
                        if (stepsUsed != -1 && gameMode == 0) {
                            stepLines = this.drawText(g, "\u6240\u7528\u6b65\u6570 :", 56, top + 16 + titleLines * GameConfig.lineHeight, (byte) 0, new int[]{10679285, 10679285}, 128, 10, false);
                            this.drawText(g, "" + stepsUsed, 56, top + 16 + (titleLines + stepLines) * GameConfig.lineHeight, (byte) 0, new int[]{15725074, 15725074}, 128, 10, false);
                        }
                        if (newRecordFlag && gameMode == 0) {
                            // The record line goes one extra line below the step value, at
                            // titleLines + stepLines + 1.
                            this.drawText(g, "\u606d\u559c\u60a8\u521b\u9020\u65b0\u7684\u8bb0\u5f55\uff01", 56, top + 16 + (titleLines + stepLines + 1) * GameConfig.lineHeight, (byte) 0, new int[]{15725074, 15725074}, 128, 10, false);
                        }
                        this.drawSoftKeys(g, "", null);
                        System.gc();
                        Thread.yield();
                        return;
                    }
                    break;
                case 7:
                    // Kind 0 asks about leaving the app or returning to the menu, depending on
                    // confirmExit. Kind 1 asks before wiping saved progress for a new game.
                    switch (confirmKind) {
                        case 0: {
                            this.drawBackground(g, 0, 0, "", true, (byte) 0);
                            if (confirmExit) {
                                this.drawText(g, GameStrings.exitPrompt, 12, 160 - GameConfig.lineHeight, (byte) 2, new int[]{10679285, 6710886}, 216, 10, false);
                            } else {
                                this.drawText(g, GameStrings.mainMenuPrompt, 12, 160 - GameConfig.lineHeight, (byte) 2, new int[]{10679285, 6710886}, 216, 10, false);
                            }
                        }
                        break;
                        case 1: {
                            this.drawBackground(g, 0, 0, "", true, (byte) 0);
                            this.drawText(g, "游戏记录将被删除，确定吗？", 12, 160 - GameConfig.lineHeight * 2, (byte) 2, new int[]{10679285, 6710886}, 216, 10, false);
                        }
                        break;
                        default:
                            break;
                    }
                    this.drawSoftKeys(g, "", "");
                    break;
                case 8:
                    this.drawHelpOrAbout(g);
                    break;
                case 9:
                    this.drawLevelSelect(g);
                    this.drawSoftKeys(g, "", "");
                    break;
                case 12: {
                    this.drawBackground(g, 0, 0, "", false, (byte) 0);
                    // Second phase of the credits. After the scroll ends, a static centred credits
                    // page stays up, and creditsDone lets the confirm key return to the title.
                    if (creditsMode) {
                        g.setClip(0, 0, 240, 320);
                        String[] credits = GameStrings.creditsLines;
                        // Centres the block vertically, assuming lineHeight + 2 pixels per entry.
                        int n = (320 - (credits != null ? credits.length : 2) * (GameConfig.lineHeight + 2)) / 2;
                        for (int i = 0; i < credits.length; ++i) {
                            int lines = this.drawText(g, credits[i], 24, n, (byte) 2, new int[]{10679285, 6710886}, 192, 10, false);
                            n += GameConfig.lineHeight * lines;
                        }
                        this.drawSoftKeys(g, "", null);
                        creditsDone = true;
                        return;
                    }
                    g.setClip(0, 0, 240, 320);
                    String[] credits = GameStrings.credits();
                    // updateLoading sets creditsScroll to 140 for the ending, so the scroll starts
                    // at y = 460 - 140 = 320, just below the screen, and rises 3 pixels per paint.
                    int creditY = 460 - creditsScroll;
                    TextBlock block = new TextBlock(credits, 192, GameConfig.lineHeight, 100, GameConfig.font, false);
                    block.layout((byte) 3, 10679285, -1, 0);
                    block.draw(g, 24, creditY);
                    int lineHeight = GameConfig.lineHeight;
                    // The scroll ends once the block's bottom is 140 pixels above the top edge.
                    // For example, 30 lines at lineHeight 16 need creditY < -620, which means
                    // creditsScroll > 1080.
                    boolean done = creditY < -(block.lines.length * lineHeight + 140);
                    if (!done) {
                        creditsScroll += 3;
                        break;
                    }
                    // Switches to the static credits page from the next paint on and arms a
                    // fade-in.
                    creditsMode = true;
                    setFade(true, 0);
                }
                break;
                case 13: {
                    this.drawCoverScroll(g);
                    TextBlock block = new TextBlock(GameStrings.thanksText, 192, GameConfig.lineHeight, 10, GameConfig.font, false);
                    int btnLine = GameConfig.lineHeight;
                    if (!blinkOn) {
                        this.drawText(g, GameStrings.thanksText, 24, 320 - block.lines.length * btnLine - btnLine / 2, (byte) 2, new int[]{10679285, 0}, 192, 10, false);
                    }
                }
                break;
                case 14: {
                    // fadeRect returns true once the fade is fully dark. continueGame then goes
                    // through nextStage, which starts loading the next stage or the ending.
                    if (fadeRect(g, 0, 0, 240, 320)) {
                        this.continueGame();
                    }
                }
                break;
                case 15: {
                    mapLoader.drawMap(g);
                    // Draws the tip over the live map in a black box sized to its wrapped lines
                    // plus 5 pixels, anchored to the bottom edge.
                    TextBlock block = new TextBlock(tipText, 230, GameConfig.lineHeight, 10, GameConfig.font, false);
                    block.layout((byte) 0, 16776960, 0, 0);
                    int boxH = block.lines.length * GameConfig.lineHeight + 5;
                    int boxTop = 320 - boxH + 5;
                    g.setColor(0);
                    g.fillRect(0, 320 - boxH, 240, boxH);
                    block.draw(g, 5, boxTop);
                    this.drawSoftKeys(g, "", null);
                }
                break;
                case 99: {
                    this.drawBackground(g, 0, 0, "", true, (byte) 0);
                    // Draws the paged banner text from showBanner below the top bar. keyPressed
                    // pages through it and restarts the map when it is finished.
                    bannerText.draw(g, 24, 53);
                    this.drawSoftKeys(g, "", null);
                }
                break;
                case 100: {
                    this.drawBackground(g, 0, 0, "", false, (byte) 0);
                    if (bannerText != null) {
                        bannerText.draw(g, 24, 53);
                    }
                    this.drawSoftKeys(g, "", null);
                }
                break;
                case 101: {
                    // Cutscene frames for challenge stages 11 and 16. drawShowAnimation itself
                    // moves on to the win screen when its timer runs out.
                    drawShowAnimation(g);
                }
                break;
                case 102: {
                    this.drawBackground(g, 0, 0, "", true, (byte) 0);
                    this.drawText(g, "需要在限定步数内完成任务。", 12, 160 - GameConfig.lineHeight * 2, (byte) 2, new int[]{10679285, 6710886}, 216, 10, false);
                    this.drawSoftKeys(g, "", null);
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // blinkOn flips every 16 paints. The counter is reset and then incremented in the same
        // paint.
        if (blinkTick >= 16) {
            blinkTick = 0;
            blinkOn = !blinkOn;
        }
        ++blinkTick;
        // A player in the REALIZED state has been stopped or not started, so resumeMusic gets the
        // chance to restart the title track.
        if (this.soundManager != null && this.soundManager.player.getState() == Player.REALIZED) {
            this.resumeMusic();
        }
    }

    /**
     * Mode 0 is plain text, mode 1 adds a black shadow offset by one pixel, and mode 2 is
     * two-colour formatted text. All modes use alignment 3. It returns the wrapped line count so
     * callers can stack text. Any other mode draws nothing and reports 1 line.
     */
    public final int drawText(Graphics g, String text, int x, int y, byte mode, int[] colors, int width, int maxRows, boolean flag) {
        switch (mode) {
            case 0: {
                return GameScreen.drawShadowedText(g, text, x, y, colors[0], false, width, maxRows, GameConfig.font, (byte) 3, flag);
            }
            case 1: {
                return GameScreen.drawShadowedText(g, text, x, y, colors[0], true, width, maxRows, GameConfig.font, (byte) 3, flag);
            }
            case 2: {
                return GameScreen.drawFormatted(g, text, x, y, colors[0], colors[1], true, width, maxRows, GameConfig.font, 3, flag);
            }
        }
        return 1;
    }

    /**
     * Draws the black loading screen, with a bar tiled along the bottom, a flag near the right,
     * and an animation that runs from x = 0 toward the flag. The images load lazily on the first
     * paint, and a missing image is ignored.
     */
    private void drawLoadingScreen(Graphics g) {
        // Computed before the images exist, so the very first paint targets loadingTarget - 4.
        // Later paints target loadingTarget minus half the flag width.
        int targetX = loadingFrames != null ? loadingTarget - loadingFrames[1].getWidth() / 2 : loadingTarget - 4;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (loadingFrames == null) {
            this.loadingFrames = new Image[2];
            for (int i = 0; i < loadingFrames.length; ++i) {
                try {
                    loadingFrames[i] = Image.createImage("/res/loading" + i + ".png");
                } catch (IOException ex) {
                }
            }
            this.loadingAnim = new LoadingAnim("/res/loading.dat", "/res/loading.png");
        }
        // The bar's top is 16 pixels above its own height from the bottom. The flag stands 36
        // pixels above the bar and 6 pixels from the right edge.
        int barY = 304 - loadingFrames[0].getHeight();
        int flagX = 234 - loadingFrames[1].getWidth();
        int flagY = barY - 36;
        int barWidth = loadingFrames[0].getWidth();
        int animX = GameScreen.loadingProgress;
        int animY = barY + 6;
        // One extra tile covers the partial tile at the right edge. For example, a 50 pixel tile
        // needs 240 / 50 + 1 = 5 copies.
        for (int i = 0; i < 240 / barWidth + 1; ++i) {
            g.drawImage(loadingFrames[0], i * barWidth, barY, 0);
        }
        g.drawImage(loadingFrames[1], flagX, flagY, 0);
        // The animation disappears once the progress reaches the target, which leaves only the
        // flag.
        if (GameScreen.loadingProgress < targetX) {
            this.loadingAnim.draw(g, animX, animY);
        }
        // First start (stage 6) shows the caption lines centred. Level loading (stage 2) shows the
        // stage name.
        if (loadStage == 6) {
            int hintY = 160 - GameConfig.lineHeight * 2;
            int linesA = this.drawText(g, GameStrings.splashCaption, 12, hintY, (byte) 2, new int[]{10679285, 0}, 216, 10, false);
            this.drawText(g, "2006-2008", 0, hintY + GameConfig.lineHeight * linesA + GameConfig.lineHeight * linesA, (byte) 2, new int[]{10679285, 0}, 240, 10, false);
        } else if (loadStage == 2) {
            drawStageName(g);
        }
        if (GameScreen.loadingProgress < targetX) {
            // Steps 3 pixels per paint and clamps at the target. For example, with loadingTarget
            // 220 and a 20 pixel flag, targetX is 210, and the walk from 0 takes 70 paints unless
            // updateLoading finishes first.
            GameScreen.loadingProgress = GameScreen.loadingProgress + 3 <= targetX ? GameScreen.loadingProgress + 3 : targetX;
        }
        // updateLoading checks loadingFinished before calling finishLoading. loadingDone tells run
        // that this screen has been painted at least once.
        this.loadingFinished = GameScreen.loadingProgress >= targetX;
        this.loadingDone = true;
    }

    /**
     * Drops the bar images and animation so they can be collected. drawLoadingScreen rebuilds them
     * on the next load.
     */
    private void releaseLoadingFrames() {
        if (loadingFrames != null) {
            for (int i = 0; i < loadingFrames.length; ++i) {
                loadingFrames[i] = null;
            }
            this.loadingFrames = null;
        }
        this.loadingAnim = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Stores where the dialog came from and what it asks about, then switches to screenState 7.
     * Every answer is handled in keyPressed.
     */
    private void showConfirm(boolean fromGame, boolean exitGame, byte kind) {
        this.confirmExit = exitGame;
        this.fromGame = fromGame;
        screenState = 7;
        this.confirmKind = kind;
    }

    /**
     * Opens sub page `which` in screenState 8 and resets the settings cursor. Page 1 pages the
     * intro texts; page 3 pages the credits lines with the app version written in. Other pages
     * build no TextBlock here, so helpText keeps whatever it held before.
     */
    private void openMenuPage(boolean fromGame, byte which) {
        this.menuPage = which;
        screenState = 8;
        this.fromGame = fromGame;
        optionCursor = 0;
        dialogLines = null;
        aboutText = null;
        if (this.menuPage == 1) {
            this.dialogLines = GameStrings.introTexts;
        } else if (this.menuPage == 3) {
            this.dialogLines = GameStrings.creditsLines;
        }
        if (dialogLines != null || aboutText != null) {
            if (this.menuPage == 1) {
                this.helpText = new TextBlock(dialogLines, 216, GameConfig.lineHeight, pageRows, GameConfig.font, false);
                this.helpText.layout((byte) 0, 10679285, 997176, 0);
            } else {
                if (this.menuPage != 3) {
                    return;
                }
                if (dialogLines != null) {
                    // dialogLines refers to the same array as GameStrings.creditsLines, so this
                    // writes the MIDlet-Version property into the second-to-last entry of that
                    // shared array. The credits screen sees the change too.
                    dialogLines[dialogLines.length - 2] = Main.main.getAppProperty("MIDlet-Version");
                } else {
                    aboutText = aboutText + Main.main.getAppProperty("MIDlet-Version") + "\n(c) 2007 Example Studio.";
                }
                this.helpText = new TextBlock(dialogLines, 216, GameConfig.lineHeight, pageRows, GameConfig.font, false);
                this.helpText.layout((byte) 3, 10679285, 997176, 0);
            }
        }
    }

    /**
     * Sets coverShown, which resumeMusic and hideNotify read to tell the title music is wanted.
     * Both scroll counters drop by one per paint and wrap from -240 back to 240. The cover image
     * itself is drawn at 0,0.
     */
    private void drawCoverScroll(Graphics g) {
        this.coverShown = true;
        this.coverScrollX--;
        this.coverScrollY--;
        if (this.coverScrollX <= -240) {
            this.coverScrollX = 240;
        }
        if (this.coverScrollY <= -240) {
            this.coverScrollY = 240;
        }
        g.drawImage(this.coverImage, 0, 0, 0);
    }

    /**
     * Shows only the selected title menu item near the bottom, with arrows on each side. The item
     * list depends on whether the promotion entry is enabled, so menuCursor indexes a 7- or 8-item
     * array depending on that flag.
     */
    private void drawMenuSlide(Graphics g) {
        this.drawCoverScroll(g);
        this.menuItems = moreGameEnabled ? GameStrings.mainMenuItems : GameStrings.mainMenuItemsBasic;
        String currentText = menuItems[this.menuCursor];
        int tw = GameConfig.font.stringWidth(currentText);
        int charHeight = GameConfig.lineHeight;
        int arrowLeftX = (240 - tw) / 2 - 9;
        // Puts the 7 pixel arrow cell in the middle of the text row that starts at 320 - 2 *
        // lineHeight + lineHeight / 2.
        int arrowY = 320 - 2 * charHeight + charHeight / 2 + (charHeight - 7) / 2;
        // Arrow cells 0 and 3 of the arrow strip. slideOffset pushes them outward by the same
        // amount on both sides.
        this.drawArrow(g, arrowLeftX - this.slideOffset, arrowY, 0);
        this.drawArrow(g, arrowLeftX + tw + 9 + this.slideOffset, arrowY, 3);
        this.drawText(g, currentText, 0, 320 - 2 * charHeight + charHeight / 2, (byte) 0, new int[]{10679285, -14277081}, 240, 10, false);
        this.drawSoftKeys(g, "", "");
        // slideOffset swings between 0 and 5, one pixel per paint, which makes a 10 paint
        // back-and-forth cycle.
        if (slideBack) {
            if (slideOffset < 5) {
                ++this.slideOffset;
            } else {
                this.slideBack = false;
            }
        } else if (slideOffset > 0) {
            --this.slideOffset;
        } else {
            this.slideBack = true;
        }
    }

    /**
     * Fills black, then tiles backgroundImage from the offset sx,sy. The transition code passes
     * block-relative offsets so the four clipped blocks line up when closed. With active set, 53
     * pixel black bars are added at top and bottom, and barText is centred in the top one.
     */
    public final void drawBackground(Graphics g, int sx, int sy, String barText, boolean active, byte align) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (backgroundImage == null) {
            return;
        }
        // Adds one column and one row to cover the partial tile at each far edge.
        int columns = 240 / backgroundImage.getWidth() + 1;
        for (int i = 0; i < columns; ++i) {
            for (int j = 0; j < 320 / backgroundImage.getHeight() + 1; ++j) {
                g.drawImage(backgroundImage, sx + i * backgroundImage.getWidth(), sy + j * backgroundImage.getHeight(), 0);
            }
        }
        if (active) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 53);
            g.fillRect(0, 267, 240, 53);
            GameScreen.drawFormatted(g, barText, 2, 26 - GameConfig.lineHeight / 2, 10679285, 997176, true, 236, 10, GameConfig.font, align, false);
        }
    }

    /**
     * Rows are centred on 240 rather than 320, plus 15 pixels. The selected row gets the finger
     * slide, and slideDone gates menu keys until that slide finishes.
     */
    private void drawPauseMenu(Graphics g) throws Exception {
        drawBackground(g, 0, 0, "", true, (byte) 0);
        int rowCount = GameStrings.pauseMenuItems.length;
        int rowHeight = GameConfig.lineHeight + 4;
        int startY = (240 - rowHeight * rowCount) / 2 + 15;
        this.slideDone = this.drawSlide(g, 60, startY + menuCursor * rowHeight + 1);
        for (int i = 0; i < GameStrings.pauseMenuItems.length; ++i) {
            if (i == menuCursor) {
                this.drawText(g, GameStrings.pauseMenuItems[i], 75, startY + 3, (byte) 0, new int[]{10679285, 10679285}, 90, 10, false);
            } else {
                this.drawText(g, GameStrings.pauseMenuItems[i], 75, startY + 3, (byte) 2, new int[]{997176, 9276813}, 90, 10, false);
            }
            startY += rowHeight;
        }
        this.drawSoftKeys(g, "", "");
    }

    /**
     * Draws the sub page for menuPage under a titled bar. Pages 1 and 3 show paged text with
     * up/down arrows. Page 2 lists settings, and pages 4 to 6 hand off to the promo, scoreboard
     * and name-entry drawers.
     */
    private void drawHelpOrAbout(Graphics g) throws Exception {
        String title = "";
        switch (this.menuPage) {
            case 1: {
                title = "帮助";
            }
            break;
            case 2: {
                title = "设置";
            }
            break;
            case 3: {
                title = "关于";
            }
        }
        this.drawBackground(g, 0, 0, title, true, (byte) 0);
        switch (this.menuPage) {
            case 1:
            case 3: {
                // The up arrow shows when earlier pages exist, and the down arrow when later pages
                // exist.
                if (this.helpText.pageIndex > 0) {
                    this.drawArrow(g, 115, 44, 2);
                }
                if (this.helpText.pageIndex < this.helpText.pageCount - 1) {
                    this.drawArrow(g, 115, 267, 1);
                }
                if (this.helpText != null) {
                    this.helpText.draw(g, 12, 56);
                }
                this.drawSoftKeys(g, null, "");
            }
            break;
            case 2: {
                String msg = null;
                int startY = 63;
                int linesUsed = 1;
                g.setClip(0, 0, 240, 320);
                // Three setting rows stack by their returned line counts. Row 1 (small map) is
                // drawn only when countEnabled is set and takes 0 lines otherwise, so the sound
                // row moves up.
                for (int i = 0; i < 3; ++i) {
                    msg = null;
                    switch (i) {
                        case 0: {
                            msg = "方向控制：  " + (dpadNormal ? "方案1" : "方案2");
                            linesUsed = GameScreen.drawFormatted(g, msg, 10, startY, i == this.optionCursor ? 6710886 : 997176, i == this.optionCursor ? 10679285 : 9276813, true, 220, startY, GameConfig.font, 3, false);
                        }
                        break;
                        case 1: {
                            msg = "小地图：  " + (GameConfig.smallMap ? "开" : "关");
                            linesUsed = GameConfig.countEnabled ? GameScreen.drawFormatted(g, msg, 10, startY, i == this.optionCursor ? 6710886 : 997176, i == this.optionCursor ? 10679285 : 9276813, true, 220, startY, GameConfig.font, 3, false) : 0;
                        }
                        break;
                        case 2: {
                            msg = GameConfig.countEnabled ? "声音：  " + (SoundManager.muted ? "关" : "开") : "声音：  " + (SoundManager.muted ? "关" : "开");
                            linesUsed = GameScreen.drawFormatted(g, msg, 10, startY, i == this.optionCursor ? 6710886 : 997176, i == this.optionCursor ? 10679285 : 9276813, true, 220, startY, GameConfig.font, 3, false);
                        }
                    }
                    startY += linesUsed * GameConfig.lineHeight;
                }
                // While the direction row is selected, two extra lines explain the corner keys
                // under the current scheme. They match the swap that mapKeyCode applies when
                // dpadNormal is false.
                if (this.optionCursor == 0) {
                    startY += GameConfig.lineHeight + 2;
                    linesUsed = GameScreen.drawFormatted(g, "左上：" + (dpadNormal ? "上" : "左") + " " + "右上：" + (dpadNormal ? "右" : "上"), 10, startY, 6710886, 10679285, true, 220, 10, GameConfig.font, 3, false);
                    startY += linesUsed * GameConfig.lineHeight;
                    GameScreen.drawFormatted(g, "左下：" + (dpadNormal ? "左" : "下") + " " + "右下：" + (dpadNormal ? "下" : "右"), 10, startY, 6710886, 10679285, true, 220, 10, GameConfig.font, 3, false);
                }
                this.drawSoftKeys(g, "", "");
            }
            break;
            case 4: {
                this.drawMoreGame(g);
            }
            break;
            case 5: {
                this.drawScoreboard(g);
            }
            break;
            case 6: {
                this.drawNameEntry(g);
            }
        }
        // Draws the page title again as a plain string at (1,10), clipped to its own width and
        // height.
        g.setClip(1, 10, GameConfig.font.stringWidth(title), GameConfig.font.getHeight());
        g.drawString(title, 1, 10, 0);
    }

    /**
     * Sets the count marker to 1 and persists it. saveSettings then turns countEnabled on, which
     * unhides the small-map option.
     */
    public final void startGame() {
        screenState = 3;
        GameConfig.countMarker = 1;
        GameScreen.saveSettings();
    }

    /**
     * Key handling for screenState 8. The right soft key (-7) leaves any page except the
     * scoreboard, going back to play or to the title menu according to fromGame. Everything else
     * is routed by menuPage.
     */
    private void handleNavigation(int keyCode, int action) {
        // The scoreboard is excluded because it uses -7 to step back from its detail view.
        if (keyCode == -7 && this.menuPage != 5) {
            screenState = (byte) (fromGame ? 2 : 3);
            return;
        }
        switch (this.menuPage) {
            case 0:
            case 1:
            case 3: {
                if (this.helpText != null) {
                    this.helpText.handleKey(keyCode, action, (byte) 1);
                }
            }
            break;
            case 2: {
                // Fire or the left soft key toggles the selected setting. The direction scheme is
                // stored as "0" or "1" under ctrl/value, and the small map under ctrl/smap.
                // updateLoading reads both back with the same encoding.
                if (action == -5 || keyCode == -6) {
                    switch (this.optionCursor) {
                        case 0: {
                            dpadNormal = !dpadNormal;
                            saveRecord("ctrl", "value", dpadNormal ? "0" : "1");
                        }
                        break;
                        case 1: {
                            if (GameConfig.countEnabled) {
                                GameConfig.smallMap = !GameConfig.smallMap;
                                saveRecord("ctrl", "smap", GameConfig.smallMap ? "0" : "1");
                            }
                        }
                        break;
                        case 2: {
                            GameScreen.toggleSound();
                            this.resumeMusic();
                        }
                    }
                    return;
                }
                // Up and down clamp between 0 and 2. When countEnabled is off they also skip over
                // the hidden row 1.
                if (action == -1) {
                    if (this.optionCursor > 0) {
                        --this.optionCursor;
                    }
                    if (!GameConfig.countEnabled && this.optionCursor == 1) {
                        --this.optionCursor;
                    }
                    break;
                }
                if (action != -2) break;
                if (this.optionCursor < 2) {
                    ++this.optionCursor;
                }
                if (!GameConfig.countEnabled && this.optionCursor == 1) {
                    ++this.optionCursor;
                }
            }
            break;
            case 4: {
                this.handleMoreGameKey(action);
            }
            break;
            case 5: {
                // Waits for the finger slide to finish before scoreboard keys are accepted, the
                // same as the level list.
                if (!this.slideDone) return;
                this.handleScoreboardKey(keyCode, action);
            }
            break;
            case 6: {
                this.handleNameKey(keyCode, action);
            }
        }
    }

    /**
     * The menu rows in order are resume, restart the level (stage 2 loading), help, settings, back
     * to the title (confirm) and exit (confirm). slideProgress is reset first so every key press
     * replays the finger slide.
     */
    private void handlePauseMenuKey(int keyCode, int action) throws Exception {
        this.slideProgress = 0;
        // The value passed here as action is the same unmapped code keyPressed received.
        if (action == -7) {
            pauseMenuOpen = false;
            return;
        }
        if (action == -5 || keyCode == -6) {
            switch (this.menuCursor) {
                case 0: {
                    pauseMenuOpen = false;
                }
                break;
                case 1: {
                    this.startLoading((byte) 2);
                }
                break;
                case 2: {
                    this.openMenuPage(true, (byte) 1);
                }
                break;
                case 3: {
                    this.openMenuPage(true, (byte) 2);
                }
                break;
                case 4: {
                    this.showConfirm(true, false, (byte) 0);
                }
                break;
                case 5: {
                    this.showConfirm(true, true, (byte) 0);
                }
                break;
            }
            return;
        }
        // Up and down wrap around. For example, moving up from row 0 selects the last row.
        switch (action) {
            case -2: {
                this.menuCursor = (byte) (this.menuCursor < GameStrings.pauseMenuItems.length - 1 ? this.menuCursor + 1 : 0);
            }
            break;
            case -1: {
                this.menuCursor = (byte) (this.menuCursor > 0 ? this.menuCursor - 1 : GameStrings.pauseMenuItems.length - 1);
            }
            break;
        }
    }

    /**
     * Draws one play frame. With the pause menu open, only the menu and its touch arrows are
     * drawn. Otherwise subScreenState picks the content, and the toast message plus the label at
     * top right are drawn on top.
     */
    private void drawPlaying(Graphics g) throws Exception {
        if (pauseMenuOpen) {
            this.drawPauseMenu(g);
            this.drawDpad(g);
            return;
        }
        switch (subScreenState) {
            case 2: {
                this.mapLoader.drawMap(g);
                this.drawCounter(g);
                this.mapLoader.drawOverlay(g);
                // In challenge mode, the remaining step budget is shown at the bottom centre,
                // except on the special stages 3, 7, 11 and 16, which have no budget.
                if (this.gameMode == 1 && this.currentStage != 3 && this.currentStage != 7 && this.currentStage != 11 && this.currentStage != 16) {
                    int size = GameConfig.lineHeight;
                    g.setClip(0, 0, 240, 320);
                    this.drawText(g, "" + this.stepBudget, 0, 320 - size, (byte) 2, new int[]{9276813, 10679285}, 240, 10, false);
                }
                this.drawArrow(g, this.margin, 311 - this.margin, 1);
            }
            break;
            case 4: {
                if (!mapReady) {
                    this.mapLoader.drawMap(g);
                }
                // Black bands above y = 40 and below y = 267 frame the script panel.
                GameScreen.drawCurtain(g, 40);
                this.actionPanel.draw(g);
            }
            break;
            case 13: {
                if (bottomPanelOpen) {
                    GameScreen.drawCurtain(g, 40);
                }
                // Fades only the band between y = 40 and y = 280. Once fadeRect reports the end,
                // finishStageStep advances to the next stage.
                if (GameScreen.fadeRect(g, 0, 40, 240, 240)) {
                    this.finishStageStep();
                }
            }
            break;
            case 14: {
                this.mapLoader.drawMap(g);
                // The map is drawn first so the opening blocks reveal it. When the slide ends,
                // script 0 starts in subScreenState 4.
                if (this.drawPageSlide(g)) {
                    this.startStage(0);
                }
            }
        }
        this.drawMessage(g);
        g.setColor(16711680);
        g.drawString("\u8df3\u5173", 240 - (GameConfig.charWidth * 3), GameConfig.lineHeight, 0);
    }

    /**
     * Draws the side button left of the right edge, centred vertically, with the ammo count beside
     * it. The key icon shows at the top left while the hero holds a key.
     */
    private void drawCounter(Graphics g) {
        int btnX = 240 - this.sideButton.getWidth();
        // Shift binds looser than subtraction, so this is (320 - height) >> 1, which centres the
        // button vertically.
        int btnY = 320 - this.sideButton.getHeight() >> 1;
        g.drawImage(this.sideButton, btnX - 25, btnY, 0);
        if (this.hero.ammo == 0) {
            GameScreen.drawDigits(g, this.hero.ammo + "", 240 - this.sideButton.getWidth(), 320 - this.sideButton.getHeight() >> 1, 0);
        }
        if (this.hero.ammo > 0) {
            GameScreen.drawDigits(g, this.hero.ammo + "", 240 - this.sideButton.getWidth(), 320 - this.sideButton.getHeight() >> 1, 0);
        }
        if (this.hero.keys > 0) {
            g.drawImage(keyIcon, 45, 2, 0);
        }
    }

    /**
     * Restarts the toast. The timer and fade are set here and consumed by drawMessage on the next
     * paints.
     */
    public final void showMessage(String text) {
        this.messageShowing = true;
        this.messageTimer = 0;
        this.messageText = text;
        this.messageFade = 10;
    }

    /**
     * Shows the toast at the top left for 11 paints. The panel width is the text width plus 8,
     * capped at 160. The panel opens from a squeezed height as messageFade drops from 10 by 4 per
     * paint (10, 6, 2, -2). The text is drawn only once the fade is no longer positive, when it is
     * reset to 0.
     */
    private void drawMessage(Graphics g) {
        if (messageShowing) {
            int tw = GameConfig.font.stringWidth(messageText) + 8;
            if (tw > 160) {
                tw = 160;
            }
            int pad = tw / 10;
            TextBlock block = new TextBlock(messageText, tw - pad * 2, GameConfig.lineHeight, 10, GameConfig.font, false);
            block.layout((byte) 3, 10679285, -1, 0);
            int boxH = block.lines.length * GameConfig.lineHeight + 10;
            g.setClip(0, 0, 240, 320);
            drawPanel(g, 4, 2 + messageFade, tw, boxH - messageFade * 2);
            if (messageTimer >= 10) {
                messageShowing = false;
            }
            ++messageTimer;
            if (messageFade > 0) {
                messageFade = (byte) (messageFade - 4);
            } else {
                block.draw(g, 4 + pad, 9);
                messageFade = 0;
            }
        }
    }

    /**
     * Under the second scheme, the four direction codes are rotated: -4 becomes -2, -3 becomes -1,
     * -2 becomes -3 and -1 becomes -4. Under the first scheme, codes pass through unchanged.
     */
    private int mapKeyCode(int action) {
        int p = action;
        if (!dpadNormal) {
            switch (action) {
                case -4: {
                    p = -2;
                }
                break;
                case -3: {
                    p = -1;
                }
                break;
                case -2: {
                    p = -3;
                }
                break;
                case -1: {
                    p = -4;
                }
            }
        }
        return p;
    }

    /**
     * Stops music, creates a fresh hero from the loaded map, and re-enters play unless the lose
     * screen is already up.
     */
    public final void reloadLevel() {
        this.releaseMusic();
        this.hero = this.mapLoader.createHero((byte) 0);
        this.startLevel();
    }

    /**
     * Paints black above `top` and below 267 with grey divider lines. It returns true in every
     * case.
     */
    private static boolean drawCurtain(Graphics g, int top) {
        g.setColor(0);
        g.fillRect(0, 0, 240, top);
        g.fillRect(0, 267, 240, 53);
        g.setColor(6710886);
        g.drawLine(0, top, 240, top);
        g.drawLine(0, 267, 240, 267);
        return true;
    }

    /**
     * Leaves the lose screen (5) in place if it is already showing. Otherwise it enters free play
     * and activates the hero.
     */
    private void startLevel() {
        scriptRunning = false;
        if (screenState == 5) {
            return;
        }
        screenState = 2;
        subScreenState = 2;
        this.hero.activate();
    }

    /**
     * Music resumes unless the win screen is up. The title menu case calls resumeMusic a second
     * time.
     */
    public final void showNotify() {
        if (screenState != 6) {
            resumeMusic();
        }
        switch (screenState) {
            case 3: {
                this.resumeMusic();
            }
        }
    }

    /**
     * Sending the app to the background in play opens the pause menu. Music is stopped in every
     * state except the win screen.
     */
    public final void hideNotify() {
        switch (screenState) {
            case 2: {
                this.pauseGame();
            }
            break;
            case 3: {
                if (this.coverShown) {
                    this.soundManager.stop();
                }
            }
        }
        if (screenState != 6 && this.soundManager != null) {
            this.soundManager.stop();
        }
    }

    /**
     * Only acts in play. It opens the pause menu and stops the music.
     */
    private void pauseGame() {
        if (screenState == 2) {
            pauseMenuOpen = true;
            this.releaseMusic();
        }
    }

    /**
     * Turns touches into key presses. The bottom-right corner sends -7, the bottom-left corner
     * sends -6, the band around the vertically centred side button sends KEY_NUM0, and the strip
     * near the top right sends KEY_POUND. These zones are active only once buttonImage has loaded.
     * In play with the pause menu open, the drawn arrow boxes are also checked, but only after the
     * finger slide has finished.
     */
    public final void pointerPressed(int x, int y) {
        if (buttonImage != null && x > 0 && x < 240 && y > 0 && y < 320) {
            if (x > 240 - buttonImage.getWidth() / 2 - 25 && x < 240 && y > (320 - buttonImage.getHeight() - 25) && y < 320) {
                keyPressed(-7);
            }
            if (x > 0 && x < buttonImage.getWidth() / 2 + 25 && y > (320 - buttonImage.getHeight() - 25) && y < 320) {
                keyPressed(-6);
            }
            if (x > 240 - sideButton.getWidth() - 50 && x < 240 && y > (320 - sideButton.getHeight() >> 1) - 25 && y < (320 - sideButton.getHeight() >> 1) + 25) {
                keyPressed(KEY_NUM0);
            }
            if (x > 240 - sideButton.getWidth() - 50 && x < 240 && y > GameConfig.lineHeight / 2 && y < GameConfig.lineHeight * 2) {
                keyPressed(KEY_POUND);
            }
        }
        if (screenState == 2) {
            if (!this.slideDone) return;
            if (pauseMenuOpen) {
                this.handlePointer(x, y);
            }
        }
    }

    /**
     * Each index alternates between SMS_INFO and SMS_INFO1 on successive calls. The matching
     * smsState flag remembers which table is next.
     */
    public final void openSmsPage(int index) {
        switch (index) {
            case 0: {
                if (this.smsState0 == 1) {
                    Main.main.GoSmsPage(index, gameSms.SMS_INFO[index][0], gameSms.SMS_INFO[index][1]);
                    this.smsState0 = 0;
                } else {
                    Main.main.GoSmsPage(index, gameSms.SMS_INFO1[index][0], gameSms.SMS_INFO1[index][1]);
                    this.smsState0 = 1;
                }
            }
            break;
            case 1: {
                if (this.smsState1 == 1) {
                    Main.main.GoSmsPage(index, gameSms.SMS_INFO[index][0], gameSms.SMS_INFO[index][1]);
                    this.smsState1 = 0;
                } else {
                    Main.main.GoSmsPage(index, gameSms.SMS_INFO1[index][0], gameSms.SMS_INFO1[index][1]);
                    this.smsState1 = 1;
                }
            }
            break;
            case 2: {
                if (this.smsState2 == 1) {
                    Main.main.GoSmsPage(index, gameSms.SMS_INFO[index][0], gameSms.SMS_INFO[index][1]);
                    this.smsState2 = 0;
                } else {
                    Main.main.GoSmsPage(index, gameSms.SMS_INFO1[index][0], gameSms.SMS_INFO1[index][1]);
                    this.smsState2 = 1;
                }
            }
            break;
            case 3: {
                if (this.smsState3 == 1) {
                    Main.main.GoSmsPage(index, gameSms.SMS_INFO[index][0], gameSms.SMS_INFO[index][1]);
                    this.smsState3 = 0;
                    break;
                }
                Main.main.GoSmsPage(index, gameSms.SMS_INFO1[index][0], gameSms.SMS_INFO1[index][1]);
                this.smsState3 = 1;
            }
        }
    }

    /**
     * Central key dispatcher. The same code is passed both as keyCode and as raw, so handlers that
     * test either see the unmapped value. Input is dropped while a win/lose slide is running and
     * while a script panel is busy. While the SMS page is up it takes every key.
     */
    public final void keyPressed(int keyCode) {
        int raw = keyCode;
        if (!inputEnabled) {
            return;
        }
        // During a script, keys pass only when the panel state is 0 or 28 or the pause menu is
        // open.
        if (screenState == 2 && subScreenState == 4 && this.actionPanel.panelState != 28 && this.actionPanel.panelState != 0 && !pauseMenuOpen) {
            return;
        }
        if (gameSms.showSms) {
            Main.main.keyPressedSmsPage(raw, keyCode);
            return;
        }
        try {
            switch (screenState) {
                // Fire or the left soft key turns sound on and starts track 0 looped (-1). The
                // right soft key mutes. Both go to the title cover (13).
                case -1: {
                    if (raw == -5 || keyCode == -6) {
                        SoundManager.muted = false;
                        this.soundManager.play(0, -1);
                        screenState = 13;
                        break;
                    }
                    if (keyCode != -7) break;
                    SoundManager.muted = true;
                    screenState = 13;
                }
                break;
                // Any key skips the current splash logo.
                case 0: {
                    ++splashIndex;
                    splashFrame = 0;
                }
                break;
                case 2: {
                    // The left soft key (-6) opens the pause menu from its first row.
                    if (!pauseMenuOpen && isBackKey(keyCode)) {
                        this.menuCursor = 0;
                        this.pauseGame();
                        return;
                    }
                    if (pauseMenuOpen) {
                        if (!this.slideDone) return;
                        this.handlePauseMenuKey(keyCode, raw);
                        return;
                    }
                    // The pound key (also sent by the top-right touch strip) opens SMS page 1,
                    // only in normal mode.
                    if (keyCode == KEY_POUND) {
                        if (pauseMenuOpen || this.gameMode != 0) return;
                        this.openSmsPage(1);
                        return;
                    }
                    switch (subScreenState) {
                        case 2: {
                            // The hero receives the key code plus the direction after the scheme
                            // swap.
                            this.hero.handleKey(keyCode, this.mapKeyCode(raw));
                        }
                        break;
                        case 4: {
                            this.actionPanel.handleKey(keyCode, raw);
                        }
                    }
                    // 5 秒内输入 97319731 直接过关
                    if (!this.cheatActive) {
                        this.cheatActive = true;
                        this.cheatStartTime = System.currentTimeMillis();
                        this.cheatInput = new StringBuffer();
                    }
                    switch (keyCode) {
                        case KEY_NUM1: {
                            this.cheatInput.append("1");
                            break;
                        }
                        case KEY_NUM3: {
                            this.cheatInput.append("3");
                            break;
                        }
                        case KEY_NUM7: {
                            this.cheatInput.append("7");
                            break;
                        }
                        case KEY_NUM9: {
                            this.cheatInput.append("9");
                            break;
                        }
                    }
                    if (System.currentTimeMillis() - this.cheatStartTime > 5000L) {
                        this.cheatActive = false;
                        this.cheatInput = new StringBuffer();
                    }
                    // An exact match jumps straight to the win screen and resets the buffer for
                    // the next attempt.
                    if (!this.cheatInput.toString().equals("97319731")) return;
                    this.showWinScreen();
                    this.cheatInput = new StringBuffer();
                    this.cheatActive = false;
                }
                break;
                // Two item layouts. When the promotion entry is enabled, it sits at index 5, which
                // pushes about to 6 and exit to 7. Item 0 asks before a new game; items 1 and 2
                // pick normal or challenge mode and open the level list on the furthest unlocked
                // entry.
                case 3: {
                    if (raw == -5 || keyCode == -6) {
                        if (this.moreGameEnabled) {
                            switch (this.menuCursor) {
                                case 0: {
                                    this.showConfirm(false, false, (byte) 1);
                                    break;
                                }
                                case 1: {
                                    this.gameMode = 0;
                                    this.syncCursorToPlan();
                                    GameScreen.screenState = 9;
                                    break;
                                }
                                case 2: {
                                    this.gameMode = 1;
                                    this.syncCursorToStage();
                                    GameScreen.screenState = 9;
                                    break;
                                }
                                case 3: {
                                    this.openMenuPage(false, (byte) 1);
                                    break;
                                }
                                case 4: {
                                    this.openMenuPage(false, (byte) 2);
                                    break;
                                }
                                case 5: {
                                    // The promotion item does nothing without a URL. A
                                    // platformRequest failure is only printed.
                                    if (GameScreen.upgradeUrl == null) return;
                                    try {
                                        Main.main.platformRequest(GameScreen.upgradeUrl);
                                    }
                                    catch (ConnectionNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    return;
                                }
                                case 6: {
                                    this.openMenuPage(false, (byte) 3);
                                    break;
                                }
                                case 7: {
                                    this.showConfirm(false, true, (byte) 0);
                                }
                            }
                        } else {
                            switch (this.menuCursor) {
                                case 0: {
                                    this.showConfirm(false, false, (byte) 1);
                                    break;
                                }
                                case 1: {
                                    this.gameMode = 0;
                                    this.syncCursorToPlan();
                                    GameScreen.screenState = 9;
                                    break;
                                }
                                case 2: {
                                    this.gameMode = 1;
                                    this.syncCursorToStage();
                                    GameScreen.screenState = 9;
                                    break;
                                }
                                case 3: {
                                    this.openMenuPage(false, (byte) 1);
                                    break;
                                }
                                case 4: {
                                    this.openMenuPage(false, (byte) 2);
                                    break;
                                }
                                case 5: {
                                    this.openMenuPage(false, (byte) 3);
                                    break;
                                }
                                case 6: {
                                    this.showConfirm(false, true, (byte) 0);
                                }
                            }
                        }
                        return;
                    }
                    // The right soft key asks to exit the app.
                    if (keyCode == -7) {
                        this.showConfirm(false, true, (byte) 0);
                        return;
                    }
                    // Right/down and left/up both move the menu cursor, wrapping at either end.
                    switch (raw) {
                        case -4:
                        case -2: {
                            if (this.menuCursor < this.menuItems.length - 1) {
                                ++this.menuCursor;
                            } else {
                                this.menuCursor = 0;
                            }
                            return;
                        }
                        case -3:
                        case -1: {
                            if (this.menuCursor > 0) {
                                --this.menuCursor;
                            } else {
                                this.menuCursor = (byte) (this.menuItems.length - 1);
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Stage intro. Normal-mode level 0 accepts only fire and first shows the story
                // banner (state 99), which then restarts the map. For other stages, fire or the
                // left soft key continues, and the right soft key in challenge mode goes back to
                // the title.
                case 4: {
                    if (this.currentLevel == 0 && this.gameMode != 1) {
                        if (raw == -5) {
                            screenState = 99;
                            this.showBanner("\u8fc8\u514b\u632b\u8d25\u4e86\u91d1\u535a\u58eb\u5236\u9020\u751f\u5316\u6b66\u5668\u7684\u9634\u8c0b\u540e\uff0c\u5927\u5bb6\u90fd\u8ba4\u4e3a\u548c\u5e73\u5df2\u7ecf\u964d\u4e34\uff0c\u4f46\u662f\u8fc8\u514b\u660e\u767d\u91d1\u535a\u58eb\u5e76\u6ca1\u6709\u88ab\u6d88\u706d\u3002\u679c\u7136\u91d1\u535a\u58eb\u4ee5\u524d\u7684\u52a9\u624b\u7231\u4f26\u88ab\u7ed1\u67b6\u4e86\uff0c\u8fc8\u514b\u4e5f\u8ddf\u8e2a\u8ffd\u67e5\u5230\u535a\u58eb\u7684\u65b0\u57fa\u5730......");
                        }
                        return;
                    }
                    if (raw != -5 && keyCode != -6) {
                        if (keyCode == -7 && this.gameMode == 1) {
                            this.returnToTitle();
                        }
                        return;
                    }
                    // Challenge stage 0 first shows the rule note (102). Stages beyond
                    // deathModeLevel open SMS page 0 instead of starting.
                    if (this.gameMode == 1 && this.currentStage == 0) {
                        screenState = 102;
                        return;
                    }
                    if (this.gameMode == 1 && this.currentStage != 0 && this.currentStage > this.deathModeLevel) {
                        this.openSmsPage(0);
                        break;
                    }
                    this.restartMap();
                    return;
                }
                case 5: {
                    if (raw == -5 || keyCode == -6) {
                        // Retries the same currentLevel through stage 2 loading, resetting
                        // stepsUsed by the usual rule. The right soft key returns to the title.
                        this.stepsUsed = this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16 ? (short) 0 : -1;
                        this.startLoading((byte) 2);
                        break;
                    }
                    if (raw != -7) break;
                    this.returnToTitle();
                }
                break;
                case 6: {
                    if (raw == -5 || keyCode == -6) {
                        // Both paths clear newRecordFlag if it was set and go to the fade state
                        // 14, which then advances to the next stage.
                        if (!this.newRecordFlag) {
                            GameScreen.screenState = 14;
                            GameScreen.setFade(true, 0);
                            break;
                        }
                        this.newRecordFlag = false;
                        GameScreen.screenState = 14;
                        GameScreen.setFade(true, 0);
                    }
                }
                break;
                case 7: {
                    switch (this.confirmKind) {
                        case 0: {
                            // Kind 0: the right soft key cancels back to play or to the menu.
                            // Confirming either destroys the app or returns to the title,
                            // according to confirmExit.
                            if (raw == -7) {
                                screenState = (byte) (this.fromGame ? 2 : 3);
                                break;
                            }
                            if (raw == -5 || keyCode == -6) {
                                if (this.confirmExit) {
                                    Main.main.destroyApp(true);
                                    break;
                                }
                                this.returnToTitle();
                            }
                            break;
                        }
                        case 1: {
                            if (raw == -7) {
                                screenState = 3;
                                break;
                            }
                            if (raw == -5 || keyCode == -6) {
                                // New-game reset. All progress counters go to 0, the current name
                                // buffer is saved, and level 0 loads in normal mode. startLoading
                                // loads no map itself; loadMapAssets runs later from updateLoading
                                // and reads gameMode at that point.
                                this.unlockedLevels = 0;
                                this.deathModeUnlocked = 0;
                                this.deathModeLevel = 0;
                                this.gamePlan = 0;
                                this.playerName = this.nameBuffer.toString();
                                this.saveName();
                                GameScreen.logDebug("this.playerName=" + this.playerName);
                                this.currentLevel = this.unlockedLevels;
                                try {
                                    this.startLoading((byte) 2);
                                }
                                catch (Exception exception) {
                                }
                                this.gameMode = 0;
                                break;
                            }
                            break;
                        }
                    }
                }
                break;
                case 8: {
                    this.handleNavigation(keyCode, raw);
                }
                break;
                // The level list ignores keys until the finger slide finishes. The right soft key
                // returns to the menu, confirm loads the selected level, and other keys go to
                // moveLevelCursor.
                case 9: {
                    if (!this.slideDone) return;
                    if (raw == -7) {
                        screenState = 3;
                        return;
                    }
                    if (raw == -5 || keyCode == -6) {
                        this.confirmLevel();
                        break;
                    }
                    this.moveLevelCursor(raw);
                    break;
                }
                // Credits can be left only after the static page has been drawn once
                // (creditsDone).
                case 12: {
                    if (raw != -5 && keyCode != -6) return;
                    if (!this.creditsDone) return;
                    this.returnToTitle();
                }
                break;
                case 13: {
                    // While the count marker is still 0, fire on the cover opens SMS page 2
                    // instead of the menu.
                    if (GameConfig.countMarker == 0 && raw == -5) {
                        this.openSmsPage(2);
                        break;
                    }
                    if (raw != -5) break;
                    screenState = 3;
                }
                break;
                case 15: {
                    if (raw != -5) break;
                    screenState = 2;
                }
                break;
                case 99: {
                    // Keys page the banner. Once bannerText.handleKey returns true, the intro
                    // banner restarts the map and the ending banner moves on to the credits (12).
                    if (!this.bannerText.handleKey(keyCode, raw, (byte) 0)) return;
                    this.restartMap();
                }
                break;
                case 100: {
                    if (!this.bannerText.handleKey(keyCode, raw, (byte) 0)) return;
                    screenState = 12;
                }
                break;
                case 102: {
                    if (raw != -5 && keyCode != -6) return;
                    this.restartMap();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the finger images. drawSlide reloads them the next time a list is drawn.
     */
    private void clearTransition() {
        this.finger = null;
        this.fingerBar = null;
    }

    /**
     * Draws the selection bar opening from the screen centre with two finger halves. For x = 60,
     * leftX = 120 - halfWidth and rightEnd = 120, so the halves start touching at x = 120 and
     * separate by slideProgress each. Progress goes 0, 13, 26, 39, 52, 65, so five calls return
     * false and the sixth returns true.
     */
    private boolean drawSlide(Graphics g, int x, int y) {
        if (this.finger == null) {
            try {
                this.finger = Image.createImage("/res/chooseLevelFinger.png");
                this.fingerBar = Image.createImage("/res/chooseLevelBar.png");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        int halfWidth = this.finger.getWidth() / 2;
        int fingerHeight = this.finger.getHeight();
        int barX = (240 - this.fingerBar.getWidth()) / 2;
        int barHeight = this.fingerBar.getHeight();
        int leftX = x + (60 - halfWidth);
        int rightEnd = leftX + halfWidth;
        // The bar clip is centred on the fingers and is 2 * slideProgress + finger width wide, so
        // the bar is revealed outward from the middle.
        g.setClip(leftX - this.slideProgress, y, this.slideProgress * 2 + halfWidth * 2, barHeight);
        g.drawImage(this.fingerBar, barX, y, 0);
        // The left clip keeps only the left half of the finger image. The right copy is shifted by
        // halfWidth so its clip keeps only the right half.
        g.setClip(leftX - this.slideProgress, y, halfWidth, fingerHeight);
        g.drawImage(this.finger, leftX - this.slideProgress, y, 0);
        g.setClip(rightEnd + this.slideProgress, y, halfWidth, fingerHeight);
        g.drawImage(this.finger, rightEnd + this.slideProgress - halfWidth, y, 0);
        g.setClip(0, 0, 240, 320);
        if (this.slideProgress < 60) {
            this.slideProgress = this.slideProgress + 13 < 120 ? this.slideProgress + 13 : 120;
            return false;
        }
        return true;
    }

    /**
     * Lists rowCount entries starting at scrollOffset, with the finger bar on cursorIndex. Normal
     * mode uses stageName and unlockedLevels; challenge mode uses missionNames and
     * deathModeUnlocked. Locked rows show a placeholder label.
     */
    private void drawLevelSelect(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Centres rowCount rows of lineHeight + rowPadding pixels on the screen.
        int startY = (320 - GameConfig.rowCount * (GameConfig.lineHeight + this.rowPadding)) / 2;
        String current = null;
        this.drawBackground(g, 0, 0, "\u9009\u5173", true, (byte) 0);
        if (this.chooseArrow == null) {
            try {
                this.chooseArrow = Image.createImage("/res/chooseLevelArrow.png");
            } catch (IOException ex) {
            }
        }
        int arrowWidth = this.chooseArrow.getWidth();
        // The arrow image holds two stacked halves. The top arrow shows the upper half through a
        // half-height clip. The bottom arrow is drawn arrowHeight higher, so its clip shows the
        // lower half.
        int arrowHeight = this.chooseArrow.getHeight() >> 1;
        int arrowX = (240 - arrowWidth) / 2;
        int i = 0;
        if (this.gameMode == 0) {
            // The up arrow appears when anything lies above the selection. The down arrow appears
            // while the selection is below the unlock limit.
            if (cursorIndex + scrollOffset > 0) {
                g.setClip(arrowX, startY - 10, arrowWidth, arrowHeight);
                g.drawImage(this.chooseArrow, arrowX, startY - 10, 0);
            }
            if (cursorIndex + scrollOffset < this.unlockedLevels) {
                g.setClip(arrowX, startY + (GameConfig.lineHeight + this.rowPadding) * GameConfig.rowCount + 1, arrowWidth, arrowHeight);
                g.drawImage(this.chooseArrow, arrowX, startY + (GameConfig.lineHeight + this.rowPadding) * GameConfig.rowCount + 1 - arrowHeight, 0);
            }
            g.setColor(16777215);
            this.slideDone = this.drawSlide(g, 60, startY + cursorIndex * (GameConfig.lineHeight + this.rowPadding) - 2);
            for (i = 0; i < GameConfig.rowCount; ++i) {
                int levelId = i + scrollOffset;
                current = GameStrings.stageName((byte) levelId);
                // The selected row uses the highlight style. Other rows show their name only up to
                // the unlock limit.
                if (levelId == cursorIndex + scrollOffset) {
                    this.drawText(g, current, 12, startY + i * (GameConfig.lineHeight + this.rowPadding), (byte) 0, new int[]{10679285, 10679285}, 216, 10, false);
                    continue;
                }
                current = levelId <= this.unlockedLevels ? current : "\u672a\u6fc0\u6d3b";
                this.drawText(g, current, 12, startY + i * (GameConfig.lineHeight + this.rowPadding), (byte) 2, new int[]{997176, 9276813}, 216, 10, false);
            }
        } else if (this.gameMode == 1) {
            if (cursorIndex + scrollOffset > 0) {
                g.setClip(arrowX, startY - 10, arrowWidth, arrowHeight);
                g.drawImage(this.chooseArrow, arrowX, startY - 10, 0);
            }
            if (cursorIndex + scrollOffset < this.deathModeUnlocked) {
                g.setClip(arrowX, startY + (GameConfig.lineHeight + this.rowPadding) * GameConfig.rowCount + 1, arrowWidth, arrowHeight);
                g.drawImage(this.chooseArrow, arrowX, startY + (GameConfig.lineHeight + this.rowPadding) * GameConfig.rowCount + 1 - arrowHeight, 0);
            }
            g.setColor(16777215);
            this.slideDone = this.drawSlide(g, 60, startY + cursorIndex * (GameConfig.lineHeight + this.rowPadding) - 2);
            for (i = 0; i < GameConfig.rowCount; ++i) {
                int levelId = i + scrollOffset;
                current = GameStrings.missionNames[levelId];
                if (levelId == cursorIndex + scrollOffset) {
                    this.drawText(g, current, 12, startY + i * (GameConfig.lineHeight + this.rowPadding), (byte) 0, new int[]{10679285, 10679285}, 216, 10, false);
                    continue;
                }
                // In challenge mode, locked special stages 3, 7, 11 and 16 get a different
                // placeholder from ordinary locked stages.
                current = levelId <= this.deathModeUnlocked ? current : (levelId != 3 && levelId != 7 && levelId != 11 && levelId != 16 ? "\u672a\u6fc0\u6d3b" : "?????");
                this.drawText(g, current, 12, startY + i * (GameConfig.lineHeight + this.rowPadding), (byte) 2, new int[]{997176, 9276813}, 216, 10, false);
            }
        }
    }

    /**
     * Reads the one-byte count marker from the "rms" store and sets countEnabled when it is
     * nonzero. A missing record leaves the marker at 0. Store errors are printed and leave both
     * fields unchanged.
     */
    private static void loadSettings() {
        try {
            KeyValueStore store = new KeyValueStore();
            store.open("rms");
            byte[] data = store.getBytes("countM");
            GameConfig.countMarker = data != null ? data[0] : (byte) 0;
            store.close();
            if (GameConfig.countMarker == 0) {
                GameConfig.countEnabled = false;
            } else {
                GameConfig.countEnabled = true;
            }
        } catch (RecordStoreFullException rseFullException) {
            rseFullException.printStackTrace();
        } catch (RecordStoreNotOpenException rseNotOpenException) {
            rseNotOpenException.printStackTrace();
        } catch (RecordStoreNotFoundException rseNsException) {
            rseNsException.printStackTrace();
        } catch (InvalidRecordIDException irIdException) {
            irIdException.printStackTrace();
        } catch (RecordStoreException rsException) {
            rsException.printStackTrace();
        }
    }

    /**
     * Writes the count marker as a single byte under "countM" and then mirrors it into
     * countEnabled, the same way loadSettings does.
     */
    private static void saveSettings() {
        try {
            KeyValueStore store = new KeyValueStore();
            store.open("rms");
            byte[] data = new byte[] { GameConfig.countMarker };
            store.putBytes("countM", data);
            store.close();
            if (GameConfig.countMarker == 0) {
                GameConfig.countEnabled = false;
            } else {
                GameConfig.countEnabled = true;
            }
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves within the visible window first and scrolls at its edges. For example, with
     * visibleRows 11 and 15 levels unlocked, down moves the cursor 0 to 11, then raises
     * scrollOffset while the previous index is below 15, ending at cursor 11 and offset 4. Up at
     * row 0 scrolls back while scrollOffset > 0.
     */
    private void moveLevelCursor(int keyCode) {
        this.slideProgress = 0;
        if (gameMode == 0) {
            switch (keyCode) {
                case -1: {
                    if (cursorIndex > 0) {
                        --cursorIndex;
                    } else if (cursorIndex <= 0 && scrollOffset > 0) {
                        --this.scrollOffset;
                    }
                }
                break;
                case -2: {
                    this.prevCursor = cursorIndex + scrollOffset;
                    // The cursor may not pass the last unlocked entry even when the window has
                    // room below it.
                    byte limit = this.visibleRows > this.unlockedLevels ? this.unlockedLevels : this.visibleRows;
                    if (cursorIndex < limit) {
                        ++cursorIndex;
                    } else if (cursorIndex >= this.visibleRows && this.prevCursor < this.unlockedLevels) {
                        ++this.scrollOffset;
                    }
                }
                break;
            }
        } else if (gameMode == 1) {
            switch (keyCode) {
                case -1: {
                    if (cursorIndex > 0) {
                        --cursorIndex;
                    } else if (cursorIndex <= 0 && scrollOffset > 0) {
                        --this.scrollOffset;
                    }
                }
                break;
                case -2: {
                    this.prevCursor = cursorIndex + scrollOffset;
                    byte limit = this.visibleRows > this.deathModeUnlocked ? this.deathModeUnlocked : this.visibleRows;
                    if (cursorIndex < limit) {
                        ++cursorIndex;
                    } else if (cursorIndex >= this.visibleRows && this.prevCursor < this.deathModeUnlocked) {
                        ++this.scrollOffset;
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps the keypad digits 2, 8, 4 and 6 onto -1, -2, -3 and -4, digit 5 onto -5, and code 11
     * onto -7. Those special codes map to themselves. Any other code returns 10000, which matches
     * no handler.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case -7:
            case 11: {
                return -7;
            }
            case -5:
            case KEY_NUM5: {
                return -5;
            }
            case -4:
            case KEY_NUM6: {
                return -4;
            }
            case -3:
            case KEY_NUM4: {
                return -3;
            }
            case -2:
            case KEY_NUM8: {
                return -2;
            }
            case -1:
            case KEY_NUM2: {
                return -1;
            }
        }
        return 10000;
    }

    /**
     * Only the left soft code counts. In play it opens the pause menu.
     */
    private static boolean isBackKey(int keyCode) {
        return keyCode == -6;
    }

    /**
     * Passes the mapped action to the hero so held directions can stop. It is ignored while a
     * script panel is busy, the same as in keyPressed.
     */
    public final void keyReleased(int keyCode) {
        if (screenState == 2 && subScreenState == 4 && this.actionPanel.panelState != 28 && this.actionPanel.panelState != 0) {
            return;
        }
        int act = this.getGameAction(keyCode);
        if (this.hero != null) {
            this.hero.release(act);
        }
    }

    /**
     * Switches to the loading screen for `stage`, resets progress and flags, and drops the cover,
     * promo images and music. The thread only repaints every 20 ms until updateLoading clears
     * threadRunning; the actual loading happens later on the run thread. The stage must be set
     * here because drawLoadingScreen and updateLoading both read it.
     */
    private void startLoading(byte stage) throws Exception {
        screenState = 1;
        loadStage = stage;
        GameScreen.loadingProgress = 0;
        GameScreen.loadingTarget = 220;
        this.loadingDone = false;
        this.loadingFinished = false;
        this.assetsLoaded = false;
        this.clearCover();
        this.releaseMusic();
        new Thread() {
            {
                // Runs in the anonymous class constructor, on the caller's thread, so
                // threadRunning is already true before the thread starts.
                GameScreen.threadRunning = true;
            }

            public final void run() {
                while (true) {
                    try {
                        GameScreen.this.repaint(0, 0, 240, 320);
                        if (!GameScreen.threadRunning) {
                            break;
                        }
                        Thread.sleep(20L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // One last repaint after the loop stops so the finished bar is drawn.
                GameScreen.this.repaint(0, 0, 240, 320);
            }
        }.start();
        this.clearTransition();
    }

    /**
     * Stops the player when it exists. It is safe to call before soundManager has been created.
     */
    private void releaseMusic() {
        if (this.soundManager != null) {
            this.soundManager.stop();
        }
    }

    /**
     * Called by run once the loading screen has been painted. On the first call per load it does
     * the blocking loads for loadStage: settings, progress, name, images, cover and sounds for
     * 0/6; the map for 2; credits setup for 3; and the cover for 5. It then forces the bar to its
     * end and stops the repaint thread. finishLoading runs on a later call, once paint has marked
     * loading finished.
     */
    private void updateLoading() throws Exception {
        if (!this.assetsLoaded) {
            switch (loadStage) {
                case 0:
                case 6: {
                    GameScreen.loadRecord("rms", "record");
                    String flag = GameScreen.loadRecord("ctrl", "value");
                    // "1" selects the second direction scheme. A missing or other value keeps the
                    // normal scheme.
                    GameScreen.dpadNormal = flag == null || !flag.equals("1");
                    GameConfig.smallMap = !"1".equals(GameScreen.loadRecord("ctrl", "smap"));
                    this.loadProgress();
                    GameScreen.loadSettings();
                    this.loadName();
                    this.loadLevelImages();
                    this.initCover();
                    this.soundManager = new SoundManager(new String[]{"/res/title.mid", "/res/win.mid", "/res/kill.wav", "/res/bomb.wav",
                            "/res/knock.wav", "/res/tip.mid", "/res/lose.mid", "/res/open.mid", "/res/alarm.mid"});
                    this.assetsLoaded = true;
                }
                break;
                case 2: {
                    // Levels 0, 6, 11 and 16 get -1, which hides the step count. All other levels
                    // start counting from 0.
                    this.stepsUsed = this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16 ? (short) 0 : -1;
                    this.loadMapAssets(false);
                    this.saveProgress();
                    this.assetsLoaded = true;
                }
                break;
                case 3: {
                    this.creditsScroll = 140;
                    if (this.mapLoader != null) {
                        this.mapLoader.reset();
                    }
                    this.initCover();
                }
                break;
                case 5: {
                    this.initCover();
                    this.assetsLoaded = true;
                }
            }
        }
        // Jumps the animation to the same end position drawLoadingScreen aims for, so the next
        // paint sets loadingFinished.
        GameScreen.loadingProgress = this.loadingFrames != null ? GameScreen.loadingTarget - this.loadingFrames[1].getWidth() / 2 : GameScreen.loadingTarget - 4;
        GameScreen.threadRunning = false;
        this.repaint();
        if (this.loadingFinished) {
            this.finishLoading();
        }
    }

    /**
     * Enters play with the ActionPanel running `script`. scriptRunning is set first so other code
     * sees a script in progress.
     */
    private void startStage(int script) throws Exception {
        scriptRunning = true;
        screenState = 2;
        subScreenState = 4;
        this.actionPanel.startAction(script);
    }

    /**
     * Same entry into the script sub state as startStage, but the panel is fed a list of items.
     * Exceptions are printed.
     */
    public final void startWithItems(Vector vector) {
        try {
            scriptRunning = true;
            screenState = 2;
            subScreenState = 4;
            this.actionPanel.setItems(vector);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one level's event data in order: header, action panel data, then a byte count followed
     * by records for tiles 1..count. A tile that getTile cannot find consumes no bytes, so the
     * file's records must match the tiles the map defines.
     */
    private void loadLevelData(String path, byte level) throws Exception {
        MapTile tile = null;
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));
        MapLoader.loadHeader(input, level);
        this.actionPanel.readData(input);
        byte tilesToBuild = input.readByte();
        for (int i = 0; i < tilesToBuild; ++i) {
            if ((tile = this.mapLoader.getTile((byte) (i + 1))) == null) continue;
            tile.readFrom(input);
        }
        input.close();
    }

    /**
     * Clears the map and menu cursor, then loads stage 5, which finishes on the title menu.
     */
    private void returnToTitle() throws Exception {
        if (this.mapLoader != null) {
            this.mapLoader.reset();
        }
        this.menuCursor = 0;
        this.startLoading((byte) 5);
    }

    /**
     * Starts the closing slide with input off. Track 6 plays once (loop count 1).
     */
    public final void showLoseScreen() {
        screenState = 5;
        this.resetTransition();
        this.inputEnabled = false;
        this.soundManager.play(6, 1);
    }

    /**
     * The credit flags are reset after startLoading. The credits screen reads them only after
     * loading finishes.
     */
    public final void showEnding() throws Exception {
        this.startLoading((byte) 3);
        this.creditsDone = false;
        this.creditsMode = false;
    }

    /**
     * Releases cutscene images if a show was running, then starts the closing slide with input off
     * and plays track 1 once.
     */
    public final void showWinScreen() {
        screenState = 6;
        if (this.showPlaying) {
            this.releaseShowImages();
        }
        this.resetTransition();
        this.inputEnabled = false;
        this.soundManager.play(1, 1);
    }

    /**
     * Stores the chosen index as the normal level or the challenge stage, depending on mode, then
     * loads it.
     */
    private void confirmLevel() throws Exception {
        if (this.gameMode == 0) {
            this.currentLevel = (byte) (cursorIndex + this.scrollOffset);
        } else if (this.gameMode == 1) {
            this.currentStage = (byte) (cursorIndex + this.scrollOffset);
        }
        this.stepsUsed = this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16 ? (short) 0 : -1;
        this.startLoading((byte) 2);
    }

    private void continueGame() throws Exception {
        this.nextStage();
    }

    /**
     * Normal mode ends after level 16 (currentLevel + 1 >= 17). Otherwise it advances one level,
     * and also raises unlockedLevels when the player was on the frontier. Challenge mode does the
     * same with currentStage and deathModeUnlocked, ending at the last mission name. Either path
     * then loads the new level.
     */
    public final void nextStage() throws Exception {
        if (this.gameMode == 0) {
            if (this.currentLevel + 1 >= 17) {
                this.showEnding();
                return;
            }
            if (this.currentLevel < this.unlockedLevels) {
                ++this.currentLevel;
            } else if (this.currentLevel >= this.unlockedLevels) {
                ++this.currentLevel;
                ++this.unlockedLevels;
            }
        } else if (this.gameMode == 1) {
            if (this.currentStage >= GameStrings.missionNames.length - 1) {
                this.showEnding();
                return;
            }
            if (this.currentStage < this.deathModeUnlocked) {
                ++this.currentStage;
            } else if (this.currentStage >= this.deathModeUnlocked) {
                ++this.currentStage;
                ++this.deathModeUnlocked;
            }
        }
        this.stepsUsed = this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16 ? (short) 0 : -1;
        this.startLoading((byte) 2);
    }

    /**
     * Advances the stage and closes the bottom panel used during the fade.
     */
    private void finishStageStep() throws Exception {
        this.nextStage();
        this.bottomPanelOpen = false;
    }

    /**
     * Draws text in a 230 pixel panel that sits 5 pixels above the bottom edge and is as tall as
     * the wrapped lines plus 8, then marks the tip as shown.
     */
    public final void drawTipBanner(Graphics g, String text) {
        TextBlock block = new TextBlock(text, 222, GameConfig.lineHeight, 10, GameConfig.font, false);
        block.layout((byte) 0, 9298906, 0, 0);
        int boxH = block.lines.length * GameConfig.lineHeight;
        int boxX = 5;
        int boxY = 320 - (boxH += 8) - 5;
        drawPanel(g, boxX, boxY, 230, boxH);
        block.draw(g, 9, boxY + 4);
        this.tipShown = true;
    }

    /**
     * Maps sprite type 0 to name 0, 21 to name 1, 20 to name 2 and any other type to name 3. It
     * draws the sprite standing on ry with the name and a colon to its right, and nothing when the
     * map has no image for that type.
     */
    public final void drawSpeaker(Graphics g, int rx, int ry, int spriteType) {
        int idx = 0;
        if (spriteType == 0) {
            idx = 0;
        } else if (spriteType == 21) {
            idx = 1;
        } else if (spriteType == 20) {
            idx = 2;
        } else {
            idx = 3;
        }
        String label = GameStrings.characterNames[idx];
        if (this.mapLoader.images[spriteType] != null) {
            g.drawImage(this.mapLoader.images[spriteType], rx, ry - this.mapLoader.images[spriteType].getHeight(), 0);
            GameScreen.drawFormatted(g, label + ":", rx + this.mapLoader.images[spriteType].getWidth(), ry - GameConfig.lineHeight, 15725074, 71447, true, 240 - rx + this.mapLoader.images[spriteType].getWidth(), 10, GameConfig.font, 0, false);
        }
    }

    /**
     * Main loop on its own thread. It repaints, expires the cheat window, and in the loading state
     * calls updateLoading once the loading screen has been painted, then sleeps frameDelay (50
     * ms). Exceptions are printed, and the loop continues while runLoop is true.
     */
    public final void run() {
        while (this.runLoop) {
            try {
                this.repaint();
                if (this.cheatActive && System.currentTimeMillis() - this.cheatStartTime > 5000L) {
                    this.cheatActive = false;
                }
                switch (screenState) {
                    case 1: {
                        if (!this.loadingDone) break;
                        this.updateLoading();
                        Thread.sleep(this.frameDelay);
                        break;
                    }
                    default: {
                        Thread.sleep(this.frameDelay);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Counts 0 to 4 and wraps back to 0.
            ++this.animTick;
            if (this.animTick < 5) continue;
            this.animTick = 0;
        }
    }

    /**
     * Puts the blocks in the closed position and enters sub state 14. There drawPageSlide opens
     * them over the map and then starts script 0.
     */
    public final void restartMap() {
        pauseMenuOpen = false;
        screenState = 2;
        subScreenState = 14;
        this.resetTransitionDist();
    }

    /**
     * Clears the record flag and starts the fade state 14, which leads to the next stage.
     */
    public final void resumeFromCover() {
        if (this.newRecordFlag) {
            this.newRecordFlag = false;
        }
        screenState = 14;
        GameScreen.setFade(true, 0);
    }

    /**
     * Shows the stage intro screen.
     */
    private void enterIdleState() {
        screenState = 4;
    }

    /**
     * Loads the map for the current level or stage. The MapLoader is created once and reused, and
     * is reset before each load. Normal mode reads level currentLevel from the shared packs.
     * Challenge mode maps the stage onto a pack level, uses separate packs for stages 3 and 7, and
     * loads cutscene frames for 11 and 16 without touching the map. The view is then centred on
     * the hero.
     */
    private void loadMapAssets(boolean loadVisuals) throws Exception {
        scriptRunning = false;
        if (this.mapLoader == null) {
            this.mapLoader = new MapLoader(this);
            this.mapLoader.open(this, "/res/0.mpd");
        }
        this.mapReady = false;
        pauseMenuOpen = false;
        this.mapLoader.reset();
        if (this.gameMode == 0) {
            this.mapLoader.loadPak("/res/map.pak", this.currentLevel);
            this.mapLoader.setViewSize(240, 320);
            this.mapLoader.loadSpit("/res/spit.pak", loadVisuals, this.currentLevel);
            this.loadLevelData("/res/event.pak", this.currentLevel);
        } else if (this.gameMode == 1) {
            int special = 0;
            byte level;
            // Stage-to-level mapping: stages 0-2 load levels 1-3, 4-5 load 4-5, 6 loads 7, 8-10
            // load 8-10, and 12-15 load 12-15. Stages 3 and 7 and anything from 16 up fall to the
            // special branch.
            if (this.currentStage < 3) {
                level = (byte) (this.currentStage + 1);
            } else if (this.currentStage > 3 && this.currentStage < 6) {
                level = this.currentStage;
            } else if (this.currentStage > 5 && this.currentStage < 7) {
                level = (byte) (this.currentStage + 1);
            } else if (this.currentStage > 7 && this.currentStage < 11) {
                level = this.currentStage;
            } else if (this.currentStage > 11 && this.currentStage < 16) {
                level = this.currentStage;
            } else {
                // 特殊关卡使用单独的资源包，11 和 16 只播放演出动画
                if (this.currentStage == 3) {
                    special = 0;
                } else if (this.currentStage == 7) {
                    special = 1;
                } else if (this.currentStage == 11 || this.currentStage == 16) {
                    // Cutscene stages load only their frames. showPlaying then makes finishLoading
                    // go to state 101 instead of the intro.
                    this.loadShowImages();
                    return;
                }
                this.mapLoader.loadPak("/res/m0.pak", special);
                this.mapLoader.setViewSize(240, 320);
                this.mapLoader.loadSpit("/res/s0.pak", loadVisuals, (byte) special);
                this.loadLevelData("/res/e0.pak", (byte) special);
                this.mapLoader.centerOn(this.hero.tileX, this.hero.tileY);
                this.mapDirty = false;
                if (this.hero != null) {
                    this.hero.ready = false;
                }
                return;
            }
            this.mapLoader.loadPak("/res/map.pak", level);
            this.mapLoader.setViewSize(240, 320);
            this.mapLoader.loadSpit("/res/spit.pak", loadVisuals, level);
            this.loadLevelData("/res/event.pak", level);
            // Converts the level into an index into levelStepBase by skipping levels 6 and 11.
            // Levels 1-5 give 0-4, 7-10 give 5-8, and 12-15 give 9-12. For example, stage 6 loads
            // level 7, so n = 5 and the budget is 105 + 6 = 111.
            int n = 0;
            if (level > 0 && level < 6) {
                n = level - 1;
            } else if (level > 6 && level < 11) {
                n = level - 2;
            } else if (level > 11 && level < 16) {
                n = level - 3;
            }
            this.stepBudget = (short) (levelStepBase[n] + 6);
        }
        this.mapLoader.centerOn(this.hero.tileX, this.hero.tileY);
        this.mapDirty = false;
        if (this.hero != null) {
            this.hero.ready = false;
        }
    }

    /**
     * Writes both unlock counters and both progress markers as strings to the "rms" store. Any
     * failure is only printed.
     */
    private void saveProgress() {
        try {
            KeyValueStore store = new KeyValueStore();
            store.open("rms");
            store.put("plan", "" + this.unlockedLevels);
            store.put("deathModePlan", "" + this.deathModeUnlocked);
            store.put("TheNext_deathModeLevel", "" + this.deathModeLevel);
            store.put("TheNext_gamePlan", "" + this.gamePlan);
            store.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the four progress values, with 0 as the default for missing keys, then places both
     * level cursors on the furthest unlocked entry.
     */
    private void loadProgress() {
        try {
            KeyValueStore store = new KeyValueStore();
            store.open("rms");
            this.unlockedLevels = (byte) KeyValueStore.getInt("plan", 0);
            this.deathModeUnlocked = (byte) KeyValueStore.getInt("deathModePlan", 0);
            this.deathModeLevel = (byte) KeyValueStore.getInt("TheNext_deathModeLevel", 0);
            this.gamePlan = (byte) KeyValueStore.getInt("TheNext_gamePlan", 0);
            store.close();
            this.syncCursorToPlan();
            this.syncCursorToStage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Selects the furthest unlocked level with the cursor as low as it can go. For example, with
     * 15 unlocked and visibleRows 11, the cursor is 11 and scrollOffset is 4, so index 15.
     */
    private void syncCursorToPlan() {
        cursorIndex = this.unlockedLevels > this.visibleRows ? this.visibleRows : this.unlockedLevels;
        this.scrollOffset = (byte) (this.unlockedLevels - cursorIndex);
    }

    /**
     * Loads the shared UI images. drawSoftKeys, drawCounter, drawArrow and pointerPressed all need
     * these before use, so they are loaded during the first-start stage.
     */
    private void loadLevelImages() throws Exception {
        GameScreen.digitsImage = Image.createImage("/res/nums.png");
        GameScreen.shadowImage = Image.createImage("/res/shadow.png");
        GameScreen.tipImage = Image.createImage("/res/tip.png");
        this.arrowImage = Image.createImage("/res/jiantou.png");
        this.buttonImage = Image.createImage("/res/button.png");
        this.sideButton = Image.createImage("/res/b.png");
        this.keyIcon = Image.createImage("/res/key.png");
    }

    /**
     * Only tests the labels for null; the label text is not drawn. Each button is a 20x20 clip of
     * buttonImage inset by margin. The right one is drawn 20 pixels further left so its clip shows
     * the other half of the image.
     */
    private void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        int btnY = 320 - this.buttonImage.getHeight() - this.margin;
        int leftX = this.margin;
        int rightX = 240 - this.buttonImage.getWidth() / 2 - this.margin;
        if (leftLabel != null) {
            g.setClip(leftX, btnY, 20, 20);
            g.drawImage(this.buttonImage, leftX, btnY, 0);
        }
        if (rightLabel != null) {
            g.setClip(rightX, btnY, 20, 20);
            g.drawImage(this.buttonImage, rightX - 20, btnY, 0);
        }
    }

    /**
     * Fade-in starts the colour's top byte at 0x00. Fade-out starts it at 0xEE (the value
     * -301989888).
     */
    public static void setFade(boolean fadeIn, int color) {
        GameScreen.fadeIn = fadeIn;
        GameScreen.fadeColor = (GameScreen.fadeIn ? 0 : -301989888) | color;
        GameScreen.fadeActive = true;
    }

    /**
     * Each call paints the rectangle with fadeColor and moves its top byte by 0x11 (285212672).
     * Fade-in climbs 0x00, 0x11 ... 0xDD over 14 calls; at 0xEE it fills solid black and returns
     * true on every later call. Fade-out falls from 0xEE and returns true once the byte reaches
     * 0x11, after 13 fills. fadeActive is not cleared here.
     */
    public static final boolean fadeRect(Graphics g, int x, int y, int w, int h) {
        int alphaStep = 285212672;
        if (GameScreen.fadeActive) {
            if (GameScreen.fadeIn) {
                if ((GameScreen.fadeColor & 0xff000000) == -301989888) {
                    g.setColor(0);
                    g.fillRect(x, y, w, h);
                    return true;
                }
                GameScreen.canvasSurface.fillPolygon(new int[]{x, x + w, x + w, x}, new int[]{y, y, y + h, y + h}, GameScreen.fadeColor);
                GameScreen.fadeColor += alphaStep;
            } else {
                if ((GameScreen.fadeColor & 0xff000000) == alphaStep) {
                    return true;
                }
                GameScreen.canvasSurface.fillPolygon(new int[]{x, x + w, x + w, x}, new int[]{y, y, y + h, y + h}, GameScreen.fadeColor);
                GameScreen.fadeColor -= alphaStep;
            }
        }
        return false;
    }

    /**
     * Lays out and draws a wrapped block and returns its line count. Align 0, 1 and 3 each call
     * layout with that mode; any other value skips layout. When keepColor is false, the text
     * colour is passed negated.
     */
    private static int drawFormatted(Graphics g, String str, int x, int y, int outlineColor, int textColor, boolean keepColor, int width, int maxRows, Font font, int align, boolean flag) {
        TextBlock block = new TextBlock(str, width, GameConfig.lineHeight, maxRows, font, flag);
        if (!keepColor) {
            textColor = -textColor;
        }
        switch (align) {
            case 0: {
                block.layout((byte) 0, textColor, outlineColor, 0);
            }
            break;
            case 1: {
                block.layout((byte) 1, textColor, outlineColor, 0);
            }
            break;
            case 3: {
                block.layout((byte) 3, textColor, outlineColor, 0);
            }
            break;
        }
        block.draw(g, x, y);
        return block.lines.length;
    }

    /**
     * With shadow set, draws a black copy one pixel down and right before the coloured text.
     */
    private static int drawShadowedText(Graphics g, String str, int x, int y, int color, boolean shadow, int width, int maxRows, Font font, byte align, boolean vert) {
        TextBlock mainBlock = new TextBlock(str, width, GameConfig.lineHeight, maxRows, font, vert);
        mainBlock.layout(align, color, -1, 0);
        if (shadow) {
            TextBlock shadowBlock = new TextBlock(str, width, GameConfig.lineHeight, maxRows, font, vert);
            shadowBlock.layout(align, 0, -1, 0);
            shadowBlock.draw(g, x + 1, y + 1);
        }
        mainBlock.draw(g, x, y);
        return mainBlock.lines.length;
    }

    /**
     * Draws digits from a strip of 8x11 glyphs, where "/" uses glyph 10. For each character, the
     * strip is drawn 8 * d to the left and clipped to one cell at the pen, which moves on by pad +
     * 7. For example, "12" at x 100 with pad 0 clips at 100 and then 107. Strings starting with
     * "-" draw nothing; any other non-digit throws NumberFormatException.
     */
    private static void drawDigits(Graphics g, String text, int x, int y, int pad) {
        if (text.startsWith("-")) {
            return;
        }
        int xa = x;
        int step = 8;
        int m = 1;
        int count = text.length();
        String ch = null;
        int d = 0;
        if (text.equals("0")) {
            g.setClip(x, y, 8, 11);
            g.drawImage(GameScreen.digitsImage, x, y, 0);
        } else {
            for (int i = 0; i < count; ++i) {
                ch = text.substring(i, m);
                d = ch.equals("/") ? 10 : Integer.parseInt(ch);
                int sx = xa - step * d;
                g.setClip(sx + step * d, y, step, 11);
                g.drawImage(GameScreen.digitsImage, sx, y, 0);
                m += 1;
                xa += pad + step - 1;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Opens the named store, writes one key, and closes. Failures are printed and ignored.
     */
    private static void saveRecord(String name, String key, String value) {
        try {
            KeyValueStore store = new KeyValueStore();
            store.open(name);
            store.put(key, value);
            store.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the stored string, or null when the key is absent or the store fails.
     */
    private static String loadRecord(String name, String key) {
        String result = null;
        try {
            KeyValueStore store = new KeyValueStore();
            store.open(name);
            result = KeyValueStore.get(key);
            store.close();
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return result;
        }
    }

    /**
     * Picks the screen that follows the load. Stages 0 and 5 go to the title menu with title
     * music. Stage 2 goes to the intro or, for a cutscene stage, starts its timer. Stage 3 arms a
     * fade-out and shows the ending banner (normal mode) or the credits (challenge mode). Stage 6
     * goes to the sound prompt. The loading images are released afterwards.
     */
    private void finishLoading() {
        switch (loadStage) {
            case 0:
            case 5: {
                screenState = 3;
                this.soundManager.play(0, -1);
            }
            break;
            case 2: {
                if (!this.showPlaying) {
                    this.enterIdleState();
                    break;
                }
                screenState = 101;
                this.showStartTime = System.currentTimeMillis();
            }
            break;
            case 3: {
                GameScreen.setFade(false, 0);
                if (this.gameMode == 0) {
                    screenState = 100;
                    this.showBanner("\u8fc8\u514b\u548c\u7231\u4f26\u6210\u529f\u9003\u51fa\u57fa\u5730\u3002\u7231\u4f26\u4ece\u6b64\u8fc7\u7740\u9690\u59d3\u57cb\u540d\u7684\u751f\u6d3b\uff0c\u800c\u8fc8\u514b\u7ee7\u7eed\u5728\u4e16\u754c\u5404\u5730\u5bfb\u627e\u91d1\u535a\u58eb\u548c\u4ed6\u7684\u751f\u5316\u6b66\u5668\u3002");
                } else if (this.gameMode == 1) {
                    screenState = 12;
                }
                this.soundManager.play(0, -1);
            }
            break;
            case 6: {
                screenState = -1;
            }
        }
        this.releaseLoadingFrames();
    }

    /**
     * Only flips the flag. Callers follow up with resumeMusic to stop or start playback.
     */
    private static void toggleSound() {
        SoundManager.muted = !SoundManager.muted;
    }

    /**
     * When muted, playback is stopped. Otherwise the title track restarts looped while the cover
     * has been shown or the credits or ending banner is up; in other states nothing is played.
     */
    private void resumeMusic() {
        if (SoundManager.muted) {
            this.releaseMusic();
            return;
        }
        if (this.coverShown || screenState == 12 || screenState == 100) {
            this.soundManager.play(0, -1);
        }
    }

    /**
     * Draws a framed panel: two outline rectangles, two nested fills, top and bottom edge strips,
     * and the corner image at all four corners. Each corner call passes a different transform
     * argument to the wrapped drawer. The corner image loads on first use and is kept in a static
     * field.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        if (GameScreen.barImage == null) {
            try {
                GameScreen.barImage = Image.createImage("/res/bar.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        int barH = GameScreen.barImage.getHeight();
        int barW = GameScreen.barImage.getWidth();
        ImageDrawer drawer = GraphicsUtil.wrap(g);
        g.setColor(6545616);
        g.drawRect(x, y, w, h);
        g.setColor(4697506);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(71447);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
        g.setColor(473402);
        g.fillRect(x + 4, y + 4, w - 7, h - 7);
        g.setColor(2652019);
        g.fillRect(x, y, w, 2);
        g.fillRect(x, y + h - 1, w, 2);
        drawer.drawImage(GameScreen.barImage, x, y, 0);
        drawer.drawImage(GameScreen.barImage, x, y + h - barH + 1, 16384);
        drawer.drawImage(GameScreen.barImage, x + w - barW + 1, y, 8192);
        drawer.drawImage(GameScreen.barImage, x + w - barW + 1, y + h - barH + 1, 180);
    }

    /**
     * Loads the cover once and keeps it. It resets the scroll and coverShown on every call and
     * loads the promo images when that entry is enabled.
     */
    private void initCover() throws Exception {
        if (this.coverImage == null) {
            this.coverImage = Image.createImage("/res/coverb.png");
        }
        this.coverScrollX = 0;
        this.coverScrollY = 240;
        this.coverShown = false;
        if (this.moreGameEnabled) {
            this.loadMoreGame();
        }
    }

    /**
     * Drops the cover and promo images before a load so their memory can be reused. initCover
     * loads them again.
     */
    private void clearCover() {
        this.coverImage = null;
        this.coverShown = false;
        this.unloadMoreGame();
    }

    /**
     * Prints to standard output.
     */
    private static void logDebug(String message) {
        System.out.println(message);
    }

    /**
     * The arrow image is a strip of 9x9 cells. dir selects cell 0 to 3 by shifting the image left
     * under a 9x9 clip.
     */
    private void drawArrow(Graphics g, int x, int y, int dir) {
        g.setClip(x, y, 9, 9);
        g.drawImage(this.arrowImage, x - dir * 9, y, 0);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the pause menu's touch controls: an OK box and down/up arrow cells in a column at x
     * 115. It records their hit rectangles for handlePointer, with the arrow boxes padded by
     * margin so they are easier to hit. The rectangles exist only after this has been drawn once.
     */
    private void drawDpad(Graphics g) {
        int anchorY = 320 - this.arrowImage.getHeight();
        g.setClip(113, anchorY - 40 - 2, 13, 13);
        g.setColor(1741720);
        g.fillRect(113, anchorY - 40 - 2, 13, 13);
        g.setClip(115, anchorY - 40, 9, 9);
        g.setColor(937039);
        g.fillRect(115, anchorY - 40, 9, 9);
        this.okX1 = 113;
        this.okY1 = anchorY - 40 - 2;
        this.okX2 = 126;
        this.okY2 = anchorY - 40 - 2 + this.arrowImage.getHeight() + 4;
        g.setClip(115, anchorY - 20, 9, this.arrowImage.getHeight());
        g.drawImage(this.arrowImage, 106, anchorY - 20, 0);
        this.dpadDownX1 = 115 - this.margin;
        this.dpadDownY1 = anchorY - 20;
        this.dpadDownX2 = 124 + this.margin;
        this.dpadDownY2 = anchorY - 20 + this.arrowImage.getHeight() + this.margin;
        g.setClip(115, anchorY - 60, 9, this.arrowImage.getHeight());
        g.drawImage(this.arrowImage, 97, anchorY - 60, 0);
        this.dpadUpX1 = 115 - this.margin;
        this.dpadUpY1 = anchorY - 60 - this.margin;
        this.dpadUpX2 = 124 + this.margin;
        this.dpadUpY2 = anchorY - 60 + this.arrowImage.getHeight();
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Checks the three boxes in turn, and each hit calls keyPressed with the matching code. A
     * touch inside two overlapping boxes fires both.
     */
    private void handlePointer(int x, int y) {
        if (x >= this.dpadUpX1 && x <= this.dpadUpX2 && y >= this.dpadUpY1 && y <= this.dpadUpY2) {
            keyPressed(-1);
        }
        if (x >= this.dpadDownX1 && x <= this.dpadDownX2 && y >= this.dpadDownY1 && y <= this.dpadDownY2) {
            keyPressed(-2);
        }
        if ((x >= this.okX1 && x <= this.okX2 && y >= this.okY1 && y <= this.okY2)) {
            keyPressed(-5);
        }
    }

    /**
     * Opening slide. It draws the four background blocks at their corners, then moves each outward
     * by shakeStep along {-1,-1,1,-1,-1,1,1,1}, revealing what was drawn underneath. It returns
     * true when there is no background or after shakeLimit pixels of travel; 160 / 8 gives 20
     * moving frames.
     */
    private boolean drawPageSlide(Graphics g) {
        if (this.backgroundImage == null) {
            return true;
        }
        g.setClip(this.cornerPositions[0], this.cornerPositions[1], this.blockW, this.blockH);
        this.drawBackground(g, this.cornerPositions[0], this.cornerPositions[1], "", true, (byte) 0);
        g.setClip(this.cornerPositions[2], this.cornerPositions[3], this.blockW, this.blockH);
        // Each block draws the tiled background shifted by its own offset from the screen origin,
        // so the blocks join without seams while closed.
        this.drawBackground(g, this.cornerPositions[2] - this.blockW, this.cornerPositions[3], "", true, (byte) 0);
        g.setClip(this.cornerPositions[4], this.cornerPositions[5], this.blockW, this.blockH);
        this.drawBackground(g, this.cornerPositions[4], this.cornerPositions[5] - this.blockH, "", true, (byte) 0);
        g.setClip(this.cornerPositions[6], this.cornerPositions[7], this.blockW, this.blockH);
        this.drawBackground(g, this.cornerPositions[6] - this.blockW, this.cornerPositions[7] - this.blockH, "", true, (byte) 0);
        g.setClip(0, 0, 240, 320);
        if (this.shakeProgress < this.shakeLimit) {
            int[] direction = new int[]{-1, -1, 1, -1, -1, 1, 1, 1};
            for (int i = 0; i < this.cornerPositions.length; ++i) {
                this.cornerPositions[i] += direction[i] * this.shakeStep;
            }
            this.shakeProgress += this.shakeStep;
            return false;
        }
        return true;
    }

    /**
     * Closing slide. The blocks start offscreen from resetTransition and move inward by shakeStep
     * along {1,1,-1,1,1,-1,-1,-1}. For example, the top-left block goes from (-160,-160) to (0,0)
     * in 20 frames. At the end the corners are snapped to their closed positions.
     */
    private boolean drawSlideOut(Graphics g) {
        if (this.backgroundImage == null) {
            return true;
        }
        g.setClip(this.cornerPositions[0], this.cornerPositions[1], this.blockW, this.blockH);
        this.drawBackground(g, this.cornerPositions[0], this.cornerPositions[1], "", true, (byte) 0);
        g.setClip(this.cornerPositions[2], this.cornerPositions[3], this.blockW, this.blockH);
        this.drawBackground(g, this.cornerPositions[2] - this.blockW, this.cornerPositions[3], "", true, (byte) 0);
        g.setClip(this.cornerPositions[4], this.cornerPositions[5], this.blockW, this.blockH);
        this.drawBackground(g, this.cornerPositions[4], this.cornerPositions[5] - this.blockH, "", true, (byte) 0);
        g.setClip(this.cornerPositions[6], this.cornerPositions[7], this.blockW, this.blockH);
        this.drawBackground(g, this.cornerPositions[6] - this.blockW, this.cornerPositions[7] - this.blockH, "", true, (byte) 0);
        g.setClip(0, 0, 240, 320);
        int[] direction = new int[]{1, 1, -1, 1, 1, -1, -1, -1};
        if (this.shakeProgress < this.shakeLimit) {
            for (int i = 0; i < this.cornerPositions.length; ++i) {
                this.cornerPositions[i] += this.shakeStep * direction[i];
            }
            this.shakeProgress += this.shakeStep;
            return false;
        }
        this.cornerPositions[0] = this.originX;
        this.cornerPositions[1] = this.originY;
        this.cornerPositions[2] = this.originX + this.blockW;
        this.cornerPositions[3] = this.originY;
        this.cornerPositions[4] = this.originX;
        this.cornerPositions[5] = this.originY + this.blockH;
        this.cornerPositions[6] = this.originX + this.blockW;
        this.cornerPositions[7] = this.originY + this.blockH;
        return true;
    }

    /**
     * The blocks are 120x160, a quarter of the screen each. The limit is originY + blockH = 160
     * because originX is not greater than originY. Each block starts 160 pixels outward from its
     * closed place, ready for drawSlideOut.
     */
    private void resetTransition() {
        if (this.backgroundImage == null) {
            return;
        }
        this.originX = 0;
        this.originY = 0;
        this.shakeProgress = 0;
        this.blockW = 120;
        this.blockH = 160;
        this.shakeLimit = this.originX > this.originY ? this.originX + this.blockW : this.originY + this.blockH;
        this.cornerPositions[0] = this.originX - this.shakeLimit;
        this.cornerPositions[1] = this.originY - this.shakeLimit;
        this.cornerPositions[2] = this.originX + this.blockW + this.shakeLimit;
        this.cornerPositions[3] = this.originY - this.shakeLimit;
        this.cornerPositions[4] = this.originX - this.shakeLimit;
        this.cornerPositions[5] = this.originY + this.blockH + this.shakeLimit;
        this.cornerPositions[6] = this.originX + this.blockW + this.shakeLimit;
        this.cornerPositions[7] = this.originY + this.blockH + this.shakeLimit;
    }

    /**
     * Same sizes and limit as resetTransition, but the blocks start closed over the whole screen,
     * ready for drawPageSlide to open them.
     */
    private void resetTransitionDist() {
        if (this.backgroundImage == null) {
            return;
        }
        this.originX = 0;
        this.originY = 0;
        this.shakeProgress = 0;
        this.blockW = 120;
        this.blockH = 160;
        this.shakeLimit = this.originX > this.originY ? this.originX + this.blockW : this.originY + this.blockH;
        GameScreen.logDebug("distance=" + this.shakeLimit);
        this.cornerPositions[0] = this.originX;
        this.cornerPositions[1] = this.originY;
        this.cornerPositions[2] = this.originX + this.blockW;
        this.cornerPositions[3] = this.originY;
        this.cornerPositions[4] = this.originX;
        this.cornerPositions[5] = this.originY + this.blockH;
        this.cornerPositions[6] = this.originX + this.blockW;
        this.cornerPositions[7] = this.originY + this.blockH;
    }

    /**
     * Centres one line of the stage name vertically, using the normal-mode level name or the
     * challenge mission name according to gameMode.
     */
    private void drawStageName(Graphics g) { // 绘制关卡名称
        String label = null;
        if (this.gameMode == 0) {
            label = GameStrings.stageName(this.currentLevel);
        } else if (this.gameMode == 1) {
            label = GameStrings.missionNames[this.currentStage];
        }
        this.drawText(g, label, 12, (320 - (GameConfig.lineHeight + 2)) / 2 + 1,
                (byte) 2, new int[]{10679285, 997176}, 216, 10,
                false);
    }

    /**
     * Promo page. Idle, it shows the current image with two bobbing corner arrows and its slogan
     * centred in the space below. While sliding, the current and next images move diagonally
     * together by moreGameSlide, 5 pixels per paint up to 150 (30 paints), and then the next image
     * becomes current.
     */
    private void drawMoreGame(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (this.moreGameArrow == null || this.moreGameImages == null) {
            return;
        }
        int px = (240 - moreGameImages[moreGameIndex].getWidth()) / 2;
        int py = (320 - moreGameImages[moreGameIndex].getHeight()) / 2 - 41;
        int nextX = (240 - moreGameImages[moreGameNext].getWidth()) / 2;
        int nextY = (320 - moreGameImages[moreGameNext].getHeight()) / 2 - 41;
        // The last promo image is raised 8 pixels more than the others.
        if (this.moreGameIndex == this.moreGameImages.length - 1) {
            py -= 8;
        }
        if (this.moreGameNext == this.moreGameImages.length - 1) {
            nextY -= 8;
        }
        switch (this.moreGameState) {
            case 0: {
                int w = this.moreGameArrow.getWidth() >> 1;
                g.drawImage(this.moreGameImages[this.moreGameIndex], px, py, 0);
                int nx = px - 7;
                int mx = px + this.moreGameImages[this.moreGameIndex].getWidth()
                        - (w - 7);
                int ny = py - 7;
                int my = py + this.moreGameImages[this.moreGameIndex].getHeight()
                        - (this.moreGameArrow.getHeight() - 7);
                g.setClip(nx - this.moreGameBob, ny - this.moreGameBob, w,
                        this.moreGameArrow.getHeight());
                g.drawImage(this.moreGameArrow, nx - this.moreGameBob,
                        ny - this.moreGameBob, 0);
                g.setClip(mx + this.moreGameBob, my + this.moreGameBob, w,
                        this.moreGameArrow.getHeight());
                g.drawImage(this.moreGameArrow, mx - w + this.moreGameBob,
                        my + this.moreGameBob, 0);
                g.setClip(0, 0, 240, 320);
                int bottomSpace = 320 - (py +
                        this.moreGameImages[this.moreGameIndex].getHeight() + 7);
                TextBlock text = new TextBlock(GameStrings.englishSlogans[this.moreGameIndex], 216, GameConfig.lineHeight, 10, GameConfig.font, false);
                int textY = py + this.moreGameImages[this.moreGameIndex].getHeight() + 7
                        + (bottomSpace - text.lines.length * GameConfig.lineHeight
                        - this.buttonImage.getHeight()) / 2;
                text.layout((byte) 3, 10679285, 0, 0);
                text.draw(g, 12, textY);
                // The arrow bob swings between 0 and 3 pixels, one step per paint.
                if (this.moreGameBobDown) {
                    if (this.moreGameBob < 3) {
                        ++this.moreGameBob;
                    } else {
                        this.moreGameBobDown = false;
                    }
                } else if (this.moreGameBob > 0) {
                    --this.moreGameBob;
                } else {
                    this.moreGameBobDown = true;
                }
                this.drawSoftKeys(g, null, "");
            }
            break;
            case 1: {
                switch (this.moreGameDir) {
                    case 0: {
                        g.drawImage(this.moreGameImages[this.moreGameNext],
                                nextX + 150 - this.moreGameSlide, nextY + 150
                                        - this.moreGameSlide, 0);
                        g.drawImage(this.moreGameImages[this.moreGameIndex],
                                px - this.moreGameSlide, py - this.moreGameSlide,
                                0);
                    }
                    break;
                    case 1: {
                        g.drawImage(this.moreGameImages[this.moreGameNext],
                                nextX - 150 + this.moreGameSlide, nextY - 150
                                        + this.moreGameSlide, 0);
                        g.drawImage(this.moreGameImages[this.moreGameIndex],
                                px + this.moreGameSlide, py + this.moreGameSlide,
                                0);
                    }
                }
                if (this.moreGameSlide < 150) {
                    this.moreGameSlide = this.moreGameSlide + 5 <= 150
                            ? this.moreGameSlide + 5 : 150;
                } else {
                    this.moreGameState = 0;
                    this.moreGameIndex = this.moreGameNext;
                }
            }
        }
    }

    /**
     * Loads four promo images and the arrow, then resets the carousel to image 0, idle.
     */
    private void loadMoreGame() throws Exception {
        this.moreGameImages = new Image[4];
        for (int i = 0; i < 4; ++i) {
            this.moreGameImages[i] = Image.createImage("/res/moreGame" + i
                    + ".png");
        }
        this.moreGameArrow = Image.createImage("/res/moreGame_arrow.png");
        this.moreGameIndex = 0;
        this.moreGameNext = 0;
        this.moreGameState = 0;
        this.moreGameSlide = 0;
    }

    /**
     * Clears the promo references so their memory can be reused. initCover reloads them when the
     * entry is enabled.
     */
    private void unloadMoreGame() {
        if (this.moreGameImages != null) {
            for (int i = 0; i < this.moreGameImages.length; ++i) {
                this.moreGameImages[i] = null;
            }
        }
        this.moreGameImages = null;
        this.moreGameArrow = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Only acts while idle. Up/left or 2/4 slide to the previous image, wrapping 0 to 3.
     * Down/right or 6/8 slide to the next, wrapping 3 to 0. Fire or 5 on the last image opens the
     * upgrade URL when one is set.
     */
    private void handleMoreGameKey(int keyCode) {
        if (this.moreGameState == 0) {
            if (keyCode == -3 || keyCode == -1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM4) {
                this.moreGameNext = this.moreGameIndex > 0 ? this.moreGameIndex - 1
                        : 3;
                this.moreGameDir = 0;
                this.moreGameSlide = 0;
                this.moreGameState = 1;
                return;
            }
            if (keyCode == -4 || keyCode == -2 || keyCode == KEY_NUM6 || keyCode == KEY_NUM8) {
                this.moreGameNext = this.moreGameIndex < 3 ? this.moreGameIndex + 1
                        : 0;
                this.moreGameDir = 1;
                this.moreGameSlide = 0;
                this.moreGameState = 1;
                return;
            }
            if ((keyCode == -5 || keyCode == KEY_NUM5) && this.moreGameIndex == 3
                    && upgradeUrl != null) {
                try {
                    Main.main.platformRequest(upgradeUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Enables the promotion entry only when the property is present and is neither "0" nor empty.
     * Any exception disables it.
     */
    private void readUpgradeUrl() {
        try {
            if (Main.main != null) {
                upgradeUrl = Main.main.getAppProperty("URL_ECAP_GMG");
            }
            if (upgradeUrl != null) {
                if (upgradeUrl.equals("0")) {
                    this.moreGameEnabled = false;
                } else if (upgradeUrl.equals("")) {
                    this.moreGameEnabled = false;
                } else {
                    this.moreGameEnabled = true;
                }
            } else {
                this.moreGameEnabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.moreGameEnabled = false;
        }
    }

    /**
     * Wraps the text 192 pixels wide with 214 / lineHeight rows per page, so it fits between the
     * background bars, and colours it for the banner screens.
     */
    private void showBanner(String text) {
        this.bannerText = null;
        int lineHeight = GameConfig.lineHeight;
        this.bannerText = new TextBlock(text, 192, lineHeight,
                214 / lineHeight, GameConfig.font, false);
        this.bannerText.layout((byte) 0, 10679285, 997176, 0);
    }

    /**
     * Scoreboard with two views. State 0 is a scrolling mission list with the finger bar, the same
     * as the level list but capped at the number of missions. State 1 shows the chosen mission's
     * name and its three note/step rows, centred for four rows of lineHeight + lineHeight / 2. The
     * left soft button is hidden in the detail view.
     */
    private void drawScoreboard(Graphics g) {
        int listY = (320 - GameConfig.rowCount * (GameConfig.lineHeight + this.rowPadding)) / 2;
        String current = null;
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g, 0, 0, "\u9ad8\u5206\u699c", true, (byte) 0);
        if (this.chooseArrow == null) {
            try {
                this.chooseArrow = Image.createImage("/res/chooseLevelArrow.png");
            } catch (IOException ex) {
            }
        }
        int arrowWidth = this.chooseArrow.getWidth();
        int arrowHeight = this.chooseArrow.getHeight() >> 1;
        int arrowX = (240 - arrowWidth) / 2;
        switch (this.scoreboardState) {
            case 0: {
                if (this.levelCursor + this.levelScrollIndex > 0) {
                    g.setClip(arrowX, listY - 10, arrowWidth, arrowHeight);
                    g.drawImage(this.chooseArrow, arrowX, listY - 10, 0);
                }
                if (this.levelCursor + this.levelScrollIndex < GameStrings.missionNamesWithUnknown.length - 1) {
                    g.setClip(arrowX, listY + (GameConfig.lineHeight + this.rowPadding) * GameConfig.rowCount + 1, arrowWidth, arrowHeight);
                    g.drawImage(this.chooseArrow, arrowX, listY + (GameConfig.lineHeight + this.rowPadding) * GameConfig.rowCount + 1 - arrowHeight, 0);
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                this.slideDone = this.drawSlide(g, 60, listY + this.levelCursor * (GameConfig.lineHeight + this.rowPadding) - 2);
                int maxRows = GameConfig.rowCount;
                if (maxRows > GameStrings.missionNamesWithUnknown.length) {
                    maxRows = GameStrings.missionNamesWithUnknown.length;
                }
                for (int i = 0; i < maxRows; ++i) {
                    int idx = i + this.levelScrollIndex;
                    current = GameStrings.missionNamesWithUnknown[idx];
                    if (idx == this.levelCursor + this.levelScrollIndex) {
                        this.drawText(g, current, 12, listY + i * (GameConfig.lineHeight + this.rowPadding), (byte) 0, new int[]{10679285, 10679285}, 216, 10, false);
                        continue;
                    }
                    this.drawText(g, current, 12, listY + i * (GameConfig.lineHeight + this.rowPadding), (byte) 2, new int[]{997176, 9276813}, 216, 10, false);
                }
                current = "";
            }
            break;
            case 1: {
                int gap = GameConfig.lineHeight >> 1;
                listY = (320 - 4 * (GameConfig.lineHeight + gap)) / 2;
                int missionIdx = this.levelCursor + this.levelScrollIndex;
                int stepRow = listY + this.drawText(g, GameStrings.missionNamesWithUnknown[missionIdx], 12, listY, (byte) 2, new int[]{10679285, 997176}, 216, 10, false) * (GameConfig.lineHeight + gap);
                for (int i = 0; i < this.levelSteps[missionIdx].length; ++i) {
                    GameScreen.drawFormatted(g, (i + 1) + "." + this.levelNotes[missionIdx][i], 40, stepRow, 10679285, 10679285, false, 160, 10, GameConfig.font, 0, false);
                    // Right-aligns each step count and unit at x = 200 by subtracting its measured
                    // width.
                    int vx = GameConfig.font.stringWidth(this.levelSteps[missionIdx][i] + " " + "\u6b65");
                    GameScreen.drawFormatted(g, this.levelSteps[missionIdx][i] + " " + "\u6b65", 200 - vx, stepRow, 10679285, 10679285, false, 160, 10, GameConfig.font, 0, false);
                    stepRow += GameConfig.lineHeight + gap;
                }
                current = null;
            }
            break;
            default: {
                return;
            }
        }
        this.drawSoftKeys(g, current, "");
    }

    /**
     * List view: down moves the cursor, then scrolls until the last mission. Up moves the cursor,
     * then scrolls back. Fire or the left soft key opens the detail view, and the right soft key
     * leaves the page. Detail view: only the right soft key, which returns to the list.
     * slideProgress is reset first so the finger slide replays.
     */
    private void handleScoreboardKey(int keyCode, int action) {
        this.slideProgress = 0;
        int maxRows = GameConfig.rowCount;
        if (maxRows > GameStrings.missionNamesWithUnknown.length) {
            maxRows = GameStrings.missionNamesWithUnknown.length;
        }
        switch (this.scoreboardState) {
            case 0: {
                switch (action) {
                    case -2: {
                        if (this.levelCursor < maxRows - 1) {
                            ++this.levelCursor;
                        } else if (this.levelScrollIndex + this.levelCursor < GameStrings.missionNamesWithUnknown.length - 1) {
                            ++this.levelScrollIndex;
                        }
                    }
                    break;
                    case -1: {
                        if (this.levelCursor > 0) {
                            --this.levelCursor;
                        } else if (this.levelCursor <= 0 && this.levelScrollIndex > 0) {
                            --this.levelScrollIndex;
                        }
                    }
                    break;
                    case -5: {
                        this.scoreboardState = 1;
                    }
                    break;
                }
                if (keyCode == -7) {
                    screenState = (byte) (this.fromGame ? 2 : 3);
                }
                if (keyCode == -6) {
                    this.scoreboardState = 1;
                }
            }
            break;
            case 1: {
                if (keyCode == -7) {
                    this.scoreboardState = 0;
                }
            }
        }
    }

    /**
     * Draws the name panel centred on screen. Its height is 12 + prompt lines * lineHeight + 18 +
     * lineHeight + 10. The name characters are spaced 2 * charSpacing apart and centred in the 120
     * pixel panel, with up and down arrow cells above and below the slot at nameCursor.
     */
    private void drawNameEntry(Graphics g) {
        int lineH = GameConfig.lineHeight;
        TextBlock promptBlock = new TextBlock("请输入姓名：", 108, lineH, 10, GameConfig.font, false);
        int boxH = 12 + promptBlock.lines.length * lineH + 18 + lineH + 10;
        int y = (320 - boxH) / 2;
        drawPanel(g, 60, y, 120, boxH);
        this.drawText(g, "请输入姓名：", 66, y + 6, (byte) 2, new int[]{10679285, 997176}, 108, 10, false);
        int fieldY = y + (promptBlock.lines.length * lineH + 5 + 9);
        int charSpacing = GameConfig.charSpacing * 2;
        int startX = (120 - nameBuffer.length() * charSpacing) / 2 + 60 + GameConfig.charSpacing;
        this.drawArrow(g, startX + nameCursor * charSpacing, fieldY, 2);
        fieldY += 9;
        for (int i = 0; i < nameBuffer.length(); ++i) {
            int charX = startX + i * charSpacing;
            GameScreen.drawFormatted(g, String.valueOf(nameBuffer.charAt(i)), charX, fieldY,
                    10679285, 997176, true, 120, 10, GameConfig.font, 0, false);
        }
        this.drawArrow(g, startX + nameCursor * charSpacing,
                fieldY + lineH, 1);
        this.drawSoftKeys(g, "", "");
    }

    /**
     * Left and right move between the three slots, wrapping, and look up the slot's character in
     * NAME_CHARS so up/down continue from it. Down steps to the next character, wrapping 47 to 0.
     * Up steps back, wrapping 0 to 47. The left soft key saves the name and starts normal mode at
     * the furthest unlocked level.
     */
    private void handleNameKey(int keyCode, int action) { // 处理名字输入界面的按键
        switch (action) {
            case -4: {
                this.nameCursor = this.nameCursor < this.nameBuffer.length() - 1
                        ? this.nameCursor + 1 : 0;
                this.nameCurrentChar = this.nameBuffer.charAt(this.nameCursor);
                for (int i = 0; i < NAME_CHARS.length(); ++i) {
                    if (this.nameCurrentChar != NAME_CHARS.charAt(i)) continue;
                    this.nameLetterIndex = i;
                    break;
                }
            }
            break;
            case -3: {
                this.nameCursor = this.nameCursor == 0
                        ? this.nameBuffer.length() - 1 : this.nameCursor - 1;
                this.nameCurrentChar = this.nameBuffer.charAt(this.nameCursor);
                for (int i = 0; i < NAME_CHARS.length(); ++i) {
                    if (this.nameCurrentChar != NAME_CHARS.charAt(i)) continue;
                    this.nameLetterIndex = i;
                    break;
                }
            }
            break;
            case -2: {
                this.nameLetterIndex = this.nameLetterIndex < NAME_CHARS.length() - 1
                        ? this.nameLetterIndex + 1 : 0;
                this.nameBuffer.setCharAt(this.nameCursor, NAME_CHARS.charAt(this.nameLetterIndex));
            }
            break;
            case -1: {
                this.nameLetterIndex = this.nameLetterIndex > 0
                        ? this.nameLetterIndex : NAME_CHARS.length();
                --this.nameLetterIndex;
                this.nameBuffer.setCharAt(this.nameCursor, NAME_CHARS.charAt(this.nameLetterIndex));
            }
        }
        // As in the new-game confirm, gameMode is set after startLoading. The map is loaded later
        // by updateLoading, which reads the mode at that point.
        if (keyCode == -6) {
            this.playerName = this.nameBuffer.toString();
            this.saveName();
            GameScreen.logDebug("this.playerName=" + this.playerName);
            this.currentLevel = this.unlockedLevels;
            try {
                this.startLoading((byte) 2);
            } catch (Exception exception) {
            }
            this.gameMode = 0;
        }
    }

    /**
     * Stores the name under "player" in its own store. Record store errors are swallowed without a
     * message.
     */
    private void saveName() {
        KeyValueStore store = new KeyValueStore();
        try {
            store.open("playerName");
            store.put("player", this.playerName);
            store.close();
        } catch (RecordStoreNotFoundException notFound) {
        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreException exp) {
        }
    }

    /**
     * Reads the saved name. When there is none, the current buffer (three copies of the first
     * character by default) is saved and used instead. Store errors leave playerName unchanged.
     */
    private void loadName() {
        KeyValueStore store = new KeyValueStore();
        try {
            store.open("playerName");
            this.playerName = KeyValueStore.get("player");
            store.close();
            if (this.playerName == null) {
                this.playerName = this.nameBuffer.toString();
                this.saveName();
                store = new KeyValueStore();
            }
            GameScreen.logDebug("this.playerName=" + this.playerName);
        } catch (RecordStoreNotFoundException notFound) {
        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreException exp) {
        }
    }

    /**
     * Challenge-mode counterpart of syncCursorToPlan: selects the furthest unlocked stage, with
     * the cursor capped at visibleRows.
     */
    private void syncCursorToStage() {
        cursorIndex = this.deathModeUnlocked > this.visibleRows ? this.visibleRows : this.deathModeUnlocked;
        this.scrollOffset = (byte) (this.deathModeUnlocked - cursorIndex);
    }

    /**
     * Stage 11 loads four frames, show0 to show3. Any other stage loads the single show4 frame. A
     * frame that fails to load is printed and left null. Setting showPlaying makes finishLoading
     * enter state 101 and start the timer.
     */
    private void loadShowImages() {
        if (this.currentStage == 11) {
            this.showImages = new Image[4];
            for (int i = 0; i < this.showImages.length; ++i) {
                try {
                    this.showImages[i] = Image.createImage("/res/show" + i
                            + ".png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            this.showImages = new Image[1];
            for (int i = 0; i < this.showImages.length; ++i) {
                try {
                    this.showImages[i] = Image.createImage("/res/show4.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        this.showPlaying = true;
        this.showFrameIndex = 0;
    }

    /**
     * Clears the frames and the playing flag.
     */
    private void releaseShowImages() {
        this.showImages = null;
        this.showPlaying = false;
        System.gc();
        Thread.yield();
    }

    /**
     * Draws the current frame centred on black and advances by elapsed time since finishLoading
     * started the show. Stage 11 switches frames inside the 5-10 s, 10-15 s and 15-20 s windows
     * and goes to the win screen after 20 s. The single-frame show goes to the win screen after 8
     * s.
     */
    private void drawShowAnimation(Graphics g) { // 绘制主要动画帧
        if (this.showImages != null) {
            int sx = 0;
            int sy = 0;
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (this.currentStage == 11) {
                sx = this.showImages[this.showFrameIndex].getWidth();
                sy = this.showImages[this.showFrameIndex].getHeight();
                g.drawImage(this.showImages[this.showFrameIndex],
                        (240 - sx) / 2, (320 - sy) / 2, 0);
            } else {
                sx = this.showImages[0].getWidth();
                sy = this.showImages[0].getHeight();
                g.drawImage(this.showImages[0], (240 - sx) / 2,
                        (320 - sy) / 2, 0);
            }
            long elapsed = System.currentTimeMillis() - this.showStartTime;
            if (this.currentStage == 11) {
                if (elapsed > 20000L) {
                    this.showWinScreen();
                } else if (elapsed > 5000L && elapsed < 10000L) {
                    this.showFrameIndex = 1;
                } else if (elapsed > 10000L && elapsed < 15000L) {
                    this.showFrameIndex = 2;
                } else if (elapsed > 15000L && elapsed < 20000L) {
                    this.showFrameIndex = 3;
                }
            } else if (elapsed > 8000L) {
                this.showWinScreen();
            }
        }
    }
}
