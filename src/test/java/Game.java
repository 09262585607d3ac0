import java.util.Random;
import org.microemu.app.Headless;

/** Starts the MIDlet once, the way MicroEmulator starts it, then drives the game tick by tick. */
final class Game {
  static BaseballCanvas canvas;

  static BaseballCanvas start() {
    if(canvas == null) {
      Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
      canvas = GameMidlet.controller;
    }
    BaseballCanvas.suspended = true;
    sleep(200);
    BaseballCanvas.random = new Random(7);
    BaseballCanvas.frameDelta = 70;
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
    canvas.keyPressed(keyCode);
    canvas.keyReleased(keyCode);
  }

  /** Ticks until the condition holds; false when it never did within max ticks. */
  static boolean tickUntil(java.util.function.BooleanSupplier condition, int max) {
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
}
