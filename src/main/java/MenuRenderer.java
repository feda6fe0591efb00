/*
 * Draws menu screens onto the GameCanvas: a save-slot page titled "读取进度" (load progress), a sound
 * on/off page titled "声音设置" (sound settings), and a scrolled text list. The first two pages share
 * back and next buttons in the bottom corners. Every method reads layout, fonts, colors and
 * selection from game and draws through game's helpers. The renderer keeps no drawing state of its
 * own. Selection comes from game.slotIndex and game.saveMode, which are only read here.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuRenderer {
   public MenuRenderer(GameCanvas game) {
      this.game = null;
      this.menuIds = new int[]{154, 155, 156, 160, 158, 157, 159, 161};
      this.game = game;
   }

   /**
    * The frame argument game.frame % frameCount + 1 cycles through 1..frameCount as game.frame
    * grows; the sprite sits flush with the bottom-left corner.
    */
   public final void drawBackButton() {
      int iconId = this.game.profile.menuSprites[23];
      this.game.drawSprite(null, iconId, this.game.frame % this.game.imageInfo.frameCounts[iconId] + 1, 0, this.game.screenHeight - this.game.imageInfo.heights[iconId], 0, 0);
   }

   /**
    * Same animation as the back button, placed so its right and bottom edges touch the screen
    * edges.
    */
   public final void drawNextButton() {
      int iconId = this.game.profile.menuSprites[24];
      this.game.drawSprite(null, iconId, this.game.frame % this.game.imageInfo.frameCounts[iconId] + 1, this.game.screenWidth - this.game.imageInfo.widths[iconId], this.game.screenHeight - this.game.imageInfo.heights[iconId], 0, 0);
   }

   public final void drawProgressPage() {
      this.game.resetClip(false);
      // Width is menuScale*4 plus a quarter of the screen, capped at seven eighths of it; e.g.
      // width 240 and menuScale 10 give min(100, 210) = 100. Shift binds looser than minus, so the
      // x below is (240-100)/2 = 70.
      int panelWidth = Math.min((this.game.menuScale << 2) + (this.game.screenWidth >> 2), this.game.screenWidth - (this.game.screenWidth >> 3));
      int panelHeight = this.game.fontHeight + (this.game.screenHeight >> 5) + 6;
      int panelX = this.game.screenWidth - panelWidth >> 1;
      int panelY = this.game.screenHeight >> 4;
      this.game.drawFrame(panelX, panelY, panelWidth, panelHeight);
      String title = "读取进度";
      this.game.drawOutlinedText(title, panelX + (panelWidth - this.game.font.stringWidth(title) >> 1), panelY + (panelHeight - this.game.fontHeight >> 1), 0, 16777215);
      int rowWidth = this.game.screenWidth - (this.game.screenWidth >> 4);
      int rowY = panelY + panelHeight + 2;
      // Height left below the title, minus fontHeight + 6, is split into three equal rows; the
      // loop draws lastSaveSlot + 1 rows at that height with 2-pixel gaps.
      int rowHeight = (this.game.screenHeight - rowY - this.game.fontHeight - 6) / 3;
      int rowX = this.game.screenWidth - rowWidth >> 1;

      for(int row = 0; row <= this.game.lastSaveSlot; ++row) {
         if(this.game.slotIndex == row) {
            this.game.drawSelectedBox(rowX, rowY, rowWidth, rowHeight);
         } else {
            this.game.drawBox(rowX, rowY, rowWidth, rowHeight);
         }

         int color = this.game.normalColor;
         if(this.game.slotIndex == row) {
            color = this.game.selectedColor;
         }

         this.game.setColor(color);
         int bracket;
         if((bracket = this.game.saveSlotNames[row].indexOf("[")) == -1) {
            this.game.drawText(this.game.saveSlotNames[row], rowX + (rowWidth - this.game.font.stringWidth(this.game.saveSlotNames[row]) >> 1), rowY + (rowHeight - this.game.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
         } else {
            // labels with a bracket are drawn on two lines
            String firstLine = this.game.saveSlotNames[row].substring(0, bracket);
            // The second part keeps the bracket and is centred half a fontHeight further left; the
            // two lines are centred as a pair within the row.
            String secondLine = this.game.saveSlotNames[row].substring(bracket);
            this.game.drawText(firstLine, rowX + (rowWidth - this.game.font.stringWidth(firstLine) >> 1), rowY + (rowHeight - (this.game.fontHeight << 1) >> 1), Graphics.TOP | Graphics.LEFT);
            this.game.drawText(secondLine, rowX + (rowWidth - this.game.font.stringWidth(secondLine) - this.game.fontHeight >> 1), rowY + (rowHeight - (this.game.fontHeight << 1) >> 1) + this.game.fontHeight, Graphics.TOP | Graphics.LEFT);
         }

         rowY += rowHeight + 2;
      }

      this.drawBackButton();
      this.drawNextButton();
   }

   public final void drawSoundPage() {
      this.game.resetClip(false);
      int panelWidth = Math.min((this.game.menuScale << 2) + (this.game.screenWidth >> 2), this.game.screenWidth - (this.game.screenWidth >> 3));
      int panelHeight = this.game.fontHeight + (this.game.screenHeight >> 5) + 6;
      int panelX = this.game.screenWidth - panelWidth >> 1;
      int panelY = this.game.screenHeight >> 4;
      this.game.drawFrame(panelX, panelY, panelWidth, panelHeight);
      String title = "声音设置";
      this.game.drawOutlinedText(title, panelX + (panelWidth - this.game.font.stringWidth(title) >> 1), panelY + (panelHeight - this.game.fontHeight >> 1), 0, 16777215);
      // Two fixed 160-pixel rows, each two font heights tall, are centred as a block with a
      // 2-pixel gap; e.g. screenHeight 320 and fontHeight 16 give rowY = (320 - 66) / 2 = 127.
      int rowHeight = this.game.fontHeight << 1;
      int rowX = this.game.screenWidth - 160 >> 1;
      int rowY = this.game.screenHeight - ((rowHeight << 1) + 2) >> 1;
      this.game.resetClip(false);

      for(int row = 0; row <= 1; ++row) {
         // saveMode 0 highlights the "声音开启" (on) row and 1 the "声音关闭" (off) row.
         if(this.game.saveMode == row) {
            this.game.drawSelectedBox(rowX, rowY, 160, rowHeight);
         } else {
            this.game.drawBox(rowX, rowY, 160, rowHeight);
         }

         if(this.game.saveMode == row) {
            this.game.setColor(this.game.selectedColor);
         } else {
            this.game.setColor(this.game.normalColor);
         }

         String label = "声音";
         if(row == 0) {
            label = label + "开启";
         } else if(row == 1) {
            label = label + "关闭";
         }

         this.game.drawText(label, rowX + (160 - this.game.font.stringWidth(label) >> 1), rowY + (rowHeight - this.game.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
         rowY += rowHeight + 2;
      }

      this.drawBackButton();
      this.drawNextButton();
   }

   GameCanvas game = null;
   int[] menuIds;

   public final void drawItemList(int x, int y) {
      int first = this.game.scrollStart;
      int end = this.game.scrollStart + this.game.visibleRows >= this.game.textLineCount?this.game.textLineCount:this.game.scrollStart + this.game.visibleRows;
      this.game.resetClip(false);

      for(int row = first; row < end; ++row) {
         this.game.currentText = this.game.textLines[row];
         this.game.drawText(this.game.currentText, x, y + (row - first) * (this.game.fontHeight + 2), Graphics.TOP | Graphics.LEFT);
      }

   }
}
