/*
 * Tests inning and game transitions. thirdOut forces a called third strike with two outs through
 * handleSwingResult and ticks until the next pitch view or game over. With the player pitching,
 * team 1 bats in the bottom half. The tests set inning and score directly to reach the last-inning
 * rules: a lead after the third inning ends the game, a tie plays a fourth, and a home lead ends
 * it with no bottom half or partway through one. The pause test instead runs the real game thread
 * and watches the frame counter.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class InningsTest {

  /** A called third strike with two outs, then ticks until the next pitch view is up. */
  static void thirdOut() {
    // Zone 1 with no swing is judged a called strike, so two strikes and two outs make the third
    // out.
    BaseballCanvas.outsRecorded = 2;
    BaseballCanvas.strikeCount = 2;
    BattleUnit.zone = 1;
    BaseballCanvas.handleSwingResult();
    // By scene 8, which follows the third out, outsRecorded is back to zero.
    assertTrue(Game.tickUntil(() -> BaseballCanvas.scene == 8, 40));
    assertEquals(0, BaseballCanvas.outsRecorded);
    // 600 ticks cover the changeover, and either end state stops the wait.
    Game.tickUntil(() -> BaseballCanvas.isPitchView() || BaseballCanvas.scene == BaseballCanvas.GAME_OVER, 600);
  }

  @Test
  public void theThirdOutLeadsToTheOtherTeamBattingWithNoOuts() {
    Game.atBat(true);
    Game.walk();
    thirdOut();
    // Scene 1 is the pitching view, so the player now fields.
    assertEquals(1, BaseballCanvas.scene);
    assertEquals(1, BaseballCanvas.offenseTeam);
    assertEquals(0, BaseballCanvas.defenseTeam);
    assertFalse(BaseballCanvas.versusMode);
    assertEquals(0, BaseballCanvas.outsRecorded);
    assertEquals("no runners", 0, BattleUnit.unitCount);
    assertNull(BaseballCanvas.findBestBatter());
    assertEquals("the player's pitcher's data", 34, BaseballCanvas.strikeBuckets[0]);
    // half is 1 for the bottom of the inning.
    assertEquals(1, BaseballCanvas.half);
  }

  @Test
  public void theGameEndsAfterTheThirdInningWithTheLeaderTheWinner() {
    Game.atBat(false);
    BaseballCanvas.inning = 3;
    BaseballCanvas.score[0] = 2;
    BaseballCanvas.score[1] = 1;
    // The bottom of the third ends with team 0 ahead 2 to 1, so the game is over.
    thirdOut();
    assertEquals(BaseballCanvas.GAME_OVER, BaseballCanvas.scene);
    Game.tickUntil(() -> false, 12);
    // The first tap returns to the title. An update followed by a second tap starts a new game
    // with score and inning reset.
    Game.tap(Canvas.KEY_NUM5);
    BaseballCanvas.updateGame();
    assertEquals(BaseballCanvas.TITLE, BaseballCanvas.scene);
    BaseballCanvas.updateGame();
    Game.tap(Canvas.KEY_NUM5);
    BaseballCanvas.updateGame();
    assertEquals("the next game starts fresh", 0, BaseballCanvas.score[0]);
    assertEquals(1, BaseballCanvas.inning);
  }

  @Test
  public void aTieGoesOnAndALeadingHomeSideSkipsOrEndsTheBottom() {
    Game.atBat(false);
    BaseballCanvas.inning = 3;
    thirdOut();
    // A tie after the bottom of the third plays a fourth inning, and team 0 bats first in it.
    assertEquals("tied: a fourth inning", 4, BaseballCanvas.inning);
    assertEquals(0, BaseballCanvas.offenseTeam);
    BaseballCanvas.score[1] = 1;
    thirdOut();
    assertEquals("the home side leads: no bottom half", BaseballCanvas.GAME_OVER, BaseballCanvas.scene);
    Game.atBat(false);
    BaseballCanvas.inning = 3;
    // One home run in the bottom of the third breaks the 0 to 0 tie, and a single update ends the
    // game.
    BaseballCanvas.recordRun(BaseballCanvas.sprites[10], false);
    BaseballCanvas.updateGame();
    assertEquals("a home lead in the bottom of the last ends it", BaseballCanvas.GAME_OVER, BaseballCanvas.scene);
  }

  @Test
  public void aWalkOffHomeRunEndsTheGameAfterTheTrotWithAllItsRuns() {
    Game.atBat(false);
    BaseballCanvas.inning = 3;
    Game.walk();
    // The test name treats this drive as a home run. With the walked runner it scores two, and
    // game over waits until the trot ends.
    Game.battedBall(30, 45, 2400);
    assertTrue(Game.tickUntil(() -> BaseballCanvas.scene == BaseballCanvas.GAME_OVER, 1500));
    assertEquals(0, BaseballCanvas.score[0]);
    assertEquals(2, BaseballCanvas.score[1]);
  }

  @Test
  public void pauseStopsTheTicksAndResumeGoesOn() {
    Game.atBat(true);
    // Lets the MIDlet's own thread tick. Game.start sets suspended so the other tests drive
    // updateGame by hand, and it is called again at the end to restore that.
    BaseballCanvas.suspended = false;
    Game.sleep(300);
    GameMidlet midlet = (GameMidlet) getMidlet();
    midlet.pauseApp();
    // 150 ms pass before frame is sampled, and the following 300 ms must leave it unchanged.
    Game.sleep(150);
    int frame = BaseballCanvas.frame;
    int scene = BaseballCanvas.scene;
    Game.sleep(300);
    assertEquals(frame, BaseballCanvas.frame);
    midlet.startApp();
    Game.sleep(300);
    assertTrue(BaseballCanvas.frame > frame);
    assertEquals(scene, BaseballCanvas.scene);
    Game.start();
  }

  private static Object getMidlet() {
    try {
      // The canvas keeps its MIDlet in a private field named midlet, read here from Game.canvas by
      // reflection.
      java.lang.reflect.Field field = BaseballCanvas.class.getDeclaredField("midlet");
      field.setAccessible(true);
      return field.get(Game.canvas);
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
}
