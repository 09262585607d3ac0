/*
 * Drives the batting side through the emulated canvas. hitAPitch waits for each CPU pitch, then
 * either holds key 1 from the start or taps key 5 once the ball is low enough, and reports whether
 * the field view (scene 5) opened. The swing test checks ball, runner and camera state after
 * contact, and the bunt test checks that the launch speed stays small.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class BattingTest {

  /** Pitches until the batter, swinging (5) or squaring to bunt (1 held), hits one; false if never. */
  static boolean hitAPitch(boolean bunt) {
    // The lambdas below capture this reference, so they rely on slot 0 holding the same ball
    // object on every pitch.
    BattleUnit ball = BaseballCanvas.sprites[0];
    for(int pitch = 0; pitch < 15; pitch++) {
      assertTrue(Game.tickUntil(() -> BaseballCanvas.scene == 7 && ball.state == 0, 200));
      if(bunt)
        Game.canvas.keyPressed(Canvas.KEY_NUM1);
      // Waits for a scripted ball in flight (states 1 to 4) whose posY, shifted right by 7 bits,
      // has reached 104, which is the point to swing.
      assertTrue(Game.tickUntil(() -> ball.isScripted && ball.state >= 1 && ball.state <= 4 && (ball.posY >> 7) >= 104, 200));
      if(!bunt)
        Game.tap(Canvas.KEY_NUM5);
      // Contact turns into scene 5 within 40 ticks, and a miss goes on to the next pitch.
      if(Game.tickUntil(() -> BaseballCanvas.scene == 5, 40))
        return true;
      // The bunt key is released between tries so that each pitch gets a fresh press.
      Game.canvas.keyReleased(Canvas.KEY_NUM1);
    }
    return false;
  }

  @Test
  public void aSwingThatMeetsThePitchOpensTheFieldViewWithABatterRunnerAtHome() {
    Game.atBat(true);
    assertTrue("the CPU pitcher winds up by itself", Game.tickUntil(() -> BaseballCanvas.sprites[0].isScripted, 60));
    assertTrue(hitAPitch(false));
    BattleUnit ball = BaseballCanvas.sprites[0];
    assertEquals(5, ball.state);
    assertTrue("in flight", BattleUnit.altitude > 0);
    assertFalse(ball.isHidden);
    assertTrue(BaseballCanvas.sprites[10].isHidden);
    assertTrue(BaseballCanvas.sprites[11].isHidden);
    BattleUnit runner = BaseballCanvas.activeBall;
    assertNotNull(runner);
    assertEquals("the batter-runner leaves home", 4, runner.lane);
    assertEquals(1, runner.targetLane);
    assertEquals(3, BaseballCanvas.sprites[5].state);
    int x = BaseballCanvas.viewX;
    int y = BaseballCanvas.viewY;
    // A condition that is never true just advances 20 ticks.
    Game.tickUntil(() -> false, 20);
    assertTrue("the camera follows the play", x != BaseballCanvas.viewX || y != BaseballCanvas.viewY);
  }

  @Test
  public void aBuntGivesAWeakBall() {
    Game.atBat(true);
    assertTrue(hitAPitch(true));
    // On success hitAPitch returns with key 1 still held.
    Game.canvas.keyReleased(Canvas.KEY_NUM1);
    long vx = BattleUnit.savedVelX;
    long vy = BattleUnit.savedVelY;
    long vz = BattleUnit.savedVelZ;
    assertTrue(Math.sqrt(vx * vx + vy * vy + vz * vz) < 700);
  }
}
