/*
 * Holds one FreeCell position: four single-card free cells drawn as piles, eight working columns
 * fanned and built in alternating colours, and four foundation piles built up by suit, together
 * with win/loss totals and streaks. newGame deals all 52 cards with a generator seeded by the game
 * number, and gameWon and gameLost update the statistics before emptying the table. _save and
 * _load write and read one record as a byte stream: a version byte, creation time, game number,
 * then every free cell, working column and foundation in that order, then the statistics, so the
 * two methods must keep the same order.
 */
package freecell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//
// All the details on what to save to serialization - storing position
// and user statistics
//

class Game
{
	//
	// All game state information, easy because all statically allocated.
	//

	public CardStack[] freecells;
	public CardStack[] workings;
	public CardStack[] stacks;

	public static String lastErrorMessage;
	public short winTotal;
	public short lossTotal;
	public short winStreak;
	public short lossStreak;
	/**
	 * Length of the current run of results; curStreakIsWin says whether it is a run of wins or of
	 * losses.
	 */
	public short curStreak;
	public boolean curStreakIsWin;
	/**
	 * Record number last loaded or written, or -1 before either has happened.
	 */
	private int recordId = -1;
	private Date creationDate = new Date();
	/**
	 * Seed of the current deal; clearGame sets it to -1, and the main menu offers Continue only
	 * when a loaded game has a number above 0.
	 */
	private int gameNumber;
    
    /**
     * Each group gets its stacking rule here, and free cells and foundations are painted as piles
     * while working columns are fanned.
     */
    Game()
    {
        // Just what is statically allocated (well heap but when known in advance)

        freecells=new CardStack[4];
        workings=new CardStack[8];
        stacks=new CardStack[4];
		
        for (int i=0;i<freecells.length;i++)
                freecells[i]=new CardStack(CardStack.STACK_SINGLE,true);
        
        for (int i=0;i<workings.length;i++)
                workings[i]=new CardStack(CardStack.STACK_ALTERNATING,false);
        
        for (int i=0;i<stacks.length;i++)
                stacks[i]=new CardStack(CardStack.STACK_INCREASING,true);
        
        curStreak=0;
        lossStreak=0;
        winStreak=0;
        lossTotal=0;
        winTotal=0;
        curStreakIsWin=false;
    }
    
    //
    // Copy a game, including the statistics.
    //

    public void cloneFrom(Game o)
    {
		//
		// By more or less hardcoding the cloneFrom() in CardStack*, we
		// can save some of the overhead of reallocating internal arrays
		// when it's not required.
		//

		if (freecells==null || freecells.length != o.freecells.length)
		{
			freecells = new CardStack[o.freecells.length];
		}
        // Copies into the CardStack objects already held, which keep their own selected flag.
        for (int i=0;i<freecells.length;i++)
			freecells[i].cloneFrom(o.freecells[i]);

		if (workings==null || workings.length != o.workings.length)
		{
			workings=new CardStack[o.workings.length];
		}
        for (int i=0;i<workings.length;i++)
			workings[i].cloneFrom(o.workings[i]);

		if (stacks==null || stacks.length != o.stacks.length)
		{
			stacks=new CardStack[o.stacks.length];
		}
        for (int i=0;i<stacks.length;i++)
			stacks[i].cloneFrom(o.stacks[i]);

        winTotal = o.winTotal;
        lossTotal = o.lossTotal;
        winStreak = o.winStreak;
        lossStreak = o.lossStreak;
        curStreak = o.curStreak;
        curStreakIsWin = o.curStreakIsWin;
        recordId = o.recordId;
        // A new Date keeps the two games from sharing one mutable object.
        creationDate = new Date(o.creationDate.getTime());
        gameNumber=o.gameNumber;
    }
        
	public int getGameNumber()
	{
		return gameNumber;
	}

    /**
     * The loop bounds 4 and 8 match the array sizes chosen in the constructor.
     */
    public void clearGame()
    {
        int i;
		gameNumber=-1;
        for (i=0;i<4;i++)
        {
                freecells[i].removeAllCard();
                stacks[i].removeAllCard();
        }
        for (i=0;i<8;i++)
        {
                workings[i].removeAllCard();
        }
    }

	/**
	 * For example, after two losses curStreak is 2 with curStreakIsWin false; a win makes it 1 and
	 * true, and winStreak rises only if 1 exceeds it.
	 */
	public void gameWon()
	{
		winTotal ++;
		if (curStreakIsWin)
		{
			curStreak ++;
		}
		else
		{
			curStreakIsWin = true;
			curStreak = 1;
		}

		if (curStreak > winStreak)
		{
			winStreak = curStreak;
		}

		clearGame();
	}

	/**
	 * Mirrors gameWon: a loss after wins restarts the run at 1, otherwise it extends the loss run;
	 * both clear the table afterwards.
	 */
	public void gameLost()
	{
		lossTotal ++;
		if (curStreakIsWin)
		{
			curStreakIsWin = false;
			curStreak = 1;
		}
		else
		{
			curStreak ++;
		}

		if (curStreak > lossStreak)
		{
			lossStreak = curStreak;
		}

		clearGame();
	}

    public void newGame()
	{
        // Shifting the clock right by 4 bits and masking with 0x7fff keeps 15 bits, so time-based
        // game numbers fall in 0 to 32767.
        newGame((int)(System.currentTimeMillis()>>4)&0x7fff);
	}
    
    public void newGame(int base)
    {
        byte[] cards=new byte[52];
        int card_count=52;
		MS_Rand			rand = new MS_Rand(base);
        
        clearGame();
		gameNumber=base;
        
        // 
        // cards array is all the values from 0 to 51
        //
        
        for (int i=0;i<cards.length;i++)
                cards[i]=(byte)i;
        // Cards go round-robin with i%8, so 52 cards give 7 cards to columns 0 to 3 and 6 cards to
        // columns 4 to 7.
        for (int i=0;i<cards.length;i++)
        {
			// Only the first card_count entries are undealt. With 52 left and index 10, card 10 is
			// dealt, then cards[10] takes card 51 and the range shrinks to 51.
			int card_index = rand.nextInt() % card_count;
                workings[i%8].addCard(cards[card_index]);
                card_count--;
			cards[card_index]=cards[card_count];
        }
    }

	public void deleteContinue()
	{
		try
		{
			RecordStore.deleteRecordStore(Freecell.REC_STORE_CONTINUE);
		}
		catch (Exception e)
		{}
	}

    /**
     * Load a "continue" saved game state
     */

    public boolean loadContinue()
    {
        return _load(Freecell.REC_STORE_CONTINUE, 1);
    }

    public boolean loadSavedGame(int n)
    {
        return _load(Freecell.REC_STORE_SAVE, n);
    }

    /**
     * Common code used by all the loading functions
     */
    private boolean _load(String storeName, int n)
    {
        DataInputStream dis;
        
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, false);
            if (rs == null)
            {
                return false;
            }
                // Record ids start at 1; the continue store keeps its game in record 1.
                dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(n)));
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
                try
                {
                        if (rs != null)
                        {
                                rs.closeRecordStore();
                        }
                }
                catch (Exception ex)
                {
                    /* ignore */
                }
                return false;
        }
        
        // recordId is set once the record is read, before its bytes are parsed.
        recordId = n;
        
        try
        {
                
                // Was version - now not needed

                dis.readByte();
                
                creationDate = new Date(dis.readLong());
                // Each CardStack.load reads bytes up to the card with the last-card bit set, or a
                // single invalid card for an empty stack.
                gameNumber=dis.readInt();
                
                // Build of the standard pack of cards (nice continuity
                // between card objects and card stacks)
                
                for (int i=0;i<freecells.length;i++)
                        freecells[i].load(dis);
                for (int i=0;i<workings.length;i++)
                        workings[i].load(dis);
                for (int i=0;i<stacks.length;i++)
                        stacks[i].load(dis);
                
                winTotal=dis.readShort();
                lossTotal=dis.readShort();
                winStreak=dis.readShort();
                lossStreak=dis.readShort();
                curStreak=dis.readShort();
                curStreakIsWin=dis.readBoolean();
                
                dis.close();
                
        }
        catch (IOException e) 
		{
			e.printStackTrace();
		}

        try
        {
                rs.closeRecordStore();
        }
        catch (Exception e)
        {
                /* ignore */
        }
        return true;
    }
    
    //
    // Load and save functions
    //
    
    public boolean save()
    {
        boolean saved = false;
        
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(Freecell.REC_STORE_CONTINUE, true);
            // An empty store gets a new record through _save with -1; otherwise record 1 is
            // overwritten, so the continue store keeps one game.
            if (0 == rs.getNumRecords())
            {
                saved = this._save(rs, -1);
            }
            else
            {
                saved = this._save(rs, 1);
            }
        }
        catch (Exception ex)
        {
            /* ignore */
        }
        finally
        {
            try
            {
                // If opening failed, rs is still null, and the exception thrown by this call is
                // swallowed by the catch below.
                rs.closeRecordStore();
            }
            catch (Exception ex)
            {
                /* ignore */
                    
            }
        }
        return saved;
        
    }
    
    /**
     * Save game under the given saved game record number
     */
    
    public boolean save(int n)
    {
        boolean saved = false;
        
        RecordStore rs = null;
        try
        {
            // The store is created if absent, and record n is overwritten through setRecord.
            rs = RecordStore.openRecordStore(Freecell.REC_STORE_SAVE, true);
            saved = this._save(rs, n);
        }
        catch (Exception ex)
        {
            /* ignore */
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception ex)
            {
                /* ignore */
                    
            }
        }
        return saved;
        
    }
    
    /**
     * Common code used by continue and store positions
     */
    
    private boolean _save(RecordStore rs, int record) throws RecordStoreException
    {
        int i;
        // Serialize the game - the actual data
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
                dos.writeByte(Freecell.FORMAT_VERSION);
                // creationDate is written as milliseconds and rebuilt from the same long in _load.
                dos.writeLong(creationDate.getTime());
                dos.writeInt(gameNumber);
                
                // Build of the standard pack of cards (nice continuity
                // between card objects and card stacks)
                
                for (i=0;i<freecells.length;i++)
                        freecells[i].save(dos);
                for (i=0;i<workings.length;i++)
                        workings[i].save(dos);
                for (i=0;i<stacks.length;i++)
                        stacks[i].save(dos);
                
                dos.writeShort(winTotal);
                dos.writeShort(lossTotal);
                dos.writeShort(winStreak);
                dos.writeShort(lossStreak);
                dos.writeShort(curStreak);
                dos.writeBoolean(curStreakIsWin);
                
                // An IOException is only printed, so whatever bytes reached the buffer are still
                // stored below.
                dos.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        byte[] buf = baos.toByteArray();
        // -1 means append: the record is added only when the buffer fits in getSizeAvailable,
        // otherwise the method returns false.
        if (-1 == record)
        {
            if (buf.length <= rs.getSizeAvailable())
            {
                recordId = rs.addRecord(buf, 0, buf.length);
                return true;
            }
        }
        else
        {
            // setRecord replaces the bytes of an existing record number with no space check here.
            rs.setRecord(record, buf, 0, buf.length);
            recordId = record;
            return true;
        }
        return false;
    }
};
