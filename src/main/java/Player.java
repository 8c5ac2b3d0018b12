/*
 * Models one player on the pitch in fixed-point coordinates: position, a facing direction code
 * 0–7, a heading angle, an animation mode, and run and carry speeds taken from GameConstants
 * tables by speedIndex. handleKey turns keypad input into directions. The game loop calls tick
 * each frame to advance mode timers or move along heading toward the target from setTarget.
 * setDirection derives heading from direction, while setHeading, aimAt and recalcHeadingToTarget
 * derive direction from heading. save and load use one shared field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Player {
  public static final int STATE_IDLE=0;
  public static final int STATE_SLIDE=1;
  public static final int STATE_TURN=2;
  public static final int STATE_FLIP=3;
  public static final int STATE_ROLL=4;
  /**
   * 8.5 in fixed point, half of the 17-pixel box used by containsPoint and intersects; getScreenX
   * and getScreenY add it to the raw position.
   */
  private final int anchorOffset=GameConstants.parseFixed("8.5");
  /**
   * Number of ball-holding ticks between speed cuts in tick, and the count isDone compares
   * tickCount against.
   */
  private final int turnLimit=60;
  private int posX;
  private int posY;
  private int direction;
  private int stepCount;
  private int frameCount;
  private int heading;
  private int mode;
  private int speed;
  private int carrySpeed;
  private int speedIndex;
  private int lastKey;
  private int targetX;
  private int index;
  private int side;
  private int tickCount;
  private int targetY;
  private int pauseTimer;
  private boolean holdingBall;
  private boolean computerControlled;
  private String name;
  private BattleField team;

  public void setup(String name,int side,int index,boolean flag,boolean computerControlled,int speedIndex,BattleField team){
    this.name=name;
    this.side=side;
    this.index=index;
    this.computerControlled=computerControlled;
    this.mode=STATE_SLIDE;
    this.speedIndex=speedIndex;
    this.team=team;
    this.lastKey=-1;
    // Both speeds come from the tables at speedIndex; the final setHoldingBall(false) reloads the
    // run speed and clears the timers.
    this.speed=GameConstants.parseFixed(GameConstants.runSpeeds[speedIndex]);
    this.carrySpeed=GameConstants.parseFixed(GameConstants.carrySpeeds[speedIndex]);
    resetPosition(targetX,targetY);
    setHoldingBall(false);
    }

  public void resetPosition(int boardX,int boardY){
    posX=GameConstants.toFixed(boardX);
    posY=GameConstants.toFixed(boardY);
    stepCount=0;
    frameCount=0;
    // side is used as a direction code here and in getSpriteFrame and tick, so side 4 starts
    // facing code 4, angle 0.
    direction=side;
    heading=getHeadingAngle();
    }

  public void setSide(int side){
    this.side=side;
    }

  public void setDirection(int direction){
    this.direction=direction;
    this.heading=directionToAngle(this.direction);
    }

  public void setHeading(int heading){
    this.heading=heading;
    updateDirectionFromHeading();
    }

  public void aimAt(int x,int y){
    // The aim point is shifted by 7 and 16 pixels, and the y difference is reversed (posY minus
    // target) because heading 0 means moving up in tick while screen y grows downward.
    this.heading=GameConstants.atan2(GameConstants.toFixed(x-7)-posX,posY-GameConstants.toFixed(y-16));
    updateDirectionFromHeading();
    }

  public int getDirection(){
    return direction;
    }

  /**
   * Codes 49..57 are keypad digits '1'..'9', and actions 1, 2, 5, 6 and 8 are Canvas UP, LEFT,
   * RIGHT, DOWN and FIRE. Each key sets a direction in keypad layout (2/UP→4, 8/DOWN→0, 4/LEFT→6,
   * 6/RIGHT→2, 1→5, 3→3, 7→7, 9→1) and records it in lastKey.
   */
  public void handleKey(int keyCode,int action,boolean modifierHeld){
    // FIRE while sliding without the ball starts a turn; otherwise any input wakes an idle player
    // back into sliding.
    if(action==8&&!holdingBall&&mode==STATE_SLIDE){
      setMode(STATE_TURN);
    }else if(mode==STATE_IDLE){
      setMode(STATE_SLIDE);
    }
    if(keyCode==49){
      setDirection(5);
      this.lastKey=5;
    }else if(keyCode==50||action==1){
      // With the modifier held, a straight key combines with the previous one into a diagonal,
      // e.g. UP after RIGHT (lastKey 2) gives 3. lastKey then holds the diagonal, so a repeat
      // press falls back to the straight direction.
      if(modifierHeld){
        if(this.lastKey==2){
          setDirection(3);
          this.lastKey=3;
        }else if(this.lastKey==6){
          setDirection(5);
          this.lastKey=5;
        }else{
          setDirection(4);
          this.lastKey=4;
        }
      }else{
        setDirection(4);
        this.lastKey=4;
      }
    }else if(keyCode==51){
      setDirection(3);
      this.lastKey=3;
    }else if(keyCode==52||action==2){
      if(modifierHeld){
        if(this.lastKey==4){
          setDirection(5);
          this.lastKey=5;
        }else if(this.lastKey==0){
          setDirection(7);
          this.lastKey=7;
        }else{
          setDirection(6);
          this.lastKey=6;
        }
      }else{
        setDirection(6);
        this.lastKey=6;
      }
    }else if(keyCode==54||action==5){
      if(modifierHeld){
        if(this.lastKey==4){
          setDirection(3);
          this.lastKey=3;
        }else if(this.lastKey==0){
          setDirection(1);
          this.lastKey=1;
        }else{
          setDirection(2);
          this.lastKey=2;
        }
      }else{
        setDirection(2);
        this.lastKey=2;
      }
    }else if(keyCode==55){
      setDirection(7);
      this.lastKey=7;
    }else if(keyCode==56||action==6){
      if(modifierHeld){
        if(this.lastKey==2){
          setDirection(1);
          this.lastKey=1;
        }else if(this.lastKey==6){
          setDirection(7);
          this.lastKey=7;
        }else{
          setDirection(0);
          this.lastKey=0;
        }
      }else{
        setDirection(0);
        this.lastKey=0;
      }
    }else if(keyCode==57){
      setDirection(1);
      this.lastKey=1;
    }
    }

  /**
   * Sliding and every other mode not listed, including STATE_ROLL, use two walking frames per
   * direction, e.g. direction 3 step 1 gives frame 7. Turning shows a direction's first frame.
   * Idle gives 0 or 1 and flip gives 16 or 17, adding 1 when side is 4.
   */
  public int getSpriteFrame(){
    int frameBase=0;
    switch(mode){
      case STATE_IDLE:
        break;
      case STATE_SLIDE:
      default:
        return stepCount+direction*2;
      case STATE_TURN:
        return direction*2;
      case STATE_FLIP:
        frameBase=16;
        break;
    }
    return frameBase+(side==4?1:0);
  }

  /**
   * Exactly one branch runs per call, tested in order, so a speed cut, turn, idle wait, roll or
   * move never share a tick.
   */
  public void tick(boolean staticBlocker,int gameState,boolean hasAi,int ballY){
    // After applySpeedBonus sets pauseTimer to 1, it counts up every tick until setHoldingBall
    // clears it.
    if(pauseTimer>0)
      pauseTimer++;
    // Every turnLimit ticks while holding the ball both speeds drop to two thirds, e.g. a raw 300
    // becomes 600/3 = 200; this branch replaces the mode handling for that tick.
    if(holdingBall&&(++tickCount)%turnLimit==0){
      // Because && short-circuits, tickCount advances only while the ball is held.
      carrySpeed=(carrySpeed<<1)/3;
      speed=(speed<<1)/3;
    }else if(mode==STATE_TURN){
      // A turn lasts 4 ticks and then goes idle; idle lasts 8 ticks and then slides again. setMode
      // zeroes frameCount each time.
      if((++frameCount)==4)
        setMode(STATE_IDLE);
    }else if(mode==STATE_IDLE){
      if((++frameCount)==8)
        setMode(STATE_SLIDE);
    }else if(mode==STATE_ROLL){
      // A roll ignores heading and moves straight along y for 30 ticks: side 4 moves down facing
      // 0, other sides move up facing 4. The step frame advances every second tick.
      if(side==4){
        posY+=speed;
        direction=0;
      }else{
        posY-=speed;
        direction=4;
      }
      if((++frameCount)%2==0&&++stepCount>=2)
        stepCount=0;
      if(frameCount==30)
        setMode(STATE_SLIDE);
    }else if(isNearTarget()&&!staticBlocker){
      direction=side;
    }else{
      // Ground movement uses speed only while farther than 10 units from the target on some axis;
      // holding the ball or close in, carrySpeed applies instead.
      posX+=GameConstants.mul(!holdingBall&&!isNearTargetLoose()?speed:carrySpeed,GameConstants.sin(heading));
      posY-=GameConstants.mul(!holdingBall&&!isNearTargetLoose()?speed:carrySpeed,GameConstants.cos(heading));
      // The walking frame alternates stepCount between 0 and 1 every two moving ticks.
      if((++frameCount)>=2){
        if(++stepCount>=2)
          stepCount=0;
        frameCount=0;
      }
    }
  }

  public int getRawX(){
    return GameConstants.fromFixed(posX);
  }

  public int getScreenX(){
    return GameConstants.fromFixed(posX+anchorOffset);
  }

  public int getScreenY(){
    return GameConstants.fromFixed(posY+anchorOffset);
  }

  public int getRawY(){
    return GameConstants.fromFixed(posY);
  }

  public void setPosX(int x){
    posX=GameConstants.toFixed(x);
    }

  public void setPosY(int y){
    posY=GameConstants.toFixed(y);
    }

  /**
   * Subtracting the per-direction draw offset makes the draw position (raw plus that same offset)
   * land on (x, y).
   */
  public void setPositionAndDirection(int x,int y,int direction){
    this.direction=direction;
    this.heading=directionToAngle(this.direction);
    setPosX(x-GameConstants.drawOffsetX[this.direction]);
    setPosY(y-GameConstants.drawOffsetY[this.direction]);
    }

  public void snapToTarget(){
    setPosX(targetX);
    setPosY(targetY);
    }

  /**
   * Only heading changes here, so direction and sprite keep the old facing until
   * updateDirectionFromHeading runs.
   */
  public void placeAt(int x,int y,int heading){
    this.heading=heading;
    setPosX(x);
    setPosY(y);
    }

  public int getDrawX(){
    return getRawX()+GameConstants.drawOffsetX[direction];
  }

  public int getDrawY(){
    return getRawY()+GameConstants.drawOffsetY[direction];
  }

  public boolean isFacingSouth(){
    return direction>=3&&direction<=5;
  }

  public boolean isHoldingBall(){
    return holdingBall;
  }

  /**
   * Changing holdingBall resets both timers and restores the speed table value for the new
   * state.
   */
  public void setHoldingBall(boolean holdingBall){
    this.holdingBall=holdingBall;
    this.pauseTimer=0;
    this.frameCount=0;
    // Picking up the ball restores carrySpeed, restarts the carry count and slides. Dropping it
    // restores only the run speed, so carrySpeed stays cut until the next pickup.
    if(holdingBall){
      carrySpeed=GameConstants.parseFixed(GameConstants.carrySpeeds[speedIndex]);
      tickCount=0;
      setMode(STATE_SLIDE);
    }else
      speed=GameConstants.parseFixed(GameConstants.runSpeeds[speedIndex]);
    }

  public int getHeadingAngle(){
    return directionToAngle(direction);
  }

  public int getHeading(){
    return heading;
  }

  /**
   * Codes step by 45°: 4→0 (tick moves up), 2→90 (right), 0→180 (down), 6→270 (left), with
   * diagonals between. Any other code gives 0, and the result is converted to fixed-point radians.
   */
  public static int directionToAngle(int direction){
    int i=0;
    switch(direction){
      case 0:
        i=180;
        break;
      case 1:
        i=135;
        break;
      case 2:
        i=90;
        break;
      case 3:
        i=45;
        break;
      case 4:
        i=0;
        break;
      case 5:
        i=315;
        break;
      case 6:
        i=270;
        break;
      case 7:
        i=225;
        break;
    }
    return GameConstants.toRadians(GameConstants.toFixed(i));
  }

  public String describe(){
    return new StringBuffer().append(index+1).append(" ").append(name).toString();
  }

  public boolean containsPoint(int pointX,int pointY){
    // Both edges are inclusive, so the box covers 18 pixel positions per axis from the raw corner.
    return pointX>=getRawX()&&pointX<=getRawX()+17&&pointY>=getRawY()&&pointY<=getRawY()+17;
  }

  public boolean intersects(int screenX,int screenY){
    return CourseRenderer.hitTest(screenX,screenY,getRawX(),getRawY(),17,17);
  }

  /**
   * Snaps the heading to one of eight codes: negative degrees get one +360, then 90° quadrants are
   * split at 20° and 70°. For example, 30° gives 3, 80° gives 2 and 340° gives 4.
   */
  public void updateDirectionFromHeading(){
    int deg=GameConstants.fromFixed(GameConstants.toDegrees(heading));
    if(deg<0)
      deg+=360;
    int quadrant=deg/90;
    int rem=deg%90;
    if(quadrant<1)
      if(rem<20)
        direction=4;
      else if(rem<70)
        direction=3;
      else
        direction=2;
    else if(quadrant<2)
      if(rem<20)
        direction=2;
      else if(rem<70)
        direction=1;
      else
        direction=0;
    else if(quadrant<3)
      if(rem<20)
        direction=0;
      else if(rem<70)
        direction=7;
      else
        direction=6;
    else if(rem<20)
      direction=6;
    else if(rem<70)
      direction=5;
    else
      direction=4;
    }

  public boolean isNearTarget(){
    return Math.abs(getRawX()-targetX)<=3&&Math.abs(getRawY()-targetY)<=3;
  }

  public boolean isNearTargetLoose(){
    return Math.abs(getRawX()-targetX)<=10&&Math.abs(getRawY()-targetY)<=10;
  }

  public void recalcHeadingToTarget(){
    // Same reversed-y atan2 as aimAt, but toward the stored target without the pixel shift.
    this.heading=GameConstants.atan2(GameConstants.toFixed(targetX)-posX,posY-GameConstants.toFixed(targetY));
    updateDirectionFromHeading();
    }

  /**
   * Only side and bias decide the result. For non-negative bias, side 4 picks 3, 4 or 5 from
   * bias%3, and other sides pick 1, 0 or 7, where 1-2=-1 wraps to 7.
   */
  public void chooseDirection(int dx,int dy,int bias){
    int newDir;
    if(side==4)
      newDir=3+bias%3;
    else{
      newDir=1-bias%3;
      if(newDir<0)
        newDir=7;
    }
    setDirection(newDir);
    }

  public void resetFromArray(int[] start){
    // Dropping the ball first restores run speed and clears timers before moving to the start
    // position.
    setHoldingBall(false);
    resetPosition(start[0],start[1]);
    }

  public int getIndex(){
    return index;
  }

  public int getMode(){
    return mode;
  }

  public void setMode(int mode){
    this.mode=mode;
    // Every mode change restarts frameCount, which tick uses as the timer for the current mode.
    frameCount=0;
    }

  public int getStatus(){
    return mode;
  }

  /**
   * Only one bonus is applied per pause; a nonzero timer blocks more until setHoldingBall clears
   * it.
   */
  public void applySpeedBonus(){
    if(pauseTimer!=0)
      return;
    if(holdingBall)
      carrySpeed+=GameConstants.parseFixed("1.5");
    else
      speed+=GameConstants.parseFixed("1.5");
    pauseTimer=1;
    }

  /**
   * This order must match load exactly; team is not written, so it has to be supplied separately
   * after loading.
   */
  public void save(DataOutputStream out)throws IOException{
    out.writeUTF(name);
    out.writeBoolean(holdingBall);
    out.writeBoolean(computerControlled);
    out.writeInt(posX);
    out.writeInt(posY);
    out.writeInt(direction);
    out.writeInt(stepCount);
    out.writeInt(frameCount);
    out.writeInt(heading);
    out.writeInt(mode);
    out.writeInt(speed);
    out.writeInt(carrySpeed);
    out.writeInt(speedIndex);
    out.writeInt(lastKey);
    out.writeInt(targetX);
    out.writeInt(index);
    out.writeInt(side);
    out.writeInt(tickCount);
    out.writeInt(targetY);
    out.writeInt(pauseTimer);
  }

  public void load(DataInputStream in)throws IOException{
    name=in.readUTF();
    holdingBall=in.readBoolean();
    computerControlled=in.readBoolean();
    posX=in.readInt();
    posY=in.readInt();
    direction=in.readInt();
    stepCount=in.readInt();
    frameCount=in.readInt();
    heading=in.readInt();
    mode=in.readInt();
    speed=in.readInt();
    carrySpeed=in.readInt();
    speedIndex=in.readInt();
    lastKey=in.readInt();
    targetX=in.readInt();
    index=in.readInt();
    side=in.readInt();
    tickCount=in.readInt();
    targetY=in.readInt();
    pauseTimer=in.readInt();
  }

  public void setTarget(int x,int y){
    targetX=x;
    targetY=y;
    }

  public boolean isDone(){
    // Finished once more than turnLimit ticks holding the ball have passed or the bonus timer
    // reaches 25.
    return tickCount>turnLimit||pauseTimer>=25;
  }
}
