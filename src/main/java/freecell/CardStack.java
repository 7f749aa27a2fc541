package freecell;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

//
// This class handles the logic for the card stacks (freecells, acestacks, workings).
// Since there are only 4bits needed for the value and 2 for the suit, this gives
// the byte format of:
//
// bit
//   7                 - last card of a saved stack
//   6                 - hidden
//   5 \
//   4  |             value
//   3  |             (For value:  0=1/Ace ... 12=K, 15 for invalid)
//   2 /
//   1 \              Suit (0=Clubs, 1=Diamonds, 2=Hearts, 3=Spades)
//   0 /
//

class CardStack
{
        public final int MAX_STACK_SIZE=20;
        private static final int VALUE_SHIFT=2;
        /**
         * Addition binds tighter than shift, so this is 15<<2 = 0x3C, which covers bits 2 to 5.
         */
        private static final byte VALUE_MASK=8+4+2+1<<VALUE_SHIFT;
        private static final int LAST_SHIFT=7;
        /**
         * 1<<7 is 128, which only fits a byte as -128 (0x80), hence the cast.
         */
        private static final byte LAST_MASK=(byte)(1<<LAST_SHIFT);
        private static final int HIDDEN_SHIFT=6;
        private static final byte HIDDEN_MASK=1<<HIDDEN_SHIFT;
        /**
         * The low two bits hold suit codes 0 to 3.
         */
        private static final byte SUIT_MASK=1+2;

        /**
         * Indexed by value(), so it needs all 16 four-bit codes; code 15 reads "Invalid".
         */
        public static final String[] valueString =
        {
                "A","2","3","4","5","6","7","8","9","10","J","Q","K","x","x","Invalid"
        };
     /**
      * Indexed by suit(), so the order must match the suit codes below.
      */
     public static final String[] suitString = { "C", "D", "H", "S" };

        private static final int SUIT_CLUBS    =0;
        private static final int SUIT_DIAMONDS =1;
        private static final int SUIT_HEARTS   =2;
        private static final int SUIT_SPADES   =3;

        // The array defining the stack of cards (from bottom to top)
        private byte[] stack;
        // The number of cards on the stack, counting from stack[0]
        private byte numCards;
        /**
         * Every change sets this. paint() draws only when it is set or drawing is forced, and then
         * clears it.
         */
        private boolean hasChanged;
        private boolean selected;
        /**
         * Height in pixels of the fanned stack at the last paint, so a stack that shrinks can
         * blank what it left behind.
         */
        private int lastY;

        // Just a few special rules allow for the different stacking rules

        public byte stackingRule;       // See below for the following three
        public boolean paintPile; // Pile version as compared to fanning

        public final static byte STACK_ALTERNATING=0;
        public final static byte STACK_INCREASING =1;
        public final static byte STACK_SINGLE     =2;

        CardStack(byte _stackingRule,boolean _paintPile)
        {
                stack=new byte[MAX_STACK_SIZE];
                hasChanged=true;
                numCards=0;
                stackingRule=_stackingRule;
                paintPile=_paintPile;
                selected=false;
                lastY=0;
        }

        //
        // Copy the state of another stack, but keep the selection
        //

        public void cloneFrom(CardStack o)
        {
                // The selection flag is not copied. The whole backing array is copied, not just
                // the first numCards bytes.
                if (stack==null || stack.length!=o.stack.length)
                        stack=new byte[o.stack.length];
                System.arraycopy(o.stack,0,stack,0,o.stack.length);
                numCards=o.numCards;
                hasChanged=o.hasChanged;
                lastY=o.lastY;
                stackingRule=o.stackingRule;
                paintPile=o.paintPile;
        }

        /**
         * Diamonds (1) and hearts (2) are red.
         */
        public static boolean isRed(byte c)
        {
                return (c&SUIT_MASK)==SUIT_HEARTS || (c&SUIT_MASK)==SUIT_DIAMONDS;
        }

        //
        // Handles both pile and fanned stacks
        //

        public void paint(Graphics g,boolean forceDraw,int x,int y)
        {
                // hasChanged is cleared at the end either way, so a skipped paint still resets the
                // flag.
                if (hasChanged || forceDraw)
                {
                        CardPack cv=Freecell.cardPack;
                        if (paintPile)
                        {
                                // Pile mode draws one card outline two pixels shorter than cardH
                                // and shows only the top card.
                                int realheight=cv.cardH-2;
                                g.setColor(0,0,0);
                                g.drawRect(x,y+1,cv.cardW-1,realheight-1);
                                if (selected)
                                        g.setColor(127,127,255);
                                else
                                        g.setColor(255,255,255);
                                g.fillRect(x+1,y+1,cv.cardW-2,realheight);
                                g.drawImage(cv.top,x+1,y,Graphics.TOP|Graphics.LEFT);
                                g.drawImage(cv.bottom,x+1,y+cv.cardH-cv.bottom.getHeight(),Graphics.TOP|Graphics.LEFT);
                                int val_y=y+cv.valueY;  // aligned to top
                                if (numCards>0)
                                {
                                        // The glyph strip column is value*valueW, e.g. a king is
                                        // at 12*10 = 120. Red cards use the second row, at y =
                                        // valueH.
                                        g.drawRegion(
                                                cv.value,
                                                // image base, width=items * item width
                                                value(stack[numCards-1])*cv.valueW,
                                                // which row? offset
                                                isRed(stack[numCards-1])?(cv.valueH):(0),
                                                // partial height if necessary
                                                cv.valueW,cv.valueH,0,
                                                x+cv.valueX,val_y,Graphics.LEFT|Graphics.TOP);
                                        // The suit strip column is suit*suitW, e.g. spades are at
                                        // 3*9 = 27.
                                        g.drawRegion(
                                                cv.suit,
                                                // image base, width=items * item width
                                                suit(stack[numCards-1])*cv.suitW,0,
                                                cv.suitW,cv.suitH,0,x+cv.suitX,val_y,Graphics.LEFT|Graphics.TOP);
                                }
                        }
                        else
                        {
                                // yoffset is how much to overlap
                                // partial_offset is the screen height, used to compress the stack if it doesn't fit

                                int realheight=(numCards==0?cv.cardH:(cv.cardH+(numCards-1)*cv.halfcardH));
                                // Each covered card shows halfcardH pixels, so three cards fan to
                                // 30+2*15 = 60 pixels.
                                int yoffset=cv.halfcardH;
                                // The height of whatever screen is current limits how far the fan
                                // may reach.
                                int partial_offset=Freecell.display.getCurrent().getHeight();

                                // clear empty space

                                if (lastY>realheight)
                                {
                                        // Paint background green over the strip that a longer
                                        // earlier fan occupied.
                                        g.setColor(0,127,0);
                                        g.fillRect(x,y+realheight,cv.cardW,lastY-realheight);
                                }
                                // Stored before compression, so this is always the uncompressed
                                // height.
                                lastY=realheight;

                                //
                                // Compress stack so all visible
                                //
                                if (partial_offset<y+yoffset*numCards)
                                {
                                        // Integer division. Example: screen 208, y 20, 14 cards
                                        // gives 20+15*14 = 230 > 208, so yoffset = 188/14 = 13.
                                        yoffset=(partial_offset-y)/numCards;
                                        realheight=partial_offset-y;
                                }

                                //
                                // The intent is just to blank out what was previously there
                                //

                                int fillheight=realheight-2;
                                g.setColor(0,0,0);
                                g.drawRect(x,y+1,cv.cardW-1,fillheight-1);
                                if (selected)
                                        g.setColor(127,127,255);
                                else
                                        g.setColor(255,255,255);
                                g.fillRect(x+1,y+1,cv.cardW-2,fillheight);
                                // Even an empty stack draws one top edge, which outlines the slot.
                                for (int i=0;i<(numCards==0?1:numCards);i++)
                                        g.drawImage(cv.top,x+1,y+yoffset*i,Graphics.TOP|Graphics.LEFT);
                                // The bottom edge is drawn only when the fan was not compressed.
                                if (yoffset==cv.halfcardH)
                                        g.drawImage(cv.bottom,x+1,y+realheight-cv.bottom.getHeight(),Graphics.TOP|Graphics.LEFT);

                                int val_y=y+cv.valueY;  // aligned to top

                                // Partial paint of covered cards, full paint of the top card

                                int lastpaintValueH=Math.min(cv.valueH,yoffset-cv.valueY);
                                int lastpaintSuitH=Math.min(cv.suitH,yoffset-cv.suitY);
                                for (int i=0;i<numCards;i++)
                                {
                                        // The top card is not covered, so it gets full glyphs.
                                        if (i==numCards-1)
                                        {
                                                lastpaintValueH=cv.valueH;
                                                lastpaintSuitH=cv.suitH;
                                        }
                                        g.drawRegion(
                                                cv.value,
                                                // image base, width=items * item width
                                                value(stack[i])*cv.valueW,
                                                // which row? offset
                                                isRed(stack[i])?(cv.valueH):(0),
                                                // partial height if necessary
                                                cv.valueW,lastpaintValueH,0,
                                                x+cv.valueX,val_y,Graphics.LEFT|Graphics.TOP);
                                        g.drawRegion(
                                                cv.suit,
                                                // image base, width=items * item width
                                                suit(stack[i])*cv.suitW,0,
                                                cv.suitW,lastpaintSuitH,0,x+cv.suitX,val_y,Graphics.LEFT|Graphics.TOP);
                                        val_y+=yoffset;
                                }
                        }
                }
                hasChanged=false;
        }
        public void select()
        {
                // A repaint is marked only on a real change of selection; deselect() does the
                // same.
                if (!selected)
                {
                        selected=true;
                        hasChanged=true;
                }
        }

        public void deselect()
        {
                if (selected)
                {
                        selected=false;
                        hasChanged=true;
                }
        }

        public static String toString(byte c)
        {
                // For example, card(12,2) gives "KH".
                return valueString[value(c)]+suitString[suit(c)];
        }

        public static byte value(byte c)
        {
                // Masking first drops bit 7, so a negative byte with the last-card bit set still
                // yields 0 to 15.
                return (byte)((c&VALUE_MASK)>>VALUE_SHIFT);
        }

        public static byte suit(byte c)
        {
                return (byte)(c & SUIT_MASK);
        }

        public static byte card(byte value,byte suit)
        {
                // Example: value 12, suit 3 gives 12<<2|3 = 51. Codes 0 to 51 are exactly the 52
                // valid cards, with value = code/4 and suit = code%4.
                return (byte)((value << VALUE_SHIFT) & VALUE_MASK | (suit & SUIT_MASK));
        }

        //
        // addCard is the generic methods to add a card to the stack
        //

        public boolean addCard(byte c)
        {
                // A full stack refuses the card; the caller gets false and the card is not stored.
                if (numCards>=MAX_STACK_SIZE)
                {
                        System.out.println("Error: in addCard, trying to add to many cards");
                        return false;
                }
                stack[numCards++]=c;
                hasChanged=true;
                return true;
        }

        //
        // lastCard is just read only access to the last card at the top of the stack
        //

        public byte lastCard()
        {
                // An empty stack reports the invalid card (value 15, suit 0), which canAppend()
                // always rejects.
                if (numCards>0)
                        return stack[numCards-1];
                else
                        return card((byte)15,(byte)0);
        }

        //
        // How many cards on the stack
        //

        public int numCards()
        {
                return numCards;
        }

        //
        // Peek down in the stack
        //

        public byte getCard(int at)
        {
                // Positions out of range also yield the invalid card instead of throwing.
                if (at>=numCards || at<0)
                {
                        return card((byte)15,(byte)0);
                }
                else
                        return stack[at];
        }

        //
        // Removing one card from the stack
        //

        public byte removeCard()
        {
                hasChanged=true;
                // Removing from an empty stack returns the invalid card and leaves numCards at 0,
                // though hasChanged is already set.
                if (numCards==0)
                {
                        System.out.println("ERROR - numcards zero in removeCard");
                        return card((byte)15,(byte)0);
                }
                else
                        return stack[--numCards];
        }

        //
        // Removing everything from the stack
        //

        public void removeAllCard()
        {
                hasChanged=true;
                numCards=0;
                // The selection is dropped too, so an emptied stack never stays highlighted.
                selected=false;
                lastY=0;
        }

        //
        // Rules for adding a card to the stack (which are different for the freecells, workings
        // and ace stacks, so distinguished with rule being one of the constants (ace stacks are STACK_INCREASING))
        //

        public boolean canAppend(byte c)
        {
                if (value(c)==15)
                        return false;
                if (numCards==0)
                {
                        // An empty ace stack takes only an ace; an empty freecell or working stack
                        // takes any card.
                        if (stackingRule==STACK_INCREASING)
                                return (value(c)==0);  // aces only
                        else
                                return true;
                }
                // For a freecell the rule is STACK_SINGLE, so an occupied freecell takes nothing
                // more.
                return canAppend(c,lastCard(),stackingRule);
        }

        //
        // This is static because it works just like the instance method but there's a few times
        // it's useful to call this static version.
        //

        public static boolean canAppend(byte c,byte onto,byte rule)
        {
                if (value(c)==15 || value(onto)==15)
                        return false;
                switch (rule)
                {
                case STACK_ALTERNATING:
                        // Example: a red 9 (value 8) goes onto a black 10 (value 9).
                        return (value(onto)==value(c)+1 && isRed(c)!=isRed(onto));
                case STACK_INCREASING:
                        // Example: the two of clubs (value 1) goes onto the ace of clubs (value
                        // 0).
                        return (value(onto)==value(c)-1 && suit(c)==suit(onto));
                case STACK_SINGLE:
                        return false;
                }
                return false;
        }

        /**
         * Reads the format written by save(): one invalid byte for an empty stack, otherwise cards
         * up to the one with bit 7 set. Any cards already held are discarded.
         */
        public void load(DataInputStream dis) throws IOException
        {
                byte b=dis.readByte();
                if (value(b)==15)
                {
                        numCards=0;
                }
                else
                {
                        numCards=0;
                        // Read cards until the one with the last-card bit set
                        while ((b&LAST_MASK)==0)
                        {
                                // Cards go through addCard(), so any beyond MAX_STACK_SIZE are
                                // dropped while the stream is still read to the end.
                                this.addCard(b);
                                b=dis.readByte();
                        }
                        // Turn off the last-card bit here
                        addCard((byte)(b&0x7f));
                }
        }

        public void save(DataOutputStream dos) throws IOException
        {
                // Example: the ace and then the two of clubs are written as 0x00, 0x84; an empty
                // stack is the single byte 0x3C. The empty marker has bit 7 clear, so it never
                // reads as a last card.
                if (numCards==0)
                {
                        // An invalid card is used to denote an empty card stack
                        dos.writeByte(card((byte)15,(byte)0));
                }
                else
                {
                        // Cards with LAST_MASK set represent the card at the top of the stack
                        for (int i=0;i<numCards-1;i++)
                                dos.writeByte(stack[i]);
                        dos.writeByte(stack[numCards-1]|LAST_MASK);
                }
        }
};
