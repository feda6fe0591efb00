/**
 * Draws full-screen fades, stroke patterns and flashes over a GameCanvas once per tick. Which
 * effects run is set by slots in canvas.effectFlags. tick always checks the effects in the same
 * order: an optional black clear, the black fades, coarse strokes, white flicker, a back label,
 * fine strokes, and then the white fades. Every fade counts the one shared canvas.fadeStep up to
 * 8, so fadeStep must be zeroed before a fade starts, as startFadeIn does. Fades that run together
 * advance the same counter.
 */
public final class PopupManager {
   GameCanvas canvas = null;
   boolean fadingOut = false;
   boolean active = false;

   public PopupManager(GameCanvas canvas) {
      this.canvas = canvas;
   }

   /**
    * Starts the black overlay that clears step by step. Flag 10 is turned on, flag 9 is turned
    * off, and the counter is zeroed so the next tick draws step 1.
    */
   public final void startFadeIn() {
      this.canvas.effectFlags[9] = false;
      this.canvas.effectFlags[10] = true;
      this.canvas.fadeStep = 0;
   }

   public final void setLocked(boolean active) {
      this.active = active;
      this.fadingOut = active;
   }

   public final void tick() {
      // While active, each tick first blanks the whole screen to black and calls redrawAll, before
      // any effect draws on top.
      if (this.active) {
         this.canvas.resetClip(false);
         this.canvas.setColor(0);
         this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
         this.canvas.redrawAll();
      }

      // Black overlay that gets more transparent each step
      if (this.canvas.effectFlags[0] || this.canvas.effectFlags[10]) {
         if (this.canvas.fadeStep < 8) {
            // Clearing flag 1 here keeps the fade-to-black block below from advancing fadeStep a
            // second time in this tick.
            this.canvas.effectFlags[1] = false;
            this.canvas.fadeStep++;
            // fadeStep runs from 1 to 8, and alpha drops by 32 per step. It is 223 at step 1 and
            // 127 at step 4, and 255-256 is clamped to 0 at step 8. The alpha goes into the top
            // byte with RGB 0, so step 4 gives 0x7F000000. A fresh full-screen buffer is blended
            // over the frame with processAlpha set to true.
            int color = Math.max(0, 255 - (this.canvas.fadeStep << 5)) << 24 & -16777216;
            this.canvas.resetClip(false);
            int[] pixels = new int[this.canvas.screenWidth * this.canvas.screenHeight];

            for (int index = 0; index < pixels.length; ++index) {
               pixels[index] = color;
            }

            this.canvas.graphics.drawRGB(pixels, 0, this.canvas.screenWidth, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight, true);
         } else {
            this.fadingOut = false;
            this.canvas.effectFlags[0] = false;
            this.canvas.effectFlags[10] = false;
         }
      }

      // Black overlay that gets more opaque each step
      if (this.canvas.effectFlags[1] || this.canvas.effectFlags[9]) {
         if (this.canvas.fadeStep < 8) {
            this.canvas.fadeStep++;
            // Alpha rises by 32 per step and is clamped to 255. It is 32 at step 1, and 256
            // becomes 255 at step 8.
            int color = Math.min(255, this.canvas.fadeStep << 5) << 24 & -16777216;
            this.canvas.resetClip(false);
            int[] pixels = new int[this.canvas.screenWidth * this.canvas.screenHeight];

            for (int index = 0; index < pixels.length; ++index) {
               pixels[index] = color;
            }

            this.canvas.graphics.drawRGB(pixels, 0, this.canvas.screenWidth, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight, true);
         } else {
            this.fadingOut = false;
            this.canvas.resetClip(false);
            this.canvas.setColor(0);
            this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
            if (this.canvas.effectFlags[9]) {
               this.canvas.redrawAll();
            }
         }
      }

      // Short strokes scattered over a coarse grid
      if (this.canvas.effectFlags[4]) {
         this.canvas.resetClip(false);
         // On a 240x320 screen the cells are 60 by 160. x runs from 0 to 300 and y from 0 to 480,
         // which gives 24 strokes per tick. The loops run one cell past the edges so that the
         // offset strokes still reach the right and bottom.
         int stepX = this.canvas.screenWidth >> 2;
         int stepY = this.canvas.screenHeight >> 1;
         this.canvas.setColor(15658734);

         for (int y = 0; y <= this.canvas.screenHeight + stepY; y += stepY) {
            for (int x = 0; x <= this.canvas.screenWidth + stepX; x += stepX) {
               int lineX = this.randomBelow(stepX) - 10 + x;
               int lineY = this.randomBelow(stepY) - 10 + y;
               this.canvas.drawLine(lineX, lineY, lineX + 1, lineY + 4);
            }
         }
      }

      // Random white flashes
      if (this.canvas.effectFlags[5]) {
         // The flicker lasts up to eight ticks, and each tick has a one-in-two chance of a full
         // white frame.
         if (this.canvas.fadeStep < 8) {
            this.canvas.fadeStep++;
            if (this.randomBelow(2) == 0) {
               this.canvas.resetClip(false);
               this.canvas.setColor(16777215);
               this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
            }
         } else {
            this.canvas.effectFlags[5] = false;
         }
      }

      if (this.canvas.effectFlags[6]) {
         this.canvas.drawOutlinedText("返回", 2, this.canvas.screenHeight - this.canvas.fontHeight - 2, 16777215, 0);
      }

      if (this.canvas.effectFlags[7]) {
         // Flag 7 stops both stroke effects. The coarse strokes have already been drawn this tick,
         // but the fine strokes below are skipped at once.
         this.canvas.effectFlags[4] = false;
         this.canvas.effectFlags[8] = false;
      }

      // Longer strokes over a fine grid, with a rare full-screen flash
      if (this.canvas.effectFlags[8]) {
         this.canvas.resetClip(false);
         int stepX = this.canvas.screenWidth >> 3;
         int stepY = this.canvas.screenHeight >> 3;
         // At 240x320, stepX is 30 and stepY is 40. That gives strokes of 3 by 10 on a 10 by 10
         // grid.
         int lengthX = Math.max(2, stepX >> 3);
         int lengthY = Math.max(3, stepY >> 2);
         this.canvas.setColor(15658734);

         for (int y = 0; y <= this.canvas.screenHeight + stepY; y += stepY) {
            for (int x = 0; x <= this.canvas.screenWidth + stepX; x += stepX) {
               int lineX = this.randomBelow(stepX) - 10 + x;
               int lineY = this.randomBelow(stepY) - 10 + y;
               this.canvas.drawLine(lineX, lineY, lineX + lengthX, lineY + lengthY);
            }
         }

         // About one tick in a hundred fills the screen with the stroke colour 0xEEEEEE set above.
         if (Math.abs(this.canvas.random.nextInt()) % 100 < 1) {
            this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
         }
      }

      // White overlay that gets more transparent each step
      if (this.canvas.effectFlags[12]) {
         if (this.canvas.fadeStep < 8) {
            this.canvas.fadeStep++;
            int color = Math.max(0, 255 - (this.canvas.fadeStep << 5)) << 24 & -16777216 | 16777215;
            this.canvas.resetClip(false);
            int[] pixels = new int[this.canvas.screenWidth * this.canvas.screenHeight];

            for (int index = 0; index < pixels.length; ++index) {
               pixels[index] = color;
            }

            this.canvas.graphics.drawRGB(pixels, 0, this.canvas.screenWidth, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight, true);
         } else {
            this.fadingOut = false;
            this.canvas.effectFlags[12] = false;
         }
      }

      // White overlay that gets more opaque each step
      if (this.canvas.effectFlags[13]) {
         if (this.canvas.fadeStep < 8) {
            this.canvas.fadeStep++;
            int color = Math.min(255, this.canvas.fadeStep << 5) << 24 & -16777216 | 16777215;
            this.canvas.resetClip(false);
            int[] pixels = new int[this.canvas.screenWidth * this.canvas.screenHeight];

            for (int index = 0; index < pixels.length; ++index) {
               pixels[index] = color;
            }

            this.canvas.graphics.drawRGB(pixels, 0, this.canvas.screenWidth, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight, true);
            // Returning skips the solid white fill below. That fill repeats on every tick after
            // step 8 while flag 13 stays set.
            return;
         }

         this.fadingOut = false;
         this.canvas.resetClip(false);
         this.canvas.setColor(16777215);
         this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
      }
   }

   /**
    * Takes the absolute value of the canvas generator modulo bound. A bound of 0 or less is
    * returned as it is, so a zero-size cell gives offset 0.
    */
   private int randomBelow(int bound) {
      int value = Math.abs(this.canvas.random.nextInt());
      if (bound <= 0) {
         return bound;
      } else {
         return value % bound;
      }
   }
}
