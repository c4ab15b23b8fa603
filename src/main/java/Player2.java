/**
 * The player sprite as a state machine: each state number indexes a row of stateTable, and
 * setState copies that row's animation, frame speed, direction and velocities into the sprite.
 * advance runs once per tick: it times the flinch lock, runs behaviors and may hold the player in
 * STATE_WAIT. It then turns readInput's code into a state change, steps through jump, fall and
 * landing phases, and applies gravity. Finally it moves pixel by pixel so that isGroundAt stops it
 * at walls and platform tops. AttackBehavior calls setState and reads busy through isHit.
 */
public class Player2 extends Sprite {

	public static final byte STATE_JUMP_UP = 11;

	public static final byte STATE_DASH_RIGHT = 8;
	public static final byte STATE_DASH_LEFT = 9;

	public static final int STATE_ATTACK = 15;
	public static final int STATE_BOUNCE = 14;

	public static final int STATE_FLINCH = 12;
	public static final int STATE_WAIT = 13;

	public static final int STATE_FALL_FAST = 7;
	public static final int STATE_JUMP_LEFT = 4;
	public static final int STATE_JUMP_RIGHT = 3;
	public static final int STATE_BRAKE = 10;
    public int busyTimer;

    
    /**
     * Jumps since the last landing; every jump branch needs it below 2, so one extra jump in the
     * air is allowed.
     */
    public int attackCount;

    public static final int STATE_WALK_RIGHT = 1;
	public static final int STATE_RISE = 5;
	public static final int STATE_WALK_LEFT = 2;
	public static final int STATE_FALL = 6;
	public static final int STATE_REST = 0;

	public int state;
	public boolean busy;
	public static int inputCode;

	/**
	 * Set by setState; ATTACK and BOUNCE return to it when they end.
	 */
	public int previousState;

	/**
	 * Ticks in the current state: setState zeroes it, and each advance adds one near its start.
	 */
	public int stateTicks;

	//data[1] = animation,
	// data[4]=direction


	//per state: animation, frame speed, direction (9 = keep), velocity x, velocity y (128 = keep)
	static final short[][] stateTable = 
	{
		{ 
			0 , 128 , 9  , 0 , 0 , 
		},{ 
			1 , 128 , 0  , 3 , 128 , 
		},{ 
			1 , 128 , 1  , -3 , 128 , 
		},{ 
			6 , 128 , 1  , 3 , -11 , 
		},{ 
			6 , 128 , 3  , -3 , -11 , 
		},{ 
			7 , 128 , 9  , 128 , 128 , 
		},{ 
			8 , 128 , 9  , 128 , 128 , 
		},{ 
			9 , 128 , 9  , 128 , 128 , 
		},{ 
			4 , 128 , 0  , 6 , 0 , 
		},{ 
			4 , 128 , 1  , -6 , 0 , 
		},{ 
			5 , 128 , 9  , 128 , 0 , 
		},{ 
			7 , 128 , 9  , 0 , -11 , 
		},{ 
			11 , 128 , 9  , 0 , 0 , 
		},{ 
			13 , 128 , 9  , 0 , 0 , 
		},{ 
			12 , 64 , 9  , 0 , -5 , 
		},{ 
			10 , 128 , 9  , 0 , 0 , 
		} 
	};



	public void advance()
	{
		
		
         // After a flinch the player stays busy for 21 ticks, and AttackBehavior ignores a busy
         // actor.
         if (busy == true){
                busyTimer++;
                if (busyTimer >20){
                   busy = false;
                }   
             }
		
		
		stateTicks++ ;		

		updateBehaviors();

		// The player is held in WAIT after falling below the map bottom, or once hits have made
		// hitBox[0] negative and it stands on ground; the early return skips input and movement.
		if (data[3] > GameCanvas.mapPixelHeight - 8 || (hitBox[0] < 0 && isGroundAt(data[2], data[3] + 1) == true))
		{

			if (state != STATE_WAIT)
			{
				setState(STATE_WAIT);

			}
			

			// stateTicks counts from the entry into WAIT, so the animation freezes on the third
			// tick after it.
			if (stateTicks == 3)
			{
				frameSpeed=0;}
				
			
			return;
		}


		inputCode = readInput();

		// In any other game state input is discarded, though gravity and movement below still run.
		if (GameCanvas.state != 4)
			inputCode = 0;
		
		  // Dash states 8 and 9 turn into BRAKE after 10 ticks. BRAKE bleeds velocityX by 1 a
		  // tick, so from 6 it reaches REST after 6 ticks.
		  if (((state == STATE_DASH_RIGHT) || (state == STATE_DASH_LEFT)) && stateTicks > 10)
                        setState(STATE_BRAKE);
        
        if (state == STATE_BRAKE){
        	
                        if (velocityX > 0)
                            velocityX--;
                        else if (velocityX < 0)
                            velocityX++;

                        if (velocityX == 0){
                        	
                                setState(STATE_REST);
                          }
                     }
		

		if (inputCode != 0)
		{
			// Walking right is allowed from REST, walks, FLINCH, early RISE (velocityY below 2)
			// and DASH_LEFT, where the player brakes instead of turning.
			if (inputCode == 2 &&

				(state < STATE_JUMP_RIGHT
					|| state == STATE_FLINCH
					|| (state == STATE_RISE && velocityY < 2)
					|| state == STATE_DASH_LEFT))
			{
      if (state == STATE_DASH_LEFT)
                       setState(STATE_BRAKE);
                            else
				setState(STATE_WALK_RIGHT);
                            
				
			}
			else if (
				inputCode == 10
					&& velocityY == 0)
			{
				setState(STATE_ATTACK);
			}
			else if (
				inputCode == 1
					&& (state < STATE_JUMP_RIGHT
						|| state == STATE_FLINCH
						|| (state == STATE_RISE && velocityY < 2)
						|| state == STATE_DASH_RIGHT))
			{
				    			if (state == STATE_DASH_RIGHT)
                       setState(STATE_BRAKE);
                            else
				setState(STATE_WALK_LEFT);
			}
			else if (
				inputCode == 9
					&& (state < STATE_JUMP_RIGHT
						|| state == STATE_FLINCH))
			{
				setState(STATE_DASH_RIGHT);
			}
			
			else if (
				inputCode == 8 
					&& (state < STATE_JUMP_RIGHT
						|| state == STATE_FLINCH ))
			{
						setState(STATE_DASH_LEFT);
			}
			else if (
				inputCode == 7
					&& (state < STATE_JUMP_RIGHT
						|| state == STATE_FLINCH
						|| (state == STATE_RISE && velocityY < 2)
						|| state == STATE_DASH_RIGHT
						|| state == STATE_DASH_LEFT))
			{
				
						// With the limit of 2 a second jump in the air works and a third is
						// ignored until landing resets attackCount.
						if(attackCount < 2)
						{
						
						attackCount++;
				setState(STATE_JUMP_RIGHT);
				}
		}
			else if (
				inputCode == 6
					&& (state < STATE_JUMP_RIGHT
						|| state == STATE_FLINCH
						|| (state == STATE_RISE && velocityY < 2)
						|| state == STATE_DASH_RIGHT
						|| state == STATE_DASH_LEFT))
			{
			
				if(attackCount < 2)
				{
				attackCount++;
	setState(STATE_JUMP_LEFT);
			}
	}
		
			else if (
				inputCode == 3
				    && (state < STATE_JUMP_RIGHT
						|| state == STATE_FLINCH
						|| (state == STATE_RISE && velocityY < 2)
						|| state == STATE_DASH_RIGHT
						|| state == STATE_DASH_LEFT)
					&& attackCount < 2
				)
			{
				attackCount++;
				setState(STATE_JUMP_UP);
		}
		}
		else
		{
		 // Without input FLINCH ends after 15 ticks and a walk stops at once, so walking needs its
		 // key every tick.
		 if (state == STATE_FLINCH)
			{
				if (stateTicks > 14)
				{
					setState(STATE_REST);
				}
			}
			else if (state == STATE_ATTACK)
			{
				// ATTACK returns to the state it interrupted after 6 ticks, and BOUNCE after 7.
				if (stateTicks > 6)
					setState(previousState);
			}
			else if (
				state == STATE_WALK_RIGHT || state == STATE_WALK_LEFT)
			{
				setState(STATE_REST);
				
			}
		}
		
				// Checked whether or not there is input, unlike the return from ATTACK.
				if (
					state
						== STATE_BOUNCE
					&& stateTicks > 7)
				{
					setState(previousState);
				}
		
		// Jump rows set velocityY to -11. Once gravity lifts it above -10 the state becomes
		// RISE, then FALL when descending, then FALL_FAST above 6.
		if (state==STATE_RISE){
			if (velocityY > 0){
			setState(STATE_FALL);}
			}
			else{
			if ((state==STATE_JUMP_LEFT || state == STATE_JUMP_RIGHT ||  state==STATE_JUMP_UP) && velocityY > -10){
			setState(STATE_RISE);}
			else if (state==STATE_FALL && velocityY > 6){
			setState(STATE_FALL_FAST);}
			}

		// Gravity: each tick without ground one pixel below adds 1 to velocityY, and states
		// outside the jump range 3..7, apart from JUMP_UP, ATTACK and BOUNCE, switch to FALL.
		if (isGroundAt(data[2], data[3] + 1) == false)
		{
			if (
				(state < STATE_JUMP_RIGHT
					|| state > STATE_FALL_FAST)
					&& state != STATE_JUMP_UP
					&& state != STATE_ATTACK&& state != STATE_BOUNCE)
			{
				setState(STATE_FALL);
			}

			velocityY++ ;
		}

		if (velocityX > 0)
			data[4] = 0;
		else if (velocityX < 0)
			data[4] = 1;

		// Movement is stepped one pixel at a time, first horizontally, then vertically, so the
		// player stops at the first pixel where isGroundAt is true.
		int vx = 0, vy = 0;

		while (isGroundAt(data[2] + vx, data[3] + vy) == false)
		{
			if (velocityX > 0)
				vx++ ;
			else if (velocityX < 0)
				vx-- ;

			if (vx == velocityX)
				break;

		}
		// Stopping at ground takes one step back: velocityX 4 with ground at the third pixel ends
		// with vx 2.
		if (isGroundAt(data[2] + vx, data[3] + vy))
		{
			if (vx < 0)
				vx++ ;
			else if (vx > 0)
				vx-- ;
		}

		while (isGroundAt(data[2] + vx, data[3] + vy) == false)
		{
			if (velocityY > 0)
				vy++ ;
			else if (velocityY < 0)
				vy-- ;

			if (vy == velocityY)
				break;

		}

		// Landing returns to REST, except in BOUNCE, and re-arms attacks.
		if (isGroundAt(data[2] + vx, data[3] + vy) == true)
		{
			if (vy < 0)
				vy++ ;
			else if (vy > 0)
				vy-- ;

			if (state != STATE_BOUNCE)
			{	setState(STATE_REST);
attackCount=0;}	
		}
		else if (isGroundAt(data[2] + vx, data[3] + vy + 1) 
		&& state == STATE_FALL
		&& state!=STATE_BOUNCE)
		{setState(STATE_REST);attackCount=0;}

		data[2] += vx;
		data[3] += vy;

	}


	/**
	 * Outside the map's width counts as solid, like a wall; below the map is open and above it is
	 * solid.
	 */
	public boolean isGroundAt(int x, int y)
	{
		if (x < 0 || x > GameCanvas.mapPixelWidth - 1)
			return true;

		if (y > GameCanvas.mapPixelHeight - 1)
			return false;
		else if (y < 0)
			return true;
		else if (velocityY < 0)
			return false;

		setSector(x, y);

		// A tile is solid only on pixel rows that are multiples of tileH, its top edge, and only
		// for the tile indices the current level range lists; negative indices are empty.
		if (GameCanvas.tileLayer[sectorY][sectorX] > -1 && y % GameCanvas.tileH == 0)
		{
			if (GameCanvas.currentLevel < 3)
			{
				if (GameCanvas.tileLayer[sectorY][sectorX] < 7)
				{
					return true;
				}
			}
			else if (GameCanvas.currentLevel < 6)
			{
				if (
					GameCanvas.tileLayer[sectorY][sectorX] < 11
						|| GameCanvas.tileLayer[sectorY][sectorX] == 17
						|| GameCanvas.tileLayer[sectorY][sectorX] == 27)
				{
					return true;
				}
			}
			else if (GameCanvas.currentLevel < 9)
			{
				if (GameCanvas.tileLayer[sectorY][sectorX] < 7)
				{
					return true;
				}

			}
			else if (
				GameCanvas.tileLayer[sectorY][sectorX] < 32
				|| GameCanvas.tileLayer[sectorY][sectorX] == 41)
			{
				return true;
				
			}
		}

		return false;
	}

	//maps the latest key events to an input code, 0 when there is none
	public static final int readInput()
	{
		// keyState and keyTicks form a ring of four slots; adding 4 keeps the index non-negative,
		// e.g. keySlot 0 gives backSlot1 = (0-1+4)%4 = 3.
		int backSlot3 = (GameCanvas.keySlot - 3 + 4) % 4,
		backSlot2 = (GameCanvas.keySlot - 2 + 4) % 4,
		backSlot1 = (GameCanvas.keySlot - 1 + 4) % 4;

		if ((GameCanvas.keyState[GameCanvas.keySlot] == 13 || GameCanvas.keyState[GameCanvas.keySlot] == 19)&& GameCanvas.keyState[backSlot1] == 19 &&
			GameCanvas.keyTicks[backSlot1] == 0)
		{
			return 13;
		}

		// Codes 6, 7 and 3 fire only when keyTicks is 1, so a held key gives one jump.
		if (GameCanvas.keyState[GameCanvas.keySlot] == 11 && GameCanvas.keyTicks[GameCanvas.keySlot] == 1)
			return 6;
		else if (GameCanvas.keyState[GameCanvas.keySlot] == 13 && GameCanvas.keyTicks[GameCanvas.keySlot] == 1)
			return 7;
		else if (GameCanvas.keyState[GameCanvas.keySlot] == 1)
			if (GameCanvas.keyState[backSlot1] == 1 && GameCanvas.keyTicks[backSlot1] < 3)
				return 8;
			else
				return 1;
		else if (GameCanvas.keyState[GameCanvas.keySlot] == 2)
			if (GameCanvas.keyState[backSlot1] == 2 && GameCanvas.keyTicks[backSlot1] < 3)
				return 9;
			else
				return 2;
		else if (GameCanvas.keyState[GameCanvas.keySlot] == 3 && GameCanvas.keyTicks[GameCanvas.keySlot] == 1)
			return 3;
		else if (GameCanvas.keyState[GameCanvas.keySlot] == 4 && GameCanvas.keyTicks[GameCanvas.keySlot] == 0)
			return 4;
		else if (GameCanvas.keyState[GameCanvas.keySlot] == 19 && GameCanvas.keyTicks[GameCanvas.keySlot] == 0)
			return 5;
		else if (GameCanvas.keyState[GameCanvas.keySlot] == 5)
			return 10;
		
		return 0;
	}

	public boolean isHit()
	{
		return busy;
	}


	public void setState(int newState)
	{
		// Re-entering the current state changes nothing, so stateTicks keeps counting.
		if (state == newState)
			return;
		previousState = state;

		stateTicks = 0;

		frameProgress = 0;

		state = newState;

		// Entering FLINCH starts the busy period that makes isHit true for AttackBehavior.
		if (state == Player2.STATE_FLINCH)
		{
			busyTimer = 0;
			busy = true;
		}
		data[1] = stateTable[newState][0];
		frameSpeed = stateTable[newState][1];

		// 9 in the direction column and 128 in a velocity column keep the current value; RISE's
		// row {7,128,9,128,128} changes only animation and frame speed.
		if (stateTable[newState][2] != 9)
			data[4] = stateTable[newState][2];

		if (stateTable[newState][3] < 128)
			velocityX = stateTable[newState][3];

		if (stateTable[newState][4] < 128)
			velocityY = stateTable[newState][4];

	}
}
