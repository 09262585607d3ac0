/*
 * Checks canvas mechanics that need no full play: the title leads to a new game, a press and
 * release inside one tick still counts for exactly one update, the animation arrays follow their
 * one-shot and loop rules, and the field map returns the expected cells at known fence and base
 * points.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class CoreTest {

  @Test
  public void titleThenAKeyStartsAGameWithThePlayerBatting() {
    Game.start();
    BaseballCanvas.changeScene(BaseballCanvas.TITLE);
    BaseballCanvas.updateGame();
    assertEquals(BaseballCanvas.TITLE, BaseballCanvas.scene);
    // tap presses and releases before any update, so this depends on the press staying latched
    // until updateGame reads it.
    Game.tap(Canvas.KEY_NUM5);
    BaseballCanvas.updateGame();
    // Scene 18 comes straight after the title, and the game then ticks on to the batting view,
    // scene 7.
    assertEquals(18, BaseballCanvas.scene);
    assertEquals(0, BaseballCanvas.offenseTeam);
    assertTrue(Game.tickUntil(() -> BaseballCanvas.scene == 7, 100));
    assertTrue(BaseballCanvas.versusMode);
    assertNotNull(BaseballCanvas.sprites[10]);
    assertEquals(1, BaseballCanvas.inning);
  }

  @Test
  public void aTapShorterThanATickCountsOnce() {
    Game.start();
    Game.tap(Canvas.KEY_NUM2);
    BaseballCanvas.updateGame();
    // Key 2 shows as isPressed(8) for this update only.
    assertTrue(BaseballCanvas.isPressed(8));
    BaseballCanvas.updateGame();
    assertFalse(BaseballCanvas.isPressed(8));
  }

  @Test
  public void animationRules() {
    // Index 5 holds the queued anim. Index 7 is read below as a counter that leaves zero once a
    // frame has passed and wraps back to 0.
    int d[] = BaseballCanvas.newAnimState(4);
    BaseballCanvas.queueAnim(d, 2);
    BaseballCanvas.setAnimQueue(d, 9, false);
    for(int i = 0; i < 30; i++)
      BaseballCanvas.advanceAnim(d);
    assertTrue("a one-shot stays at its end", BaseballCanvas.isAnimAtEnd(d));
    BaseballCanvas.queueAnim(d, -1);
    assertEquals("-1 plays the queued anim again", 2, d[5]);
    assertFalse(BaseballCanvas.isAnimAtEnd(d));
    int ends = 0;
    // Over 14 advances the looping anim wraps twice, so isAnimAtEnd is true on exactly two ticks.
    for(int i = 0; i < 14; i++) {
      BaseballCanvas.advanceAnim(d);
      if(BaseballCanvas.isAnimAtEnd(d))
        ends++;
    }
    assertEquals("a loop says so once a round, on the tick it wraps", 2, ends);
    BaseballCanvas.advanceAnim(d);
    assertEquals(0, d[7]);
    int ball[] = BaseballCanvas.newAnimState(5);
    BaseballCanvas.queueAnim(ball, 0);
    // Part flag 3 on part 5 stretches each frame to three times as long. Resetting the flag to 1
    // afterwards keeps later tests at the normal rate.
    BaseballCanvas.setPartFlags(5, 3);
    int ticks = 0;
    while(ball[7] == 0) {
      BaseballCanvas.advanceAnim(ball);
      ticks++;
    }
    BaseballCanvas.setPartFlags(5, 1);
    assertEquals("frame time tripled", 9, ticks);
  }

  @Test
  public void theFieldMapAgreesWithTheFence() {
    Game.start();
    // readMapCell takes a layer, a column and a row, and pixel positions are divided by 8 to get
    // cells. Per the messages, 0 is stands or off the map, 1 is foul, 2 is fair and 3 is the
    // fence.
    assertEquals("fair ground at second base", 2, BaseballCanvas.readMapCell(1, 308 / 8, 372 / 8));
    assertEquals("foul ground beyond first", 1, BaseballCanvas.readMapCell(1, 440 / 8, 460 / 8));
    assertEquals("the fence in centre field", 3, BaseballCanvas.readMapCell(1, 308 / 8, 48 / 8));
    assertEquals("stands beyond the fence", 0, BaseballCanvas.readMapCell(1, 308 / 8, 2));
    assertEquals("off the map", 0, BaseballCanvas.readMapCell(1, -1, 40));
    assertEquals("off the map", 0, BaseballCanvas.readMapCell(1, 40, 85));
  }
}
