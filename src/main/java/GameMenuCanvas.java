/*
 * Runs a single background thread that drives a numbered screen-state machine: boot logos, a
 * stepwise resource loader, the title menu, scrolling text pages, settings, the pause and
 * game-over menus, and a stepwise level loader that leads into play. paint dispatches on
 * screenState, setState does each state's setup and resets frameCounter, and keyPressed moves the
 * shared selectedIndex and switches states. During play (state 5) the thread forwards the held key
 * to GameScreen and ticks it before each repaint. Settings, the save game and high scores persist
 * in record stores, and sound players are built from one packed resource.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMenuCanvas extends FullCanvas implements Runnable
{
  /**
   * Created by setState(2) when the loading screen starts, so it is null during the logo states;
   * paint states 5 and 17 and the level loader all dereference it.
   */
  private GameScreen gameData = null;
  protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int fontHeight = this.font.getHeight();
  /**
   * Counts paints since the last setState, which resets it to 0. Draw methods use it as a timer:
   * "== 1" starts a sound once, and thresholds such as 20, 25 and 40 end timed screens.
   */
  protected int frameCounter = 0;
  /**
   * Holds the current state number, matching the constants below and the literals used in paint,
   * setState and keyPressed.
   */
  public byte screenState = 0;
  public final byte stateBoot = 0;
  public final byte stateBootFade = 1;
  public final byte stateLoading = 2;
  public final byte stateTitle = 3;
  public final byte stateReading = 4;
  public final byte stateGame = 5;
  public final byte stateTextPage = 6;
  public final byte stateSplash = 7;
  public final byte stateSubMenu = 8;
  public final byte stateSettings = 9;
  public final byte stateCredits = 10;
  public final byte stateUnused11 = 11;
  public final byte stateText = 13;
  public final byte statePauseMenu = 16;
  public final byte stateGameOverMenu = 17;
  /**
   * Indexed by sound id 0..6 and rebuilt by loadSounds. It stays null until loading step 7.
   */
  private Player[] players;
  /**
   * Id of the sound last started through playSound, or -1 when none is tracked. stopSound only
   * touches players while this is not -1.
   */
  private int currentSound;
  /**
   * Set by loading step 9 and by saveGame. When false, the continue entry on the title menu is
   * skipped and greyed, and load entries in the menus do nothing.
   */
  private boolean hasSave = false;
  protected int screenWidth;
  protected int screenHeight;
  private Thread thread = null;
  /**
   * Delay between frames of the run loop, in milliseconds.
   */
  private long sleepMillis;
  /**
   * While false, the run loop neither ticks nor repaints. It is cleared by hideNotify and by the
   * thanks screen before the app is destroyed.
   */
  private boolean running = false;
  /**
   * True while the pause (16) or game-over (17) menu is over a level; false during play.
   */
  protected boolean gameActive = false;
  /**
   * Step counter for both loaders, advanced once per paint. Reaching 10 ends loading: drawLoading
   * goes to the title, and updateLoading starts play.
   */
  private int loadStep;
  /**
   * One selection index shared by every menu. setState resets it for states 3, 6, 9, 16 and 17,
   * and the handlers reset it before entering the help list.
   */
  protected int selectedIndex = 0;
  private int menuItemCount = 0;
  /**
   * Wrapped lines of the text page being shown. The back key clears it.
   */
  protected String[] textLines = null;
  /**
   * Set by chooseHelp during level loading. -1 means the level has no help pages.
   */
  protected int helpIndex;
  /**
   * Raw help pages for the current level. wrappedHelpLines below holds the wrapped form of the
   * page numbered currentHelpPage.
   */
  protected String[] helpPages = null;
  protected String[] wrappedHelpLines = null;
  /**
   * Y of the first text line. It drops 1 pixel per frame until it passes -textScrollLimit.
   */
  private int textScrollY = 0;
  private int textScrollLimit = 0;
  private Image backgroundImage;
  private Image menuImage;
  private Image coverImage;
  // opening animation step of the title menu scroll (0 closed, 11 fully open)
  private int menuOpenStep;
  /**
   * True makes drawTitle open the scroll one step per frame; false closes it. When it has closed
   * back to 0, the selected entry is run.
   */
  private boolean menuOpening = false;
  /**
   * While true, keyPressed does not store pressedKey, so the player is not moved, and FIRE pages
   * through the help text.
   */
  boolean hudVisible = false;
  protected int currentHelpPage = 0;
  /**
   * The order matters: drawTitle runs index 0 as a new game (state 13), 1 as continue, 2 as
   * settings (9), 3 as the help list (8), 4 as the about page (6) and 5 as the exit screen (10).
   */
  private static final String[] mainMenuItems = { "新游戏", "继续游戏", "游戏设置", "游戏帮助", "关于", "退出" };
  /**
   * Column 0 is the label. The shown value is column optionValues[j] + 1, so value 0 shows column
   * 1.
   */
  private static final String[][] optionLabels = { { "音效:  ", "开启", "关闭" } };
  /**
   * Value 0 means sound on, because playSound only plays while optionValues[0] is 0. Toggled in
   * state 9 and persisted by saveSetting.
   */
  private int[] optionValues = new int[] { 0 };
  private static RecordStore recordStore = null;
  /**
   * Record-store names indexed by option index. saveSetting and loadSetting pick the store with
   * the same byte index they use for optionValues.
   */
  private static String[] soundStoreNames = { "HipHop_Sound" };
  private static byte[] recordBytes;
  protected String[] helpTexts = { "",
      "\u6210\u529f\u9a71\u9664\u4e09\u5757\u7530\u5730\u4e2d\u7684\u8757\u866b\uff0c\u5e76\u4e3a\u6bcf\u5757\u7530\u5730\u964d\u96e8\uff0c\u5c31\u7b97\u6210\u529f\u3002\u6709\u4e00\u5757\u7530\u5730\u88ab\u8757\u866b\u5403\u5149\u5c31\u7b97\u5931\u8d25\u3002\n\u5f53\u8fdb\u5ea6\u69fd\u589e\u957f\u523090%\u5904\uff0c\u73a9\u5bb6\u6309\u8c03\u67e5\u952e\u53ef\u4e3a\u6b64\u7530\u5730\u964d\u96e8\u3002",
      "", "",
      "60\u79d2\u5185\uff0c\u73a9\u5bb6\u6293\u4f4f\u6240\u6709\u8001\u9f20\u5373\u544a\u80dc\u5229\u300260\u79d2\u5185\u6ca1\u6709\u6293\u4f4f\u6240\u6709\u8001\u9f20\u5373\u5931\u8d25\u3002",
      "60\u79d2\u5185\uff0c\u73a9\u5bb6\u5c06\u7bb1\u5b50\u538b\u4f4f\u6240\u6709\u5730\u9762\u4e0a\u7684\u6807\u8bc6\uff0c\u5c31\u7b97\u80dc\u5229\u300260\u79d2\u5185\u6ca1\u6709\u538b\u4f4f\u6240\u6709\u6807\u8bc6\u5c31\u7b97\u5931\u8d25\n",
      "90\u79d2\u5185\uff0c\u72d0\u72f8\u7cbe\u6ca1\u6709\u79bb\u5f00\u86cb\u751f\u89c6\u7ebf\uff0c\u5e76\u4e14\u6ca1\u88ab\u81ed\u6c14\u55b7\u5230\uff0c\u6216\u8005\u78b0\u5230\u72d0\u72f8\u7cbe\u5c31\u7b97\u80dc\u5229\u3002\u72d0\u72f8\u7cbe\u79bb\u5f00\u89c6\u7ebf\u6216\u88ab\u81ed\u6c14\u4e24\u6b21\u55b7\u5230\u5373\u544a\u5931\u8d25\u3002",
      "\u73a9\u5bb6\u9700\u8981\u6309\u952e\u6765\u4fdd\u6301\u81ea\u5df1\u7684\u4e2d\u5fc3\u4f4d\u7f6e\uff0c\u907f\u514d\u6389\u4e0b\u7ef3\u7d22\u6865\u3002\u73a9\u5bb6\u9700\u8981\u6309\u952e\u6765\u8eb2\u907f\u95ea\u7535\u3001\u98de\u9e1f\u3002",
      "60\u79d2\u5185\u73a9\u5bb6\u5bf9\u6240\u6709\u7684\u201c\u77f3\u7891\u201d\u8c03\u67e5\u4e24\u6b21\uff08\u653e\u4e0a\u7eb8\u3001\u62ff\u4e0b\u7eb8\uff09\uff0c\u5c31\u7b97\u80dc\u5229\u3002\u53cd\u4e4b\uff0c\u5219\u7b97\u5931\u8d25\u3002",
      "\u6309\u7167\u5c4f\u5e55\u63d0\u793a\u7684\u6f02\u4e66\u65b9\u5411\uff0c\u6f0220\u6b21\u5c31\u7b97\u80dc\u5229\uff01\u6ce8\u610f\u5982\u679c\u5931\u8bef\u592a\u591a\u7eb8\u5f20\u5c31\u4f1a\u88ab\u6c34\u6d41\u51b2\u8d70\uff01",
      "\u6210\u529f\u6309\u7167\u63d0\u793a\u6309\u952e\uff0c\u5931\u8bef\u5c0f\u4e8e4\u6b21\u5c31\u7b97\u6210\u529f\u3002\u5931\u8bef\u56db\u6b21\u5c31\u7b97\u5931\u8d25\u3002",
      "90\u79d2\u5185\uff0c\u4e24\u53ea\u72d0\u72f8\u7cbe\u6ca1\u6709\u79bb\u5f00\u86cb\u751f\u89c6\u7ebf\uff0c\u5e76\u4e14\u6ca1\u88ab\u81ed\u6c14\u55b7\u5230\uff0c\u6216\u8005\u78b0\u5230\u5176\u4e2d\u4e00\u53ea\u72d0\u72f8\u7cbe\u5c31\u7b97\u80dc\u5229\u3002  \u72d0\u72f8\u7cbe\u79bb\u5f00\u89c6\u7ebf\u6216\u88ab\u81ed\u6c14\u55b7\u5230\u4e09\u6b21\u5373\u544a\u5931\u8d25\u3002",
      "\u5230\u8fbe\u9ad8\u5854\u524d\u7684\u4f4d\u7f6e\uff0c\u5c31\u7b97\u80dc\u5229\u3002\u88ab\u8349\u4eba\u78b0\u5230\uff0c\u6216\u88ab\u95ea\u7535\u51fb\u4e2d\u5c31\u7b97\u5931\u8d25\u3002" };
  /**
   * The order matches the confirm handler for state 16: 0 resumes, 1 loads the save, 2 opens the
   * help list, 3 opens settings and 4 returns to the title.
   */
  private static final String[] pauseMenuItems = { "返回游戏", "读取记录", "游戏帮助", "游戏设置", "返回菜单" };
  /**
   * Entry index i selects storyTexts[i] when the list is confirmed in help-list mode.
   */
  private static final String[] subMenuItems = { "游戏剧情", "操作说明" };
  private String[] menuItems;
  /**
   * saveHiscore stores up to the first five entries and stops at the first zero.
   */
  protected int[] hiscores;
  /**
   * Entry 0 is also the text scrolled before a new game in state 13. The indexes line up with
   * subMenuItems.
   */
  private String[] storyTexts = {
      "[\u6e38\u620f\u7b80\u4ecb]\n\u5929\u5bab\u300a\u79d8\u4e66\u9601\u300b\u6267\u4e8b\u8881\u516c\u4e3a\u4f7f\u5929\u4e66\u9020\u798f\u4e8e\u6c11\uff0c\u79c1\u81ea\u5c06\u5929\u4e66\u523b\u4e8e\u4e91\u68a6\u5c71\u7684\u77f3\u58c1\u4e0a\u3002\u7389\u5e1d\u5927\u6012\uff0c\u4fbf\u5c06\u5176\u9769\u804c\uff0c\u5e76\u547d\u4ed6\u7ec8\u8eab\u770b\u5b88\u5176\u6d1e\u3002 \n\u6709\u4e00\u5929\uff0c\u8881\u516c\u63a5\u5230\u4e00\u53ea\u4ed9\u9e64\u86cb\uff0c\u5c06\u5176\u653e\u5165\u70bc\u4e39\u7089\u4e2d\u4e00\u8d77\u4fee\u70bc\u3002\u800c\u4e91\u68a6\u5c71\u6709\u6709\u4e09\u53ea\u72d0\u72f8\uff0c\u77e5\u9053\u5929\u4e66\u8fd9\u4e00\u56de\u4e8b\uff0c\u4e00\u5fc3\u60f3\u8981\u5077\u53d6\u5929\u4e66\u3002\u4e8e\u662f\uff0c\u5b83\u4eec\u8d81\u8881\u516c\u4e0a\u5929\u8ff0\u804c\u4e4b\u673a\uff0c\u5077\u5403\u4ed9\u4e39\uff0c\u53d8\u6210\u4eba\u578b\u5e76\u5c06\u86cb\u4e00\u5e76\u5e26\u4e0b\u5c71\u4e0b\u4eba\u95f4\u3002\u86cb\u4e2d\u751f\u51fa\u4e00\u4e2a\u5b69\u5b50\uff0c\u540d\u4e3a\u201c\u86cb\u751f\u201d\u3002\u5728\u8881\u516c\u6307\u70b9\u4e4b\u4e0b\uff0c\u86cb\u751f\u6210\u529f\u5c06\u523b\u5728\u77f3\u58c1\u4e0a\u7684\u5929\u4e66\u62d3\u4e0b\u5e76\u88c5\u8ba2\u6210\u518c\uff0c\u5b66\u4e60\u5176\u4e2d\u7684108\u79cd\u6cd5\u672f\uff0c\u9020\u798f\u4eba\u6c11\u3002\u4f46\u662f\u4e09\u53ea\u72d0\u72f8\u7cbe\u5374\u6700\u7ec8\u53d1\u73b0\u5929\u4e66\u7684\u4e0b\u843d\uff0c\u8bbe\u8ba1\u5077\u53d6\u5929\u4e66\uff0c\u86cb\u751f\u4e3a\u5bfb\u627e\u548c\u593a\u56de\u5929\u4e66\uff0c\u4e0e\u72d0\u72f8\u7cbe\u5c55\u5f00\u6cd5\u672f\u5927\u6218\u3002\n",
      "[\u64cd\u4f5c\u65b9\u6cd5]\n\u53f3\u529f\u80fd\u952e\uff1a\n\u8fd4\u56de\n\u5de6\u529f\u80fd\u952e\uff1a\n\u786e\u8ba4\u952e\u6216\u6e38\u620f\u83dc\u5355\n\u65b9\u5411\u952e\u4e0a\u3001\u6570\u5b57\u952e2:\n\u89d2\u8272\u5411\u4e0a\u79fb\u52a8\n\u65b9\u5411\u952e\u4e0b\u3001\u6570\u5b57\u952e8:\n\u89d2\u8272\u5411\u4e0b\u79fb\u52a8\n\u65b9\u5411\u952e\u5de6\u3001\u6570\u5b57\u952e4:\n\u89d2\u8272\u5411\u5de6\u79fb\u52a8\n\u65b9\u5411\u952e\u53f3\u3001\u6570\u5b57\u952e6:\n\u89d2\u8272\u5411\u53f3\u79fb\u52a8\n\u6570\u5b57\u952e #\n\u8c03\u67e5\u952e\n" };
  /**
   * 0 means no help list, 1 shows the subMenuItems list and 2 shows the chosen entry's text page.
   * The back key steps from 2 to 1.
   */
  private int subMenuMode = 0;
  /**
   * Temporary image sheet held between loader steps. For example, the actor sheet loaded in level
   * step 1 is still needed in step 5. It is set to null after use to free memory.
   */
  protected Image[] loadedSprites;
  /**
   * One flag per ground tile id (1..38 stored at id-1), set in level step 5 and consumed in step
   * 7. coveringUsed below does the same for covering ids 1..104 in step 8.
   */
  byte[] groundUsed;
  byte[] coveringUsed;
  public static boolean musicEnabled = true;
  public static boolean sfxEnabled = true;
  public Random random;
  /**
   * -100 is the "no key held" value. run re-sends any other value to GameScreen on every tick.
   */
  int pressedKey = -100;
  /**
   * Set by a key press on the logo screens so drawLogo advances before its 25-frame wait ends.
   */
  private boolean skipLogo = false;
  public int unusedCounter2;
  public int unusedCounter;
  private byte[][] soundData;
  /**
   * Sound id and loop count of the last started sound, replayed by showNotify. setState clears the
   * id, so nothing is replayed after a state change.
   */
  private int[] lastSound = { -1, -1 };
  /**
   * Set when the canvas is hidden. run and showNotify use it to restart the loop.
   */
  private boolean resumePending = false;
  /**
   * Set when continuing from a save. It makes loadSaveData read the stored state and makes level
   * step 9 apply the saved player position.
   */
  private boolean restoreSave = false;
  /**
   * Set when leaving a level for the title, so setState(3) frees the GameScreen images first.
   */
  protected boolean needsClear = false;

  public GameMenuCanvas()
  {
    this.frameCounter = 0;
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();
    // This must be -1 before setState below runs. setState calls stopSound, which indexes players
    // only when currentSound is not -1, and players is still null at this point.
    this.currentSound = -1;
    this.sleepMillis = 10L;
    this.restoreSave = false;
    setState((byte)0);
    // The thread runs the frame loop in run for the life of the canvas. Both animation and ticking
    // depend on it.
    this.thread = new Thread(this);
    this.running = true;
    this.thread.start();
  }

  protected void paint(Graphics paramGraphics)
  {
    // The font is set on every paint because some draw methods switch the font on the shared
    // Graphics.
    paramGraphics.setFont(this.font);
    switch (this.screenState)
    {
    case 0:
    case 1:
      drawLogo(paramGraphics);
      break;
    case 2:
      drawLoading(paramGraphics);
      break;
    case 3:
      drawTitle(paramGraphics);
      break;
    case 4:
      drawReadingRecord(paramGraphics);
      break;
    case 5:
      // States 5 and 17 are drawn entirely by GameScreen. A game-over menu with a level behind it
      // is GameScreen's responsibility.
      this.gameData.paintScreen(paramGraphics);
      break;
    case 17:
      this.gameData.paintMenu(paramGraphics);
      break;
    case 7:
      drawSplash(paramGraphics);
      break;
    case 6:
      drawTextPage(paramGraphics);
      break;
    // In help-list mode 1 the list is shown. In mode 2 the chosen entry is drawn as a scrolling
    // page.
    case 8:
      if (this.subMenuMode == 1)
        drawSubMenu(paramGraphics);
      else
        drawTextPage(paramGraphics);
      break;
    case 16:
      drawPauseMenu(paramGraphics);
      break;
    case 9:
      drawSoundOption(paramGraphics);
      break;
    case 10:
      drawThanks(paramGraphics);
      break;
    case 13:
      drawTextPage(paramGraphics);
    case 11:
    case 12:
    case 14:
    case 15:
    }
    // The count goes up after drawing. The first paint after setState sees 0, so "frameCounter ==
    // 1" checks fire on the second paint.
    this.frameCounter += 1;
    if (this.frameCounter > Integer.MAX_VALUE)
      this.frameCounter = 0;
  }

  private void drawPauseMenu(Graphics paramGraphics)
  {
    // Loop count -1 makes the Player repeat indefinitely. The frame-1 check starts it once per
    // entry into the menu.
    if (this.frameCounter == 1)
      playSound(1, -1);
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    for (int i = 0; i < pauseMenuItems.length; i++)
      if (i == this.selectedIndex)
        drawOutlinedString(paramGraphics, pauseMenuItems[i], this.screenWidth / 2, 10 + i * (this.fontHeight + 10) + 40, 17, 16776960, 0);
      else {
        paramGraphics.setColor(16777215);
        paramGraphics.drawString(pauseMenuItems[i], this.screenWidth / 2, 40 + i * (this.fontHeight + 10) + 10, 17);
      }
  }

  private void drawSubMenu(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    for (int i = 0; i < this.menuItemCount; i++)
      if (this.selectedIndex == i)
        drawOutlinedString(paramGraphics, this.menuItems[i], this.screenWidth / 2, 60 + i * 25, 17, 16776960, 0);
      else {
        paramGraphics.setColor(16777215);
        paramGraphics.drawString(this.menuItems[i], this.screenWidth / 2, 60 + i * 25, 17);
      }
  }

  private void drawThanks(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    paramGraphics.setColor(16777215);
    paramGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    int i = this.screenHeight / 2 - 40;
    paramGraphics.drawString("感谢使用", this.screenWidth / 2, i, 17);
    i += 20;
    paramGraphics.drawString("示例工作室产品！", this.screenWidth / 2, i, 17);
    i += 20;
    paramGraphics.drawString("请访问", this.screenWidth / 2, i, 17);
    i += 20;
    paramGraphics.drawString("game.studio.example", this.screenWidth / 2, i, 17);
    // After 21 frames the loop is stopped and the MIDlet destroyed. Clearing running first keeps
    // the thread from painting further.
    if (this.frameCounter > 20)
    {
      this.running = false;
      GameMidlet.instance.destroyApp(true);
    }
  }

  private void drawLogo(Graphics paramGraphics)
  {
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // Nothing is drawn and the state does not advance until the logo image exists.
    if (this.backgroundImage == null)
      return;
    paramGraphics.drawImage(this.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, 3);
    // The logo stays for 25 frames unless a key set skipLogo. State 0 then moves to logo state 1,
    // and state 1 moves to loading (2).
    if ((this.frameCounter < 25) && (!this.skipLogo))
      return;
    this.skipLogo = false;
    if (this.screenState == 0)
      setState((byte)1);
    else
      setState((byte)2);
  }

  private void drawTitle(Graphics paramGraphics)
  {
    if (this.frameCounter == 1)
      playSound(0, -1);
    if (this.backgroundImage == null)
      return;
    paramGraphics.drawImage(this.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, 3);
    paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    int i;
    // At step 0 the closed cover is drawn. At step 11 the open menu image is drawn whole. In
    // between, two clips widen by 7 pixels per step to reveal the menu from the centre outwards.
    if (this.menuOpenStep == 0) {
      paramGraphics.drawImage(this.coverImage, this.screenWidth / 2, this.screenHeight - 102, 17);
    } else if (this.menuOpenStep == 11) {
      paramGraphics.drawImage(this.menuImage, this.screenWidth / 2, this.screenHeight - 100, 17);
    } else if (this.menuOpenStep < 11) {
      // Right half: the clip starts at the centre with width 17 + 7 * step, and the image is
      // shifted so its right edge follows that width. At step 5 the visible strip is 52 pixels
      // wide.
      paramGraphics.setClip(this.screenWidth / 2, this.screenHeight - 100, 17 + this.menuOpenStep * 7, 60);
      paramGraphics.drawImage(this.menuImage, this.screenWidth / 2 - this.menuImage.getWidth() + 17 + this.menuOpenStep * 7, this.screenHeight - 100, 20);
      paramGraphics.setClip(this.screenWidth / 2 - 17 - this.menuOpenStep * 7, this.screenHeight - 100, 30 + this.menuOpenStep * 7, 60);
      paramGraphics.drawImage(this.menuImage, this.screenWidth / 2 - 17 - this.menuOpenStep * 7, this.screenHeight - 100, 20);
    }
    // Menu text is clipped to the open part, 2 * 7 * step - 2 pixels wide. At step 0 the width is
    // negative, so no text shows; at step 11 the width is 152, starting 62 pixels left of centre.
    paramGraphics.setClip(this.screenWidth / 2 + 15 - this.menuOpenStep * 7, this.screenHeight - 100, 2 * this.menuOpenStep * 7 - 2, 60);
    for (i = 0; i < mainMenuItems.length; i++)
    {
      paramGraphics.setColor(6386011);
      // Each entry is drawn as a vertical column of characters 12 pixels apart. Columns run from
      // the right edge leftward, 24 pixels per entry. The start is centred in a 55-pixel band; for
      // example, with a 14-pixel font, a 4-character entry starts (55 - 48) / 2 = 3 pixels in.
      for (int j = 0; j < mainMenuItems[i].length(); j++)
        if ((!this.hasSave) && (i == 1))
          drawOutlinedChar(paramGraphics, mainMenuItems[i].charAt(j), this.screenWidth - 20 - i * 24, 
            this.screenHeight - 96 + (55 - (this.fontHeight - 2) * mainMenuItems[i].length()) / 2 + j * 12, 20, 7368816, 0);
        else if (this.selectedIndex == i)
          drawOutlinedChar(paramGraphics, mainMenuItems[i].charAt(j), this.screenWidth - 20 - i * 24, 
            this.screenHeight - 96 + (55 - (this.fontHeight - 2) * mainMenuItems[i].length()) / 2 + j * 12, 20, 0, 16776960);
        else
          paramGraphics.drawChar(mainMenuItems[i].charAt(j), this.screenWidth - 20 - i * 24, 
            this.screenHeight - 96 + (55 - (this.fontHeight - 2) * mainMenuItems[i].length()) / 2 + j * 12, 20);
    }
    // The scroll moves after the text is drawn, so the frame showing the final step is painted
    // before any action runs.
    if (this.menuOpening)
    {
      if (this.menuOpenStep < 11)
        this.menuOpenStep += 1;
    }
    else if (this.menuOpenStep > 0)
    {
      this.menuOpenStep -= 1;
      // The selected entry runs only once the scroll has fully closed, on the frame the step
      // reaches 0.
      if (this.menuOpenStep == 0)
        if (this.selectedIndex == 0) {
          // A new game prepares level 0, then scrolls the story in state 13, which hands over to
          // the level loader in state 4.
          this.gameData.startLevel(0);
          setState((byte)13);
        } else if ((this.selectedIndex == 1) && (this.hasSave)) {
          this.gameData.startLevel(0);
          this.restoreSave = true;
          setState((byte)4);
        } else if (this.selectedIndex == 2) {
          setState((byte)9);
        } else if (this.selectedIndex == 3) {
          this.subMenuMode = 1;
          this.selectedIndex = 0;
          setState((byte)8);
        } else if (this.selectedIndex == 4) {
          setState((byte)6);
        } else if (this.selectedIndex == 5)
          setState((byte)10);
    }
  }

  private void drawLoading(Graphics paramGraphics)
  {
    // This centres the logo together with the 50 pixels of text and bar drawn below it.
    int i = (this.screenHeight - this.backgroundImage.getHeight() - 50) / 2;
    // One loading step runs per paint, before drawing, so the bar shows the step count after the
    // step has run.
    advanceLoading();
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    paramGraphics.drawImage(this.backgroundImage, this.screenWidth / 2, i, 17);
    i += this.backgroundImage.getHeight() + 5;
    paramGraphics.setColor(29372);
    paramGraphics.fillRect(20, i, this.screenWidth - 40, 2);
    i += 4;
    paramGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    paramGraphics.setColor(0);
    paramGraphics.drawString("www.studio.example", this.screenWidth / 2, i, 17);
    i += 20;
    paramGraphics.setColor(29372);
    paramGraphics.drawString("加载中...", this.screenWidth / 2, i, 17);
    i += 20;
    paramGraphics.setColor(29372);
    // The bar fills 8 pixels per step inside an 80-pixel frame. At loadStep 10 it is full and the
    // title state follows.
    paramGraphics.fillRect(this.screenWidth / 2 - 40, i, this.loadStep * 8, 5);
    paramGraphics.setColor(0);
    paramGraphics.drawRect(this.screenWidth / 2 - 40, i, 80, 5);
    if (this.loadStep == 10)
      setState((byte)3);
  }

  private void drawReadingRecord(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // uiImages is filled by startup loading step 4, which copies the effect sheet, so it exists
    // before any level load.
    paramGraphics.drawImage(this.gameData.uiImages[8], this.screenWidth / 2, 100, 17);
    paramGraphics.setColor(3496159);
    // The bar grows 9 pixels per frame. The level loader needs 11 frames to reach play.
    paramGraphics.fillRect(37, 109, 9 * this.frameCounter, 7);
    paramGraphics.setColor(16777215);
    paramGraphics.drawString("读取中...", 60, 75, 20);
    // Each paint runs one level-loading step. Step 10 switches to play.
    updateLoading();
  }

  private void drawSplash(Graphics paramGraphics)
  {
    if (this.menuImage == null)
      return;
    // The sound plays once (loop count 1). After 40 frames the screen hands over to play.
    if (this.frameCounter == 1)
      playSound(2, 1);
    paramGraphics.drawImage(this.menuImage, 0, 0, 20);
    paramGraphics.drawImage(this.backgroundImage, (this.screenWidth - this.backgroundImage.getWidth()) / 2, 
      (this.screenHeight - this.backgroundImage.getHeight()) / 2, 20);
    if (this.frameCounter > 40)
      setState((byte)5);
  }

  private void drawTextPage(Graphics paramGraphics)
  {
    if (this.textLines == null)
      return;
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    paramGraphics.setColor(16777215);
    // Line spacing is fontHeight + 5, and the block is offset by the current scroll position.
    for (int i = 0; i < this.textLines.length; i++)
      paramGraphics.drawString(this.textLines[i], 10, this.textScrollY + i * (this.fontHeight + 5), 0);
    // The text scrolls up 1 pixel per frame. At the end, state 13 continues to the level loader;
    // other pages restart from the bottom. With 10 lines and a 14-pixel font, the limit is 19 * 10
    // - 20 = 170.
    if (this.textScrollY > -this.textScrollLimit)
      this.textScrollY -= 1;
    else if (this.screenState == 13)
      setState((byte)4);
    else
      this.textScrollY = (this.screenHeight - 10);
  }

  private void drawSoundOption(Graphics paramGraphics)
  {
    int i = 50;
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    for (int j = 0; j < optionLabels.length; j++)
    {
      if (this.selectedIndex == j)
        paramGraphics.setColor(16777215);
      else
        paramGraphics.setColor(12303291);
      // For example, value 1 shows the label followed by column 2.
      paramGraphics.drawString(optionLabels[j][0] + optionLabels[j][this.optionValues[j] + 1], 40, i, 20);
      i += this.fontHeight + 18;
    }
  }

  protected void drawTextScreen(Graphics paramGraphics)
  {
    paramGraphics.drawImage(this.menuImage, 0, 0, 20);
    paramGraphics.setColor(0);
    for (int i = 0; i < this.textLines.length; i++)
      paramGraphics.drawString(this.textLines[i], 10, 10 + i * (this.fontHeight + 5), 0);
    // This page moves to the level loader after 40 frames, but only while no level menu is active.
    if ((this.frameCounter > 40) && (!this.gameActive))
      setState((byte)4);
  }

  protected void setState(byte paramByte)
  {
    // Every state change drops the held key, stops the current sound and clears the remembered
    // sound id. Music for the new state must therefore be started after this call.
    this.pressedKey = -100;
    stopSound();
    this.lastSound[0] = -1;
    switch (paramByte)
    {
    case 0:
      loadStateImages((byte)0);
      break;
    case 1:
      loadStateImages((byte)1);
      break;
    case 2:
      loadStateImages((byte)2);
      // A fresh GameScreen is created each time loading starts, and loadResources fills its image
      // arrays.
      this.gameData = new GameScreen(this);
      this.loadStep = 0;
      break;
    case 3:
      // This frees level images only when the title is reached by leaving a game, not on first
      // boot.
      if (this.needsClear)
      {
        this.gameData.clearImages();
        this.needsClear = false;
      }
      loadStateImages((byte)3);
      this.selectedIndex = 0;
      this.hudVisible = false;
      break;
    case 7:
      this.loadStep = 0;
      loadStateImages((byte)7);
      break;
    case 16:
      // Marking the game active stops run from ticking the level while the pause menu is over it.
      this.gameActive = true;
      this.selectedIndex = 0;
      loadStateImages((byte)16);
      break;
    case 17:
      this.gameActive = true;
      this.selectedIndex = 0;
      break;
    case 5:
      this.gameActive = false;
      stopSound();
      // Menu images are dropped to free memory during play. States that need them reload them via
      // loadStateImages.
      this.backgroundImage = (this.menuImage = this.coverImage = null);
      break;
    case 6:
      this.selectedIndex = 0;
      // Wrapped 15 pixels narrower than the screen so lines stay inside the left margin of 10 used
      // by drawTextPage.
      this.textLines = wrapText("应用程序名称:\n天书奇谭\n版本号:1.0.0\n中国总发行：示例发行商 \n客服电话：\n000-00000000\n客服信箱：\nservice@publisher.example\n内容提供：\n示例工作室\n网址:\nwww.studio.example", this.screenWidth - 15, this.font);
      initTextScroll();
      break;
    case 8:
      if (this.subMenuMode == 1)
      {
        this.menuItemCount = subMenuItems.length;
        this.menuItems = subMenuItems;
      }
      else
      {
        // In mode 2, selectedIndex picks the story text, so it must be 0 or 1 here.
        this.textLines = wrapText(this.storyTexts[this.selectedIndex], this.screenWidth - 10, this.font);
        initTextScroll();
      }
      break;
    case 13:
      this.textLines = wrapText(this.storyTexts[0], this.screenWidth - 15, this.font);
      initTextScroll();
      break;
    case 4:
      // Level loading needs memory, so the logo image is released, the collector is run and the
      // step counter restarts at 0.
      this.backgroundImage = null;
      System.gc();
      this.loadStep = 0;
      break;
    case 9:
      this.selectedIndex = 0;
      break;
    }
    // The state is assigned after setup, so the draw methods only see a state whose data is ready.
    this.screenState = paramByte;
    this.frameCounter = 0;
  }

  private void initTextScroll()
  {
    this.textScrollY = (this.screenHeight - 10);
    // The limit is the text block height minus 20. Scrolling stops once the last lines have moved
    // up near the top.
    this.textScrollLimit = ((this.fontHeight + 5) * this.textLines.length - 20);
  }

  private void advanceLoading()
  {
    // The current step runs before the counter moves on, so steps 0 to 9 run in order, one per
    // paint.
    loadResources(this.loadStep);
    this.loadStep += 1;
  }

  public void loadResources(int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      // Step 1 allocates the arrays that later steps and the level loader fill, so it must run
      // before steps 2 and 4.
      this.gameData.mapTiles = new Image[38];
      this.gameData.decorTiles = new Image[222];
      this.gameData.overlayTiles = new Image[104];
      this.gameData.effectImages = new Image[20];
      this.gameData.uiImages = new Image[10];
      this.gameData.heroImages = new Image[20];
      this.gameData.spriteImages = new Image[18][2];
      this.gameData.effigyImages = new Image[17];
      break;
    case 2:
      this.loadedSprites = GameMidlet.instance.loadImages("/actor.msr");
      // Actor sheet images 5..10 fill heroImages 0..5.
      for (int i = 0; i < 6; i++)
        this.gameData.heroImages[i] = this.loadedSprites[(i + 5)];
      this.loadedSprites = null;
      break;
    case 3:
      this.loadedSprites = null;
      break;
    case 4:
      this.loadedSprites = GameMidlet.instance.loadImages("/effect.msr");
      // The first ten effect images become the UI images. Index 8 is drawn by the save-loading
      // screen.
      for (int j = 0; j < 10; j++)
        this.gameData.uiImages[j] = this.loadedSprites[j];
      this.loadedSprites = null;
      break;
    case 5:
      this.loadedSprites = null;
      break;
    case 6:
      // The item sheet replaces the decorTiles array outright, discarding the array allocated in
      // step 1.
      this.gameData.decorTiles = GameMidlet.instance.loadImages("/item.msr");
      break;
    case 7:
      loadSounds();
      break;
    case 8:
      loadSetting((byte)0);
      break;
    case 9:
      // restoreSave is false at startup, so loadSaveData only reports whether a save record
      // exists.
      this.hasSave = loadSaveData();
      System.gc();
    }
  }

  private void loadStateImages(byte paramByte)
  {
    // The background is cleared first, so states without their own background image end up with
    // none.
    this.backgroundImage = null;
    switch (paramByte)
    {
    case 0:
      this.backgroundImage = loadImage("MSPLogo");
      break;
    case 2:
      this.backgroundImage = loadImage("CPLogo");
      break;
    case 1:
      try
      {
        // Only this logo is loaded as PNG. A failure leaves the image null, and drawLogo then
        // waits on the screen.
        this.backgroundImage = Image.createImage("/SPLogo.png");
      }
      catch (Exception localException)
      {
      }
      break;
    case 7:
      this.menuImage = loadImage("menu");
      this.backgroundImage = loadImage("winui");
      break;
    case 3:
      this.backgroundImage = loadImage("title");
      this.menuImage = loadImage("menu");
      this.coverImage = loadImage("cover");
      break;
    case 16:
      this.menuImage = loadImage("menu");
    default:
      break;
    }
  }

  private Image loadImage(String paramString)
  {
    Image localImage = null;
    try {
      // Names map to "/name.gif" resources. Any failure returns null instead of throwing.
      localImage = Image.createImage("/" + paramString + ".gif");
    } catch (Exception localException) {
    }
    return localImage;
  }

  protected void showHelpPage(int paramInt)
  {
    this.wrappedHelpLines = null;
    this.currentHelpPage = paramInt;
    // The page is wrapped 10 pixels narrower than the screen. FIRE then pages through it three
    // lines at a time.
    this.wrappedHelpLines = wrapText(this.helpPages[paramInt], this.screenWidth - 10, this.font);
  }

  protected void keyPressed(int paramInt)
  {
    int i;
    // While the loop is stopped, any key resumes it and is swallowed. Outside play the state is
    // re-entered to reload its images.
    if (!this.running)
    {
      this.running = true;
      this.resumePending = false;
      if (this.screenState != 5)
        setState(this.screenState);
      return;
    }
    // While help text is shown, movement keys are not stored, so the player stands still.
    if (!this.hudVisible) {
      this.pressedKey = paramInt;
    }
    if ((this.screenState == 1) || (this.screenState == 0))
    {
      // A key on the very first logo frames is ignored. A later one cuts the logo wait short.
      if (this.frameCounter > 1) {
        this.skipLogo = true;
      }
      return;
    }
    // Keys are ignored while a level is loading.
    if (this.screenState == 4) { return;
    }
    i = getGameAction(paramInt);
    // The '2' and '8' digit keys move the same way as UP and DOWN.
    if ((i == UP) || (paramInt == KEY_NUM2))
      switch (this.screenState)
      {
      case 8:
      case 6:
        if (this.subMenuMode == 1)
        {
          // Moves up with wrap-around. For example, from entry 0 of the two-entry list it goes to
          // 1.
          this.selectedIndex -= 1;
          if (this.selectedIndex < 0)
            this.selectedIndex = (subMenuItems.length - 1);
        }
        break;
      case 16:
        this.selectedIndex -= 1;
        if (this.selectedIndex < 0)
          this.selectedIndex = (pauseMenuItems.length - 1);
        break;
      case 17:
        this.selectedIndex -= 1;
        // The game-over menu wraps over four entries (0..3), the same ones handled on
        // confirm below.
        if (this.selectedIndex < 0)
          this.selectedIndex = 3;
      }
    else if ((i == DOWN) || (paramInt == KEY_NUM8))
      switch (this.screenState)
      {
      case 8:
      case 6:
        if (this.subMenuMode == 1)
        {
          this.selectedIndex += 1;
          if (this.selectedIndex > subMenuItems.length - 1)
            this.selectedIndex = 0;
        }
        break;
      case 16:
        this.selectedIndex += 1;
        if (this.selectedIndex > pauseMenuItems.length - 1)
          this.selectedIndex = 0;
        break;
      case 17:
        this.selectedIndex += 1;
        if (this.selectedIndex > 3)
          this.selectedIndex = 0;
      }
    else if (paramInt == -7)
      switch (this.screenState)
      {
      case 6:
      case 8:
      case 9:
      case 13:
        playSound(6, 1);
        if ((this.gameData != null) && (this.gameActive))
          setState((byte)16);
        else if ((this.screenState == 8) && (this.subMenuMode == 2))
        {
          this.selectedIndex = 0;
          this.subMenuMode = 1;
        }
        else
        {
          this.subMenuMode = 0;
          setState((byte)3);
        }
        // Text is cleared after the state change, so the next page must wrap its own text.
        this.textLines = null;
        break;
      case 16:
        playSound(6, 1);
        setState((byte)5);
        break;
      }
    else if (paramInt == -6)
    {
      playSound(5, 1);
      switch (this.screenState)
      {
      case 3:
        // The first confirm opens the scroll. A confirm while it is fully open starts closing it,
        // and drawTitle runs the entry once it has closed. Presses made mid-animation do nothing.
        if (!this.menuOpening)
        {
          this.menuOpening = true;
        }
        else
        {
          if (this.menuOpenStep >= 11) {
            this.menuOpening = false;
          }
        }
        break;
      case 5:
        if (!this.gameActive)
          setState((byte)16);
        break;
      case 17:
        switch (this.selectedIndex)
        {
        case 0:
          setState((byte)5);
          break;
        case 1:
          // Restarting reloads the current screen directly in state 5, without the level loader. A
          // stepCounter of 12 is turned back to 5 before restarting.
          this.gameData.startLevel(this.gameData.screenId);
          this.gameData.screenMode = 0;
          if (this.gameData.stepCounter == 12)
            this.gameData.stepCounter = 5;
          this.gameActive = false;
          this.gameData.eventPending = false;
          this.hudVisible = false;
          setState((byte)5);
          break;
        case 2:
          if (this.hasSave)
          {
            this.gameData.startLevel(0);
            this.restoreSave = true;
            setState((byte)4);
          }
          break;
        case 3:
          this.screenState = 3;
          this.gameActive = false;
          this.needsClear = true;
          setState((byte)3);
        }
        break;
      case 16:
        switch (this.selectedIndex)
        {
        case 0:
          setState((byte)5);
          break;
        case 1:
          if (this.hasSave)
          {
            this.gameData.startLevel(0);
            this.restoreSave = true;
            setState((byte)4);
          }
          break;
        case 2:
          this.subMenuMode = 1;
          this.selectedIndex = 0;
          setState((byte)8);
          break;
        case 3:
          setState((byte)9);
          break;
        case 4:
          this.gameActive = false;
          this.needsClear = true;
          setState((byte)3);
        }
        break;
      case 13:
        if (!this.gameActive)
          setState((byte)4);
        break;
      case 9:
        // Toggling between 0 and 1 flips sound on or off. Turning sound off also stops the playing
        // sound, and the new value is stored at once.
        if (this.optionValues[this.selectedIndex] == 0)
        {
          this.optionValues[this.selectedIndex] = 1;
          stopSound();
        }
        else {
          this.optionValues[this.selectedIndex] = 0;
        }
        saveSetting(this.optionValues[this.selectedIndex], (byte)this.selectedIndex);
        break;
      case 8:
        if (this.subMenuMode == 1)
        {
          // Confirming an entry in the list switches to mode 2 and re-enters state 8, which wraps
          // storyTexts for the selected entry.
          this.subMenuMode = 2;
          setState((byte)8);
        }
        break;
      }
    }
    else if (i == FIRE)
    {
      if (this.screenState == 5)
      {
        // In play, FIRE first moves GameScreen from screenMode 3 to 4 with its frameTick reset,
        // then pages help text if any is shown.
        if (this.gameData.screenMode == 3)
        {
          this.gameData.frameTick = 0;
          this.gameData.screenMode = 4;
        }
        if (this.wrappedHelpLines == null) return;
        if (this.hudVisible)
          if (this.gameData.textOffset + 3 < this.wrappedHelpLines.length)
          {
            this.gameData.textOffset += 3;
          }
          else
          {
            this.gameData.textOffset = 0;
            if (this.currentHelpPage < this.helpPages.length - 1)
            {
              this.currentHelpPage += 1;
              showHelpPage(this.currentHelpPage);
            }
            else
            {
              this.helpPages = null;
              this.hudVisible = false;
            }
          }
      }
      else
        keyPressed(-6);
    }
    else if (i == LEFT)
    {
      if (this.screenState == 3)
      {
        // Columns run right to left, so LEFT moves to the next higher entry. The move happens only
        // while the scroll is opening or open.
        if (this.menuOpening)
          this.selectedIndex += 1;
        // Without a save, entry 1 is skipped. From 0, LEFT goes to 2, and RIGHT from 2 goes to 0.
        if ((!this.hasSave) && (this.selectedIndex == 1)) {
          this.selectedIndex += 1;
        }
        if (this.selectedIndex > mainMenuItems.length - 1)
          this.selectedIndex = 0;
      }
    }
    else if (i == RIGHT)
    {
      if (this.screenState == 3)
      {
        this.selectedIndex -= 1;
        if ((!this.hasSave) && (this.selectedIndex == 1)) {
          this.selectedIndex -= 1;
        }
        if (this.selectedIndex < 0)
          this.selectedIndex = (mainMenuItems.length - 1);
      }
    }
  }

  public void keyReleased(int paramInt)
  {
    if (this.screenState == 5)
    {
      // Clearing the held key stops run from re-sending it on each tick.
      this.pressedKey = -100;
    }
  }

  protected void hideNotify() {
    // Hiding stops the loop and sound and marks a resume. Outside play the state is re-entered so
    // it reloads its images; in play without a menu, the pause menu opens.
    this.running = false;
    this.resumePending = true;
    this.pressedKey = -100;
    stopSound();
    if (this.screenState != 5)
    {
      setState(this.screenState);
    }
    else if ((this.screenState == 5) && (!this.gameActive))
    {
      setState((byte)16);
    }
  }

  protected void showNotify() {
    if (!this.running)
      this.running = true;
    // This replays the last sound unless a state change since then cleared its id, in which case
    // playSound returns at once.
    playSound(this.lastSound[0], this.lastSound[1]);
    this.resumePending = false;
  }

  public void run()
  {
    // The loop has no exit condition. repaint followed by serviceRepaints makes each paint finish
    // before the sleep, so ticks and paints alternate one to one.
    while (true) {
      if (this.running)
      {
        // gameActive true means the pause or game-over menu is over the level, so the world is not
        // ticked. The held key is re-sent on every tick until keyReleased clears it.
        if ((this.screenState == 5) && (!this.gameActive))
        {
          if (this.pressedKey != -100)
          {
            this.gameData.handleKeyPress(this.pressedKey);
          }
          this.gameData.tick();
        }
        repaint();
        serviceRepaints();
        try {
          Thread.sleep(this.sleepMillis);
        }
        catch (Exception localException1)
        {
        }
      }
      else if (this.resumePending) {
        this.running = true;
        if (this.screenState != 5)
          setState(this.screenState);
        this.resumePending = false;
      }
    }
  }

  protected void drawOutlinedChar(Graphics paramGraphics, char paramChar, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    // The character is drawn at all eight one-pixel neighbours in the outline colour, then in the
    // fill colour on top, giving a one-pixel outline.
    paramGraphics.setColor(paramInt4);
    paramGraphics.drawChar(paramChar, paramInt1 - 1, paramInt2 - 1, paramInt3);
    paramGraphics.drawChar(paramChar, paramInt1 - 1, paramInt2 + 1, paramInt3);
    paramGraphics.drawChar(paramChar, paramInt1 - 1, paramInt2, paramInt3);
    paramGraphics.drawChar(paramChar, paramInt1, paramInt2 - 1, paramInt3);
    paramGraphics.drawChar(paramChar, paramInt1, paramInt2 + 1, paramInt3);
    paramGraphics.drawChar(paramChar, paramInt1 + 1, paramInt2 - 1, paramInt3);
    paramGraphics.drawChar(paramChar, paramInt1 + 1, paramInt2 + 1, paramInt3);
    paramGraphics.drawChar(paramChar, paramInt1 + 1, paramInt2, paramInt3);
    paramGraphics.setColor(paramInt5);
    paramGraphics.drawChar(paramChar, paramInt1, paramInt2, paramInt3);
  }

  protected void drawOutlinedString(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    // Same eight-neighbour outline technique as drawOutlinedChar, applied to a whole string.
    paramGraphics.setColor(paramInt4);
    paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2 - 1, paramInt3);
    paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2 + 1, paramInt3);
    paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2, paramInt3);
    paramGraphics.drawString(paramString, paramInt1, paramInt2 - 1, paramInt3);
    paramGraphics.drawString(paramString, paramInt1, paramInt2 + 1, paramInt3);
    paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2 - 1, paramInt3);
    paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2 + 1, paramInt3);
    paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2, paramInt3);
    paramGraphics.setColor(paramInt5);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, paramInt3);
  }

  public String[] wrapText(String paramString, int paramInt, Font paramFont)
  {
    String[] arrayOfString = null;
    Vector localVector = new Vector();
    int i = 0;
    int j = paramString.length();
    int n = 0;
    int i1 = 0;
    int i2;
    boolean lineBreak;
    // Greedy wrap by per-character width. A line ends at '\n', which is dropped, or at the
    // character whose width overflows, which starts the next line. With a 20-pixel limit and
    // 8-pixel characters, "ABCD" gives "AB" and "CD".
    do {
      i2 = 0;
      lineBreak = false;
      n = i1;
      for (; i1 < j; i1++) {
        if (paramString.charAt(i1) == '\n') {
          i1++;
          lineBreak = true;
          break;
        }
        // Each character is measured on its own, so kerning between characters is ignored.
        i2 += paramFont.stringWidth("" + paramString.charAt(i1));
        if (i2 > paramInt) {
          break;
        }
      }
      i += 1;
      if (lineBreak)
        localVector.addElement(paramString.substring(n, i1 - 1));
      else
        localVector.addElement(paramString.substring(n, i1));
    } while (i1 < j);
    arrayOfString = new String[i];
    localVector.copyInto(arrayOfString);
    localVector = null;
    return arrayOfString;
  }

  public void saveSetting(int paramInt, byte paramByte)
  {
    try
    {
      // The store is opened without creating it, so this relies on loadSetting having created it
      // during startup loading. Exceptions are printed, not thrown.
      recordStore = RecordStore.openRecordStore(soundStoreNames[paramByte], false);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      try
      {
        localDataOutputStream.writeInt(paramInt);
        recordBytes = localByteArrayOutputStream.toByteArray();
        // The value lives in record 1. It is added the first time and overwritten after that.
        if (recordStore.getNumRecords() == 0)
        {
          recordStore.addRecord(recordBytes, 0, recordBytes.length);
        }
        else {
          recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
        }
      }
      catch (IOException localIOException) {
        localIOException.printStackTrace();
      }
      finally
      {
        recordStore.closeRecordStore();
      }
    }
    catch (RecordStoreException localRecordStoreException) {
      localRecordStoreException.printStackTrace();
    }
  }

  public void loadSetting(byte paramByte)
  {
    try
    {
      try
      {
        // Opening creates the store if it is missing. With no record yet, the option defaults to
        // 0, which means sound on.
        recordStore = RecordStore.openRecordStore(soundStoreNames[paramByte], true);
        if (recordStore.getNumRecords() > 0)
        {
          recordBytes = recordStore.getRecord(1);
          DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(recordBytes));
          this.optionValues[paramByte] = localDataInputStream.readInt();
        }
        else if ((paramByte == 0) || (paramByte == 1))
        {
          this.optionValues[paramByte] = 0;
        }
        recordStore.closeRecordStore();
      } catch (RecordStoreException localRecordStoreException) {
        localRecordStoreException.printStackTrace(); }
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }
  }

  public void saveHiscore()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("hiscore", true);
      try {
        int i = recordStore.getNumRecords();
        int j = 0;
        // Entry j goes to record j + 1 and is added when j is past the existing record count. Each
        // record holds the score written twice as two ints.
        for (; j < 5; j++) {
          if (this.hiscores[j] == 0)
            break;
          ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
          DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
          localDataOutputStream.writeInt(this.hiscores[j]);
          localDataOutputStream.writeInt(this.hiscores[j]);
          recordBytes = localByteArrayOutputStream.toByteArray();
          if (j >= i)
            recordStore.addRecord(recordBytes, 0, recordBytes.length);
          else {
            recordStore.setRecord(j + 1, recordBytes, 0, recordBytes.length);
          }
        }
      } finally {
        recordStore.closeRecordStore();
      }
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  public void updateLoading() {
    // Play starts with setState first, because setState stops sound; music chosen by screen (sound
    // 3 for the listed screens, else 1) is started after it. The level timer begins now.
    if (this.loadStep == 10) {
      setState((byte)5);
      switch (this.gameData.screenId) {
      case 14:
      case 16:
      case 19:
      case 21:
      case 24:
      case 26:
        playSound(3, -1);
        break;
      default:
        playSound(1, -1);
      }
      this.gameData.startSeconds = (System.currentTimeMillis() / 1000L);
      return;
    }
    // The collector runs before every step, because each step swaps large image sheets in and out.
    System.gc();
    switch (this.loadStep) {
    case 0:
      // The saved state is read into gameData before the level images are cleared and rebuilt.
      if (this.restoreSave)
      {
        loadSaveData();
      }
      this.gameData.clearImages();
      break;
    case 1:
      this.groundUsed = new byte[38];
      this.coveringUsed = new byte[104];
      // The actor sheet is kept until step 5, which may copy an image from it.
      this.loadedSprites = GameMidlet.instance.loadImages("/actor.msr");
      break;
    case 2:
      if (this.gameData.levelKey != null) {
        // levelKey is a decimal string and only its last two digits select the screen, e.g. "1207"
        // gives screen 7. A non-numeric value throws NumberFormatException out of this step.
        this.gameData.setScreenId(Integer.parseInt(this.gameData.levelKey) % 100);
      }
      // initLevel runs after the screen id is set, and chooseHelp in step 3 reads the id and
      // stepCounter that result.
      this.gameData.initLevel();
      break;
    case 3:
      chooseHelp();
      // chooseHelp sets helpIndex, and helpPages is rebuilt from it here, replacing any pages
      // chooseHelp loaded itself. A helpIndex of -1 leaves no help text.
      this.helpPages = null;
      if (this.helpIndex != -1) {
        this.helpPages = GameMidlet.instance.getDialogLines(this.helpIndex);
        showHelpPage(0);
      }
      break;
    case 4:
      System.gc();
      break;
    case 5:
      // Screens 12 and 13 take image 60 of the actor sheet into decorTiles slot 60.
      if ((this.gameData.screenId == 12) || (this.gameData.screenId == 13)) {
        this.gameData.decorTiles[60] = this.loadedSprites[60];
      }
      // mark which ground and covering tiles the map actually uses
      for (int i = 0; i < this.gameData.mapData.length; i++) {
        for (int j = 0; j < this.gameData.mapData[0].length; j++) {
          // A map cell packs ids in decimal. The low two digits are the ground tile (1..38), and
          // the digits from the hundred-thousands place up (mod 1000) are the covering (1..104).
          // Cell 1230507 marks ground 7 and covering 12.
          int k = (int)(this.gameData.mapData[i][j] % 100L);
          if ((k > 0) && (k <= 38)) {
            this.groundUsed[(k - 1)] = 1;
          }
          k = (int)(this.gameData.mapData[i][j] / 100000L % 1000L);
          if ((k > 0) && (k <= 104)) {
            this.coveringUsed[(k - 1)] = 1;
          }
        }
      }
      this.loadedSprites = null;
      break;
    case 6:
      this.loadedSprites = GameMidlet.instance.loadImages("/effigy.msr");
      if (this.helpIndex != -1) {
        // Only the effigy images listed for this help index are copied into effigyImages, at the
        // same index they have in the sheet; -1 entries are skipped.
        for (int b2 = 0; b2 < this.gameData.effigyIndexes[this.helpIndex].length; b2++)
          if (this.gameData.effigyIndexes[this.helpIndex][b2] != -1)
            this.gameData.effigyImages[this.gameData.effigyIndexes[this.helpIndex][b2]] = this.loadedSprites[this.gameData.effigyIndexes[this.helpIndex][b2]];
      }
      this.loadedSprites = null;
      break;
    case 7:
      this.loadedSprites = GameMidlet.instance.loadImages("/ground.msr");
      // Only tiles the map uses are kept. Each copied slot is cleared in the sheet so the sheet
      // can be dropped right after.
      for (int b2 = 0; b2 < this.groundUsed.length; b2++) {
        if (this.groundUsed[b2] != 0) {
          this.gameData.mapTiles[b2] = this.loadedSprites[b2];
          this.loadedSprites[b2] = null;
        }
      }
      this.groundUsed = null;
      this.loadedSprites = null;
      break;
    case 8:
      this.loadedSprites = GameMidlet.instance.loadImages("/covering.msr");
      for (int b2 = 0; b2 < this.coveringUsed.length; b2++) {
        if (this.coveringUsed[b2] != 0) {
          this.gameData.overlayTiles[b2] = this.loadedSprites[b2];
          this.loadedSprites[b2] = null;
        }
      }
      this.coveringUsed = null;
      this.loadedSprites = null;
      break;
    case 9:
      if (this.restoreSave) {
        // Applied last, after initLevel in step 2, and restoreSave is cleared so a later load does
        // not apply the saved position again.
        this.gameData.player.x = this.gameData.savedPlayerX;
        this.gameData.player.y = this.gameData.savedPlayerY;
        this.restoreSave = false;
      }
      break;
    }

    this.loadStep += 1;
  }

  /**
   * Picks the help/dialog index for the current screen and stepCounter. It also decides whether
   * the level starts in a scene script (eventPending) or with a dialog open, and -1 means no help.
   * Branches are tested top to bottom, so the first matching pair wins.
   */
  private void chooseHelp() {
    if ((this.gameData.screenId == 0) && (this.gameData.stepCounter == 0)) {
      this.gameData.eventPending = true;
      this.helpIndex = 0;
    } else if ((this.gameData.screenId == 15) || (this.gameData.screenId == 16)) {
      if (this.gameData.stepCounter == 10) {
        // hudVisible holds movement keys back until the player has paged through this help.
        this.hudVisible = true;
        this.helpIndex = 8;
      } else {
        this.helpIndex = 1;
      }
    } else if (((this.gameData.screenId == 7) || 
      (this.gameData.screenId == 14)) && 
      (this.gameData.stepCounter == 5)) {
      this.helpIndex = 2;
    } else if ((this.gameData.screenId == 8) && (
        (this.gameData.stepCounter == 12) || 
        (this.gameData.stepCounter == 15) || 
        (this.gameData.stepCounter == 17))) {
      this.helpIndex = 6;
      // These two branches load their pages themselves, but step 3 of updateLoading rebuilds
      // helpPages from helpIndex afterwards.
      this.helpPages = GameMidlet.instance.getDialogLines(6);
      showHelpPage(0);
      this.gameData.eventPending = true;
      this.hudVisible = true;
    } else if ((this.gameData.screenId == 8) && 
        (this.gameData.stepCounter == 11)) {
      this.helpIndex = 7;
      this.helpPages = GameMidlet.instance.getDialogLines(7);
      this.gameData.eventPending = true;
      this.hudVisible = true;
    } else if ((this.gameData.screenId == 18) && (this.gameData.stepCounter == 25)) {
      this.helpIndex = 10;
      this.gameData.eventPending = true;
    } else if ((this.gameData.screenId == 19) && (this.gameData.stepCounter == 20)) {
      this.gameData.spotsCounted = 0;
      this.helpIndex = 9;
    } else if ((this.gameData.screenId == 21) && (this.gameData.stepCounter == 26)) {
      this.helpIndex = 12;
    } else if ((this.gameData.screenId == 4) && ((this.gameData.stepCounter == 35) || (this.gameData.stepCounter == 40))) {
      if (this.gameData.stepCounter == 35) {
        this.helpIndex = 13;
        this.gameData.eventPending = true;
        this.hudVisible = true;
      } else if (this.gameData.stepCounter == 40) {
        this.helpIndex = 14;
      }
    } else if (this.gameData.screenId == 5) {
      this.helpIndex = 14;
    } else if ((this.gameData.screenId == 22) && (this.gameData.stepCounter == 40)) {
      this.gameData.eventPending = true;
      this.hudVisible = true;
      this.helpIndex = 14;
    } else if ((this.gameData.screenId == 23) && (this.gameData.stepCounter == 45)) {
      this.gameData.eventPending = true;
      this.helpIndex = 17;
    } else if ((this.gameData.screenId == 25) && (this.gameData.stepCounter == 50)) {
      this.gameData.eventPending = true;
      this.helpIndex = 18;
    } else if ((this.gameData.screenId == 27) && (this.gameData.stepCounter == 10)) {
      this.helpIndex = 5;
    } else if (this.gameData.screenId == 26) {
      this.gameData.eventPending = false;
      this.helpIndex = 19;
    } else {
      this.helpIndex = -1;
    }
  }

  protected void playSound(int paramInt1, int paramInt2) {
    // An id of -1 is ignored, which is what showNotify passes after a state change.
    if (paramInt1 == -1) {
      return;
    }
    // Sound plays only while option 0 is 0, which means on.
    if (this.optionValues[0] == 0) {
      // The same looping sound (-1) is not restarted if it is already current, while one-shot
      // sounds restart each call. For example, playSound(1, -1) twice only starts once.
      if ((this.currentSound != paramInt1) || (paramInt2 != -1)) {
        stopSound();
        try {
          // A player that is still running is left alone.
          if (this.players[paramInt1].getState() == Player.STARTED) {
            return;
          }
          this.players[paramInt1].setLoopCount(paramInt2);
          this.players[paramInt1].start();
          this.lastSound[0] = paramInt1;
          this.lastSound[1] = paramInt2;
        } catch (Exception localException) {
          // On any failure, such as a null or closed player, all players are rebuilt and the sound
          // is started once more, without the loop count or lastSound being set.
          loadSounds();
          try {
            this.players[paramInt1].start(); } catch (MediaException localMediaException) {
          }
        }
      }
      // The id is recorded even when the player was already running.
      this.currentSound = paramInt1;
    }
  }

  protected void stopSound() {
    // Only a started player is stopped. currentSound is reset whenever it named an existing
    // player.
    if ((this.currentSound != -1) && (this.players[this.currentSound] != null)) {
      if (this.players[this.currentSound].getState() == Player.STARTED) {
        try {
          this.players[this.currentSound].stop();
        }
        catch (MediaException localMediaException) {
        }
      }
      this.currentSound = -1;
    }
  }

  private Player createPlayer(byte[] paramArrayOfByte, String paramString) {
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramArrayOfByte);
    Player localPlayer = null;
    try {
      // The stream is read by the MMAPI Manager with the given content type. On error the slot is
      // left null.
      localPlayer = Manager.createPlayer(localByteArrayInputStream, paramString);
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    } catch (MediaException localMediaException) {
      localMediaException.printStackTrace();
    }
    return localPlayer;
  }

  private byte[][] readSoundData(String paramString)
  {
    byte[][] arrayOfByte2 = null;
    DataInputStream localDataInputStream = null;
    try {
      localDataInputStream = new DataInputStream(getClass().getResourceAsStream(paramString));
      // Layout: an int count, one extra int, count cumulative end offsets, then the chunks back to
      // back. Chunk 0 has size end[0] and chunk n has size end[n] - end[n-1]; offsets 100 and 250
      // give sizes 100 and 150.
      int i = localDataInputStream.readInt();
      int[] arrayOfInt = new int[i];
      arrayOfByte2 = new byte[i][];
      for (int m = 0; m < i; m++) {
        if (m == 0) {
          // an extra int precedes the first end offset and is skipped
          localDataInputStream.readInt();
        }
        arrayOfInt[m] = localDataInputStream.readInt();
      }

      int k = arrayOfInt[0];
      for (int n = 0; n < arrayOfInt.length; n++) {
        byte[] arrayOfByte;
        if (n == 0)
          arrayOfByte = new byte[arrayOfInt[n]];
        else
          arrayOfByte = new byte[arrayOfInt[n] - arrayOfInt[n - 1]];
        if (k > arrayOfInt[n])
        {
          localDataInputStream.close();
        }
        localDataInputStream.readFully(arrayOfByte);
        k = arrayOfInt[n];
        arrayOfByte2[n] = arrayOfByte;
      }
    } catch (IOException localIOException) {
      // On a read error the chunks read so far are returned, with later slots null.
      localIOException.printStackTrace();
      return arrayOfByte2;
    }
    finally
    {
      try {
        localDataInputStream.close();
      } catch (IOException localIOException2) {
        localIOException2.printStackTrace();
      }
    }

    return arrayOfByte2;
  }

  private void loadSounds() {
    // Slots 0..4 are MIDI and 5..6 WAV; createPlayer leaves a slot null on failure. Players of an
    // earlier load are closed before they are replaced.
    if (this.players != null)
      for (int i = 0; i < 7; i++)
        if (this.players[i] != null)
          this.players[i].close();
    this.players = new Player[7];
    // The resource must hold at least seven chunks, because slots 0..6 are read from it.
    this.soundData = readSoundData("sound.osr");
    this.players[0] = createPlayer(this.soundData[0], "audio/midi");
    this.players[1] = createPlayer(this.soundData[1], "audio/midi");
    this.players[2] = createPlayer(this.soundData[2], "audio/midi");
    this.players[3] = createPlayer(this.soundData[3], "audio/midi");
    this.players[4] = createPlayer(this.soundData[4], "audio/midi");
    this.players[5] = createPlayer(this.soundData[5], "audio/x-wav");
    this.players[6] = createPlayer(this.soundData[6], "audio/x-wav");
  }

  public boolean loadSaveData() {
    try {
      // The collector and a 300 ms pause run before the store is opened.
      Runtime.getRuntime().gc();
      Thread.sleep(300L);
    } catch (Exception localException1) {
    }
    byte[] arrayOfByte = null;
    try {
      // The save lives in record 1 of the store, which is created if missing. A store error
      // returns false.
      RecordStore localRecordStore = RecordStore.openRecordStore("Uprsave", true);
      if (localRecordStore.getNumRecords() != 0) {
        arrayOfByte = localRecordStore.getRecord(1);
      }
      localRecordStore.closeRecordStore();
    } catch (Exception localException2) {
      return false;
    }
    if (arrayOfByte != null) {
      try {
        // State is only read when restoring. Otherwise a record's presence alone returns true,
        // which is how startup sets hasSave.
        if (this.restoreSave) {
          this.gameData.readState(new DataInputStream(new ByteArrayInputStream(arrayOfByte)));
        }
        return true;
      } catch (Exception localException3) {
        localException3.printStackTrace();
        return false;
      }
    }
    return false;
  }

  public void saveGame() {
    try {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      // GameScreen serialises itself, and loadSaveData later feeds the same bytes to readState.
      this.gameData.writeState(localDataOutputStream);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      RecordStore localRecordStore = RecordStore.openRecordStore("Uprsave", true);
      try {
        // Record 1 is added on the first save and overwritten afterwards, matching the record
        // loadSaveData reads.
        if (localRecordStore.getNumRecords() == 0)
        {
          localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
        }
        else {
          localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
        }
      } finally {
        localRecordStore.closeRecordStore();
      }
      localDataOutputStream = null;
      // hasSave is set only after the record was stored. On an exception it keeps its old value.
      this.hasSave = true;
      try {
        localByteArrayOutputStream.close();
      } catch (IOException localIOException1) {
        localIOException1.printStackTrace();
      }
      localByteArrayOutputStream = null;
    } catch (Exception localException1) {
      localException1.printStackTrace();
    }
  }
}
