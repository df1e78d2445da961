/*
 * Runs a side-scrolling fighting game on a fixed 176 by 204 canvas, driven by run, which each tick
 * calls readInput, then updateGame, then repaints and waits for the paint. Key callbacks only set
 * and clear bits in keyMask; readInput turns that into pressedKeys (new this tick) and heldKeys,
 * which the state machine in updateGame and the menus read. While playing, the static entities
 * array holds the player in slot 0 and other actors in later slots, filled by loadLevel from the
 * spawn tables and advanced by updatePlayerInput, updateEnemy, applyHitbox and each entity's own
 * update. paint draws from the same static state, choosing its screen by gameState just as
 * updateGame does.
 */
package act_2d_0_1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * State codes stored in entity state fields. The logic in this class compares against the bare
     * numbers (0 stand, 1 walk, 2 hit, 3 dead, 4 attack, 11 special, 12 hold), and a state of -1,
     * which has no constant, marks a free entities slot that findFreeEntity may hand out and that
     * drawing and hit tests skip.
     */
    public static final int STATE_STAND = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_HIT = 2;
    public static final int STATE_DEAD = 3;
    public static final int STATE_ATTACK = 4;
    public static final int STATE_GUARD = 5;
    public static final int STATE_JUMP = 6;
    public static final int STATE_FALL = 7;
    public static final int STATE_LAND = 8;
    public static final int STATE_CHARGE = 9;
    public static final int STATE_RECOVER = 10;
    public static final int STATE_SPECIAL = 11;
    public static final int STATE_HOLD = 12;
    public static final int KIND_FIGHTER = 0;
    public static final int KIND_PROJECTILE = 1;
    /**
     * Horizontal draw offset per actor image, indexed exactly like actorImages (getFrame() plus
     * the kind base 0, 19, 27, 38 or 46), so its 54 entries cover images 0 to 53. The two sheet
     * images 54 and 55 are drawn without an entry from this table.
     */
    public static final int[] OFFSET_X = new int[]{25, 17, 17, 21, 21, 17, 17, 17, 17, 15, 18, 8, 22, 12, 6, 22, 18, 6, 21, 23, 21, 23, 16, 15, 15, 6, 20, 22, 17, 21, 22, 13, 6, 17, 7, 18, 18, 18, 18, 18, 12, 7, 12, 6, 0, 16, 12, 10, 12, 10, 1, 6, 2, 1};
    public static final int[][] COMBO_TABLE = new int[][]{{1, 3, 2, 3}, {4, 5, 6}, {7, 6}, {7, 8, 9, 10, 11}, {5, 6, 7, 8, 9, 10, 11}, {15, 16, 17, 18}};
    public static final int[][] FRAME_MAP = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18}, {0, 0, 2, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 6, 7}, {0, 1, 2, 3, 3, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 7, 8}, {1, 0, 2, 3, 4, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 8, 9}, {0, 1, 2, 3, 2, 4, 4, 2, 4, 0, 0, 0, 0, 0, 0, 5, 5, 6, 7}, {0, 1}, {0, 1}};
    /**
     * Spawn rows for loadLevel. Column 0 is the level a row belongs to; columns 1 to 8 are passed
     * to configure in order, with 0 inserted as its fourth and seventh arguments. Rows are taken
     * in table order into the first free slots, so if the 30 slots run out, the later rows of a
     * level are the ones dropped.
     */
    public static final int[][] SPAWN_TABLE = new int[][]{{0, 30, 49, 180, 10, 0, 1, 100, -1}, {0, 20, 49, 300, 20, 0, 1, 100, -1}, {0, 20, 49, 320, 25, 0, 1, 100, -1}, {0, 20, 49, 380, 30, 0, 1, 100, -1}, {0, 20, 49, 490, 33, 0, 1, 100, -1}, {0, 20, 49, 550, 30, 0, 1, 100, -1}, {0, 20, 49, 580, 30, 0, 1, 100, -1}, {0, 20, 49, 670, 10, 0, 1, 100, -1}, {0, 20, 49, 720, 28, 0, 1, 100, -1}, {0, 20, 49, 830, 30, 0, 1, 100, -1}, {0, 20, 49, 930, 30, 0, 1, 100, -1}, {0, 20, 49, 1100, 30, 0, 1, 100, -1}, {0, 20, 49, 1180, 30, 0, 1, 100, -1}, {0, 20, 49, 1300, 28, 0, 1, 100, -1}, {0, 20, 49, 1430, 35, 0, 1, 100, -1}, {0, 20, 49, 1500, 10, 0, 1, 100, -1}, {0, 20, 49, 1850, 30, 0, 102, 400, -2}, {1, 20, 40, 180, 30, 0, 1, 120, -1}, {1, 20, 40, 300, 50, 0, 1, 100, -1}, {1, 20, 40, 320, 75, 0, 2, 150, -1}, {1, 20, 40, 380, 62, 0, 1, 120, -1}, {1, 20, 40, 490, 43, 0, 2, 150, -1}, {1, 20, 40, 550, 50, 0, 2, 150, -1}, {1, 20, 40, 580, 15, 0, 1, 120, -1}, {1, 20, 40, 650, 32, 0, 2, 150, -1}, {1, 20, 40, 670, 43, 0, 2, 150, -1}, {1, 20, 40, 920, 62, 0, 1, 100, -1}, {1, 20, 40, 930, 33, 0, 2, 150, -1}, {1, 20, 40, 1100, 42, 0, 1, 120, -1}, {1, 20, 40, 1180, 33, 0, 2, 150, -1}, {1, 20, 40, 1300, 43, 0, 2, 150, -1}, {1, 20, 40, 1430, 25, 0, 1, 120, -1}, {1, 20, 40, 1500, 30, 0, 2, 150, -1}, {1, 20, 40, 1850, 60, 0, 103, 500, -2}, {2, 20, 40, 180, 60, 0, 2, 150, -1}, {2, 20, 40, 300, 70, 0, 3, 150, -1}, {2, 20, 40, 320, 75, 0, 2, 150, -1}, {2, 20, 40, 350, 75, 0, 3, 200, -1}, {2, 20, 40, 380, 62, 0, 2, 150, -1}, {2, 20, 40, 490, 73, 0, 2, 150, -1}, {2, 20, 40, 550, 80, 0, 2, 150, -1}, {2, 20, 40, 560, 70, 0, 3, 200, -1}, {2, 20, 40, 580, 65, 0, 3, 150, -1}, {2, 20, 40, 650, 72, 0, 2, 150, -1}, {2, 20, 40, 670, 60, 0, 2, 150, -1}, {2, 20, 40, 920, 72, 0, 3, 150, -1}, {2, 20, 40, 850, 60, 0, 3, 200, -1}, {2, 20, 40, 930, 73, 0, 2, 150, -1}, {2, 20, 40, 1100, 72, 0, 2, 150, -1}, {2, 20, 40, 1200, 70, 0, 3, 200, -1}, {2, 20, 40, 1180, 63, 0, 2, 150, -1}, {2, 20, 40, 1300, 70, 0, 2, 150, -1}, {2, 20, 40, 1430, 60, 0, 3, 200, -1}, {2, 20, 40, 1500, 70, 0, 3, 200, -1}, {2, 20, 40, 1850, 60, 0, 104, 600, -2}};
    /**
     * Extra spawn rows as {level, third, fifth and last argument to configure}. loadLevel fills in
     * the other arguments with fixed values, including -5 in the eighth position, and spawns these
     * after all SPAWN_TABLE rows for the level.
     */
    public static final int[][] EXTRA_SPAWNS = new int[][]{{0, 800, 30, 0}, {0, 1700, 40, 1}, {1, 740, 30, 0}, {1, 1700, 40, 1}, {2, 740, 60, 0}, {2, 1700, 65, 1}};
    public static final int[][] DROP_TABLE = new int[][]{{-6, 1, 40}, {-6, 0, 100}, {-7, 0, 0}, {-7, 1, 0}, {-7, 2, 0}};
    public static final int[][] CLIP_RECTS = new int[][]{{0, 0, 176, 176}, {208, 0, 0, 208}, {208, 105, 105, 208}};
    /**
     * Attack boxes indexed [attacker kind][box], where kind is Math.abs(pattern). Each box is {x
     * offset, z offset, width, height, damage}: applyHitbox adds the offsets to the attacker's
     * position, mirroring x when it faces direction 0, and subtracts the damage from each target
     * it reaches.
     */
    public static final int[][][] HIT_BOXES = new int[][][]{{{30, 10, 30, 30, 10}, {30, 10, 30, 30, 15}, {30, 10, 30, 30, 20}, {0, 10, 80, 30, 25}, {20, 10, 15, 20, 35}}, {{10, 10, 50, 20, 15}}, {{10, 10, 50, 20, 15}}, {{10, 10, 50, 20, 40}}, {{10, 10, 50, 30, 10}, {10, 10, 50, 30, 25}, {10, 10, 50, 30, 25}, {0, 10, 80, 30, 25}, {20, 10, 15, 20, 35}}};
    /**
     * Stage x boundaries read from stageIndex onward. With stageIndex 1, as set in the
     * constructor, the level 2 walkway check in updatePlayerInput starts at 448, and
     * isBlockedAhead reads 448, 522, 1162 and 1245, so stageIndex must stay at 1 or below for its
     * +3 lookup to stay inside the array.
     */
    public static int[] LEVEL_BOUNDS = new int[]{0, 448, 522, 1162, 1245};
    /**
     * Scenery for each level as three parallel rows: SCENERY_IMAGES picks a tileImages index,
     * SCENERY_X gives its world x and SCENERY_Y its screen y. The three arrays must have the same
     * length per level, since drawScenery indexes all of them with one counter.
     */
    public static int[][] SCENERY_IMAGES = new int[][]{{2, 2, 2, 3, 4, 4, 4, 4, 4, 3, 2, 2, 2, 2, 2, 3, 4, 3, 4, 3, 2}, {6, 15, 6, 15, 7, 7, 7, 7, 7, 6, 15, 7, 7, 7, 6, 15, 7, 7}, {8, 16, 8, 16, 9, 10, 10, 10, 10, 10, 10, 10, 11, 8, 16, 8, 16, 8, 16, 8, 16}};
    public static int[][] SCENERY_X = new int[][]{{0, 139, 278, 417, 482, 544, 606, 668, 730, 792, 857, 1000, 1139, 1278, 1417, 1556, 1621, 1683, 1748, 1810, 1875}, {0, 160, 320, 480, 640, 720, 800, 880, 960, 1040, 1200, 1360, 1440, 1520, 1600, 1760, 1920, 2000}, {0, 112, 224, 336, 448, 521, 614, 707, 800, 893, 986, 1079, 1172, 1245, 1357, 1469, 1581, 1693, 1805, 1917, 2029}};
    public static int[][] SCENERY_Y = new int[][]{{0, 0, 0, 35, 105, 105, 105, 105, 105, 35, 0, 0, 0, 0, 0, 35, 105, 35, 105, 35, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Digit strings used for the lives count and the two timer digits, so each value drawn through
     * this table must be 0 to 9.
     */
    public static final String[] DIGITS = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Main menu labels; the position in this array is the menuIndex that updateGame state 6 acts
     * on: 0 starts a game, 1 opens the about pages, 2 the help pages, and 3 sets gameState 0,
     * which ends the run loop.
     */
    public static final String[] MENU_ITEMS = new String[]{"开始", "关于", "帮助", "退出"};
    public static final String[] PAUSE_ITEMS = new String[]{"继续游戏", "返回主菜单"};
    public static final String[] LEVEL_NAMES = new String[]{"第一关", "第二关", "第三关"};
    /**
     * Help pages for drawPagedText, where each '&' forces a new line and any other text wraps at
     * the box width. ABOUT_TEXT below follows the same rule.
     */
    public static final String HELP_TEXT = "游戏帮助&游戏描述:&阿辉曾经是一名国际刑警，拥有一个幸福美满的家庭，但是这些美好的东西都在一次特殊案件中永远离开了他……去年临近除夕的时候，一群疯狂的匪徒洗劫了最大的珠宝行，还伤害了不少人质，这么大的案件自然而然落在了刚刚被评为优秀国际刑警的阿辉头上，他也信誓旦旦地保证会在新年之前破案，没想到警局中有人和匪徒勾结，将阿辉的行动全部告诉了匪徒，疯狂的匪徒抓走了阿辉的家人当作人质，还给阿辉注射了毒品并诬陷阿辉是匪徒的成员。为了找回自己的清白，阿辉逃出了警察的追捕，来到一个遥远的城市收集情报，他没有注意自己的行动已经全部暴露在当地的恶势力眼中了，能否打退这些恶棍，找回自己的清白仍然是一个未知数。&游戏规则: 游戏中玩家必须打败每一关中的最终关底敌人，才会过关。游戏退出后要重新开始游戏。当玩家使用特殊攻击会扣掉玩家一部分生命值。&游戏操作方法：游戏过程中方向键或2键，4键，6键，8键控制人物移动，5键为攻击键，9键为特殊攻击，右软键为确定键和弹出菜单，查看菜单内容时右软键确定，左软键为返回键。&星河的客服电话:&000-00000000&星河的客服EMAIL:&support@publisher.example& &";
    public static final String ABOUT_TEXT = "关于&星河:喋血街头&版本号:203_1.0&发行:星河移动代理发行&发行商网站:& http://mobile.publisher.example&制作:示例工作室&www.studio.example&客服电话:000-00000000&监制:张三&策划:李四,王五&程序:赵六,孙七&美工:王五&检测:周八& &";
    public static final Font TITLE_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font MENU_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Screen and flow state shared by updateGame and paint: 1 playing, 2 stage clear, 3 starting a
     * new game, 4 opening images, 5 press-any-key screen, 6 main menu, 8 about, 9 help, 10 pause,
     * 11 loss, 12 win, and 0 stops run.
     */
    static int gameState;
    static byte level;
    static byte lives;
    /**
     * Input bits. keyMask is changed only by the key callbacks, hideNotify and loadLevel, while
     * pressedKeys and heldKeys are recomputed once per tick by readInput, so the update code sees
     * a stable snapshot. Bits used: 1 and 2 move x down and up, 4 and 8 move z down and up, 32
     * attack or select, 4096 special, 2048 confirm or pause, 8192 back.
     */
    static int pressedKeys;
    static int heldKeys;
    static int injectedKeys;
    static int keyMask;
    /**
     * Camera state in world x. cameraX is the left edge of the view; cameraMinX and cameraMaxX
     * bound where the camera and the player may go and are maintained by updateCamera. worldWidth
     * is the full level width, and screenWidth and screenHeight are the fixed view size.
     */
    static int cameraX;
    static int stageTimer;
    static int screenWidth;
    static int screenHeight;
    static int worldWidth;
    static int cameraMinX;
    static int cameraMaxX;
    static int selection = -1;
    static byte lastHit;
    /**
     * Counters for the level 1 logo flash in paintLevelBackdrop. flashTimer counts up to 201
     * between flashes, and flashPhase, stepped with int overflow, comes back to its reset value
     * after seven steps, which sets flashTimer back to 0.
     */
    static int flashPhase = -251658241;
    static int flashTimer = 30;
    static int frameCounter;
    /**
     * Seconds left on the level clock, shown by drawTimer. It starts at 99 in loadLevel, falls by
     * one every 60 play ticks and at 0 kills the player; a revive resets it to 90.
     */
    static byte timeLeft;
    /**
     * Count of entities that updateEnemy handled during the last play tick, used to top the field
     * up to three once a boss is tracked.
     */
    static byte liveEnemies;
    static int tickCounter;
    static int loadStep;
    static int introFrame;
    /**
     * General per-state timer whose meaning depends on gameState: a countdown of the level name
     * during play, a count up past 120 on stage clear, a blink cycle on the menus and text pages,
     * and a countdown on the end screens.
     */
    static int stateTimer;
    /**
     * Loading bar value. loadLevel resets it and adds 10 five times, reaching 50, which paint
     * state 3 doubles to fill the 100-pixel-wide bar frame.
     */
    static int loadProgress;
    static int scratchCount;
    static int menuIndex;
    static int bgScrollX;
    static int stageIndex;
    /**
     * Every actor in play. Slot 0 is always the player and slots 1 to 29 hold the other actors; a
     * slot with state -1 is free. Slots are created once by loadLevel and reused afterwards, and
     * many methods index them without a null check, so loadLevel must run before any play logic.
     */
    static Enemy[] entities = new Enemy[30];
    /**
     * Actor frames p0 to p53 loaded on demand by level, plus the two sprite sheets p54 and p55.
     * Images 0 to 18, the frames drawn for kind 0, are loaded for every level.
     */
    Image[] actorImages = new Image[56];
    /**
     * Scenery and ground tiles m0 to m16. drawGround reads index level + 12, and the level 0
     * parallax layers use indices 0 and 1.
     */
    Image[] tileImages = new Image[17];
    Image[] hudImages = new Image[4];
    Image logoImage;
    Image playerIcon;
    Image enemyIcon;
    Image backdrop;
    Image splash;
    Image titleBanner;
    Image spareImage;
    static Random random = new Random();
    /**
     * One MIDI player (mc0) and three WAV players (mc1 to mc3), created once by loadAudio and
     * realized and prefetched on creation.
     */
    static Player[] audioPlayers = new Player[4];
    /**
     * Text area used by drawPagedText as {left, top, right, bottom}; its width and height are
     * box[2] - box[0] and box[3] - box[1]. State 4 sets it to {10, 10, 156, 184}, a 146 by 174
     * area.
     */
    static int[] textBoxRect = new int[4];
    /**
     * Three slots of stage-clear counters: each slotProgress entry climbs by one per tick toward
     * its slotTargets entry. loadLevel resets all three arrays.
     */
    static byte[] slotKeys = new byte[]{-1, -1, -1};
    static byte[] slotTargets = new byte[]{0, 0, 0};
    static byte[] slotProgress = new byte[]{0, 0, 0};
    /**
     * Stage-clear tallies: hpDisplay climbs by one per tick toward hpTarget, and elapsed climbs
     * toward the seconds used, 99 - timeLeft.
     */
    static int hpTarget;
    static int hpDisplay;
    static int elapsed;
    /**
     * Entities slots of active bosses, filled by updateEnemy into the first -1 entry and reset to
     * -1 by loadLevel. Entry 0 drives the boss HUD, the reinforcements and the stage-clear check.
     */
    static byte[] bosses = new byte[]{-1, -1};
    static boolean visible;
    static boolean soundOn;
    /**
     * Set by paint in states 8 and 9 to whether the text continues past the page shown; updateGame
     * reads it on the next tick before allowing another step forward.
     */
    static boolean moreText;
    /**
     * One Sprite reused for every mirrored actor draw; its placeholder image is replaced by
     * setImage before each paint.
     */
    private Sprite drawSprite;

    /**
     * Fixes the logical screen to 176 by 204 and the world to 2048 wide regardless of the device
     * size, and starts in state 4 with the first opening image. stateTimer keeps its default 0, so
     * state 4 counts up from there.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        GameCanvas.screenWidth = 176;
        GameCanvas.screenHeight = 204;
        GameCanvas.worldWidth = 2048;
        gameState = 4;
        this.backdrop = this.loadImage("o0");
        visible = true;
        soundOn = true;
        stageIndex = 1;
        drawSprite = new Sprite(Image.createImage(15, 15));
    }

    /**
     * 初始化游戏音乐
     */
    public void loadAudio() {
        // Creates each player only if its slot is still null, so repeated calls skip finished
        // slots. Any exception ends the method quietly; slots not yet assigned stay null and a
        // later call tries them again, while a player assigned before the failure is kept as it
        // is.
        try {
            if (audioPlayers[0] == null) {
                audioPlayers[0] = Manager
                        .createPlayer(this.getClass().getResourceAsStream("/res/mc0"), "audio/midi");
                audioPlayers[0].realize();
                audioPlayers[0].prefetch();
            }
            if (audioPlayers[1] == null) {
                audioPlayers[1] = Manager
                        .createPlayer(this.getClass().getResourceAsStream("/res/mc1"), "audio/x-wav");
                audioPlayers[1].realize();
                audioPlayers[1].prefetch();
            }
            if (audioPlayers[2] == null) {
                audioPlayers[2] = Manager
                        .createPlayer(this.getClass().getResourceAsStream("/res/mc2"), "audio/x-wav");
                audioPlayers[2].realize();
                audioPlayers[2].prefetch();
            }
            if (audioPlayers[3] == null) {
                audioPlayers[3] = Manager
                        .createPlayer(this.getClass().getResourceAsStream("/res/mc3"), "audio/x-wav");
                audioPlayers[3].realize();
                audioPlayers[3].prefetch();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads an image from the /res/ folder by bare name. On an IOException it prints the error and
     * returns null; callers store that null, and those that test for null before loading try again
     * on their next call.
     */
    public Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append("/res/").append(name).toString());
        } catch (IOException ex) {
            System.err.print(new StringBuffer().append("ImageErr: ").append(ex).toString());
            return null;
        }
    }

    /**
     * 初始化游戏内容
     */
    public void loadLevel() {
        // Resets all per-level state, loads the images this level needs, frees every entity slot
        // and refills slots from the spawn tables. It repaints several times while loading, so the
        // loading bar in paint state 3 advances as it goes. updateGame sets gameState to 1 after
        // each call.
        pressedKeys = 0;
        heldKeys = 0;
        keyMask = 0;
        timeLeft = 99;
        elapsed = 0;
        liveEnemies = 0;
        bosses[0] = -1;
        bosses[1] = -1;
        stateTimer = 50;
        tickCounter = 0;
        loadStep = 0;
        loadProgress = 0;
        cameraX = 0;
        stageTimer = 0;
        cameraMinX = 0;
        cameraMaxX = 0;
        // State 3 makes each serviceRepaints call below draw the loading screen instead of the
        // previous play screen.
        gameState = 3;
        hpTarget = 0;
        for (int i = 0; i < 3; ++i) {
            slotKeys[i] = -1;
            slotTargets[i] = 0;
            slotProgress[i] = 0;
        }
        // Frames 0 to 18 are needed on every level; images already present are kept, so only those
        // dropped by releaseImages or never loaded are read here.
        for (int i = 0; i < 19; ++i) {
            if (this.actorImages[i] != null) {
                continue;
            }
            this.actorImages[i] = this.loadImage(new StringBuffer().append("p").append(i).toString());
        }
        if (this.actorImages[54] == null) {
            this.actorImages[54] = this.loadImage("p54");
        }
        if (this.actorImages[55] == null) {
            this.actorImages[55] = this.loadImage("p55");
        }
        if (GameCanvas.level == 0) {
            if (this.tileImages[0] == null) {
                this.tileImages[0] = this.loadImage("m0");
            }
            if (this.tileImages[1] == null) {
                this.tileImages[1] = this.loadImage("m1");
            }
            if (this.tileImages[2] == null) {
                this.tileImages[2] = this.loadImage("m2");
            }
            if (this.tileImages[3] == null) {
                this.tileImages[3] = this.loadImage("m3");
            }
            if (this.tileImages[4] == null) {
                this.tileImages[4] = this.loadImage("m4");
            }
            if (this.tileImages[5] == null) {
                this.tileImages[5] = this.loadImage("m5");
            }
            if (this.tileImages[12] == null) {
                this.tileImages[12] = this.loadImage("m12");
            }
            // Each +10 step is followed by repaint and serviceRepaints so the bar is drawn at
            // once, while loading is still under way.
            loadProgress += 10;
            this.repaint();
            this.serviceRepaints();
            // Each level loads its own range of actor images. These are 19 to 35, 19 to 47 and 27
            // to 53, matching the +19, +27, +38 and +46 frame offsets used when drawing.
            for (int i = 19; i < 36; ++i) {
                if (this.actorImages[i] != null) {
                    continue;
                }
                this.actorImages[i] = this.loadImage(new StringBuffer().append("p").append(i).toString());
            }
        } else if (GameCanvas.level == 1) {
            if (this.tileImages[6] == null) {
                this.tileImages[6] = this.loadImage("m6");
            }
            if (this.tileImages[7] == null) {
                this.tileImages[7] = this.loadImage("m7");
            }
            if (this.tileImages[13] == null) {
                this.tileImages[13] = this.loadImage("m13");
            }
            if (this.tileImages[15] == null) {
                this.tileImages[15] = this.loadImage("m15");
            }
            loadProgress += 10;
            this.repaint();
            this.serviceRepaints();
            for (int i = 19; i < 48; ++i) {
                if (this.actorImages[i] != null) {
                    continue;
                }
                this.actorImages[i] = this.loadImage(new StringBuffer().append("p").append(i).toString());
            }
        } else if (GameCanvas.level == 2) {
            if (this.tileImages[8] == null) {
                this.tileImages[8] = this.loadImage("m8");
            }
            if (this.tileImages[9] == null) {
                this.tileImages[9] = this.loadImage("m9");
            }
            if (this.tileImages[10] == null) {
                this.tileImages[10] = this.loadImage("m10");
            }
            if (this.tileImages[11] == null) {
                this.tileImages[11] = this.loadImage("m11");
            }
            if (this.tileImages[14] == null) {
                this.tileImages[14] = this.loadImage("m14");
            }
            if (this.tileImages[16] == null) {
                this.tileImages[16] = this.loadImage("m16");
            }
            loadProgress += 10;
            this.repaint();
            this.serviceRepaints();
            for (int i = 27; i < 54; ++i) {
                if (this.actorImages[i] != null) {
                    continue;
                }
                this.actorImages[i] = this.loadImage(new StringBuffer().append("p").append(i).toString());
            }
        }
        loadProgress += 10;
        this.repaint();
        this.serviceRepaints();
        if (this.playerIcon == null) {
            this.playerIcon = this.loadImage("h0");
        }
        if (this.enemyIcon == null) {
            this.enemyIcon = this.loadImage("h1");
        }
        loadProgress += 10;
        this.repaint();
        this.serviceRepaints();
        // Slots are created only the first time and then reused; setting every state to -1 frees
        // all of them, including the player slot, before slot 0 is configured.
        for (int i = 0; i < GameCanvas.entities.length; ++i) {
            if (GameCanvas.entities[i] == null) {
                GameCanvas.entities[i] = new Enemy();
            }
            GameCanvas.entities[i].state = -1;
        }
        loadProgress += 10;
        this.repaint();
        this.serviceRepaints();
        // Slot 0 is configured before any table row, so the player always occupies it.
        GameCanvas.entities[0].configure(30, 40, 15, 0, 41, 1, 0, 0, 100, -2);
        GameCanvas.entities[0].setRecharge(150, 150);
        // Rows for other levels are skipped. When every slot is taken, findFreeEntity returns -1
        // and the row is dropped without error.
        for (int row = 0; row < GameCanvas.SPAWN_TABLE.length; ++row) {
            if (GameCanvas.level == GameCanvas.SPAWN_TABLE[row][0]) {
                int free = this.findFreeEntity();
                if (free == -1) {
                    continue;
                }
                GameCanvas.entities[free]
                        .configure(GameCanvas.SPAWN_TABLE[row][1], GameCanvas.SPAWN_TABLE[row][2], GameCanvas.SPAWN_TABLE[row][3], 0, GameCanvas.SPAWN_TABLE[row][4], GameCanvas.SPAWN_TABLE[row][5], 0, GameCanvas.SPAWN_TABLE[row][6], GameCanvas.SPAWN_TABLE[row][7], GameCanvas.SPAWN_TABLE[row][8]);
            }
        }
        for (int extra = 0; extra < GameCanvas.EXTRA_SPAWNS.length; ++extra) {
            if (GameCanvas.level == GameCanvas.EXTRA_SPAWNS[extra][0]) {
                int free = this.findFreeEntity();
                if (free == -1) {
                    continue;
                }
                GameCanvas.entities[free]
                        .configure(30, 20, GameCanvas.EXTRA_SPAWNS[extra][1], 0, GameCanvas.EXTRA_SPAWNS[extra][2], 1, 0, -5, 1, GameCanvas.EXTRA_SPAWNS[extra][3]);
            }
        }
        lastHit = -1;
        loadProgress += 10;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Drops every actor and tile image so their memory can be reclaimed before the next level or
     * after a game ends; loadLevel reloads whatever a level needs. Icons, splash and backdrop
     * images are not touched.
     */
    public void releaseImages() {
        for (int i = 0; i < this.actorImages.length; ++i) {
            if (this.actorImages[i] == null) {
                continue;
            }
            this.actorImages[i] = null;
            System.gc();
        }
        for (int i = 0; i < this.tileImages.length; ++i) {
            if (this.tileImages[i] == null) {
                continue;
            }
            this.tileImages[i] = null;
            System.gc();
        }
    }

    /**
     * Scans from slot 0 and returns the first slot whose state is -1, or -1 when none is free.
     * Every slot must already exist, which loadLevel ensures.
     */
    public int findFreeEntity() {
        for (int i = 0; i < GameCanvas.entities.length; ++i) {
            if (GameCanvas.entities[i].state != -1) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Returns true when both patterns are zero (the player) or both are nonzero.
     */
    public static boolean sameSide(int patternA, int patternB) {
        // Worked cases: (0, 3) gives false, so the player and a pattern 3 entity can hit each
        // other; (2, -5) gives true, so pattern 2 and pattern -5 entities never hit each other;
        // (0, 0) gives true.
        if ((patternA != 0 || patternB == 0) && (patternA == 0 || patternB != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the attacker's box from HIT_BOXES, then tests it against every entity that can be
     * hit. A normal attack stops at the first target struck and returns true; in state 11 the loop
     * goes on and strikes every overlapping target, then returns false.
     */
    public static boolean applyHitbox(Enemy attacker, int boxIndex) {
        int[] attackBox = new int[4];
        int[] targetBox = new int[4];
        int kind = Math.abs(attacker.pattern);
        // With moveMode 0 the box is placed from dashX and dashStartZ rather than the current x
        // and z.
        if (attacker.moveMode == 0) {
            // When facing left (direction 0), the box's x offset is mirrored about the attacker's
            // width. For example, x 100, width 30 and box {30,10,30,30}: facing right
            // the box covers 130 to 160, facing left it covers 100+30-30-30 = 70 to 100.
            if (attacker.direction == 0) {
                attackBox[0] =
                    attacker.dashX + attacker.width - GameCanvas.HIT_BOXES[kind][boxIndex][0] - GameCanvas.HIT_BOXES[kind][boxIndex][2];
                attackBox[1] = GameCanvas.HIT_BOXES[kind][boxIndex][1] + attacker.dashStartZ;
                attackBox[2] = GameCanvas.HIT_BOXES[kind][boxIndex][2];
                attackBox[3] = GameCanvas.HIT_BOXES[kind][boxIndex][3];
            } else {
                attackBox[0] = GameCanvas.HIT_BOXES[kind][boxIndex][0] + attacker.dashX;
                attackBox[1] = GameCanvas.HIT_BOXES[kind][boxIndex][1] + attacker.dashStartZ;
                attackBox[2] = GameCanvas.HIT_BOXES[kind][boxIndex][2];
                attackBox[3] = GameCanvas.HIT_BOXES[kind][boxIndex][3];
            }
        } else if (attacker.direction == 0) {
            attackBox[0] = attacker.x + attacker.width - GameCanvas.HIT_BOXES[kind][boxIndex][0] - GameCanvas.HIT_BOXES[kind][boxIndex][2];
            attackBox[1] = GameCanvas.HIT_BOXES[kind][boxIndex][1] + attacker.z;
            attackBox[2] = GameCanvas.HIT_BOXES[kind][boxIndex][2];
            attackBox[3] = GameCanvas.HIT_BOXES[kind][boxIndex][3];
        } else {
            attackBox[0] = GameCanvas.HIT_BOXES[kind][boxIndex][0] + attacker.x;
            attackBox[1] = GameCanvas.HIT_BOXES[kind][boxIndex][1] + attacker.z;
            attackBox[2] = GameCanvas.HIT_BOXES[kind][boxIndex][2];
            attackBox[3] = GameCanvas.HIT_BOXES[kind][boxIndex][3];
        }
        // Skipped targets: free slots, entities off the ground (y not 0), dead ones (state 3),
        // those on the attacker's side, those in state 11, and any whose depth differs from the
        // attacker's by 10 or more. The depth test uses the attacker's z even when the box was
        // placed from dashStartZ.
        for (int targetIndex = 0; targetIndex < GameCanvas.entities.length; ++targetIndex) {
            if (GameCanvas.entities[targetIndex].state == -1 || GameCanvas.entities[targetIndex].y != 0 || GameCanvas.entities[targetIndex].state == 3 || sameSide(
                    GameCanvas.entities[targetIndex].pattern, attacker.pattern) || GameCanvas.entities[targetIndex].state == 11 || Math
                    .abs(attacker.z - GameCanvas.entities[targetIndex].z) >= 10) {
                continue;
            }
            targetBox[0] = GameCanvas.entities[targetIndex].x;
            targetBox[1] = GameCanvas.entities[targetIndex].z;
            targetBox[2] = GameCanvas.entities[targetIndex].width;
            targetBox[3] = GameCanvas.entities[targetIndex].height;
            if (!rectsOverlap(attackBox, targetBox)) {
                continue;
            }
            // A hit adds the box damage to countdown as well as taking it from health. For any
            // target except slot 0, attackStage rises by one, which rollAttack reads to make a
            // counterattack more likely. For example box {30,10,30,30,10} takes 10 health and adds
            // 10 to countdown.
            if (targetIndex != 0) {
                ++GameCanvas.entities[targetIndex].attackStage;
            }
            GameCanvas.entities[targetIndex].state = 2;
            GameCanvas.entities[targetIndex].health -= GameCanvas.HIT_BOXES[kind][boxIndex][4];
            GameCanvas.entities[targetIndex].countdown += GameCanvas.HIT_BOXES[kind][boxIndex][4];
            GameCanvas.entities[targetIndex].timer = 0;
            // Targets with pattern 0 or more are turned to the opposite facing from the attacker,
            // that is toward it, and their moveTimer is cleared; targets with a negative pattern
            // keep their facing.
            if (GameCanvas.entities[targetIndex].pattern >= 0) {
                if (attacker.direction == 0) {
                    GameCanvas.entities[targetIndex].direction = 1;
                } else {
                    GameCanvas.entities[targetIndex].direction = 0;
                }
                GameCanvas.entities[targetIndex].moveTimer = 0;
            }
            GameCanvas.entities[targetIndex].updateTargets();
            if (attacker.state != 11) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests two {x, y, width, height} boxes. On each axis it measures the span from the earlier
     * start to the end of the other box and reports overlap when both spans are shorter than the
     * summed sizes, so boxes that only touch do not overlap: x 0 width 10 against x 10 width 10
     * gives span 20, not less than 20.
     */
    public static boolean rectsOverlap(int[] first, int[] second) {
        int left;
        int right;
        if (first[0] < second[0]) {
            left = first[0];
            right = second[0] + second[2];
        } else {
            left = second[0];
            right = first[0] + first[2];
        }
        int top;
        int bottom;
        if (first[1] < second[1]) {
            top = first[1];
            bottom = second[1] + second[3];
        } else {
            top = second[1];
            bottom = first[1] + first[3];
        }
        // Worked case: {130,50,30,30} against {150,45,30,40} gives an x span of 180 - 130 = 50 <
        // 60 and a y span of 80 - 45 = 35 < 70, so they overlap.
        if (right - left < first[2] + second[2] && bottom - top < first[3] + second[3]) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the box lies inside the walkable area and true otherwise, so callers move
     * only when it returns false. The area runs from cameraMinX to cameraMaxX in x and over depth
     * 0 to 44 on level 0, 0 to 84 on level 1 and 36 to 75 on level 2.
     */
    public static boolean isFreeSpace(int posX, int posY, int posZ, int width, int height) {
        int right = posX + width;
        int depth = 45;
        int minDepth = 0;
        if (GameCanvas.level == 1) {
            depth = 85;
        } else if (GameCanvas.level == 2) {
            minDepth = 36;
            depth = 40;
        }
        if (posX >= GameCanvas.cameraMinX && posZ >= minDepth && right <= GameCanvas.cameraMaxX && posZ < depth + minDepth) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when the point lies in a slanted walkway and true otherwise. Simplified, the
     * allowed area is x + z >= LEVEL_BOUNDS[stageIndex + 1], x - z <= LEVEL_BOUNDS[stageIndex +
     * 2], 0 <= z < 80, with the box inside the camera bounds.
     */
    public static boolean isBlockedAhead(int posX, int posY, int posZ, int width, int height) {
        int span0 = GameCanvas.LEVEL_BOUNDS[GameCanvas.stageIndex + 1] - GameCanvas.LEVEL_BOUNDS[GameCanvas.stageIndex];
        int off0 = posX - GameCanvas.LEVEL_BOUNDS[GameCanvas.stageIndex];
        int rem0 = span0 - posZ;
        int span2 = GameCanvas.LEVEL_BOUNDS[GameCanvas.stageIndex + 3] - GameCanvas.LEVEL_BOUNDS[GameCanvas.stageIndex + 2];
        int off2 = posX - GameCanvas.LEVEL_BOUNDS[GameCanvas.stageIndex + 2];
        int rem2 = span2 - posZ;
        // With stageIndex 1 this is x + z >= 522 and x - z <= 1162; at z 20, x may run from 502 to
        // 1182 before the camera limits apply.
        if (off0 - rem0 >= 0 && off2 - posZ <= 0 && posZ >= 0 && posZ < 80 && posX >= GameCanvas.cameraMinX && posX + width <= GameCanvas.cameraMaxX) {
            return false;
        }
        return true;
    }

    /**
     * Maps key codes to one bit each in keyMask. 2, 4, 6 and 8 share bits with the matching
     * direction codes, 5 shares the attack/confirm bit 32, 9 sets the special bit 4096, and ±22
     * sets 2048, which confirms and pauses. An unlisted code changes nothing.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -22:
            case 22: {
                keyMask |= 2048;
                break;
            }
            case -21:
            case 21: {
                keyMask |= 8192;
                break;
            }
            case -20:
            case 20: {
                keyMask |= 32;
                break;
            }
            case -6:
            case 6:
            case Canvas.KEY_NUM8: {
                keyMask |= 8;
                break;
            }
            case -5:
            case 5:
            case Canvas.KEY_NUM6: {
                keyMask |= 2;
                break;
            }
            case -2:
            case 2:
            case Canvas.KEY_NUM4: {
                keyMask |= 1;
                break;
            }
            case -1:
            case 1:
            case Canvas.KEY_NUM2: {
                keyMask |= 4;
                break;
            }
            case Canvas.KEY_POUND: {
                keyMask |= 128;
                break;
            }
            case Canvas.KEY_STAR: {
                keyMask |= 1024;
                break;
            }
            case Canvas.KEY_NUM0: {
                keyMask |= 256;
                break;
            }
            case Canvas.KEY_NUM1: {
                keyMask |= 16;
                break;
            }
            case Canvas.KEY_NUM3: {
                keyMask |= 512;
                break;
            }
            case Canvas.KEY_NUM5: {
                keyMask |= 32;
                break;
            }
            case Canvas.KEY_NUM7: {
                keyMask |= 64;
                break;
            }
            case Canvas.KEY_NUM9: {
                keyMask |= 4096;
                break;
            }
        }
    }

    /**
     * If nothing is pending, the mask as it was before this release is injected, so that the next
     * tick reads it as pressed.
     */
    public void keyReleased(int keyCode) {
        if (pressedKeys == 0 && heldKeys == 0) {
            injectedKeys = keyMask;
        }
        // Each case clears exactly the bit keyPressed sets for the same code, so a press and its
        // release cancel out in keyMask.
        switch (keyCode) {
            case -22:
            case 22: {
                keyMask &= ~2048;
                break;
            }
            case -21:
            case 21: {
                keyMask &= ~8192;
                break;
            }
            case -20:
            case 20: {
                keyMask &= ~32;
                break;
            }
            case -6:
            case 6:
            case Canvas.KEY_NUM8: {
                keyMask &= ~8;
                break;
            }
            case -5:
            case 5:
            case Canvas.KEY_NUM6: {
                keyMask &= ~2;
                break;
            }
            case -2:
            case 2:
            case Canvas.KEY_NUM4: {
                keyMask &= ~1;
                break;
            }
            case -1:
            case 1:
            case Canvas.KEY_NUM2: {
                keyMask &= ~4;
                break;
            }
            case Canvas.KEY_POUND: {
                keyMask &= ~128;
                break;
            }
            case Canvas.KEY_STAR: {
                keyMask &= ~1024;
                break;
            }
            case Canvas.KEY_NUM0: {
                keyMask &= ~256;
                break;
            }
            case Canvas.KEY_NUM1: {
                keyMask &= ~16;
                break;
            }
            case Canvas.KEY_NUM3: {
                keyMask &= ~512;
                break;
            }
            case Canvas.KEY_NUM5: {
                keyMask &= ~32;
                break;
            }
            case Canvas.KEY_NUM7: {
                keyMask &= ~64;
                break;
            }
            case Canvas.KEY_NUM9: {
                keyMask &= ~4096;
                break;
            }
        }
    }

    /**
     * Per-tick AI for one enemy slot. An enemy wakes once its right edge (x + width) has
     * scrolled left of the screen's right edge, and stays active.
     */
    public void updateEnemy(int index) {
        int range = 30;
        int speed = 0;
        int attackChance = 0;
        int restTime = 0;
        // Counted before any check, so every slot passed in adds one whether or not it is active.
        ++liveEnemies;
        if (GameCanvas.entities[index].x + GameCanvas.entities[index].width < cameraX + screenWidth && !GameCanvas.entities[index].active) {
            GameCanvas.entities[index].active = true;
        }
        // Active bosses are entered in the first empty bosses slot. Slot 0 drives
        // the HUD health bar and the stage-clear check.
        if (GameCanvas.entities[index].boss && GameCanvas.entities[index].active) {
            for (int slot = 0; slot < 2; ++slot) {
                if (bosses[slot] != -1) {
                    continue;
                }
                bosses[slot] = (byte) index;
                break;
            }
        }
        // The AI decides only for active entities that are standing or walking while the player is
        // not dead; in any other state the entity is left to its own update.
        if (GameCanvas.entities[index].active && GameCanvas.entities[0].state != 3 && (GameCanvas.entities[index].state == 0 || GameCanvas.entities[index].state == 1)) {
            int dx = Math.abs(GameCanvas.entities[0].x - GameCanvas.entities[index].x);
            int dz = Math.abs(GameCanvas.entities[0].z - GameCanvas.entities[index].z);
            int dist = dx + dz;
            // Per-pattern tuning: speed is the step length, attackChance the 1-in-N attack roll,
            // and restTime the final part of the chase countdown spent standing. (random.nextInt()
            // >>> 1) % n is always 0 to n - 1, so pattern 2 speed is 2 to 4 and pattern 4 speed 4
            // to 6, chosen again each tick.
            switch (GameCanvas.entities[index].pattern) {
                case 1: {
                    speed = 2;
                    attackChance = 6;
                    restTime = 40;
                    break;
                }
                case 2: {
                    speed = (random.nextInt() >>> 1) % 3 + 2;
                    attackChance = 4;
                    restTime = 30;
                    break;
                }
                case 3: {
                    speed = 2;
                    attackChance = 4;
                    restTime = 20;
                    break;
                }
                case 4: {
                    speed = (random.nextInt() >>> 1) % 3 + 4;
                    attackChance = 2;
                    restTime = 10;
                    break;
                }
            }
            if (GameCanvas.entities[index].state == 12) {
                return;
            }
            // Close enough means within 30 in x and 4 in depth; the enemy turns toward the player
            // before rolling an attack.
            if (dx <= range && dz <= 4) {
                if (GameCanvas.entities[0].x > GameCanvas.entities[index].x) {
                    GameCanvas.entities[index].direction = 1;
                } else {
                    GameCanvas.entities[index].direction = 0;
                }
                this.rollAttack(index, attackChance);
            } else {
                // chaseTimer is a countdown. At 0 it is usually refilled to 150, giving about 109
                // ticks of chasing until it falls to restTime, then restTime ticks of standing.
                // One time in seven it refills straight to restTime and the enemy only stands.
                if (GameCanvas.entities[index].chaseTimer == 0) {
                    if ((random.nextInt() >>> 1) % 7 == 0) {
                        GameCanvas.entities[index].chaseTimer = restTime;
                        GameCanvas.entities[index].state = 0;
                    } else {
                        GameCanvas.entities[index].chaseTimer = 150;
                    }
                } else if (GameCanvas.entities[index].chaseTimer > restTime) {
                    this.stepToward(index, speed, dist);
                } else {
                    if (GameCanvas.entities[0].x > GameCanvas.entities[index].x) {
                        GameCanvas.entities[index].direction = 1;
                    } else {
                        GameCanvas.entities[index].direction = 0;
                    }
                    GameCanvas.entities[index].state = 0;
                }
                --GameCanvas.entities[index].chaseTimer;
            }
        }
    }

    /**
     * An enemy not recently hit attacks with odds 1 in chance; once applyHitbox has raised
     * attackStage, the odds become 1 in chance >> 1 and a successful roll clears attackStage. For
     * pattern 1 that is 1 in 6, then 1 in 3; for pattern 4, 1 in 2 and then every roll.
     */
    public void rollAttack(int index, int chance) {
        if (GameCanvas.entities[index].attackStage == 0 && (random.nextInt() >>> 1) % chance == 0) {
            GameCanvas.entities[index].state = 4;
            GameCanvas.entities[index].timer = 0;
        } else if (GameCanvas.entities[index].attackStage != 0 && (random.nextInt() >>> 1) % (chance >> 1) == 0) {
            GameCanvas.entities[index].state = 4;
            GameCanvas.entities[index].timer = 0;
            GameCanvas.entities[index].attackStage = 0;
        }
    }

    /**
     * Moves along the line to the player by roughly speed units, split between x and z by integer
     * division. For example, speed 2, dx 30, dz 10 and distance 40 give stepX 1 and stepZ 0.
     * distance is dx + dz and is never 0 here, because stepping only happens outside the attack
     * box.
     */
    public void stepToward(int index, int speed, int distance) {
        int stepX = speed * (GameCanvas.entities[0].x - GameCanvas.entities[index].x) / distance;
        int stepZ = speed * (GameCanvas.entities[0].z - GameCanvas.entities[index].z) / distance;
        // Integer division can round both steps to 0, which leaves the state untouched. A move
        // with stepX 0, straight along depth, sets direction 0.
        if (stepX != 0 || stepZ != 0) {
            GameCanvas.entities[index].state = 1;
            if (stepX > 0) {
                GameCanvas.entities[index].direction = 1;
            } else {
                GameCanvas.entities[index].direction = 0;
            }
            GameCanvas.entities[index].translate(stepX, 0, stepZ);
        }
    }

    /**
     * Turns this tick's keys into player actions. States 0 and 1 go on to the movement code after
     * the switch; states 2, 4 and 5 only react to the attack or special key and return; other
     * states ignore input.
     */
    public void updatePlayerInput() {
        switch (GameCanvas.entities[0].state) {
            case 0: {
                // Starting an attack uses break, not return, so the movement code below still runs
                // on the same tick with state 4. The standing special costs 10 health and needs
                // more than 10 to use.
                if ((pressedKeys & 32) != 0) {
                    GameCanvas.entities[0].attackStage = 0;
                    GameCanvas.entities[0].state = 4;
                    break;
                }
                if ((pressedKeys & 4096) == 0 || GameCanvas.entities[0].health <= 10) {
                    break;
                }
                GameCanvas.entities[0].health -= 10;
                GameCanvas.entities[0].state = 11;
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                if ((pressedKeys & 4096) == 0) {
                    return;
                }
                // During hit stun a special attack is free once rechargeCount has reached
                // rechargeTime, and resetting rechargeCount starts that wait again. Otherwise it
                // costs 10 health like the standing version.
                if (GameCanvas.entities[0].rechargeCount >= GameCanvas.entities[0].rechargeTime) {
                    GameCanvas.entities[0].rechargeCount = 0;
                    GameCanvas.entities[0].state = 11;
                    return;
                }
                if (GameCanvas.entities[0].health <= 10) {
                    return;
                }
                GameCanvas.entities[0].health -= 10;
                GameCanvas.entities[0].state = 11;
                return;
            }
            case 4: {
                if ((pressedKeys & 32) == 0) {
                    return;
                }
                GameCanvas.entities[0].attackStage = 1;
                return;
            }
            case 5: {
                if ((pressedKeys & 32) == 0) {
                    return;
                }
                // There is no break here, so state 5 falls into default and returns without
                // moving.
                GameCanvas.entities[0].attackStage = 2;
            }
            default: {
                return;
            }
        }
        // Only one direction is applied per tick, checked in the order bit 4, bit 8, bit 1, bit 2:
        // depth moves 2 per tick and x moves 4. Only x movement changes direction.
        int dx = 0;
        int dz = 0;
        if ((heldKeys & 4) != 0) {
            dz -= 2;
        } else if ((heldKeys & 8) != 0) {
            dz += 2;
        } else if ((heldKeys & 1) != 0) {
            GameCanvas.entities[0].direction = 0;
            dx -= 4;
        } else if ((heldKeys & 2) != 0) {
            GameCanvas.entities[0].direction = 1;
            dx += 4;
        }
        if (dx == 0 && dz == 0) {
            if (GameCanvas.entities[0].state == 1) {
                GameCanvas.entities[0].state = 0;
            }
        } else {
            if (GameCanvas.entities[0].state == 0) {
                GameCanvas.entities[0].state = 1;
            }
            // On level 2, once the player is at or past LEVEL_BOUNDS[stageIndex] and the new depth
            // is under 40, the slanted walkway of isBlockedAhead replaces the band check. Either
            // way the whole move is dropped when its target is outside, rather than sliding along
            // the edge.
            if (GameCanvas.entities[0].x >= GameCanvas.LEVEL_BOUNDS[GameCanvas.stageIndex] && GameCanvas.entities[0].z + dz < 40 && GameCanvas.level == 2) {
                if (!isBlockedAhead(GameCanvas.entities[0].x + dx, GameCanvas.entities[0].y, GameCanvas.entities[0].z + dz, GameCanvas.entities[0].width, GameCanvas.entities[0].height)) {
                    GameCanvas.entities[0].translate(dx, 0, dz);
                }
            } else if (!isFreeSpace(GameCanvas.entities[0].x + dx, GameCanvas.entities[0].y, GameCanvas.entities[0].z + dz, GameCanvas.entities[0].width, GameCanvas.entities[0].height)) {
                GameCanvas.entities[0].translate(dx, 0, dz);
            }
        }
    }

    /**
     * pressedKeys holds bits that are set now but were not held last tick: keyMask 32 with
     * heldKeys 0 gives 32, and the next tick, with 32 still held, gives 0. An injected mask
     * replaces both for one tick, so a key pressed and released between two ticks still counts
     * once: keyReleased stores 32, keyMask returns to 0, and this tick reports 32.
     */
    public void readInput() {
        pressedKeys = ~heldKeys & keyMask;
        heldKeys = keyMask;
        if (injectedKeys != 0) {
            pressedKeys = injectedKeys;
            heldKeys = injectedKeys;
            injectedKeys = 0;
        }
    }

    /**
     * Advances one tick of whichever screen gameState names. A state change made here is drawn by
     * the paint that follows in the same pass of run.
     */
    public void updateGame() {
        switch (gameState) {
            // New game: level 0 with 2 spare lives, so three lives in all, given the revive check
            // in state 1.
            case 3: {
                level = 0;
                lives = 2;
                this.loadLevel();
                gameState = 1;
                return;
            }
            case 4: {
                // Opening images: o0 until stateTimer reaches 30, then o1 for about ten more
                // ticks, then the press-any-key screen with o2. The text box is sized here, before
                // either text screen can be opened.
                if (stateTimer == 30) {
                    this.backdrop = null;
                    System.gc();
                    this.backdrop = this.loadImage("o1");
                    ++stateTimer;
                } else if (stateTimer == 40) {
                    gameState = 5;
                    stateTimer = 0;
                    this.backdrop = null;
                    System.gc();
                    this.splash = this.loadImage("o2");
                    textBoxRect[0] = 10;
                    textBoxRect[1] = 10;
                    GameCanvas.textBoxRect[2] = GameCanvas.screenWidth - 20;
                    GameCanvas.textBoxRect[3] = GameCanvas.screenHeight - 20;
                } else {
                    ++stateTimer;
                }
                break;
            }
            case 5: {
                // stateTimer cycles 0 to 15; paint shows the prompt only above 5, ten of every
                // sixteen ticks. Any newly pressed key opens the menu.
                stateTimer = stateTimer != 15 ? stateTimer + 1 : 0;
                if (pressedKeys != 0) {
                    stateTimer = 0;
                    gameState = 6;
                }
                break;
            }
            case 6: {
                // stateTimer cycles 0 to 3 to animate the arrows. Attack or confirm acts on the
                // shown item; bits 1 and 2 step backward and forward through the four items with
                // wraparound.
                stateTimer = stateTimer != 3 ? stateTimer + 1 : 0;
                if ((pressedKeys & 32) != 0 || (pressedKeys & 2048) != 0) {
                    switch (menuIndex) {
                        case 0: {
                            gameState = 3;
                            loadProgress = 0;
                            break;
                        }
                        case 1: {
                            gameState = 8;
                            menuIndex = 0;
                            break;
                        }
                        case 2: {
                            gameState = 9;
                            menuIndex = 0;
                            break;
                        }
                        case 3: {
                            gameState = 0;
                            break;
                        }
                    }
                    break;
                }
                if ((pressedKeys & 1) != 0) {
                    this.menuPrev(0, 3);
                    break;
                }
                if ((pressedKeys & 2) == 0) break;
                this.menuNext(3, 0);
                break;
            }
            case 8: {
                // Text pages: menuIndex is the first text line shown. Bit 4 scrolls back one line,
                // not below 0; bit 8 moves on one line only while the last paint reported more
                // text; bit 8192 returns to the menu. stateTimer cycles 0 to 5 for the cursor
                // blink.
                stateTimer = stateTimer != 5 ? stateTimer + 1 : 0;
                if ((pressedKeys & 4) != 0) {
                    menuIndex = menuIndex > 0 ? menuIndex - 1 : 0;
                    break;
                }
                if ((pressedKeys & 8) != 0) {
                    if (moreText) {
                        ++menuIndex;
                    }
                    break;
                }
                if ((pressedKeys & 8192) == 0) break;
                gameState = 6;
                stateTimer = 0;
                menuIndex = 0;
                break;
            }
            case 9: {
                // Same paging as the about screen, over HELP_TEXT.
                stateTimer = stateTimer != 5 ? stateTimer + 1 : 0;
                if ((pressedKeys & 4) != 0) {
                    menuIndex = menuIndex > 0 ? menuIndex - 1 : 0;
                    break;
                }
                if ((pressedKeys & 8) != 0) {
                    if (moreText) {
                        ++menuIndex;
                    }
                    break;
                }
                if ((pressedKeys & 8192) == 0) break;
                gameState = 6;
                stateTimer = 0;
                menuIndex = 0;
                break;
            }
            case 1: {
                // An expired clock kills the player by setting state 3 with countdown 100 and zero
                // health.
                if (timeLeft == 0) {
                    GameCanvas.entities[0].state = 3;
                    GameCanvas.entities[0].countdown = 100;
                    GameCanvas.entities[0].health = 0;
                }
                // A freed player slot (state -1) costs a spare life and revives with 100 health
                // and 90 seconds, less than the 99 a level starts with. With 2 spare lives, the
                // third freeing ends the game.
                if (GameCanvas.entities[0].state == -1 && lives > 0) {
                    --lives;
                    timeLeft = 90;
                    GameCanvas.entities[0].health = 100;
                    if (!GameCanvas.entities[0].shown) {
                        GameCanvas.entities[0].shown = true;
                    }
                    GameCanvas.entities[0].state = 0;
                }
                if (GameCanvas.entities[0].state == -1 && lives == 0) {
                    gameState = 11;
                    stateTimer = 50;
                    return;
                }
                // Counts down the 50 ticks set by loadLevel while paint shows the level name.
                if (stateTimer > 0) {
                    --stateTimer;
                }
                if (bosses[0] != -1) {
                    // Stage clear is signalled only by the entity in bosses[0] being freed.
                    if (GameCanvas.entities[bosses[0]].state == -1) {
                        gameState = 2;
                    }
                    // Once a boss is tracked, at most one entity per tick is added while fewer
                    // than three were counted last tick, 30 pixels beyond a random screen edge,
                    // with active set at once so updateEnemy drives it even though it starts off
                    // screen.
                    if (liveEnemies < 3) {
                        int free = this.findFreeEntity();
                        if (free != -1) {
                            if ((random.nextInt() >>> 1) % 2 == 0) {
                                GameCanvas.entities[free]
                                        .configure(20, 30, cameraX - 30, 0, 40, 1, 0, level + 1, 100, -1);
                                GameCanvas.entities[free].active = true;
                            } else {
                                GameCanvas.entities[free]
                                        .configure(20, 30, cameraX + screenWidth + 30, 0, 40, 0, 0, level + 1, 100, -1);
                                GameCanvas.entities[free].active = true;
                            }
                        }
                    }
                }
                ++tickCounter;
                // rechargeCount climbs by one per tick until it reaches rechargeTime. At that
                // point a special attack from the hit state costs no health.
                if (GameCanvas.entities[0].rechargeCount < GameCanvas.entities[0].rechargeTime) {
                    ++GameCanvas.entities[0].rechargeCount;
                }
                // tickCounter counts play ticks, and every 60th takes one second off timeLeft.
                if (tickCounter == 60) {
                    --timeLeft;
                    tickCounter = 0;
                }
                if (GameCanvas.entities[0].state != -1) {
                    this.updatePlayerInput();
                    this.updateCamera(6);
                    // liveEnemies is reset here and then counted up once per enemy that
                    // updateEnemy handles. The reinforcement check above therefore sees last
                    // tick's count of live enemies.
                    liveEnemies = 0;
                    for (int i = 0; i < GameCanvas.entities.length; ++i) {
                        if (GameCanvas.entities[i].state != -1 && GameCanvas.entities[i].pattern > 0) {
                            this.updateEnemy(i);
                        }
                        // update runs for every slot, free or not, after the AI for that slot has
                        // run.
                        GameCanvas.entities[i].update();
                    }
                }
                // A new confirm press during play opens the pause screen with its first item
                // selected.
                if ((pressedKeys & 2048) == 0) break;
                gameState = 10;
                menuIndex = 0;
                break;
            }
            case 2: {
                // Stage clear counts stateTimer up until it passes 120, 121 ticks when it starts
                // from 0, while the tallies count up; then the next level loads, or after level 2
                // the win screen starts with a 50-tick countdown. Other slots are deactivated and
                // images released before loadLevel, so updateCamera and the image loads start
                // fresh.
                if (stateTimer > 120) {
                    if (level != 2) {
                        ++level;
                        for (int i = 1; i < GameCanvas.entities.length; ++i) {
                            GameCanvas.entities[i].active = false;
                        }
                        this.releaseImages();
                        this.loadLevel();
                        gameState = 1;
                        break;
                    }
                    gameState = 12;
                    stateTimer = 50;
                    break;
                }
                for (int i = 0; i < 3; ++i) {
                    if (slotProgress[i] >= slotTargets[i]) continue;
                    ++slotProgress[i];
                }
                if (hpDisplay < hpTarget) {
                    ++hpDisplay;
                }
                if (elapsed < 99 - timeLeft) {
                    ++elapsed;
                }
                // Every 40-tick cycle shows frame 0 for 20 ticks, then 5 at tick 20 and one more
                // on each even tick, reaching 14 at tick 38. For example stateTimer 65 gives 65 %
                // 40 = 25, which is odd, so the frame set at 64 (7) stays.
                if (stateTimer % 40 >= 20) {
                    if (stateTimer % 40 == 20) {
                        introFrame = 5;
                    } else if (stateTimer % 2 == 0) {
                        ++introFrame;
                    }
                } else {
                    introFrame = 0;
                }
                ++stateTimer;
                break;
            }
            case 10: {
                // Pause: attack or confirm resumes (item 0) or goes to the main menu (item 1);
                // bits 1 and 2 toggle between the two items. The world is not updated while
                // paused.
                if ((pressedKeys & 32) != 0 || (pressedKeys & 2048) != 0) {
                    if (menuIndex == 0) {
                        gameState = 1;
                    } else if (menuIndex == 1) {
                        gameState = 6;
                        menuIndex = 0;
                    }
                }
                if ((pressedKeys & 1) != 0) {
                    this.menuPrev(0, 1);
                }
                if ((pressedKeys & 2) != 0) {
                    this.menuNext(1, 0);
                }
                break;
            }
            case 11:
            case 12: {
                // Loss and win screens: a new key press returns to the menu at once; otherwise the
                // 50-tick countdown does. Both paths release images, and the next game reloads
                // them.
                if (pressedKeys != 0) {
                    gameState = 6;
                    menuIndex = 0;
                    this.releaseImages();
                }
                if (stateTimer != 0) {
                    --stateTimer;
                    break;
                }
                gameState = 6;
                menuIndex = 0;
                stateTimer = 0;
                this.releaseImages();
            }
        }
    }

    /**
     * Moves cameraX toward a target set by the player's position and facing, within bounds that
     * lock the view while enough entities are active. alive counts slots 1 to 29 whose active flag
     * is set, whatever their state.
     */
    public void updateCamera(int speed) {
        int alive = 0;
        for (int i = 1; i < GameCanvas.entities.length; ++i) {
            if (!GameCanvas.entities[i].active) continue;
            ++alive;
        }
        // cameraMinX trails cameraX by at most 100 and never decreases during a level, so the
        // camera and the player can go back at most 100 pixels left of the furthest-right camera
        // position so far.
        if (cameraX - cameraMinX > 100) {
            cameraMinX = cameraX - 100;
        }
        if (cameraMinX < 0) {
            cameraMinX = 0;
        }
        // With fewer than three active, the right bound opens to worldWidth - screenWidth. With
        // three or more it locks at the current right edge of the view, so the camera target
        // cannot exceed cameraX until the active count drops below three.
        if (alive < 3) {
            cameraMaxX = worldWidth - screenWidth;
        } else if (cameraMaxX == worldWidth - screenWidth) {
            cameraMaxX = cameraX + screenWidth;
        }
        int camTarget;
        // The camera leads the player: facing direction 1, the player sits 50 pixels from the left
        // edge; facing 0, it sits 100 pixels in.
        if (GameCanvas.entities[0].direction == 1) {
            camTarget = GameCanvas.entities[0].x - 50;
        } else {
            camTarget = GameCanvas.entities[0].x - 100;
        }
        if (camTarget < cameraMinX) {
            camTarget = cameraMinX;
        } else if (camTarget > cameraMaxX - screenWidth) {
            camTarget = cameraMaxX - screenWidth;
        }
        // Moves speed pixels per tick while more than 4 away, then snaps. For example cameraX 100,
        // target 120 and speed 6 give 106, 112, 118 and then 120.
        if (Math.abs(cameraX - camTarget) > 4) {
            if (cameraX > camTarget) {
                cameraX -= speed;
            } else if (cameraX < camTarget) {
                cameraX += speed;
            }
        } else {
            cameraX = camTarget;
        }
    }

    /**
     * Draws random specks on level 0 and fog on level 1, where a logo is also drawn for a few
     * frames on a cycle; level 2 gets nothing here.
     */
    public void paintLevelBackdrop(Graphics graphics) {
        if (GameCanvas.level == 0) {
            this.drawStaticNoise(graphics);
        } else if (GameCanvas.level == 1) {
            this.drawFogLayer(graphics);
            // Once flashTimer passes 200, the logo shows while flashTimer runs 201 to 204, then
            // three more ticks pass until flashPhase has been stepped seven times and matches its
            // reset value, which sets flashTimer back to 0 for the next cycle.
            if (flashTimer > 200) {
                if (flashTimer < 205) {
                    graphics.drawImage(this.logoImage, 80, 5, 20);
                    ++flashTimer;
                }
                flashPhase -= 536870912;
                if (flashPhase == 285212671) {
                    flashPhase = -251658241;
                    flashTimer = 0;
                }
            } else {
                ++flashTimer;
            }
        }
    }

    /**
     * Draws a small cross and the spare lives digit next to the player icon, then the player's
     * health as a 60-pixel gauge scaled by maxHealth.
     */
    public void paintHud(Graphics graphics) {
        graphics.setColor(15658493);
        graphics.drawLine(73, 10, 78, 19);
        graphics.drawLine(73, 19, 78, 10);
        graphics.setColor(16777215);
        graphics.drawString(GameCanvas.DIGITS[lives], 80, 4, 20);
        graphics.drawImage(this.playerIcon, 10, 10, 20);
        this.drawGauge(graphics, 29, 23, 60, 3, 579352, -1, GameCanvas.entities[0].health, GameCanvas.entities[0].maxHealth);
    }

    /**
     * Draws a small bar 91 pixels above y: a 4-pixel black frame, a full-width track and a fill of
     * value * (width - 2) / max, so 50 of 100 health in a 20-wide bar fills 9 pixels.
     */
    public void drawBar(Graphics graphics, int x, int y, int width, int value, int max) {
        graphics.setColor(0);
        graphics.fillRect(x, y - 91, width, 4);
        graphics.setColor(16252928);
        graphics.fillRect(x + 1, y - 90, width - 2, 2);
        graphics.setColor(16249600);
        graphics.fillRect(x + 1, y - 90, value * (width - 2) / max, 2);
    }

    /**
     * Fills value / max of width in fillColor with integer division; a bgColor of -1 or less skips
     * the background. For example 75 of 100 over 60 pixels fills 45.
     */
    public void drawGauge(Graphics graphics, int x, int y, int width, int height, int fillColor, int bgColor, int value, int max) {
        if (bgColor > -1) {
            graphics.setColor(bgColor);
            graphics.fillRect(x, y, width, height);
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, value * width / max, height);
    }

    public void drawTimer(Graphics graphics) {
        // Draws timeLeft as two digits, with a leading zero below 10; values outside 0 to 99 are
        // not drawn.
        if (timeLeft >= 0 && timeLeft <= 99) {
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append(GameCanvas.DIGITS[timeLeft / 10]).append(GameCanvas.DIGITS[timeLeft % 10]).toString(), 100, 19, 20);
        }
    }

    /**
     * Draws a 102-pixel framed bar with a 98-pixel inner fill scaled to the entity's health,
     * placed relative to baseX and baseY. For example 200 of 400 fills 49 pixels.
     */
    public void drawEntityHealth(Graphics graphics, int index, int offsetY, int baseX, int baseY) {
        graphics.setColor(15658493);
        graphics.fillRect(baseX + 29, baseY + 10 + offsetY, 102, 4);
        graphics.setColor(11906758);
        graphics.fillRect(baseX + 29, baseY + 14 + offsetY, 102, 4);
        graphics.setColor(1052688);
        graphics.fillRect(baseX + 31, baseY + 12 + offsetY, 98, 4);
        graphics.setColor(16187392);
        graphics.fillRect(baseX + 31, baseY + 12 + offsetY, GameCanvas.entities[index].health * 98 / GameCanvas.entities[index].maxHealth, 4);
    }

    /**
     * Shows the icon cell for the current level and the health of the enemy tracked in
     * bosses[0], if any.
     */
    public void drawBossHud(Graphics graphics, int x, int y) {
        if (bosses[0] != -1) {
            this.drawSheetFrame(graphics, x, y, 25, 25, GameCanvas.level, this.enemyIcon);
            this.drawEntityHealth(graphics, bosses[0], 0, x, y);
        }
    }

    /**
     * Draws a left-pointing arrow whose flat side is at leftX and a right-pointing one whose flat
     * side is at rightX, each 11 pixels tall, filled and then outlined.
     */
    public void drawArrowButtons(Graphics graphics, int leftX, int leftY, int rightX, int rightY) {
        graphics.setColor(16777215);
        graphics.drawLine(leftX - 1, leftY + 1, leftX - 1, leftY + 9);
        graphics.drawLine(leftX - 2, leftY + 2, leftX - 2, leftY + 8);
        graphics.drawLine(leftX - 3, leftY + 3, leftX - 3, leftY + 7);
        graphics.drawLine(leftX - 4, leftY + 4, leftX - 4, leftY + 6);
        graphics.setColor(4210752);
        graphics.drawLine(leftX, leftY, leftX, leftY + 10);
        graphics.drawLine(leftX, leftY, leftX - 5, leftY + 5);
        graphics.drawLine(leftX, leftY + 10, leftX - 5, leftY + 5);
        graphics.setColor(16777215);
        graphics.drawLine(rightX + 1, rightY + 1, rightX + 1, rightY + 9);
        graphics.drawLine(rightX + 2, rightY + 2, rightX + 2, rightY + 8);
        graphics.drawLine(rightX + 3, rightY + 3, rightX + 3, rightY + 7);
        graphics.drawLine(rightX + 4, rightY + 4, rightX + 4, rightY + 6);
        graphics.setColor(4210752);
        graphics.drawLine(rightX, rightY, rightX, rightY + 10);
        graphics.drawLine(rightX, rightY, rightX + 5, rightY + 5);
        graphics.drawLine(rightX, rightY + 10, rightX + 5, rightY + 5);
    }

    /**
     * Covers a 20-pixel band at the top and at the bottom of the screen in black.
     */
    public void drawLetterbox(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 20);
        graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
    }

    /**
     * Scrolls the backdrop left 3 pixels per call and draws it twice side by side; once the first
     * copy is entirely off the left edge, it jumps right by one image width, so the pair keeps
     * covering the view.
     */
    public void scrollBackdrop(Graphics graphics) {
        if (bgScrollX + backdrop.getWidth() < 0) {
            bgScrollX += backdrop.getWidth();
        } else {
            bgScrollX -= 3;
        }
        graphics.drawImage(this.backdrop, bgScrollX, 20, 20);
        graphics.drawImage(this.backdrop, bgScrollX + backdrop.getWidth(), 20, 20);
    }

    /**
     * Draws the screen for gameState; the cases mirror those of updateGame, and state 0 draws
     * nothing.
     */
    public void paint(Graphics graphics) {
        switch (gameState) {
            case 3: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.drawString("加载中...", 38, 80, 20);
                graphics.setColor(0);
                graphics.drawRect(38, 100, 100, 12);
                // loadProgress 0 to 50 becomes a 0 to 100 pixel fill inside the 100-pixel frame.
                graphics.fillRect(38, 100, 2 * loadProgress, 12);
                break;
            }
            case 4: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.backdrop, screenWidth - this.backdrop.getWidth() >> 1, screenHeight - this.backdrop.getHeight() >> 1, 20);
                break;
            }
            case 5: {
                String text = "按任意键进入";
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.splash, screenWidth - this.splash.getWidth() >> 1, 0, 20);
                // Leaves the prompt out while stateTimer is 0 to 5, so it blinks.
                if (stateTimer <= 5) break;
                GameCanvas.drawOutlinedText(graphics, text, 16777215, 22776, (screenWidth >> 1) - 50, screenHeight - 30, 20, GameCanvas.MENU_FONT);
                break;
            }
            case 6: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(14227994);
                graphics.drawImage(this.splash, screenWidth - this.splash.getWidth() >> 1, 0, 20);
                // The arrows sit 2 pixels further in when stateTimer % 3 is 0, which is at 0 and 3
                // in its 0 to 3 cycle, so they pulse.
                if (stateTimer % 3 == 0) {
                    this.drawArrowButtons(graphics, 52, 180, 117, 180);
                } else {
                    this.drawArrowButtons(graphics, 50, 180, 119, 180);
                }
                GameCanvas.drawOutlinedText(graphics, GameCanvas.MENU_ITEMS[menuIndex], 16777215, 22776, (screenWidth >> 1) - 20, screenHeight - 30, 20, GameCanvas.MENU_FONT);
                break;
            }
            case 8: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
                graphics.setColor(16777215);
                graphics.setFont(GameCanvas.MENU_FONT);
                // The return value decides the footer: the back label on the last page, otherwise
                // a cursor drawn only when stateTimer is 0, one tick in six.
                moreText = this.drawPagedText(graphics, textBoxRect, GameCanvas.ABOUT_TEXT, GameCanvas.MENU_FONT, menuIndex);
                if (!moreText) {
                    graphics.drawString("返回", 5, screenHeight - 25, 20);
                    break;
                }
                if (stateTimer != 0) break;
                this.drawCursor(graphics, 115, 190);
                break;
            }
            case 9: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
                graphics.setColor(16777215);
                graphics.setFont(GameCanvas.MENU_FONT);
                moreText = this.drawPagedText(graphics, textBoxRect, GameCanvas.HELP_TEXT, GameCanvas.MENU_FONT, menuIndex);
                if (!moreText) {
                    graphics.drawString("返回", 5, screenHeight - 25, 20);
                    break;
                }
                if (stateTimer != 0) break;
                this.drawCursor(graphics, 115, 190);
                break;
            }
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int titleColor = 22776;
                // Layer order differs by level: level 0 adds the parallax layers behind the
                // scenery, and level 2 draws the ground before the scenery so the scenery covers
                // it.
                if (GameCanvas.level == 0) {
                    this.drawParallax(graphics);
                    this.drawScenery(graphics);
                    this.drawGround(graphics);
                } else if (GameCanvas.level == 1) {
                    this.drawScenery(graphics);
                    this.drawGround(graphics);
                } else if (GameCanvas.level == 2) {
                    this.drawGround(graphics);
                    this.drawScenery(graphics);
                }
                this.drawEntities(graphics);
                this.paintHud(graphics);
                this.drawTimer(graphics);
                this.drawBossHud(graphics, 15, 180);
                if (GameCanvas.level == 1) {
                    titleColor = 65280;
                } else if (GameCanvas.level == 2) {
                    titleColor = 16711680;
                }
                // The level name shows while the countdown from loadLevel is still above 0.
                if (stateTimer <= 0) break;
                GameCanvas.drawOutlinedText(graphics, GameCanvas.LEVEL_NAMES[GameCanvas.level], 16777215, titleColor, 70, 100, 20, GameCanvas.TITLE_FONT);
                break;
            }
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                GameCanvas.drawOutlinedText(graphics, new StringBuffer().append("第 ").append(GameCanvas.level + 1).append(" 关").toString(), 16777215, 22776, 62, 20, 20, GameCanvas.TITLE_FONT);
                // introFrame, set in updateGame state 2, selects one of actor images 0 to 14.
                graphics.drawImage(this.actorImages[introFrame], 55, 50, 20);
                break;
            }
            case 10: {
                // The pause screen redraws the frozen world without parallax or HUD, then covers
                // 34-pixel bands at the top and bottom for the menu.
                this.drawGround(graphics);
                this.drawScenery(graphics);
                this.drawEntities(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 34);
                graphics.setColor(0);
                graphics.fillRect(0, 170, 176, 34);
                graphics.setColor(16777215);
                int textOffset = 30;
                if (menuIndex == 1) {
                    textOffset = 40;
                }
                this.drawArrowButtons(graphics, 30, 185, 141, 185);
                GameCanvas.drawOutlinedText(graphics, GameCanvas.PAUSE_ITEMS[menuIndex], 16777215, 22776, (screenWidth >> 1) - textOffset, screenHeight - 25, 20, GameCanvas.MENU_FONT);
                break;
            }
            case 11: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.actorImages[18], 50, 60, 20);
                graphics.setColor(16777215);
                GameCanvas.drawOutlinedText(graphics, "游戏失败", 16777215, 22776, 55, 20, 20, GameCanvas.TITLE_FONT);
                break;
            }
            case 12: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.actorImages[0], 50, 60, 20);
                GameCanvas.drawOutlinedText(graphics, "游戏胜利", 16777215, 22776, 55, 20, 20, GameCanvas.TITLE_FONT);
                break;
            }
        }
    }

    /**
     * At stop, menuIndex jumps to wrap; otherwise it steps by one. menuPrev(0, 3) goes 2, 1, 0, 3,
     * and menuNext(3, 0) goes 2, 3, 0.
     */
    public void menuPrev(int stop, int wrap) {
        menuIndex = menuIndex != stop ? menuIndex - 1 : wrap;
    }

    public void menuNext(int stop, int wrap) {
        menuIndex = menuIndex != stop ? menuIndex + 1 : wrap;
    }

    /**
     * Draws a 7-pixel downward-pointing triangle, four rows tall, with its top-left corner at x,
     * y.
     */
    public void drawCursor(Graphics graphics, int x, int y) {
        graphics.setColor(22776);
        graphics.drawLine(x, y, x + 6, y);
        graphics.drawLine(x + 1, y + 1, x + 5, y + 1);
        graphics.drawLine(x + 2, y + 2, x + 4, y + 2);
        graphics.drawLine(x + 3, y + 3, x + 3, y + 3);
    }

    /**
     * Draws each scenery tile at its world x minus cameraX, skipping tiles wholly left or right of
     * the view.
     */
    public void drawScenery(Graphics graphics) {
        for (int i = 0; i < GameCanvas.SCENERY_IMAGES[GameCanvas.level].length; ++i) {
            if (!this.isVisible(GameCanvas.SCENERY_X[GameCanvas.level][i] - cameraX, 0, this.tileImages[GameCanvas.SCENERY_IMAGES[GameCanvas.level][i]]
                    .getWidth(), this.tileImages[GameCanvas.SCENERY_IMAGES[GameCanvas.level][i]].getHeight())) {
                continue;
            }
            graphics.drawImage(this.tileImages[GameCanvas.SCENERY_IMAGES[GameCanvas.level][i]], GameCanvas.SCENERY_X[GameCanvas.level][i] - cameraX, GameCanvas.SCENERY_Y[GameCanvas.level][i], 20);
        }
    }

    /**
     * Tiles the ground image for this level, index level + 12, along the bottom edge, shifted by
     * cameraX modulo its width. count + 1 tiles are drawn so partial tiles at both ends are
     * covered: with a 60-pixel tile, 176 / 60 + 1 = 3, so four tiles span 240 pixels, at least 181
     * of them on screen after a shift of up to 59.
     */
    public void drawGround(Graphics graphics) {
        int offset = cameraX % this.tileImages[GameCanvas.level + 12].getWidth();
        int count = GameCanvas.screenWidth / this.tileImages[GameCanvas.level + 12].getWidth() + 1;
        for (int i = 0; i <= count; ++i) {
            graphics.drawImage(this.tileImages[GameCanvas.level + 12], i * this.tileImages[GameCanvas.level + 12].getWidth() - offset, GameCanvas.screenHeight - this.tileImages[GameCanvas.level + 12].getHeight(), 20);
        }
    }

    /**
     * Places one random speck in each 10 by 10 cell, chosen anew every frame.
     */
    public void drawStaticNoise(Graphics graphics) {
        for (int py = 0; py < GameCanvas.screenHeight; py += 10) {
            for (int px = 0; px < GameCanvas.screenWidth; px += 10) {
                this.drawNoisePixel(graphics, px + (random.nextInt() >>> 1) % 10, py + (random.nextInt() >>> 1) % 10);
            }
        }
    }

    /**
     * kind 0 (one in five) draws a 2 by 2 square, kind 1 a small plus, and kinds 2 to 4 a single
     * pixel.
     */
    public void drawNoisePixel(Graphics graphics, int px, int py) {
        int kind = (random.nextInt() >>> 1) % 5;
        if (kind == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(px, py, 2, 2);
        } else if (kind == 1) {
            graphics.setColor(16777215);
            graphics.drawLine(px, py, px, py + 2);
            graphics.drawLine(px - 1, py + 1, px + 1, py + 1);
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(px, py, 1, 1);
        }
    }

    /**
     * Places one fog blob of 6 to 10 layers at a random point in each 35 by 35 cell, chosen anew
     * every frame.
     */
    public void drawFogLayer(Graphics graphics) {
        for (int py = 0; py < GameCanvas.screenHeight; py += 35) {
            for (int px = 0; px < GameCanvas.screenWidth; px += 35) {
                int size = 6 + (random.nextInt() >>> 1) % 5;
                this.drawFogBlob(graphics, px + (random.nextInt() >>> 1) % 35, py + (random.nextInt() >>> 1) % 35, size);
            }
        }
    }

    /**
     * Each layer is a 2-pixel vertical stroke one pixel further left and two lower than the last,
     * its grey rising by 20 per layer, so 10 layers run from 40 to 220.
     */
    public void drawFogBlob(Graphics graphics, int cx, int cy, int layers) {
        for (int layer = 0; layer < layers; ++layer) {
            graphics.setColor(40 + layer * 20, 40 + layer * 20, 40 + layer * 20);
            graphics.drawLine(cx - layer, cy + (layer << 1), cx - layer, cy + (layer << 1) + 1);
        }
    }

    /**
     * Two background layers scroll slower than the camera: tile 0 at one sixth of cameraX and tile
     * 1 at half, each repeated across the screen the same way drawGround does.
     */
    public void drawParallax(Graphics graphics) {
        int offset0 = cameraX / 6 % this.tileImages[0].getWidth();
        int count0 = GameCanvas.screenWidth / this.tileImages[0].getWidth() + 1;
        for (int i = 0; i <= count0; ++i) {
            graphics.drawImage(this.tileImages[0], i * this.tileImages[0].getWidth() - offset0, -14, 20);
        }
        int offset1 = (cameraX >> 1) % this.tileImages[1].getWidth();
        int count1 = GameCanvas.screenWidth / this.tileImages[1].getWidth() + 1;
        for (int j = 0; j <= count1; ++j) {
            graphics.drawImage(this.tileImages[1], j * this.tileImages[1].getWidth() - offset1, 98, 20);
        }
    }

    public int toScreenX(int worldX) {
        return worldX - cameraX;
    }

    /**
     * Draws the part of image that starts at offsetX, offsetY into a width by height window at x,
     * y by clipping to the window and shifting the image, then restores a full-screen clip.
     */
    public void drawClipped(Graphics graphics, int x, int y, int offsetX, int offsetY, int width, int height, Image image) {
        if (!this.isVisible(x, y, width, height)) {
            return;
        }
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - offsetX, y - offsetY, 20);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Mirrors width columns one pixel at a time: for column i the clip is at x + width - 1 - i and
     * the image is shifted so source column offsetX + i lands there. For example with width 3 and
     * offsetX 0, source columns 0, 1 and 2 land at x + 2, x + 1 and x.
     */
    public void drawMirroredImage(Graphics graphics, int x, int y, int offsetX, int offsetY, int width, int height, Image image) {
        if (!this.isVisible(x, y, width, height)) {
            return;
        }
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
        for (int i = 0; i < width; ++i) {
            graphics.setClip(x + width - i - 1, y, 1, height);
            graphics.drawImage(image, x - offsetX + width - i * 2 - 1, y, 20);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Picks cell frame from a sheet laid out left to right, then top to bottom: the column is
     * frame % cols and the row frame / cols, where cols is the image width / cellW. For example a
     * 64-wide sheet of 32-wide cells has 2 columns, so frame 3 is column 1, row 1.
     */
    public void drawSheetFrame(Graphics graphics, int x, int y, int cellW, int cellH, int frame, Image image) {
        if (!this.isVisible(x, y, cellW, cellH)) {
            return;
        }
        int cols = image.getWidth() / cellW;
        graphics.setClip(x, y, cellW, cellH);
        graphics.clipRect(x, y, cellW, cellH);
        graphics.drawImage(image, x - frame % cols * cellW, y - frame / cols * cellH, 20);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * 绘制朝右（direction 为 1）的角色，直接绘制原图
     *
     * @param graphics 绘图上下文
     * @param index    实体序号
     * @param offsetY  通用Y轴偏移值
     * @param sizes    不同类型敌人的宽度和高度数组
     * @param kind     敌人类型
     */
    public void drawActorFacingRight(Graphics graphics, int index, int offsetY, byte[] sizes, int kind) {
        // Kinds 0 to 4 draw actorImages[getFrame() + base], with base 0, 19, 27, 38 or 46, and the
        // matching OFFSET_X entry, placing the image's bottom at z + y + offsetY. Any exception,
        // such as drawing a frame image not loaded for this level, is swallowed and that actor is
        // not drawn this frame.
        try {
            switch (kind) {
                case 0: {
                    graphics.drawImage(this.actorImages[GameCanvas.entities[index].getFrame()],
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway + GameCanvas.OFFSET_X[GameCanvas.entities[index].getFrame()],
                            GameCanvas.entities[index].z
                                    - this.actorImages[GameCanvas.entities[index].getFrame()].getHeight()
                                    + GameCanvas.entities[index].y
                                    + offsetY,
                            20);
                    break;
                }
                case 1: {
                    graphics.drawImage(this.actorImages[GameCanvas.entities[index].getFrame() + 19],
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway
                                    + GameCanvas.OFFSET_X[GameCanvas.entities[index].getFrame() + 19],
                            GameCanvas.entities[index].z
                                    - this.actorImages[GameCanvas.entities[index].getFrame() + 19].getHeight()
                                    + GameCanvas.entities[index].y
                                    + offsetY,
                            20);
                    break;
                }
                case 2: {
                    graphics.drawImage(this.actorImages[GameCanvas.entities[index].getFrame() + 27],
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway
                                    + GameCanvas.OFFSET_X[GameCanvas.entities[index].getFrame() + 27],
                            GameCanvas.entities[index].z
                                    - this.actorImages[GameCanvas.entities[index].getFrame() + 27].getHeight()
                                    + GameCanvas.entities[index].y
                                    + offsetY,
                            20);
                    break;
                }
                case 3: {
                    graphics.drawImage(this.actorImages[GameCanvas.entities[index].getFrame() + 38],
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway
                                    + GameCanvas.OFFSET_X[GameCanvas.entities[index].getFrame() + 38],
                            GameCanvas.entities[index].z
                                    - this.actorImages[GameCanvas.entities[index].getFrame() + 38].getHeight()
                                    + GameCanvas.entities[index].y
                                    + offsetY,
                            20);
                    break;
                }
                case 4: {
                    graphics.drawImage(this.actorImages[GameCanvas.entities[index].getFrame() + 46],
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway
                                    + GameCanvas.OFFSET_X[GameCanvas.entities[index].getFrame() + 46],
                            GameCanvas.entities[index].z
                                    - this.actorImages[GameCanvas.entities[index].getFrame() + 46].getHeight()
                                    + GameCanvas.entities[index].y
                                    + offsetY,
                            20);
                    break;
                }
                // Sheet-based kinds use the cellSizeFor sizes and no OFFSET_X entry: kind 5 reads
                // 32 by 40 cells from image 54 and kind 6 reads 16 by 16 cells from image 55.
                case 5: {
                    this.drawSheetFrame(graphics,
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway,
                            GameCanvas.entities[index].z - sizes[1] + GameCanvas.entities[index].y + offsetY, sizes[0],
                            sizes[1], GameCanvas.entities[index].getFrame(), this.actorImages[54]);
                    break;
                }
                case 6: {
                    this.drawSheetFrame(graphics,
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway,
                            GameCanvas.entities[index].z - sizes[1] + GameCanvas.entities[index].y + offsetY, sizes[0],
                            sizes[1], GameCanvas.entities[index].getFrame(), this.actorImages[55]);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 绘制朝左的角色，通过精灵镜像绘制
     * @param graphics 绘图上下文
     * @param index    实体序号
     * @param offsetY  通用Y轴偏移值
     * @param sizes    不同类型敌人的宽度和高度数组
     * @param kind     敌人类型
     */
    public void drawActorFacingLeft(Graphics graphics, int index, int offsetY, byte[] sizes, int kind) {
        try {
            // Same positions as drawActorFacingRight, drawn mirrored by drawSpriteFrame. Only
            // kinds 0 to 4 have cases, so kinds 5 and 6 draw nothing while facing direction 0.
            switch (kind) {
                case 0: {
                    this.drawSpriteFrame(graphics,
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway + GameCanvas.OFFSET_X[GameCanvas.entities[index].getFrame()],
                            GameCanvas.entities[index].z
                                    - this.actorImages[GameCanvas.entities[index].getFrame()].getHeight()
                                    + GameCanvas.entities[index].y
                                    + offsetY,
                            this.actorImages[GameCanvas.entities[index].getFrame()].getWidth(),
                            this.actorImages[GameCanvas.entities[index].getFrame()].getHeight(), 0,
                            this.actorImages[GameCanvas.entities[index].getFrame()]);
                    break;
                }
                case 1: {
                    this.drawSpriteFrame(graphics,
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway
                                    + GameCanvas.OFFSET_X[GameCanvas.entities[index].getFrame() + 19],
                            GameCanvas.entities[index].z
                                    - this.actorImages[GameCanvas.entities[index].getFrame() + 19].getHeight()
                                    + GameCanvas.entities[index].y
                                    + offsetY,
                            this.actorImages[GameCanvas.entities[index].getFrame() + 19].getWidth(),
                            this.actorImages[GameCanvas.entities[index].getFrame() + 19].getHeight(), 0,
                            this.actorImages[GameCanvas.entities[index].getFrame() + 19]);
                    break;
                }
                case 2: {
                    this.drawSpriteFrame(graphics,
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway
                                    + GameCanvas.OFFSET_X[GameCanvas.entities[index].getFrame() + 27],
                            GameCanvas.entities[index].z
                                    - this.actorImages[GameCanvas.entities[index].getFrame() + 27].getHeight()
                                    + GameCanvas.entities[index].y
                                    + offsetY,
                            this.actorImages[GameCanvas.entities[index].getFrame() + 27].getWidth(),
                            this.actorImages[GameCanvas.entities[index].getFrame() + 27].getHeight(), 0,
                            this.actorImages[GameCanvas.entities[index].getFrame() + 27]);
                    break;
                }
                case 3: {
                    this.drawSpriteFrame(graphics,
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway
                                    + GameCanvas.OFFSET_X[GameCanvas.entities[index].getFrame() + 38],
                            GameCanvas.entities[index].z
                                    - this.actorImages[GameCanvas.entities[index].getFrame() + 38].getHeight()
                                    + GameCanvas.entities[index].y
                                    + offsetY,
                            this.actorImages[GameCanvas.entities[index].getFrame() + 38].getWidth(),
                            this.actorImages[GameCanvas.entities[index].getFrame() + 38].getHeight(), 0,
                            this.actorImages[GameCanvas.entities[index].getFrame() + 38]);
                    break;
                }
                case 4: {
                    this.drawSpriteFrame(graphics,
                            this.toScreenX(GameCanvas.entities[index].x) + GameCanvas.entities[index].sway
                                    + GameCanvas.OFFSET_X[GameCanvas.entities[index].getFrame() + 46],
                            GameCanvas.entities[index].z
                                    - this.actorImages[GameCanvas.entities[index].getFrame() + 46].getHeight()
                                    + GameCanvas.entities[index].y
                                    + offsetY,
                            this.actorImages[GameCanvas.entities[index].getFrame() + 46].getWidth(),
                            this.actorImages[GameCanvas.entities[index].getFrame() + 46].getHeight(), 0,
                            this.actorImages[GameCanvas.entities[index].getFrame() + 46]);
                }
            }
        } catch (Exception ex) {
        }
    }

    public void drawSpriteFrame(Graphics graphics, int posX, int posY, int width, int height, int frame,
        Image image) {
        try {
            // Image, transform, frame and position are all set on every call, so nothing from the
            // previous actor carries over.
            this.drawSprite.setImage(image, width, height);
            // The frame size is set to the whole image, so frame 0 is the full picture.
            this.drawSprite.setTransform(Sprite.TRANS_MIRROR);
            this.drawSprite.setFrame(frame);
            this.drawSprite.setPosition(posX, posY);
            this.drawSprite.paint(graphics);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error_SpriteR").append(ex).toString());
        }
    }

    /**
     * Tests only the horizontal range against the screen; y and height do not affect the result,
     * and touching an edge counts as visible.
     */
    public boolean isVisible(int x, int y, int width, int height) {
        if (x + width >= 0 && x <= GameCanvas.screenWidth) {
            return true;
        }
        return false;
    }

    public void drawEntities(Graphics graphics) {
        // baseY shifts every actor down by a per-level amount, and rows is the number of depth
        // values scanned, so an actor whose z is negative or at least rows is never drawn. Each
        // frame costs rows times 30 slot checks, 2700 on level 1.
        int baseY = 165;
        int rows = 50;
        if (GameCanvas.level == 1) {
            baseY = 115;
            rows = 90;
        } else if (GameCanvas.level == 2) {
            baseY = 105;
            rows = 80;
        }
        // 按纵深逐行绘制，保证前后遮挡正确
        for (int row = 0; row < rows; ++row) {
            for (int idx = 0; idx < GameCanvas.entities.length; ++idx) {
                if (GameCanvas.entities[idx].state == -1 || GameCanvas.entities[idx].z != row
                        || !GameCanvas.entities[idx].shown) {
                    continue;
                }
                int kind = Math.abs(GameCanvas.entities[idx].pattern);
                byte[] sizes = cellSizeFor(kind);
                if (GameCanvas.entities[idx].direction == 1) {
                    this.drawActorFacingRight(graphics, idx, baseY, sizes, kind);
                } else {
                    this.drawActorFacingLeft(graphics, idx, baseY, sizes, kind);
                }
                // Enemies being hit or dying get a bar above them, except bosses, whose
                // health the HUD shows instead.
                if (GameCanvas.entities[idx].pattern > 0 && (GameCanvas.entities[idx].state == 2
                        || GameCanvas.entities[idx].state == 3) && !GameCanvas.entities[idx].boss) {
                    this.drawBar(graphics, this.toScreenX(GameCanvas.entities[idx].x),
                            GameCanvas.entities[idx].z - GameCanvas.entities[idx].y + baseY, 20,
                            GameCanvas.entities[idx].health, GameCanvas.entities[idx].maxHealth);
                }
            }
        }
    }

    /**
     * Wraps text into lines at each '&' and wherever a line reaches the box width, skips the first
     * page lines, and draws the rest until the box is full. Returns true when a line is left over
     * because the box is full, false when the text runs out first.
     */
    public boolean drawPagedText(Graphics graphics, int[] box, String text, Font font, int page) {
        int lineStart = 0;
        int pos = 0;
        int lineNo = 0;
        int lineHeight = font.getHeight() + 5;
        do {
            if (pos == text.length() || text.charAt(pos) == '&' || font
                    .stringWidth(text.substring(lineStart, pos)) >= box[2] - box[0]) {
                if (lineHeight * (lineNo - page) >= box[3] - box[1]) {
                    return true;
                }
                if (lineNo - page >= 0) {
                    graphics.setColor(16777215);
                    graphics.drawString(text.substring(lineStart, pos), box[0],
                            box[1] + lineHeight * (lineNo - page), 20);
                }
                ++lineNo;
                // A '&' is consumed so it never appears on screen; a width break keeps the current
                // character for the next line.
                if (pos != text.length() && text.charAt(pos) == '&') {
                    lineStart = ++pos;
                } else {
                    lineStart = pos;
                }
            }
            ++pos;
        } while (pos <= text.length());
        return false;
    }

    /**
     * Hiding the canvas during play drops the game into pause; on other screens it only records
     * that the canvas is hidden. All key bits are cleared so no key stays held when the canvas
     * comes back.
     */
    public void hideNotify() {
        if (gameState == 1) {
            gameState = 10;
        } else {
            visible = false;
        }
        pressedKeys = 0;
        heldKeys = 0;
        keyMask = 0;
    }

    public void showNotify() {
        if (!visible) {
            visible = true;
        }
    }

    public void noOp() {
    }

    /**
     * Cell size {width, height} for drawing: 70 by 70 for kinds 0 to 4, 32 by 40 for kind 5, 16 by
     * 16 for kind 6, and {0, 0} for any other kind.
     */
    public static byte[] cellSizeFor(int kind) {
        byte[] sizes = new byte[] {0, 0};
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                sizes[0] = 70;
                sizes[1] = 70;
                break;
            }
            case 5: {
                sizes[0] = 32;
                sizes[1] = 40;
                break;
            }
            case 6: {
                sizes[0] = 16;
                sizes[1] = 16;
            }
        }
        return sizes;
    }

    /**
     * Draws the text four times in shadowColor, offset one pixel left, right, up and down, then
     * once in color on top, giving a one-pixel outline. The font stays set on graphics afterwards.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int color, int shadowColor, int x, int y,
        int anchor, Font font) {
        graphics.setFont(font);
        graphics.setColor(shadowColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Reads a length-prefixed block from /res/name: skips skip bytes, reads a 4-byte big-endian
     * length, then exactly that many bytes. For example length bytes 0, 0, 1, 0 give a 256-byte
     * array. Any failure, including a missing resource, prints the trace and returns null.
     */
    public byte[] readResourceBytes(String name, int skip) {
        try {
            InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(name).toString());
            stream.skip(skip);
            byte[] data = new byte[(stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255];
            new DataInputStream(stream).readFully(data);
            stream.close();
            System.gc();
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.gc();
            return null;
        }
    }

    /**
     * Reads a block the same way as readResourceBytes and decodes it as an image. Only the reading
     * is inside the try, so a failed read returns null while data that cannot be decoded throws
     * from createImage to the caller.
     */
    public Image readResourceImage(String name, int skip) {
        byte[] data;
        try {
            InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(name).toString());
            stream.skip(skip);
            data = new byte[(stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255];
            new DataInputStream(stream).readFully(data);
            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.gc();
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Each pass reads input, updates, then repaints and blocks until the paint is done, so each
     * update is drawn before the next begins. The loop exits when gameState becomes 0 and then
     * asks Main.instance to destroy the app.
     */
    public void run() {
        while (gameState != 0) {
            long currentTimeMillis = System.currentTimeMillis();
            this.readInput();
            this.updateGame();
            this.repaint();
            this.serviceRepaints();
            // A pass that took under 70 ms then waits 50 ms, so a 20 ms pass gives a 70 ms tick; a
            // pass of 70 ms or more starts the next one at once.
            if (System.currentTimeMillis() - currentTimeMillis >= 70L) continue;
            try {
                synchronized (this) {
                    this.wait(50L);
                }
            } catch (Exception ex) {
                System.err.println(ex);
            }
        }
        Main.instance.destroyApp(true);
    }
}
