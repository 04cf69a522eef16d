import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static long currentTime;
   public static long previousTime;
   public static long[] timers;
   public static long deltaTime;
   private static boolean paused;
   public static int loadStep;
   public static GameCanvas instance;
   public static boolean soundEnabled;
   private static long pauseStartTime;
   private static long totalPauseTime;
   public static int screenWidth;
   public static int screenHeight;
   private static byte pendingAction;
   private static final short[] textIds;
   public static SpriteSheet[] sheets;
   public static int frameCount;
   public static int gameMode;
   public static boolean vibrationEnabled;
   public static byte language;
   public static short[] levelData;
   public static Animation[] animations;
   public static byte[] saveData;
   public static int score;
   public static int highScore;
   public static int level;
   public static short lives;
   public static Image background;
   public static int offsetX;
   public static int offsetY;
   public static int menuIndex;
   public static int menuCount;
   public static int scrollPosition;
   public static int keyCode;
   public static int keyRepeatCount;
   public static int keyHoldTime;
   public static int[] menuItems;
   public static int subState;
   public static Animation[] powerUps;
   public static int[] scores;
   public static int[] positions;
   public static int playerX;
   public static int playerY;
   public static int playerDirection;
   public static int nextDirection;
   public static int playerSpeed;
   public static int moveStep;
   public static int boxAnimStep;
   public static byte boxAnimStyle;
   public static boolean showCounts;
   public static int gameType;
   public static int screenState;
   public static boolean[] powerUpActive;
   public static Animation[] powerUpEffects;
   public static Animation[] powerUpOverlays;
   public static boolean showAltMessage;
   public static int bonusCount;
   public static int countOffsetX;
   public static int countOffsetY;
   public static int hudIconWidth;
   public static int hudIconHeight;
   public static int stockOffsetX;
   public static int stockOffsetY;
   public static int[] digitWidths;
   public static Animation[] hudIcons;
   public static short[][] bonusValues;
   public static int[][] bonusTimers;
   public static int dialogStep;
   public static int dialogProgress;
   public static int countEffect;
   public static int iconEffect;
   public static int secondRowEffect;
   public static int titleEffect;
   public static int unlockedItems;
   public static boolean hudDirty;
   public static boolean[] hudSlotDirty;
   public static int[] dialogOrder;
   public static int[] powerUpTypes;
   public static final int[] powerUpTable;
   public static int divQuotient;
   public static int divRemainder;
   public static char[] digitTable;

   public static boolean isRectOverlapping(int srcX, int srcY, int srcW, int srcH, int destX, int destY, int destW, int destH) {
      int srcRight = srcX + srcW;
      int srcBottom = srcY + srcH;
      int destRight = destX + destW;
      int destBottom = destY + destH;
      // Edges are inclusive: rectangles that only touch, such as srcRight == destX, count as
      // overlapping.
      if(destX <= srcRight) {
         if(destRight < srcX) {
            return false;
         } else if(destY > srcBottom) {
            return false;
         } else {
            return destBottom >= srcY;
         }
      } else {
         return false;
      }
   }

   private static void resetRendererAndClock() {
      TextRenderer.reset();
      TextRenderer.setReady(true);
      now();
   }

   public static void resetRenderer() {
      TextRenderer.reset();
   }

   private static void updateClock() {
      now();
   }

   public static void resetRendererIfNeeded() {
      if(subState != 9 && subState != 7) {
         TextRenderer.reset();
      }
   }

   private static void setPowerUpCounts(int count) {
      for(int i = 0; i < 3; i++) {
         powerUps[i].setCount(count);
      }
   }

   public static boolean hasPowerUp(int powerUp) {
      return powerUps[powerUp].getCount() > 0;
   }

   public static boolean activatePowerUp(int powerUp) {
      boolean activated = false;
      // Nothing changes and false is returned during level completion, while the power-up is
      // already on, or when none is in stock.
      if(!isLevelComplete() && !isPowerUpActive(powerUp) && hasPowerUp(powerUp)) {
         activated = true;
         powerUps[powerUp].consume(1);
         powerUpActive[powerUp] = true;
         // Only power-up 0 starts an effect and changes player state when activated.
         if(powerUp == 0) {
            startPowerUpEffect();
            updatePlayerState();
         }
         invalidateHud();
      }
      return activated;
   }

   private static boolean isPowerUpActive(int powerUp) {
      return powerUpActive[powerUp];
   }

   public static void deactivatePowerUp(int powerUp) {
      powerUpActive[powerUp] = false;
      invalidateHud();
   }

   // Splits value into its last decimal digit (divRemainder) and value / 10 (divQuotient) without division.
   private static void divideBy10(int value) {
      // The product's top bits, masked to a byte, index digitTable, so digitTable must cover every
      // index this expression can produce.
      divRemainder = 429496729 * value + (value >>> 1) + (value >>> 3) >>> 28 & 0xff;
      divRemainder = digitTable[divRemainder];
      // Subtracting the remainder makes the value a multiple of 10, so after halving it is an
      // exact multiple of 5, which the multiply turns into the exact quotient.
      divQuotient = (value - divRemainder >> 1) * -858993459;
   }

   private static void updateHudIcon(int slot) {
      int offset = 0;
      if(gameMode != 80) {
         offset = 1;
      }
      int baseAnimation;
      // Animation 36 marks an active power-up and 34 an inactive one; outside mode 80 one is added
      // to either.
      if(!powerUpActive[slot] && (!powerUps[slot].isActive() || gameMode != 80)) {
         baseAnimation = 34;
      } else {
         baseAnimation = 36;
      }
      hudIcons[slot].setAnimation(baseAnimation + offset);
   }

   private static void updateHudIcons() {
      for(int i = 0; i < 3; i++) {
         updateHudIcon(i);
         hudIcons[i].update();
      }
   }

   private static void updateBonusTimers(long elapsed) {
      if(gameMode == 80) {
         for(int slot = 2; slot >= 0; slot--) {
            for(int k = 0; k < 2; k++) {
               if(bonusValues[slot][k] != 0) {
                  // The slot to the right is repainted too while a bonus is pending.
                  invalidateWithRight(slot);
                  // Timers start at 5000 in addBonus and the value is cleared once they fall below
                  // 1000, so a bonus shows for about four seconds of game time.
                  bonusTimers[slot][k] = (int)(bonusTimers[slot][k] - elapsed);
                  if(bonusTimers[slot][k] < 1000) {
                     bonusValues[slot][k] = 0;
                  }
               }
            }
         }
      }
   }

   private static void initHudIcon(int slot, int type) {
      if(hudIcons[slot] == null) {
         // powerUpTable holds four entries per type: entry 0 is the sheet index and entry 2 the
         // variant.
         hudIcons[slot] = new Animation(149, powerUpTable[type * 4 + 0]);
      }
      hudIcons[slot].sheetIndex = powerUpTable[type * 4 + 0];
      hudIcons[slot].setVariant(powerUpTable[type * 4 + 2]);
      // Switching the icon type drops any pending bonuses for the slot.
      bonusValues[slot][0] = 0;
      bonusTimers[slot][0] = 0;
      bonusValues[slot][1] = 0;
      bonusTimers[slot][1] = 0;
   }

   public static void addBonus(int slot, int amount, boolean second) {
      int index = second ? 1 : 0;
      // Repeated bonuses add up, and each one restarts the display timer.
      bonusValues[slot][index] += (short)amount;
      bonusTimers[slot][index] = 5000;
      invalidateHudSlot(slot);
   }

   private static void updatePowerUpOverlays() {
      if(powerUpOverlays != null) {
         for(int i = 0; i < 3; i++) {
            powerUpOverlays[i].update();
         }
      }
   }

   // Slot 0 is drawn in the middle, slot 1 on the left and slot 2 on the right.
   private static void invalidateWithLeft(int slot) {
      invalidateHudSlot(slot);
      // Slot 0, drawn in the middle, has slot 1 to its left; slot 2 has slot 0.
      if(slot == 0) {
         invalidateHudSlot(1);
      } else if(slot == 2) {
         invalidateHudSlot(0);
      }
   }

   private static void invalidateWithRight(int slot) {
      invalidateHudSlot(slot);
      if(slot == 1) {
         invalidateHudSlot(0);
      } else if(slot == 0) {
         invalidateHudSlot(2);
      }
   }

   private static void invalidateActiveSlots() {
      for(int slot = 2; slot >= 0; slot--) {
         if(isPowerUpActive(slot) || powerUps[slot].isActive() && gameMode == 80) {
            invalidateWithLeft(slot);
         }
      }
   }

   private static void checkSkipKey() {
      if(isKeyPressed(16384L, 16384L)) {
         GameUi.openScreen(17);
         changeState(3);
      }
   }

   // Sorts the three values in descending order and passes the indices of the values in that order.
   public static void rankPowerUps(int first, int second, int third) {
      int[] order = new int[3];
      order[0] = first;
      order[1] = second;
      order[2] = third;
      // One bubble pass moves the smallest of three values to the end, and the single compare
      // after it orders the first two, which fully sorts three values descending.
      for(int i = 0; i < 2; i++) {
         if(order[i] < order[i + 1]) {
            int swap = order[i];
            order[i] = order[i + 1];
            order[i + 1] = swap;
         }
      }
      if(order[0] < order[1]) {
         int swap = order[0];
         order[0] = order[1];
         order[1] = swap;
      }
      // Sorted values are mapped back to argument indices; each matched argument is set to -100 so
      // equal values get distinct indices. For (5, 9, 2) the order is 1, 0, 2.
      for(int i = 0; i < 3; i++) {
         if(order[i] == first) {
            order[i] = 0;
            first = -100;
         } else if(order[i] == second) {
            order[i] = 1;
            second = -100;
         } else if(order[i] == third) {
            order[i] = 2;
            third = -100;
         }
      }
      setDialogOrder(order[0], order[1], order[2]);
   }

   private static void unlockItem(int item) {
      unlockedItems |= 1 << item;
   }

   public static boolean isItemUnlocked(int item) {
      // Cheat 1 or GameUi.allUnlocked reports every item as unlocked; otherwise item must be 0..31
      // to fit the bit mask.
      if(!isCheatActive(1) && !GameUi.allUnlocked) {
         return (unlockedItems & 1 << item) != 0;
      }
      return true;
   }

   public static void invalidateHud() {
      hudDirty = true;
      for(int i = 0; i < 3; i++) {
         invalidateHudSlot(i);
      }
   }

   public static void invalidateHudSlot(int slot) {
      hudSlotDirty[slot] = true;
   }

   private static void setGameClip(Graphics graphics) {
      // The top 20-pixel HUD band is kept out of the clip in mode 80 and in screen states 3 and 4.
      if(gameMode == 80) {
         graphics.setClip(0, 20, screenWidth, screenHeight - 20);
      } else {
         switch(screenState) {
         case 3:
         case 4:
            graphics.setClip(0, 20, screenWidth, screenHeight - 20);
            break;
         default:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            break;
         }
      }
   }

   private static void drawPowerUpDialog(Graphics graphics) {
      int[] bonusCounts = new int[3];
      bonusCounts[0] = 10;
      bonusCounts[1] = 5;
      bonusCounts[2] = 0;
      int iconWidth = sheets[7].getFrameWidth(1, 0);
      int marginX = screenWidth / 34;
      int marginY = screenHeight / 30;
      drawBox(graphics, marginX, marginY, screenWidth - marginX * 2, screenHeight - marginY * 2);
      // While the box is still animating, only the frame is drawn and none of the content.
      if(isBoxAnimating()) {
         return;
      }
      TextRenderer.setFont(0);
      // Height of the block: two text lines, a gap, and one icon row per power-up, used to centre
      // it vertically.
      int contentHeight = TextRenderer.lineHeight * 2 + screenHeight / 30;
      int playerRow = -1;
      for(int row = 0; row < 3; row++) {
         int powerUp = dialogOrder[row];
         contentHeight += sheets[powerUps[powerUp].sheetIndex].getFrameHeight(1, 0);
         if(powerUp == 0) {
            // The row where power-up 0 ranks picks the subtitle text (182 + row).
            playerRow = row;
         }
      }
      int top = (screenHeight - contentHeight) / 2;
      int boxMargin = getBoxMargin();
      int barX = marginX + boxMargin;
      int barWidth = screenWidth - (marginX + boxMargin) * 2;
      int barColor = 13843456;
      fillBar(graphics, barColor, barX, top - 1, barWidth, TextRenderer.lineHeight * 2 + 2);
      int titleId = 181;
      if(gameType == 10) {
         titleId = 185;
      } else if(gameMode == 80) {
         titleId = 103;
      }
      TextRenderer.drawText(graphics, titleId, screenWidth >> 1, top, 17);
      int subtitleY = top + TextRenderer.lineHeight;
      if(dialogStep >= 3) {
         TextRenderer.drawText(graphics, 182 + playerRow, screenWidth >> 1, subtitleY, 17);
         // A finished effect is set to -1 so it is not drawn again.
         if(isEffectDone(titleEffect)) {
            titleEffect = -1;
         }
         drawEffect(titleEffect, screenWidth >> 1, subtitleY + TextRenderer.lineHeight / 2);
      }
      int rowTop = subtitleY + (TextRenderer.lineHeight + screenHeight / 30);
      int rowHeight = sheets[7].getFrameHeight(1, 0);
      short savedVariant = sheets[7].variant;
      for(int i = 0; i < 4; i++) {
         sheets[7].variant = (short)powerUpTable[1 + i * 4 + 2];
         if(rowHeight < sheets[8].getFrameHeight(1, 0)) {
            rowHeight = sheets[8].getFrameHeight(1, 0);
         }
      }
      // The variant of sheet 7 is restored after the measuring loop changes it.
      sheets[7].variant = savedVariant;
      int lastRow = dialogStep;
      String times = " x ";
      for(int row = 0; row < 3 && row <= lastRow; row++) {
         int powerUp = dialogOrder[row];
         int iconX = (screenWidth - iconWidth) / 2;
         int barHeight = rowHeight * 4 / 5;
         int centerY = rowTop + rowHeight / 2;
         int width = barWidth;
         // Only rows up to dialogStep are shown; the current row's bar grows over 7 progress
         // steps, e.g. progress 3 gives 3/7 of the width.
         if(row == lastRow) {
            width = barWidth * dialogProgress / 7;
         }
         if(width > barWidth) {
            width = barWidth;
         }
         graphics.setColor(barColor);
         graphics.fillRect(barX, centerY - barHeight / 2, width, barHeight);
         // Icon and count appear only once a bar is full width.
         if(width != barWidth) {
            break;
         }
         powerUps[powerUp].setPosition(showCounts ? iconX : screenWidth >> 1, centerY + barHeight / 2);
         powerUps[powerUp].draw(graphics);
         int timesX = iconX + iconWidth;
         rowTop += rowHeight;
         if(showCounts) {
            sheets[7].drawFrame(graphics, 42, 0, timesX, centerY, 0);
         }
         int countX = timesX + (sheets[7].getFrameWidth(42, 0) / 2 + 1);
         String countText = new StringBuffer().append(times).append("").append(bonusCounts[row]).toString();
         int countEffectX = countX - sheets[7].getFrameWidth(42, 0) / 2;
         if(showCounts) {
            TextRenderer.drawString(graphics, countText, countX, centerY, 6);
         }
         int effect;
         int effectX;
         // Row 0 carries the count and icon effects, row 1 one centred effect, and row 2 none.
         if(row == 0) {
            if(isEffectDone(countEffect)) {
               countEffect = -1;
            }
            if(isEffectDone(iconEffect)) {
               iconEffect = -1;
            }
            drawEffect(countEffect, countEffectX, centerY + barHeight / 2);
            effect = iconEffect;
            effectX = iconX;
         } else {
            if(row != 1) {
               continue;
            }
            if(isEffectDone(secondRowEffect)) {
               secondRowEffect = -1;
            }
            effect = secondRowEffect;
            effectX = screenWidth / 2;
         }
         drawEffect(effect, effectX, centerY + barHeight / 2);
      }
      GameUi.drawSoftKeys(graphics, 1, 9);
   }

   private static void drawMessageScreen(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      TextRenderer.setFont(0);
      if(!showAltMessage) {
         TextRenderer.drawWrappedText(graphics, 200, 5, 0, screenWidth - 10, screenHeight / 2, 0, 3);
      } else {
         TextRenderer.drawWrappedText(graphics, 221, 5, 0, screenWidth - 10, screenHeight / 2, 0, 3);
      }
      // The second message blinks, drawn in 7 of every 15 frames.
      if(frameCount % 15 < 7) {
         TextRenderer.drawWrappedText(graphics, 106, 5, screenHeight / 2, screenWidth - 10, screenHeight / 2, 0, 3);
      }
   }

   public static void drawPowerUpEffect(Graphics graphics, int powerUp) {
      int animation = powerUpEffects[powerUp].animation;
      if(animation != -1) {
         powerUpEffects[powerUp].draw(graphics);
         if(isPowerUpActive(powerUp)) {
            int sheet = powerUpTable[powerUpTypes[powerUp] * 4 + 0];
            int frame = powerUpEffects[powerUp].frame;
            int frameId = sheets[sheet].getFrameId(animation, frame);
            int lastPart = sheets[sheet].getPartCount(frameId) - 1;
            int frameOffsetX = -sheets[sheet].getFrameOffsetX(frameId);
            int frameOffsetY = -sheets[sheet].getFrameOffsetY(frameId);
            int partX = frameOffsetX + sheets[sheet].getPartX(frameId, lastPart);
            int partY = frameOffsetY + sheets[sheet].getPartY(frameId, lastPart);
            int overlayX = partX + powerUpEffects[powerUp].getX();
            int overlayY = partY + powerUpEffects[powerUp].getY();
            powerUpOverlays[powerUp].setPosition(overlayX, overlayY);
            powerUpOverlays[powerUp].draw(graphics);
         }
      }
   }

   public static void drawHud(Graphics graphics, int count0, int count1, int count2) {
      // Bit 16 places the HUD at the top, bit 4 at the left.
      drawHudAt(graphics, count0, count1, count2, isHudAtTop() ? 16 : 4);
   }

   private static int[] getHudSlotPosition(int position, int anchor, int x, int y, int slotWidth, int rowHeight, int totalWidth, int areaHeight) {
      int[] result = new int[2];
      // Anchor bits 0x20 and 4 together stack the slots in a column at the bottom left, with
      // position 2 in the lowest row.
      if((anchor & 0x20) != 0 && (anchor & 4) != 0) {
         result[0] = x + 3;
         result[1] = screenHeight - GameUi.softKeyHeight - 2 - (2 - position) * rowHeight;
      } else if((anchor & 0x10) != 0) {
         // For a top anchor (bit 0x10) the icon is centred in its third of the width.
         result[0] = x + slotWidth / 2 + position * (totalWidth / 3) - (hudIconWidth >> 1);
         result[1] = y + rowHeight;
      } else if((anchor & 0x20) != 0) {
         result[0] = x + totalWidth / 3 / 2 + position * (totalWidth / 3) - (hudIconWidth >> 1);
         result[1] = areaHeight - GameUi.softKeyHeight - rowHeight / 2;
      } else {
         if((anchor & 4) != 0) {
            result[0] = x + 3;
         } else {
            if((anchor & 8) == 0) {
               // An anchor with none of the handled bits leaves the position at (0, 0).
               return result;
            }
            result[0] = screenWidth - slotWidth - 3;
         }
         result[1] = y + (hudIconHeight + 2) + position * rowHeight;
      }
      return result;
   }

   public static void drawHudAt(Graphics graphics, int count0, int count1, int count2, int anchor) {
      // Nothing is redrawn unless the whole HUD or at least one slot was marked dirty.
      boolean dirty = hudDirty;
      for(int slot = 0; slot < 3; slot++) {
         if(hudSlotDirty[slot]) {
            dirty = true;
         }
      }
      if(!dirty) {
         return;
      }
      graphics.setClip(0, 0, screenWidth, 20);
      // While the HUD is hidden the dirty flags are not cleared, so the band is filled again on
      // every call until the HUD shows.
      if(gameMode != 80 && (isShowingDialog() || isLevelIntro() || isLevelComplete() || isLevelFailed()) || gameMode == 50 || gameMode == 55
            || gameMode == 80 && (subState == 12 || subState == 13 || subState == 6 || subState == 1)) {
         if(anchor == 16) {
            graphics.setColor(5451520);
            graphics.fillRect(0, 0, screenWidth, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
         }
         return;
      }
      int[] counts = new int[3];
      counts[0] = count0;
      counts[1] = count1;
      counts[2] = count2;
      int areaHeight = screenHeight;
      int totalWidth = screenWidth - 0;
      // The +1 covers rounding: on a 176-pixel screen slots are 59 wide and together span 177, so
      // no column stays unfilled.
      int slotWidth = totalWidth / 3 + 1;
      int rowHeight = hudIconHeight;
      boolean hideStock = gameType == 10;
      graphics.setColor(5451520);
      if(hudDirty) {
         graphics.fillRect(0, 0, screenWidth, 20);
         hudDirty = false;
      }
      // Slot 0 is drawn at position 1, slot 1 at position 0, slot 2 at position 2.
      for(int slot = 2; slot >= 0; slot--) {
         if(hudSlotDirty[slot]) {
            int position = slot;
            if(slot < 2) {
               position = 1 - position;
            }
            graphics.fillRect(slotWidth * position, 0, slotWidth, 20);
         }
      }
      for(int slot = 2; slot >= 0; slot--) {
         if(hudSlotDirty[slot]) {
            int position = slot;
            if(slot < 2) {
               position = 1 - position;
            }
            int[] slotPosition = getHudSlotPosition(position, anchor, 0, 0, slotWidth, rowHeight, totalWidth, areaHeight);
            hudIcons[slot].setPosition(slotPosition[0], slotPosition[1]);
            updateHudIcon(slot);
            hudIcons[slot].draw(graphics);
         }
      }
      // Dirty flags are cleared only in this last pass, because the two earlier passes still need
      // them.
      for(int slot = 0; slot < 3; slot++) {
         if(hudSlotDirty[slot]) {
            hudSlotDirty[slot] = false;
            int position = slot;
            if(slot < 2) {
               position = 1 - position;
            }
            int[] slotPosition = getHudSlotPosition(position, anchor, 0, 0, slotWidth, rowHeight, totalWidth, areaHeight);
            int slotX = slotPosition[0];
            int slotY = slotPosition[1];
            int stock = powerUps[slot].getCount();
            boolean showCount = true;
            boolean showStock = true;
            for(int k = 0; k < 2; k++) {
               // A pending bonus replaces the number at its place: index 0 takes the stock
               // position, index 1 the count position.
               if(gameMode == 80 && bonusValues[slot][k] != 0) {
                  boolean atStock = k == 0;
                  if(atStock) {
                     showStock = false;
                  } else {
                     showCount = false;
                  }
                  int bonusOffsetX = atStock ? stockOffsetX : countOffsetX;
                  int bonusOffsetY = atStock ? stockOffsetY : countOffsetY;
                  // Bonus values blink, drawn in 5 of every 10 frames.
                  if(frameCount % 10 < 5) {
                     drawNumber(graphics, bonusValues[slot][k], slotX + bonusOffsetX, slotY + bonusOffsetY, true, 8, 1);
                  }
               }
            }
            // A negative count hides that slot's count.
            if(counts[slot] >= 0 && showCount) {
               drawNumber(graphics, counts[slot], slotX + countOffsetX, slotY + countOffsetY, false, 8, 1);
            }
            if(!hideStock && stock >= 0 && showStock) {
               drawNumber(graphics, stock, slotX + stockOffsetX, slotY + stockOffsetY, false, 8, 1);
            }
         }
      }
      setGameClip(graphics);
   }

   private static void drawNumber(Graphics graphics, int value, int x, int y, boolean signed, int anchor, int spacing) {
      // All ten digits of an int are always computed; digitCount ends as one past the highest
      // non-zero digit, so zero still draws a single "0".
      int[] digits = new int[10];
      int digitCount = 0;
      int rest = value > 0 ? value : -value;
      for(int i = 0; i < 10; i++) {
         divideBy10(rest);
         digits[i] = divRemainder;
         rest = divQuotient;
         if(digits[i] != 0) {
            digitCount = i + 1;
         }
      }
      int count = digitCount == 0 ? 1 : digitCount;
      int drawX = x;
      // With anchor bit 8, x is the right edge: digits are drawn from least significant leftwards,
      // then the sign is placed left of them.
      if((anchor & 8) != 0) {
         for(int i = 0; i < count; i++) {
            int digitX = drawX - digitWidths[digits[i]];
            sheets[19].drawFrame(graphics, 10 + digits[i], 0, digitX, y, 0);
            drawX = digitX + spacing;
         }
         if(signed) {
            if(value < 0) {
               // Sign frames use digitWidths[10] for negative values (frame 20) and
               // digitWidths[11] otherwise (frame 21), after the ten digit widths.
               int signX = drawX - digitWidths[10];
               sheets[19].drawFrame(graphics, 20, 0, signX, y, 0);
               return;
            }
            int signX = drawX - digitWidths[11];
            sheets[19].drawFrame(graphics, 21, 0, signX, y, 0);
            return;
         }
      } else {
         if(signed) {
            if(value < 0) {
               sheets[19].drawFrame(graphics, 20, 0, drawX, y, 0);
               drawX += digitWidths[10];
            } else {
               sheets[19].drawFrame(graphics, 21, 0, drawX, y, 0);
               drawX += digitWidths[11];
            }
         }
         // Without bit 8, x is the left edge: the optional sign comes first, then digits from most
         // significant rightwards.
         for(int i = count - 1; i >= 0; i--) {
            int digitX = drawX - spacing;
            sheets[19].drawFrame(graphics, 10 + digits[i], 0, digitX, y, 0);
            drawX = digitX + digitWidths[digits[i]];
         }
      }
   }

   private static void drawBox(Graphics graphics, int x, int y, int width, int height) {
      drawDefaultBox(graphics, x, y, width, height);
   }

   private static void drawDefaultBox(Graphics graphics, int x, int y, int width, int height) {
      drawAnimatedBox(graphics, x, y, width, height, -1259611263);
   }

   private static void drawAnimatedBox(Graphics graphics, int x, int y, int width, int height, int color) {
      if(boxAnimStep > 0) {
         // boxAnimStep counts down towards 0; step 2 draws the box at 4/6 of its size, and steps
         // of 6 or more give zero or negative size.
         int scale = 6 - boxAnimStep;
         switch(boxAnimStyle) {
         case 1:
            // Style 1 scales towards the bottom-left screen corner instead of the box centre.
            x = x * scale / 6;
            y = screenHeight - (screenHeight - y) * scale / 6;
            width = width * scale / 6;
            height = height * scale / 6;
            break;
         default:
            {
               int centerX = x + width / 2;
               int centerY = y + height / 2;
               width = width * scale / 6;
               height = height * scale / 6;
               x = centerX - width / 2;
               y = centerY - height / 2;
               break;
            }
         }
      }
      drawBoxFrame(graphics, x, y, width, height, color);
   }

   private static void drawBoxFrame(Graphics graphics, int x, int y, int width, int height, int color) {
      // The passed colour is kept only in mode 80 sub-state 16 or mode 90 screen state 5;
      // everywhere else a fixed colour replaces it.
      if((gameMode != 80 || subState != 16) && (gameMode != 90 || screenState != 5)) {
         color = -3501759;
      }
      graphics.setColor(4990996);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(16444301);
      // drawRect paints width + 1 pixels, so width - 3 keeps the outline one pixel inside the
      // outer fill on each side.
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      // Only the RGB bits are used; the top byte of the colour is dropped.
      graphics.setColor(color & 0xffffff);
      graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
   }
}
