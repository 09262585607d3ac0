/*
 * Plays out whole fielding plays. Game.battedBall launches a ball with a chosen direction,
 * elevation and speed in place of a real swing. Each test then ticks to a result and checks outs,
 * the runners (unitCount, and findFielderByNumber by base) and the batting order. Game.playOver
 * waits up to 3000 ticks for the next pitch view, so most checks read state after the play has
 * fully settled.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FieldPlayTest {

  @Test
  public void aGroundBallFieldedAndThrownToFirstPutsTheBatterRunnerOut() {
    Game.atBat(true);
    // batterIndices is indexed by team. Team 0 bats here, and its place in the order advances
    // modulo 9 after the out.
    int batter = BaseballCanvas.batterIndices[0];
    // The test names treat this triple as a grounder, and the force-out test reuses it.
    Game.battedBall(-24, 6, 1200);
    assertEquals(5, BaseballCanvas.scene);
    assertTrue(Game.playOver());
    assertEquals(1, BaseballCanvas.outsRecorded);
    // unitCount counts runners on base, so it drops to zero once the batter-runner is out.
    assertEquals(0, BattleUnit.unitCount);
    assertNull(BaseballCanvas.findFielderByNumber(1));
    assertEquals("the next batter", (batter + 1) % 9, BaseballCanvas.batterIndices[0]);
  }

  @Test
  public void thePlayerFieldsAGrounderAndThrowsTheBatterRunnerOutAtFirst() {
    Game.atBat(false);
    Game.battedBall(-24, 6, 1200);
    int steered = BaseballCanvas.currentLane();
    assertTrue("the camera's fielder is steered", steered > 0);
    BattleUnit fielder = BaseballCanvas.sprites[steered];
    BattleUnit ball = BaseballCanvas.sprites[0];
    // On each tick, heldKeys is re-aimed along the larger of the x and y gaps between ball and
    // fielder, with the sign choosing the mask. This repeats until the fielder becomes
    // player-controlled, which the test takes as having the ball.
    assertTrue("the player runs him to the ball", Game.tickUntil(() -> {
      int dx = ball.posX - fielder.posX;
      int dy = ball.posY - fielder.posY;
      BaseballCanvas.heldKeys = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 0x100000 : 0x80000) : (dy > 0 ? 0x200000 : 0x40000);
      return fielder.isPlayerControlled;
    }, 200));
    // Holding this mask for 12 ticks builds BattleUnit.charge past 64. Clearing heldKeys lets the
    // throw go, and slot 3 gets control when the throw arrives.
    BaseballCanvas.heldKeys = 0x100000;
    Game.tickUntil(() -> false, 12);
    assertTrue("holding RIGHT charges the throw", BattleUnit.charge > 64);
    BaseballCanvas.heldKeys = 0;
    assertTrue(Game.tickUntil(() -> BaseballCanvas.sprites[3].isPlayerControlled, 80));
    assertEquals(1, BaseballCanvas.outsRecorded);
    assertTrue(Game.playOver());
    assertEquals(0, BattleUnit.unitCount);
  }

  @Test
  public void aFlyCaughtIsAnOut() {
    Game.atBat(true);
    Game.battedBall(0, 64, 1500);
    assertTrue(Game.tickUntil(() -> BaseballCanvas.outsRecorded == 1, 300));
    assertNull(BaseballCanvas.activeBall);
    // Bit 0 of the ball's flags must be clear once the catch ends the flight.
    assertEquals(0, BaseballCanvas.sprites[0].flags & 1);
    assertTrue(Game.playOver());
    assertEquals(0, BattleUnit.unitCount);
  }

  @Test
  public void aFoulBelowTwoStrikesAddsOneAndPutsTheRunnerBack() {
    Game.atBat(true);
    Game.walk();
    BattleUnit runner = BaseballCanvas.findFielderByNumber(1);
    int batter = BaseballCanvas.batterIndices[0];
    // The count is set directly: a foul at one strike must make it two and keep the same batter.
    BaseballCanvas.strikeCount = 1;
    Game.battedBall(110, 40, 1300);
    assertTrue(Game.tickUntil(() -> BaseballCanvas.strikeCount == 2, 300));
    assertTrue(Game.playOver());
    assertEquals("the same batter", batter, BaseballCanvas.batterIndices[0]);
    assertSame(runner, BaseballCanvas.findFielderByNumber(1));
    // 51584, 59904 is where the walked runner stood on first, and the foul returns him there.
    assertEquals(51584, runner.posX);
    assertEquals(59904, runner.posY);
    assertEquals(1, BattleUnit.unitCount);
    assertEquals(0, BaseballCanvas.outsRecorded);
  }

  @Test
  public void aFoulWithTwoStrikesLeavesTheCount() {
    Game.atBat(true);
    BaseballCanvas.strikeCount = 2;
    Game.battedBall(-110, 40, 1300);
    assertTrue(Game.playOver());
    assertEquals(2, BaseballCanvas.strikeCount);
    assertEquals(0, BaseballCanvas.outsRecorded);
  }

  @Test
  public void aForceOutAtSecondWithARunnerOnFirst() {
    Game.atBat(true);
    Game.walk();
    BattleUnit runner = BaseballCanvas.findFielderByNumber(1);
    Game.battedBall(-24, 6, 1200);
    // The runner's slot gets a new object once he is removed, which is how his out is detected.
    assertTrue(Game.tickUntil(() -> BaseballCanvas.sprites[runner.slotIndex] != runner, 400));
    assertTrue(BaseballCanvas.outsRecorded >= 1);
    // He is still on lane 1 when forced, short of second.
    assertEquals("out short of second", 1, runner.lane);
  }
}
