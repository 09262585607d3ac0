/*
 * Simulates every moving object of a baseball match in one class, with behaviour chosen by
 * unitType: type 0 is the ball (pitch flight, batted flight, bounces and throws), types 1 to 9 are
 * fielders driven by AI or by keys, type 10's animation and stats drive the swing, type 11's
 * animation releases the pitch, and type 12 units are base runners kept in sprite slots 12 to 15.
 * Positions and speeds are fixed point with 7 fractional bits, so 128 raw units make one pixel,
 * and angles run 0 to 511 per turn. updateSpriteForLane runs one tick for a unit and paint adds
 * its sprite to the canvas draw list. Ball flight values sit in static fields and the static ball
 * reference, so every unit reads and changes the same ball, while the state and flags fields drive
 * per-type state machines that other units also write directly.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleUnit {

  /**
   * When set, moveTo treats a target within 2 px on both axes as already reached; catchBall sets
   * it and the close-to-landing-point branch of the fielder tick clears it.
   */
  static boolean snapCloseTargets;
  int unitType;
  int slotIndex;
  int posX;
  int posY;
  /**
   * Ball height above the ground in raw units; it is static, so every unit reads the same height
   * for jump, catch and shadow decisions.
   */
  static int altitude;
  int velX;
  int velY;
  /**
   * Vertical speed of the ball; batted and thrown flight subtract 36 from it each tick as gravity,
   * while pitches add accelZ instead.
   */
  static int climbSpeed;
  int targetX;
  int targetY;
  /**
   * Vertical target of the ball in raw units: startPitch turns it into the per-tick vertical speed
   * (dropDistance - altitude) / ticksLeft, and the return to the pitcher uses it as the final
   * height.
   */
  static int dropDistance;
  /**
   * Predicted landing point of the batted ball, written by predictLanding and read by fielders
   * choosing where to run.
   */
  static int focusX;
  static int focusY;
  /**
   * Screen y of the ball in pitch view, posY minus altitude; the strike rectangle and the
   * plate-crossing test read it.
   */
  static int shadowY;
  /**
   * swingBat stores the launch speeds here before it bends and boosts velX and velY.
   */
  static int savedVelX;
  static int savedVelY;
  static int savedVelZ;
  /**
   * Per-tick accelerations of a pitch from startPitch; a state 4 pitch halves them once at
   * mid-flight.
   */
  static int accelX;
  static int accelY;
  static int accelZ;
  /**
   * Per-tick change of the curving velocity component for pitch states 2 and 3; its sign is set so
   * the curve passes through zero halfway and reverses.
   */
  static int stepVel;
  static int celebrationFrame;
  int boxWidth;
  int boxHeight;
  /**
   * Pixel distance left by aimAtTarget or predictLanding; updateMovement also stores a raw-unit
   * distance here before its throw check.
   */
  int distance;
  /**
   * Ticks left in the current walk or flight; ball flight keeps counting below zero and ends past
   * -10.
   */
  int ticksLeft;
  /**
   * Eased-start counter: moveTo, setTarget and the walk in updateMovement scale velocity by
   * stepCounter/13 until it reaches 13, and setting it to 13 skips the ramp.
   */
  int stepCounter;
  /**
   * Per-type state machine value; its meaning comes from the switch that reads it for that
   * unitType, and other units write it directly, for example catchBall, throwToBase and putOut.
   */
  int state;
  int flags;
  /**
   * Runner base numbers 1 to 4, with 4 as home; lane is the base last touched and targetLane the
   * one being run to. Fielders reuse targetLane for the base a runToBase call aims at.
   */
  int lane;
  int targetLane;
  int moveMode;
  int idleTicks;
  int dirIndex;
  int actionIndex;
  /**
   * Bit 2, 4 or 8 for a runner on base 1, 2 or 3 who may be sent on by its key; updateRunOrder
   * sets it and orderRunner tests it against lane << 1.
   */
  int orderMask;
  /**
   * Runner progress in 128ths of a base path: 128, 256, 384 and 512 mark standing on base 1, 2, 3
   * and home (see laneMarkerType), and isFieldOnPath writes the base mark plus the distance
   * travelled from it.
   */
  int laneOffset;
  int holdTimer;
  boolean halvedFlag;
  boolean isHidden;
  /**
   * On the ball, set when a throw leaves the hand or a pitch is released; checkTurnBack reads it
   * together with ball state 5 as a throw in flight.
   */
  boolean isScripted;
  /**
   * Outside versus mode, tells the fielder tick to rebuild its plan through chooseAction and the
   * landing-point check before moving; for runners in versus mode it routes ticks to
   * updateFollower.
   */
  boolean needsRefresh;
  /**
   * Marks the fielder holding or steering the ball, whose steps carry the ball with it.
   */
  boolean isPlayerControlled;
  /**
   * Animation record from BaseballCanvas.newAnimState; index 5 holds the current animation id this
   * class compares against, indices 2 and 3 the screen position isOnScreen tests, and index 7 is
   * compared with small counts to fire events part way through an animation.
   */
  int spriteData[];
  /**
   * Plate result of the current pitch: 0 before the plate, 1 inside the strike rectangle, 2
   * outside it; once it is 1 the batter's swing checks run wherever the ball is.
   */
  static int zone = 0;
  /**
   * unitType of the fielder who last threw, or -1 when no throw is in flight; the catch loop skips
   * this fielder and the throw setup reads its strength for the throw speed.
   */
  static int targetIndex = -1;
  /**
   * Count of runner units: the runner constructor increments it, putOut decrements it, and
   * trotToCelebration and celebrate reuse it as a countdown.
   */
  static int unitCount;
  static int sizeGrowth;
  static int hopPower;
  /**
   * Horizontal direction angle of the batted ball (512 per turn, sign giving the side); fielder
   * routing picks the responsible position by testing it against fixed windows.
   */
  public static int lateralOffset;
  /**
   * Launch angle of the batted ball: swingBat takes the ground speed from sine(aimRange) and the
   * vertical speed from cosine(aimRange); moveByType tests it against 64 and 128.
   */
  public static int aimRange;
  static int halfDuration;
  static int speedBonus;
  static int spinFactor;
  /**
   * Percent chance that the AI batter goes on to a swing choice this pitch; computeArc sets it
   * from where the simulated pitch crosses the plate.
   */
  static int threatScore;
  /**
   * Percent chance that the AI batter swings at a pitch inside the strike rectangle; computeArc
   * derives it from batter rank and the pitch history.
   */
  static int scoreWeight;
  static int historyIndex;
  /**
   * Last five pitches, one byte each: bits 0 to 3 hold terrainCode's grid cell (1 to 9, 0
   * outside), bit 4 marks a pitch in one of the three inner rings, and bits 5 and 6 hold the pitch
   * state minus 1.
   */
  static byte pitchHistory[] = new byte[5];
  static int cooldown;
  /**
   * Set once a batted ball has landed or touched a wall in play; updateFollower lets a runner
   * standing on home score only after this.
   */
  static boolean hasLaunched;
  /**
   * True when the hit went to the positive lateralOffset side; it selects which of types 4 and 6
   * reacts and which fielder receives a relay.
   */
  static boolean facingRight;
  static boolean isBouncing;
  /**
   * Throw charge: 64 is the rest value, holding a throw direction adds 7 per tick, and a throw
   * while it is below 128 is slowed and flattened by charge/128 outside versus mode.
   */
  static int charge;
  static BattleUnit ball;
  /**
   * Unit vector (128 = 1.0) at right angles to the batted ball's ground path, set by swingBat.
   */
  static int aimVector[] = new int[2];
  int weight;
  int rank;
  int moveSpeed;
  int turnSpeed;
  int strength;
  int rosterSlot;
  int lineupIndex;
  int side;
  int resetCounter;
  static int trailCursor;
  /**
   * Ring of seven (width, x, y) pixel triples that paint fills for the ball trail; trailCursor
   * advances by 3 per stored triple.
   */
  static int trailBuffer[];
  public static boolean showTrails;
  /**
   * Holds the 65 entries read through tableEntry; callers shift products with it down by 16 bits.
   * The array is only allocated here.
   */
  static int sineTable[];

  static {
    snapCloseTargets = false;
    // charge starts at its rest value 64, which gives no speed reduction and an empty charge bar.
    charge = 64;
    trailBuffer = new int[21];
    showTrails = true;
    sineTable = new int[65];
  }

  /**
   * Angles up to 128 halve to indexes 0 to 64, which is why the table has 65 entries; Math.abs
   * keeps the index non-negative.
   */
  static final int tableEntry(int index) {
    return sineTable[Math.abs(index) / 2];
  }

  // Angles run from 0 to 511 for a full turn.
  static final int cosine(int angle) {
    // The 0x1ff mask wraps any int into one turn, then each quarter folds onto the table: 0 to 127
    // read it directly, 128 to 255 mirror it, and the second half returns the negated mirror.
    // Example: 300 lies below 384 and returns -tableEntry(44), which reads sineTable[22].
    int wrapped = angle & 0x1ff;
    if(wrapped < 128)
      return tableEntry(wrapped);
    if(wrapped < 256)
      return tableEntry(256 - wrapped);
    if(wrapped < 384)
      return -tableEntry(wrapped - 256);
    else
      return -tableEntry(512 - wrapped);
  }

  static final int sine(int angle) {
    // Reads the table the other way round: 0 to 127 give tableEntry(128 - a), 128 to 383 give
    // negative values and 384 to 511 positive ones again. Example: -7 masks to 505 and returns
    // tableEntry(121), read from sineTable[60].
    int wrapped = angle & 0x1ff;
    if(wrapped < 128)
      return tableEntry(128 - wrapped);
    if(wrapped < 256)
      return -tableEntry(wrapped - 128);
    if(wrapped < 384)
      return -tableEntry(384 - wrapped);
    else
      return tableEntry(wrapped - 384);
  }

  // Fixed point square root (7 fractional bits) by Newton iteration.
  static final int fixedSqrt(int value) {
    if(value > 0) {
      // Starts from value / 2 in raw units ((value << 14) / 128 >> 7 is value itself) and applies
      // eight Newton steps root = (root + value*128/root) / 2, with long arithmetic keeping
      // value*128 in range. Example: value 512 (4.0) starts at 256 and stays there, which is 2.0.
      int root = (int)(((long) value << 14) / 128L >> 7) >> 1;
      root = root + (int)(((long) value << 14) / root >> 7) >> 1;
      root = root + (int)(((long) value << 14) / root >> 7) >> 1;
      root = root + (int)(((long) value << 14) / root >> 7) >> 1;
      root = root + (int)(((long) value << 14) / root >> 7) >> 1;
      root = root + (int)(((long) value << 14) / root >> 7) >> 1;
      root = root + (int)(((long) value << 14) / root >> 7) >> 1;
      root = root + (int)(((long) value << 14) / root >> 7) >> 1;
      root = root + (int)(((long) value << 14) / root >> 7) >> 1;
      return root;
    }
    // Zero and negative input return 0 without iterating.
    return 0;
  }

  /**
   * Length in raw units of a raw-unit vector; an axis-aligned vector returns its absolute
   * component without the square root, and other cases square each part with 7 fractional bits
   * before fixedSqrt.
   */
  final int vectorLength(int vec[]) {
    if(vec[0] == 0)
      return Math.abs(vec[1]);
    if(vec[1] == 0)
      return Math.abs(vec[0]);
    else
      return fixedSqrt((int)(((long) vec[0] * vec[0]) >> 7) + (int) (((long) vec[1] * vec[1]) >> 7));
  }

  final void subtractVector(int vec1[], int vec2[]) {
    vec1[0] -= vec2[0];
    vec1[1] -= vec2[1];
  }

  /**
   * Scales a vector to length 128 (1.0) by dividing each component by the length with 7 extra
   * bits; a zero-length vector becomes (0, 0) instead of dividing by zero. Example: (384, 512) has
   * length 640 and becomes (76, 102).
   */
  final void normalizeVector(int vec[]) {
    int len;
    if((len = vectorLength(vec)) != 0) {
      vec[0] = (int)((((long) vec[0] << 14) / len) >> 7);
      vec[1] = (int)((((long) vec[1] << 14) / len) >> 7);
    } else {
      vec[0] = 0;
      vec[1] = 0;
    }
  }

  /**
   * Each product is shifted down 7 bits, so with one unit vector (128 = 1.0) the result is the
   * other vector's length along it in raw units.
   */
  final int dotProduct(int vec1[], int vec2[]) {
    return (int)(((long) vec1[0] * vec2[0]) >> 7) + (int)(((long) vec1[1] * vec2[1]) >> 7);
  }

  /**
   * Multiplies both components by factor/128 in place.
   */
  final void scaleVector(int factor, int vec[]) {
    vec[0] = (int)(((long)vec[0] * factor) >> 7);
    vec[1] = (int)(((long)vec[1] * factor) >> 7);
  }

  /**
   * One tick of fielder AI by state: 0 waits in place, 2 walks toward targetX/targetY and then
   * picks the next task from flags, 3 stands and re-plans, 4 plays a throw, 5 waits to receive and
   * 6 waits after walking into a blocked cell. flags records why a walk began (64 plain move, 128
   * ball chase, 256 base run, 1024 step onto the ball line, 2, 4 or 8 from engageNearby) and so
   * decides what follows arrival.
   */
  final void updateMovement() {
    switch(state) {
      case 0:
        if(BaseballCanvas.scene != 17 && BaseballCanvas.scene != 18) {
          if(spriteData[5] != 8)
            BaseballCanvas.setAnimQueue(spriteData, 8, false);
          break;
        }
        // In scenes 17 and 18 the unit alternates between animation 32 and a facing frame toward
        // sprites[1] (base 8), switching only after animation 32 has played out.
        if(spriteData[5] == 32) {
          if(BaseballCanvas.isAnimAtEnd(spriteData)) {
            BaseballCanvas.queueAnim(spriteData, directionFrame(BaseballCanvas.sprites[1].posX - posX, BaseballCanvas.sprites[1].posY - posY, 8));
            return;
          }
          break;
        }
        if(spriteData[5] < 8) {
          BaseballCanvas.setAnimQueue(spriteData, 32, false);
          return;
        }
        break;

      case 2: {
        // A walk to this single fixed point advances through moveWhileAnimating, without the eased
        // steps and re-planning below.
        if(targetX == 48640 && targetY == 75904) {
          moveWhileAnimating();
          return;
        }
        // A controlled fielder whose walk was a ball chase (0x80) or a ball-line step (0x400)
        // stops and idles.
        if((flags & 0x480) != 0 && isPlayerControlled) {
          flags = 16;
          state = 3;
          return;
        }
        // Ball on the ground (bit 1 clear) while this unit chases it: re-aim at the ball every
        // tick, 853 raw units (about 6.7 px) below it. unitType 1 turns back instead when the ball
        // is not in play (0x100 clear), sprites[10] is not in animation 2 and isBehindBall finds
        // the ball above.
        if((ball.flags & 1) == 0 && (flags & 0x80) != 0) {
          if(unitType == 1 && (ball.flags & 0x200) == 0 && BaseballCanvas.sprites[10].spriteData[5] != 2 && isBehindBall()) {
            returnToBase();
          } else {
            moveTo(ball.posX, ball.posY + 853);
            flags = 128;
          }
        } else
        if(isPlayerControlled && (flags & 0x100) != 0 && BaseballCanvas.findDefenderByPosition(targetLane) > 0) {
          // A controlled fielder running to a base (flags 256) that has a defender on it decides
          // here whether to throw instead of finishing the run.
          BattleUnit fielder;
          if((fielder = BaseballCanvas.findFielderByNumber(targetLane)) == null) {
            // The remaining walk is weighed against a throw: with more ticks left than distance /
            // strength + 5 the ball goes to the target point through focusFrame.
            distance = integerSqrt((targetX - posX) * (targetX - posX) + (targetY - posY) * (targetY - posY));
            if(ticksLeft > distance / strength + 5)
              focusFrame(targetX, targetY);
          } else
          if(fielder.velX > 0 && velX > 0 || fielder.velX < 0 && velX < 0) {
            // When the unit findFielderByNumber returns moves the same horizontal way as this
            // fielder, the throw goes to the target point if that unit is within 12 ticks of its
            // target and this fielder is off that base, otherwise to the highest base reached when
            // it lies beyond that unit's next base. A run started with chained set instead throws
            // on to targetLane.
            if(fielder.ticksLeft < 12 && currentLane() != fielder.targetLane) {
              focusFrame(targetX, targetY);
            } else {
              int maxBase;
              if((maxBase = BaseballCanvas.maxBaseReached()) > fielder.lane + 1)
                throwToBase(maxBase);
            }
          } else
          if((flags & 0x40000) != 0)
            throwToBase(targetLane);
        }
        // Each walk tick spends one of ticksLeft; the post-decrement means ticksLeft 1 still takes
        // a step, and the arrival handling runs on the following tick.
        if(ticksLeft-- > 0) {
          int stepX;
          int stepY;
          // ease in over the first 13 steps
          if(++stepCounter < 13) {
            stepX = velX * stepCounter / 13;
            stepY = velY * stepCounter / 13;
          } else {
            stepX = velX;
            stepY = velY;
          }
          posX += stepX;
          posY += stepY;
          // A controlled fielder carries the ball by applying the same step to it.
          if(isPlayerControlled) {
            ball.posX += stepX;
            ball.posY += stepY;
          }
          // Walking into a blocked map cell undoes the last step, makes this position the target
          // and ends the walk. The ball is moved back by the full velocity, not the eased step.
          if(BaseballCanvas.scene != 8 && isBlockedCell(posX, posY)) {
            ticksLeft = 0;
            posX -= stepX;
            posY -= stepY;
            targetX = posX;
            targetY = posY;
            if(isPlayerControlled) {
              ball.posX -= velX;
              ball.posY -= velY;
            } else
            if(ball.velX == 0 && ball.velY == 0) {
              // An AI fielder that walks into a blocked cell while the ball has no velocity picks
              // the ball up on the spot.
              catchBall();
              state = 3;
              flags = 16;
              return;
            }
            // Otherwise it waits in state 6 until the ball lands or comes within reach.
            setIdlePose();
            state = 6;
            flags = 2048;
          }
          // An AI fielder stepping onto the ball line (0x400) drops that step once the ball is
          // above its target y and chases the ball directly.
          if((flags & 0x400) != 0 && !isPlayerControlled && ball.posY < targetY) {
            BaseballCanvas.clearSpecialFlags();
            moveTo(ball.posX, ball.posY);
            flags = 128;
            return;
          }
          break;
        }
        // Walk finished: the flags stored when it began choose the follow-up, tested in this
        // order.
        setIdlePose();
        // End of a chase: a landed ball is chased again; an airborne one makes unitType 2, or any
        // fielder isBehindBall clears, face the ball with frame base 24, stop other fielders and
        // wait in state 5. When isBehindBall is true it has already redirected this unit.
        if((flags & 0x80) != 0 && !isPlayerControlled) {
          if((ball.flags & 1) == 0) {
            BaseballCanvas.clearSpecialFlags();
            moveTo(ball.posX, ball.posY);
            flags = 128;
            return;
          }
          if(unitType == 2 || !isBehindBall()) {
            BaseballCanvas.queueAnim(spriteData, directionFrame(ball.posX - posX, ball.posY - posY, 24));
            BaseballCanvas.stopNearbyFielders(true, -1);
            if(!BaseballCanvas.versusMode)
              BaseballCanvas.setCameraTarget(-ball.velX, -ball.velY, this, true);
            state = 5;
            flags = 16;
          }
          return;
        }
        if((flags & 0x400) != 0 && !isPlayerControlled) {
          moveTo(ball.posX, ball.posY);
          flags = 128;
          return;
        }
        // Flag 0x20000 returns the fielder to the waiting state 0 with the default idle frame 8.
        if((flags & 0x20000) != 0) {
          dirIndex = 0;
          setIdlePose();
          state = 0;
          return;
        }
        // Arrival from engageNearby (flags 2, 4 or 8) calls it again so the midpoint follows the
        // ball's newer position.
        if((flags & 0xe) != 0) {
          engageNearby();
          return;
        }
        flags = 16;
        state = 3;
        return;
      }

      // Standing still: AI fielders keep facing the ball (frame base 8) except in animations 24 to
      // 31, where isBehindBall runs instead; a controlled fielder in versus mode faces a fielder
      // arriving at its base (frame base 16) and otherwise drops its receiving frame back by 8.
      case 3: {
        boolean flag = false;
        if(!isPlayerControlled) {
          if(BaseballCanvas.scene != 8) {
            if(spriteData[5] >= 24 && spriteData[5] <= 31) {
              isBehindBall();
            } else {
              int d = directionFrame(ball.posX - posX, ball.posY - posY, 8);
              if(spriteData[5] != d)
                BaseballCanvas.queueAnim(spriteData, d);
            }
          }
        } else {
          if(!BaseballCanvas.versusMode) {
            setIdlePose();
            needsRefresh = true;
            return;
          }
          int base;
          if((base = currentLane()) > 0) {
            BattleUnit lead;
            if((lead = BaseballCanvas.nearestOwnFielder(posX, posY)) != null && lead.targetLane == base && lead.ticksLeft < 10 && lead.ticksLeft > 0) {
              flag = true;
              int d = directionFrame(-lead.velX, -lead.velY, 16);
              if(spriteData[5] != d)
                BaseballCanvas.queueAnim(spriteData, d);
            } else
            if(spriteData[5] >= 16 && spriteData[5] <= 23)
              BaseballCanvas.queueAnim(spriteData, spriteData[5] - 8);
          }
        }
        stepCounter = 0;
        // In versus mode a controlled fielder keeps standing while that arrival is near or
        // holdTimer, set to 5 by catchBall, still counts down; then controlled fielders pick a
        // throw with chooseAction and AI fielders re-plan with moveByType.
        if(BaseballCanvas.versusMode && isPlayerControlled && (!isPlayerControlled || flag || holdTimer-- > 0))
          break;
        if(isPlayerControlled) {
          chooseAction(true);
          return;
        }
        moveByType();
        return;
      }

      // Throw animation: at its end outfielders idle and other fielders return to their posts;
      // while it plays, the point where spriteData[7] is 2 and spriteData[4] is 1 sets
      // ball.isScripted.
      case 4:
        if(BaseballCanvas.isAnimAtEnd(spriteData)) {
          if(isOutfielder()) {
            state = 3;
            flags = 16;
            return;
          }
          returnToBase();
          return;
        }
        if(spriteData[7] == 2 && spriteData[4] == 1) {
          ball.isScripted = true;
          return;
        }
        break;

      case 5:
        if(BaseballCanvas.findHighlightedDefender() != null) {
          setIdlePose();
          state = 3;
          return;
        }
        break;

      // Blocked fielder: chases once the ball lands, plays the jump animation 32 when the ball is
      // close (squared raw distance under 12800) and higher than 2176 (17 px), and returns to idle
      // when that animation ends.
      case 6:
        if((ball.flags & 1) == 0) {
          moveTo(ball.posX, ball.posY);
          flags = 128;
          return;
        }
        if(spriteData[5] != 32) {
          if((ball.posX - posX) * (ball.posX - posX) + (ball.posY - posY) * (ball.posY - posY) < 12800 && altitude > 2176) {
            BaseballCanvas.setAnimQueue(spriteData, 32, false);
            return;
          }
          break;
        }
        if(BaseballCanvas.isAnimAtEnd(spriteData)) {
          setIdlePose();
          return;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Sends this fielder halfway between the ball (its landing point while airborne) and a base
   * ahead of the unit findBestBatter returns: laneOffset below 192 uses base 2, below 288 base 3,
   * otherwise home. Example: laneOffset 200 gives moveTowardBall(4, ...) toward base 3.
   */
  private final void engageNearby() {
    BattleUnit near;
    if((near = BaseballCanvas.findBestBatter()) != null) {
      if(near.laneOffset < 192) {
        moveTowardBall(2, 39424, 47616);
        return;
      }
      if(near.laneOffset < 288) {
        moveTowardBall(4, 27008, 59904);
        return;
      }
      moveTowardBall(8, 39424, 72064);
    }
  }

  /**
   * Returns the base a throw should target and, when aim is set, also starts that throw or run.
   * Bases with a runnersOnBase entry are checked from 3 down to 1 first; otherwise the highest
   * base reached decides, and a fielder already standing there may send another unit on or fall
   * back to a base two fielders share. With unitCount 0 it only stops nearby fielders and returns
   * 0.
   */
  final int chooseAction(boolean aim) {
    BaseballCanvas.stopNearbyFielders(false, aim ? -1 : unitType);
    if(unitCount > 0) {
      for(int i = 2; i >= 0; i--) {
        // An entry holds a runner's slot index; catchBall and the fielder tag loop put that runner
        // out when the matching base is held, so such a base is the first target. Outfielders
        // relay to sprites[4] or sprites[6] by facingRight.
        if(BaseballCanvas.runnersOnBase[i] != 0) {
          if(aim) {
            if(isOutfielder()) {
              if(facingRight)
                throwToFielder(4);
              else
                throwToFielder(6);
            } else
            if(BaseballCanvas.findDefenderByPosition(i + 1) > 0)
              throwToBase(i + 1);
            else
              runToBase(i + 1, true);
          }
          return i + 1;
        }
      }
      int maxBase = BaseballCanvas.maxBaseReached();
      // Query mode returns the highest base reached without acting.
      if(!aim)
        return maxBase;
      boolean flag = false;
      if(currentLane() != maxBase) {
        if(isOutfielder()) {
          if(facingRight)
            throwToFielder(4);
          else
            throwToFielder(6);
        } else
        if(unitType == 3 && BaseballCanvas.findFielderByNumber(4) != null) {
          runToBase(1, false);
        } else
        if(BaseballCanvas.outsRecorded == 2) {
          // With two outs, the runner in slots 12 to 15 that laneStatus reports as forced and that
          // has the smallest distance value picks the base after its lane, with home (lane 4)
          // wrapping to base 1.
          int min = 0x7fffffff;
          int base = 0;
          for(int i = 12; i < 16; i++) {
            BattleUnit runner;
            if((runner = BaseballCanvas.sprites[i]) != null && runner.laneStatus() > 0 && runner.distance < min) {
              if(runner.lane == 4)
                base = 1;
              else
                base = runner.lane + 1;
              min = runner.distance;
            }
          }
          // No forced runner: fall back to the highest base reached, if it is covered.
          if(min == 0x7fffffff) {
            if(BaseballCanvas.findDefenderByPosition(maxBase) > 0)
              throwToBase(maxBase);
          } else
          if(BaseballCanvas.findDefenderByPosition(base) > 0)
            throwToBase(base);
        } else
        if(unitType == 4) {
          BattleUnit other;
          // unitType 4 goes for base 2, by throw or by running there itself, when an out is
          // recorded and the unit findFielderByNumber(1) returns is forced.
          if((other = BaseballCanvas.findFielderByNumber(1)) != null && BaseballCanvas.outsRecorded > 0 && other.laneStatus() != 0) {
            if(BaseballCanvas.findDefenderByPosition(2) > 0)
              throwToBase(2);
            else
              runToBase(2, true);
          } else
          if(BaseballCanvas.findDefenderByPosition(maxBase) > 0)
            throwToBase(maxBase);
        } else
        if(BaseballCanvas.findDefenderByPosition(maxBase) <= 0 && unitType != 1 && (maxBase != 1 || unitType == 3)) {
          // Nobody covers the highest base: fielders other than type 1 run to it when laneMarker
          // finds a unit, and for base 1 only type 3 does.
          if(BaseballCanvas.laneMarker() != null)
            runToBase(maxBase, false);
        } else {
          // Otherwise the throw goes to the highest base unless this fielder stands where the unit
          // findBestBatter returns is marked; then it goes to the laneMarker unit's target when
          // that unit is past halfway (low 7 bits of laneOffset over 64), else the fallback below
          // runs.
          BattleUnit nearest;
          if((nearest = BaseballCanvas.findBestBatter()) != null) {
            if(currentLane() != nearest.laneMarkerType()) {
              throwToBase(maxBase);
            } else {
              BattleUnit marker;
              if((marker = BaseballCanvas.laneMarker()) != null && (marker.laneOffset & 0x7f) > 64)
                throwToBase(marker.targetLane);
              else
                flag = true;
            }
          }
        }
      } else {
        // Already on the highest base: when the unit findFielderByNumber(maxBase - 1) returns is
        // at least 96/128 of the way to a new base or has flag 4, fall back; otherwise run to the
        // base below.
        BattleUnit first;
        if((first = BaseballCanvas.findFielderByNumber(maxBase - 1)) != null) {
          if(first.targetLane != first.lane && (first.laneOffset & 0x7f) >= 96 || (first.flags & 4) != 0)
            flag = true;
          else
            runToBase(maxBase - 1, false);
        }
      }
      // Fallback: throw to the first base from 3 down to 1 where countFieldersAt reports more than
      // one unit and a defender covers it.
      if(flag) {
        for(int i = 3; i >= 1; i--)
          if(BaseballCanvas.countFieldersAt(i, true) > 1 && BaseballCanvas.findDefenderByPosition(i) > 0) {
            throwToBase(i);
            return 0;
          }
        return 0;
      }
    }
    return 0;
  }

  /**
   * Re-plans an idle AI fielder by position number; flag 0x8000 suppresses any change. Types 3 to
   * 9 go through three moveAlongPath variants that differ in how they test lateralOffset and what
   * they do outside their window.
   */
  final void moveByType()
  {
    if((flags & 0x8000) != 0)
      return;
    switch(unitType)
    {
      case 1:
        // Type 1 heads for base 1 when sprites[3] has flag 0x480; otherwise, for a ball in play
        // with a carry under 165 px, it moves four ticks of ball velocity short of the landing
        // point and cuts to the ball line when it would arrive late.
        if((BaseballCanvas.sprites[3].flags & 0x10) == 0) {
          if((BaseballCanvas.sprites[3].flags & 0x480) != 0) {
            moveTo(51584, 59904);
            return;
          }
          if((ball.flags & 0x100) != 0 && ball.distance < 165) {
            moveTo(focusX - (ball.velX << 2), focusY - (ball.velY << 2));
            flags = 128;
            if(ticksLeft > ball.ticksLeft) {
              walkToBallLine();
              return;
            }
          }
        }
        break;

      case 2:
        // Type 2 chases when the ball is airborne and either aimRange is 128 or more, or aimRange
        // is 64 to 127 with a carry under 60 px and nobody at base 3; it starts when aimRange is
        // 128 or more or timeToReach plus 10 beats the flight. Example: 30 ticks to reach plus 10
        // is 40, which beats a ball with ticksLeft 45.
        if((ball.flags & 0x101) == 257 && (aimRange >= 128 || aimRange >= 64 && ball.distance < 60 && BaseballCanvas.countFieldersAt(3, false) == 0)) {
          int time = 10 + timeToReach(focusX >> 7, focusY >> 7);
          if(aimRange >= 128 || time < ball.ticksLeft) {
            BaseballCanvas.stopNearbyFielders(true, unitType);
            BaseballCanvas.positionInfielders(false);
            moveTo(focusX, focusY);
            flags = 128;
            return;
          }
        }
        // Otherwise it returns to home unless already standing there.
        if(currentLane() != 4) {
          moveTo(39424, 72064);
          return;
        }
        break;

      case 3:
        moveAlongPath(1, 42, 256);
        return;

      case 4:
        moveAlongPath(facingRight, 0, 42);
        return;

      case 5:
        moveAlongPath(3, -256, -42);
        return;

      case 6:
        moveAlongPath(!facingRight, -42, 0);
        return;

      case 7:
        moveAlongPath(-256, -14);
        return;

      case 8:
        moveAlongPath(-28, 28);
        return;

      case 9:
        moveAlongPath(14, 256);
        break;

      default:
        break;
    }
  }

  /**
   * Outfielder variant: inside its open lateralOffset window, an airborne ball sends it to the
   * landing point, and when it would arrive late and stands farther from home than the carry (both
   * as squared pixels) it cuts to the ball line; a ball already down sends it straight to the ball
   * line.
   */
  final void moveAlongPath(int min, int max)
  {
    if((ball.flags & 0x100) != 0 && lateralOffset > min && lateralOffset < max) {
      if((ball.flags & 1) != 0) {
        moveTo(focusX, focusY);
        flags = 128;
        if(ticksLeft > ball.ticksLeft) {
          distance = ((posX - 39424) >> 7) * ((posX - 39424) >> 7) + ((posY - 72064) >> 7) * ((posY - 72064) >> 7);
          if(distance > ball.distance * ball.distance) {
            walkToBallLine();
            return;
          }
        }
      } else {
        walkToBallLine();
      }
    }
  }

  /**
   * Variant for types 3 and 5: a ball in play inside the open window with a carry under 218 px
   * sends the fielder to the landing point, cutting to the ball line if too slow; otherwise it
   * goes to base `base` unless already there.
   */
  final void moveAlongPath(int base, int min, int max)
  {
    if((ball.flags & 0x100) != 0 && lateralOffset > min && lateralOffset < max && ball.distance < 218) {
      moveTo(focusX, focusY);
      flags = 128;
      if(ticksLeft > ball.ticksLeft) {
        walkToBallLine();
        return;
      }
    } else
    if(currentLane() != base)
      runToBase(base, false);
  }

  /**
   * Variant for types 4 and 6 keyed by facingRight: the unit not chosen returns to its post; the
   * chosen one calls engageNearby for carries over 264 px and otherwise chases inside the
   * inclusive window. With no ball in play it returns unless standing on base 2.
   */
  final void moveAlongPath(boolean retreat, int min, int max)
  {
    if((ball.flags & 0x100) != 0) {
      if(!retreat) {
        returnToBase();
        return;
      }
      if(ball.distance > 264) {
        engageNearby();
        return;
      }
      if(lateralOffset >= min && lateralOffset <= max) {
        moveTo(focusX, focusY);
        flags = 128;
        if(ticksLeft > ball.ticksLeft) {
          walkToBallLine();
          return;
        }
      }
    } else
    if(currentLane() != 2)
      returnToBase();
  }

  /**
   * Post per position: types 2, 3 and 5 run to a base, 1 and 7 to 9 walk to fixed points, and 4
   * and 6 cover base 2 when it has no defender and no runner, otherwise stand right or left of it;
   * standing on base 2 already makes them idle.
   */
  final void returnToBase()
  {
    switch(unitType)
    {
      case 1:
        moveTo(39424, 59776);
        return;

      case 2:
        runToBase(4, false);
        return;

      case 3:
        runToBase(1, false);
        return;

      case 4:
      case 6:
        if(currentLane() != 2) {
          if(BaseballCanvas.findDefenderByPosition(2) == 0 && !BaseballCanvas.isBaseOccupied(2)) {
            runToBase(2, false);
            return;
          }
          if(unitType == 4) {
            moveTo(46080, 49152);
            return;
          }
          moveTo(32768, 49152);
          return;
        }
        flags = 16;
        state = 3;
        return;

      case 5:
        runToBase(3, false);
        return;

      case 7:
        moveTo(21760, 31872);
        return;

      case 8:
        moveTo(39424, 24576);
        return;

      case 9:
        moveTo(56832, 31872);
        break;

      default:
        break;
    }
  }

  /**
   * Walks to the midpoint between a point (the landing point while airborne, else the ball) and
   * the offset point; the sums are halved after adding because + binds tighter than >>. Example:
   * focusX 30000 and xOffset 39424 give x 34712.
   */
  public final void moveTowardBall(int newFlags, int xOffset, int yOffset)
  {
    if((ball.flags & 1) != 0)
      moveTo(focusX + xOffset >> 1, focusY + yOffset >> 1);
    else
      moveTo(ball.posX + xOffset >> 1, ball.posY + yOffset >> 1);
    flags = newFlags;
  }

  /**
   * aimVector is a unit vector across the ball's path, so this is the sideways distance in raw
   * units between this unit and the line through the ball.
   */
  final int distanceToBallLine()
  {
    int diff[];
    (diff = new int[2])[0] = posX - ball.posX;
    diff[1] = posY - ball.posY;
    return Math.abs(dotProduct(aimVector, diff));
  }

  /**
   * Steps sideways onto the ball's line: the component along aimVector is removed from the offset
   * to the ball, giving the nearest point on the line. Example: aimVector (128, 0) with the unit
   * 384 raw units right of the ball gives along 384 and target posX - 384.
   */
  final void walkToBallLine()
  {
    int diff[];
    (diff = new int[2])[0] = posX - ball.posX;
    diff[1] = posY - ball.posY;
    int along = dotProduct(aimVector, diff);
    int adjust[];
    (adjust = new int[2])[0] = aimVector[0];
    adjust[1] = aimVector[1];
    adjust[0] = (int)((long) adjust[0] * along >> 7);
    adjust[1] = (int)((long) adjust[1] * along >> 7);
    moveTo(posX - adjust[0], posY - adjust[1]);
    state = 2;
    flags = 1024;
  }

  /**
   * Walks to base `lane` (1 to 3, anything else home) and remembers it in targetLane; flags 256
   * mark a base run, and chained adds 0x40000 so updateMovement throws on to targetLane when its
   * condition holds.
   */
  final void runToBase(int lane, boolean chained)
  {
    switch(lane)
    {
      case 1:
        moveTo(51584, 59904);
        break;

      case 2:
        moveTo(39424, 47616);
        break;

      case 3:
        moveTo(27008, 59904);
        break;

      default:
        moveTo(39424, 72064);
        break;
    }
    targetLane = lane;
    flags = 256;
    if(chained)
      flags |= 0x40000;
  }

  /**
   * Starts an eased walk: aimAtTarget sets velocity and ticksLeft, directionFrame with base 0
   * picks the walking frame, and six ticks are added from rest because the 13-step ramp covers
   * only six full steps in its first twelve ticks (1+2+...+12 = 78, 78/13 = 6). Many callers
   * overwrite flags right after.
   */
  final void moveTo(int destX, int destY)
  {
    // With snapCloseTargets set, a target within 256 raw units (2 px) on both axes counts as
    // reached: the unit goes straight to idle (state 3, flags 16) and does not walk.
    if(snapCloseTargets && destX <= posX + 256 && destX >= posX - 256 && destY <= posY + 256 && destY >= posY - 256) {
      ticksLeft = 0;
      flags = 16;
      state = 3;
      return;
    }
    // A unit already moving keeps its ramp position, so re-aiming a walking fielder does not
    // restart the ease-in.
    if(velX == 0 && velY == 0)
      stepCounter = 0;
    targetX = destX;
    targetY = destY;
    aimAtTarget(moveSpeed);
    int d = directionFrame(velX, velY, 0);
    if(spriteData[5] != d)
      BaseballCanvas.queueAnim(spriteData, d);
    else
      BaseballCanvas.queueAnim(spriteData, -1);
    if(stepCounter == 0)
      ticksLeft += 6;
    state = 2;
    flags = 64;
  }

  /**
   * True when the ball is above this unit on screen (smaller y); as a side effect outfielders are
   * sent after the ball and others back to their posts.
   */
  public final boolean isBehindBall()
  {
    if(ball.posY < posY) {
      BaseballCanvas.clearSpecialFlags();
      if(isOutfielder()) {
        moveTo(ball.posX, ball.posY);
        flags = 128;
      } else {
        returnToBase();
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Ticks to walk to pixel point (x, y): pixel distance times 128 over moveSpeed. Example: 100 px
   * at moveSpeed 250 is 12800 / 250 = 51 ticks.
   */
  final int timeToReach(int x, int y)
  {
    return (integerSqrt((x - (posX >> 7)) * (x - (posX >> 7)) + (y - (posY >> 7)) * (y - (posY >> 7))) << 7) / moveSpeed;
  }

  /**
   * Lets an AI runner turn around; runners past the commit point (flag 0x20 from isFieldOnPath),
   * runners who left home, and runners on a base mark are skipped.
   */
  final void checkTurnBack()
  {
    if((flags & 0x20) == 0 && lane != targetLane && lane < 4 && laneMarkerType() == 0) {
      // Fly ball still airborne with fewer than two outs and no lead flags: go back to the base
      // left if the nearest defender to the landing point gets there, with 10 ticks to spare,
      // before the ball; flags 513 carry 0x200, which setTarget turns into 516 on arrival.
      if((ball.flags & 0x101) == 257 && (flags & 0xc2) == 0 && BaseballCanvas.outsRecorded < 2) {
        if(10 + BaseballCanvas.nearestDefender(focusX, focusY).timeToReach(focusX >> 7, focusY >> 7) < ball.ticksLeft) {
          targetLane = lane;
          state = 1;
          flags = 513;
        }
        return;
      }
      // An unforced runner (laneStatus 0) goes back when runnersOnBase records it for its base or
      // when another runner already stands on the next base.
      if(laneStatus() == 0) {
        if(BaseballCanvas.runnersOnBase[lane - 1] == slotIndex) {
          targetLane = lane;
          state = 1;
          flags = 1;
          return;
        }
        for(int i = 12; i < 16; i++)
          if(BaseballCanvas.sprites[i] != null && BaseballCanvas.sprites[i] != this && (BaseballCanvas.sprites[i].lane != 4 || BaseballCanvas.sprites[i].targetLane != 4) && BaseballCanvas.sprites[i].lane == lane + 1 && BaseballCanvas.sprites[i].lane == BaseballCanvas.sprites[i].targetLane) {
            targetLane = lane;
            state = 1;
            flags = 1;
            return;
          }

        // A throw to the runner's target base that will arrive first, with a random 0 to 2 ticks
        // of slack, flips the runner: one returning (lane equals targetLane) sets off again and
        // one advancing turns back, keeping flags 8 and 16.
        int bit;
        // These bits match the ball.flags set by throwToBase for a throw to each base.
        switch(targetLane) {
          case 1:
            bit = 8;
          break;

          case 2:
            bit = 16;
          break;

          case 3:
            bit = 32;
          break;

          default:
            bit = 64;
          break;
        }
        if(ball.isScripted && ball.state == 5 && (ball.flags & bit) != 0 && ball.ticksLeft + Math.abs(BaseballCanvas.random.nextInt() % 3) < ticksLeft) {
          if(lane == targetLane)
            targetLane++;
          else
            targetLane = lane;
          state = 1;
          flags = 1 | flags & 0x18;
        }
      }
    }
  }

  /**
   * Sends the runner when the ball is more than 396 px from its target base (156816 is 396
   * squared); base 2 and 3 use their own points and any other targetLane uses the home point.
   */
  final void checkDetached()
  {
    int x;
    int y;
    switch(targetLane) {
      case 2:
        x = 39424;
        y = 47616;
      break;

      case 3:
        x = 27008;
        y = 59904;
      break;

      default:
        x = 39424;
        y = 72064;
      break;
    }
    if(((x >> 7) - (ball.posX >> 7)) * ((x >> 7) - (ball.posX >> 7)) + ((y >> 7) - (ball.posY >> 7)) * ((y >> 7) - (ball.posY >> 7)) > 156816) {
      state = 1;
      flags = 1;
    }
  }

  /**
   * Runner standing on a base: keeps the pose for that base, scores on home when isRunnerFree
   * allows, clears its runnersOnBase entry in scenes 5 and 15 once no ball is in play, and in
   * scene 5 decides whether to run.
   */
  final void updateIdle()
  {
    checkBaseStep();
    if(laneMarkerType() == 4 && BaseballCanvas.isRunnerFree(slotIndex))
      BaseballCanvas.recordRun(this, true);
    if(BaseballCanvas.scene == 5 || BaseballCanvas.scene == 15) {
      if(lane < 4 && BaseballCanvas.runnersOnBase[lane - 1] == slotIndex && (ball.flags & 0x100) == 0 && laneMarkerType() != 0)
        BaseballCanvas.runnersOnBase[lane - 1] = 0;
      if(BaseballCanvas.scene == 5) {
        // A runner taking a lead (flags 2, 0x40 or 0x80) returns to its base on a catch in the air
        // (catchBall sets ball flags 2) and runs on once the ball lands.
        if((flags & 0xc2) != 0) {
          if((ball.flags & 2) != 0) {
            targetLane = lane;
            flags = 1;
            state = 1;
            return;
          }
          if((ball.flags & 1) == 0) {
            flags = 1;
            state = 1;
            return;
          }
        } else {
          // With a fly ball still airborne, the runner stays put while the nearest defender can
          // reach the landing point first and runs otherwise.
          if((ball.flags & 0x100) != 0) {
            if((ball.flags & 1) != 0) {
              BattleUnit near = BaseballCanvas.nearestDefender(focusX, focusY);
              if(near.timeToReach(focusX >> 7, focusY >> 7) < ball.ticksLeft)
                return;
              state = 1;
              flags = 1;
              return;
            }
            checkStartRun();
            return;
          }
          checkStartRun();
        }
      }
    }
  }

  /**
   * A standing runner runs when forced, goes back if the ball is thrown, and runs when the ball is
   * more than 30 px from an outfielder while it alone holds the base.
   */
  final void checkStartRun()
  {
    if(laneStatus() > 0) {
      flags = 1;
      state = 1;
      return;
    }
    if((ball.flags & 2) != 0) {
      checkDetached();
      return;
    }
    BattleUnit near;
    if((ball.flags & 0xf8) == 0 && (near = BaseballCanvas.nearestDefender(ball.posX, ball.posY)).isOutfielder() && ((near.posX >> 7) - (ball.posX >> 7)) * ((near.posX >> 7) - (ball.posX >> 7)) + ((near.posY >> 7) - (ball.posY >> 7)) * ((near.posY >> 7) - (ball.posY >> 7)) > 900 && BaseballCanvas.countFieldersAt(lane, false) == 1) {
      state = 1;
      flags = 1;
    }
  }

  /**
   * Runner AI tick by state: 1 starts a run, 2 moves along it, 3 stands on a base, 4 trots, 6
   * celebrates and 7 walks off; states 1 and 2 end in setTarget(true), the movement step.
   */
  final void updateByState()
  {
    switch(state) {
      case 1:
        stepCounter = 0;
        runToTargetBase();
        // Lead flags shorten the run so setTarget ends it part way without reaching the base: flag
        // 2 keeps 26/128 of the ticks, 0x80 keeps 51/128 and 0x40 keeps 77/128. Example: 100 ticks
        // with flag 2 become 20.
        if((flags & 2) != 0)
          ticksLeft = (ticksLeft * 26) >> 7;
        else
        if((flags & 0x80) != 0)
          ticksLeft = (ticksLeft * 51) >> 7;
        else
        if((flags & 0x40) != 0)
          ticksLeft = (ticksLeft * 77) >> 7;
        state = 2;
        break;

      case 2:
        break;

      case 3:
        updateIdle();
        return;

      case 4:
        trotToCelebration();
        return;

      case 6:
        celebrate();
        //fall through

      default:
        return;

      case 7:
        moveWhileAnimating();
        return;
    }
    setTarget(true);
  }

  public BattleUnit() {}

  /**
   * Sets up a unit by id: the ball, fielders (stats from the defending team, idle with flags 16),
   * the units for slots 10 and 11, or a runner; each unit is registered with
   * BaseballCanvas.addSprite at the end.
   */
  public BattleUnit(int id, int x, int y, int width, int height, boolean scripted, boolean hidden)
  {
    unitType = id;
    slotIndex = id;
    isScripted = scripted;
    isHidden = hidden;
    posX = x;
    posY = y;
    boxWidth = width;
    boxHeight = height;
    switch(unitType) {
      case 0:
        spriteData = BaseballCanvas.newAnimState(5);
        BaseballCanvas.setAnimPos(spriteData, x >> 7, y >> 7);
        BaseballCanvas.queueAnim(spriteData, 1);
      break;

      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        flags = 16;
        loadStats(unitType);
        moveMode = 1;
        spriteData = BaseballCanvas.newAnimState(3);
        BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY >> 7) - BaseballCanvas.viewY);
        BaseballCanvas.setAnimQueue(spriteData, 8, false);
      break;

      case 10:
        spriteData = BaseballCanvas.newAnimState(1);
        BaseballCanvas.setAnimPos(spriteData, x >> 7, y >> 7);
        BaseballCanvas.setAnimQueue(spriteData, 1, false);
      break;

      case 11:
        spriteData = BaseballCanvas.newAnimState(0);
        BaseballCanvas.setAnimPos(spriteData, x >> 7, y >> 7);
        BaseballCanvas.setAnimQueue(spriteData, 1, false);
        state = 4;
      break;

      case 12:
        // A runner takes the first empty sprite slot from 12 to 15 as slotIndex, keeping 12 when
        // all are full; a nonzero width puts it on that base heading to the next, zero puts it at
        // home heading to base 1. It copies the stats of sprites[10] and starts running in state
        // 1.
        for(int i = 12; i < 16; i++)
          if(BaseballCanvas.sprites[i] == null) {
            slotIndex = i;
            break;
          }

        unitCount++;
        if(width != 0) {
          lane = width;
          targetLane = width + 1;
          switch(lane) {
            case 1:
              laneOffset = 128;
              posX = 51584;
              posY = 59904;
            break;

            case 2:
              laneOffset = 256;
              posX = 39424;
              posY = 47616;
            break;

            default:
              laneOffset = 384;
              posX = 27008;
              posY = 59904;
            break;
          }
        } else {
          lane = 4;
          targetLane = 1;
        }
        needsRefresh = true;
        state = 1;
        flags = 1;
        copyFrom(BaseballCanvas.sprites[10]);
        spriteData = BaseballCanvas.newAnimState(4);
        BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY >> 7) - BaseballCanvas.viewY);
        BaseballCanvas.queueAnim(spriteData, 1);
      break;

      default:
      break;
    }
    BaseballCanvas.addSprite(this);
  }

  /**
   * One tick for any unit, chosen by unitType: ball pitch and flight physics, fielder tags, key
   * input and movement, the AI batter's swing choice, the pitcher's release and runner movement.
   * For the ball, flags 1 means the state was just entered and runs setup, and 2 means the pitch
   * is in flight.
   */
  final void updateSpriteForLane() {
    switch (this.unitType) {
      case 0: {
        switch (this.state) {
          case 1:
            switch (this.flags) {
              case 1:
                startPitch(107);
                break;
              case 2:
                advance();
                break;
              default:
                break;
            }
            break;
          case 2:
            switch (this.flags) {
              case 1:
                startPitch(107);
                // Curve setup: stepVel is sized so the sideways speed, starting at
                // stepVel*(halfDuration+1), passes zero at mid-flight and ends reversed, with
                // batterSide choosing the starting side. Example: speedBonus 4 and ticksLeft 40
                // give halfDuration 20, stepVel (12 << 7) / 40 / 20 = 1 and a start speed of 21.
                halfDuration = this.ticksLeft >> 1;
                stepVel = ((Math.max(speedBonus, 0) * 3) << 7) / this.ticksLeft / halfDuration;
                this.velX = 0;
                for (int steps = halfDuration; steps >= 0; steps--)
                  this.velX += stepVel;
                if (BaseballCanvas.batterSide == 1) {
                  stepVel = -stepVel;
                  break;
                }
                this.velX = -this.velX;
                break;
              case 2:
                this.velX += stepVel;
                advance();
                break;
              default:
                break;
            }
            break;
          case 3:
            switch (this.flags) {
              case 1:
                startPitch(107);
                halfDuration = this.ticksLeft >> 1;
                stepVel = ((speedBonus * 3) << 7) / this.ticksLeft / halfDuration;
                stepVel = ((Math.max(speedBonus, 0) * 3) << 7) / this.ticksLeft / halfDuration;
                // The same curve on the vertical speed: it starts rising by
                // stepVel*(halfDuration+1), and stepVel is negated so the rise turns into a drop.
                climbSpeed = 0;
                for (int steps = halfDuration; steps >= 0; steps--)
                  climbSpeed += stepVel;
                stepVel = -stepVel;
                break;
              case 2:
                climbSpeed += stepVel;
                advance();
                break;
              default:
                break;
            }
            break;
          case 4:
            switch (this.flags) {
              case 1:
                startPitch(107);
                halfDuration = ticksLeft >> 1;
                break;
              case 2:
                // Once, at mid-flight, every speed, acceleration and the growth rate are halved so
                // the pitch slows for its second half; halvedFlag stops a repeat.
                if(!halvedFlag && halfDuration-- == 0) {
                  halvedFlag = true;
                  accelY >>= 1;
                  accelZ >>= 1;
                  accelX >>= 1;
                  velY >>= 1;
                  climbSpeed >>= 1;
                  velX >>= 1;
                  sizeGrowth >>= 1;
                }
                advance();
                break;
              default:
                break;
            }
            break;
          case 6:
            // Throw setup: the target base comes from the ball flag bit throwToBase set (flags 128
            // keep the point from focusFrame), the speed from the thrower's strength scaled by
            // charge, the release height is 1920 (15 px), and the upward speed is 13.5 per flight
            // tick for outfielders or 18 for others, again scaled by charge. It then runs as
            // flight state 5.
            if((flags & 0x40) != 0) {
              targetX = 39424;
              targetY = 72064;
            } else
            if((flags & 8) != 0) {
              targetX = 51584;
              targetY = 59904;
            } else
            if((flags & 0x10) != 0) {
              targetX = 39424;
              targetY = 47616;
            } else
            if((flags & 0x20) != 0) {
              targetX = 27008;
              targetY = 59904;
            }
            isHidden = true;
            state = 5;
            if(charge < 128 && !BaseballCanvas.versusMode)
              aimAtTarget(BaseballCanvas.sprites[targetIndex].strength * charge >> 7);
            else
              aimAtTarget(BaseballCanvas.sprites[targetIndex].strength);
            altitude = 1920;
            if(BaseballCanvas.sprites[targetIndex].isOutfielder())
              climbSpeed = Math.abs((ticksLeft * -27) >> 1);
            else
              climbSpeed = Math.abs((ticksLeft * -36) >> 1);
            if(charge < 128 && !BaseballCanvas.versusMode)
              climbSpeed = (climbSpeed * charge) >> 7;
            //fall through
          case 5: {
            // Each flight tick resets timeLeft unless flag 0x400, may hand the camera to an
            // outfielder, applies gravity or a bounce, moves, checks walls and map edges, tests
            // fielders for a catch and ends the flight when the ball stops or runs too long.
            if((flags & 0x400) == 0)
              BaseballCanvas.timeLeft = 2000;
            // Camera hand-off: when the nearest fielder to the landing point is an outfielder
            // (7-9), the camera follows that fielder. A fielder within 10 raw squared units of the
            // current focus does not steal it.
            if(!BaseballCanvas.followBall && !BaseballCanvas.versusMode && (flags & 0x100) != 0 && (BaseballCanvas.currentLane() < 7 || BaseballCanvas.focusSprite.unitType < 7) && (BaseballCanvas.targetIndex == 0 || BaseballCanvas.sprites[BaseballCanvas.targetIndex].posY > posY)) {
              BattleUnit fielder;
              if((flags & 1) != 0) {
                if((fielder = BaseballCanvas.nearestDefender(focusX, focusY)) != BaseballCanvas.focusSprite) {
                  int distance1 = (focusX - fielder.posX) * (focusX - fielder.posX) + (focusY - fielder.posY) * (focusY - fielder.posY);
                  if((focusX - BaseballCanvas.focusSprite.posX) * (focusX - BaseballCanvas.focusSprite.posX) + (focusY - BaseballCanvas.focusSprite.posY) * (focusY - BaseballCanvas.focusSprite.posY) - distance1 < 10)
                    fielder = BaseballCanvas.focusSprite;
                }
              } else {
                fielder = BaseballCanvas.nearestDefender(ball.posX, ball.posY);
              }
              if(fielder.isOutfielder() && fielder != BaseballCanvas.focusSprite) {
                BaseballCanvas.clearDefenderFlags();
                BaseballCanvas.targetIndex = 0;
                BaseballCanvas.setCameraTarget(0, 0, fielder, false);
              }
            }
            // In the air the sprite size follows height (over 64 px size 8, over 32 px size 6,
            // else 4) and gravity removes 36 from the vertical speed each tick.
            if(altitude > 0) {
              if(altitude > 8192)
                setSizeClass(8);
              else
              if(altitude > 4096)
                setSizeClass(6);
              else
                setSizeClass(4);
              climbSpeed -= 36;
              altitude += climbSpeed;
            } else {
              // First ground contact of a batted ball (flags 257): force records and pitchInFlight
              // are cleared, then the sign of the dot product between the (±1, 1) direction of the
              // hit's side and the vector from the ball to home, together with the map cell under
              // the ball, chooses finishHalfInning, enterDefense or resetPlayState.
              if((flags & 0x101) == 257) {
                BaseballCanvas.runnersOnBase[0] = 0;
                BaseballCanvas.runnersOnBase[1] = 0;
                BaseballCanvas.runnersOnBase[2] = 0;
                BaseballCanvas.pitchInFlight = false;
                int playVector[] = new int[2];
                if(facingRight)
                  playVector[0] = 128;
                else
                  playVector[0] = -128;
                playVector[1] = 128;
                normalizeVector(playVector);
                int ballToHome[];
                (ballToHome = new int[2])[0] = 39424 - posX;
                ballToHome[1] = 72064 - posY;
                int cell = BaseballCanvas.readMapCell(1, posX / 1024, posY / 1024);
                if(dotProduct(playVector, ballToHome) < 0) {
                  if(cell == 1) {
                    BaseballCanvas.finishHalfInning(true);
                    return;
                  }
                  BaseballCanvas.finishHalfInning(false);
                } else {
                  if(cell == 0) {
                    BaseballCanvas.enterDefense();
                    return;
                  }
                  BaseballCanvas.resetPlayState();
                  hasLaunched = true;
                }
              }
              // bounce off the ground and lose speed
              climbSpeed = -((climbSpeed * 37) >> 7);
              altitude += climbSpeed;
              int oldVx = velX;
              int oldVy = velY;
              // Each bounce keeps 37/128 of the vertical speed and 110/128 of the ground speed.
              // Because >> rounds toward minus infinity some negative speeds map to themselves (-6
              // * 110 >> 7 is -6), so an unchanged nonzero speed is nudged one step toward zero,
              // and below 5 it stops.
              velX = (velX * 110) >> 7;
              velY = (velY * 110) >> 7;
              if(oldVx == velX && velX != 0) {
                if(velX < 0)
                  velX++;
                else
                  velX--;
              }
              if(oldVy == velY && velY != 0) {
                if(velY < 0)
                  velY++;
                else
                  velY--;
              }
              if(Math.abs(velX) < 5)
                velX = 0;
              if(Math.abs(velY) < 5)
                velY = 0;
              // A stopped ball shows frame 3; a moving one sets canvas part 5 to 3 when its
              // average speed is up to 50 and to 2 up to 200.
              if(velX == 0 && velY == 0) {
                BaseballCanvas.queueAnim(spriteData, 3);
              } else {
                int mag;
                if((mag = Math.abs(velX) + Math.abs(velY) >> 1) <= 50)
                  BaseballCanvas.setPartFlags(5, 3);
                else
                if(mag <= 200)
                  BaseballCanvas.setPartFlags(5, 2);
              }
              // Clearing bit 1 marks the ball as having touched the ground; fielders and runners
              // read this bit to tell an airborne ball from a landed one.
              flags &= ~1;
            }
            if(altitude < 0)
              altitude = 0;
            posY += velY;
            posX += velX;
            int tileX = posX >> 7;
            int tileY = posY >> 7;
            // Wall height for the bounce test is 3328 (26 px), or 1109 when the hit direction is
            // more than 64 off centre.
            int rad = 3328;
            if(lateralOffset < -64 || lateralOffset > 64)
              rad = 1109;
            if(altitude <= rad && isOutOfBounds()) {
              int cell;
              // Map cells 3, 4 and 0 count as wall, and cells 3 and 0 also call resetPlayState if
              // the ball had not landed; isBouncing stops one contact from reflecting again on the
              // next ticks.
              if(!isBouncing && ((cell = BaseballCanvas.readMapCell(1, tileX / 8, (posY - altitude) / 1024)) == 3 || cell == 4 || cell == 0)) {
                if(cell == 3 || cell == 0) {
                  if((flags & 0x101) == 257)
                    BaseballCanvas.resetPlayState();
                  hasLaunched = true;
                  flags &= ~1;
                }
                isBouncing = true;
                int prev[] = new int[2];
                int ref[] = new int[2];
                prev[0] = ball.velX;
                prev[1] = ball.velY;
                // wall normal depends on which part of the fence was hit
                if(tileY <= 261) {
                  if(tileX >= 222 && tileX <= 387) {
                    ref[0] = 0;
                    ref[1] = -128;
                  } else
                  if(tileX >= 78 && tileX < 222) {
                    ref[0] = 144;
                    ref[1] = 291;
                  } else
                  if(tileX < 78) {
                    ref[0] = 287;
                    ref[1] = 143;
                  } else
                  if(tileX > 387 && tileX <= 531) {
                    ref[0] = -144;
                    ref[1] = 291;
                  } else {
                    ref[0] = -287;
                    ref[1] = 143;
                  }
                } else
                if(tileY > 356 && (tileY <= 482 || tileY > 507)) {
                  if(tileX < 293) {
                    ref[0] = 128;
                    ref[1] = -128;
                  } else
                  if(tileX > 316) {
                    ref[0] = 128;
                    ref[1] = 128;
                  } else {
                    ref[0] = 0;
                    ref[1] = 128;
                  }
                } else
                if(velX > 0) {
                  ref[0] = -128;
                  ref[1] = 0;
                } else {
                  ref[0] = 128;
                  ref[1] = 0;
                }
                normalizeVector(ref);
                // Reflection v - 2(v·n)n is applied to the ball's velocity, and the ball then
                // keeps a quarter of it.
                scaleVector(dotProduct(prev, ref) << 1, ref);
                subtractVector(prev, ref);
                velX = prev[0] >> 2;
                velY = prev[1] >> 2;
              }
            } else {
              isBouncing = false;
            }
            // A ball in play leaving the map off the top, or off a side above y 256 px, calls
            // enterDefense; off the bottom, or off a side lower down, calls
            // finishHalfInning(true).
            if((flags & 0x100) != 0) {
              if(tileY <= 0 || tileX <= 0 && tileY <= 256 || tileX >= 616 && tileY <= 256) {
                BaseballCanvas.enterDefense();
                return;
              }
              if(tileY >= 680 || tileX <= 0 && tileY > 256 || tileX >= 616 && tileY > 256) {
                BaseballCanvas.finishHalfInning(true);
                return;
              }
            }
            // Catch test for fielders 1 to 9, skipping the thrower: within 8 px sideways (16 px in
            // animations 37 and 41), 10 px in depth and below 20 px height (33 px in animations 32
            // to 34). A thrown ball counts only once it is more than half the throw distance from
            // the thrower, and the loop stops at the first fielder in reach either way.
            for(int i = 1; i <= 9; i++) {
              if(targetIndex != BaseballCanvas.sprites[i].unitType) {
                int reachHeight = 2560;
                int reachWidth = 1024;
                if(BaseballCanvas.sprites[i].spriteData[5] != 41 && BaseballCanvas.sprites[i].spriteData[5] != 37) {
                  if(BaseballCanvas.sprites[i].spriteData[5] >= 32 && BaseballCanvas.sprites[i].spriteData[5] <= 34)
                    reachHeight = 4224;
                } else {
                  reachWidth = 2048;
                }
                if(altitude <= reachHeight && posX >= BaseballCanvas.sprites[i].posX - reachWidth && posX <= BaseballCanvas.sprites[i].posX + reachWidth && posY <= BaseballCanvas.sprites[i].posY + 1280 && posY >= BaseballCanvas.sprites[i].posY - 1280) {
                  if(targetIndex > 0) {
                    if((tileX - (BaseballCanvas.sprites[targetIndex].posX >> 7)) * (tileX - (BaseballCanvas.sprites[targetIndex].posX >> 7)) + (tileY - (BaseballCanvas.sprites[targetIndex].posY >> 7)) * (tileY - (BaseballCanvas.sprites[targetIndex].posY >> 7)) > distance * distance >> 2)
                      BaseballCanvas.sprites[i].catchBall();
                    break;
                  }
                  BaseballCanvas.sprites[i].catchBall();
                  break;
                }
              }
            }
            // The flight ends when ticksLeft passes -10 or the ball is under 1 px high with both
            // speeds under 384; a thrown ball ending this way sends the nearest defender to pick
            // it up.
            if(ticksLeft-- < -10 || altitude < 128 && velY < 384 && velX < 384) {
              targetIndex = -1;
              ticksLeft = -1;
              if((flags & 0xf8) != 0) {
                BattleUnit fielder;
                (fielder = BaseballCanvas.nearestDefender(ball.posX, ball.posY)).moveTo(ball.posX, ball.posY);
                fielder.flags = 128;
                flags = 512;
              }
            }
            return;
          }

          // Pitch-view flight: movement is scaled by (y in px - 86) / 35, so the ball slows as it
          // rises up the screen, and each bounce keeps a quarter of the vertical speed.
          case 7:
            posX += (velX * ((posY >> 7) - 86)) / 35;
            posY += (velY * ((posY >> 7) - 86)) / 35;
            climbSpeed -= 36;
            altitude += climbSpeed;
            if(altitude <= 0) {
              climbSpeed = -(climbSpeed >> 2);
              altitude += climbSpeed;
            }
            shadowY = posY - altitude;
            setSizeForDepth(shadowY);
            return;

          // Return of the ball to the pitcher: fixed start point and height, a 10-tick delay, then
          // a straight move at speed 460 with the height heading to dropDistance; passing above
          // targetY puts sprites[11] in state 4 and resets the ball.
          case 8:
            halfDuration = 10;
            targetX = 8192;
            targetY = 12032;
            dropDistance = 2048;
            posX = 8192;
            posY = 16384;
            altitude = 5632;
            shadowY = posY - altitude;
            aimAtTarget(460);
            // aimAtTarget gives 0 ticks when the points coincide, and the height step below
            // divides by ticksLeft.
            if(ticksLeft == 0)
              ticksLeft = 1;
            climbSpeed = (dropDistance - altitude) / ticksLeft;
            state = 9;
            //fall through
          case 9:
            // halfDuration counts the delay; at exactly zero the sprites[11] animation 2 starts
            // once.
            if(--halfDuration > 0)
              return;
            if(halfDuration == 0)
              BaseballCanvas.setAnimQueue(BaseballCanvas.sprites[11].spriteData, 2, false);
            posY += velY;
            if(posY < targetY) {
              BaseballCanvas.sprites[11].isPlayerControlled = true;
              BaseballCanvas.sprites[11].state = 4;
              BaseballCanvas.frame = 0;
              resetState();
              return;
            }
            posX += velX;
            altitude += climbSpeed;
            shadowY = posY - altitude;
            setSizeForDepth(posY);
            isHidden = true;
            return;

          default:
            break;
        }
        // Pitch in flight: near the plate the batter's swing can fire, crossing y 121 px (15488)
        // records strike or ball and the plate point, and passing 128 px lets handleSwingResult
        // end the pitch.
        int tileX = posX >> 7;
        int tileY = posY >> 7;
        if(inStrikeZone() || zone == 1) {
          // sprites[10] in animation 2 calls swingBat(true) when the ball is 117 to 125 px down;
          // in versus mode swing frames 5, 4 and 3 each match their own band of y, and the AI
          // swings at frame 4 with chance scoreWeight percent.
          if(BaseballCanvas.sprites[10].spriteData[5] == 2 && tileY >= 117 && tileY <= 125) {
            swingBat(true);
            return;
          }
          if(BaseballCanvas.versusMode) {
            if(BaseballCanvas.sprites[10].spriteData[7] == 5 && tileY >= 110 && tileY <= 121 || BaseballCanvas.sprites[10].spriteData[7] == 4 && tileY >= 117 && tileY <= 125 || BaseballCanvas.sprites[10].spriteData[7] == 3 && tileY >= 121 && tileY <= 132) {
              swingBat(false);
              return;
            }
          } else
          if(BaseballCanvas.sprites[10].spriteData[7] == 4 && Math.abs(BaseballCanvas.random.nextInt() % 100) < scoreWeight) {
            swingBat(false);
            return;
          }
        }
        if(posY >= 15488 && zone == 0) {
          // With sprites[10] in animation 1 and the ball beyond x 92 px or short of 37 px, by
          // sprites[10].side, the canvas switches to scene 40 instead of recording the pitch.
          if(BaseballCanvas.sprites[10].spriteData[5] == 1 && (BaseballCanvas.sprites[10].side == 1 && posX > 11776 || BaseballCanvas.sprites[10].side == 0 && posX < 4736)) {
            BaseballCanvas.releaseAllAssets();
            BaseballCanvas.hideActivePlayers();
            BaseballCanvas.flipFlag = true;
            BaseballCanvas.changeScene(40);
            return;
          }
          BaseballCanvas.ballX = posX;
          BaseballCanvas.ballY = shadowY;
          // The strike rectangle is 51 to 76 px across and 75 to 102 px of shadow height; inside
          // sets zone 1 and the red ball colour, outside zone 2 and ball colour 255.
          if(tileX <= 76 && tileX >= 51 && shadowY >> 7 <= 102 && shadowY >> 7 >= 75) {
            zone = 1;
            BaseballCanvas.ballColor = 0xff0000;
          } else {
            zone = 2;
            BaseballCanvas.ballColor = 255;
          }
        }
        // handleSwingResult returning 0 leaves the ball as it is; otherwise the ball restarts
        // through state 8.
        if(tileY > 128) {
          if(BaseballCanvas.handleSwingResult() == 0)
            return;
          zone = 0;
          flags = 0;
          state = 8;
          ball.isHidden = false;
          halvedFlag = false;
          BaseballCanvas.setPartFlags(5, 1);
        }
        break;
      }

      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9: {
        // After three outs fielders only idle.
        if(BaseballCanvas.outsRecorded == 3) {
          setIdlePose();
          return;
        }
        int base = currentLane();
        // Tags by a controlled fielder not diving (flag 0x1000), sparing the runner checkOutAtBase
        // just called safe: a runner is out when forced to this base, recorded in runnersOnBase
        // for it, or touching the fielder (6 px boxes) while between bases or at home, the fielder
        // being off base or the runner not committed (0x20); on a base held by two or more a touch
        // is enough. Each tick on a base adds one to pendingKeys.
        if(isPlayerControlled) {
          if((flags & 0x1000) != 0) {
            if(BaseballCanvas.isAnimAtEnd(spriteData))
              setIdlePose();
          } else {
            for(int i = 12; i < 16; i++) {
              if(BaseballCanvas.sprites[i] != null && (BaseballCanvas.sprites[i].flags & 0x1000) == 0 && BaseballCanvas.safeRunnerSlot != BaseballCanvas.sprites[i].slotIndex) {
                if(base > 0 && BaseballCanvas.sprites[i].laneStatus() == base) {
                  BaseballCanvas.sprites[i].putOut(this);
                } else
                if(base < 4 && base > 0 && BaseballCanvas.runnersOnBase[base - 1] == BaseballCanvas.sprites[i].slotIndex) {
                  BaseballCanvas.sprites[i].putOut(this);
                } else
                if(overlapsUnit(i)) {
                  if(base != 0 && BaseballCanvas.countFieldersAt(base, true) > 1) {
                    BaseballCanvas.sprites[i].putOut(this);
                  } else
                  if((base == 0 || (BaseballCanvas.sprites[i].flags & 0x20) == 0) && (BaseballCanvas.sprites[i].laneMarkerType() == 0 || BaseballCanvas.sprites[i].laneMarkerType() == 4)) {
                    BaseballCanvas.sprites[i].putOut(this);
                  }
                }
              }
            }
            BaseballCanvas.safeRunnerSlot = -1;
            if(base > 0)
              BaseballCanvas.pendingKeys++;
          }
        }
        if(BaseballCanvas.versusMode) {
          updateMovement();
          return;
        }
        // Outside versus mode needsRefresh marks a plan to rebuild this tick; without it the
        // normal movement tick runs.
        if(!needsRefresh) {
          updateMovement();
          return;
        }
        if(isPlayerControlled)
          chooseAction(false);
        // Within 13 px on each axis of an airborne ball's landing point a fielder goes straight
        // there at full speed, the ramp skipped by removing the 6 extra ticks and setting
        // stepCounter to 13.
        if((ball.flags & 0x101) == 257 && posX > focusX - 1664 && posX < focusX + 1664 && posY > focusY - 1664 && posY < focusY + 1664 && (flags & 0x1000) == 0) {
          BaseballCanvas.stopNearbyFielders(true, -1);
          snapCloseTargets = false;
          moveTo(focusX, focusY);
          flags = 128;
          if(stepCounter == 0) {
            ticksLeft -= 6;
            stepCounter = 13;
          }
          needsRefresh = false;
          return;
        }
        // cooldown counts down every such tick and gates the next dive.
        cooldown--;
        switch(state) {
          case 5:
            if(spriteData[5] >= 16 && spriteData[5] <= 31 && BaseballCanvas.isAnimAtEnd(spriteData)) {
              setIdlePose();
              state = 2;
              return;
            }
            return;

          default:
            // Key 64 toggles a controlled fielder between walking (moveMode 1) and throw aiming
            // (2), and charging (flag 0x2000) blocks the switch back; for an AI fielder on screen
            // it starts a jump or a dive.
            if(BaseballCanvas.isPressed(64)) {
              if(isPlayerControlled) {
                BaseballCanvas.overlayKey = 0;
                if(moveMode == 1)
                  moveMode = 2;
                else
                if((flags & 0x2000) == 0)
                  moveMode = 1;
              } else
              if((flags & 0x5000) == 0 && isOnScreen()) {
                // A jump needs the ball at least 20 px up, within 15 px of the ball line and below
                // the fielder on screen; a steep direction (slope over 2) gives frame 32 and a
                // medium one (over 1/2) gives 33 or 34 by side, while a flatter one starts no
                // jump.
                if(altitude >= 2560 && Math.abs(distanceToBallLine()) < 1920) {
                  velX = 0;
                  velY = 0;
                  int devX = ball.posX - posX;
                  int devY = ball.posY - posY;
                  int animId = 32;
                  if(devY > 0 && devX != 0) {
                    int slope = Math.abs((devY << 7) / devX);
                    if(devX > 0) {
                      if(slope > 256) {
                        animId = 32;
                        moveMode = 3;
                        flags |= 0x4000;
                      } else
                      if(slope > 64) {
                        animId = 33;
                        moveMode = 3;
                        flags |= 0x4000;
                      }
                    } else
                    if(slope > 256) {
                      animId = 32;
                      moveMode = 3;
                      flags |= 0x4000;
                    } else
                    if(slope > 64) {
                      animId = 34;
                      moveMode = 3;
                      flags |= 0x4000;
                    }
                  }
                  if(moveMode == 3) {
                    BaseballCanvas.queueAnim(spriteData, animId);
                    BaseballCanvas.resetAnimTimer(spriteData);
                  }
                } else
                if(cooldown <= 0) {
                  flags |= 0x1000;
                  int animId;
                  switch(dirIndex) {
                    case 1:
                      velX = -(turnSpeed << 1);
                      velY = -(turnSpeed << 1);
                      animId = 40;
                    break;

                    case 2:
                      velX = 0;
                      velY = -(moveSpeed << 1);
                      animId = 39;
                    break;

                    case 3:
                      velX = turnSpeed << 1;
                      velY = -(turnSpeed << 1);
                      animId = 38;
                    break;

                    case 4:
                      velX = -(moveSpeed << 1);
                      velY = 0;
                      animId = 41;
                    break;

                    case 6:
                      velX = moveSpeed << 1;
                      velY = 0;
                      animId = 37;
                    break;

                    case 7:
                      velX = -(turnSpeed << 1);
                      velY = turnSpeed << 1;
                      animId = 42;
                    break;

                    case 8:
                      velX = 0;
                      velY = moveSpeed << 1;
                      animId = 35;
                    break;

                    case 9:
                      velX = turnSpeed << 1;
                      velY = turnSpeed << 1;
                      animId = 36;
                    break;

                    default: {
                      int diff[];
                      (diff = new int[2])[0] = posX - ball.posX;
                      diff[1] = posY - ball.posY;
                      if(dotProduct(aimVector, diff) < 0) {
                        animId = 41;
                        velX = -(moveSpeed << 1);
                        break;
                      }
                      animId = 37;
                      velX = moveSpeed << 1;
                      break;
                    }
                  }
                  BaseballCanvas.setAnimQueue(spriteData, animId, false);
                  BaseballCanvas.resetAnimTimer(spriteData);
                  moveMode = 3;
                }
              }
            }
            // moveMode 1 walks by held key: dirIndex follows a keypad layout (2 up, 8 down, 4
            // left, 6 right, corners diagonal) with turnSpeed on diagonals, and the first four key
            // bits go through placeDirection, which lets an AI fielder head straight for the ball.
            switch(moveMode) {
              case 1:
                if((BaseballCanvas.heldKeys & 0x200000) != 0)
                  placeDirection(0, 2097152, 8, 0, moveSpeed);
                else
                if((BaseballCanvas.heldKeys & 0x40000) != 0)
                  placeDirection(4, 262144, 2, 0, -moveSpeed);
                else
                if((BaseballCanvas.heldKeys & 0x80000) != 0)
                  placeDirection(6, 524288, 4, -moveSpeed, 0);
                else
                if((BaseballCanvas.heldKeys & 0x100000) != 0)
                  placeDirection(2, 1048576, 6, moveSpeed, 0);
                else
                if((BaseballCanvas.heldKeys & 4) != 0)
                  moveIfAimedLocal(5, 4, 1, -turnSpeed, -turnSpeed);
                else
                if((BaseballCanvas.heldKeys & 8) != 0)
                  moveIfAimedLocal(4, 8, 2, 0, -moveSpeed);
                else
                if((BaseballCanvas.heldKeys & 0x10) != 0)
                  moveIfAimedLocal(3, 16, 3, turnSpeed, -turnSpeed);
                else
                if((BaseballCanvas.heldKeys & 0x20) != 0)
                  moveIfAimedLocal(6, 32, 4, -moveSpeed, 0);
                else
                if((BaseballCanvas.heldKeys & 0x80) != 0)
                  moveIfAimedLocal(2, 128, 6, moveSpeed, 0);
                else
                if((BaseballCanvas.heldKeys & 0x100) != 0)
                  moveIfAimedLocal(7, 256, 7, -turnSpeed, turnSpeed);
                else
                if((BaseballCanvas.heldKeys & 0x200) != 0)
                  moveIfAimedLocal(0, 512, 8, 0, moveSpeed);
                else
                if((BaseballCanvas.heldKeys & 0x400) != 0)
                  moveIfAimedLocal(1, 1024, 9, turnSpeed, turnSpeed);
                else {
                  velX = 0;
                  velY = 0;
                  setIdlePose();
                }
                // The ball is moved with a player-controlled unit, and both moves are undone
                // together if the fielder leaves the field.
                posX += velX;
                posY += velY;
                if(isPlayerControlled) {
                  ball.posX += velX;
                  ball.posY += velY;
                }
                if(isOutOfBounds()) {
                  posX -= velX;
                  posY -= velY;
                  if(isPlayerControlled) {
                    ball.posX -= velX;
                    ball.posY -= velY;
                  }
                  break;
                }
                BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY >> 7) - BaseballCanvas.viewY);
              break;

              case 2:
                if(isPlayerControlled) {
                  // A held direction toward any base except the one the unit stands on builds
                  // charge by 7 per tick. The throw itself happens on key release through
                  // throwToBase.
                  if((BaseballCanvas.heldKeys & 0x40008) != 0 && base != 2 || (BaseballCanvas.heldKeys & 0x100080) != 0 && base != 1 || (BaseballCanvas.heldKeys & 0x80020) != 0 && base != 3 || (BaseballCanvas.heldKeys & 0x200200) != 0 && base != 4) {
                    charge += 7;
                    if((flags & 0x200) == 0) {
                      // pickFrame sets ball.state to 6; the old state is restored because
                      // charging alone must not launch the ball.
                      int tempState = ball.state;
                      if((BaseballCanvas.heldKeys & 0x100080) != 0)
                        pickFrame(posX, posY, 51584, 59904);
                      else
                      if((BaseballCanvas.heldKeys & 0x80020) != 0)
                        pickFrame(posX, posY, 27008, 59904);
                      else
                      if((BaseballCanvas.heldKeys & 0x40008) != 0)
                        pickFrame(posX, posY, 39424, 47616);
                      else
                        pickFrame(posX, posY, 39424, 72064);
                      ball.state = tempState;
                      isPlayerControlled = true;
                      needsRefresh = true;
                    } else
                    if(spriteData[7] == 1)
                      spriteData[7] = 0;
                    flags |= 0x2000;
                    break;
                  }
                  // A changed bit in one of these key groups while none is held counts as the
                  // release that makes the throw.
                  if(((BaseballCanvas.currentKeys ^ BaseballCanvas.previousKeys) & 0x100080) != 0) {
                    throwToBase(1);
                    break;
                  }
                  if(((BaseballCanvas.currentKeys ^ BaseballCanvas.previousKeys) & 0x40008) != 0) {
                    throwToBase(2);
                    break;
                  }
                  if(((BaseballCanvas.currentKeys ^ BaseballCanvas.previousKeys) & 0x80020) != 0) {
                    throwToBase(3);
                    break;
                  }
                  if(((BaseballCanvas.currentKeys ^ BaseballCanvas.previousKeys) & 0x200200) != 0)
                    throwToBase(4);
                }
              break;

              // moveMode 3 carries a jump or dive until its animation ends, then waits 30 ticks
              // before another and returns to throw aiming or walking.
              case 3:
                if((flags & 0x5000) != 0 && BaseballCanvas.isAnimAtEnd(spriteData)) {
                  cooldown = 30;
                  if(isPlayerControlled)
                    moveMode = 2;
                  else
                    moveMode = 1;
                  flags &= ~0x5000;
                  setIdlePose();
                  break;
                }
                posX += velX;
                posY += velY;
                if(isPlayerControlled) {
                  ball.posX += velX;
                  ball.posY += velY;
                }
                if((flags & 0x1000) != 0) {
                  if(isOutOfBounds()) {
                    posX -= velX;
                    posY -= velY;
                    if(isPlayerControlled) {
                      ball.posX -= velX;
                      ball.posY -= velY;
                    }
                    break;
                  }
                  BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY >> 7) - BaseballCanvas.viewY);
                }
              break;

              default:
              break;
            }
            return;
        }
      }

      // Slot 10 in versus mode: a direction key during ready animation 1 starts swing animation 0
      // and records actionIndex (5, 2, 4, 6, or 8 with none), which swingBat reads to shift the
      // hit; key bit 4 starts animation 2 and its release animation 3. tick counts down by
      // frameDelta while a pitch is live and resets to 300 otherwise.
      case 10:
        if(BaseballCanvas.versusMode && BaseballCanvas.scene == 7) {
          if(ball.state != 0)
            BaseballCanvas.tick = BaseballCanvas.tick > 0 ? BaseballCanvas.tick - BaseballCanvas.frameDelta : -1;
          else
            BaseballCanvas.tick = 300;
          if(BaseballCanvas.isPressed(8127208) && spriteData[5] == 1) {
            BaseballCanvas.setAnimQueue(spriteData, 0, false);
            if(BaseballCanvas.isPressed(4194368)) {
              actionIndex = 5;
              return;
            }
            if(BaseballCanvas.isPressed(262152)) {
              actionIndex = 2;
              return;
            }
            if(BaseballCanvas.isPressed(524320)) {
              actionIndex = 4;
              return;
            }
            if(BaseballCanvas.isPressed(1048704)) {
              actionIndex = 6;
              return;
            }
            actionIndex = 8;
            return;
          }
          if((BaseballCanvas.heldKeys & 4) != 0 && spriteData[5] == 1) {
            BaseballCanvas.setAnimQueue(spriteData, 2, false);
            actionIndex = 0;
            return;
          }
          if(((BaseballCanvas.currentKeys ^ BaseballCanvas.previousKeys) & 4) != 0) {
            BaseballCanvas.setAnimQueue(spriteData, 3, false);
            return;
          }
          if(BaseballCanvas.tick > 0 && spriteData[5] == 0 && BaseballCanvas.isAnimAtEnd(spriteData)) {
            BaseballCanvas.queueAnim(spriteData, 1);
            return;
          }
          if(spriteData[5] == 3 && BaseballCanvas.isAnimAtEnd(spriteData)) {
            BaseballCanvas.queueAnim(spriteData, 1);
            return;
          }
          break;
        }
        // AI side: when the ball is within four ticks of the plate and the animation has ended, a
        // roll under threatScore makes it swing, choosing animation 2 with 10 percent chance while
        // batterIndices[1] is below 2, or with fewer than two outs, rank under 10 and a single
        // runner on base 1; otherwise animation 0.
        if(!BaseballCanvas.versusMode) {
          if(ball.state == 0 && (spriteData[5] == 0 || spriteData[5] == 2) && BaseballCanvas.isAnimAtEnd(spriteData))
            BaseballCanvas.queueAnim(spriteData, 1);
          if(BaseballCanvas.scene == 1 && ball.state != 9 && ball.state != 8 && BaseballCanvas.isAnimAtEnd(spriteData) && ball.posY > 15488 - ball.velY * 4) {
            isScripted = false;
            if(Math.abs(BaseballCanvas.random.nextInt() % 100) >= threatScore)
              return;
            BattleUnit runner = BaseballCanvas.findBestBatter();
            if(BaseballCanvas.batterIndices[1] < 2 && Math.abs(BaseballCanvas.random.nextInt() % 100) < 10 || BaseballCanvas.outsRecorded < 2 && rank < 10 && unitCount == 1 && runner != null && runner.lane == 1) {
              BaseballCanvas.setAnimQueue(spriteData, 2, false);
              return;
            }
            BaseballCanvas.setAnimQueue(spriteData, 0, false);
            return;
          }
        }
        break;

      // Slot 11: on frame 5 of animation 0 the ball is released with flags 1 so its setup runs
      // next tick, and in versus mode the pitch state 1 to 4 is drawn from the cumulative
      // percentages; frame 8 hides the ball again.
      case 11:
        switch(state) {
          case 1:
            BaseballCanvas.setAnimQueue(spriteData, 0, false);
            state = 2;
            //fall through

          case 2:
            if(spriteData[5] == 0) {
              if(spriteData[7] == 5) {
                if(BaseballCanvas.versusMode) {
                  int roll;
                  if((roll = Math.abs(BaseballCanvas.random.nextInt() % 100)) < BaseballCanvas.percentages[0])
                    ball.state = 1;
                  else
                  if(roll >= BaseballCanvas.percentages[0] && roll < BaseballCanvas.percentages[0] + BaseballCanvas.percentages[1])
                    ball.state = 2;
                  else
                  if(roll >= BaseballCanvas.percentages[0] + BaseballCanvas.percentages[1] && roll < BaseballCanvas.percentages[0] + BaseballCanvas.percentages[1] + BaseballCanvas.percentages[2])
                    ball.state = 3;
                  else
                    ball.state = 4;
                }
                ball.flags = 1;
                ball.isScripted = true;
                ball.isHidden = false;
              } else
              if(spriteData[7] == 8) {
                isPlayerControlled = false;
                ball.isHidden = true;
              }
            }
          break;

          default:
          break;
        }
        return;

      // Runners: in versus mode the key for the base in orderMask hands the runner to
      // updateFollower, otherwise updateByState runs; after three outs the runner is removed.
      case 12:
        if(BaseballCanvas.outsRecorded < 3) {
          if(BaseballCanvas.versusMode) {
            if(BaseballCanvas.isPressed(8) && orderMask == 2 || BaseballCanvas.isPressed(32) && orderMask == 4 || BaseballCanvas.isPressed(512) && orderMask == 8)
              needsRefresh = true;
            if(needsRefresh) {
              updateFollower();
              return;
            }
            updateByState();
            return;
          }
          updateByState();
          return;
        }
        BaseballCanvas.removeSprite(this);
        return;

      default:
        break;
    }
  }

  /**
   * Launches a batted ball: picks the launch angle aimRange, direction lateralOffset and power
   * from random rolls, batter rank and weight, the pitch's speedBonus and the swing direction,
   * then turns them into velocities and sets the camera and map view. failed gives the low-power
   * range 300 to 625.
   */
  public final void swingBat(boolean failed)
  {
    BaseballCanvas.sprites[10].isScripted = false;
    BaseballCanvas.saveLineup();
    BaseballCanvas.cameraTargetX = 39424 + (posX - 8192) / 3;
    BaseballCanvas.savedCamera = altitude / 5;
    flags = 257;
    hasLaunched = false;
    // A roll of 90 or more is a mishit; below that, quality picks one of eight launch buckets.
    int roll = Math.abs(BaseballCanvas.random.nextInt() % 100);
    int minPower = 1000;
    int maxPower = 1000 + BaseballCanvas.sprites[10].weight;
    int sideChance = 15;
    if(failed) {
      minPower = 300;
      maxPower = 625;
      aimRange = BaseballCanvas.random.nextInt() % 7;
      lateralOffset = BaseballCanvas.random.nextInt() % 99;
    } else
    if(roll < 90) {
      int bonus = 10;
      if(BaseballCanvas.sprites[10].side == BaseballCanvas.batterSide)
        bonus = -10;
      // quality is roll - 6 + rank*3 - speedBonus + bonus, where bonus is -10 when
      // sprites[10].side matches batterSide. Example: roll 50, rank 5, speedBonus 4 and bonus 10
      // give 65, the bucket with aimRange -7 to -91 and minPower 1625.
      int quality = roll - 21 + BaseballCanvas.sprites[10].rank * 3 - speedBonus + bonus;
      quality += 15;
      sideChance = 5;
      if(quality < 20) {
        int pick;
        if((pick = Math.abs(BaseballCanvas.random.nextInt() % 3)) > 1) {
          aimRange = 99 + Math.abs(BaseballCanvas.random.nextInt() % 28);
        } else
        if(pick > 0) {
          aimRange = -7 - Math.abs(BaseballCanvas.random.nextInt() % 85);
          minPower = 1150;
        } else {
          aimRange = 21 + Math.abs(BaseballCanvas.random.nextInt() % 14);
          minPower = 800;
          maxPower -= 300;
        }
      } else
      if(quality < 30) {
        aimRange = 14 + Math.abs(BaseballCanvas.random.nextInt() % 21);
      } else
      if(quality < 45) {
        aimRange = 28 + Math.abs(BaseballCanvas.random.nextInt() % 7);
        minPower = 1200;
        maxPower = 1350;
      } else
      if(quality < 60) {
        aimRange = 35 + Math.abs(BaseballCanvas.random.nextInt() % 28);
      } else
      if(quality < 70) {
        minPower = 1625;
        maxPower += 700;
        aimRange = -7 - Math.abs(BaseballCanvas.random.nextInt() % 85);
      } else
      if(quality < 80) {
        aimRange = 49 + Math.abs(BaseballCanvas.random.nextInt() % 28);
        maxPower += 50;
      } else
      if(quality < 105) {
        aimRange = 14 + Math.abs(BaseballCanvas.random.nextInt() % 7);
        minPower = 1600;
        maxPower += 300;
      } else {
        aimRange = 71 + Math.abs(BaseballCanvas.random.nextInt() % 14);
        minPower = 1530;
        maxPower = 1560 + (BaseballCanvas.sprites[10].weight << 3) / 47;
      }
      // Direction: in versus mode swing frame 5 or 4 of sprites[10] picks one side or the centre,
      // otherwise a random third does; each choice shifts lateralOffset and trims or adds power.
      int direction = Math.abs(BaseballCanvas.random.nextInt() % 3);
      if(BaseballCanvas.versusMode && BaseballCanvas.sprites[10].spriteData[7] == 5 || !BaseballCanvas.versusMode && direction == 0) {
        lateralOffset = -28 - Math.abs(BaseballCanvas.random.nextInt() % 35);
        maxPower -= 70;
      } else
      if(BaseballCanvas.versusMode && BaseballCanvas.sprites[10].spriteData[7] == 4 || !BaseballCanvas.versusMode && direction == 1) {
        lateralOffset = -28 + Math.abs(BaseballCanvas.random.nextInt() % 56);
        maxPower += 70;
      } else {
        lateralOffset = 28 + Math.abs(BaseballCanvas.random.nextInt() % 35);
        maxPower -= 90;
      }
    } else
    {
      aimRange = Math.abs(BaseballCanvas.random.nextInt() % 85);
      int direction = Math.abs(BaseballCanvas.random.nextInt() % 3);
      if(BaseballCanvas.versusMode && BaseballCanvas.sprites[10].spriteData[7] == 5 || !BaseballCanvas.versusMode && direction == 0) {
        lateralOffset = -71 - Math.abs(BaseballCanvas.random.nextInt() % 35);
      } else
      if(BaseballCanvas.versusMode && BaseballCanvas.sprites[10].spriteData[7] == 4 || !BaseballCanvas.versusMode && direction == 1) {
        aimRange = 128 + Math.abs(BaseballCanvas.random.nextInt() % 28);
        lateralOffset = -28 + Math.abs(BaseballCanvas.random.nextInt() % 56);
      } else {
        lateralOffset = 71 + Math.abs(BaseballCanvas.random.nextInt() % 35);
      }
    }
    // power is drawn from [minPower, maxPower) when the two differ.
    BaseballCanvas.resetPitchState();
    int power = minPower;
    if(maxPower != minPower)
      power += Math.abs(BaseballCanvas.random.nextInt() % (maxPower - minPower));
    // A batter with side 1 mirrors the direction.
    if(BaseballCanvas.sprites[10].side == 1)
      lateralOffset = -lateralOffset;
    // actionIndex 2 and 8 raise or lower aimRange by up to rank + 27; 4 and 6 replace the
    // direction with 0 to 63 (64 to 127 with chance sideChance percent), negated for 4.
    int spread = Math.abs(BaseballCanvas.random.nextInt() % (28 + BaseballCanvas.sprites[10].rank));
    switch(BaseballCanvas.sprites[10].actionIndex) {
      case 2:
        aimRange += spread;
      break;

      case 4:
      case 6:
        lateralOffset = Math.abs(BaseballCanvas.random.nextInt() % 64);
        if(Math.abs(BaseballCanvas.random.nextInt() % 100) < sideChance)
          lateralOffset = 64 + lateralOffset;
        if(BaseballCanvas.sprites[10].actionIndex == 4)
          lateralOffset = -lateralOffset;
      break;

      case 8:
        aimRange -= spread;
      break;

      default:
      break;
    }
    // spinFactor (13 after a repeating pattern in computeArc) adds speed*spinFactor/128; the table
    // lookups split speed into ground and vertical parts, each shifted down 16 bits.
    int speed = power + (power * spinFactor >> 7);
    int horizontal = (sine(aimRange) * speed) >> 16;
    velX = (cosine(lateralOffset) * horizontal) >> 16;
    velY = -((sine(lateralOffset) * horizontal) >> 16);
    climbSpeed = (cosine(aimRange) * speed) >> 16;
    // aimVector is at right angles to the ground path, normalized, so dotProduct with it gives a
    // unit's sideways distance from the ball's line (distanceToBallLine, nearestInRange).
    aimVector[0] = velY;
    aimVector[1] = -velX;
    normalizeVector(aimVector);
    BaseballCanvas.focusSprite = this;
    // The side of the field sets facingRight and the map view: within 32 of centre, up to 96 out,
    // or beyond.
    if(lateralOffset <= 0) {
      facingRight = false;
      BaseballCanvas.mapX = 4;
    } else {
      facingRight = true;
      BaseballCanvas.mapX = 97;
    }
    if(lateralOffset < 32 && lateralOffset > -32) {
      BaseballCanvas.mapData = 64;
      BaseballCanvas.slideTargetY = 102;
    } else
    if(lateralOffset > 0) {
      if(lateralOffset < 96) {
        BaseballCanvas.mapData = 25;
        BaseballCanvas.slideTargetY = 102;
        BaseballCanvas.mapX = 97;
      } else {
        BaseballCanvas.mapData = 25;
        BaseballCanvas.slideTargetY = 64;
      }
    } else
    if(lateralOffset > -96) {
      BaseballCanvas.mapData = 102;
      BaseballCanvas.slideTargetY = 102;
      BaseballCanvas.mapX = 4;
    } else {
      BaseballCanvas.mapData = 102;
      BaseballCanvas.slideTargetY = 64;
    }
    // The launch speeds are saved, then the ground velocity is recomputed along angle
    // lateralOffset*57/32 and raised by half, ending 1.5 times the horizontal speed along that
    // angle. Example: lateralOffset 32 gives aimChange 57.
    targetIndex = -1;
    savedVelX = velX;
    savedVelY = velY;
    savedVelZ = climbSpeed;
    int aimChange = lateralOffset * 57 >> 5;
    velX = (cosine(aimChange) * horizontal) >> 16;
    velY = -((sine(aimChange) * horizontal) >> 16);
    velX += velX >> 1;
    velY += velY >> 1;
  }

  /**
   * On screen when the animation's position lies in 0 to 128 on both axes, the bottom test first
   * lifted by the box height in pixels.
   */
  public final boolean isOnScreen() {
    if (spriteData[2] >= 0 && spriteData[2] <= 128 && spriteData[3] >= 0 && spriteData[3] - (boxHeight >> 7) <= 128) {
      return true;
    }
    return false;
  }

  /**
   * Steps the flight with gravity 36 until the ball reaches the ground to find focusX/focusY,
   * ticksLeft (ticks to land) and distance (pixels from the current position). Outside versus mode
   * it also picks a fielder 1 to 6 able to meet the ball line, or else points the camera at the
   * ball or at the landing point from a fielder.
   */
  public final void predictLanding() {
    int velZ = climbSpeed;
    int z = altitude;
    this.targetX = posX;
    this.targetY = posY;
    int zeroTime = 0;
    this.ticksLeft = 0;
    while(z > 0) {
      ticksLeft++;
      velZ -= 36;
      z += velZ;
      targetX += velX;
      targetY += velY;
      if(velZ < 0 && z <= 1706 && zeroTime == 0) {
        zeroTime = ticksLeft;
      }
    }
    focusX = targetX;
    focusY = targetY;
    distance = integerSqrt(((focusX >> 7) - (posX >> 7)) * ((focusX >> 7) - (posX >> 7)) + ((focusY >> 7) - (posY >> 7)) * ((focusY >> 7) - (posY >> 7)));
    if(!BaseballCanvas.versusMode) {
      BaseballCanvas.targetIndex = 0;
      BaseballCanvas.pitchInFlight = true;
      BaseballCanvas.clearDefenderFlags();
      BattleUnit spr;
      if((spr = nearestInRange(1, 6)).canReachBallLine()) {
        BaseballCanvas.targetIndex = spr.unitType;
        return;
      }
      int tileX = focusX >> 10;
      int tileY;
      // A landing point below tile row 32 that is off the 77 by 85 tile map or on map cell 1 makes
      // the camera follow the ball itself.
      if((tileY = focusY >> 10) > 32 && (tileX < 0 || tileX >= 77 || tileY >= 85 || BaseballCanvas.readMapCell(1, tileX, tileY) == 1)) {
        BaseballCanvas.focusSprite = this;
        BaseballCanvas.followBall = true;
        return;
      }
      // Carries over 254 px use the nearest defender to the landing point, shorter ones the
      // outfielder closest to the ball line.
      if(distance > 254)
        spr = BaseballCanvas.nearestDefender(focusX, focusY);
      else
        spr = nearestInRange(7, 9);
      BaseballCanvas.setCameraTarget(focusX - spr.posX, focusY - spr.posY, spr, false);
    }
  }

  /**
   * Checks whether this fielder can reach the ball line before the ball passes home. It calls
   * walkToBallLine, so this check also starts that walk.
   */
  final boolean canReachBallLine() {
    if(aimRange > 28 && ball.distance >= 254)
      return false;
    if(ball.distance <= 254)
      return true;
    walkToBallLine();
    // Ball ticks to home are counted from the ball-line target y to home's y at the ball's y
    // speed, plus 5; a fielder needing more is too late, and the walk walkToBallLine started stays
    // in effect either way.
    int ballTime = 5;
    if(ball.velY != 0)
      ballTime = 5 + Math.abs((72064 - targetY) / ball.velY);
    if(ballTime < ticksLeft)
      return false;
    return true;
  }

  /**
   * The sprite from `from` to `to` inclusive with the smallest sideways distance to the ball line;
   * ties keep the lower index, and an empty range returns null.
   */
  final BattleUnit nearestInRange(int from, int to) {
    int min = 0x7fffffff;
    BattleUnit near = null;
    int dv[] = new int[2];
    for(int i = from; i <= to; i++) {
      dv[0] = BaseballCanvas.sprites[i].posX - ball.posX;
      dv[1] = BaseballCanvas.sprites[i].posY - ball.posY;
      int dist;
      if((dist = Math.abs(dotProduct(aimVector, dv))) < min) {
        min = dist;
        near = BaseballCanvas.sprites[i];
      }
    }

    return near;
  }

  /**
   * Sets velX/velY to cover the distance to targetX/targetY at `velocity` raw units per tick and
   * ticksLeft to the tick count, leaving distance in pixels. Example: 100 px right at 250 gives
   * 12800 raw, an intermediate 250*65536/12800 = 1280, velX (1280*12800) >> 16 = 250 and ticksLeft
   * 51. A zero distance zeroes all three.
   */
  public final void aimAtTarget(int velocity) {
    if((distance = integerSqrt(((targetX >> 7) - (posX >> 7)) * ((targetX >> 7) - (posX >> 7)) + ((targetY >> 7) - (posY >> 7)) * ((targetY >> 7) - (posY >> 7)))) == 0) {
      velX = 0;
      velY = 0;
      ticksLeft = 0;
      return;
    }
    distance <<= 7;
    ticksLeft = (velocity << 16) / distance;
    velX = (ticksLeft * (targetX - posX)) >> 16;
    velY = (ticksLeft * (targetY - posY)) >> 16;
    ticksLeft = distance / velocity;
    distance >>= 7;
  }

  /**
   * Axis-aligned overlap of 12 px boxes centred on both units; slot 0 or below never overlaps.
   */
  public final boolean overlapsUnit(int type) {
    if(type > 0) {
      int sp[] = new int[4];
      int other[] = new int[4];
      sp[0] = posX - 768;
      sp[1] = posY - 768;
      sp[2] = posX + 768;
      sp[3] = posY + 768;
      other[0] = BaseballCanvas.sprites[type].posX - 768;
      other[1] = BaseballCanvas.sprites[type].posY - 768;
      other[2] = BaseballCanvas.sprites[type].posX + 768;
      other[3] = BaseballCanvas.sprites[type].posY + 768;
      if(sp[0] <= other[2] && sp[2] >= other[0] && sp[1] <= other[3] && sp[3] >= other[1]) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * The base this runner is forced to, or 0: a runner leaving home is forced to 1, and one on base
   * 1, 2 or 3 is forced when countFieldersBehind reports at least 1, 2 or 3 units behind it.
   */
  public final int laneStatus() {
    if(lane == 4 && targetLane == 1)
      return 1;
    if(lane == 1 && BaseballCanvas.countFieldersBehind(this) > 0)
      return 2;
    if(lane == 2 && BaseballCanvas.countFieldersBehind(this) > 1)
      return 3;
    if(lane == 3 && BaseballCanvas.countFieldersBehind(this) > 2)
      return 4;
    return 0;
  }

  /**
   * Base 1 to 4 when the position is strictly within 2 px (256 raw) of that base on both axes,
   * else 0.
   */
  public final int currentLane() {
    if(posX < 51840 && posX > 51328 && posY < 60160 && posY > 59648)
      return 1;
    if(posX < 39680 && posX > 39168 && posY < 47872 && posY > 47360)
      return 2;
    if(posX < 27264 && posX > 26752 && posY < 60160 && posY > 59648)
      return 3;
    if(posX < 39680 && posX > 39168 && posY < 72320 && posY > 71808)
      return 4;
    return 0;
  }

  /**
   * Base number when laneOffset sits exactly on a base mark, 0 between bases; setTarget writes the
   * exact marks on arrival.
   */
  public final int laneMarkerType() {
    if(laneOffset == 128)
      return 1;
    if(laneOffset == 256)
      return 2;
    if(laneOffset == 384)
      return 3;
    return laneOffset != 512 ? 0 : 4;
  }

  public final boolean isOutfielder()
  {
    if(unitType >= 7 && unitType <= 9)
      return true;
    else
      return false;
  }

  /**
   * (x1, y1) is the top-left corner and x2, y2 the width and height; all edges count as inside.
   */
  final boolean inRect(int x, int y, int x1, int y1, int x2, int y2) {
    if(y >= y1 && y <= y1 + y2 && x >= x1 && x <= x1 + x2)
      return true;
    return false;
  }

  public final boolean inStrikeZone() {
    return inRect(posX, shadowY, 6592, 9600, 3200, 3456);
  }

  /**
   * Sets up a pitch from the fixed release point to y 15488. In versus mode the target comes from
   * the count-weighted target tables; otherwise targetY must already be set before the call so
   * dropDistance can be derived from it.
   */
  public final void startPitch(int inertia) {
    // Starting a pitch restarts the trail ring.
    trailCursor = 0;
    if(!BaseballCanvas.versusMode)
      dropDistance = 15488 - targetY;
    else
      pickPitchTarget();
    posX = 8192;
    posY = 12032;
    altitude = 2048;
    targetY = 15488;
    // speedBonus is strikeBuckets[state - 1] - 2 plus a random 0 to 6; each point adds 4 to speed,
    // which has a floor of 270.
    speedBonus = BaseballCanvas.strikeBuckets[state - 1] - 2 + Math.abs(BaseballCanvas.random.nextInt() % 7);
    int speed;
    if((speed = inertia + speedBonus * 4) < 270)
      speed = 270;
    aimAtTarget(speed);
    // The pitch starts at 1/8 of the average speed and gains 1.75 times the average over ticksLeft
    // per tick, so over T ticks it covers about 0.125vT + 0.875vT = vT, the distance aimAtTarget
    // planned, while speeding up.
    accelX = (velX + ((velX * 6) >> 3)) / ticksLeft;
    accelY = (velY + ((velY * 6) >> 3)) / ticksLeft;
    velX >>= 3;
    velY >>= 3;
    climbSpeed = (dropDistance - altitude) / ticksLeft;
    accelZ = (climbSpeed + ((climbSpeed * 6) >> 3)) / ticksLeft;
    climbSpeed >>= 3;
    // boxWidth grows by 768/ticksLeft per tick, so the ball sprite grows by about 6 px over the
    // flight (see growBall).
    sizeGrowth = 768 / ticksLeft;
    // hopPower falls as the flight gets longer and gets a random -2 to 2; state 4 pitches take 3/4
    // of it.
    hopPower = 50000 / (ticksLeft * 76) + BaseballCanvas.random.nextInt() % 3;
    if(state == 4)
      hopPower = (hopPower * 3) >> 2;
    flags = 2;
    if(!BaseballCanvas.versusMode)
      computeArc();
  }

  // Simulates the pitch to the plate and rates it for the batter's swing choice.
  final void computeArc() {
    // Local copies keep the ball's own position and speeds unchanged by the simulation.
    int vx = velX;
    int vy = velY;
    int vz = climbSpeed;
    int x = posX;
    int y = posY;
    int z = altitude;
    int ax = accelX;
    int ay = accelY;
    int az = accelZ;
    int curve = ticksLeft;

    halfDuration = ticksLeft >> 1;
    // Curving pitches rebuild the starting curve speed the live setup uses, so the simulated path
    // bends the same way.
    if(state == 3 || state == 2) {
      stepVel = ((speedBonus * 3) << 7) / ticksLeft / halfDuration;
      int curveFactor = 0;
      for(int factor = halfDuration; factor >= 0; factor--)
        curveFactor += stepVel;
      if(state == 3) {
        vz = curveFactor;
        stepVel = -stepVel;
      } else
      if(BaseballCanvas.batterSide == 1) {
        vx = curveFactor;
        stepVel = -stepVel;
      } else {
        vx = -curveFactor;
      }
    }
    int plateY;
    do {
      if(state == 4)
      {
        if(curve-- == halfDuration) {
          vy >>= 1;
          vz >>= 1;
        }
      } else
      if(state == 2)
        vx += stepVel;
      else
      if(state == 3)
        vz += stepVel;
      vx += ax;
      x += vx;
      vy += ay;
      y += vy;
      vz += az;
      z += vz;
      plateY = y - z;
    } while(y < 15488);

    spinFactor = 0;
    int score;
    // Nested rectangles around the plate rate the crossing point: the innermost gives threatScore
    // 90, the next two 80 and 66 (these three set history bit 4), then 33, 10, and 0 outside;
    // score labels the ring as 97 to 102.
    if(inRect(x, plateY, 7616, 10624, 1152, 1408))
    {
      threatScore = 90;
      pitchHistory[historyIndex] = 16;
      score = 97;
    } else
    if(inRect(x, plateY, 7168, 9920, 2048, 2816))
    {
      threatScore = 80;
      pitchHistory[historyIndex] = 16;
      score = 98;
    } else
    if(inRect(x, plateY, 6592, 9600, 3200, 3456))
    {
      threatScore = 66;
      pitchHistory[historyIndex] = 16;
      score = 99;
    } else
    if(inRect(x, plateY, 6080, 8896, 4224, 4864))
    {
      threatScore = 33;
      score = 100;
    } else
    if(inRect(x, plateY, 5440, 8256, 5504, 6144))
    {
      threatScore = 10;
      score = 101;
    } else
    {
      threatScore = 0;
      score = 102;
    }
    // Three balls and no strikes lowers threatScore by 50.
    if(BaseballCanvas.ballCount == 3 && BaseballCanvas.strikeCount == 0)
      threatScore -= 50;
    pitchHistory[historyIndex] |= state - 1 << 5;
    pitchHistory[historyIndex] |= terrainCode(x, plateY);
    // Same grid cell as the previous pitch: going from an inner ring to outside adds 20, two inner
    // pitches before force 100, two outer ones force 0, otherwise an inner pitch adds 10 and an
    // outer one subtracts 10.
    if(historyIndex > 0 && (pitchHistory[historyIndex - 1] & 0xf) == (pitchHistory[historyIndex] & 0xf)) {
      if((pitchHistory[historyIndex - 1] & 0x10) != 0 && (pitchHistory[historyIndex] & 0x10) == 0)
        threatScore += 20;
      else
      if(historyIndex > 1 && (pitchHistory[historyIndex - 2] & 0x10) != 0 && (pitchHistory[historyIndex - 1] & 0x10) != 0)
        threatScore = 100;
      else
      if(historyIndex > 1 && (pitchHistory[historyIndex - 2] & 0x10) == 0 && (pitchHistory[historyIndex - 1] & 0x10) == 0)
        threatScore = 0;
      else
      if((pitchHistory[historyIndex] & 0x10) != 0)
        threatScore += 10;
      else
        threatScore -= 10;
    }
    // scoreWeight starts at rank*5 and gains 20 for the centre cell 5, then moves with the
    // pitch-type sequence and the jump from the previous cell: opposite row bands or columns
    // subtract 20, the same band or column adds 20.
    scoreWeight = BaseballCanvas.sprites[10].rank * 5;
    if((pitchHistory[historyIndex] & 0xf) == 5)
      scoreWeight += 20;
    if(historyIndex > 0) {
      if((pitchHistory[historyIndex] & 0x60) != (pitchHistory[historyIndex - 1] & 0x60))
        scoreWeight -= 10;
      else
      if(historyIndex > 1 && (pitchHistory[historyIndex] & 0x60) != (pitchHistory[historyIndex - 2] & 0x60))
        scoreWeight += 40;
      else
        scoreWeight += 20;
      int current;
      if((current = pitchHistory[historyIndex] & 0xf) != 5)
      {
        int previous = pitchHistory[historyIndex - 1] & 0xf;
        if(current <= 3 && previous >= 7 || current >= 7 && previous <= 3)
          scoreWeight -= 20;
        else
        if(((current == 1) || (current == 4) || (current == 7)) && ((previous == 3) || (previous == 6) || (previous == 9)) || ((current == 3) || (current == 6) || (current == 9)) && ((previous == 1) || (previous == 4) || (previous == 7)))
          scoreWeight -= 20;
        else
        if(current <= 3 && previous <= 3 || current >= 7 && previous >= 7)
          scoreWeight += 20;
        else
        if(((current == 1) || (current == 4) || (current == 7)) && ((previous == 1) || (previous == 4) || (previous == 7)) || ((current == 3) || (current == 6) || (current == 9)) && ((previous == 3) || (previous == 6) || (previous == 9)))
          scoreWeight += 20;
      }
    }
    // A pitch-type pattern A, B, A, B over four pitches adds 30 and sets spinFactor 13, which
    // swingBat adds to hit speed.
    if(historyIndex > 2 && (pitchHistory[historyIndex] & 0x60) == (pitchHistory[historyIndex - 2] & 0x60) && (pitchHistory[historyIndex - 1] & 0x60) == (pitchHistory[historyIndex - 3] & 0x60))
    {
      scoreWeight += 30;
      spinFactor = 13;
    }
    // The ring finishes it: the third ring loses 10 with a floor of 35, the fourth loses 80, the
    // two innermost get a floor of 35, and the two outermost set it to 0.
    if(score == 99)
    {
      scoreWeight -= 10;
      if(scoreWeight < 35)
        scoreWeight = 35;
    } else
    if(score == 100)
      scoreWeight -= 80;
    else
    if(score != 101 && score != 102) {
      if(scoreWeight < 35)
        scoreWeight = 35;
    } else
      scoreWeight = 0;
    // speedBonus of 20 or more adds 10; lower values add speedBonus - 10.
    if(speedBonus >= 20)
      threatScore += 10;
    else
      threatScore += speedBonus - 10;
    // When all five slots are used the index stays on the last slot and shiftHistory makes room
    // there.
    if(++historyIndex == pitchHistory.length)
    {
      historyIndex--;
      shiftHistory();
    }
  }

  /**
   * Drops the oldest entry and clears the last slot for the next pitch.
   */
  final void shiftHistory()
  {
    for(int i = 1; i < pitchHistory.length; i++)
      pitchHistory[i - 1] = pitchHistory[i];
    pitchHistory[pitchHistory.length - 1] = 0;

  }

  /**
   * Grid cell 1 to 9 of the crossing point, row by row from the top left over three columns and
   * three rows; the checks run in order, so a point in overlapping rectangles takes the first
   * match, and 0 means outside.
   */
  final byte terrainCode(int terrainX, int terrainY)
  {
    if(inRect(terrainX, terrainY, 6080, 8896, 1536, 1792))
      return 1;
    if(inRect(terrainX, terrainY, 7616, 8896, 1152, 1792))
      return 2;
    if(inRect(terrainX, terrainY, 8768, 8896, 1536, 1792))
      return 3;
    if(inRect(terrainX, terrainY, 6080, 10688, 1536, 1408))
      return 4;
    if(inRect(terrainX, terrainY, 7616, 10688, 1152, 1408))
      return 5;
    if(inRect(terrainX, terrainY, 8768, 10688, 1536, 1408))
      return 6;
    if(inRect(terrainX, terrainY, 6080, 12096, 1536, 1792))
      return 7;
    if(inRect(terrainX, terrainY, 7616, 12096, 1152, 1792))
      return 8;
    if(inRect(terrainX, terrainY, 8768, 12096, 1536, 1792))
      return 9;
    else
      return 0;
  }

  /**
   * Grows the pitched ball by sizeGrowth each tick; up to 5 px it shows frame 1, up to 6 px frame
   * 2, and larger sizes keep the last frame.
   */
  final void growBall()
  {
    boxWidth += sizeGrowth;
    boxHeight = boxWidth;
    if(boxWidth <= 640) {
      if(spriteData[5] != 1) {
        BaseballCanvas.queueAnim(spriteData, 1);
        return;
      }
    } else
    if(boxWidth <= 768 && spriteData[5] != 2)
      BaseballCanvas.queueAnim(spriteData, 2);
  }

  /**
   * One pitch tick: size growth, then velocity plus acceleration and position plus velocity on all
   * three axes, and shadowY from the new height.
   */
  public final void advance()
  {
    growBall();
    velX += accelX;
    posX += velX;
    velY += accelY;
    posY += velY;
    climbSpeed += accelZ;
    altitude += climbSpeed;
    shadowY = posY - altitude;
  }

  /**
   * base plus 0 to 7 for the eight screen directions of (x, y) with y pointing down: 0 down, 1
   * down-right, 2 right, 3 up-right, 4 up, 5 up-left, 6 left, 7 down-left; (0, 0) gives 0. slope
   * is |y/x| in 128ths, so over 256 is steeper than 2:1 and over 64 steeper than 1:2. Example:
   * (10, 5) gives slope 64, not over 64, so base + 2.
   */
  final int directionFrame(int x, int y, int base)
  {
    int frame = base;
    if(x == 0) {
      if(y < 0)
        frame += 4;
    } else
    if(y == 0) {
      if(x > 0)
        frame += 2;
      else
        frame += 6;
    } else {
      int slope = Math.abs((y << 7) / x);
      if(y > 0) {
        if(x > 0) {
          if(slope > 256)
            frame += 0;
          else
          if(slope > 64)
            frame += 1;
          else
            frame += 2;
        } else
        if(slope > 256)
          frame += 0;
        else
        if(slope > 64)
          frame += 7;
        else
          frame += 6;
      } else
      if(x > 0) {
        if(slope > 256)
          frame += 4;
        else
        if(slope > 64)
          frame += 3;
        else
          frame += 2;
      } else
      if(slope > 256)
        frame += 4;
      else
      if(slope > 64)
        frame += 5;
      else
        frame += 6;
    }
    return frame;
  }

  /**
   * directionFrame with base 43 gives codes 43..50; result is the matching throw frame for the
   * receiver (16..23). Starting a throw also sets ball state 6 and hands the camera to the ball.
   */
  final int pickFrame(int fromX, int fromY, int toX, int toY) {
    int frameCode = directionFrame(toX - fromX, toY - fromY, 43);
    int result;
    switch(frameCode) {
      case 43:
        result = 20;
        break;
      case 44:
        result = 21;
        break;
      case 45:
        result = 22;
        break;
      case 46:
        result = 23;
        break;
      case 48:
        result = 17;
        break;
      case 49:
        result = 18;
        break;
      case 50:
        result = 19;
        break;
      default:
        result = 16;
        break;
    }
    // The thrower switches to the throw animation; state 4 plays it in updateMovement, and
    // targetIndex records the thrower so the catch loop skips it.
    if(spriteData[5] != frameCode)
      BaseballCanvas.setAnimQueue(spriteData, frameCode, false);
    state = 4;
    flags = 512;
    targetIndex = unitType;
    isPlayerControlled = false;
    needsRefresh = false;
    if(BaseballCanvas.versusMode) {
      BaseballCanvas.focusSprite = ball;
    } else {
      BaseballCanvas.setCameraTarget(0, 0, ball, true);
    }
    ball.state = 6;
    return result;
  }

  /**
   * Throws to base (1 to 3, anything else home) by setting that base's ball flag bit and starting
   * the thrower through pickFrame; the base's defender gets the matching receiving frame and state
   * 5. Standing on the base already only resets charge; outside versus mode, with nobody covering,
   * the fielder runs instead when within 66 px (4356 is 66 squared) or when type 3 aims at base 1.
   */
  final void throwToBase(int base)
  {
    flags &= ~0x2000;
    // In versus mode no throw happens while the unit findFielderByNumber returns for that base is
    // diving (flag 0x1000).
    if(BaseballCanvas.versusMode) {
      BattleUnit fielder;
      if(base > 1)
        fielder = BaseballCanvas.findFielderByNumber(base - 1);
      else
        fielder = BaseballCanvas.findFielderByNumber(4);
      if(fielder != null && (fielder.flags & 0x1000) != 0) {
        return;
      }
    }
    if(currentLane() == base) {
      charge = 64;
      return;
    }
    int tempFlags = ball.flags;
    int xx, yy;

    switch(base) {
      case 1:
        xx = 51584;
        yy = 59904;
        ball.flags = 8;
        break;

      case 2:
        xx = 39424;
        yy = 47616;
        ball.flags = 16;
        break;

      case 3:
        xx = 27008;
        yy = 59904;
        ball.flags = 32;
        break;

      default:
        xx = 39424;
        yy = 72064;
        ball.flags = 64;
        break;
    }
    if(!BaseballCanvas.versusMode && BaseballCanvas.findDefenderByPosition(base) == 0) {
      boolean flag = false;
      if(unitType == 3 && base == 1) {
        flag = true;
      } else {
        if(((xx >> 7) - (posX >> 7)) * ((xx >> 7) - (posX >> 7)) + ((yy >> 7) - (posY >> 7)) * ((yy >> 7) - (posY >> 7)) < 4356)
          flag = true;
      }
      if(flag) {
        ball.flags = tempFlags;
        BaseballCanvas.stopNearbyFielders(false, -1);
        // The counter is cleared first so runToBase's moveTo adds the 6 ease-in ticks; those are
        // then removed and the counter pushed past the ramp, giving an instant full-speed start.
        stepCounter = 0;
        runToBase(base, false);
        ticksLeft -= 6;
        stepCounter = 13;
        needsRefresh = false;
        return;
      }
    }
    int frame = pickFrame(posX, posY, xx, yy);
    int receiver;
    if((receiver = BaseballCanvas.findDefenderByPosition(base)) != 0) {
      BaseballCanvas.queueAnim(BaseballCanvas.sprites[receiver].spriteData, frame);
      BaseballCanvas.sprites[receiver].state = 5;
    }
  }

  /**
   * Throws to sprites[index]'s position and sets that fielder up to receive.
   */
  final void throwToFielder(int index)
  {
    int frame = focusFrame(BaseballCanvas.sprites[index].posX, BaseballCanvas.sprites[index].posY);
    BaseballCanvas.queueAnim(BaseballCanvas.sprites[index].spriteData, frame);
    BaseballCanvas.sprites[index].state = 5;
  }

  /**
   * Throws to any point: ball flags 128 match none of the base bits, so the throw setup keeps
   * targetX/targetY as set here.
   */
  final int focusFrame(int x, int y) {
    ball.targetX = x;
    ball.targetY = y;
    ball.flags = 128;
    return pickFrame(posX, posY, ball.targetX, ball.targetY);
  }

  /**
   * Aims a runner at targetLane's base and queues running frame 0 to 3, chosen by the target base
   * and whether it lies ahead of lane. Six ease-in ticks are added, except in versus mode after
   * fewer than 30 standing ticks, where the run starts at full speed.
   */
  final void runToTargetBase()
  {
    int frameChoice;
    if(targetLane == 1) {
      targetX = 51584;
      targetY = 59904;
      if(lane == 4)
        frameChoice = 1;
      else
        frameChoice = 0;
    } else
    if(targetLane == 2) {
      targetX = 39424;
      targetY = 47616;
      if(targetLane > lane)
        frameChoice = 3;
      else
        frameChoice = 1;
    } else
    if(targetLane == 3) {
      targetX = 27008;
      targetY = 59904;
      if(targetLane > lane)
        frameChoice = 2;
      else
        frameChoice = 3;
    } else {
      targetX = 39424;
      targetY = 72064;
      frameChoice = 0;
    }
    if(spriteData[6] != frameChoice)
      BaseballCanvas.queueAnim(spriteData, frameChoice);
    else
      BaseballCanvas.queueAnim(spriteData, -1);
    aimAtTarget(moveSpeed);
    if(BaseballCanvas.versusMode && idleTicks < 30) {
      stepCounter = 13;
      return;
    }
    ticksLeft += 6;
  }

  /**
   * skip 1 blocks the move back, skip 2 blocks the move forward. A runner between bases turns
   * back; a runner ordered on (orderMask) sets off for the next base.
   */
  final void orderRunner(int skip) {
    if(lane != 4 && (flags & 0x20) == 0) {
      if(skip != 1 && targetLane > lane && laneMarkerType() == 0) {
        targetLane = lane;
        state = 1;
        return;
      }
      // orderMask is 2, 4 or 8 for bases 1, 2 and 3, so lane << 1 tests whether this runner was
      // ordered.
      if(skip != 2 && orderMask >= (lane << 1)) {
        if(targetLane != lane || laneMarkerType() == 0)
          idleTicks = 0;
        targetLane = lane + 1;
        state = 1;
      }
    }
  }

  final void orderRunnerOnKey(int mask) {
    if(BaseballCanvas.isPressed(mask))
      orderRunner(0);
  }

  /**
   * Versus-mode runner tick: in scene 5 the key group matching orderMask sends the runner on, then
   * a state machine like updateByState runs, except that a standing runner counts idleTicks and
   * refreshes orderMask, and setTarget runs without the turn-back check.
   */
  final void updateFollower()
  {
    if(BaseballCanvas.scene == 5 && (flags & 0x1000) == 0) {
      if(orderMask == 2)
        orderRunnerOnKey(262152);
      else
      if(orderMask == 4)
        orderRunnerOnKey(524320);
      else
      if(orderMask == 8)
        orderRunnerOnKey(2097664);
    }
    switch(state) {
      case 1:
        runToTargetBase();
        state = 2;
        break;

      case 2:
        break;

      case 3:
        if(laneMarkerType() != 0) {
          if(lane < 4 && BaseballCanvas.runnersOnBase[lane - 1] == slotIndex && (ball.flags & 0x100) == 0)
            BaseballCanvas.runnersOnBase[lane - 1] = 0;
          if(hasLaunched && laneMarkerType() == 4)
            BaseballCanvas.recordRun(this, true);
        }
        idleTicks++;
        checkBaseStep();
        updateRunOrder();
        return;

      case 4:
        trotToCelebration();
        return;

      case 6:
        celebrate();
        //fall through

      default:
        return;

      case 7:
        moveWhileAnimating();
        return;
    }
    setTarget(false);
  }

  /**
   * Gives the only runner on a base that base's order bit (2, 4 or 8, with 3 << 1 = 6 replaced by
   * 8); a shared base clears it, except that a runner on base 1 keeps bit 2.
   */
  final void updateRunOrder() {
    if(BaseballCanvas.countFieldersAt(lane, false) == 1) {
      orderMask = lane << 1;
      if(orderMask == 6) {
        orderMask = 8;
        return;
      }
    } else
    if(lane != 1 || orderMask != 2)
      orderMask = 0;
  }

  /**
   * Makes this fielder the ball holder: clears chase and camera state, puts out a runner recorded
   * for the base it stands on, faces the ball and becomes the controlled unit. A ball caught in
   * the air gets flags 2 and startNextHalf runs; a ball from the ground gets flags 4 and moves
   * onto the fielder.
   */
  final void catchBall()
  {
    snapCloseTargets = true;
    BaseballCanvas.followBall = false;
    BaseballCanvas.pendingKeys = 0;
    BaseballCanvas.overlayKey = 0;
    BaseballCanvas.clearSpecialFlags();
    if(!BaseballCanvas.versusMode) {
      charge = 64;
      BaseballCanvas.clearDefenderFlags();
      needsRefresh = true;
      if((flags & 0x100) != 0)
        BaseballCanvas.stopNearbyFielders(false, unitType);
    }
    BaseballCanvas.setPartFlags(5, 1);
    ball.setSizeClass(4);
    ball.flags &= ~0x100;
    int laneNumber = currentLane();
    if((flags & 0x1000) == 0) {
      if(laneNumber > 0 && laneNumber < 4) {
        for(int i = 12; i < 16; i++)
          if(BaseballCanvas.sprites[i] != null) {
            if(BaseballCanvas.runnersOnBase[laneNumber - 1] == BaseballCanvas.sprites[i].slotIndex) {
              BaseballCanvas.sprites[i].putOut(this);
              break;
            }
            // A runner standing on that base sets sliderCount to 4 and plays sound 13; the loop
            // stops at the first putout.
            if(laneNumber == BaseballCanvas.sprites[i].laneMarkerType()) {
              BaseballCanvas.sliderCount = 4;
              BaseballCanvas.playSound(13);
            }
          }

      }
      moveMode = 2;
      faceIncomingBall();
    }
    targetIndex = -1;
    isPlayerControlled = true;
    holdTimer = 5;
    BaseballCanvas.focusSprite = this;
    BaseballCanvas.frame = 0;
    BaseballCanvas.pitchInFlight = false;
    ball.isScripted = false;
    ball.isHidden = false;
    if((ball.flags & 1) != 0) {
      ball.flags = 2;
      BaseballCanvas.startNextHalf();
    } else {
      ball.flags = 4;
      ball.posX = posX;
      ball.posY = posY;
    }
    // A non-outfielder's catch returns sprites[4] or sprites[6], whichever still has a task in its
    // low flag bits, to idle; sprites[4] is checked first and ends the method.
    if(!isOutfielder()) {
      if((BaseballCanvas.sprites[4].flags & 0xf) != 0) {
        BaseballCanvas.sprites[4].flags = 16;
        BaseballCanvas.sprites[4].state = 3;
        return;
      }
      if((BaseballCanvas.sprites[6].flags & 0xf) != 0) {
        BaseballCanvas.sprites[6].flags = 16;
        BaseballCanvas.sprites[6].state = 3;
      }
    }
  }

  /**
   * A runner reaching a base the highlighted defender holds is out with chance min(5, pendingKeys)
   * in 5, so five ticks of the defender on base make it certain; otherwise SAFE is shown and
   * safeRunnerSlot spares the runner from the next tag pass. Returns false when the runner was put
   * out.
   */
  final boolean checkOutAtBase()
  {
    BattleUnit lead;
    if((lead = BaseballCanvas.findHighlightedDefender()) != null && lead.currentLane() == targetLane) {
      int outChance = Math.min(5, BaseballCanvas.pendingKeys);
      if((flags & 0x1000) == 0 && Math.abs(BaseballCanvas.random.nextInt() % 5) < outChance) {
        putOut(lead);
        return false;
      }
      BaseballCanvas.showMessage("SAFE!", 64, 32, 30, false);
      BaseballCanvas.safeRunnerSlot = slotIndex;
    }
    return true;
  }

  /**
   * One runner movement tick: eased velocity for the first 12 ticks, then full speed while
   * isBaseOnPath allows. When ticksLeft reaches 0 the runner stops and, unless active with lead
   * flags 2, 0x40 or 0x80, snaps to the base, is checked for an out and takes the base's
   * laneOffset mark and next targetLane. When not allowed to move it hands off to orderRunner(0).
   */
  final void setTarget(boolean active) {
    if(!BaseballCanvas.debugMode)
      BaseballCanvas.timeLeft = 2000;
    int velX2;
    int velY2;
    if(++stepCounter < 13) {
      velX2 = (velX * stepCounter) / 13;
      velY2 = (velY * stepCounter) / 13;
    } else {
      velX2 = velX;
      velY2 = velY;
    }
    if(isBaseOnPath()) {
      posX += velX2;
      posY += velY2;
      ticksLeft--;
      if(ticksLeft == 0 && velX2 != 0 && velY2 != 0) {
        velX = 0;
        velY = 0;
        state = 3;
        if(!active || (flags & 0xc2) == 0) {
          posX = targetX;
          posY = targetY;
          BaseballCanvas.needsRepaint = true;
          BaseballCanvas.screenDrawn = false;
          // checkOutAtBase may already have removed this runner with putOut; nothing after
          // that point may touch its base state.
          if(!checkOutAtBase())
            return;
          // Arrival sets flags 4, or 516 when an AI run carried 0x200; bit 4 is cleared again on
          // later moving ticks.
          if(active && (flags & 0x200) != 0)
            flags = 516;
          else
            flags = 4;
          lane = targetLane;
          switch(targetLane) {
            case 1:
              targetLane = 2;
              laneOffset = 128;
              break;

            case 2:
              targetLane = 3;
              laneOffset = 256;
              break;

            case 3:
              targetLane = 4;
              laneOffset = 384;
              break;

            case 4:
              laneOffset = 512;
              break;

            default:
              break;
          }
          if(active && BaseballCanvas.versusMode)
            needsRefresh = true;
        }
      } else
      if(ticksLeft > 0) {
        flags &= ~4;
        if(active)
          checkTurnBack();
      }
      BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY >> 7) - BaseballCanvas.viewY);
      return;
    }
    orderRunner(0);
  }

  /**
   * Places a runner on base 2 or 3 with that base's mark, and on base 1 for any other value,
   * heading to the next base.
   */
  final void setLane(int lane) {
    this.lane = lane;
    targetLane = lane + 1;
    switch(lane) {
      case 2:
        posX = 39424;
        posY = 47616;
        laneOffset = 256;
      return;

      case 3:
        posX = 27008;
        posY = 59904;
        laneOffset = 384;
      return;

      default:
        posX = 51584;
        posY = 59904;
        laneOffset = 128;
      return;
    }
  }

  /**
   * Above y 264 px (33792) the fence lines of isOffField decide; lower down the map's blocked
   * cells do.
   */
  final boolean isOutOfBounds() {
    if(posY < 33792)
      return isOffField();
    else
      return isBlockedCell(posX, posY);
  }

  /**
   * totalHeight is the signed vertical distance from the fence: flat at y 48 px between x 224 and
   * 392 px, then lines of slope 1/2 and 243/128 outward on each side. Fielders are off 4 px beyond
   * it; a landed ball is off within 4 px of it, and an airborne ball only while its height also
   * puts it in the 26 px tall band.
   */
  final boolean isOffField() {
    int totalHeight;
    if(posX < 10240)
      totalHeight = posY + (((243 * posX) >> 7) - 35584);
    else
    if(posX < 28672)
      totalHeight = posY + (posX >> 1) - 20736;
    else
    if(posX > 68608)
      totalHeight = posY - ((243 * posX) >> 7) + 114176;
    else
    if(posX > 50176)
      totalHeight = posY - (posX >> 1) + 18432;
    else
      totalHeight = posY - 6144;
    if(unitType == 0) {
      if((flags & 1) == 0 && totalHeight <= 512)
        return true;
      if(totalHeight <= 512 && totalHeight + 3328 > -512 && totalHeight - altitude <= 512 && totalHeight + 3328 - altitude > -512)
        return true;
      return false;
    }
    if(totalHeight <= -512)
      return true;
    else
      return false;
  }

  /**
   * Moves by velocity each tick and, when ticksLeft reaches zero, clears isScripted and isHidden.
   */
  public final void moveWhileAnimating()
  {
    posX += velX;
    posY += velY;
    if(--ticksLeft == 0) {
      isScripted = false;
      isHidden = false;
    }
    BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY >> 7) - BaseballCanvas.viewY);
  }

  /**
   * Trots a scoring runner; on arrival it subtracts 2 from unitCount, starts animation 19 and
   * enters the celebration state 6.
   */
  public final void trotToCelebration()
  {
    posX += velX;
    posY += velY;
    BaseballCanvas.timeLeft = 2000;
    if(--ticksLeft == 0) {
      unitCount -= 2;
      celebrationFrame = 0;
      BaseballCanvas.setAnimQueue(spriteData, 19, false);
      state = 6;
    }
    BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY >> 7) - BaseballCanvas.viewY);
  }

  /**
   * Plays animations from 16 upward, counting unitCount down at each animation end; below 0, every
   * runner (only activeBall when soloHitter) walks in state 7 to a column 15 px apart from a start
   * point set by versus mode. Each tick, other runners showing animation c (14, 13 or 15, by this
   * runner's animation) switch to c + 4.
   */
  public final void celebrate() {
    if(BaseballCanvas.isAnimAtEnd(spriteData)) {
      if(--unitCount < 0) {
        int startX = 26368;
        int startY = 82304;
        int startDir = 2;
        if(BaseballCanvas.versusMode) {
          startX = 48640;
          startDir = 0;
        }
        for(int i = 12; i < 16; i++)
          if(BaseballCanvas.sprites[i] != null && (!BaseballCanvas.soloHitter || BaseballCanvas.sprites[i] == BaseballCanvas.activeBall)) {
            BaseballCanvas.sprites[i].targetX = startX;
            BaseballCanvas.sprites[i].targetY = startY + ((i - 12) * 15 << 7);
            BaseballCanvas.sprites[i].aimAtTarget(200);
            BaseballCanvas.queueAnim(BaseballCanvas.sprites[i].spriteData, startDir);
            BaseballCanvas.sprites[i].state = 7;
          }

        BaseballCanvas.timeLeft = 2000;
        return;
      }
      BaseballCanvas.setAnimQueue(spriteData, 16 + celebrationFrame, false);
      celebrationFrame++;
    }
    BaseballCanvas.timeLeft = 2000;
    int c;
    if(spriteData[5] == 16)
      c = 14;
    else
    if(spriteData[5] == 19)
      c = 13;
    else
      c = 15;
    for(int i = 12; i < 16; i++)
      if(BaseballCanvas.sprites[i] != null && BaseballCanvas.sprites[i] != this && BaseballCanvas.sprites[i].spriteData[5] == c)
        BaseballCanvas.setAnimQueue(BaseballCanvas.sprites[i].spriteData, c + 4, false);

  }

  /**
   * Keeps the standing pose for base 1, 2 or 3.
   */
  final void checkBaseStep() {
    if(lane == 1 && spriteData[5] != 6) {
      BaseballCanvas.queueAnim(spriteData, 6);
      return;
    }
    if(lane == 2 && spriteData[5] != 4) {
      BaseballCanvas.queueAnim(spriteData, 4);
      return;
    }
    if(lane == 3 && spriteData[5] != 5)
      BaseballCanvas.queueAnim(spriteData, 5);
  }

  /**
   * Progress from the base left: raw distance times 128 / 17197, so 17197 raw units, close to the
   * spacing of the base points, counts as 128, and laneOffset becomes the base mark plus this.
   * Example: 8600 raw from base 1 gives 64 and laneOffset 192. In scene 5, past 100/128 (measured
   * back when returning), a runner commits with flag 0x20 and baseFrame, unless isAssignedFielder
   * reports its target base, which stops movement this tick.
   */
  public final boolean isFieldOnPath(int tx, int ty, int rawPct, int baseFrame)
  {
    int pct = (integerSqrt((tx - posX) * (tx - posX) + (ty - posY) * (ty - posY)) << 7) / 17197;
    laneOffset = rawPct + pct;
    if(targetLane == lane)
      pct = 128 - pct;
    if(BaseballCanvas.scene == 5 && pct > 100 && rawPct != 0) {
      if(BaseballCanvas.isAssignedFielder(targetLane))
        return false;
      flags |= 0x20;
      if(spriteData[5] != baseFrame)
        BaseballCanvas.setAnimQueue(spriteData, baseFrame, false);
    }
    return true;
  }

  /**
   * Picks the base left by lane and the frame for the turn toward the next base.
   */
  public final boolean isBaseOnPath()
  {
    boolean flag;
    if(lane == 4)
      flag = isFieldOnPath(39424, 72064, 0, -1);
    else
    if(lane == 1)
      flag = isFieldOnPath(51584, 59904, 128, targetLane != 2 ? 8 : 11);
    else
    if(lane == 2)
      flag = isFieldOnPath(39424, 47616, 256, targetLane != 3 ? 9 : 10);
    else
      flag = isFieldOnPath(27008, 59904, 384, targetLane != 4 ? 11 : 8);
    return flag;
  }

  /**
   * Adds the unit's sprite to the canvas list at its screen position with second argument 1, 2 or
   * 3: the ball also draws a black ground shadow and records its trail, fielders draw a charge bar
   * while charging, and fielders and runners are added only when on screen, runners only in scenes
   * 5, 27 and 15.
   */
  public final void paint(Graphics graphics) {
    switch(unitType) {
      case 0:
        if(BaseballCanvas.scene == 5) {
          if(posY > posY - altitude) {
            graphics.setColor(0);
            graphics.fillArc((posX - (boxWidth >> 1) >> 7) - BaseballCanvas.viewX, (posY - (boxHeight >> 1) >> 7) - BaseballCanvas.viewY, 4, 4, 0, 360);
          }
          BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY - altitude >> 7) - BaseballCanvas.viewY);
          BaseballCanvas.insertAnimSorted(spriteData, 3);
          return;
        }
        // Precedence groups this as (showTrails and scene 7) or scene 1.
        if(showTrails && BaseballCanvas.scene == 7 || BaseballCanvas.scene == 1) {
          int idx = trailCursor % trailBuffer.length;
          trailBuffer[idx++] = boxWidth >> 7;
          trailBuffer[idx++] = posX >> 7;
          trailBuffer[idx] = shadowY >> 7;
          trailCursor += 3;
        }
        if(posY > shadowY) {
          graphics.setColor(0);
          graphics.fillArc((posX - (boxWidth >> 1) >> 7) - BaseballCanvas.viewX, (posY - (boxHeight >> 1) >> 7) - BaseballCanvas.viewY, boxWidth >> 7, boxHeight >> 8, 0, 360);
        }
        BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (shadowY >> 7) - BaseballCanvas.viewY);
        BaseballCanvas.insertAnimSorted(spriteData, 2);
      break;

      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        if((flags & 0x2000) != 0) {
          int width;
          // Bar width is (charge - 64) * 30 / 64, capped at 20 px: charge 64 shows nothing and 107
          // or more the full bar.
          if((width = (charge - 64) * 30 / 64) > 20)
            width = 20;
          graphics.setColor(0xff00);
          graphics.fillRect((posX >> 7) - BaseballCanvas.viewX - 10 + 1, (posY >> 7) - BaseballCanvas.viewY - 21 + 1, width, 3);
          graphics.setColor(0);
          graphics.drawRect((posX >> 7) - BaseballCanvas.viewX - 10, (posY >> 7) - BaseballCanvas.viewY - 21, 20, 4);
        }
        BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY >> 7) - BaseballCanvas.viewY);
        if(isOnScreen()) {
          BaseballCanvas.insertAnimSorted(spriteData, 2);
          return;
        }
      break;

      case 10:
        BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY >> 7) - BaseballCanvas.viewY);
        BaseballCanvas.insertAnimSorted(spriteData, 3);
        return;

      case 11:
        BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY >> 7) - BaseballCanvas.viewY);
        BaseballCanvas.insertAnimSorted(spriteData, 1);
        return;

      case 12:
        if(BaseballCanvas.scene != 5 && BaseballCanvas.scene != 27 && BaseballCanvas.scene != 15)
          break;
        BaseballCanvas.setAnimPos(spriteData, (posX >> 7) - BaseballCanvas.viewX, (posY >> 7) - BaseballCanvas.viewY);
        if(isOnScreen()) {
          BaseballCanvas.insertAnimSorted(spriteData, 2);
          return;
        }
      break;

      default:
      break;
    }
  }

  /**
   * Puts the ball back at the pitch release point between pitches; other unit types are left
   * untouched.
   */
  public final void resetState() {
    if(unitType != 0)
      return;
    zone = 0;
    state = 0;
    flags = 0;
    isScripted = false;
    isHidden = false;
    halvedFlag = false;
    posX = 8192;
    posY = 12032;
    shadowY = 9984;
    velY = 0;
    BaseballCanvas.targetX = 8192;
    BaseballCanvas.targetY = 11328;
    setSizeClass(2);
    BaseballCanvas.setPartFlags(5, 1);
  }

  /**
   * Size class from the ball's posY: above 94 px size 2, above 120 px size 4, else size 6.
   */
  public final void setSizeForDepth(int tmpY) {
    if(posY < 12032) {
      setSizeClass(2);
      return;
    }
    if(posY < 15360) {
      setSizeClass(4);
      return;
    }
    setSizeClass(6);
  }

  /**
   * The box is tmp pixels square; size 2 shows frame 0, size 6 frame 2 and any other size frame 1.
   */
  public final void setSizeClass(int tmp) {
    boxWidth = tmp << 7;
    boxHeight = boxWidth;
    int frame;
    if(tmp == 2)
      frame = 0;
    else
    if(tmp == 6)
      frame = 2;
    else
      frame = 1;
    if(spriteData[5] != frame)
      BaseballCanvas.queueAnim(spriteData, frame);
  }

  /**
   * Picks ring weights for the current count, innermost first; each of the twelve counts of 0 to 3
   * balls and 0 to 2 strikes matches one branch.
   */
  public final void pickPitchTarget()
  {
    if(BaseballCanvas.ballCount == 0 && BaseballCanvas.strikeCount == 0 || BaseballCanvas.ballCount == 0 && BaseballCanvas.strikeCount == 1 || BaseballCanvas.ballCount == 1 && BaseballCanvas.strikeCount == 1 || BaseballCanvas.ballCount == 2 && BaseballCanvas.strikeCount == 1 || BaseballCanvas.ballCount == 1 && BaseballCanvas.strikeCount == 0)
      pickTargetByWeights(25, 35, 15, 15, 10);
    else
    if((BaseballCanvas.ballCount == 2 && BaseballCanvas.strikeCount == 0) || (BaseballCanvas.ballCount == 3 && BaseballCanvas.strikeCount == 1))
      pickTargetByWeights(25, 40, 20, 10, 5);
    else
    if(BaseballCanvas.ballCount == 3 && BaseballCanvas.strikeCount == 0)
      pickTargetByWeights(30, 40, 20, 5, 5);
    else
    if(BaseballCanvas.ballCount == 0 && BaseballCanvas.strikeCount == 2)
      pickTargetByWeights(5, 10, 15, 45, 25);
    else
    if(BaseballCanvas.ballCount == 1 && BaseballCanvas.strikeCount == 2)
      pickTargetByWeights(5, 10, 25, 35, 25);
    else
    if(BaseballCanvas.ballCount == 2 && BaseballCanvas.strikeCount == 2)
      pickTargetByWeights(10, 20, 35, 25, 10);
    else
    if(BaseballCanvas.ballCount == 3 && BaseballCanvas.strikeCount == 2)
      pickTargetByWeights(20, 30, 25, 20, 5);
  }

  /**
   * Rolls 0 to 99 against cumulative shares; the batter's stat (weight / 47) halved moves that
   * many points from each of the two innermost rings into the middle two. Example: stat 10 moves
   * 5, turning 25, 35, 15, 15, 10 into 20, 30, 20, 20, 10. The innermost ring picks a point
   * directly, the others a point in the band between their inner and outer rectangles.
   */
  public final void pickTargetByWeights(int low, int lowMid, int mid, int highMid, int high) {
    int roll = Math.abs(BaseballCanvas.random.nextInt() % 100);
    int shift = BaseballCanvas.sprites[10].weight / 47 >> 1;
    int lowShare = low - shift;
    int lowMidShare = lowMid - shift;
    int midShare = mid + shift;
    int highMidShare = highMid + shift;
    if(roll < lowShare) {
      targetX = 7616 + Math.abs(BaseballCanvas.random.nextInt() % 1152);
      dropDistance = 4864 + Math.abs(BaseballCanvas.random.nextInt() % 1408);
      return;
    }
    if(roll >= lowShare && roll < lowShare + lowMidShare) {
      targetInRing(7616, 10624, 1152, 1408, 2048, 2816);
      return;
    }
    if(roll >= lowShare + lowMidShare && roll < lowShare + lowMidShare + midShare) {
      targetInRing(7168, 9920, 2048, 2816, 3200, 3456);
      return;
    }
    if(roll >= lowShare + lowMidShare + midShare && roll < lowShare + lowMidShare + midShare + highMidShare) {
      targetInRing(6592, 9600, 3200, 3456, 4224, 4864);
      return;
    }
    targetInRing(6080, 8896, 4224, 4864, 5504, 6144);
  }

  public final void targetInRing(int xx, int yy, int ww, int hh, int sx, int sy) {
    int x0 = BaseballCanvas.random.nextInt() % (sx - ww >> 1);
    targetX = xx + x0;
    if(x0 > 0)
      targetX += ww;
    int y0 = BaseballCanvas.random.nextInt() % (sy - hh >> 1);
    dropDistance = 15488 - yy + y0;
    if(y0 > 0)
      dropDistance -= hh;
  }

  /**
   * Standing frame 8 to 15 for the keypad direction in dirIndex; 8, 0 and any other value use
   * frame 8.
   */
  final void setIdlePose()
  {
    int frame;
    if(dirIndex == 1)
      frame = 13;
    else
    if(dirIndex == 2)
      frame = 12;
    else
    if(dirIndex == 3)
      frame = 11;
    else
    if(dirIndex == 4)
      frame = 14;
    else
    if(dirIndex == 6)
      frame = 10;
    else
    if(dirIndex == 7)
      frame = 15;
    else
    if(dirIndex == 9)
      frame = 9;
    else
      frame = 8;
    BaseballCanvas.queueAnim(spriteData, frame);
  }

  /**
   * Faces where the ball came from (opposite its velocity), using frame base 24 at 3200 (25 px)
   * height or more and 16 otherwise, and stores the matching keypad direction in dirIndex.
   */
  final void faceIncomingBall()
  {
    int base;
    if(altitude < 1920)
      base = 16;
    else
    if(altitude < 3200)
      base = 16;
    else
      base = 24;
    int i = directionFrame(-ball.velX, -ball.velY, base);
    BaseballCanvas.queueAnim(spriteData, i);
    switch(i - base) {
      case 1:
        dirIndex = 9;
      break;

      case 2:
        dirIndex = 6;
      break;

      case 3:
        dirIndex = 3;
      break;

      case 4:
        dirIndex = 2;
      break;

      case 5:
        dirIndex = 1;
      break;

      case 6:
        dirIndex = 4;
      break;

      case 7:
        dirIndex = 7;
      break;

      default:
        dirIndex = 8;
      break;
    }
    state = 5;
  }

  /**
   * When the ball (its landing point while airborne and in play) lies ahead in dir's direction, an
   * AI fielder walks straight to it; otherwise, and always for the controlled fielder, it steps in
   * that direction.
   */
  final void placeDirection(int navigation, int numBit, int dir, int xx, int yy)
  {
    if(isPlayerControlled)
    {
      moveIfAimedLocal(navigation, numBit, dir, xx, yy);
      return;
    }
    int ballX;
    int ballY;
    if((ball.flags & 0x100) != 0 && (ball.flags & 1) != 0)
    {
      ballX = focusX;
      ballY = focusY;
    } else
    {
      ballX = ball.posX;
      ballY = ball.posY;
    }
    int leaderPos;
    int playerPos;
    if(dir == 8)
    {
      leaderPos = posY;
      playerPos = ballY;
    } else
    if(dir == 2)
    {
      leaderPos = ballY;
      playerPos = posY;
    } else
    if(dir == 4)
    {
      leaderPos = ballX;
      playerPos = posX;
    } else
    {
      leaderPos = posX;
      playerPos = ballX;
    }
    if(leaderPos < playerPos)
    {
      this.dirIndex = dir;
      moveTo(ballX, ballY);
      return;
    }
    moveIfAimedLocal(navigation, numBit, dir, xx, yy);
  }

  /**
   * Sets the direction frame, dirIndex and velocity for this tick; a newly pressed key points the
   * camera ahead of a controlled fielder when no ball is in play or the fielder is an outfielder.
   */
  final void moveIfAimedLocal(int navigation, int numBit, int dir, int xx, int yy)
  {
    if(spriteData[5] != navigation)
      BaseballCanvas.queueAnim(spriteData, navigation);
    this.dirIndex = dir;
    velX = xx;
    velY = yy;
    if(isPlayerControlled && BaseballCanvas.isPressed(numBit) && ((ball.flags & 0x100) == 0 || isOutfielder()))
      BaseballCanvas.setCameraTarget(velX, velY, this, true);
  }

  /**
   * Puts this runner out: fielder spr goes idle, the runner's runnersOnBase entries are cleared,
   * unitCount drops but not below 0, endAtBat runs and the runner leaves the sprite list.
   */
  final void putOut(BattleUnit spr) {
    spr.setIdlePose();
    spr.flags = 16;
    spr.state = 3;
    for(int i = 0; i < 3; i++)
      if(BaseballCanvas.runnersOnBase[i] == this.slotIndex)
        BaseballCanvas.runnersOnBase[i] = 0;

    if(unitCount > 0)
      unitCount--;
    BaseballCanvas.endAtBat(false);
    if(this == BaseballCanvas.activeBall)
      BaseballCanvas.activeBall = null;
    BaseballCanvas.removeSprite(this);
  }

  /**
   * Cell of map layer 1 under the point, 8 px per cell (x >> 10); values 0, 3 and 4 block.
   */
  static final boolean isBlockedCell(int x, int y)
  {
    int index;
    if((index = BaseballCanvas.readMapCell(1, x >> 10, y >> 10)) != 3 && index != 4 && index != 0)
      return false;
    else
      return true;
  }

  /**
   * Finds the defending team's player whose column 10 equals this position; moveSpeed is 250 plus
   * 4 per speed point, turnSpeed about moveSpeed/√2 (181/256) for diagonals, strength 1000 plus 22
   * per point. Example: speed 10 gives 290 and 205. No match leaves the stats unchanged.
   */
  public final void loadStats(int unit) {
    for(int i = 0; i < 9; i++) {
      int row = BaseballCanvas.defenseTeam * 9 + i;
      if(unit == BaseballCanvas.playerStats[row][10]) {
        rosterSlot = i;
        moveSpeed = 250 + BaseballCanvas.playerStats[row][13] * 4;
        turnSpeed = (moveSpeed * 181) >> 8;
        strength = 1000 + BaseballCanvas.playerStats[row][14] * 22;
        // Outfielders (7-9) throw at 3/4 strength in versus mode.
        if(BaseballCanvas.versusMode && unit >= 7)
          strength = (strength * 3) >> 2;
        return;
      }
    }

  }

  /**
   * Loads the offensive team's current batter from columns 13 (speed), 12 (weight), 11 (rank) and
   * 15 (side).
   */
  public final void loadBatterStats() {
    lineupIndex = BaseballCanvas.batterIndices[BaseballCanvas.offenseTeam];
    rosterSlot = lineupIndex;
    int row = BaseballCanvas.offenseTeam * 9 + rosterSlot;
    setMoveSpeed(BaseballCanvas.playerStats[row][13]);
    // weight holds the stat times 47, which pickTargetByWeights and swingBat divide back down.
    weight = BaseballCanvas.playerStats[row][12] * 47;
    rank = BaseballCanvas.playerStats[row][11];
    side = BaseballCanvas.playerStats[row][15];
    resetCounter = 0;
  }

  public final void setMoveSpeed(int stat) {
    moveSpeed = 250 + stat * 4;
  }

  /**
   * Runners take the batter's stats through this copy.
   */
  final void copyFrom(BattleUnit other)
  {
    weight = other.weight;
    rank = other.rank;
    moveSpeed = other.moveSpeed;
    turnSpeed = other.turnSpeed;
    strength = other.strength;
    rosterSlot = other.rosterSlot;
    lineupIndex = other.lineupIndex;
    side = other.side;
    resetCounter = other.resetCounter;
  }

  /**
   * Floor square root by the digit-by-digit method, one bit pair per pass from 2^28 down; 100
   * gives 10, and 0 or negative input gives 0.
   */
  public static final int integerSqrt(int value) {
    int res = 0;
    int one = 0x10000000;
    while(one != 0) {
      if(value < res + one)
        res >>= 1;
      else {
        value -= res + one;
        res = (res >> 1) + one;
      }
      one >>= 2;
    }
    return res;
  }

}
