import java.util.Random;
import org.microemu.app.Headless;

/** Starts the MIDlet once, the way MicroEmulator starts it, then drives the game tick by tick. */
final class Game {
  static BaseballCanvas canvas;

  static BaseballCanvas start() {
    // Headless runs once per JVM. The MIDlet and canvas statics then carry over between tests, so
    // every call resets them below.
    if(canvas == null) {
      Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
      canvas = GameMidlet.controller;
    }
    // Holds the canvas's own loop so that only updateGame calls from the tests advance it. The
    // sleep lets a tick already under way finish.
    BaseballCanvas.suspended = true;
    sleep(200);
    // A fixed seed and tick length make CPU choices and movement repeat from run to run.
    BaseballCanvas.random = new Random(7);
    BaseballCanvas.frameDelta = 70;
    // Keys a previous test left held would otherwise steer this one.
    BaseballCanvas.heldKeys = 0;
    return canvas;
  }

  static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch(InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void tap(int keyCode) {
    // Both happen before any tick, and the canvas still counts the press once (see CoreTest).
    canvas.keyPressed(keyCode);
    canvas.keyReleased(keyCode);
  }

  /** Ticks until the condition holds; false when it never did within max ticks. */
  static boolean tickUntil(java.util.function.BooleanSupplier condition, int max) {
    // The condition is checked before each tick, so at most max ticks run and it is checked max +
    // 1 times.
    for(int i = 0; i < max; i++) {
      if(condition.getAsBoolean())
        return true;
      BaseballCanvas.updateGame();
    }
    return condition.getAsBoolean();
  }

  /** A new game brought to the pitch view: the player bats (scene 7) or pitches (scene 1). */
  static void atBat(boolean playerBats) {
    start();
    BaseballCanvas.changeScene(BaseballCanvas.TITLE);
    BaseballCanvas.newGame();
    if(!playerBats)
      BaseballCanvas.changeSides();
    tickUntil(() -> BaseballCanvas.scene == (playerBats ? 7 : 1), 100);
  }

  /**
   * A batted ball as swingBat leaves it (direction and elevation in 512ths of a turn, speed in
   * raw units a tick), taken up by the canvas as a hit and brought into the field view.
   */
  static void battedBall(int lateral, int elevation, int speed) {
    BattleUnit ball = BaseballCanvas.sprites[0];
    BaseballCanvas.saveLineup();
    BattleUnit.lateralOffset = lateral;
    BattleUnit.aimRange = elevation;
    // sine and cosine are scaled so that >> 16 brings the products back to raw units. The Z part
    // takes the cosine of elevation and the ground part its sine.
    int horizontal = (BattleUnit.sine(elevation) * speed) >> 16;
    BattleUnit.savedVelX = (BattleUnit.cosine(lateral) * horizontal) >> 16;
    BattleUnit.savedVelY = -((BattleUnit.sine(lateral) * horizontal) >> 16);
    BattleUnit.savedVelZ = (BattleUnit.cosine(elevation) * speed) >> 16;
    // (velY, -velX) is the ground velocity turned a quarter turn, then normalised.
    BattleUnit.aimVector[0] = BattleUnit.savedVelY;
    BattleUnit.aimVector[1] = -BattleUnit.savedVelX;
    ball.normalizeVector(BattleUnit.aimVector);
    BattleUnit.facingRight = lateral > 0;
    BattleUnit.hasLaunched = false;
    BattleUnit.targetIndex = -1;
    BaseballCanvas.focusSprite = ball;
    // 39424 is 308 << 7, the x of the second-base cell in CoreTest's map check.
    BaseballCanvas.cameraTargetX = 39424;
    BaseballCanvas.savedCamera = 300;
    BaseballCanvas.sprites[10].isScripted = false;
    ball.isScripted = false;
    ball.state = 1;
    ball.flags = 257;
    tickUntil(() -> BaseballCanvas.scene == 5, 30);
  }

  /** Walks the batter (four balls), then ticks to the next batter's first pitch. */
  static void walk() {
    // With three balls, zone 2 makes the next result ball four.
    BattleUnit.zone = 2;
    BaseballCanvas.ballCount = 3;
    BaseballCanvas.handleSwingResult();
    tickUntil(() -> BaseballCanvas.isPitchView() && BaseballCanvas.ballCount == 0 && BaseballCanvas.sprites[0].state == 0, 60);
  }

  /** Ticks until the play is over and the next pitch view is up. */
  static boolean playOver() {
    return tickUntil(() -> BaseballCanvas.isPitchView() && BaseballCanvas.sprites[0].state == 0, 3000);
  }
}
