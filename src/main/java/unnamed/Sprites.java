/*
 * One constant table. The sprites implement this interface but still read the table as
 * Sprites.SIZES in their constructors.
 */
package unnamed;

/**
 * Bounds of each sprite kind k: SIZES[2k] is the width and SIZES[2k + 1] the height (player 0,
 * Goose 1, FlyingEnemy 2, TurtleSprite 3, Patroller 4, Crawler 5).
 */
public interface Sprites
{
	public static final int[] SIZES = new int[]
		{
			14, 30, 30, 20, 30, 20, 26, 22, 26, 45, 26, 42
		};
}
