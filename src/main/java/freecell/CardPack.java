package freecell;

import java.io.IOException;

import javax.microedition.lcdui.Image;

class CardPack
{
        //
        // All these measurements in pixels
        //

        public int cardW=24;    // Card width
        public int halfcardH=15;        // visible height of a fanned (overlapped) card
        /**
         * A full card is two fanned strips, so 15*2 = 30 pixels tall.
         */
        public int cardH=halfcardH*2;// full card height

        public int valueX=2;    // where is the value glyph drawn
        public int valueY=2;
        public int valueW=10;
        public int valueH=12;
        /**
         * The suit glyph starts one pixel after the value glyph: 2+10+1 = 13.
         */
        public int suitX=valueX+valueW+1;
        public int suitY=valueY;
        public int suitW=9;
        public int suitH=valueH;

        public Image suit;
        public Image value;
        public Image top;
        public Image bottom;

        CardPack()
        {
                // A failed load is ignored, which leaves that image and any later ones null.
                try
                {
                        suit=Image.createImage("/suits12.png");
                        value=Image.createImage("/value12.png");
                        top=Image.createImage("/top.png");
                        bottom=Image.createImage("/bottom.png");
                } catch (IOException e) {};
        }
};
