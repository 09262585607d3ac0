import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The game around the units: the canvas and its loop, the keys, the scenes and the rules of the
 * play, the data and the drawing. Units live in sprites: 0 the ball, 1..9 the fielders by
 * position, 10 the batter and 11 the pitcher of the pitch view, 12..15 the runners.
 */
public final class BaseballCanvas extends Canvas implements Runnable {

  // Scene numbers that BattleUnit does not test.
  static final int TITLE = 0;
  static final int GAME_OVER = 30;
  static final int LAST_INNING = 3;

  // Home, first, second and third base, raw units.
  static final int BASE_X[] = {39424, 51584, 39424, 27008};
  static final int BASE_Y[] = {72064, 59904, 47616, 59904};
  // Fielders' posts by position number, as returnToBase() sends them; the catcher crouches 12 px
  // behind the plate, or every batted ball would start in his glove.
  static final int POST_X[] = {0, 39424, 39424, 51584, 46080, 27008, 32768, 21760, 39424, 56832};
  static final int POST_Y[] = {0, 59776, 73600, 59904, 49152, 59904, 49152, 31872, 24576, 31872};
  static final int TEAM_COLOURS[] = {0x2040ff, 0xe02020};
  static final int CELL_COLOURS[] = {0x404040, 0xb08850, 0x30a030, 0xe0e040, 0x808080};
  static final String PITCH_NAMES[] = {"", "FAST", "CURVE", "DROP", "CHANGE"};

  static BattleUnit sprites[] = new BattleUnit[16];
  static int scene;
  static boolean versusMode;
  static boolean suspended;
  static boolean debugMode;
  static int frame;
  static int frameDelta;
  static int tick;
  static int timeLeft;
  static Random random = new Random();

  static int heldKeys;
  static int currentKeys;
  static int previousKeys;
  private static int pressedKeys;

  static int viewX;
  static int viewY;
  static BattleUnit focusSprite;
  static boolean followBall;
  static int targetIndex;
  static boolean pitchInFlight;
  private static int lookX;
  private static int lookY;

  static int targetX = 8192;
  static int targetY = 11328;
  static int pitchType = 1;
  static int ballX;
  static int ballY;
  static int ballColor;
  static boolean flipFlag;

  static int ballCount;
  static int strikeCount;
  static int outsRecorded;
  static int runnersOnBase[] = new int[3];
  private static int savedLanes[] = new int[4];
  static int offenseTeam;
  static int defenseTeam;
  static int batterIndices[] = new int[2];
  static int batterSide;
  static int strikeBuckets[] = new int[4];
  static int percentages[] = new int[3];
  static int playerStats[][] = new int[18][16];
  static String teamNames[] = new String[2];
  private static int teamBuckets[][] = new int[2][4];
  private static int teamPercentages[][] = new int[2][3];
  private static byte mapCells[];

  static int score[] = new int[2];
  static int inningRuns;
  static int inning;
  static int half;
  static int cameraTargetX;
  static int savedCamera;
  static int mapX;
  static int mapData;
  static int slideTargetY;
  static boolean needsRepaint;
  static boolean screenDrawn;
  static BattleUnit activeBall;
  static boolean soloHitter;
  static int safeRunnerSlot = -1;
  static int pendingKeys;
  static int overlayKey;
  static int sliderCount;

  private static String messageText;
  private static int messageX;
  private static int messageY;
  private static int messageTicks;
  private static boolean messageHold;

  private static int partScale[] = {1, 1, 1, 1, 1, 1};
  private static int drawQueue[][] = new int[16][];
  private static int drawLayers[] = new int[16];
  private static int drawCount;

  private static boolean atBatOver;
  private static boolean sameBatter;
  private static int sceneTicks;
  private static int hitTicks = -1;
  private static String scoreLine = "";
  private static String countLine = "";
  private static int baseMask;

  private final MIDlet midlet;
  private Thread loop;

  public BaseballCanvas(MIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    for(int k = 0; k < BattleUnit.sineTable.length; k++)
      BattleUnit.sineTable[k] = (int)(Math.sin(k * Math.PI / 128) * 65536);
    loadTeams(readText("/teams.txt"));
    loadMap(readText("/field.map"));
    changeScene(TITLE);
  }

  /** Shows the canvas and starts the loop, or lets a paused one go on. */
  public void startGame() {
    Display.getDisplay(midlet).setCurrent(this);
    suspended = false;
    if(loop == null) {
      loop = new Thread(this);
      loop.start();
    }
  }

  public void run() {
    long last = System.currentTimeMillis();
    while(true) {
      long now = System.currentTimeMillis();
      if(!suspended) {
        frameDelta = (int)(now - last);
        updateGame();
        repaint();
        serviceRepaints();
      }
      // last moves on even while suspended, so the first tick after a pause gets a frameDelta of
      // about one tick, not the whole pause, and timeLeft does not run out during it.
      last = now;
      // The loop aims at one tick per 70 ms. A slow tick still sleeps at least 5 ms so the thread
      // yields.
      long wait = 70 - (System.currentTimeMillis() - now);
      try {
        Thread.sleep(wait > 5 ? wait : 5);
      } catch(InterruptedException e) {
        return;
      }
    }
  }

  // ---------------------------------------------------------------- data

  private static String readText(String name) {
    StringBuffer text = new StringBuffer();
    try {
      InputStream in = BaseballCanvas.class.getResourceAsStream(name);
      int c;
      // Each byte becomes one char, so the data files must be single-byte text. A missing resource
      // or a failed read ends in the RuntimeException naming the file.
      while((c = in.read()) >= 0)
        text.append((char) c);
      in.close();
    } catch(Exception e) {
      throw new RuntimeException("cannot read " + name);
    }
    return text.toString();
  }

  /** The lines of a text that are neither blank nor comments. */
  private static String[] dataLines(String text) {
    // A file gives at most 128 data lines. trim also drops a trailing '\r'.
    String lines[] = new String[128];
    int count = 0;
    int start = 0;
    while(start < text.length()) {
      int end = text.indexOf('\n', start);
      if(end < 0)
        end = text.length();
      String line = text.substring(start, end).trim();
      if(line.length() > 0 && line.charAt(0) != '#')
        lines[count++] = line;
      start = end + 1;
    }
    String result[] = new String[count];
    System.arraycopy(lines, 0, result, 0, count);
    return result;
  }

  /** The whitespace-separated words of one line. */
  private static String[] words(String line) {
    // A line gives at most 16 words. Any char up to ' ' separates them.
    String found[] = new String[16];
    int count = 0;
    int i = 0;
    while(i < line.length()) {
      while(i < line.length() && line.charAt(i) <= ' ')
        i++;
      int start = i;
      while(i < line.length() && line.charAt(i) > ' ')
        i++;
      if(i > start)
        found[count++] = line.substring(start, i);
    }
    String result[] = new String[count];
    System.arraycopy(found, 0, result, 0, count);
    return result;
  }

  /**
   * Per team: the name, the speed bonus of pitch types 1..4, the CPU pitch mix of types 1..3,
   * then nine players in batting order (name, position, contact, power, speed, arm, side).
   */
  static void loadTeams(String text) {
    String lines[] = dataLines(text);
    int n = 0;
    for(int team = 0; team < 2; team++) {
      // Each team takes 12 data lines: its name, the speed bonuses, the pitch mix and nine
      // players.
      teamNames[team] = lines[n++];
      String w[] = words(lines[n++]);
      for(int k = 0; k < 4; k++)
        teamBuckets[team][k] = Integer.parseInt(w[k]);
      w = words(lines[n++]);
      for(int k = 0; k < 3; k++)
        teamPercentages[team][k] = Integer.parseInt(w[k]);
      for(int p = 0; p < 9; p++) {
        w = words(lines[n++]);
        int row[] = playerStats[team * 9 + p];
        // The name's first 10 chars are padded with spaces into row[0..9]. The six numbers go to
        // row[10..15], with position at 10 and side at 15.
        for(int k = 0; k < 10; k++)
          row[k] = k < w[0].length() ? w[0].charAt(k) : ' ';
        for(int k = 1; k < 7; k++)
          row[9 + k] = Integer.parseInt(w[k]);
      }
    }
  }

  static void loadMap(String text) {
    String rows[] = dataLines(text);
    mapCells = new byte[85 * 77];
    for(int y = 0; y < 85; y++)
      for(int x = 0; x < 77; x++)
        mapCells[y * 77 + x] = (byte)(rows[y].charAt(x) - '0');
  }

  /** The field map's cell at (x, y) in 8 px cells; off the map reads 0. */
  static int readMapCell(int layer, int x, int y) {
    // layer is not read.
    if(x < 0 || y < 0 || x >= 77 || y >= 85)
      return 0;
    return mapCells[y * 77 + x];
  }

  /** The defending team's pitching: its speed bonuses, its pitch mix and its pitcher's side. */
  static void loadDefense() {
    System.arraycopy(teamBuckets[defenseTeam], 0, strikeBuckets, 0, 4);
    System.arraycopy(teamPercentages[defenseTeam], 0, percentages, 0, 3);
    for(int i = 0; i < 9; i++)
      if(playerStats[defenseTeam * 9 + i][10] == 1)
        batterSide = playerStats[defenseTeam * 9 + i][15];
  }

  // ---------------------------------------------------------------- keys

  protected void keyPressed(int keyCode) {
    int bit = keyBit(keyCode);
    heldKeys |= bit;
    pressedKeys |= bit;
  }

  protected void keyReleased(int keyCode) {
    heldKeys &= ~keyBit(keyCode);
  }

  /** Digit n sets 1 << (n + 1); any other key its game action's bit. */
  private int keyBit(int keyCode) {
    if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
      return 1 << (keyCode - KEY_NUM0 + 1);
    int action = 0;
    try {
      action = getGameAction(keyCode);
    } catch(IllegalArgumentException e) {
      // getGameAction throws for a code that is not a key; such a key sets no bit.
      return 0;
    }
    switch(action) {
      case UP:
        return 0x40000;
      case LEFT:
        return 0x80000;
      case RIGHT:
        return 0x100000;
      case DOWN:
        return 0x200000;
      case FIRE:
        return 0x400000;
      default:
        return 0;
    }
  }

  /** A key of mask went down this tick. */
  static boolean isPressed(int mask) {
    return (currentKeys & ~previousKeys & mask) != 0;
  }

  // ---------------------------------------------------------------- units

  static void addSprite(BattleUnit unit) {
    sprites[unit.slotIndex] = unit;
  }

  static void removeSprite(BattleUnit unit) {
    if(unit.slotIndex < 16 && sprites[unit.slotIndex] == unit)
      sprites[unit.slotIndex] = null;
  }

  // ---------------------------------------------------------------- animation state

  /** [0] set, [1] loops, [2] [3] feet on screen, [4] ticks in frame, [5] anim, [6] queued anim, [7] frame. */
  static int[] newAnimState(int set) {
    int d[] = new int[8];
    d[0] = set;
    d[5] = -1;
    d[6] = -1;
    return d;
  }

  static void setAnimPos(int d[], int x, int y) {
    d[2] = x;
    d[3] = y;
  }

  /** Plays anim looping from frame 0 and remembers it; -1 plays the remembered one again. */
  static void queueAnim(int d[], int anim) {
    if(anim < 0)
      anim = d[6];
    d[6] = anim;
    setAnimQueue(d, anim, true);
  }

  static void setAnimQueue(int d[], int anim, boolean loop) {
    d[5] = anim;
    d[1] = loop ? 1 : 0;
    d[4] = 0;
    d[7] = 0;
  }

  /** The last frame has run its time: a one-shot keeps saying so, a loop on the tick it wraps. */
  static boolean isAnimAtEnd(int d[]) {
    return d[7] == frameCount(d[0], d[5]) - 1 && d[4] >= frameTicks(d[0], d[5], d[7]);
  }

  static void resetAnimTimer(int d[]) {
    d[4] = 0;
    d[7] = 0;
  }

  /** Frame times of the set's anims are multiplied by n. */
  static void setPartFlags(int set, int n) {
    partScale[set] = n;
  }

  static void advanceAnim(int d[]) {
    int ticks = frameTicks(d[0], d[5], d[7]);
    // When the last frame's time is up, a loop restarts at frame 0. A one-shot stays with d[4] at
    // its ticks, so isAnimAtEnd keeps answering true.
    if(d[4] >= ticks) {
      if(d[1] != 0) {
        d[7] = 0;
        d[4] = 0;
      }
      return;
    }
    // Only a frame before the last moves on. The last frame's counter stops at its ticks.
    if(++d[4] >= ticks && d[7] < frameCount(d[0], d[5]) - 1) {
      d[7]++;
      d[4] = 0;
    }
  }

  static int frameCount(int set, int anim) {
    switch(set) {
      case 0:
        return anim == 0 ? 9 : anim == 2 ? 3 : 1;
      case 1:
        return anim == 0 ? 8 : anim == 1 ? 1 : 2;
      case 3:
        return anim >= 8 && anim <= 15 ? 1 : anim == 32 ? 3 : anim > 32 ? 4 : 2;
      case 4:
        return anim >= 4 && anim <= 7 || anim >= 12 && anim <= 15 ? 1 : anim >= 8 ? 3 : 2;
      default:
        return 2;
    }
  }

  /**
   * Pitcher: frame 5 of the pitch releases the ball for one tick, frames 6 and 7 outlast the
   * slowest pitch. Batter: a quick start to the swing, two ticks on each contact frame.
   */
  static int frameTicks(int set, int anim, int f) {
    int ticks = 3;
    if(set == 0 && anim == 0)
      ticks = f < 5 ? 2 : f == 5 ? 1 : f < 8 ? 20 : 2;
    else
    if(set == 1)
      ticks = anim == 1 || anim == 0 && f < 3 ? 1 : 2;
    // partScale slows a whole set. A set above 5 would fall outside partScale.
    return ticks * partScale[set];
  }

  /** Queues a frame to draw after all units, by layer (1 back, 3 front) and then by y. */
  static void insertAnimSorted(int d[], int layer) {
    int i = drawCount++;
    // The comparison is strictly greater, so frames with equal layer and y keep the order they
    // were queued in. The queue holds at most 16.
    while(i > 0 && (drawLayers[i - 1] > layer || drawLayers[i - 1] == layer && drawQueue[i - 1][3] > d[3])) {
      drawQueue[i] = drawQueue[i - 1];
      drawLayers[i] = drawLayers[i - 1];
      i--;
    }
    drawQueue[i] = d;
    drawLayers[i] = layer;
  }

  /** Drops the queued frames; nothing else is cached. */
  static void releaseAllAssets() {
    for(int i = 0; i < drawQueue.length; i++)
      drawQueue[i] = null;
    drawCount = 0;
  }

  // ---------------------------------------------------------------- messages and sound

  static void showMessage(String text, int x, int y, int ticks, boolean hold) {
    messageText = text;
    messageX = x;
    messageY = y;
    messageTicks = ticks;
    messageHold = hold;
  }

  static void playSound(int id) {
    try {
      Manager.playTone(60 + id, 80, 60);
    } catch(Throwable e) {
    }
  }

  // ---------------------------------------------------------------- the tick

  /** One tick: keys, the scene, the scripted units, the animations, the camera. */
  static void updateGame() {
    previousKeys = currentKeys;
    // keyPressed also sets pressedKeys, so a key pressed and released between two ticks still
    // shows in currentKeys for one tick.
    currentKeys = heldKeys | pressedKeys;
    pressedKeys = 0;
    // held is read before the countdown, so a held message of n ticks freezes the scene, the units
    // and the animations for n ticks. This is how "HIT BY PITCH" and "BALL FOUR" stop the play.
    boolean held = messageHold && messageTicks > 0;
    if(messageTicks > 0)
      messageTicks--;
    if(held)
      return;
    updateScene();
    // These counters run after updateScene. A scene entered this tick therefore has sceneTicks 1
    // on the next one.
    frame++;
    sceneTicks++;
    if(scene == TITLE || scene == GAME_OVER)
      return;
    boolean pitchView = isPitchView();
    for(int i = 0; i < 16; i++) {
      BattleUnit unit = sprites[i];
      // The ball moves in every view. Batter and pitcher (10, 11) move only in the pitch view;
      // fielders and runners move only in the field view.
      if(unit != null && unit.isScripted && (i == 0 || (i == 10 || i == 11) == pitchView))
        unit.updateSpriteForLane();
    }
    // afterUnits reads the states the units set this tick, so it must run before the animations
    // advance.
    afterUnits();
    for(int i = 0; i < 16; i++)
      if(sprites[i] != null)
        advanceAnim(sprites[i].spriteData);
    if(!pitchView)
      updateCamera(false);
    if(sliderCount > 0)
      sliderCount--;
  }

  static boolean isPitchView() {
    return scene == 1 || scene == 7 || scene == 40;
  }

  private static boolean anyKeyPressed() {
    return (currentKeys & ~previousKeys) != 0;
  }

  private static void updateScene() {
    switch(scene) {
      case TITLE:
        if(anyKeyPressed())
          newGame();
        return;

      case GAME_OVER:
        if(sceneTicks > 10 && anyKeyPressed())
          changeScene(TITLE);
        return;

      case 1:
      case 7:
        updatePitchView();
        return;

      case 40:
        flipFlag = false;
        awardFirst();
        finishAtBat();
        return;

      case 15:
        // Every runner trots on: one standing on first to third sets off for the next base.
        for(int i = 12; i < 16; i++) {
          BattleUnit runner = sprites[i];
          if(runner != null && runner.state == 3 && runner.lane >= 1 && runner.lane <= 3) {
            runner.targetLane = runner.lane + 1;
            runner.state = 1;
            runner.flags = 1;
          }
        }
        countDownPlay();
        return;

      case 27:
        // The walk to the dugout: the waiting scorers walk too, until each arrives.
        for(int i = 12; i < 16; i++)
          if(sprites[i] != null && sprites[i].state == 7 && sprites[i].ticksLeft > 0) {
            sprites[i].isScripted = true;
            timeLeft = 2000;
          }
        countDownPlay();
        return;

      case 5:
        countDownPlay();
        return;

      case 8: {
        boolean walking = false;
        // Fielders 1..9 always exist here, because placeFielders runs before every half.
        for(int i = 1; i <= 9; i++)
          walking |= sprites[i].isScripted;
        if(!walking)
          changeSides();
        return;
      }

      case 17:
      case 18:
        // 30 ticks is about 2.1 s.
        if(sceneTicks > 30)
          startAtBat();
        return;

      default:
        return;
    }
  }

  private static void countDownPlay() {
    timeLeft -= frameDelta;
    if(timeLeft <= 0)
      endPlay();
  }

  /** What the canvas checks once the units have moved. */
  private static void afterUnits() {
    BattleUnit ball = sprites[0];
    // A pitch (ball state 1..4) whose flags read 257 ends the pitch view. hitTicks then starts the
    // pause counted in updatePitchView.
    if((scene == 1 || scene == 7) && ball.flags == 257 && ball.state >= 1 && ball.state <= 4) {
      ball.state = 7;
      hitTicks = 0;
    }
    // For team 1, a fielder stays scripted only while its state is 2. Scene 8 waits until none is
    // scripted.
    if(scene == 8 && defenseTeam == 1)
      for(int i = 1; i <= 9; i++)
        if(sprites[i].state != 2)
          sprites[i].isScripted = false;
    // A walk-off home run ends the game once the trot is over, with all its runs.
    if(inning >= LAST_INNING && half == 1 && score[1] > score[0] && scene != GAME_OVER && scene != 15 && scene != 27)
      changeScene(GAME_OVER);
  }

  // ---------------------------------------------------------------- scenes

  static void changeScene(int newScene) {
    // The scene is set before its setup runs, so the setup code and the scoreboard see the new
    // scene.
    scene = newScene;
    sceneTicks = 0;
    needsRepaint = true;
    switch(newScene) {
      case 1:
      case 7:
        setUpAtBat();
        break;

      case 5:
        openFieldView();
        break;

      case 8:
        walkOff();
        break;

      case 17:
      case 18:
        positionInfielders(true);
        for(int i = 1; i <= 9; i++)
          queueAnim(sprites[i].spriteData, 0);
        hideActivePlayers();
        lookAt(sprites[1]);
        updateCamera(true);
        showMessage(teamNames[defenseTeam] + " TAKE THE FIELD", 64, 40, 25, false);
        break;

      case 40:
        sprites[0].isScripted = false;
        showMessage("HIT BY PITCH", 64, 48, 15, true);
        break;

      case GAME_OVER:
        releaseAllAssets();
        break;

      default:
        break;
    }
  }

  /** A new game: the player's team bats first against the CPU's fielders. */
  static void newGame() {
    for(int i = 0; i < 16; i++)
      sprites[i] = null;
    score[0] = 0;
    score[1] = 0;
    inningRuns = 0;
    inning = 1;
    half = 0;
    offenseTeam = 0;
    defenseTeam = 1;
    versusMode = true;
    batterIndices[0] = 0;
    batterIndices[1] = 0;
    outsRecorded = 0;
    clearBases();
    BattleUnit.ball = new BattleUnit(0, 8192, 12032, 256, 256, false, false);
    loadDefense();
    placeFielders();
    // Scenes 17 and 18 share a setup. startAtBat then picks 7 while the player bats and 1 while he
    // pitches.
    changeScene(18);
  }

  private static void clearBases() {
    for(int i = 12; i < 16; i++)
      sprites[i] = null;
    for(int i = 0; i < 3; i++)
      runnersOnBase[i] = 0;
    BattleUnit.unitCount = 0;
    activeBall = null;
  }

  /** New fielders of the defending team at their posts; loadStats reads defenseTeam. */
  private static void placeFielders() {
    for(int i = 1; i <= 9; i++)
      new BattleUnit(i, POST_X[i], POST_Y[i], 768, 1536, true, false);
  }

  private static void startAtBat() {
    // Only scene 1 takes the pitch keys and draws the aim cross.
    changeScene(versusMode ? 7 : 1);
  }

  /**
   * The at-bat: the ball in the pitcher's hand, the batter at his side of the plate, the count
   * 0-0 unless a foul brings the same batter back.
   */
  private static void setUpAtBat() {
    positionInfielders(true);
    BattleUnit ball = sprites[0];
    ball.resetState();
    BattleUnit pitcher = new BattleUnit(11, 8192, 12288, 1280, 2816, true, false);
    pitcher.isPlayerControlled = true;
    BattleUnit batter = new BattleUnit(10, 3584, 15744, 1536, 3840, versusMode, false);
    batter.loadBatterStats();
    // A side-1 batter stands at 12800 raw (100 px). Any other stays at 3584 (28 px).
    if(batter.side == 1)
      batter.posX = 12800;
    setAnimPos(batter.spriteData, batter.posX >> 7, batter.posY >> 7);
    // sameBatter is used once: a foul keeps the count for this at-bat only.
    if(!sameBatter) {
      ballCount = 0;
      strikeCount = 0;
    }
    sameBatter = false;
    ballX = 0;
    frame = 0;
    tick = 300;
    hitTicks = -1;
    atBatOver = false;
    flipFlag = false;
    viewX = 0;
    viewY = 0;
    followBall = false;
    targetIndex = 0;
    pitchInFlight = false;
    needsRepaint = true;
  }

  private static void updatePitchView() {
    BattleUnit ball = sprites[0];
    BattleUnit pitcher = sprites[11];
    if(hitTicks >= 0) {
      // hitTicks starts at 0 on contact; its 15th count here opens the field view.
      if(++hitTicks > 14) {
        hitTicks = -1;
        changeScene(5);
      }
      return;
    }
    if(atBatOver) {
      finishAtBat();
      return;
    }
    // The pitcher's one-shot anim 2 is replaced by anim 1 once its last frame has run.
    if(pitcher.spriteData[5] == 2 && isAnimAtEnd(pitcher.spriteData))
      setAnimQueue(pitcher.spriteData, 1, false);
    if(!pitcher.isPlayerControlled || pitcher.state != 4 || ball.state != 0)
      return;
    if(versusMode) {
      // While the player bats, the CPU pitcher throws once frame passes 20, about 1.4 s into the
      // at-bat. setUpAtBat sets frame back to 0.
      if(frame > 20) {
        pitcher.state = 1;
        ballX = 0;
      }
      return;
    }
    // 0x40008 is UP or digit 2 (1 << 3), 0x200200 is DOWN or 8, 0x80020 is LEFT or 4, and 0x100080
    // is RIGHT or 6. Each tick a key is held moves the aim 128 raw units, one pixel, inside the
    // clamps.
    if((heldKeys & 0x40008) != 0)
      targetY = Math.max(8256, targetY - 128);
    if((heldKeys & 0x200200) != 0)
      targetY = Math.min(14400, targetY + 128);
    if((heldKeys & 0x80020) != 0)
      targetX = Math.max(3072, targetX - 128);
    if((heldKeys & 0x100080) != 0)
      targetX = Math.min(13312, targetX + 128);
    int oldType = pitchType;
    // Digits 1, 3, 7 and 9 (bits 4, 16, 256 and 1024) pick pitch types 1 to 4.
    if(isPressed(4))
      pitchType = 1;
    if(isPressed(16))
      pitchType = 2;
    if(isPressed(256))
      pitchType = 3;
    if(isPressed(1024))
      pitchType = 4;
    if(pitchType != oldType)
      needsRepaint = true;
    // FIRE or digit 5 (0x400040) throws. The ball's state becomes the pitch type.
    if(isPressed(0x400040)) {
      ball.state = pitchType;
      ball.targetX = targetX;
      ball.targetY = targetY;
      pitcher.state = 1;
      sprites[10].isScripted = true;
      ballX = 0;
    }
  }

  /** After a strikeout, a walk or a hit batter: the next batter, or the change after three outs. */
  private static void finishAtBat() {
    atBatOver = false;
    if(outsRecorded >= 3) {
      changeScene(8);
      return;
    }
    nextBatter();
    startAtBat();
  }

  static void nextBatter() {
    batterIndices[offenseTeam] = (batterIndices[offenseTeam] + 1) % 9;
  }

  /** The pitch is past the catcher: counts it; 0 ends the at-bat, otherwise the ball goes back. */
  static int handleSwingResult() {
    int anim = sprites[10].spriteData[5];
    needsRepaint = true;
    // A swing (batter anim 0 or 2) or zone 1 is a strike. Anything else is a ball.
    if(anim == 0 || anim == 2 || BattleUnit.zone == 1) {
      if(++strikeCount == 3) {
        endAtBat(true);
        return stopPitch();
      }
      showMessage(anim == 0 || anim == 2 ? "SWING STRIKE" : "STRIKE", 64, 48, 12, false);
      return 1;
    }
    if(++ballCount == 4) {
      showMessage("BALL FOUR", 64, 48, 15, true);
      awardFirst();
      return stopPitch();
    }
    showMessage("BALL", 64, 48, 12, false);
    return 1;
  }

  private static int stopPitch() {
    sprites[0].isScripted = false;
    sprites[0].isHidden = true;
    atBatOver = true;
    return 0;
  }

  /** A walk or a hit batter: forced runners move up, one forced home scores, the batter to first. */
  static void awardFirst() {
    BattleUnit first = findFielderByNumber(1);
    if(first != null)
      forceOn(first);
    // The constructor starts the runner running: he stands on first instead.
    standOnBase(new BattleUnit(12, 51584, 59904, 1, 1536, false, false), 1);
    needsRepaint = true;
  }

  /** The runner moves up one base, forcing on the one standing there; one forced home scores. */
  private static void forceOn(BattleUnit runner) {
    // A runner forced from third scores at once and leaves the field. There is no wait beside
    // home.
    if(runner.lane == 3) {
      recordRun(runner, false);
      return;
    }
    BattleUnit ahead = findFielderByNumber(runner.lane + 1);
    // The runner ahead moves up first, so the chain of forces works from the lead runner back.
    if(ahead != null)
      forceOn(ahead);
    runner.setLane(runner.lane + 1);
  }

  private static void standOnBase(BattleUnit runner, int base) {
    runner.setLane(base);
    runner.state = 3;
    runner.flags = 4;
    runner.velX = 0;
    runner.velY = 0;
  }

  /** Clears the crossing dot after contact. */
  static void resetPitchState() {
    ballX = 0;
  }

  /** Batter, pitcher and ball are not drawn once the pitch view is left. */
  static void hideActivePlayers() {
    sprites[0].isHidden = true;
    if(sprites[10] != null)
      sprites[10].isHidden = true;
    if(sprites[11] != null)
      sprites[11].isHidden = true;
  }

  /** Keeps the runner on each base as the tag-up list, and the lineup for a foul. */
  static void saveLineup() {
    for(int i = 0; i < 3; i++)
      runnersOnBase[i] = 0;
    for(int i = 12; i < 16; i++) {
      BattleUnit runner = sprites[i];
      // savedLanes is indexed by slot minus 12 and keeps each runner's base at the hit.
      savedLanes[i - 12] = runner == null ? 0 : runner.lane;
      if(runner != null && runner.lane >= 1 && runner.lane <= 3)
        runnersOnBase[runner.lane - 1] = runner.slotIndex;
    }
  }

  /** The batted ball comes into the field view with the batter-runner at home. */
  private static void openFieldView() {
    hideActivePlayers();
    BattleUnit ball = sprites[0];
    ball.posX = cameraTargetX;
    ball.posY = 72064;
    BattleUnit.altitude = savedCamera;
    ball.velX = BattleUnit.savedVelX;
    ball.velY = BattleUnit.savedVelY;
    BattleUnit.climbSpeed = BattleUnit.savedVelZ;
    BattleUnit.isBouncing = false;
    ball.state = 5;
    ball.flags = 257;
    ball.isHidden = false;
    ball.isScripted = true;
    for(int i = 1; i <= 9; i++) {
      sprites[i].state = 3;
      sprites[i].flags = 16;
    }
    for(int i = 12; i < 16; i++)
      if(sprites[i] != null)
        sprites[i].isScripted = true;
    // activeBall is the batter-runner, made at home plate.
    activeBall = new BattleUnit(12, 39424, 72064, 0, 1536, true, false);
    // The play ends 2000 ms after this unless a scene resets timeLeft.
    timeLeft = 2000;
    frame = 0;
    lookAt(activeBall);
    updateCamera(true);
    ball.predictLanding();
    if(!versusMode && targetIndex > 0)
      setCameraTarget(0, 0, sprites[targetIndex], false);
  }

  /** The play is over: scorers leave, the rest stand on their bases, then the next batter. */
  static void endPlay() {
    int left = 0;
    for(int i = 12; i < 16; i++) {
      BattleUnit runner = sprites[i];
      if(runner == null)
        continue;
      // Scorers (laneOffset 512) and runners in state 0 or 4 and up leave the field.
      if(runner.laneOffset == 512 || runner.state == 0 || runner.state >= 4) {
        removeSprite(runner);
        continue;
      }
      // A runner still at home (lane 4) is put on first.
      standOnBase(runner, runner.lane == 4 ? 1 : runner.lane);
      left++;
    }
    // unitCount must match the runners left on the field.
    BattleUnit.unitCount = left;
    activeBall = null;
    // On the third out no bases are settled and no batter changes; walkOff clears the bases.
    if(outsRecorded >= 3) {
      changeScene(8);
      return;
    }
    settleBases();
    // After a foul, sameBatter keeps the same batter.
    if(!sameBatter)
      nextBatter();
    startAtBat();
  }

  /**
   * Two runners on one base: the one there first, forced off it by the runner behind, moves up as
   * on a walk; otherwise the one who came last goes back to the base he left.
   */
  private static void settleBases() {
    // Bases are settled from third down, so a runner sent back to base − 1 is settled when the
    // loop reaches that base.
    for(int base = 3; base >= 1; base--) {
      BattleUnit first = null;
      BattleUnit last = null;
      for(int i = 12; i < 16; i++) {
        BattleUnit runner = sprites[i];
        if(runner == null || runner.lane != base)
          continue;
        if(first == null)
          first = runner;
        else
        if(savedLanes[i - 12] > savedLanes[first.slotIndex - 12]) {
          last = first;
          first = runner;
        } else
          last = runner;
      }
      if(last == null)
        continue;
      if(first.laneStatus() > 0)
        forceOn(first);
      else
        standOnBase(last, base - 1);
    }
  }

  /** Three outs: the fielding team walks to its dugout. */
  private static void walkOff() {
    outsRecorded = 0;
    ballCount = 0;
    strikeCount = 0;
    clearBases();
    sprites[0].isScripted = false;
    sprites[0].isHidden = true;
    clearDefenderFlags();
    clearSpecialFlags();
    followBall = false;
    for(int i = 1; i <= 9; i++) {
      BattleUnit fielder = sprites[i];
      fielder.isPlayerControlled = false;
      fielder.isScripted = true;
      fielder.isHidden = false;
      if(defenseTeam == 0) {
        // The raw point is 380, 593 px. The other team heads for 206, 593 px.
        fielder.targetX = 48640;
        fielder.targetY = 75904;
        fielder.aimAtTarget(fielder.moveSpeed);
        fielder.state = 2;
        queueAnim(fielder.spriteData, fielder.directionFrame(fielder.velX, fielder.velY, 0));
      } else {
        fielder.moveTo(26368, 75904);
      }
    }
    // With no focus, updateCamera returns at once and the view stays at 230, 496.
    focusSprite = null;
    viewX = 230;
    viewY = 496;
    showMessage("CHANGE: " + inningRuns + (inningRuns == 1 ? " RUN" : " RUNS"), 64, 40, 25, false);
  }

  /** The other team bats: innings, the end of the game, the new defense at its posts. */
  static void changeSides() {
    if(half == 0) {
      half = 1;
      // At the end of a top half in the last inning or later, a home lead ends the game without a
      // bottom half.
      if(inning >= LAST_INNING && score[1] > score[0]) {
        changeScene(GAME_OVER);
        return;
      }
    } else {
      // After a bottom half, a tie goes on to another inning.
      if(inning >= LAST_INNING && score[0] != score[1]) {
        changeScene(GAME_OVER);
        return;
      }
      half = 0;
      inning++;
    }
    // Team 0 bats in the top half and team 1 in the bottom. versusMode means team 0, the player's,
    // is batting.
    offenseTeam = half;
    defenseTeam = 1 - half;
    versusMode = offenseTeam == 0;
    inningRuns = 0;
    outsRecorded = 0;
    clearBases();
    loadDefense();
    placeFielders();
    changeScene(versusMode ? 18 : 17);
  }

  // ---------------------------------------------------------------- play outcomes

  /** A fair ball came down in play or hit the fence. */
  static void resetPlayState() {
    for(int i = 0; i < 3; i++)
      runnersOnBase[i] = 0;
    pitchInFlight = false;
  }

  /** A foul: a strike below two, the batter-runner leaves, the runners go back, the same batter. */
  static void finishHalfInning(boolean inFoulGround) {
    // A foul adds a strike only below two.
    if(strikeCount < 2)
      strikeCount++;
    needsRepaint = true;
    showMessage("FOUL", 64, 48, 15, true);
    BattleUnit ball = sprites[0];
    ball.isScripted = false;
    ball.flags = 0;
    ball.velX = 0;
    ball.velY = 0;
    resetPlayState();
    if(activeBall != null) {
      removeSprite(activeBall);
      // The batter-runner leaves the field, so the unit count goes down with him.
      BattleUnit.unitCount--;
      activeBall = null;
    }
    for(int i = 12; i < 16; i++)
      if(sprites[i] != null && savedLanes[i - 12] > 0)
        standOnBase(sprites[i], savedLanes[i - 12]);
    sameBatter = true;
    // With timeLeft at 0, the next countDownPlay ends the play at once, and endPlay keeps the same
    // batter.
    timeLeft = 0;
  }

  /** A home run: the ball is gone, every runner trots home. */
  static void enterDefense() {
    BattleUnit ball = sprites[0];
    ball.isScripted = false;
    ball.isHidden = true;
    ball.flags = 0;
    ball.velX = 0;
    ball.velY = 0;
    BattleUnit.hasLaunched = true;
    resetPlayState();
    soloHitter = true;
    // soloHitter stays true only if the batter-runner is the only runner.
    for(int i = 12; i < 16; i++)
      if(sprites[i] != null && sprites[i] != activeBall)
        soloHitter = false;
    // Nobody fields a ball out of the park: a fielder left chasing or covering would walk into the
    // fence and be handed the stopped ball.
    for(int i = 1; i <= 9; i++)
      sprites[i].returnToBase();
    clearSpecialFlags();
    followBall = false;
    if(activeBall != null)
      lookAt(activeBall);
    showMessage("HOME RUN!", 64, 40, 30, false);
    playSound(12);
    // The scene is set directly: there is no changeScene setup, and sceneTicks keeps counting.
    scene = 15;
    needsRepaint = true;
  }

  /** A batted ball caught on the fly: the batter-runner is out, runners must tag up. */
  static void startNextHalf() {
    BattleUnit runner = activeBall;
    if(runner == null)
      return;
    // The count never drops below zero here.
    if(BattleUnit.unitCount > 0)
      BattleUnit.unitCount--;
    activeBall = null;
    removeSprite(runner);
    endAtBat(false);
  }

  /** One out; the third ends the half when the play stops. */
  static void endAtBat(boolean strikeout) {
    outsRecorded++;
    needsRepaint = true;
    showMessage(strikeout ? "STRIKE OUT!" : "OUT!", 64, 48, 15, strikeout);
    playSound(0);
  }

  /** One run for the batting team; with wait the scorer stands beside home until the play ends. */
  static void recordRun(BattleUnit runner, boolean wait) {
    score[offenseTeam]++;
    inningRuns++;
    needsRepaint = true;
    playSound(7);
    if(!wait) {
      removeSprite(runner);
      BattleUnit.unitCount--;
      return;
    }
    runner.velX = 0;
    runner.velY = 0;
    if(scene == 15 && runner == activeBall) {
      // Every run of a home run counts: a runner the batter passed on the trot, or one held at
      // home to tag up, scores with him.
      for(int i = 12; i < 16; i++)
        if(sprites[i] != null && sprites[i] != runner && !hasScored(sprites[i])) {
          // laneOffset is set before the call, so the called recordRun takes the waiting path and
          // this loop does not count him again.
          sprites[i].laneOffset = 512;
          recordRun(sprites[i], true);
        }
      // The batter heads for a point 6 px right of and 6 px below home.
      runner.targetX = 39424 + (6 << 7);
      runner.targetY = 72064 + (6 << 7);
      runner.aimAtTarget(runner.moveSpeed);
      runner.state = 4;
      scene = 27;
      return;
    }
    int waiting = 0;
    for(int i = 12; i < 16; i++)
      if(sprites[i] != null && sprites[i] != runner && hasScored(sprites[i]) && !sprites[i].isScripted)
        waiting++;
    // Waiting scorers line up beside home: the first 14 px to the right, the next 24 px, then 34
    // px.
    runner.posX = 39424 + ((14 + 10 * waiting) << 7);
    runner.posY = 72064 + (6 << 7);
    runner.state = 0;
    // The canvas stops updating a scorer: the rest of updateIdle would send him off again.
    runner.isScripted = false;
    // The pose is anim 13, 14 or 15 by place in line.
    queueAnim(runner.spriteData, 13 + Math.min(waiting, 2));
    showMessage("SCORE!", 64, 40, 15, false);
  }

  /** A run may count now: fewer than three outs and the runner is not held to tag up. */
  static boolean isRunnerFree(int slot) {
    if(outsRecorded >= 3)
      return false;
    for(int i = 0; i < 3; i++)
      if(runnersOnBase[i] == slot)
        return false;
    return true;
  }

  // ---------------------------------------------------------------- field view helpers

  private static int squaredPixels(BattleUnit unit, int x, int y) {
    // The distance is taken in pixels so the square fits in an int. Across the map a raw gap of
    // about 87000 would square to more than 7e9, while 616² + 680² is about 842000.
    int dx = (unit.posX - x) >> 7;
    int dy = (unit.posY - y) >> 7;
    return dx * dx + dy * dy;
  }

  /** The fielder nearest to a raw point. */
  static BattleUnit nearestDefender(int x, int y) {
    // On a tie the lower position number wins. Fielders 1..9 must exist.
    BattleUnit near = sprites[1];
    for(int i = 2; i <= 9; i++)
      if(squaredPixels(sprites[i], x, y) < squaredPixels(near, x, y))
        near = sprites[i];
    return near;
  }

  /** The runner nearest to a raw point, or null. */
  static BattleUnit nearestOwnFielder(int x, int y) {
    BattleUnit near = null;
    for(int i = 12; i < 16; i++)
      if(sprites[i] != null && (near == null || squaredPixels(sprites[i], x, y) < squaredPixels(near, x, y)))
        near = sprites[i];
    return near;
  }

  /** A fielder, not the one with the ball, standing on that base; 0 for none. */
  static int findDefenderByPosition(int base) {
    for(int i = 1; i <= 9; i++)
      if(!sprites[i].isPlayerControlled && sprites[i].currentLane() == base)
        return i;
    return 0;
  }

  /** A fielder is on its way to cover that base. */
  static boolean isBaseOccupied(int base) {
    for(int i = 1; i <= 9; i++)
      if(sprites[i].state == 2 && (sprites[i].flags & 0x100) != 0 && sprites[i].targetLane == base)
        return true;
    return false;
  }

  /**
   * The fielder chosen for the ball (targetIndex) stands on that base: a runner near it holds
   * short while the ball is loose. Once a fielder has the ball the runner comes on, and
   * checkOutAtBase decides the tag when he arrives.
   */
  static boolean isAssignedFielder(int base) {
    return targetIndex > 0 && sprites[targetIndex].currentLane() == base;
  }

  /** The fielder holding the ball, or null. */
  static BattleUnit findHighlightedDefender() {
    for(int i = 1; i <= 9; i++)
      if(sprites[i].isPlayerControlled)
        return sprites[i];
    return null;
  }

  private static boolean hasScored(BattleUnit runner) {
    return runner.laneOffset == 512;
  }

  /** The runner whose lane is n and who has not scored (4: the batter-runner at home), or null. */
  static BattleUnit findFielderByNumber(int n) {
    for(int i = 12; i < 16; i++)
      if(sprites[i] != null && sprites[i].lane == n && !hasScored(sprites[i]))
        return sprites[i];
    return null;
  }

  /** The lead runner: the largest laneOffset short of 512, or null. */
  static BattleUnit findBestBatter() {
    BattleUnit lead = null;
    for(int i = 12; i < 16; i++)
      if(sprites[i] != null && !hasScored(sprites[i]) && (lead == null || sprites[i].laneOffset > lead.laneOffset))
        lead = sprites[i];
    return lead;
  }

  /** The lead runner between bases, or null. */
  static BattleUnit laneMarker() {
    BattleUnit lead = null;
    for(int i = 12; i < 16; i++)
      if(sprites[i] != null && sprites[i].laneMarkerType() == 0 && (lead == null || sprites[i].laneOffset > lead.laneOffset))
        lead = sprites[i];
    return lead;
  }

  private static boolean isRunning(BattleUnit runner) {
    return runner.state == 1 || runner.state == 2;
  }

  /** The farthest base a runner runs to; else the base after the lead runner's; 1 with none. */
  static int maxBaseReached() {
    int max = 0;
    for(int i = 12; i < 16; i++)
      if(sprites[i] != null && !hasScored(sprites[i]) && isRunning(sprites[i]) && sprites[i].targetLane > max)
        max = sprites[i].targetLane;
    if(max > 0)
      return max;
    BattleUnit lead = findBestBatter();
    // With no runner, or only the batter-runner at home, the answer is first base.
    if(lead == null || lead.lane == 4)
      return 1;
    return lead.lane + 1;
  }

  /** Runners whose lane is base; with arriving, also those running to it. */
  static int countFieldersAt(int base, boolean arriving) {
    int count = 0;
    for(int i = 12; i < 16; i++) {
      BattleUnit runner = sprites[i];
      if(runner != null && !hasScored(runner) && (runner.lane == base || arriving && isRunning(runner) && runner.targetLane == base))
        count++;
    }
    return count;
  }

  /**
   * Other runners, not scored, on a lower base (home before first counts as 0), or on his base
   * having come from a lower one at the hit: the batter-runner on first still forces the runner
   * who stood there.
   */
  static int countFieldersBehind(BattleUnit runner) {
    int count = 0;
    for(int i = 12; i < 16; i++) {
      BattleUnit other = sprites[i];
      if(other != null && other != runner && !hasScored(other) && ((other.lane == 4 ? 0 : other.lane) < runner.lane
          || other.lane == runner.lane && savedLanes[i - 12] < savedLanes[runner.slotIndex - 12]))
        count++;
    }
    return count;
  }

  /** Fielders chasing the ball, but sprites[except], go back to their posts; near: within 64 px. */
  static void stopNearbyFielders(boolean near, int except) {
    for(int i = 1; i <= 9; i++) {
      BattleUnit fielder = sprites[i];
      if(i == except || (fielder.flags & 0x480) == 0 || fielder.isPlayerControlled)
        continue;
      // 4096 is 64².
      if(near && squaredPixels(fielder, sprites[0].posX, sprites[0].posY) > 4096)
        continue;
      fielder.returnToBase();
    }
  }

  static void clearSpecialFlags() {
    targetIndex = 0;
  }

  static void clearDefenderFlags() {
    for(int i = 1; i <= 9; i++)
      if(sprites[i] != null)
        sprites[i].needsRefresh = false;
  }

  /** true: everyone at the posts in the pre-pitch pose; false: infielders cover, pitcher home. */
  static void positionInfielders(boolean atPosts) {
    for(int i = 1; i <= 9; i++) {
      BattleUnit fielder = sprites[i];
      if(atPosts) {
        fielder.posX = POST_X[i];
        fielder.posY = POST_Y[i];
        fielder.velX = 0;
        fielder.velY = 0;
        fielder.ticksLeft = 0;
        fielder.state = 0;
        fielder.flags = 16;
        fielder.moveMode = 1;
        fielder.isPlayerControlled = false;
        fielder.needsRefresh = false;
        fielder.isScripted = true;
        fielder.isHidden = false;
        setAnimQueue(fielder.spriteData, 8, false);
      } else
      if(i != 2 && i <= 5 && (fielder.flags & 0x480) == 0 && !fielder.isPlayerControlled) {
        fielder.runToBase(i == 1 ? 4 : i - 2, false);
      }
    }
  }

  /** The steered fielder's number, 0 if none. */
  static int currentLane() {
    for(int i = 1; i <= 9; i++)
      if(sprites[i].needsRefresh)
        return i;
    return 0;
  }

  /** The camera follows unit looking ahead by (dx, dy); a fielder becomes the steered one. */
  static void setCameraTarget(int dx, int dy, BattleUnit unit, boolean quick) {
    focusSprite = unit;
    // The look-ahead is at most ±5120 raw, 40 px.
    lookX = Math.max(-5120, Math.min(5120, dx));
    lookY = Math.max(-5120, Math.min(5120, dy));
    // Only while the CPU bats does a fielder become the steered one.
    if(!versusMode && unit.unitType >= 1 && unit.unitType <= 9) {
      clearDefenderFlags();
      unit.needsRefresh = true;
    }
    if(quick)
      updateCamera(true);
  }

  private static void lookAt(BattleUnit unit) {
    focusSprite = unit;
    lookX = 0;
    lookY = 0;
  }

  static void updateCamera(boolean quick) {
    if(focusSprite == null)
      return;
    // Raw units >> 7 are pixels. Subtracting 64 centres the focus in the 128 px view.
    int x = ((focusSprite.posX + lookX) >> 7) - 64;
    int y = ((focusSprite.posY + lookY) >> 7) - 64;
    if(!quick) {
      // The camera moves a quarter of the larger gap per tick, but at least 6 px. A 100 px gap
      // takes a 25 px step.
      int step = Math.max(6, Math.max(Math.abs(x - viewX), Math.abs(y - viewY)) >> 2);
      x = viewX + Math.max(-step, Math.min(step, x - viewX));
      y = viewY + Math.max(-step, Math.min(step, y - viewY));
    }
    // The map is 77 × 85 cells of 8 px, that is 616 × 680 px. The view is clamped so its 128 px
    // window stays on the map: x in 0..488, y in 0..552.
    viewX = Math.max(0, Math.min(616 - 128, x));
    viewY = Math.max(0, Math.min(680 - 128, y));
  }

  // ---------------------------------------------------------------- drawing

  protected void paint(Graphics g) {
    // The 128 × 128 play area is centred, with black around it on larger screens.
    int ox = (getWidth() - 128) / 2;
    int oy = (getHeight() - 128) / 2;
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.translate(ox, oy);
    g.setClip(0, 0, 128, 128);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    if(scene == TITLE) {
      g.setColor(0x206020);
      g.fillRect(0, 0, 128, 128);
      drawText(g, "BASEBALL", 64, 30);
      drawText(g, teamNames[0] + " v " + teamNames[1], 64, 60);
      drawText(g, "PRESS A KEY", 64, 96);
    } else
    if(scene == GAME_OVER) {
      g.setColor(0x202060);
      g.fillRect(0, 0, 128, 128);
      drawText(g, "GAME OVER", 64, 20);
      drawText(g, teamNames[0] + " " + score[0], 64, 46);
      drawText(g, teamNames[1] + " " + score[1], 64, 62);
      // GAME_OVER is entered only when the scores differ, so a tie never reaches this.
      drawText(g, teamNames[score[0] > score[1] ? 0 : 1] + " WIN", 64, 86);
    } else {
      if(isPitchView())
        drawPitchView(g);
      else
        drawFieldView(g);
      drawScoreboard(g);
    }
    if(messageTicks > 0 && messageText != null)
      drawText(g, messageText, messageX, messageY);
    g.translate(-ox, -oy);
  }

  private static void drawText(Graphics g, String text, int x, int y) {
    g.setColor(0);
    // The text gets a 1 px black shadow.
    g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
    g.setColor(0xffffff);
    g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
  }

  private static void drawUnits(Graphics g, int from, int to, int skipFrom, int skipTo) {
    // The queue is emptied first so each paint draws only the frames queued in this pass.
    releaseAllAssets();
    for(int i = from; i <= to; i++)
      if((i < skipFrom || i > skipTo) && sprites[i] != null && !sprites[i].isHidden)
        sprites[i].paint(g);
    for(int i = 0; i < drawCount; i++)
      drawFrame(g, drawQueue[i]);
  }

  /** Each frame is a plain box of its set's size in its team's colour; the ball a white disc. */
  private static void drawFrame(Graphics g, int d[]) {
    int x = d[2];
    int y = d[3];
    int w;
    int h;
    int team = defenseTeam;
    switch(d[0]) {
      case 5: {
        int r = d[5] == 0 ? 2 : d[5] == 2 ? 6 : d[5] == 3 ? 3 : 4;
        g.setColor(0xffffff);
        g.fillArc(x - r / 2, y - r / 2, r, r, 0, 360);
        return;
      }
      case 0:
        w = 10;
        h = 22;
        break;
      case 1:
        w = 12;
        h = 30;
        // Sets 1 and 4 take the batting team's colour; the rest take the fielding team's.
        team = offenseTeam;
        break;
      case 4:
        w = 6;
        h = 12;
        team = offenseTeam;
        break;
      default:
        w = 6;
        h = 12;
        break;
    }
    g.setColor(TEAM_COLOURS[team]);
    // The box stands on its point: y is its bottom edge.
    g.fillRect(x - w / 2, y - h, w, h);
  }

  private static void drawPitchView(Graphics g) {
    g.setColor(0x30a030);
    g.fillRect(0, 0, 128, 70);
    g.setColor(0xb08850);
    g.fillRect(0, 70, 128, 58);
    g.setColor(0xffffff);
    g.fillRect(56, 119, 16, 4);
    g.drawRect(51, 75, 25, 27);
    BattleUnit ball = sprites[0];
    if(BattleUnit.showTrails && ball.state >= 1 && ball.state <= 4) {
      g.setColor(0xc0c0c0);
      // trailBuffer holds triples of size, x and y. At most 7 rings are drawn, each at least 2 px
      // wide.
      int count = Math.min(BattleUnit.trailCursor / 3, 7);
      for(int k = 0; k < count; k++) {
        int n = k * 3;
        int r = Math.max(2, BattleUnit.trailBuffer[n]);
        g.drawArc(BattleUnit.trailBuffer[n + 1] - r / 2, BattleUnit.trailBuffer[n + 2] - r / 2, r, r, 0, 360);
      }
    }
    if(ballX != 0) {
      g.setColor(ballColor);
      g.fillArc((ballX >> 7) - 2, (ballY >> 7) - 2, 5, 5, 0, 360);
    }
    // The pitch view draws the ball, batter and pitcher, not fielders 1..9.
    drawUnits(g, 0, 11, 1, 9);
    if(scene == 1 && sprites[11].isPlayerControlled && ball.state == 0) {
      g.setColor(0xffff00);
      int cx = targetX >> 7;
      int cy = targetY >> 7;
      g.drawLine(cx - 3, cy, cx + 3, cy);
      g.drawLine(cx, cy - 3, cx, cy + 3);
    }
  }

  private static void drawFieldView(Graphics g) {
    int c0 = viewX >> 3;
    int r0 = viewY >> 3;
    // 17 cells per row and column are one more than 128 / 8, which covers the part cells when the
    // view is not a multiple of 8.
    for(int r = r0; r <= r0 + 16; r++)
      for(int c = c0; c <= c0 + 16; c++) {
        g.setColor(CELL_COLOURS[readMapCell(1, c, r)]);
        g.fillRect((c << 3) - viewX, (r << 3) - viewY, 8, 8);
      }
    g.setColor(0xffffff);
    for(int b = 0; b < 4; b++)
      g.fillRect((BASE_X[b] >> 7) - viewX - 2, (BASE_Y[b] >> 7) - viewY - 2, 4, 4);
    BattleUnit holder;
    if(sliderCount > 0 && (holder = findHighlightedDefender()) != null) {
      g.setColor(0xd0c0a0);
      g.fillArc((holder.posX >> 7) - viewX - 6, (holder.posY >> 7) - viewY - 4, 12, 6, 0, 360);
    }
    // The field view skips batter and pitcher, and draws the ball (0) only in scene 5.
    drawUnits(g, scene == 5 ? 0 : 1, 15, 10, 11);
  }

  private static void drawScoreboard(Graphics g) {
    // The strings are rebuilt only when something changed. Team names need at least 3 chars for
    // substring.
    if(needsRepaint || !screenDrawn) {
      scoreLine = teamNames[0].substring(0, 3) + " " + score[0] + "-" + score[1] + " " + teamNames[1].substring(0, 3) + (half == 0 ? " T" : " B") + inning;
      countLine = "B" + ballCount + " S" + strikeCount + " O" + outsRecorded + (scene == 1 ? " " + PITCH_NAMES[pitchType] : "");
      baseMask = 0;
      for(int i = 12; i < 16; i++)
        if(sprites[i] != null && sprites[i].state == 3 && sprites[i].lane >= 1 && sprites[i].lane <= 3)
          baseMask |= 1 << sprites[i].lane;
      needsRepaint = false;
      screenDrawn = true;
    }
    g.setColor(0);
    g.fillRect(0, 0, 128, 11);
    g.fillRect(0, 117, 128, 11);
    g.setColor(0xffffff);
    g.drawString(scoreLine, 1, 0, Graphics.TOP | Graphics.LEFT);
    g.drawString(countLine, 1, 117, Graphics.TOP | Graphics.LEFT);
    for(int b = 1; b <= 3; b++) {
      // The base squares form a diamond: first on the right, second on top, third on the left.
      int x = b == 1 ? 122 : b == 2 ? 117 : 112;
      int y = b == 2 ? 118 : 122;
      if((baseMask & (1 << b)) != 0)
        g.fillRect(x, y, 4, 4);
      else
        g.drawRect(x, y, 3, 3);
    }
  }
}
