/*
 * Reads a binary resource, once at construction, into two tables of fixed-width short records.
 * Each record carries a variable-length list of linked values. Each of the 15-short primary
 * records owns a list of short pairs. Each of the 14-short secondary records owns link entries
 * that are either null or a block of 8-short rows. loadStage and loadBonus copy one record into a
 * caller's int array. findCue looks up a secondary record by the type value in its column 0 and
 * checks one of its link entries.
 */
package game;

import java.io.InputStream;

public final class CaptureData
{

	/**
	 * One row of 15 shorts per primary record; the row count is the first short of the stream.
	 */
	public short[][] primaryRecords;
	/**
	 * For primary record i, pairCount rows of two shorts; a zero count gives an empty array rather
	 * than null.
	 */
	public short[][][] members;
	
    /**
     * One row of 14 shorts per secondary record; column 0 is the type value that findCue compares
     * against.
     */
    public short[][] secondaryRecords;
    /**
     * secondaryLinks[i][k] is null when the stream gives a zero count for that entry, otherwise d
     * rows of 8 shorts each.
     */
    public short[][][][] secondaryLinks;

    /**
     * Loads from entry 0 of the capture resource, so the tables are filled as soon as the object
     * exists.
     */
    public CaptureData()
	{
    	InputStream is = GameMIDlet.openResource("/res/capData.bin", 0);
    	load(is);
	}
    
    public final void load(InputStream is)
    {
        try
        {
        	// Cleared first so that a reload which fails part way never mixes old tables with new
        	// ones; after a failure the fields hold only what was built before the error.
        	primaryRecords = null;
        	members = null;
        	secondaryRecords = null;
        	secondaryLinks = null;
        	
			// Stream layout: primary count, then each primary record followed by its pairs, then
			// the secondary count, then each secondary record followed by its link entries.
			short enemyCount = GameMIDlet.readShort(is);
			int k;
			
			// ---------------------
			// PRIMARY RECORDS
			// ---------------------
			
			primaryRecords = new short[enemyCount][15];	
			members = new short[enemyCount][][];

			// read in each record of 15 values.
			for (int i=0; i<enemyCount; i++)
			{
				primaryRecords[i][0] = GameMIDlet.readShort(is);
				primaryRecords[i][1] = GameMIDlet.readShort(is);
				primaryRecords[i][2] = GameMIDlet.readShort(is);
				primaryRecords[i][3] = GameMIDlet.readShort(is);
				primaryRecords[i][4] = GameMIDlet.readShort(is);
				primaryRecords[i][5] = GameMIDlet.readShort(is);
				primaryRecords[i][6] = GameMIDlet.readShort(is);
				primaryRecords[i][7] = GameMIDlet.readShort(is);
				primaryRecords[i][8] = GameMIDlet.readShort(is);
				primaryRecords[i][9] = GameMIDlet.readShort(is);
				primaryRecords[i][10] = GameMIDlet.readShort(is);
				primaryRecords[i][11] = GameMIDlet.readShort(is);
				primaryRecords[i][12] = GameMIDlet.readShort(is);
				primaryRecords[i][13] = GameMIDlet.readShort(is);
				primaryRecords[i][14] = GameMIDlet.readShort(is);
				
				// read the link pairs of this record.
				short pairCount = GameMIDlet.readShort(is);				
				// A negative pairCount throws NegativeArraySizeException, which the catch below
				// prints.
				members[i] = new short[pairCount][2];
				
				for (k=0; k<pairCount; k++)
				{
					members[i][k][0] = GameMIDlet.readShort(is);
					members[i][k][1] = GameMIDlet.readShort(is);

				}
				
			}
			
			
			// ------------------
			// SECONDARY RECORDS
			// ------------------

			// read in each record of 14 values.
        
			short q, abcount, d;
        	// The secondary block starts directly after the last pair of the last primary record,
        	// so every primary read must consume exactly its bytes.
        	short secondaryCount = GameMIDlet.readShort(is);
        	secondaryRecords = new short[secondaryCount][14];
        	secondaryLinks = new short[secondaryCount][][][];
        	
			for (int i=0; i<secondaryCount; i++)
			{
				secondaryRecords[i][0] = GameMIDlet.readShort(is);
				secondaryRecords[i][1] = GameMIDlet.readShort(is);
				secondaryRecords[i][2] = GameMIDlet.readShort(is);
				secondaryRecords[i][3] = GameMIDlet.readShort(is);
				secondaryRecords[i][4] = GameMIDlet.readShort(is);
				secondaryRecords[i][5] = GameMIDlet.readShort(is);
				secondaryRecords[i][6] = GameMIDlet.readShort(is);
				secondaryRecords[i][7] = GameMIDlet.readShort(is);
				secondaryRecords[i][8] = GameMIDlet.readShort(is);
				secondaryRecords[i][9] = GameMIDlet.readShort(is);
				secondaryRecords[i][10] = GameMIDlet.readShort(is);
				secondaryRecords[i][11] = GameMIDlet.readShort(is);
				secondaryRecords[i][12] = GameMIDlet.readShort(is);
				secondaryRecords[i][13] = GameMIDlet.readShort(is);
				
				// read the link entries of this record.
				abcount = GameMIDlet.readShort(is);	
				secondaryLinks[i] = new short[abcount][][];
				
				for (k=0; k<abcount; k++)							
				{
					if ((d = GameMIDlet.readShort(is)) == 0) // a zero count leaves this entry empty
					{											
						secondaryLinks[i][k] = null;
					}
					else
					{
						secondaryLinks[i][k] = new short[d][8];				
						// Each row comes from the stream in column order 6, 5, 7, 3, 4, 0, 1, 2,
						// so column 0 holds the sixth value read.
						for (q=0; q<d; q++)
						{
							// stored out of index order
							secondaryLinks[i][k][q][6] = GameMIDlet.readShort(is);
							secondaryLinks[i][k][q][5] = GameMIDlet.readShort(is);
							secondaryLinks[i][k][q][7] = GameMIDlet.readShort(is);
							secondaryLinks[i][k][q][3] = GameMIDlet.readShort(is);
							secondaryLinks[i][k][q][4] = GameMIDlet.readShort(is);
							secondaryLinks[i][k][q][0] = GameMIDlet.readShort(is);
							secondaryLinks[i][k][q][1] = GameMIDlet.readShort(is);
							secondaryLinks[i][k][q][2] = GameMIDlet.readShort(is);
						}			
					}
				
				}

			}

			// Reached only when every read succeeds; on an exception the stream is not closed
			// here.
			is.close();
			is = null;
        }
        catch (Exception e)
		{
        	// Errors are printed, not rethrown, so a caller cannot tell a failed load from a good
        	// one except by null or short tables.
        	e.printStackTrace();
		}
    }
    
    //////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////
    /// PRIMARY FUNCTIONS
    //////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////

    
    public final void loadStage(int tDataId, int[] output)
    {
    	// record of first group
    	output[0] = primaryRecords[tDataId][0];
    	// Copies columns 0 through 14 of primary record tDataId, each short widened with sign
    	// extension; output needs at least 15 slots.
    	output[1] = primaryRecords[tDataId][1];
    	output[2] = primaryRecords[tDataId][2];
    	output[3] = primaryRecords[tDataId][3];
    	output[4] = primaryRecords[tDataId][4];
    	output[5] = primaryRecords[tDataId][5];
    	output[6] = primaryRecords[tDataId][6];
    	output[7] = primaryRecords[tDataId][7];
    	output[8] = primaryRecords[tDataId][8];
    	output[9] = primaryRecords[tDataId][9];
    	output[10] = primaryRecords[tDataId][10];
    	output[11] = primaryRecords[tDataId][11];
    	output[12] = primaryRecords[tDataId][12];
    	output[13] = primaryRecords[tDataId][13];
    	output[14] = primaryRecords[tDataId][14];
    	
    }
  
    //////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////
    /// SECONDARY FUNCTIONS
    //////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////
    
    public final void loadBonus(int tDataId, int[] output)
    {
    	// record of second group
    	output[0] = secondaryRecords[tDataId][0];
    	// Copies columns 0 through 13 of secondary record tDataId, widened to int; output needs at
    	// least 14 slots.
    	output[1] = secondaryRecords[tDataId][1];
    	output[2] = secondaryRecords[tDataId][2];
    	output[3] = secondaryRecords[tDataId][3];
    	output[4] = secondaryRecords[tDataId][4];
    	output[5] = secondaryRecords[tDataId][5];
    	output[6] = secondaryRecords[tDataId][6];
    	output[7] = secondaryRecords[tDataId][7];
    	output[8] = secondaryRecords[tDataId][8];
    	output[9] = secondaryRecords[tDataId][9];
    	output[10] = secondaryRecords[tDataId][10];
    	output[11] = secondaryRecords[tDataId][11];
    	output[12] = secondaryRecords[tDataId][12];
    	output[13] = secondaryRecords[tDataId][13];

    }
    
    /**
     * Returns true and fills output only when the first record of type objType has a non-null link
     * entry at objTag.
     */
    public final boolean findCue(int objType, int objTag, int[] output)
    {
		for (int i=0; i<secondaryRecords.length; i++)
		{
			// The search ends at the first match: a later record with the same type is never
			// examined, even when this one's entry is null.
			if (secondaryRecords[i][0] == objType)
			{
				if (secondaryLinks[i][objTag] != null) 
				{
					// Example: record 2 has column 0 equal to 7 and a non-null entry 1, so
					// findCue(7, 1, out) sets out to {2, 1} and returns true.
					output[0] = i;
					output[1] = objTag;
					return true;
				}
				else return false;	// empty entry
			}
		}
		return false;				// could not find the object type
    }  
}
