/*
 * Covers pitching and the count with the player on defence, in scene 1. Some tests throw real
 * pitches: key 3 or 1 picks the pitch, held key masks move the target cursor, key 5 throws, and
 * the ball is followed to the plate. Others set BattleUnit.zone and the ball or strike count
 * directly and call handleSwingResult to judge a pitch without throwing it. They check its return
 * value, the count, walks that force runners up, and a hit batter taking first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PitchingTest {

  @Test
  public void aPitchThrownByThePlayerReachesThePlateAndIsCounted() {
    Game.atBat(false);
    assertFalse(BaseballCanvas.versusMode);
    BattleUnit ball = BaseballCanvas.sprites[0];
    BattleUnit pitcher = BaseballCanvas.sprites[11];
    Game.tap(Canvas.KEY_NUM3);
    BaseballCanvas.updateGame();
    assertEquals("key 3 chooses the curve", 2, BaseballCanvas.pitchType);
    // Two masks held together for 40 updates push the cursor to its stop at 3072, 8256.
    BaseballCanvas.heldKeys = 0x40008 | 0x80020;
    for(int i = 0; i < 40; i++)
      BaseballCanvas.updateGame();
    BaseballCanvas.heldKeys = 0;
    assertEquals("the cursor reaches over the batter's box and stops", 3072, BaseballCanvas.targetX);
    assertEquals(8256, BaseballCanvas.targetY);
    Game.tap(Canvas.KEY_NUM5);
    BaseballCanvas.updateGame();
    // Key 5 throws. The ball takes state 2 with the cursor x as its target, and the pitcher's
    // queued anim, at index 5, becomes 0.
    assertEquals(2, ball.state);
    assertEquals(3072, ball.targetX);
    assertEquals("the windup starts", 0, pitcher.spriteData[5]);
    assertTrue(Game.tickUntil(() -> ball.isScripted, 20));
    // ballX stays 0 until the ball crosses the plate line.
    assertTrue("the ball crosses the plate line", Game.tickUntil(() -> BaseballCanvas.ballX != 0, 60));
    assertEquals("far outside: a ball", 255, BaseballCanvas.ballColor);
    assertTrue("the pitcher gets the ball back", Game.tickUntil(() -> pitcher.state == 4 && pitcher.isPlayerControlled, 80));
    // The pitch added exactly one to either balls or strikes.
    assertEquals(1, BaseballCanvas.ballCount + BaseballCanvas.strikeCount);
    assertEquals(0, ball.state);
  }

  @Test
  public void aPitchAimedAtTheBatterHitsHimAndHeTakesFirst() {
    Game.atBat(false);
    int batter = BaseballCanvas.batterIndices[1];
    // One of two masks, picked by the batter's side in sprites[10].side, steers the cursor at him
    // for 50 ticks.
    BaseballCanvas.heldKeys = BaseballCanvas.sprites[10].side == 0 ? 0x80000 : 0x100000;
    Game.tickUntil(() -> false, 50);
    BaseballCanvas.heldKeys = 0;
    Game.tap(Canvas.KEY_NUM5);
    // Scene 40 handles the hit batter, and the game then returns to pitching in scene 1.
    assertTrue(Game.tickUntil(() -> BaseballCanvas.scene == 40, 80));
    assertTrue(Game.tickUntil(() -> BaseballCanvas.scene == 1, 40));
    assertNotNull("the batter on first", BaseballCanvas.findFielderByNumber(1));
    assertEquals((batter + 1) % 9, BaseballCanvas.batterIndices[1]);
  }

  @Test
  public void aPitchAfterFiveRecordedOnesKeepsNoBitsOfThePitchBefore() {
    Game.atBat(false);
    BattleUnit pitcher = BaseballCanvas.sprites[11];
    // With historyIndex at 4 the history is full. Each new pitch is written to slot 3 and the
    // older entries shift down one slot, while the index stays at 4.
    java.util.Arrays.fill(BattleUnit.pitchHistory, (byte) 0);
    BattleUnit.historyIndex = 4;
    BaseballCanvas.heldKeys = 0x40008 | 0x80020;
    Game.tickUntil(() -> false, 40);
    BaseballCanvas.heldKeys = 0;
    Game.tap(Canvas.KEY_NUM3);
    Game.tap(Canvas.KEY_NUM5);
    // The curve aimed at the cursor's stop is recorded as 0x20 in slot 3.
    assertTrue(Game.tickUntil(() -> BattleUnit.pitchHistory[3] == 0x20, 40));
    assertTrue(Game.tickUntil(() -> pitcher.state == 4 && pitcher.isPlayerControlled, 120));
    BaseballCanvas.heldKeys = 0x40008 | 0x80020;
    Game.tickUntil(() -> false, 40);
    BaseballCanvas.heldKeys = 0;
    Game.tap(Canvas.KEY_NUM1);
    Game.tap(Canvas.KEY_NUM5);
    // The curve's 0x20 has moved down to slot 2. Slot 3 now holds the outside fastball as 0, so
    // none of the curve's bits remain there.
    assertTrue(Game.tickUntil(() -> BattleUnit.pitchHistory[2] == 0x20, 40));
    assertEquals("a fastball outside is recorded as one", 0, BattleUnit.pitchHistory[3]);
    assertEquals(4, BattleUnit.historyIndex);
  }

  @Test
  public void aCalledThirdStrikeIsAStrikeOutAndTheNextBatterComesUp() {
    Game.atBat(false);
    int batter = BaseballCanvas.batterIndices[1];
    BaseballCanvas.strikeCount = 2;
    BattleUnit.zone = 1;
    // The return value is 0 for this strikeout, as for the walk below, and 1 when the count only
    // grows. The out is recorded at once, and the next batter follows within 40 ticks.
    assertEquals(0, BaseballCanvas.handleSwingResult());
    assertEquals(1, BaseballCanvas.outsRecorded);
    assertTrue(Game.tickUntil(() -> BaseballCanvas.batterIndices[1] != batter, 40));
    assertEquals(1, BaseballCanvas.scene);
    assertEquals(0, BaseballCanvas.strikeCount);
  }

  @Test
  public void aSwingAndMissIsAStrikeAndABallOutsideIsABall() {
    Game.atBat(false);
    BattleUnit.zone = 2;
    // Anim 0 queued on the batter counts as a swing, so zone 2 still gives a strike.
    BaseballCanvas.setAnimQueue(BaseballCanvas.sprites[10].spriteData, 0, false);
    assertEquals(1, BaseballCanvas.handleSwingResult());
    assertEquals(1, BaseballCanvas.strikeCount);
    // Anim 3 counts as no swing, so the same zone now gives a ball.
    BaseballCanvas.setAnimQueue(BaseballCanvas.sprites[10].spriteData, 3, false);
    assertEquals("a pulled-back bunt is no swing", 1, BaseballCanvas.handleSwingResult());
    assertEquals(1, BaseballCanvas.ballCount);
  }

  @Test
  public void twoWalksInARowForceTheFirstRunnerToSecond() {
    Game.atBat(false);
    BattleUnit.zone = 2;
    BaseballCanvas.ballCount = 3;
    assertEquals(0, BaseballCanvas.handleSwingResult());
    BattleUnit first = BaseballCanvas.findFielderByNumber(1);
    assertNotNull("the batter walks to first", first);
    // The batter-runner is in state 3 while he walks to first.
    assertEquals(3, first.state);
    assertTrue(Game.tickUntil(() -> BaseballCanvas.ballCount == 0 && BaseballCanvas.scene == 1, 40));
    BattleUnit.zone = 2;
    BaseballCanvas.ballCount = 3;
    BaseballCanvas.handleSwingResult();
    // The second walk moves the first runner straight to lane 2 at 39424, 47616, and the new
    // batter takes first.
    assertEquals(2, first.lane);
    assertEquals(39424, first.posX);
    assertEquals(47616, first.posY);
    assertNotNull(BaseballCanvas.findFielderByNumber(1));
    assertEquals(2, BattleUnit.unitCount);
  }

  @Test
  public void aWalkWithTheBasesLoadedForcesInARun() {
    Game.atBat(false);
    // Of four walks in a row, three fill the bases and the fourth forces in a run for team 1,
    // leaving three runners.
    for(int walks = 0; walks < 4; walks++) {
      BattleUnit.zone = 2;
      BaseballCanvas.ballCount = 3;
      BaseballCanvas.handleSwingResult();
    }
    assertEquals(1, BaseballCanvas.score[1]);
    assertEquals(3, BattleUnit.unitCount);
    for(int base = 1; base <= 3; base++)
      assertNotNull(BaseballCanvas.findFielderByNumber(base));
  }

  @Test
  public void aHitBatterIsAwardedFirst() {
    Game.atBat(false);
    int batter = BaseballCanvas.batterIndices[1];
    // The steps before scene 40 are done by hand: assets are released, the active players hidden
    // and flipFlag set. The scene then puts the batter on first, clears flipFlag and shows
    // sprites[10] again.
    BaseballCanvas.releaseAllAssets();
    BaseballCanvas.hideActivePlayers();
    BaseballCanvas.flipFlag = true;
    BaseballCanvas.changeScene(40);
    assertTrue(Game.tickUntil(() -> BaseballCanvas.scene == 1, 40));
    assertNotNull(BaseballCanvas.findFielderByNumber(1));
    assertEquals((batter + 1) % 9, BaseballCanvas.batterIndices[1]);
    assertFalse(BaseballCanvas.flipFlag);
    assertFalse(BaseballCanvas.sprites[10].isHidden);
  }
}
