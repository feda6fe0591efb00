/*
 * Shows paged dialogue in a box at the bottom of the screen, with an optional portrait and
 * selectable choice lines. Callers fill paragraphs, iconKinds and iconIds, raise requestedPage by one,
 * and call layoutLines. layoutLines wraps the current paragraph into the wrapped line buffers and
 * reads inline markup for line breaks, choices and colours. drawText then paints the box and the
 * first charIndex characters of that page. While owner.mode is 411, selectNext and selectPrev
 * move between choice lines, and takeSelection returns the chosen number.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Menu {
   GameCanvas owner;
   boolean busy = false;
   private int width;
   private int textHeight;
   private int startY;
   private int baseY;
   boolean compact;
   boolean leftAligned;
   byte[] iconKinds;
   short[] iconIds;
   StringBuffer[] paragraphs;
   /**
    * Count of page characters revealed so far. drawText shows only this many, and its lowest
    * values also drive the box's grow-in.
    */
   int charIndex = 0;
   private int paraIndex = 0;
   /**
    * Page request counter. layoutLines builds pages until produced catches up, so raising this by
    * one asks for the next page. produced starts at -1, which means no page is built yet.
    */
   int requestedPage = 0;
   private int produced = -1;
   private int startChar = 0;
   /**
    * startChar is where the current page began in the paragraph. resumeChar is where the next page
    * will begin.
    */
   private int resumeChar = 0;
   private Vector tagColors;
   private Vector tagPositions;
   /**
    * Parallel arrays of six-digit hex colours and the page-wide character offsets where each
    * colour takes effect. Both are null when the page has no colour tags.
    */
   private StringBuffer[] tagText;
   private int[] tagStarts;
   /**
    * 1 puts the portrait at the right edge of the box and 0 at the left. It keeps its value when a
    * page starts with no known name.
    */
   private int speaker = 1;
   private int textColor = 0;
   /**
    * The colour each draw starts in: the game's text colour (/Var), then the last colour tag of the
    * previous page.
    */
   private int lastColor;
   /**
    * Holds the choice number of each line, or -1 for a plain line. selection is the index of the
    * highlighted line.
    */
   private int[] choices;
   private int selection = 0;
   int charCount = 0;
   private int row = 0;
   private StringBuffer[] wrapped;

   public Menu(GameCanvas owner) {
      this.owner = owner;
      this.width = this.owner.screenWidth;
      // The box height covers every line plus padding above and below. For example, 4 lines of 14
      // with padY 7 give 70, and baseY then puts the box flush with the screen bottom.
      this.textHeight = this.owner.fontHeight * this.owner.maxLines + (this.owner.padY << 1);
      this.startY = 0;
      this.baseY = this.owner.screenHeight - this.textHeight;
      this.wrapped = new StringBuffer[this.owner.maxLines];
      this.lastColor = this.owner.textColor;
   }

   /**
    * Does nothing until paragraphs is set. Otherwise it paints the panel, the paragraph's
    * portrait, and the revealed text line by line. When the sprite indices exist, it also draws
    * corner pieces and a cursor.
    */
   public final void drawText() {
      if (this.paragraphs == null) {
         return;
      }

      int boxY = this.baseY;
      if (this.compact) {
         boxY = this.baseY >> 1;
      }

      // The box grows to full size while the first characters of a page appear
      int scale = 100;
      if (this.charIndex < 7 && this.requestedPage == 0) {
         if (this.charIndex == 0) {
            scale = 20;
         } else if (this.charIndex == 1) {
            scale = 50;
         } else if (this.charIndex == 2) {
            scale = 80;
         } else if (this.charIndex == 3) {
            scale = 94;
         } else if (this.charIndex == 4) {
            scale = 98;
         } else if (this.charIndex == 5) {
            scale = 99;
         } else if (this.charIndex == 6) {
            scale = 100;
         }
      }

      // The box is centred on its full-size slot. At width 240 with charIndex 1, the scale is 50,
      // which gives boxWidth 120 and boxX 60. Only the first page animates, because requestedPage is
      // still 0 there.
      int boxWidth = scale * this.width / 100;
      int boxHeight = scale * this.textHeight / 100;
      int boxX = 0 + (this.width >> 1) - (boxWidth >> 1);
      int top = boxY + (this.textHeight >> 1) - (boxHeight >> 1);
      this.owner.drawFrame(boxX, top, boxWidth, boxHeight);
      short icon = this.iconIds[this.paraIndex];
      byte kind = this.iconKinds[this.paraIndex];
      // Kind 1 draws a still icon from images. Kind 2 draws an atlas sprite whose 1-based frame
      // follows stateTimer. Both sit on top of the box, at the right when speaker is 1.
      if (icon >= 0) {
         if (kind == 1) {
            int iconX = boxX;
            if (this.speaker == 1) {
               iconX += boxWidth - this.owner.images.widths[icon];
            }

            this.owner.drawImage(this.owner.images.images[icon], iconX, top - this.owner.images.heights[icon], Graphics.TOP | Graphics.LEFT);
         } else if (kind == 2) {
            if (icon >= 0) {
               int iconX = boxX;
               if (this.speaker == 1) {
                  iconX += boxWidth - this.owner.imageInfo.widths[icon];
               }

               this.owner.drawSprite(null, icon, this.owner.stateTimer % this.owner.imageInfo.frameCounts[icon] + 1, iconX, top - this.owner.imageInfo.heights[icon], 0, 0);
            }
         }
      }

      int textX = boxX + this.owner.padX;
      int textY = top + this.owner.padY;
      int highlightWidth = this.width - (textX << 1);
      int lineCount = this.wrapped.length;
      this.owner.resetClip(false);
      // visible is the reveal budget. drawn counts the characters of earlier lines, so each line
      // shows at most visible minus drawn.
      int visible = this.charIndex;
      int drawn = 0;
      // The colour resets to the carried-over value on every draw, because the tag index advances
      // across lines.
      this.textColor = this.lastColor;
      int tag = 0;
      int tagCount = 0;
      if (this.tagText != null) {
         tagCount = this.tagText.length;
      }

      if (this.compact) {
         // Compact text is centred on the rows used, with an offset of (textHeight -
         // fontHeight*(row+1)) >> 1 that is never below padY. With 70, 14 and row 0, the offset is
         // 28.
         textY = top + Math.max(this.owner.padY, this.textHeight - this.owner.fontHeight * (this.row + 1) >> 1);
      }

      for (int line = 0; drawn < visible && line < lineCount; ++line) {
         if (this.compact && !this.leftAligned) {
            int lineWidth = this.owner.smallFont.stringWidth(this.wrapped[line].toString());
            // Each line is centred horizontally but never starts left of the padded box edge.
            textX = Math.max(boxX + this.owner.padX, this.width - lineWidth >> 1);
         }

         // Only a choice line that is also the selected line gets the pulsing highlight bar.
         if (this.choices[line] >= 0 && line == this.selection) {
            this.owner.setColor(this.owner.pulseColor());
            this.owner.fillRect(textX, textY, highlightWidth, this.owner.fontHeight);
         }

         this.owner.setColor(this.textColor);
         int length = this.wrapped[line].length();
         int shown = Math.min(visible - drawn, length);
         if (this.tagText != null) {
            int partX = textX;
            int end;

            // Draw the line in runs, switching colour at each tag position
            for (int start = 0; start < shown; start = end) {
               // Tag offsets count across the whole page, so they are compared with drawn + start.
               // For tags at 0 and 5 over the line abcdefgh, characters 0..5 take the first colour
               // and 5..8 the second. Text before the first tag uses the carried-over colour.
               if (this.tagStarts[tag] <= drawn + start) {
                  this.textColor = Integer.parseInt(this.tagText[tag].toString(), 16);
                  if (tag < tagCount - 1) {
                     ++tag;
                     end = Math.min(shown, this.tagStarts[tag] - drawn);
                  } else {
                     end = shown;
                  }
               } else {
                  end = Math.min(shown, this.tagStarts[tag] - drawn);
               }

               if (end - start > 0) {
                  String part = this.wrapped[line].toString().substring(start, end);
                  this.owner.setColor(this.textColor);
                  this.owner.drawText(part, partX, textY, Graphics.TOP | Graphics.LEFT);
                  partX += this.owner.smallFont.stringWidth(part);
               }
            }
         } else {
            String text = this.wrapped[line].toString();
            if (shown < length) {
               text = text.substring(0, shown);
            }

            this.owner.drawText(text, textX, textY, Graphics.TOP | Graphics.LEFT);
         }

         // drawn grows by the full line length, not by what was shown, so the budget is used up
         // one line at a time.
         drawn += length;
         textY += this.owner.fontHeight;
      }

      // A negative sprite index for a corner or the cursor stops the rest from drawing. These
      // pieces are placed against the full-size box width and height, not the scaled ones.
      int topLeft = this.owner.profile.spriteIds[51];
      if (topLeft < 0) {
         return;
      }

      int bottomRight = this.owner.profile.spriteIds[52];
      if (bottomRight < 0) {
         return;
      }

      this.owner.drawSprite(null, topLeft, 1, boxX, top - 1, 0, 0);
      this.owner.drawSprite(null, bottomRight, 1, boxX + this.width - this.owner.imageInfo.widths[bottomRight], top + this.textHeight - this.owner.imageInfo.heights[bottomRight] + 1, 0, 0);
      int cursor = this.owner.profile.spriteIds[67];
      if (cursor < 0) {
         return;
      }

      // The cursor frame advances every 4 ticks. With 3 frames, stateTimer 0-3 shows frame 1, 4-7
      // shows frame 2, and 8-11 shows frame 3.
      this.owner.drawSprite(null, cursor, (this.owner.stateTimer % (this.owner.imageInfo.frameCounts[cursor] << 2) >> 2) + 1, boxX + this.width - 6 - this.owner.imageInfo.widths[cursor], top + this.textHeight - 5 - this.owner.imageInfo.heights[cursor] + 1, 0, 0);
   }

   /**
    * Builds pages until produced equals requestedPage, so pages skipped by a jump are built and
    * thrown away. Each page first clears the line buffers, the choice marks and the selection. The
    * method returns false, after a reset, once the last paragraph is used up.
    */
   public final boolean layoutLines() {
      boolean more = true;

      while (this.requestedPage > this.produced) {
         this.busy = true;
         this.row = 0;
         int lineCount = this.wrapped.length;
         this.choices = new int[lineCount];
         this.selection = -1;
         int lineWidth = 0;
         // Lines wrap so that two CJK glyph widths of margin are kept, for example 240 - 2*14 =
         // 212.
         int maxWidth = this.width - (this.owner.cjkWidth << 1);

         for (int line = 0; line < lineCount; ++line) {
            this.wrapped[line] = new StringBuffer();
            this.choices[line] = -1;
         }

         ++this.produced;
         this.startChar = this.resumeChar;
         int length = this.paragraphs[this.paraIndex].length();
         // If a page would start past the paragraph's end, it moves to the start of the next
         // paragraph. If no paragraph is left, the menu is cleared.
         if (this.startChar >= length) {
            this.startChar = 0;
            this.resumeChar = 0;
            if (this.paraIndex + 1 >= this.paragraphs.length) {
               more = false;
               this.reset();
               return more;
            }

            ++this.paraIndex;
            length = this.paragraphs[this.paraIndex].length();
         }

         int pos = this.startChar;
         this.tagColors = new Vector();
         this.tagPositions = new Vector();

         while (pos < length) {
            char ch = this.paragraphs[this.paraIndex].charAt(pos);
            // A newline ends the row. When the rows run out, pos is already past the newline, so
            // the next page starts on the text that follows it.
            if (ch == '\n') {
               ++this.row;
               lineWidth = 0;
               ++pos;
               if (this.row >= lineCount) {
                  break;
               }
            } else if (ch == '^') {
               ++pos;
            } else if (ch == '|') {
               // "|n^" makes the current line choice n
               String text = this.paragraphs[this.paraIndex].toString();
               int end = text.indexOf("^", pos);
               String number = text.substring(pos + 1, end);
               // The text before the marker stays on this row as choice n, and the marker ends the
               // row. If n is not a number it is stored as -1, so that row can never be selected.
               // The first choice row becomes the initial selection, and mode 411 turns on
               // selectNext and selectPrev.
               int choice = parseIndex(number);
               if (this.selection < 0) {
                  this.selection = this.row;
               }

               this.choices[this.row] = choice;
               this.owner.mode = 411;
               this.compact = false;
               this.leftAligned = false;
               pos = end;
               ++this.row;
               lineWidth = 0;
               ++pos;
               if (this.row >= lineCount) {
                  break;
               }
            } else if (ch == '#' && this.paragraphs[this.paraIndex].length() - pos >= 7) {
               // "#RRGGBB" changes the text colour from this position on
               String color = this.paragraphs[this.paraIndex].toString().substring(pos + 1, pos + 7);
               // The tag offset is the number of characters already laid out on this page. For
               // example, ab#FF0000cd records FF0000 at offset 2. The seven tag characters
               // themselves are not displayed.
               int position = 0;

               for (int line = 0; line <= this.row; ++line) {
                  position += this.wrapped[line].length();
               }

               this.tagPositions.addElement(new Integer(position));
               this.tagColors.addElement(new StringBuffer(color));
               pos += 6;
               ++pos;
            } else {
               // Characters are measured one at a time, and a character that overflows maxWidth
               // starts the next row. If no row is left, pos stays on that character so the next
               // page begins with it.
               int charWidth = this.owner.smallFont.charWidth(ch);
               lineWidth += charWidth;
               if (lineWidth <= maxWidth) {
                  this.wrapped[this.row].append(ch);
                  ++pos;
               } else {
                  ++this.row;
                  lineWidth = charWidth;
                  if (this.row >= lineCount) {
                     break;
                  }

                  this.wrapped[this.row].append(ch);
                  ++pos;
               }
            }
         }

         this.resumeChar = pos;
         // This is read before the tag arrays are rebuilt below, so the final colour of the
         // previous page carries over.
         if (this.tagText != null) {
            this.lastColor = Integer.parseInt(this.tagText[this.tagText.length - 1].toString(), 16);
         }

         this.charCount = 0;

         for (int line = 0; line < this.wrapped.length; ++line) {
            this.charCount += this.wrapped[line].length();
         }

         if (this.selection >= 0) {
            this.charIndex = this.charCount;
         }

         int tagCount = this.tagColors.size();
         if (tagCount > 0) {
            this.tagText = new StringBuffer[tagCount];
            this.tagStarts = new int[tagCount];
            int last = -1;

            // Tags at the same position collapse into one
            for (int index = 0; index < tagCount; ++index) {
               int position = ((Integer) this.tagPositions.elementAt(index)).intValue();
               // Consecutive tags at the same offset share one entry, and the later colour wins,
               // so offsets 0, 0 and 5 become 0 and 5. The arrays are then trimmed to the entries
               // used.
               if (last < 0 || position != this.tagStarts[last]) {
                  ++last;
               }

               if (last >= 0) {
                  this.tagStarts[last] = position;
                  this.tagText[last] = (StringBuffer) this.tagColors.elementAt(index);
               }
            }

            ++last;
            StringBuffer[] texts = new StringBuffer[last];
            int[] starts = new int[last];

            for (int index = 0; index < last; ++index) {
               texts[index] = this.tagText[index];
               starts[index] = this.tagStarts[index];
            }

            this.tagText = texts;
            this.tagStarts = starts;
         } else {
            this.tagText = null;
            this.tagStarts = null;
         }

         // The speaker's name at the start of the page decides which side the portrait goes
         String firstLine = this.wrapped[0].toString();
         // A name counts when the first line starts with it, or holds it at index 7, followed by a
         // full-width colon. namedSpeakers picks which set of names is checked.
         if (this.owner.namedSpeakers) {
            if (firstLine.startsWith("迪莫：") || firstLine.indexOf("迪莫：") == 7) {
               this.speaker = 1;
            } else if (firstLine.startsWith("安雅：") || firstLine.indexOf("安雅：") == 7 || firstLine.startsWith("犹拉：") || firstLine.indexOf("犹拉：") == 7) {
               this.speaker = 0;
            }
         } else {
            if (firstLine.startsWith("周星星：") || firstLine.indexOf("周星星：") == 7) {
               this.speaker = 0;
            } else if (firstLine.startsWith("乔芬：") || firstLine.indexOf("乔芬：") == 7 || firstLine.startsWith("如花：") || firstLine.indexOf("如花：") == 7 || firstLine.startsWith("楼主：") || firstLine.indexOf("楼主：") == 7 || firstLine.startsWith("何先生：") || firstLine.indexOf("何先生：") == 7 || firstLine.startsWith("舞美人：") || firstLine.indexOf("舞美人：") == 7 || firstLine.startsWith("海涛：") || firstLine.indexOf("海涛：") == 7 || firstLine.startsWith("鹰侠：") || firstLine.indexOf("鹰侠：") == 7 || firstLine.startsWith("神仙姐姐：") || firstLine.indexOf("神仙姐姐：") == 7 || firstLine.startsWith("神秘人：") || firstLine.indexOf("神秘人：") == 7 || firstLine.startsWith("谢当娜：") || firstLine.indexOf("谢当娜：") == 7) {
               this.speaker = 1;
            }
         }
      }

      return more;
   }

   /**
    * Returns to the idle state. drawText draws nothing until paragraphs is set again, the page
    * counters restart, and mode becomes 401. The wrapped buffers and the box sizes are kept.
    */
   private void reset() {
      this.busy = false;
      this.compact = false;
      this.leftAligned = false;
      this.charIndex = 0;
      this.paraIndex = 0;
      this.requestedPage = 0;
      this.produced = -1;
      this.startChar = 0;
      this.resumeChar = 0;
      this.tagColors = null;
      this.tagPositions = null;
      this.tagText = null;
      this.tagStarts = null;
      this.speaker = 1;
      this.lastColor = this.owner.textColor;
      this.iconKinds = null;
      this.iconIds = null;
      this.paragraphs = null;
      this.choices = null;
      this.selection = 0;
      this.charCount = 0;
      this.row = 0;
      this.owner.mode = 401;
   }

   /**
    * Requires a page with at least one choice, so that selection indexes choices. The menu is
    * fully reset after the choice is read.
    */
   public final int takeSelection() {
      int choice = this.choices[this.selection];

      for (int index = 0; index < this.choices.length; ++index) {
         this.choices[index] = -1;
      }

      this.reset();
      return choice;
   }

   /**
    * Moves to the next choice row below and stays put after the last one. Does nothing unless
    * mode is 411.
    */
   public final void selectNext() {
      if (this.owner.mode != 411) {
         return;
      }

      int count = this.choices.length;

      for (int line = this.selection + 1; line < count; ++line) {
         if (this.choices[line] >= 0) {
            this.selection = line;
            return;
         }
      }
   }

   /**
    * Moves to the previous choice row and stays put at the first one.
    */
   public final void selectPrev() {
      if (this.owner.mode != 411) {
         return;
      }

      for (int line = this.selection - 1; line >= 0; --line) {
         if (this.choices[line] >= 0) {
            this.selection = line;
            return;
         }
      }
   }

   /**
    * Any parse failure, an empty string included, gives -1.
    */
   private static int parseIndex(String text) {
      try {
         return Integer.parseInt(text);
      } catch (Exception e) {
         return -1;
      }
   }
}
