// An object on the track: obstacle, pickup, ramp or goal.
final class Sprite {
	/**
	 * An active of 0 takes the sprite off the track.
	 */
	int active;
	int age;
	int counter;
	int type;
	int x;
	int y;
	int height;
	/**
	 * done and active are set as 0 or 1 flags.
	 */
	int done;
}
