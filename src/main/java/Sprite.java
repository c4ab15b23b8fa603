/*
 * Base game object: data holds the type in [0], animation in [1], x and y in [2] and [3], and
 * facing in [4], and frameProgress is a frame index with 8 fraction bits. advance runs the
 * behaviors, which may set velocities (PatrolBehavior does so through moveToward), then adds the
 * velocities to x and y. paint draws the current frame and advances the animation, so animation
 * speed follows paint calls.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

//generic Sprite class, used for players and items

public class Sprite
{

	public BehaviorList behaviors;

	public int frameProgress;
	/**
	 * 256 is one frame, so the default 128 advances a frame every two paints.
	 */
	public int frameSpeed = 128;
	
	int sectorX, sectorY;
	public int[] data;

	static Random random = new Random(System.currentTimeMillis());

	public int depth;
	public int velocityX;
	public int velocityY;

	public int[] hitBox;

	public static final int LAYER_NONE = 0;
	public static final int LAYER_FRONT = 1;
	public static final int LAYER_BACK = 2;
	public static final int LAYER_MID = 3;
	public static final int LAYER_TOP = 5;

	static final int SCREEN_OFFSET_Y = 104;
	static final int SCREEN_OFFSET_X = 88;

	static final int LIMIT_HIGH = 208;
	static final int LIMIT_LOW = 176;

public Sprite()
{
	behaviors=new BehaviorList();
}
	public void updateBehaviors()
	{
		behaviors.updateAll();
	}

	public void advance()
	{
	  // Once in its hit animation the sprite neither behaves nor moves.
	  if(data[1]==GameCanvas.hitAnim[data[0]])
	  return;

		updateBehaviors();

		if (velocityX > 0)
			data[4] = 0;
		else if (velocityX < 0)
			data[4] = 1;
		
		data[2] += velocityX;
		data[3] += velocityY;
	}

	public boolean overlaps(int x, int y, int w, int h)
	{
		// The sprite's own box spans x-5..x+5 and y-20..y, with y at its feet; it hits when this
		// meets the rectangle at x,y of size w,h.
		if (data[2]+5 >= x && data[2] -5 <= x + w )
					if (data[3] >= y && data[3]-20 <= y + h )
			
			return true;

		return false;
	}

	public boolean isNear(Sprite object)
	{
		if (Math.abs(data[2] - object.data[2]) < 15)
		{
			if (Math.abs(data[3] - object.data[3]) < 10)
			{
				return true;
			}

		}
		return false;
	}

	public void setData (int[] newData)
	//copy array
	{
		data = new int [newData.length];

		for (int i=0;i<data.length;i++)
		{
			data[i] = newData[i];
			
		}
		hitBox = new int[2];
		
		// Only sprites starting in animation 0 get a hitBox[0] of 6; the others keep 0.
		if (data[1]==0)
		{
		hitBox[0]=6;
		hitBox[1]=2;
		}
	}

	public boolean isHit()
	{
		// For non-player sprites, being hit means playing their type's hit animation.
		if (data[1] == GameCanvas.hitAnim[data[0]])
			return true;

		return false;
	}

	static boolean rollChance(int percentage)
	{
		// nextInt() % 100 lies in -99..99, and the sign flip folds it to 0..99, so percentage 30
		// passes on 30 of those values.
		int number = random.nextInt() % 100;

		if (number < 0)
			number *= -1;

		if (number < percentage)
			return true;
		else
			return false;

	}

	public boolean moveToward(int x, int y, int speed)
	
	{
		// Arrival also zeroes data[5] and data[6].
		if (x == data[2] && y == data[3])
		{
			velocityX = 0;
			velocityY = 0;
			data[6]=0;
			data[5]=0;
			return true;
		}

		// The distance is max + min - min/2 - min/4 + min/8: offsets 3 and 4 give 4+3-1-0+0 = 6
		// against a true 5.
		int
			velocity,

			disX = Math.abs(x - data[2]),
			disY = Math.abs(y - data[3]);

		//approximate distance without a square root
		if (disX <= disY)
			velocity = disY + disX - (disX >>> 1) - (disX >>> 2) + (disX >>> 3);
		else
			velocity = disX + disY - (disY >>> 1) - (disY >>> 2) + (disY >>> 3);

		// The offset is scaled by speed over distance, and the shifts cancel: offsets 3,4 at speed
		// 2 and distance 6 give 1 and 1.
		velocityX = ((x - data[2]) << 8) * (speed << 8) / (velocity << 8) >> 8;

		velocityY = ((y - data[3]) << 8) * (speed << 8) / (velocity << 8) >> 8;

		// A step that would reach or pass the target on an axis is cut to the remaining offset, so
		// the next call lands on it and returns true.
		if ((x - data[2]) * (x - data[2] - velocityX) <= 0)
			velocityX = x - data[2];

		if ((y - data[3]) * (y - data[3] - velocityY) <= 0)
			velocityY = y - data[3];

		return false;
	}

	public void setSector(int x,int y)
	{
		sectorX = x / GameCanvas.tileW;
		sectorY = y / GameCanvas.tileH;
	}
	
	public void resetHitBox()
	{
		if (data[1]==0)
		{
		hitBox[0]=6;
		hitBox[1]=2;
		}
	}
	
	public void teleport(int[] teleport)
	{
		int	sector=data[2]/16,
		sector2=data[3]/16;
		if(sector2 < GameCanvas.objectLayer.length
	&&sector < GameCanvas.objectLayer[0].length
	 && GameCanvas.objectLayer[sector2][sector]<-teleport[0]-2 )
	{
GameCanvas.objectLayer[sector2][sector]=-1;
	}
	
		
		// teleport holds cell x, cell y, facing and animation, and 255 as cell x keeps the
		// position; cells are 16 pixels, so cell 3 maps to pixel 56, its centre.
		if(teleport[0] != 255)
		{
				data[2]=(teleport[0]<<4)+8;
				data[3]=(teleport[1]<<4)+8;
		}
				data[4]=teleport[2];
				data[1]=teleport[3];
				
				 sector=data[2]/16;
				 sector2=data[3]/16;
	}

	public void paint(Graphics g, int offsetX, int offsetY)
	{
		try
		{


		// The camera point is drawn at 88,104 on screen, and y is drawn 5 pixels lower.
		int
			x = data[2] - offsetX + SCREEN_OFFSET_X,
			y = data[3] + 5 - offsetY + SCREEN_OFFSET_Y;


		if (data[1] < 0)
			return;

		
		GameCanvas.drawAnimation(g,
			GameCanvas.images,
			x,
			y,
			data[0],
			data[1],
			frameProgress >>> 8,
			GameCanvas.animFrames,
			data[4]
			);

		// The animation advances here rather than in advance, so it runs only while the sprite is
		// painted.
		frameProgress += frameSpeed;

		if (frameProgress >>> 8 > GameCanvas.animFrames[data[0]][data[1]].length - 1)
		{
			frameProgress = 0;

			//a finished removal animation marks the sprite as gone
			if (data[1] == GameCanvas.hitAnim [data[0]])
			{data[1]=127;
			}
		}
		
	}
	catch(Exception e)
	{
		// Any exception while drawing marks the sprite the same way a finished hit animation does.
		data[1]=127;
		System.out.println("dead:"+data[0]);
	}

	}




}
