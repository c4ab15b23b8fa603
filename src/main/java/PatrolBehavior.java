/**
 * Walks a sprite around a closed route of x,y pairs at speed data[7], switching it to the patrol
 * animation first; after the last point it starts over at the first.
 */
public class PatrolBehavior extends Behavior {
	private int index;//current point on route
	private Sprite actor;
	private int state;
	private int[] route;
	private int pointCount;

	public PatrolBehavior(int[] steps, Sprite sprite, int patrolState) {
		route = steps;
		// Two ints per point, so a route of 6 values has 3 points.
		pointCount = route.length >>> 1;
		actor = sprite;
		state = patrolState;
		active = true;
	}

	public void update() {
		if (actor.data[1] != state) {
			actor.data[1] = state;
			actor.frameProgress = 0;
		}
		if (actor.moveToward(route[index << 1], route[(index << 1) + 1], actor.data[7]) == true) {
			index++;
			if (index > pointCount - 1)
				index = 0;
		}
	}
}
