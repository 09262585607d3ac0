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
    Game.tickUntil(() -> false, 3);
    assertEquals("he holds without his key", 3, runner.lane);
    assertEquals(3, runner.state);
    Game.tap(javax.microedition.lcdui.Canvas.KEY_NUM8);
    assertTrue(Game.tickUntil(() -> BaseballCanvas.score[0] == 1, 400));
    assertEquals("he waits beside home", 0, runner.state);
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
    assertEquals("not forced before the hit", 0, runner.laneStatus());
    Game.battedBall(-24, 6, 1200);
    assertEquals("forced by the batter-runner", 2, runner.laneStatus());
    assertTrue(Game.tickUntil(() -> runner.state == 2 && runner.targetLane == 2, 40));
  }

  @Test
  public void aRunCountsOnlyBeforeTheThirdOutAndAfterTheTagUp() {
    Game.atBat(false);
    Game.walk();
    BattleUnit runner = BaseballCanvas.findFielderByNumber(1);
    assertTrue(BaseballCanvas.isRunnerFree(runner.slotIndex));
    BaseballCanvas.saveLineup();
    assertFalse("held to tag up", BaseballCanvas.isRunnerFree(runner.slotIndex));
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
    assertFalse(BaseballCanvas.soloHitter);
    assertTrue("the greeting", Game.tickUntil(() -> BaseballCanvas.scene == 27, 600));
    assertTrue(Game.playOver());
    assertNull("nobody took the ball", BaseballCanvas.findHighlightedDefender());
    assertEquals(0, BaseballCanvas.outsRecorded);
    assertEquals(2, BaseballCanvas.score[0]);
    assertEquals(0, BattleUnit.unitCount);
    assertNull(BaseballCanvas.findBestBatter());
    assertEquals((batter + 1) % 9, BaseballCanvas.batterIndices[0]);
    assertEquals(7, BaseballCanvas.scene);
  }
}
