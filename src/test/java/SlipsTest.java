/*
 * Checks that each CPU fielder's speed and arm are built from his own row in playerStats (rows 9
 * to 17, column 10 holding the position), and that BattleUnit's trig tables follow Math over 512
 * steps per turn.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SlipsTest {

  @Test
  public void aCpuFieldersSpeedAndArmComeFromHisOwnRow() {
    Game.atBat(true);
    assertEquals(1, BaseballCanvas.defenseTeam);
    for(int position = 1; position <= 9; position++) {
      int row[] = null;
      for(int r = 9; r < 18; r++)
        if(BaseballCanvas.playerStats[r][10] == position)
          row = BaseballCanvas.playerStats[r];
      BattleUnit fielder = BaseballCanvas.sprites[position];
      assertEquals(250 + row[13] * 4, fielder.moveSpeed);
      int strength = 1000 + row[14] * 22;
      // For example, row[14] = 10 gives 1220, and an outfielder (position 7 to 9) gets 1220 * 3 >>
      // 2 = 915.
      assertEquals(position >= 7 ? strength * 3 >> 2 : strength, fielder.strength);
    }
  }

  @Test
  public void sineFollowsACosineOverTheFourQuadrants() {
    Game.start();
    for(int angle = 0; angle < 512; angle += 8) {
      double expected = Math.cos(angle * Math.PI / 256) * 65536;
      // sine is matched against cos and cosine against sin, at scale 65536 within 1000.
      assertEquals("angle " + angle, expected, BattleUnit.sine(angle), 1000);
      assertEquals("angle " + angle, Math.sin(angle * Math.PI / 256) * 65536, BattleUnit.cosine(angle), 1000);
    }
  }
}
