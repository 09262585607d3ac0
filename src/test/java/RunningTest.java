/*
 * Tests base running on the static game state: each test sets up an at-bat through the Game helper
 * (true for the player's side batting, false for the CPU's), puts runners on with walks and hits a
 * ball. It then either ticks the play forward or calls BaseballCanvas steps such as saveLineup and
 * endPlay directly. It checks runner lane, state and sprite slot, the score, outs, scene and unit
 * count. Each test's order of calls matters, since later checks read what the earlier setup left
 * in those shared statics.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RunningTest {

  @Test
  public void aRunnerSentHomeByHisKeyScoresOneRun() {
    Game.atBat(true);
    Game.walk();
    BattleUnit runner = BaseballCanvas.findFielderByNumber(1);
    runner.setLane(3);
    Game.battedBall(-40, 20, 1500);
    // The predicate never holds, so this just advances three ticks.
    Game.tickUntil(() -> false, 3);
    assertEquals("he holds without his key", 3, runner.lane);
    assertEquals(3, runner.state);
    Game.tap(javax.microedition.lcdui.Canvas.KEY_NUM8);
    assertTrue(Game.tickUntil(() -> BaseballCanvas.score[0] == 1, 400));
    assertEquals("he waits beside home", 0, runner.state);
    // Until the play ends, the scorer stays in his sprite slot; after playOver, the slot holds a
    // different unit.
    assertSame(runner, BaseballCanvas.sprites[runner.slotIndex]);
    assertTrue(Game.playOver());
    assertEquals(1, BaseballCanvas.score[0]);
    assertNotSame("the scorer has left", runner, BaseballCanvas.sprites[runner.slotIndex]);
  }

  @Test
  public void aCpuRunnerForcedByAGroundBallRunsByHimself() {
    Game.atBat(false);
    Game.walk();
    BattleUnit runner = BaseballCanvas.findFielderByNumber(1);
    // laneStatus moves from 0 to 2 once the batted ball puts a batter-runner behind him.
    assertEquals("not forced before the hit", 0, runner.laneStatus());
    Game.battedBall(-24, 6, 1200);
    assertEquals("forced by the batter-runner", 2, runner.laneStatus());
    // No key is pressed here; the CPU runner reaches state 2 with targetLane 2 within 40 ticks by
    // himself.
    assertTrue(Game.tickUntil(() -> runner.state == 2 && runner.targetLane == 2, 40));
  }

  @Test
  public void aRunnerForcedOffHisBaseByTheBatterRunnerMovesUpWhenThePlayEnds() {
    Game.atBat(true);
    Game.walk();
    Game.walk();
    BattleUnit first = BaseballCanvas.findFielderByNumber(1);
    BattleUnit second = BaseballCanvas.findFielderByNumber(2);
    // The player's runners hold without their keys; the batter-runner joins the one on first.
    Game.battedBall(-50, 10, 1400);
    assertTrue(Game.playOver());
    assertEquals(0, BaseballCanvas.outsRecorded);
    assertEquals("forced on, as on a walk", 3, second.lane);
    assertEquals(2, first.lane);
    assertNotNull("the batter-runner", BaseballCanvas.findFielderByNumber(1));
    // Three units remain: the two runners and the batter-runner.
    assertEquals(3, BattleUnit.unitCount);
  }

  @Test
  public void aBatterRunnerOnABaseHeldByAnUnforcedRunnerGoesBackWhenThePlayEnds() {
    Game.atBat(false);
    Game.walk();
    BattleUnit held = BaseballCanvas.findFielderByNumber(1);
    held.setLane(2);
    // saveLineup runs before the batter-runner is built on lane 2; endPlay is then expected to put
    // him on lane 1 while the held runner keeps lane 2.
    BaseballCanvas.saveLineup();
    BattleUnit batter = new BattleUnit(12, 39424, 72064, 0, 1536, true, false);
    batter.setLane(2);
    BaseballCanvas.endPlay();
    assertEquals(2, held.lane);
    assertEquals("back to the base he left", 1, batter.lane);
  }

  @Test
  public void aRunCountsOnlyBeforeTheThirdOutAndAfterTheTagUp() {
    Game.atBat(false);
    Game.walk();
    BattleUnit runner = BaseballCanvas.findFielderByNumber(1);
    assertTrue(BaseballCanvas.isRunnerFree(runner.slotIndex));
    BaseballCanvas.saveLineup();
    assertFalse("held to tag up", BaseballCanvas.isRunnerFree(runner.slotIndex));
    // After resetPlayState, three recorded outs keep the runner from being free.
    BaseballCanvas.resetPlayState();
    BaseballCanvas.outsRecorded = 3;
    assertFalse(BaseballCanvas.isRunnerFree(runner.slotIndex));
  }

  @Test
  public void aHomeRunWithARunnerOnBaseScoresTwoAndTheNextBatterComesUp() {
    Game.atBat(true);
    Game.walk();
    int batter = BaseballCanvas.batterIndices[0];
    // Deep to left centre: the shortstop covering toward the landing spot walks into the fence.
    Game.battedBall(30, 45, 2400);
    assertTrue(Game.tickUntil(() -> BaseballCanvas.scene == 15, 200));
    // A runner was on base, so the hit is not flagged as a solo.
    assertFalse(BaseballCanvas.soloHitter);
    assertTrue("the greeting", Game.tickUntil(() -> BaseballCanvas.scene == 27, 600));
    assertTrue(Game.playOver());
    assertNull("nobody took the ball", BaseballCanvas.findHighlightedDefender());
    assertEquals(0, BaseballCanvas.outsRecorded);
    assertEquals(2, BaseballCanvas.score[0]);
    assertEquals(0, BattleUnit.unitCount);
    assertNull(BaseballCanvas.findBestBatter());
    // The batting order wraps at nine, so index 8 becomes 0.
    assertEquals((batter + 1) % 9, BaseballCanvas.batterIndices[0]);
    assertEquals(7, BaseballCanvas.scene);
  }
}
