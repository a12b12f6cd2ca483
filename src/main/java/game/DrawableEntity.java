/*
 * Abstract TileMover subclass that passes its constructor arguments upward; its draw hook does
 * nothing.
 */
package game;

import javax.microedition.lcdui.Graphics;

abstract class DrawableEntity extends TileMover
{

	protected DrawableEntity(int classType, SpriteData spriteData)
	{
		super(classType, spriteData);
	}

	protected void draw(Graphics g, int worldCameraX, int worldCameraY, int flags, int packedFrameIndices, int tint, int opacity)
	{}

}
