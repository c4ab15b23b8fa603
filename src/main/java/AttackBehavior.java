/**
 * Each update tests one hit rectangle, placed relative to the subject's position, against a
 * sprite, and on contact changes animations or Player2 states. mode picks the test. Mode 0 checks
 * the fixed actor with an unmirrored box, and mode 1 mirrors the box by the subject's facing. Mode
 * 2 either scans the sprite list while key code 5 is held or, for other subjects, pauses the
 * subject's other behaviors until its animation ends. Mode 3 scans the sprite list while the
 * subject falls faster than 3.
 */
public class AttackBehavior extends Behavior {
	/**
	 * Hit rectangle relative to the subject: x offset, y offset, width, height; when data[4] is 1
	 * the x offset is mirrored to the subject's left.
	 */
	private int[] box;
	private int state;
	private int mode;
	private Sprite actor;
	private int timer;
	/**
	 * True from a mode 2 contact until the subject's animation ends; while it is set, no new
	 * contact is tested.
	 */
	public boolean engaged;

	private Sprite subject;

	public AttackBehavior(int[] hitBox, Sprite actor, Sprite subject, int hurtState, int mode) {
		box = hitBox;
		this.mode = mode;
		this.actor = actor;
		this.subject = subject;
		state = hurtState;
		active = true;
	}

	public void update() {
		boolean hit = false;
		if (mode == 0) {
			// Only the actor given to the constructor is tested here, and it is skipped while it
			// is already hit or busy.
			if (actor.overlaps(subject.data[2] + box[0], subject.data[3] + box[1], box[2], box[3])
				&& actor.isHit() == false) {
				hit = true;
			}
		} else if (mode == 1) {
			if (subject.data[4] == 0
				&& actor.overlaps(subject.data[2] + box[0], subject.data[3] + box[1], box[2], box[3])) {
				hit = true;
			}
			// Facing left mirrors the box: with box x offset 10, width 20 and subject x 100 it
			// spans 70..90 instead of 110..130.
			if (subject.data[4] == 1
				&& actor.overlaps(
					subject.data[2] - box[0] - box[2],
					subject.data[3] + box[1],
					box[2],
					box[3])) {
				hit = true;
			}
		} else if (mode == 2) {
			if (subject instanceof Player2) {
				// Only when key code 5 is held on the ground. Sprite types 1..7 that are hit
				// switch to their hit animation, and clearing their behaviors stops them.
				if (GameCanvas.keyState[GameCanvas.keySlot] == 5
					&& subject.velocityY == 0) {
						for (int i = 0; i < GameCanvas.spriteList.size(); i++) {
							Sprite item = GameCanvas.spriteList.get(i);
							if (item.data[0] > 0 && item.data[0] < 8) {
								// actor is overwritten by each candidate, so the steps after the
								// loop work on the last type 1..7 sprite in the list.
								actor = item;
								if (actor.isHit() == false && subject.data[4] == 0
									&& actor.overlaps(
										subject.data[2] + box[0],
										subject.data[3] + box[1],
										box[2],
										box[3])) {
									// Clearing the behaviors and starting the hit animation makes
									// Sprite.advance skip this sprite from then on.
									actor.behaviors.clear();
									actor.data[1] = GameCanvas.hitAnim[actor.data[0]];
									actor.frameProgress = 0;
									hit = true;
								} else if (
									actor.isHit() == false && subject.data[4] == 1
										&& actor.overlaps(
											subject.data[2] - box[0] - box[2],
											subject.data[3] + box[1],
											box[2],
											box[3])) {
									actor.behaviors.clear();
									actor.data[1] = GameCanvas.hitAnim[actor.data[0]];
									actor.frameProgress = 0;
									hit = true;
								}
							}
						}
					} 
			} else if(!engaged) {
				if(!actor.isHit()){
					if (subject.data[4] == 0
						&& actor.overlaps(
							subject.data[2] + box[0],
							subject.data[3] + box[1],
							box[2],
							box[3])) {
						// Every other behavior of the subject is paused; this one stays active so
						// it can release them when the animation ends.
						for(int i=0;i<subject.behaviors.count;i++)
						{
							if(subject.behaviors.get(i)!=this)
								subject.behaviors.setActive(false, i);
						}
						// Half speed: at 128 per paint a frame lasts two paints, at 64 it lasts
						// four.
						subject.frameSpeed = 64;
						engaged = true;
						hit = true;
					} else if (
						subject.data[4] == 1
							&& actor.overlaps(
								subject.data[2] - box[0] - box[2],
								subject.data[3] + box[1],
								box[2],
								box[3])) {
								
						for(int i=0;i<subject.behaviors.count;i++)
						{
							if(subject.behaviors.get(i)!=this)
								subject.behaviors.setActive(false, i);
						}
						engaged = true;
						subject.frameSpeed = 64;
						hit = true;
					}
				}
			}
		} else if (mode == 3) {
			// Only a subject falling faster than 3 pixels per tick hits, and every overlapping
			// type 1..7 sprite is struck in the same tick.
			if (subject.velocityY > 3)
				for (int i = 0; i < GameCanvas.spriteList.size(); i++) {
					Sprite item = GameCanvas.spriteList.get(i);
					if (item.data[0] > 0 && item.data[0] < 8) {
						actor = item;
						if (actor.isHit() == false
							&& actor.overlaps(
								subject.data[2] + box[0],
								subject.data[3] + box[1],
								box[2],
								box[3])) {
							actor.behaviors.clear();
							actor.data[1] = GameCanvas.hitAnim[actor.data[0]];
							actor.frameProgress = 0;
							hit = true;
						}
					}
				}
		}
		if (hit == true) {

			// Player2 subjects go through setState so their table sets velocity and direction;
			// other subjects change animation once and stop moving.
			if ((mode == 2 || mode == 3) && subject instanceof Player2) 
			{				
				((Player2) subject).setState(state);
			} 
			else 
			{
				if (subject.data[1] != state) 
				{
					subject.data[1] = state;
					subject.frameProgress = 0;
					subject.velocityX = 0;
					subject.velocityY = 0;
				}
			}
			// A struck player flinches and loses the key it was holding, because the current key
			// slot is cleared.
			if(actor instanceof Player2)
			{
				((Player2) actor).setState(Player2.STATE_FLINCH);
				GameCanvas.keyState[GameCanvas.keySlot]=0;
			}
			// Each hit takes one from hitBox[0]: from the 6 that Sprite.setData sets, seven hits
			// bring it to -1, and Player2.advance then holds the player in STATE_WAIT once on
			// ground.
			actor.hitBox[0]-- ;
		}
		if (engaged && mode == 2) 
		{
			// once the subject's animation has played out, its other behaviors run again
			if (subject.frameProgress > (GameCanvas.animFrames[subject.data[0]][subject.data[1]].length << 8) - subject.frameSpeed-1) 
			{
				// Example: 4 frames give 1024, so with frameSpeed 64 the test passes from 960, the
				// last paint before frameProgress wraps.
				engaged = false;
				subject.frameSpeed = 128;
				// All behaviors become active here, including any that were inactive before the
				// contact.
				for(int i=0;i<subject.behaviors.count;i++)
				{	subject.behaviors.get(i).active=true;}
				return;
			}
		}
	}
}
