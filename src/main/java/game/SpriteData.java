/*
 * Loads sprite definitions from two packed resources into a static 90-slot cache, with a lock
 * state and a key per slot. Each sprite holds groups of positioned parts, and per-frame lists that
 * map part slots to groups, bounding boxes and optional clip boxes. draw resolves a frame slot to
 * a group and hands each offset part to a GameObject renderer, with flip bits carried in the high
 * bits. Lock state 1 pins a slot. The clear and dispose passes reset or free only the other slots,
 * and each forwards to the matching GameObject pass.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteData
{

	//--------------------------------------------------------------------------
	// object members
	//---------------------------------------------------------------------------
	// data
	
	private short groupCount;
	/**
	 * Number of parts in each group; also the length of that group's partIds and offset rows.
	 */
	private short[] groupSizes;

	/**
	 * Raw part ids per group; draw masks them to 0..65535.
	 */
	private short partIds[][];
	/**
	 * Signed byte offsets of each part from the draw point, in the range -128..127.
	 */
	private byte partOffsetX[][];
	private byte partOffsetY[][];
	
	private short frameCount;
	/**
	 * Number of part-slot entries in each frame, matching the length of frameParts[i].
	 */
	private short[] frameLengths;	
	private short frameParts[][];	
	
	/**
	 * Per-frame bounding box, stored as signed bytes.
	 */
	public byte[] frameLeft;
	public byte[] frameTop;
	public byte[] frameRight;
	public byte[] frameBottom;
	/**
	 * Per-frame clip box; all four values are 0 for frames whose clip flag byte is not positive.
	 */
	public byte[] frameClipX;
	public byte[] frameClipY;
	public byte[] frameClipWidth;
	public byte[] frameClipHeight;
	
	public short width;
	public short height;
	public short anchorX;
	public short anchorY;

	/**
	 * Byte read from the resource header, used as the GameObject slot key for this sprite.
	 */
	private short key;
	
	// handlers
	
	private GameObject renderer;

	/**
	 * Instances are created only by load.
	 */
	private SpriteData()
	{
	}
	
	//--------------------------------------------------------------------------
	// getters/setters
	//--------------------------------------------------------------------------
	
	public final short getFrameCount()
	{
		return frameCount;
	}
	
	public final short getFrameLength(int _frameId)
	{
		return frameLengths[_frameId];
	}
	
	/**
	 * Returns the group index stored in slot partId of frame frameId.
	 */
	public final int offsetIndex(int frameId, int partId)
	{
		return frameParts[frameId][partId];
	}
	
	//--------------------------------------------------------------------------
	// methods
	//--------------------------------------------------------------------------
	
	public final void draw(Graphics g, int x, int y, int frameId, int partId, int palette, int effect)
	{
		// get flip flags before doing anything
		int hFlip = frameId & 0x80000000;
		// Bit 31 of frameId requests a horizontal flip and bit 30 a vertical one; only the low 16
		// bits select the frame.
		int vFlip = frameId & 0x40000000;
		
		// dereference and normalize frame number
		int group = frameParts[frameId & 0x0000FFFF][partId];
		// Example: frameId 0x80000003 with partId 1 reads frameParts[3][1] as the group and draws
		// it mirrored horizontally.
		int partCount = groupSizes[group];

		for (int i = 0; i < partCount; i++)
		{
			// extract part id from current part
			int id = partIds[group][i] & 0x0000FFFF;
						
			// apply offsets (includes local offset AND flip considerations)
			int offset = partOffsetX[group][i];
			// Flipping negates the part offset, mirroring it around the draw point: an offset of 5
			// gives x + 5 normally and x - 5 when flipped. The same flip bits are then ORed into
			// the id passed to the renderer.
			if (hFlip != 0) offset = -offset;
			int _x = x + offset;
			offset = partOffsetY[group][i];
			if (vFlip != 0) offset = -offset;
			int _y = y + offset;
			
			// pass to renderer for processing
			renderer.paint(g, _x, _y, id | hFlip | vFlip, palette, effect);
		}
		
	}

    /**
     * Parallel per-slot arrays indexed by sprite id 0..89; a lock state of 1 keeps a slot out of
     * every clear and dispose pass.
     */
    private static int[] lockStates = new int[90];
	private static int[] slotKeys = new int[90];
	private static SpriteData[] cache = new SpriteData[90];
	
	/**
	 * Resets the lock state and key of every slot not locked, but leaves cached sprites in place
	 * for reuse.
	 */
	public static final void clearUnlocked()
	{
		for (int i = 0; i < lockStates.length; i++)
		{
			if (lockStates[i] != 1)
			{
				lockStates[i] = 0;
				slotKeys[i] = -1;
			}
		}
		
		GameObject.clearUnlocked();
	}
	
	/**
	 * Frees cached sprites in slots not locked; an empty unlocked slot keeps its lock state.
	 */
	public static final void disposeUnlocked()
	{
		for (int i = 0; i < lockStates.length; i++)
		{
			if (lockStates[i] != 1)
			{
				if (cache[i] != null)
				{
					cache[i].dispose();
					cache[i] = null;
					lockStates[i] = 0;
				}
			}
		}
		
		GameObject.freeUnlocked();
	}
	
	/**
	 * Drops the part, frame and bounding-box arrays and the renderer, so draw and the frame
	 * getters cannot be used on this instance afterwards.
	 */
	public final void dispose()
	{
		// finalize self
		frameLeft = null;
		frameTop = null;
		frameRight = null;
		frameBottom = null;
		
		// finalize frame parts
		for (int i=0; i<frameParts.length; i++)
		{
			frameParts[i] = null;
		}
		frameParts = null;
		
		// finalize groups
		for (int i=0; i<partIds.length; i++)
		{
			partIds[i] = null;
			partOffsetX[i] = null;
			partOffsetY[i] = null;
		}
		partIds = null;
		partOffsetX = null;
		partOffsetY = null;
		groupSizes = null;
		
		// finalize global members
		frameLengths = null;
		
		// finalize renderer
		renderer = null;
	}
	
	/**
	 * Returns null for a slot that was never loaded or has been disposed.
	 */
	public static final SpriteData getCached(int index)
	{
		return cache[index];
	}
	
	/**
	 * A slot already at state 1 cannot be changed here, so locking is one-way until the cache
	 * entry is reset.
	 */
	public static final void setLockState(int index, int state)
	{
		if (lockStates[index] != 1)
			lockStates[index] = state;
	}
	
	/**
	 * Returns the cached sprite for id when present, otherwise reads it from the resource, caches
	 * it and creates its renderer; returns null when reading fails.
	 */
	public static final SpriteData load(int id, int lockState)
    {

    	// if item already cached
    	if (cache[id] != null)
    	{
    		// A cache hit still refreshes the lock state, key and GameObject slot lock, so a later
    		// load can pin a sprite loaded earlier as unlocked.
    		setLockState(id, lockState);
			slotKeys[id] = cache[id].key;
    		// ensure cross-mappings have latest lock states
    		GameObject.lockSlot(slotKeys[id], lockState);
    		return cache[id];
    	}
    	
    	// otherwise, load it from the resource file
    	
    	SpriteData spriteData = new SpriteData();
    	InputStream is;
    	
        try 
        {
			// Ids 0..79 come from the first resource at index id; ids 80..89 come from the second
			// at index id - 80.
			if (id < 80) is = GameMIDlet.openResource("/res/a.bin", id);
			else is = GameMIDlet.openResource("/res/a1.bin", id-80);
           	// The first header byte is skipped; the key follows it.
           	GameMIDlet.readByte(is);	
           	spriteData.key = GameMIDlet.readByte(is);
           	slotKeys[id] = spriteData.key;
           	spriteData.groupCount = GameMIDlet.readShort(is);
           	spriteData.groupSizes = new short[spriteData.groupCount];
           	spriteData.partIds = new short[spriteData.groupCount][];
           	spriteData.partOffsetX = new byte[spriteData.groupCount][];
           	spriteData.partOffsetY = new byte[spriteData.groupCount][];
           	
           	for (int i = 0; i < spriteData.groupCount; i++)
           	{
           		spriteData.groupSizes[i] = GameMIDlet.readShort(is);
           		spriteData.partIds[i] = new short[spriteData.groupSizes[i]];
           		spriteData.partOffsetX[i] = new byte[spriteData.groupSizes[i]];
           		spriteData.partOffsetY[i] = new byte[spriteData.groupSizes[i]];
           		
            	for (int j = 0; j < spriteData.groupSizes[i]; j++)
            	{
					spriteData.partIds[i][j] = GameMIDlet.readShort(is);
					spriteData.partOffsetX[i][j] = GameMIDlet.readByte(is);
					spriteData.partOffsetY[i][j] = GameMIDlet.readByte(is);
            	}
           	}
           	
            spriteData.frameCount = GameMIDlet.readShort(is);
			spriteData.frameLeft = new byte[spriteData.frameCount];
			spriteData.frameTop = new byte[spriteData.frameCount];
			spriteData.frameRight = new byte[spriteData.frameCount];
			spriteData.frameBottom = new byte[spriteData.frameCount];
			spriteData.frameClipX = new byte[spriteData.frameCount];
			spriteData.frameClipY = new byte[spriteData.frameCount];
			spriteData.frameClipWidth = new byte[spriteData.frameCount];
			spriteData.frameClipHeight = new byte[spriteData.frameCount];

			spriteData.frameLengths = new short[spriteData.frameCount];

			spriteData.frameParts = new short[spriteData.frameCount][];
			byte hasClip = 0;
			
			for (int i = 0; i < spriteData.frameCount; i++)
			{
				spriteData.frameLeft[i] = GameMIDlet.readByte(is);
				spriteData.frameTop[i] = GameMIDlet.readByte(is);
				spriteData.frameRight[i] = GameMIDlet.readByte(is);
				spriteData.frameBottom[i] = GameMIDlet.readByte(is);

				hasClip = GameMIDlet.readByte(is);
				// Only a positive flag byte is followed by four clip bytes; otherwise the stream
				// continues directly with the frame length.
				if (hasClip > 0)
				{

					spriteData.frameClipX[i] = GameMIDlet.readByte(is);
					spriteData.frameClipY[i] = GameMIDlet.readByte(is);
					spriteData.frameClipWidth[i] = GameMIDlet.readByte(is);
					spriteData.frameClipHeight[i] = GameMIDlet.readByte(is);

				}
				else

				{
					spriteData.frameClipX[i] = 0;
					spriteData.frameClipY[i] = 0;
					spriteData.frameClipWidth[i] = 0;
					spriteData.frameClipHeight[i] = 0;
				}

				spriteData.frameLengths[i] = GameMIDlet.readShort(is);

				spriteData.frameParts[i] = new short[spriteData.frameLengths[i]];
				
				// sheet 0 stores frame parts as shorts, all others as bytes
				boolean shortParts = false;
				// Only sprite id 0 reads its part slots as shorts; every other id reads single
				// bytes.
				if (id == 0x00) shortParts = true;
				
				for (int j = 0; j < spriteData.frameLengths[i]; j++)
				{
					if(shortParts == true)

					{
						spriteData.frameParts[i][j] = GameMIDlet.readShort(is);
					}
					else

					{
						spriteData.frameParts[i][j] = GameMIDlet.readByte(is);
					}

					// Adding 256 to any negative value turns a sign-extended byte back into
					// 0..255, so byte -56 becomes group 200.
					if (spriteData.frameParts[i][j] < 0) spriteData.frameParts[i][j] += 256;
					
				}
			}
			
            spriteData.width = GameMIDlet.readShort(is);
            spriteData.height = GameMIDlet.readShort(is);
            spriteData.anchorX = GameMIDlet.readShort(is);
            spriteData.anchorY = GameMIDlet.readShort(is);
            
    		// add to cache
    		cache[id] = spriteData;
    		
    		// The sprite is already in the cache at this point, before the stream is closed and
    		// before the renderer is created.
    		is.close();
    		is = null;
    		
    		// add to graphics handlers
    		spriteData.renderer = GameObject.create(spriteData.key, lockState);
    		
    		// Set directly rather than through setLockState, so a fresh load always records the
    		// requested state.
    		lockStates[id] = lockState;
			slotKeys[id] = spriteData.key;

            return spriteData;
        } 
        catch (Exception e) 
        {
            // Any read failure is printed and reported as null.
            e.printStackTrace();
            return null;
        }    	
    }
	
}
