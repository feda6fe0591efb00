/*
 * Runs one turn-based battle as a per-tick state machine keyed on game.phase, and reads and writes
 * the shared GameCanvas state. The caller fills sides, slots, unitIds, levels and canEscape; phase
 * 1 then calls prepareBattle to load the combatants and place them on screen. Each update first
 * calls tickUnits, which advances animations and plays queued attacks and casts, and reports
 * whether anything is still busy. The input phases (2 to 5) and the enemy logic (phase 7) only
 * queue actions. Phase 6 waits for that work to finish, then picks the next turn or starts the
 * result screen, and phases 9 to 13 run a shop reached from the command menu.
 */
import java.util.Vector;

public final class BattleController {
   /**
    * Used only by endBattle, to force a repaint of the host canvas before assets are reloaded.
    */
   private GameLoop host = null;
   GameCanvas game = null;
   private PressState keyInput = null;
   /**
    * Parallel arrays, one entry per combatant to place: side 0 puts an enemy and side 1 a party
    * member. Slot is the position within that side, and the last two are the npcTable index and
    * the level.
    */
   int[] sides;
   int[] slots;
   int[] unitIds;
   int[] levels;
   /**
    * Copied into battle.escapeOk when the battle is prepared; the escape command reads that copy.
    */
   boolean canEscape;

   /**
    * Only stores references. The encounter arrays and canEscape must be set before phase 1 reaches
    * prepareBattle.
    */
   public BattleController(GameLoop host, GameCanvas game, PressState keyInput) {
      this.host = host;
      this.game = game;
      this.keyInput = keyInput;
   }

   /**
    * Builds the battle from the encounter arrays and the current party. It collects every image
    * and animation id the fight needs into one ResourceLoader, fills stats and pivotY per slot,
    * lays out the party and the enemies, and loads all the collected ids at the end.
    */
   private void prepareBattle() {
      this.game.turnCount = 0;
      ResourceLoader loader = new ResourceLoader(this.game);
      // On device types 7, 1 and 3 it records which resource entries are loaded and the needed
      // flags; endBattle restores both from savedOpen and savedFlags when the battle is survived.
      if(this.game.deviceType == 7 || this.game.deviceType == 1 || this.game.deviceType == 3) {
         int resourceCount = this.game.imageInfo.resourceIds.length;
         this.game.savedOpen = new boolean[resourceCount];
         for(int i = 0; i < resourceCount; ++i) {
            if(this.game.imageInfo.entries[i] != null) {
               this.game.savedOpen[i] = true;
            } else {
               this.game.savedOpen[i] = false;
            }
         }

         int flagCount = this.game.images.ids.length;
         this.game.savedFlags = new boolean[flagCount];
         for(int i = 0; i < flagCount; ++i) {
            // Each flag is saved and then cleared, so the flag set starts empty before the battle
            // ids are added.
            this.game.savedFlags[i] = this.game.images.needed[i];
            this.game.images.needed[i] = false;
         }
      }

      this.game.battleRunning = true;
      this.game.actionKind = -1;
      // set when the battle setup places party members itself
      int partyGiven = 0;
      int enemyCount = 0;
      int heroCount = 0;
      // addUniqueId only collects the ids here; nothing is loaded until loadOrzDetail and
      // loadAllImages run at the end of this method.
      loader.addUniqueId(this.game.overrideSprite);
      loader.addUniqueId(this.game.battle.defaultSprite);
      loader.addUniqueId(this.game.battle.commandSprite);
      loader.addUniqueId(this.game.battle.activeSprite);
      loader.addUniqueId(this.game.battle.menuSprite);
      loader.addUniqueId(this.game.battle.menuActiveSprite);
      loader.addUniqueId(this.game.battle.highlightSprite);
      loader.addUniqueId(this.game.battle.hpIcon);
      loader.addUniqueId(this.game.battle.mpIcon);
      loader.addUniqueId(this.game.battle.digitSprite);
      loader.addUniqueId(this.game.battle.rewardSprite);
      loader.addUniqueId(this.game.battle.dropSprite);
      loader.addUniqueId(this.game.battle.leftSoftkeySprite);
      int memberCount = this.game.profile.spriteIds.length;
      for(int i = 0; i < memberCount; ++i) {
         loader.addUniqueId(this.game.profile.spriteIds[i]);
      }

      // The flag is copied so that the escape command in phase 2 reads the battle state, not this
      // controller.
      this.game.battle.escapeOk = this.canEscape;
      this.game.floatTexts.removeAllElements();
      // Every enemy slot, from partySize up, is reset to empty (unit -1) with cleared animation,
      // effect, status, stat and action counters. This stops a unit left from an earlier battle
      // from taking part.
      for(int i = this.game.battle.partySize; i < this.game.battle.unitIds.length; ++i) {
         this.game.battle.unitIds[i] = -1;
         this.game.battle.animId[i] = -1;
         this.game.battle.animFrame[i] = 1;
         this.game.battle.animDelay[i] = 0;
         this.game.battle.animFrameTicks[i] = 3;
         this.game.battle.animTick[i] = 0;
         GameCanvas.fillIntArray(this.game.battle.statusTurns[i], 0);
         GameCanvas.fillIntArray(this.game.battle.statusValues[i], 0);
         GameCanvas.fillIntArray(this.game.battle.stats[i], 0);
         GameCanvas.fillIntArray(this.game.battle.pivotY[i], 0);
         this.game.battle.effectAnim[i] = -1;
         this.game.battle.effectFrame[i] = 1;
         this.game.battle.effectLoop[i] = 1;
         this.game.battle.effectDelay[i] = 0;
         this.game.battle.effectFrameTicks[i] = 1;
         this.game.battle.effectTick[i] = 0;
         this.game.battle.castTotal[i] = 0;
         this.game.battle.castDone[i] = 0;
         this.game.battle.attackTotal[i] = 0;
         this.game.battle.attackDone[i] = 0;
      }

      // Walks the encounter entries; unitIds, slots and levels must be at least as long as sides.
      int count = this.sides.length;
      for(int i = 0; i < count; ++i) {
         // Any negative unit id aborts the whole setup: battleRunning goes back to false and
         // nothing is loaded.
         if(this.unitIds[i] < 0) {
            this.game.battleRunning = false;
            return;
         }

         int unit = this.unitIds[i];
         loader.addUniqueId(this.game.npcTable.imageId[unit]);
         loader.addUniqueId(this.game.npcTable.idleAnim[unit]);
         loader.addUniqueId(this.game.npcTable.attackAnim[unit]);
         loader.addUniqueId(this.game.npcTable.castAnim[unit]);
         loader.addUniqueId(this.game.npcTable.hurtAnim[unit]);
         loader.addUniqueId(this.game.npcTable.deathAnim[unit]);
         loader.addUniqueId(this.game.npcTable.spawnX[unit]);
         loader.addUniqueId(this.game.npcTable.spawnY[unit]);
         loader.addUniqueId(this.game.npcTable.target[unit]);
         loader.addUniqueId(this.game.npcTable.hitbox[unit]);
         loader.addUniqueId(this.game.npcTable.hitLayer[unit]);
         loader.addUniqueId(this.game.npcTable.headIcon[unit]);
         loader.addUniqueId(this.game.npcTable.levelUpPortrait[unit]);
         loader.addUniqueId(this.game.npcTable.height[unit]);
         Marker marker = null;
         int slot = -1;
         // Enemies go at slots[i] + partySize and party members at slots[i]; with partySize 3, an
         // enemy with slot 1 lands at index 4. Stat 13 holds the level and is set first, because
         // getProfession is looked up with that level.
         if(this.sides[i] == 0) {
            enemyCount++;
            slot = this.slots[i] + this.game.battle.partySize;
            this.game.battle.stats[slot][13] = this.levels[i];
            this.game.battle.pivotY[slot][13] = this.levels[i];
            marker = this.game.getProfession(this.game.npcTable.professionId[unit], this.levels[i]);
         } else if(this.sides[i] == 1) {
            // Setting this skips the carry-over loop below, so a setup that places its own party
            // replaces the current one entirely.
            partyGiven = 1;
            slot = this.slots[i];
            this.game.battle.stats[slot][13] = this.levels[i];
            this.game.battle.pivotY[slot][13] = this.levels[i];
            marker = this.game.getProfession(this.game.npcTable.professionId[unit], this.levels[i]);
         }

         this.game.battle.unitIds[slot] = this.unitIds[i];
         // Every stat except the level comes from the profession entry and is written to both
         // stats and pivotY, so setup units start with current values equal to their reference
         // values.
         for(int stat = 0; stat < this.game.statNames.length; ++stat) {
            if(stat != 13) {
               this.game.battle.stats[slot][stat] = marker.stats[stat];
               this.game.battle.pivotY[slot][stat] = marker.stats[stat];
            }
         }

         this.game.battle.animId[slot] = this.game.npcTable.idleAnim[unit];
         // Uses the skills the unit has at its level, so the cast, caster and target animations of
         // those skills are loaded before any skill can be chosen.
         int[] skillIds = this.game.getSkillsFor(this.unitIds[i], this.game.battle.stats[slot][13]);
         int skillCount = skillIds.length;
         for(int j = 0; j < skillCount; ++j) {
            SkillEntry skill = this.game.getSkill(skillIds[j]);
            loader.addUniqueId(skill.screenAnim);
            loader.addUniqueId(skill.casterEffectAnim);
            loader.addUniqueId(skill.targetAnim);
         }
      }

      // carry the current party over into the battle
      for(int i = 0; partyGiven == 0 && i < this.game.battle.partySize; ++i) {
         // Carries each occupied party slot into the battle, loads its animations and counts it in
         // heroCount, which decides the layout below.
         if(this.game.battle.unitIds[i] >= 0) {
            heroCount++;
            int unit = this.game.battle.unitIds[i];
            loader.addUniqueId(this.game.npcTable.imageId[unit]);
            loader.addUniqueId(this.game.npcTable.idleAnim[unit]);
            loader.addUniqueId(this.game.npcTable.attackAnim[unit]);
            loader.addUniqueId(this.game.npcTable.castAnim[unit]);
            loader.addUniqueId(this.game.npcTable.hurtAnim[unit]);
            loader.addUniqueId(this.game.npcTable.deathAnim[unit]);
            loader.addUniqueId(this.game.npcTable.spawnX[unit]);
            loader.addUniqueId(this.game.npcTable.spawnY[unit]);
            loader.addUniqueId(this.game.npcTable.target[unit]);
            loader.addUniqueId(this.game.npcTable.hitbox[unit]);
            loader.addUniqueId(this.game.npcTable.hitLayer[unit]);
            loader.addUniqueId(this.game.npcTable.headIcon[unit]);
            loader.addUniqueId(this.game.npcTable.levelUpPortrait[unit]);
            loader.addUniqueId(this.game.npcTable.height[unit]);
            this.game.getProfession(this.game.npcTable.professionId[unit], this.game.battle.stats[i][13]);
            // The slot now holds npcTable.ids[unit], and later code indexes npcTable by that
            // value, so the table's index and stored id must agree.
            this.game.battle.unitIds[i] = this.game.npcTable.ids[unit];
            // Stats from 2 up to length minus 3 are reset from pivotY. Stats 0 and 1, which the
            // cost and alive checks read, keep the values the party had, and so do the last two.
            for(int stat = 2; stat < this.game.statNames.length - 2; ++stat) {
               this.game.battle.stats[i][stat] = this.game.battle.pivotY[i][stat];
            }

            // A party member who enters with 0 in stat 0 is given 1, so that member starts the
            // fight alive.
            if(this.game.battle.stats[i][0] == 0) {
               this.game.battle.stats[i][0] = 1;
            }

            // Stat 14 counts what is earned in this battle; beginSettlement adds to it from zero.
            this.game.battle.stats[i][14] = 0;
            this.game.battle.animId[i] = this.game.npcTable.idleAnim[unit];
            this.game.battle.animFrame[i] = 1;
            GameCanvas.fillIntArray(this.game.battle.statusTurns[i], 0);
            GameCanvas.fillIntArray(this.game.battle.statusValues[i], 0);
            int[] skillIds = this.game.getSkillsFor(this.game.battle.unitIds[i], this.game.battle.stats[i][13]);
            int skillCount = skillIds.length;
            for(int j = 0; j < skillCount; ++j) {
               SkillEntry skill = this.game.getSkill(skillIds[j]);
               loader.addUniqueId(skill.screenAnim);
               loader.addUniqueId(skill.casterEffectAnim);
               loader.addUniqueId(skill.targetAnim);
            }
         }
      }

      // placed numbers the occupied party slots from 1, and the x formulas divide the screen width
      // by it. When the setup gave the party itself, heroCount is 0 and only the default y is set.
      int placed = 0;
      for(int i = 0; i < this.game.battle.partySize; ++i) {
         if(this.game.battle.unitIds[i] >= 0) {
            int anim = this.game.battle.animId[i];
            placed++;
            // Default y puts the idle sprite's bottom 80 px above the screen bottom; on screens up
            // to 220 or up to 300 px tall the cases below override it with fixed rows.
            this.game.battle.posY[i] = this.game.screenHeight - 80 - this.game.imageInfo.heights[anim];
            short width = this.game.imageInfo.widths[anim];
            switch(heroCount) {
            case 1:
               // One hero is centred: screen width 240 and sprite width 40 give x = 100.
               this.game.battle.posX[i] = this.game.screenWidth - width >> 1;
               if(this.game.screenHeight <= 220) {
                  this.game.battle.posY[i] = 71;
               } else if(this.game.screenHeight <= 300) {
                  this.game.battle.posY[i] = 92;
               }
               break;
            case 2:
               // Two heroes are centred on the thirds: width 240 and sprite 40 give 80 - 20 = 60
               // and 160 - 20 = 140.
               this.game.battle.posX[i] = this.game.screenWidth * placed / 3 - (width >> 1);
               if(this.game.screenHeight <= 220) {
                  this.game.battle.posY[i] = 71;
               } else if(this.game.screenHeight <= 300) {
                  this.game.battle.posY[i] = 92;
               }
               break;
            case 3:
               // Three heroes are centred on the quarters: at width 240 with sprite 40 that gives
               // 40, 100 and 160.
               this.game.battle.posX[i] = this.game.screenWidth * placed / 4 - (width >> 1);
               if(this.game.screenHeight <= 220) {
                  this.game.battle.posY[i] = 71;
               } else if(this.game.screenHeight <= 300) {
                  // This tests slot index 1, not placed, so the slot at index 1 sits 6 px higher
                  // on mid-size screens.
                  if(i == 1) {
                     this.game.battle.posY[i] = 92;
                  } else {
                     this.game.battle.posY[i] = 98;
                  }
               }
               break;
            default:
               break;
            }
         }
      }

      // The width of slot 0's current animation is the reference width for every enemy layout
      // below, including the single-enemy centring.
      int leadAnim = this.game.battle.animId[0];
      short leadWidth = this.game.imageInfo.widths[leadAnim];
      // On a 320 px tall screen topY is 20 and rowY is 5. If the reference width is under 80 px,
      // both become 40.
      int topY = this.game.screenHeight >> 4;
      int rowY = this.game.screenHeight >> 6;
      if(leadWidth < this.game.screenHeight >> 2) {
         topY = this.game.screenHeight >> 3;
         rowY = this.game.screenHeight >> 3;
      }

      // enemyIndex counts occupied enemy slots in slot order, so gaps in the slots do not leave
      // holes in the layout.
      int enemyIndex = 0;
      for(int i = this.game.battle.partySize; i < this.game.battle.unitIds.length; ++i) {
         if(this.game.battle.unitIds[i] >= 0) {
            switch(enemyCount) {
            case 1:
               this.game.battle.posX[i] = this.game.screenWidth - this.game.imageInfo.widths[leadAnim] >> 1;
               if(this.game.screenHeight <= 220) {
                  // On short screens the negative offset puts the sprite's top above y 0.
                  this.game.battle.posY[i] = -14;
               } else if(this.game.screenHeight <= 300) {
                  this.game.battle.posY[i] = -4;
               } else {
                  this.game.battle.posY[i] = topY;
               }
               break;
            case 2: {
               int spacing = this.game.screenWidth >> 2;
               // With screen width 240 and reference width 40, spacing is 60 and the two enemies
               // get x = 70 and 130.
               this.game.battle.posX[i] = (this.game.screenWidth - (leadWidth + spacing) >> 1) + spacing * enemyIndex;
               if(this.game.screenHeight <= 220) {
                  this.game.battle.posY[i] = -14;
               } else if(this.game.screenHeight <= 300) {
                  this.game.battle.posY[i] = -4;
               } else {
                  this.game.battle.posY[i] = topY;
               }
               break;
            }
            case 3: {
               // Spacing is 18% of the width: at 240 this gives 43, and with reference width 40
               // the start is (240 - 126) >> 1 = 57. The enemies then sit at 57, 100 and 143.
               int spacing = this.game.screenWidth * 18 / 100;
               this.game.battle.posX[i] = (this.game.screenWidth - (leadWidth + (spacing << 1)) >> 1) + spacing * enemyIndex;
               if(this.game.screenHeight <= 220) {
                  this.game.battle.posY[i] = -15;
               } else if(this.game.screenHeight <= 300) {
                  if(enemyIndex == 1) {
                     this.game.battle.posY[i] = -4;
                  } else {
                     this.game.battle.posY[i] = -13;
                  }
               } else {
                  // On tall screens the rows alternate: enemyIndex 0 and 2 at rowY, 1 at rowY +
                  // 25.
                  this.game.battle.posY[i] = rowY + enemyIndex % 2 * 25;
               }
               break;
            }
            case 4: {
               // With width 240 and reference width 40: span is 90, margin 75, and the base x is
               // 37. Index 1 gets posX[i-1] + 37 = 74, index 2 gets 74 + 50 = 124, and index 3
               // gets 161. These offsets are taken from slot i-1, so they assume the enemies
               // occupy consecutive slots.
               int span = leadWidth + 50;
               int margin = this.game.screenWidth - span >> 1;
               this.game.battle.posX[i] = this.game.screenWidth - span - margin >> 1;
               if(enemyIndex % 2 == 1) {
                  this.game.battle.posX[i] = this.game.battle.posX[i - 1] + (margin >> 1);
               } else if(enemyIndex == 2) {
                  this.game.battle.posX[i] = this.game.battle.posX[i - 1] + 50;
               }

               if(this.game.screenHeight <= 220) {
                  if(enemyIndex != 1 && enemyIndex != 3) {
                     this.game.battle.posY[i] = -25;
                  } else {
                     this.game.battle.posY[i] = -1;
                  }
               } else if(this.game.screenHeight <= 300) {
                  if(enemyIndex != 0 && enemyIndex != 3) {
                     this.game.battle.posY[i] = -19;
                  } else {
                     this.game.battle.posY[i] = 6;
                  }
               } else {
                  // min(1, index % 3) keeps indexes 0 and 3 on rowY and puts 1 and 2 25 px lower.
                  this.game.battle.posY[i] = rowY + Math.min(1, enemyIndex % 3) * 25;
               }
               break;
            }
            case 5:
               // Five enemies step 30 px apart: width 240 and reference width 40 give 40, 70, 100,
               // 130 and 160.
               this.game.battle.posX[i] = (this.game.screenWidth - (leadWidth + 120) >> 1) + enemyIndex * 30;
               if(this.game.screenHeight <= 220) {
                  if(enemyIndex != 1 && enemyIndex != 3) {
                     this.game.battle.posY[i] = -1;
                  } else {
                     this.game.battle.posY[i] = -25;
                  }
               } else if(this.game.screenHeight <= 300) {
                  if(enemyIndex != 1 && enemyIndex != 3) {
                     this.game.battle.posY[i] = 6;
                  } else {
                     this.game.battle.posY[i] = -19;
                  }
               } else {
                  // Odd indexes sit 25 px below even ones on tall screens.
                  this.game.battle.posY[i] = rowY + Math.min(1, enemyIndex % 2) * 25;
               }
               break;
            // With more than five enemies, the enemy slots keep whatever posX and posY they
            // already had.
            default:
               break;
            }

            enemyIndex++;
         }
      }

      // Loading happens once, after all ids are collected, so each unique resource is requested a
      // single time.
      loader.loadOrzDetail(true);
      loader.loadAllImages();
   }

   /**
    * One game tick. tickUnits runs first in every phase so animations keep moving, but only phase
    * 6 looks at its busy result. Input-driven phases read the flags from keyInput and mostly end
    * by clearing them.
    */
   public final void update() {
      int busy = this.tickUnits();
      switch(this.game.phase) {
      case 1:
         // Phase 1 is the intro and keeps enemyPos one screen width off to the left.
         this.game.enemyPos = -this.game.screenWidth;
         // On the first intro tick the first living party slot becomes active. This check uses the
         // party state before prepareBattle runs, and with nobody alive the battle ends at once.
         if(this.game.stateTimer == 0) {
            this.game.soundPlayer.stopAll();
            this.game.targetIdx = 0;
            this.game.activeIdx = -1;
            for(int i = 0; i < this.game.battle.partySize; ++i) {
               if(this.game.battle.unitIds[i] >= 0 && this.game.battle.stats[i][0] > 0) {
                  this.game.activeIdx = i;
                  break;
               }
            }

            this.prepareBattle();
            if(this.game.activeIdx == -1) {
               this.endBattle(true);
            }
         } else if(this.game.stateTimer >= 9) {
            // Device types 2 and 3 request a garbage collection after the battle assets are
            // loaded.
            if(this.game.deviceType == 2 || this.game.deviceType == 3) {
               System.gc();
            }

            this.game.currentTrack = "buluomi.mid";
            this.game.soundPlayer.play(this.game.currentTrack);
            this.game.phase = 2;
            this.game.stateTimer = 0;
         }

         this.game.stateTimer++;
         return;
      case 2:
         this.game.stateTimer++;
         // The command cursor wraps over 0..commandCount inclusive, so commandCount is the last
         // index: a value of 5 means six commands.
         if(this.keyInput.isFlagged((byte)14)) {
            if(this.game.menuCursor == 0) {
               this.game.menuCursor = this.game.commandCount;
            } else {
               this.game.menuCursor--;
            }
         } else if(this.keyInput.isFlagged((byte)15)) {
            if(this.game.menuCursor == this.game.commandCount) {
               this.game.menuCursor = 0;
            } else {
               this.game.menuCursor++;
            }
         } else if(this.keyInput.isFlagged((byte)17) || this.keyInput.isFlagged((byte)18) || this.keyInput.isFlagged((byte)12)) {
            // Any confirmed command first clears this unit's defending flag from its previous
            // turn; the defend command sets it again.
            this.game.battle.defending[this.game.activeIdx] = false;
            switch(this.game.menuCursor) {
            // The skill command builds the active unit's skill list at its level and restores the
            // cursor remembered for that unit, clamped to the list. For example, a remembered 4
            // with three skills becomes 2. An empty list (skillMax -1) shows a warning and stays
            // in the menu.
            case 1: {
               int unit = this.game.battle.unitIds[this.game.activeIdx];
               this.game.battle.marker = this.game.getProfession(this.game.npcTable.professionId[unit], this.game.battle.stats[this.game.activeIdx][13]);
               this.game.battle.curSkills = this.game.getSkillsFor(unit, this.game.battle.stats[this.game.activeIdx][13]);
               this.game.skillMax = this.game.battle.curSkills.length - 1;
               if(this.game.battle.skillCursor[this.game.activeIdx] >= 0) {
                  this.game.skillCursor = this.game.battle.skillCursor[this.game.activeIdx];
               }

               this.game.skillCursor = Math.min(this.game.skillMax, this.game.skillCursor);
               if(this.game.skillMax >= 0) {
                  if(this.game.skillCursor < 0) {
                     this.game.skillCursor = 0;
                  }

                  this.game.phase = 3;
                  this.game.stateTimer = 0;
               } else {
                  this.game.showWarning("没有任何技能");
               }
               break;
            }
            // The item command opens the list from getUsableItems(1) with the same clamping, or
            // warns when that list is empty.
            case 2:
               this.game.itemMax = this.game.getUsableItems(1).length - 1;
               if(this.game.itemMax >= 0) {
                  this.game.itemCursor = Math.min(this.game.itemMax, this.game.itemCursor);
                  if(this.game.itemCursor < 0) {
                     this.game.itemCursor = 0;
                  }

                  this.game.phase = 4;
                  this.game.stateTimer = 0;
                  this.game.waitTicks = 0;
               } else {
                  this.game.showWarning("没有任何道具");
               }
               break;
            // Defending goes straight to phase 6, which ends the turn. The flag halves
            // basic-attack damage taken in tickUnits.
            case 3: {
               this.game.battle.defending[this.game.activeIdx] = true;
               int unit = this.game.battle.unitIds[this.game.activeIdx];
               this.game.showWarning(this.game.npcTable.names[unit] + "防御");
               this.game.waitTicks = 0;
               this.game.phase = 6;
               this.game.stateTimer = 0;
               break;
            }
            case 4:
               this.game.stateTimer = 0;
               this.game.openBattleShop(null);
               break;
            // Each occupied enemy slot adds 20, dead or alive, and a true roll means the escape
            // failed. With three enemies the roll uses 60 out of 100, and five enemies reach 100.
            // A failed escape still uses up the turn.
            case 5: {
               int failChance = 0;
               for(int i = this.game.battle.partySize; i < this.game.battle.unitIds.length; ++i) {
                  if(this.game.battle.unitIds[i] >= 0) {
                     failChance += 20;
                  }
               }

               if(this.game.battle.escapeOk) {
                  if(this.game.rollPercent(failChance, 100)) {
                     this.game.showWarning("逃跑失败");
                     this.game.phase = 6;
                     this.game.stateTimer = 0;
                     this.game.waitTicks = 0;
                  } else {
                     this.endBattle(true);
                  }
               } else {
                  this.game.showWarning("无法逃跑");
               }
               break;
            }
            default:
               // The plain attack (cursor 0) targets the first living enemy. It does so when the
               // current target is in the party, there are no enemy slots, or the target has
               // fallen; otherwise the previous target is kept.
               if(this.game.targetIdx < this.game.battle.partySize || this.game.battle.partySize >= this.game.battle.unitIds.length || this.game.battle.stats[this.game.targetIdx][0] <= 0) {
                  for(int i = this.game.battle.partySize; i < this.game.battle.unitIds.length; ++i) {
                     if(this.game.battle.unitIds[i] >= 0 && this.game.battle.stats[i][0] > 0) {
                        this.game.targetIdx = i;
                        break;
                     }
                  }
               }

               this.game.phase = 5;
               this.game.stateTimer = 0;
               break;
            }
         }

         // Flags are cleared at the end of every handled tick, so each press acts once.
         this.keyInput.clearFlags();
         return;
      // Phase 3 is the skill list: flags 14 and 15 move with wrap-around, 16 or 13 return to the
      // command menu, and 18 or 12 confirm.
      case 3:
         this.game.stateTimer++;
         if(this.keyInput.isFlagged((byte)14)) {
            if(this.game.skillCursor == 0) {
               this.game.skillCursor = this.game.skillMax;
            } else {
               this.game.skillCursor--;
            }
         } else if(this.keyInput.isFlagged((byte)15)) {
            if(this.game.skillCursor == this.game.skillMax) {
               this.game.skillCursor = 0;
            } else {
               this.game.skillCursor++;
            }
         } else if(!this.keyInput.isFlagged((byte)16) && !this.keyInput.isFlagged((byte)13)) {
            if(this.keyInput.isFlagged((byte)18) || this.keyInput.isFlagged((byte)12)) {
               // The cursor is stored per unit so that the skill menu reopens on the same entry
               // next turn.
               this.game.battle.skillCursor[this.game.activeIdx] = this.game.skillCursor;
               int unit = this.game.battle.unitIds[this.game.activeIdx];
               this.game.getProfession(this.game.npcTable.professionId[unit], this.game.battle.stats[this.game.activeIdx][13]);
               this.game.pickIdx = this.game.skillCursor;
               SkillEntry skill = this.game.getSkill(this.game.battle.curSkills[this.game.pickIdx]);
               this.game.pendingSkill = skill.skillId;
               // Costs are expressions evaluated for the caster and added to stats 1 and 0, so a
               // cost is a negative change. With 10 in stat 1 and a cost of -15, the sum is -5 and
               // the skill is refused.
               int hpCost = this.game.evaluateExpr(this.game.substituteVars(skill.statCosts[0], this.game.activeIdx));
               int mpCost = this.game.evaluateExpr(this.game.substituteVars(skill.statCosts[1], this.game.activeIdx));
               if(this.game.battle.stats[this.game.activeIdx][1] + mpCost >= 0 && this.game.battle.stats[this.game.activeIdx][0] + hpCost >= 0) {
                  // targetKind 1 hits a whole side, and targetIdx only marks which half: side 0
                  // starts at slot 0 (the party), side 1 at partySize (the enemies). castSkill and
                  // resolveSkill widen the range from there.
                  if(skill.targetKind == 1) {
                     int first = 0;
                     if(skill.targetSide == 0) {
                        first = 0;
                     } else if(skill.targetSide == 1) {
                        first = this.game.battle.partySize;
                     }

                     this.game.targetIdx = first;
                     this.game.getProfession(this.game.npcTable.professionId[unit], this.game.battle.stats[this.game.activeIdx][13]);
                     this.game.battle.castDone[this.game.activeIdx] = 0;
                     // A repeating skill queues castCount casts, and tickUnits plays them one
                     // after another.
                     this.game.battle.castTotal[this.game.activeIdx] = 1;
                     if(skill.repeats) {
                        this.game.battle.castTotal[this.game.activeIdx] = skill.castCount;
                     }

                     this.game.phase = 6;
                     this.game.stateTimer = 0;
                  } else {
                     // A single-target skill keeps the current target if it is alive on the chosen
                     // side; otherwise it takes the first living unit there, then opens target
                     // selection in phase 5.
                     int from = 0;
                     int to = 0;
                     if(skill.targetSide == 0) {
                        from = 0;
                        to = this.game.battle.partySize;
                     } else if(skill.targetSide == 1) {
                        from = this.game.battle.partySize;
                        to = this.game.battle.unitIds.length;
                     }

                     if(this.game.targetIdx < from || this.game.targetIdx >= to || this.game.battle.unitIds[this.game.targetIdx] < 0 || this.game.battle.stats[this.game.targetIdx][0] <= 0) {
                        for(int i = from; i < to; ++i) {
                           if(this.game.battle.unitIds[i] >= 0 && this.game.battle.stats[i][0] > 0) {
                              this.game.targetIdx = i;
                              break;
                           }
                        }
                     }

                     this.game.phase = 5;
                     this.game.stateTimer = 0;
                  }
               } else {
                  // Both checks run on their own, so a skill short on both resources shows two
                  // warnings.
                  if(this.game.battle.stats[this.game.activeIdx][1] + mpCost < 0) {
                     this.game.showWarning(this.game.npcTable.names[unit] + this.game.statNames[1] + "不足");
                  }

                  if(this.game.battle.stats[this.game.activeIdx][0] + hpCost < 0) {
                     this.game.showWarning(this.game.npcTable.names[unit] + this.game.statNames[0] + "不足");
                  }
               }
            }
         } else {
            this.game.phase = 2;
            this.game.stateTimer = 0;
         }

         this.keyInput.clearFlags();
         return;
      // Phase 4 is the item list, with the same movement and back keys as the skill list; flag 17
      // also confirms here.
      case 4:
         this.game.stateTimer++;
         if(this.keyInput.isFlagged((byte)14)) {
            if(this.game.itemCursor == 0) {
               this.game.itemCursor = this.game.itemMax;
            } else {
               this.game.itemCursor--;
            }
         } else if(this.keyInput.isFlagged((byte)15)) {
            if(this.game.itemCursor == this.game.itemMax) {
               this.game.itemCursor = 0;
            } else {
               this.game.itemCursor++;
            }
         } else if(!this.keyInput.isFlagged((byte)16) && !this.keyInput.isFlagged((byte)13)) {
            if(this.keyInput.isFlagged((byte)17) || this.keyInput.isFlagged((byte)18) || this.keyInput.isFlagged((byte)12)) {
               // The index into getUsableItems(1) is only valid if that list has not changed since
               // the item menu opened.
               int item = this.game.getUsableItems(1)[this.game.itemCursor];
               // a revive item is useless while nobody in the party is down
               boolean blocked = false;
               // A revive item is refused unless at least one occupied party slot has 0 or less in
               // stat 0.
               if(this.game.items.hasFlag(item, this.game.items.reviveFlag)) {
                  blocked = true;
                  for(int i = 0; i < this.game.battle.partySize; ++i) {
                     if(this.game.battle.unitIds[i] >= 0 && this.game.battle.stats[i][0] <= 0) {
                        blocked = false;
                        break;
                     }
                  }
               }

               // The level requirement is checked before the revive check, so an under-levelled
               // revive item shows only the level warning.
               if(this.game.items.levels[item] > this.game.battle.stats[this.game.activeIdx][13]) {
                  this.game.showWarning("等级不足");
               } else if(blocked) {
                  this.game.showWarning("无法使用");
               } else if(this.game.items.targetType[item] == 1) {
                  this.useBattleItem(this.game.activeIdx, 0, item);
                  this.game.phase = 6;
                  this.game.stateTimer = 0;
               } else {
                  // Other items target the party: a revive item moves to the first fallen member,
                  // and any other item moves off an empty or fallen slot to the first living one.
                  if(this.game.targetIdx < 0 || this.game.targetIdx >= this.game.battle.partySize) {
                     this.game.targetIdx = 0;
                  }

                  if(this.game.items.hasFlag(item, this.game.items.reviveFlag)) {
                     for(int i = 0; i < this.game.battle.partySize; ++i) {
                        if(this.game.battle.unitIds[i] >= 0 && this.game.battle.stats[i][0] <= 0) {
                           this.game.targetIdx = i;
                           break;
                        }
                     }
                  } else if(this.game.battle.unitIds[this.game.targetIdx] < 0 || this.game.battle.stats[this.game.targetIdx][0] <= 0) {
                     for(int i = 0; i < this.game.battle.partySize; ++i) {
                        if(this.game.battle.unitIds[i] >= 0 && this.game.battle.stats[i][0] > 0) {
                           this.game.targetIdx = i;
                           break;
                        }
                     }
                  }

                  this.game.phase = 5;
                  this.game.stateTimer = 0;
               }
            }
         } else {
            this.game.phase = 2;
            this.game.stateTimer = 0;
         }

         this.keyInput.clearFlags();
         return;
      // Phase 5 is target selection. The item, if any, is looked up again so that its revive flag
      // can switch which targets are selectable.
      case 5: {
         this.game.stateTimer++;
         int item = -1;
         if(this.game.menuCursor == 2) {
            item = this.game.getUsableItems(1)[this.game.itemCursor];
         }

         // Moves backward within the half that holds targetIdx. The enemy half wraps from
         // partySize to partySize + reserveSlots - 1, and the party half from 0 to partySize - 1.
         // Empty slots are skipped, and so are fallen units for normal actions and living units
         // for revive items. Stopping at the start slot ends the loop when no other slot
         // qualifies.
         if(this.keyInput.isFlagged((byte)16)) {
            int start = this.game.targetIdx;
            do {
               if(this.game.targetIdx == this.game.battle.partySize) {
                  this.game.targetIdx = this.game.battle.partySize + this.game.battle.reserveSlots - 1;
               } else if(this.game.targetIdx == 0) {
                  this.game.targetIdx = this.game.battle.partySize - 1;
               } else {
                  this.game.targetIdx--;
               }
            } while(start != this.game.targetIdx && (this.game.battle.unitIds[this.game.targetIdx] < 0 || (item < 0 || !this.game.items.hasFlag(item, this.game.items.reviveFlag)) && this.game.battle.stats[this.game.targetIdx][0] <= 0 || item >= 0 && this.game.items.hasFlag(item, this.game.items.reviveFlag) && this.game.battle.stats[this.game.targetIdx][0] > 0));

            return;
         }

         // Moves forward with the same wrap-around and skip rules as the backward move.
         if(this.keyInput.isFlagged((byte)17)) {
            int start = this.game.targetIdx;
            do {
               if(this.game.targetIdx == this.game.battle.partySize + this.game.battle.reserveSlots - 1) {
                  this.game.targetIdx = this.game.battle.partySize;
               } else if(this.game.targetIdx == this.game.battle.partySize - 1) {
                  this.game.targetIdx = 0;
               } else {
                  this.game.targetIdx++;
               }
            } while(start != this.game.targetIdx && (this.game.battle.unitIds[this.game.targetIdx] < 0 || (item < 0 || !this.game.items.hasFlag(item, this.game.items.reviveFlag)) && this.game.battle.stats[this.game.targetIdx][0] <= 0 || item >= 0 && this.game.items.hasFlag(item, this.game.items.reviveFlag) && this.game.battle.stats[this.game.targetIdx][0] > 0));

            return;
         }

         // Back returns to the list that led here: 1 to the skill list, 2 to the item list, and
         // anything else to the command menu.
         if(this.keyInput.isFlagged((byte)13)) {
            switch(this.game.menuCursor) {
            case 1:
               this.game.phase = 3;
               this.game.stateTimer = 0;
               return;
            case 2:
               this.game.phase = 4;
               this.game.stateTimer = 0;
               return;
            default:
               this.game.phase = 2;
               this.game.stateTimer = 0;
               return;
            }
         }

         // Without a confirm press nothing else happens this tick.
         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12)) {
            break;
         }

         switch(this.game.menuCursor) {
         // Confirming a skill only queues its casts; tickUnits starts each cast when the field is
         // idle.
         case 1: {
            SkillEntry skill = this.game.getSkill(this.game.pendingSkill);
            this.game.battle.castDone[this.game.activeIdx] = 0;
            this.game.battle.castTotal[this.game.activeIdx] = 1;
            if(skill.repeats) {
               this.game.battle.castTotal[this.game.activeIdx] = skill.castCount;
            }

            this.game.phase = 6;
            this.game.stateTimer = 0;
            return;
         }
         // The item takes effect right away on the chosen target.
         case 2: {
            int chosen = this.game.getUsableItems(1)[this.game.itemCursor];
            this.useBattleItem(this.game.activeIdx, this.game.targetIdx, chosen);
            this.game.phase = 6;
            this.game.stateTimer = 0;
            break;
         }
         case 3:
         case 4:
         case 5:
            break;
         default:
            // A plain attack queues one attack, which tickUnits plays and resolves.
            this.game.battle.attackDone[this.game.activeIdx] = 0;
            this.game.battle.attackTotal[this.game.activeIdx] = 1;
            this.game.phase = 6;
            this.game.stateTimer = 0;
            return;
         }

         return;
      }
      // Phase 6 runs actions out: nothing here runs until tickUnits reports that all animations,
      // casts, hits and wait ticks have finished.
      case 6:
         this.game.stateTimer++;
         if(busy == 0) {
            // poison ticks once the last living enemy has acted
            int last = this.game.battle.unitIds.length - 1;
            // Finds the highest-numbered occupied enemy slot. Poison ticks only when that slot is
            // the one that just acted, so it hits once per full round.
            while(last >= this.game.battle.partySize) {
               if(this.game.battle.unitIds[last] < 0) {
                  last--;
                  continue;
               }

               if(this.game.activeIdx == last) {
                  for(int i = 0; i < this.game.battle.unitIds.length; ++i) {
                     if(this.game.battle.statusTurns[i][0] != 0 && this.game.battle.stats[i][0] > 0) {
                        // Poison takes its stored value and clamps at 0. A unit with 200 in pivotY
                        // stat 0 loses 6 per tick, so one with 4 left drops to 0.
                        this.game.battle.stats[i][0] -= this.game.battle.statusValues[i][0];
                        this.game.battle.stats[i][0] = Math.max(0, this.game.battle.stats[i][0]);
                        this.game.addFloat(i, "(毒)" + this.game.battle.statusValues[i][0]);
                     }
                  }
               }
               break;
            }

            // Each flag stays 1 only if no occupied slot on that side has more than 0 in stat 0.
            int partyDown = 1;
            for(int i = 0; i < this.game.battle.partySize; ++i) {
               if(this.game.battle.unitIds[i] >= 0 && this.game.battle.stats[i][0] > 0) {
                  partyDown = 0;
               }
            }

            int enemiesDown = 1;
            for(int i = this.game.battle.partySize; i < this.game.battle.unitIds.length; ++i) {
               if(this.game.battle.unitIds[i] >= 0 && this.game.battle.stats[i][0] > 0) {
                  enemiesDown = 0;
               }
            }

            if(partyDown == 0 && enemiesDown == 0) {
               this.game.actionKind = -1;
               // The next turn goes to the first living occupied slot after the active one,
               // checking at most every slot once. Empty slots jump straight to the increment
               // through the labeled break.
               int next = this.game.activeIdx + 1;
               int tries = 0;
               while(tries < this.game.battle.unitIds.length) {
                  nextSlot: {
                     // Wrapping past the last slot starts a new round. Every status counter above
                     // 0 drops by one, and one that reaches 0 also loses its value: turns 2 give
                     // 1, then 0 with the value cleared.
                     if(next >= this.game.battle.unitIds.length) {
                        // a new round begins: count down all status effects
                        next = 0;
                        for(int i = 0; i < this.game.battle.statusIcons.length; ++i) {
                           for(int j = 0; j < this.game.battle.statusIcons[i].length; ++j) {
                              if(this.game.battle.statusTurns[i][j] > 0) {
                                 this.game.battle.statusTurns[i][j]--;
                              }

                              if(this.game.battle.statusTurns[i][j] == 0) {
                                 this.game.battle.statusTurns[i][j] = 0;
                                 this.game.battle.statusValues[i][j] = 0;
                              }
                           }
                        }
                     } else if(this.game.battle.unitIds[next] < 0) {
                        break nextSlot;
                     }

                     if(this.game.battle.stats[next][0] > 0) {
                        this.game.activeIdx = next;
                        break;
                     }
                  }

                  tries++;
                  next++;
               }

               // A party slot waits for player input in phase 2, while an enemy slot goes to the
               // enemy logic in phase 7.
               if(this.game.activeIdx < this.game.battle.partySize) {
                  this.game.phase = 2;
               } else {
                  this.game.phase = 7;
               }

               this.game.stateTimer = 0;
               return;
            }

            // The battle is over here. This branch repeats every tick until the floating texts are
            // gone, so the last damage numbers finish before the result screen.
            this.game.activeIdx = 0;
            this.game.stateTimer = 0;
            boolean won = true;
            if(partyDown != 0) {
               won = false;
            }

            // A downed party clears defeatFlag and settles as a defeat; otherwise the enemies are
            // down and the battle settles as a victory.
            if(this.game.floatTexts.size() == 0) {
               if(partyDown == 0) {
                  this.beginSettlement(won);
                  break;
               }

               this.game.defeatFlag = 0;
               this.beginSettlement(false);
               return;
            }
         }
         break;
      // Phase 7 picks an action for the active enemy. A stunned unit (status 1 counter not 0)
      // skips straight to phase 6, which moves the turn on.
      case 7: {
         this.game.stateTimer++;
         if(this.game.battle.statusTurns[this.game.activeIdx][1] != 0) {
            this.game.phase = 6;
            this.game.stateTimer = 0;
            return;
         }

         int unit = this.game.battle.unitIds[this.game.activeIdx];
         this.game.getProfession(this.game.npcTable.professionId[unit], this.game.battle.stats[this.game.activeIdx][13]);
         this.game.actionKind = 0;
         // Units with rank above 0 try a skill 70% of the time and others 30%. With no skills at
         // their level they attack instead.
         if(this.game.npcTable.rank[unit] > 0) {
            if(this.game.randomInt(10) < 7) {
               this.game.actionKind = 1;
            }
         } else if(this.game.randomInt(10) < 3) {
            this.game.actionKind = 1;
         }

         int[] skillIds;
         if((skillIds = this.game.getSkillsFor(unit, this.game.battle.stats[this.game.activeIdx][13])).length == 0) {
            this.game.actionKind = 0;
         }

         switch(this.game.actionKind) {
         case 1: {
            int fallback = 0;
            if(skillIds.length != 0) {
               // The chance to prefer a skill on the caster's own side is 50% for ranked units and
               // 20% otherwise.
               int selfChance = 20;
               if(this.game.npcTable.rank[unit] > 0) {
                  selfChance = 50;
               }

               int preferSelf = 0;
               if(this.game.rollPercent(selfChance, 100)) {
                  preferSelf = 1;
               }

               // Skills on the caster's own side (targetSide 0) are kept ordered by the strength
               // of their first effect, and all other skills go to the attack list.
               Vector attackSkills = new Vector();
               Vector selfSkills = new Vector();
               for(int i = 0; i < skillIds.length; ++i) {
                  SkillEntry skill;
                  if((skill = this.game.getSkill(skillIds[i])).targetSide == 0) {
                     // keep self skills sorted by effect strength
                     int value = this.game.evaluateExpr(this.game.substituteVars(skill.statEffects[0], this.game.activeIdx));
                     int pos;
                     // Insertion sort: a new value goes before the first larger one. With 10 and
                     // 30 already listed, 20 goes in at position 1, and equal values go after the
                     // existing ones.
                     for(pos = 0; pos < selfSkills.size(); ++pos) {
                        int otherId = ((Integer)selfSkills.elementAt(pos)).intValue();
                        SkillEntry other = this.game.getSkill(otherId);
                        if(value < this.game.evaluateExpr(this.game.substituteVars(other.statEffects[0], this.game.activeIdx))) {
                           break;
                        }
                     }

                     selfSkills.insertElementAt(new Integer(skill.skillId), pos);
                  } else {
                     attackSkills.addElement(new Integer(skill.skillId));
                  }
               }

               // An own-side skill is used only below three quarters of pivotY stat 0, and lower
               // values choose stronger skills. With 200 as reference, 4 skills and 60 left: step
               // 50, band 1, index 2. With 10 left, index 3 is the strongest.
               if(preferSelf != 0 && selfSkills.size() > 0 && this.game.battle.stats[this.game.activeIdx][0] < this.game.battle.pivotY[this.game.activeIdx][0] - (this.game.battle.pivotY[this.game.activeIdx][0] >> 2)) {
                  int step = this.game.battle.pivotY[this.game.activeIdx][0] / selfSkills.size();
                  int band = this.game.battle.stats[this.game.activeIdx][0] / step;
                  int index = selfSkills.size() - band - 1;
                  this.game.pickIdx = Math.max(0, Math.min(selfSkills.size() - 1, index));
                  this.game.pendingSkill = ((Integer)selfSkills.elementAt(this.game.pickIdx)).intValue();
               } else if(attackSkills.size() > 0) {
                  // Otherwise a random attack skill is chosen; with neither list usable, the enemy
                  // falls back to a plain attack.
                  this.game.pickIdx = this.game.randomInt(attackSkills.size());
                  this.game.pendingSkill = ((Integer)attackSkills.elementAt(this.game.pickIdx)).intValue();
               } else {
                  this.game.pickIdx = -1;
                  this.game.pendingSkill = -1;
                  fallback = 1;
               }

               // The costs use the same negative-change check as the player's skill menu, and an
               // unaffordable pick falls back to a plain attack.
               if(this.game.pickIdx >= 0) {
                  SkillEntry skill = this.game.getSkill(this.game.pendingSkill);
                  this.game.pendingSkill = skill.skillId;
                  int hpCost = this.game.evaluateExpr(this.game.substituteVars(skill.statCosts[0], this.game.activeIdx));
                  int mpCost = this.game.evaluateExpr(this.game.substituteVars(skill.statCosts[1], this.game.activeIdx));
                  if(this.game.battle.stats[this.game.activeIdx][1] + mpCost >= 0 && this.game.battle.stats[this.game.activeIdx][0] + hpCost >= 0) {
                     // targetSide is relative to the caster. For an enemy, side 0 (its own side)
                     // starts at partySize and side 1 (the opposing side) at 0, which is the
                     // reverse of the player's mapping.
                     if(skill.targetKind == 1) {
                        int first = 0;
                        if(skill.targetSide == 0) {
                           first = this.game.battle.partySize;
                        } else if(skill.targetSide == 1) {
                           first = 0;
                        }

                        this.game.targetIdx = first;
                        this.game.battle.castDone[this.game.activeIdx] = 0;
                        this.game.battle.castTotal[this.game.activeIdx] = 1;
                        if(skill.repeats) {
                           this.game.battle.castTotal[this.game.activeIdx] = skill.castCount;
                        }

                        this.game.phase = 6;
                        this.game.stateTimer = 0;
                     } else if(skill.targetSide == 0) {
                        this.game.targetIdx = this.game.activeIdx;
                     } else if(skill.targetSide == 1) {
                        int end = this.game.battle.partySize;
                        if(this.game.targetIdx < 0 || this.game.targetIdx >= end || this.game.battle.unitIds[this.game.targetIdx] < 0 || this.game.battle.stats[this.game.targetIdx][0] <= 0) {
                           for(int i = 0; i < end; ++i) {
                              if(this.game.battle.unitIds[i] >= 0 && this.game.battle.stats[i][0] > 0) {
                                 this.game.targetIdx = i;
                                 break;
                              }
                           }
                        }
                     }

                     this.game.battle.castDone[this.game.activeIdx] = 0;
                     this.game.battle.castTotal[this.game.activeIdx] = 1;
                     if(skill.repeats) {
                        this.game.battle.castTotal[this.game.activeIdx] = skill.castCount;
                     }
                  } else {
                     fallback = 1;
                  }
               }
            } else {
               fallback = 1;
            }

            if(fallback != 0) {
               // plain attack on a random living party member
               int pick = this.game.randomInt(this.game.randomBound()) % this.game.battle.partySize;
               int alive = 0;
               // Random plain-attack target: pick is taken modulo partySize and counted over
               // living members, going back to slot 0 at the end. With three members, slot 1
               // fallen and pick 2, the loop lands on slot 0. Phase 6 only enters phase 7 while
               // some party member lives, so the loop finds a target.
               for(int i = 0; i < this.game.battle.partySize; ++i) {
                  if(this.game.battle.stats[i][0] > 0) {
                     if(pick == alive) {
                        this.game.targetIdx = i;
                        break;
                     }

                     alive++;
                  }

                  if(i == this.game.battle.partySize - 1) {
                     i = -1;
                  }
               }

               this.game.battle.attackDone[this.game.activeIdx] = 0;
               this.game.battle.attackTotal[this.game.activeIdx] = 1;
            }
            break;
         }
         // Only action kinds 0 and 1 are set above; kinds 2 to 5 would leave the phase unchanged.
         case 2:
         case 3:
         case 4:
         case 5:
            return;
         default: {
            // Action kind 0 is a plain attack with the same random living-target pick as the
            // fallback.
            int pick = this.game.randomInt(this.game.randomBound()) % this.game.battle.partySize;
            int alive = 0;
            for(int i = 0; i < this.game.battle.partySize; ++i) {
               if(this.game.battle.stats[i][0] > 0) {
                  if(pick == alive) {
                     this.game.targetIdx = i;
                     break;
                  }

                  alive++;
               }

               if(i == this.game.battle.partySize - 1) {
                  i = -1;
               }
            }

            this.game.battle.attackDone[this.game.activeIdx] = 0;
            this.game.battle.attackTotal[this.game.activeIdx] = 1;
            break;
         }
         }

         // Every path that reaches here queues an attack or casts and hands over to phase 6 to
         // play them.
         this.game.phase = 6;
         this.game.stateTimer = 0;
         return;
      }
      // Phase 8 is the result screen and moves on only on confirm or back.
      case 8:
         this.game.stateTimer++;
         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12) && !this.keyInput.isFlagged((byte)13)) {
            break;
         }

         // Each early press scrolls the loot list by scrollStep until scrollY reaches its size.
         // The next press jumps scrollTarget to maxScroll, which beginSettlement raised once per
         // level gained, and only then does the battle end.
         if(this.game.scrollY < this.game.lootList.size()) {
            this.game.scrollY += this.game.scrollStep;
            return;
         }

         if(this.game.scrollTarget < this.game.maxScroll) {
            this.game.scrollTarget = this.game.maxScroll;
            return;
         }

         this.game.scrollY = 0;
         this.game.scrollTarget = 0;
         this.game.maxScroll = 0;
         this.game.panelY = -(this.game.screenWidth << 1);
         // The level earned is copied into pivotY stat 13 and the battle counter in stat 14 is
         // cleared before leaving.
         for(int i = 0; i < this.game.battle.partySize; ++i) {
            if(this.game.battle.unitIds[i] >= 0) {
               this.game.battle.stats[i][14] = 0;
               this.game.battle.pivotY[i][13] = this.game.battle.stats[i][13];
            }
         }

         this.endBattle(this.game.victory);
         break;
      // Phase 9 is the shop. Tabs 0 and 1 are the lists read from getItemIds and getItemCounts,
      // and the other tab reads getShopItems; tabIndex runs from 0 to tabCount.
      case 9: {
         this.game.stateTimer++;
         // Up and down wrap listCursor over 0..menuMax. Tab 1 recounts its list first, because
         // exchanges change it.
         if(this.keyInput.isFlagged((byte)14)) {
            this.game.subCursor = 0;
            if(this.game.tabIndex == 1) {
               this.game.menuMax = this.game.getItemCounts().length - 1;
            }

            if(this.game.listCursor == 0) {
               this.game.listCursor = this.game.menuMax;
               return;
            }

            this.game.listCursor--;
            return;
         }

         if(this.keyInput.isFlagged((byte)15)) {
            this.game.subCursor = 0;
            if(this.game.tabIndex == 1) {
               this.game.menuMax = this.game.getItemCounts().length - 1;
            }

            if(this.game.listCursor == this.game.menuMax) {
               this.game.listCursor = 0;
               return;
            }

            this.game.listCursor++;
            return;
         }

         // Changing tab resets the cursor and recomputes menuMax. Tab 2, or no tabs at all, uses
         // the shop list; any other tab index leaves menuMax as it was.
         if(this.keyInput.isFlagged((byte)16)) {
            this.game.subCursor = 0;
            if(this.game.tabIndex > 0) {
               this.game.tabIndex--;
               this.game.listCursor = 0;
            }

            if(this.game.tabCount != 0 && this.game.tabIndex != 2) {
               if(this.game.tabIndex == 0) {
                  this.game.menuMax = this.game.getItemIds().length - 1;
                  return;
               }

               if(this.game.tabIndex == 1) {
                  this.game.menuMax = this.game.getItemCounts().length - 1;
                  return;
               }
               break;
            }

            this.game.menuMax = this.game.getShopItems().length - 1;
            return;
         }

         if(this.keyInput.isFlagged((byte)17)) {
            this.game.subCursor = 0;
            if(this.game.tabIndex < this.game.tabCount) {
               this.game.tabIndex++;
               this.game.listCursor = 0;
            }

            if(this.game.tabCount != 0 && this.game.tabIndex != 2) {
               if(this.game.tabIndex == 0) {
                  this.game.menuMax = this.game.getItemIds().length - 1;
                  return;
               }

               if(this.game.tabIndex == 1) {
                  this.game.menuMax = this.game.getItemCounts().length - 1;
                  return;
               }
               break;
            }

            this.game.menuMax = this.game.getShopItems().length - 1;
            return;
         }

         // Back leaves the shop for the command menu.
         if(this.keyInput.isFlagged((byte)13)) {
            this.game.stateTimer = 0;
            this.game.phase = 2;
            return;
         }

         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12)) {
            break;
         }

         // On tab 0, each list position is checked for an item the player already owns. Owning it
         // leads to the notice in phase 13; otherwise phase 10 handles the purchase.
         if(this.game.tabIndex < this.game.tabCount && this.game.tabIndex == 0) {
            this.game.stateTimer = 0;
            this.game.phase = 10;
            this.game.costPaid = 0;
            this.game.requiredCount = 1;
            int itemId = -1;
            // With altItems set, positions 2, 4, 7 and 9 are tied to named items. Position 6 opens
            // the purchase only when that item is not owned and some party member is below the
            // profession's maxLevel.
            if(this.game.altItems) {
               if(this.game.listCursor == 2) {
                  itemId = this.game.findItemIdByName("4倍经验");
                  if(this.game.getItemCount(itemId) > 0) {
                     this.game.phase = 13;
                  } else {
                     this.game.phase = 10;
                  }
               } else if(this.game.listCursor == 4) {
                  itemId = this.game.findItemIdByName("黄金飞龙");
                  if(this.game.getItemCount(itemId) > 0) {
                     this.game.phase = 13;
                  } else {
                     this.game.phase = 10;
                  }
               } else if(this.game.listCursor == 7) {
                  itemId = this.game.findItemIdByName("采集精灵");
                  if(this.game.getItemCount(itemId) > 0) {
                     this.game.phase = 13;
                  } else {
                     this.game.phase = 10;
                  }
               } else if(this.game.listCursor == 9) {
                  itemId = this.game.findItemIdByName("无敌作弊组合");
                  if(this.game.getItemCount(itemId) > 0) {
                     this.game.phase = 13;
                  } else {
                     this.game.phase = 10;
                  }
               } else if(this.game.listCursor == 6) {
                  // only offered while some party member is below the level cap
                  int belowCap = 0;
                  itemId = this.game.findItemIdByName("立刻升10级");
                  if(this.game.getItemCount(itemId) == 0) {
                     for(int i = 0; i < this.game.battle.partySize; ++i) {
                        if(this.game.battle.unitIds[i] >= 0) {
                           int unit = this.game.battle.unitIds[i];
                           Marker marker = this.game.getProfession(this.game.npcTable.professionId[unit], this.game.battle.stats[i][13]);
                           if(this.game.battle.stats[i][13] < marker.maxLevel) {
                              belowCap = 1;
                           }

                           if(belowCap != 0) {
                              break;
                           }
                        }
                     }
                  }

                  if(belowCap != 0) {
                     this.game.phase = 10;
                  } else {
                     this.game.phase = 13;
                  }
               } else {
                  this.game.phase = 10;
               }
            } else {
               // Without altItems, positions 0 to 5 each name an item, and the item id comes from
               // getItemIds at the cursor.
               if(this.game.listCursor == 0 && this.game.getItemCount(this.game.findItemIdByName("快乐大礼包")) > 0 || this.game.listCursor == 1 && this.game.getItemCount(this.game.findItemIdByName("《碎碎神功》")) > 0 || this.game.listCursor == 2 && this.game.getItemCount(this.game.findItemIdByName("大雕的牌照")) > 0 || this.game.listCursor == 3 && this.game.getItemCount(this.game.findItemIdByName("船夫的旧船票")) > 0 || this.game.listCursor == 4 && this.game.getItemCount(this.game.findItemIdByName("《易筋经》")) > 0 || this.game.listCursor == 5 && this.game.getItemCount(this.game.findItemIdByName("经验双倍")) > 0) {
                  this.game.phase = 13;
               } else {
                  this.game.phase = 10;
               }

               itemId = this.game.getItemIds()[this.game.listCursor];
            }

            // A partial payment needs confirmation: a cost of 30 with perBuy 10 gives
            // requiredCount 3, and 1 already paid sets needsConfirm.
            if(this.game.phase == 10) {
               this.game.costPaid = this.game.getCost(this.game.listCursor);
               if(itemId >= 0) {
                  this.game.requiredCount = this.game.items.costs[itemId] / this.game.perBuy;
               }

               if(this.game.costPaid > 0 && this.game.costPaid < this.game.requiredCount && this.game.requiredCount > 1) {
                  this.game.needsConfirm = true;
               }
            }

            return;
         }

         // Tab 1 shows the notice when the item at specialId is owned. It shows the phase 11
         // message when the count of items.lastItem is below the price, and otherwise goes to
         // phase 10.
         if(this.game.tabIndex < this.game.tabCount && this.game.tabIndex == 1) {
            int itemId = this.game.getItemCounts()[this.game.listCursor];
            int currency = this.game.items.lastItem;
            if(this.game.getItemCount(this.game.items.specialId) > 0) {
               this.game.exchangeNotice = 0;
               this.game.phase = 13;
               break;
            }

            if(this.game.getItemCount(currency) < this.game.items.costs[itemId]) {
               this.game.stateTimer = 0;
               this.game.phase = 11;
               break;
            }

            this.game.stateTimer = 0;
            this.game.phase = 10;
            return;
         }

         // In the shop tab, a price above the gold goes to the phase 11 message; otherwise the
         // quantity picker opens, capped at gold divided by price. For example, 500 gold at 120
         // each allows 4, and a price of 0 or less allows 999.
         int itemId = this.game.getShopItems()[this.game.listCursor];
         if(this.game.getGold() < this.game.items.costs[itemId]) {
            this.game.stateTimer = 0;
            this.game.phase = 11;
            break;
         }

         this.game.stateTimer = 0;
         this.game.phase = 12;
         if(this.game.items.costs[itemId] <= 0) {
            this.game.maxCountAll = 999;
         } else {
            this.game.maxCountAll = this.game.getGold() / this.game.items.costs[itemId];
         }

         this.game.pickCount = 1;
         this.game.totalCost = this.game.pickCount * this.game.items.costs[itemId];
         return;
      }
      // Phase 10 carries out the chosen entry. Back returns to phase 9, but the tick goes on, so
      // the tab branches below still see this tick's flags.
      case 10: {
         this.game.stateTimer++;
         if(this.keyInput.isFlagged((byte)13)) {
            this.game.needsConfirm = false;
            this.game.stateTimer = 0;
            this.game.phase = 9;
         }

         if(this.game.tabIndex < this.game.tabCount) {
            if(this.game.tabIndex == 0) {
               if(this.keyInput.isFlagged((byte)12)) {
                  int result;
                  // On tab 0, a tryEvent result of 1 shows the phase 11 message and 0 returns to
                  // the list; any other result stays here.
                  if((result = this.game.tryEvent(this.game.listCursor)) == 1) {
                     this.game.phase = 11;
                     this.game.needsConfirm = false;
                  } else if(result == 0) {
                     this.game.needsConfirm = false;
                     this.game.phase = 9;
                  }
               }
            } else if(this.game.tabIndex == 1 && (this.keyInput.isFlagged((byte)18) || this.keyInput.isFlagged((byte)12))) {
               // On tab 1, confirming calls applySkill with the cursor position and returns to the
               // list.
               this.game.applySkill(this.game.listCursor);
               this.game.phase = 9;
            }

            // In the tab branches stateTimer is reset on every tick, and the shop confirm below is
            // never reached.
            this.game.stateTimer = 0;
            return;
         }

         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12)) {
            break;
         }

         // Gold is checked again at payment, since totalCost was set in the picker.
         if(this.game.getGold() - this.game.totalCost < 0) {
            this.game.stateTimer = 0;
            this.game.phase = 11;
            return;
         }

         // The goods are added first, then totalCost is taken from the gold item, and the picker
         // state is reset for the next purchase.
         int itemId = this.game.getShopItems()[this.game.listCursor];
         this.game.addItem(itemId, this.game.pickCount);
         this.game.removeItem(this.game.getGoldItemId(), this.game.totalCost);
         this.game.totalCost = 0;
         this.game.pickCount = 1;
         this.game.stateTimer = 0;
         this.game.phase = 9;
         return;
      }
      // Phase 11 is a message that any confirm or back press closes, returning to the shop.
      case 11:
         this.game.stateTimer++;
         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12) && !this.keyInput.isFlagged((byte)13)) {
            break;
         }

         this.game.stateTimer = 0;
         this.game.phase = 9;
         return;
      // Phase 12 is the quantity picker: back cancels to the shop list, and left and right change
      // the count.
      case 12:
         this.game.stateTimer++;
         if(this.keyInput.isFlagged((byte)13)) {
            this.game.stateTimer = 0;
            this.game.phase = 9;
            return;
         }

         // The count cannot go below 1, and totalCost is recomputed from the unit price on each
         // change.
         if(this.keyInput.isFlagged((byte)16)) {
            this.game.pickDecreased = 1;
            if(this.game.pickCount > 1) {
               this.game.pickCount--;
            }

            int itemId = this.game.getShopItems()[this.game.listCursor];
            this.game.totalCost = this.game.items.costs[itemId] * this.game.pickCount;
            return;
         }

         // The count stops at maxCountAll, so with a cap of 4 a fifth press leaves it at 4.
         if(this.keyInput.isFlagged((byte)17)) {
            this.game.pickIncreased = 1;
            if(this.game.pickCount < this.game.maxCountAll) {
               this.game.pickCount++;
            }

            int itemId = this.game.getShopItems()[this.game.listCursor];
            this.game.totalCost = this.game.items.costs[itemId] * this.game.pickCount;
            return;
         }

         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12)) {
            break;
         }

         // Confirming moves to phase 10, which checks the gold again before paying.
         if(this.game.pickCount > 0) {
            this.game.phase = 10;
         } else {
            this.game.phase = 9;
         }

         this.game.stateTimer = 0;
         return;
      // Phase 13 is the ownership notice, closed by confirm or back.
      case 13:
         this.game.stateTimer++;
         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12) && !this.keyInput.isFlagged((byte)13)) {
            break;
         }

         this.game.stateTimer = 0;
         this.game.phase = 9;
         return;
      default:
         break;
      }
   }

   // advances unit and effect animations; returns 1 while something is still playing
   private int tickUnits() {
      // idle drops to 0 whenever something still moves or is waiting to start; the method returns
      // the opposite as busy.
      int idle = 1;
      for(int i = 0; i < this.game.battle.unitIds.length; ++i) {
         int unit;
         if(this.game.battle.unitIds[i] >= 0 && (unit = this.game.battle.unitIds[i]) >= 0) {
            int anim;
            if(unit >= 0 && (anim = this.game.battle.animId[i]) >= 0) {
               // A unit animation that has reached its last frame waits animFrameTicks ticks
               // before it changes.
               if(this.game.battle.animFrame[i] >= this.game.imageInfo.frameCounts[anim]) {
                  // A finished death animation stays on its last frame and does not keep the field
                  // busy.
                  if(this.game.battle.animId[i] != this.game.npcTable.deathAnim[unit]) {
                     // A unit with 0 or less in stat 0 switches to its death animation after the
                     // hold, and it counts as busy until then.
                     if(this.game.battle.stats[i][0] <= 0) {
                        if(this.game.battle.animTick[i] < this.game.battle.animFrameTicks[i]) {
                           this.game.battle.animTick[i]++;
                        } else {
                           this.game.battle.animTick[i] = 0;
                           this.game.battle.animId[i] = this.game.npcTable.deathAnim[unit];
                           this.game.battle.animFrame[i] = 1;
                        }

                        idle = 0;
                     } else if(this.game.battle.animTick[i] < this.game.battle.animFrameTicks[i]) {
                        this.game.battle.animTick[i]++;
                     } else {
                        this.game.battle.animTick[i] = 0;
                        this.game.battle.animId[i] = this.game.npcTable.idleAnim[unit];
                        this.game.battle.animFrame[i] = 1;
                     }
                  }
               } else {
                  // A running animation first counts down animDelay, which castSkill uses to
                  // stagger hurt reactions. It then counts animTick up to animFrameTicks, after
                  // which the frame advances.
                  if(this.game.battle.animDelay[i] > 0) {
                     this.game.battle.animDelay[i]--;
                  } else if(this.game.battle.animTick[i] < this.game.battle.animFrameTicks[i]) {
                     this.game.battle.animTick[i]++;
                  } else {
                     this.game.battle.animFrame[i]++;
                  }

                  // Only non-idle animations keep the field busy, so idle loops never block the
                  // turn.
                  if(this.game.battle.animId[i] != this.game.npcTable.idleAnim[unit]) {
                     idle = 0;
                  }
               }
            }
         }
      }

      for(int i = 0; i < this.game.battle.effectAnim.length; ++i) {
         int anim;
         if((anim = this.game.battle.effectAnim[i]) >= 0) {
            // Effect animations work the same way, but they loop. A maxLoops of -1 repeats
            // forever; otherwise the effect slot is freed once effectLoop reaches maxLoops.
            if(this.game.battle.effectFrame[i] >= this.game.imageInfo.frameCounts[anim]) {
               if(this.game.battle.effectTick[i] < this.game.battle.effectFrameTicks[i]) {
                  idle = 0;
                  this.game.battle.effectTick[i]++;
               } else {
                  this.game.battle.effectTick[i] = 0;
                  this.game.battle.effectLoop[i]++;
                  if(this.game.imageInfo.maxLoops[anim] != -1 && this.game.battle.effectLoop[i] >= this.game.imageInfo.maxLoops[anim]) {
                     this.game.battle.effectAnim[i] = -1;
                  } else {
                     this.game.battle.effectFrame[i] = 1;
                     idle = 0;
                  }
               }
            } else {
               idle = 0;
               if(this.game.battle.effectDelay[i] > 0) {
                  this.game.battle.effectDelay[i]--;
               } else if(this.game.battle.effectTick[i] < this.game.battle.effectFrameTicks[i]) {
                  this.game.battle.effectTick[i]++;
               } else {
                  this.game.battle.effectTick[i] = 0;
                  this.game.battle.effectFrame[i]++;
               }
            }
         }
      }

      // When the field is idle, one queued plain attack starts per call. It plays the attacker's
      // attack animation and rolls to hit out of 1000.
      if(idle != 0 && this.game.battle.attackDone[this.game.activeIdx] < this.game.battle.attackTotal[this.game.activeIdx]) {
         idle = 0;
         this.game.battle.attackDone[this.game.activeIdx]++;
         int attacker = this.game.activeIdx;
         int target = this.game.targetIdx;
         int unit = this.game.battle.unitIds[attacker];
         short attackAnim = this.game.npcTable.attackAnim[unit];
         this.game.showWarning(this.game.npcTable.names[unit] + "发起了进攻");
         this.game.battle.animId[attacker] = attackAnim;
         this.game.battle.animFrame[attacker] = 1;
         this.game.battle.animFrameTicks[attacker] = 3;
         this.game.battle.animTick[attacker] = 0;
         // The hit chance is stat 10 of the attacker minus stat 11 of the target plus statuses 12
         // and 13. For example, 950 minus 100 gives 850 out of 1000.
         int hitChance = this.game.battle.stats[attacker][10] - (this.game.battle.stats[target][11] + this.game.battle.statusValues[target][12] + this.game.battle.statusValues[target][13]);
         if(this.game.rollPercent(hitChance, 1000)) {
            // A hit only counts here; the damage is applied in the idle branch below once the hurt
            // animation has finished.
            this.game.pendingHits++;
            int targetUnit = this.game.battle.unitIds[target];
            short hurtAnim = this.game.npcTable.hurtAnim[targetUnit];
            this.game.battle.animId[target] = hurtAnim;
            this.game.battle.animFrame[target] = 1;
            this.game.battle.animFrameTicks[target] = this.game.animSpeed >> 1;
            this.game.battle.animFrameTicks[target] = 3;
            this.game.battle.animTick[target] = 0;
         } else {
            this.game.addFloat(target, "(闪避)");
         }

         // Resetting waitTicks adds 10 padding ticks after the animations finish, before phase 6
         // moves on.
         this.game.waitTicks = 0;
         this.game.waitLimit = 10;
      }

      // A queued cast starts only when the field is idle and no earlier cast is still unresolved,
      // so the casts of a repeating skill play one at a time.
      if(idle != 0 && this.game.pendingCasts == 0 && this.game.battle.castDone[this.game.activeIdx] < this.game.battle.castTotal[this.game.activeIdx]) {
         int unit = this.game.battle.unitIds[this.game.activeIdx];
         this.game.getProfession(this.game.npcTable.professionId[unit], this.game.battle.stats[this.game.activeIdx][13]);
         SkillEntry skill = this.game.getSkill(this.game.pendingSkill);
         // Costs are checked again before each cast. If one is no longer affordable, castDone
         // jumps to castTotal, which drops the remaining casts.
         if(this.game.battle.stats[this.game.activeIdx][0] + this.game.evaluateExpr(this.game.substituteVars(skill.statCosts[0], this.game.activeIdx)) < 0) {
            this.game.showWarning(this.game.npcTable.names[unit] + this.game.statNames[0] + "不足");
            this.game.battle.castDone[this.game.activeIdx] = this.game.battle.castTotal[this.game.activeIdx];
         } else if(this.game.battle.stats[this.game.activeIdx][1] + this.game.evaluateExpr(this.game.substituteVars(skill.statCosts[1], this.game.activeIdx)) < 0) {
            this.game.showWarning(this.game.npcTable.names[unit] + this.game.statNames[1] + "不足");
            this.game.battle.castDone[this.game.activeIdx] = this.game.battle.castTotal[this.game.activeIdx];
         } else {
            idle = 0;
            this.game.pendingCasts++;
            this.game.battle.castDone[this.game.activeIdx]++;
            this.castSkill();
         }
      }

      // screen flash overlay fades in while busy and out when idle
      if(this.game.battle.flashMode >= 0) {
         int color;
         // Flash mode 0 fades to black and any other mode fades to white (0xFFFFFF).
         if(this.game.battle.flashMode == 0) {
            color = 0;
         } else {
            color = 16777215;
         }

         if(idle != 0) {
            if(this.game.flashBuffer == null) {
               this.game.battle.flashMode = -1;
            } else {
               int alpha;
               // When idle, alpha falls by 32 per tick: 128, 96, 64, 32, 0. At 0 the buffer is
               // dropped and the flash ends.
               if((alpha = this.game.flashBuffer[0] >>> 24) > 0) {
                  int pixel = Math.max(0, alpha - 32) << 24 & ~0xffffff | color;
                  GameCanvas.fillIntArray(this.game.flashBuffer, pixel);
               } else {
                  this.game.battle.flashMode = -1;
                  this.game.flashBuffer = null;
               }
            }
         } else if(this.game.flashBuffer == null) {
            // The first busy tick allocates a full-screen buffer filled with the colour at alpha
            // 0.
            this.game.flashBuffer = new int[this.game.screenWidth * this.game.screenHeight];
            GameCanvas.fillIntArray(this.game.flashBuffer, color);
         } else {
            int alpha;
            // While busy, alpha rises by 32 per tick up to 128, so the overlay never goes past
            // half opacity.
            if((alpha = this.game.flashBuffer[0] >>> 24) < 128) {
               int pixel = Math.min(128, alpha + 32) << 24 & ~0xffffff | color;
               GameCanvas.fillIntArray(this.game.flashBuffer, pixel);
            }
         }
      }

      int busy = 1;
      if(idle != 0) {
         busy = 0;
         if(this.game.pendingCasts > 0) {
            // Once the cast's animations have finished, the skill's effects are applied. If more
            // casts remain, the field stays busy so phase 6 waits for them.
            this.resolveSkill();
            if(this.game.battle.castDone[this.game.activeIdx] < this.game.battle.castTotal[this.game.activeIdx]) {
               busy = 1;
            }
         }

         // Damage from one hit is stat 6 of the attacker plus statuses 2 and 3, minus stat 7 of
         // the target plus statuses 4 and 5, and at least 1.
         if(this.game.pendingHits > 0) {
            this.game.pendingHits--;
            int attacker = this.game.activeIdx;
            int target = this.game.targetIdx;
            int attack = this.game.battle.stats[attacker][6];
            int defence = this.game.battle.stats[target][7];
            int power = attack + this.game.battle.statusValues[attacker][2] + this.game.battle.statusValues[attacker][3];
            // For example, attack 30 plus 5 from statuses against defence 20 gives 15; a defending
            // party member takes 7.
            int damage = Math.max(1, power - (defence + this.game.battle.statusValues[target][4] + this.game.battle.statusValues[target][5]));
            if(target < this.game.battle.partySize && this.game.battle.defending[target]) {
               damage /= 2;
            }

            String text = damage + "";
            int critChance = this.game.battle.stats[attacker][12] + this.game.battle.statusValues[attacker][10] + this.game.battle.statusValues[attacker][11];
            // A critical hit, rolled out of 1000, ignores defence and defending and deals the full
            // power (35 in the example) with critPrefix in front of the number.
            if(this.game.rollPercent(critChance, 1000)) {
               damage = Math.max(1, power);
               text = this.game.critPrefix + damage;
            }

            this.game.battle.stats[target][0] = Math.max(0, this.game.battle.stats[target][0] - damage);
            this.game.addFloat(target, text);
         }

         // The padding ticks keep the field busy until waitTicks reaches waitLimit.
         if(busy == 0 && this.game.waitTicks < this.game.waitLimit) {
            this.game.waitTicks++;
            busy = 1;
         }
      }

      return busy;
   }

   /**
    * Ends the battle. With survived set it restores the saved assets, revives fallen party members
    * and resumes the scene. Otherwise it resets the game state and reloads the map with the menu
    * music.
    */
   private void endBattle(boolean survived) {
      this.game.soundPlayer.stopAll();
      this.game.phase = 14;
      // Phase 14 is set and painted before the slow reload below.
      this.host.canvas.repaint();
      this.host.canvas.serviceRepaints();
      this.game.pendingAction = null;
      if(survived) {
         this.game.battleRunning = false;
         // Restores the pre-battle resources and needed flags on the same device types that saved
         // them in prepareBattle.
         if(this.game.deviceType == 7 || this.game.deviceType == 1 || this.game.deviceType == 3) {
            ResourceLoader loader = new ResourceLoader(this.game);
            int resourceCount = this.game.savedOpen.length;
            for(int i = 0; i < resourceCount; ++i) {
               if(this.game.savedOpen[i]) {
                  loader.addUniqueId(this.game.imageInfo.resourceIds[i]);
               }
            }

            int flagCount = this.game.images.ids.length;
            for(int i = 0; i < flagCount; ++i) {
               this.game.images.needed[i] = this.game.savedFlags[i];
            }

            loader.loadOrzDetail(true);
            loader.loadAllImages();
         }

         // Survivors leave with at least 1 in stat 0, so nobody stays at 0 after a won or fled
         // battle.
         for(int i = 0; i < this.game.battle.partySize; ++i) {
            if(this.game.battle.unitIds[i] >= 0 && this.game.battle.stats[i][0] <= 0) {
               this.game.battle.stats[i][0] = 1;
            }
         }

         // Switches back to game state 300 and rebuilds the scene, then drops the saved arrays so
         // the next battle starts fresh.
         this.game.gameState = 300;
         this.game.scene.rebuildBuffer();
         this.game.scene.update();
         this.game.currentTrack = this.game.startTrack;
         this.game.soundPlayer.play(this.game.startTrack, -1);
         this.game.savedFlags = null;
         this.game.savedOpen = null;
      } else {
         this.game.encounterActive = false;
         this.game.resetState();
         this.game.reloadMap();
         this.game.currentTrack = this.game.menuTrack;
         this.game.soundPlayer.play(this.game.menuTrack, -1);
      }

      // lastTick is reset so that the time spent in battle is not counted as elapsed game time.
      this.game.lastTick = System.currentTimeMillis();
      this.game.stateTimer = 0;
   }

   /**
    * Sets up the result screen for phase 8. On victory it shares experience, levels up party
    * members, records newly learned skills, and rolls enemy drops into lootList and goldGained.
    */
   private void beginSettlement(boolean victory) {
      this.game.victory = victory;
      this.game.goldGained = 0;
      this.game.phase = 8;
      this.game.lootList.removeAllElements();
      // skillLists holds, per party slot, the skills learned during this settlement.
      for(int i = 0; i < this.game.battle.skillLists.length; ++i) {
         this.game.battle.skillLists[i].removeAllElements();
      }

      if(victory) {
         for(int i = 0; i < this.game.battle.partySize; ++i) {
            if(this.game.battle.unitIds[i] >= 0) {
               this.game.battle.stats[i][14] = 0;
            }
         }

         // experience share, scaled by the level gap to each enemy
         for(int enemy = this.game.battle.partySize; victory && enemy < this.game.battle.unitIds.length; ++enemy) {
            if(this.game.battle.unitIds[enemy] >= 0) {
               // Each enemy gives three quarters of its stat 14 as base experience, and the level
               // gap shifts it by a tenth per level. With base 75, a hero at level 5 against level
               // 8 gets a bonus of 22; the cap is 150.
               int baseExp = this.game.battle.stats[enemy][14] * 3 >> 2;
               for(int hero = 0; hero < this.game.battle.partySize; ++hero) {
                  if(this.game.battle.unitIds[hero] >= 0) {
                     int bonus;
                     // A hero above the enemy's level loses experience, but at most nine tenths:
                     // at level 20 against 8 the -90 is limited to -67.
                     if((bonus = -baseExp * (this.game.battle.stats[hero][13] - this.game.battle.stats[enemy][13]) / 10) < 0) {
                        bonus = Math.max(-baseExp * 9 / 10, bonus);
                     } else if(bonus > 0) {
                        bonus = Math.min(baseExp << 1, bonus);
                     }

                     // Every hero gains at least 1 times expMultiplier from each enemy.
                     int gained = Math.max(1, baseExp + bonus) * this.game.expMultiplier;
                     this.game.battle.stats[hero][14] += gained;
                     this.game.battle.pivotY[hero][14] += gained;
                  }
               }
            }
         }

         int leveled = 0;
         boolean[] leveledUp = new boolean[this.game.battle.partySize];
         for(int hero = 0; hero < this.game.battle.partySize; ++hero) {
            if(this.game.battle.unitIds[hero] >= 0) {
               int unit = this.game.battle.unitIds[hero];
               Marker marker = this.game.getProfession(this.game.npcTable.professionId[unit], this.game.battle.stats[hero][13]);
               // pivotY stat 14 is the progress toward the next level, and expTable[level - 1] is
               // the amount needed. Each level up subtracts that amount, so one large gain can
               // raise several levels.
               while(this.game.battle.pivotY[hero][14] >= this.game.battle.expTable[this.game.battle.stats[hero][13] - 1]) {
                  // At maxLevel the progress is held at the threshold instead of carrying over.
                  if(this.game.battle.stats[hero][13] >= marker.maxLevel) {
                     this.game.battle.pivotY[hero][14] = this.game.battle.expTable[this.game.battle.stats[hero][13] - 1];
                     break;
                  }

                  leveled = 1;
                  leveledUp[hero] = true;
                  this.game.battle.pivotY[hero][14] -= this.game.battle.expTable[this.game.battle.stats[hero][13] - 1];
                  this.game.battle.stats[hero][13]++;
                  this.game.maxScroll++;
                  // Skills whose learnLevel equals the new level are recorded for the result
                  // screen.
                  for(int j = 0; j < marker.skillIds.length; ++j) {
                     SkillEntry skill;
                     if((skill = this.game.getSkill(marker.skillIds[j])).learnLevel == this.game.battle.stats[hero][13]) {
                        this.game.battle.skillLists[hero].addElement(new Integer(skill.skillId));
                     }
                  }
               }
            }
         }

         // refreshStats runs once after all level-ups, and each hero who levelled is then restored
         // to full stat 0 and 1 from pivotY.
         if(leveled != 0) {
            this.game.refreshStats();
            for(int hero = 0; hero < this.game.battle.partySize; ++hero) {
               if(leveledUp[hero]) {
                  this.game.battle.stats[hero][0] = this.game.battle.pivotY[hero][0];
                  this.game.battle.stats[hero][1] = this.game.battle.pivotY[hero][1];
               }
            }
         }

         // Each drop is rolled per enemy slot with a chance out of 1,000,000.
         for(int enemy = this.game.battle.partySize; enemy < this.game.battle.unitIds.length; ++enemy) {
            int unit;
            if((unit = this.game.battle.unitIds[enemy]) >= 0) {
               for(int drop = 0; drop < this.game.npcTable.dropCount[unit]; ++drop) {
                  if(this.game.rollPercent(this.game.npcTable.dropChances[unit][drop], 1000000)) {
                     int itemId = this.game.npcTable.dropItemIds[unit][drop];
                     int amount = this.game.npcTable.dropAmounts[unit][drop];
                     // Non-gold drops go through pickRandomItem and are skipped when it returns a
                     // negative id. Gold is multiplied by goldMultiplier and added to goldGained.
                     if(itemId != this.game.getGoldItemId()) {
                        if((itemId = this.game.pickRandomItem(itemId)) < 0) {
                           continue;
                        }

                        // merge with an existing "name x count" line
                        int found = 0;
                        // The loot lines read "name x count", so a second drop of the same item
                        // updates its count: "Potion x 2" plus 3 becomes "Potion x 5". A count
                        // that cannot be parsed counts as 0.
                        for(int line = 0; line < this.game.lootList.size(); ++line) {
                           String entry;
                           int sep = (entry = (String)this.game.lootList.elementAt(line)).indexOf(" x ");
                           String name = entry.substring(0, sep);
                           int current = parseIntSafe(entry.substring(sep + 3));
                           if(name.equals(this.game.items.names[itemId].toString())) {
                              found = 1;
                              String updated = entry.substring(0, sep + 3) + (current + amount);
                              this.game.lootList.setElementAt(updated, line);
                              break;
                           }
                        }

                        if(found == 0) {
                           this.game.lootList.addElement(this.game.items.names[itemId] + " x " + amount);
                        }
                     } else {
                        amount *= this.game.goldMultiplier;
                        this.game.goldGained += amount;
                     }

                     // Both gold and items are handed to addSpoil with the final amount.
                     this.game.addSpoil(itemId, amount, false);
                  }
               }
            }
         }
      }

      this.game.stateTimer = 0;
   }

   /**
    * Applies one item in battle. The user plays its cast animation, and each valid target and then
    * the user get the item's text lines through showItemAction; the item is used up only if
    * something was affected.
    */
   private void useBattleItem(int user, int target, int itemId) {
      int applied = 0;
      int unit = this.game.battle.unitIds[user];
      short castAnim = this.game.npcTable.castAnim[unit];
      this.game.battle.animId[user] = castAnim;
      this.game.battle.animFrame[user] = 1;
      this.game.battle.animFrameTicks[user] = 3;
      this.game.battle.animTick[user] = 0;
      // By default only the target slot is covered. targetType 1 widens this to the whole party
      // when target is 0, or from target to the last slot otherwise.
      int end = target + 1;
      // loadItem fills the current* text fields that are read below for this item.
      this.game.items.loadItem(this.game, itemId);
      if(this.game.items.targetType[itemId] == 1) {
         if(target == 0) {
            end = this.game.battle.partySize;
         } else {
            end = this.game.battle.unitIds.length;
         }
      }

      String[] lines = new String[4];
      for(int i = target; i < end; ++i) {
         if(this.game.battle.unitIds[i] >= 0) {
            lines[0] = this.game.items.currentEffect;
            lines[1] = this.game.items.currentHint;
            lines[2] = this.game.items.currentTag;
            lines[3] = this.game.items.currentLabel;
            // A revive item resets a fallen target to idle before applying; other targets must be
            // alive. The fourth line has its variables filled in for each target.
            if(this.game.items.hasFlag(itemId, this.game.items.reviveFlag) && this.game.battle.stats[i][0] <= 0) {
               this.game.battle.animTick[i] = 0;
               int targetUnit = this.game.battle.unitIds[i];
               this.game.battle.animId[i] = this.game.npcTable.idleAnim[targetUnit];
               this.game.battle.animFrame[i] = 1;
               lines[3] = this.game.substituteVars(lines[3], i);
               this.game.showItemAction(lines, i, this.game.items.hasFlag(itemId, this.game.items.percentFlag));
               applied = 1;
            } else if(this.game.battle.stats[i][0] > 0) {
               lines[3] = this.game.substituteVars(lines[3], i);
               this.game.showItemAction(lines, i, this.game.items.hasFlag(itemId, this.game.items.percentFlag));
               applied = 1;
            }
         }
      }

      // The user's own lines are applied once, and only if at least one target was affected,
      // followed by refreshStats.
      if(applied != 0) {
         lines[0] = this.game.items.currentNote;
         lines[1] = this.game.items.currentDetail;
         lines[2] = this.game.items.currentRareness;
         lines[3] = this.game.items.currentStats;
         lines[3] = this.game.substituteVars(lines[3], user);
         this.game.showItemAction(lines, user, this.game.items.hasFlag(itemId, this.game.items.percentFlag));
         this.game.refreshStats();
      }

      // One unit is removed only when the item affected someone.
      if(applied != 0) {
         this.game.removeItem(itemId, 1);
      }
   }

   /**
    * Starts one cast of pendingSkill for the active unit: the caster animation, the centred
    * effects, a staggered hurt reaction on each opposing target, and the screen flash. The numbers
    * are applied later, in resolveSkill.
    */
   private void castSkill() {
      int caster = this.game.activeIdx;
      int unit = this.game.battle.unitIds[caster];
      this.game.getProfession(this.game.npcTable.professionId[unit], this.game.battle.stats[caster][13]);
      SkillEntry skill = this.game.getSkill(this.game.pendingSkill);
      this.game.showWarning(this.game.npcTable.names[unit] + "使用了" + skill.label);
      // A single target covers just targetIdx. A whole-side skill covers the half that contains
      // targetIdx.
      int end = this.game.targetIdx + 1;
      int start;
      if(skill.targetKind == 1) {
         if(this.game.targetIdx >= this.game.battle.partySize) {
            start = this.game.battle.partySize;
            end = this.game.battle.unitIds.length;
         } else {
            start = 0;
            end = this.game.battle.partySize;
         }
      } else {
         start = this.game.targetIdx;
      }

      short casterAnim = this.game.npcTable.castAnim[unit];
      this.game.battle.animId[caster] = casterAnim;
      this.game.battle.animFrame[caster] = 1;
      this.game.battle.animDelay[caster] = 0;
      // Effects start at half the caster animation's length and each later effect adds half of its
      // own. With an 8-frame cast and a 6-frame caster effect, the screen effect starts after 7
      // frames.
      int delay = 0 + (this.game.imageInfo.frameCounts[casterAnim] >> 1);
      this.game.battle.animFrameTicks[caster] = 0;
      this.game.battle.animTick[caster] = 0;
      short midAnim;
      if((midAnim = skill.casterEffectAnim) >= 0) {
         int frameDelay = this.game.imageInfo.frameDurations[midAnim] / this.game.frameTime;
         // The caster effect is centred on the caster's sprite, using its cast animation size.
         this.game.battle.allocate(midAnim, delay, frameDelay, this.game.battle.posX[caster] + (this.game.imageInfo.widths[casterAnim] - this.game.imageInfo.widths[midAnim] >> 1), this.game.battle.posY[caster] + (this.game.imageInfo.heights[casterAnim] - this.game.imageInfo.heights[midAnim] >> 1));
         delay += this.game.imageInfo.frameCounts[midAnim] >> 1;
      }

      short leftAnim;
      if((leftAnim = skill.screenAnim) >= 0) {
         int frameDelay = this.game.imageInfo.frameDurations[leftAnim] / this.game.frameTime;
         // The screen effect is centred on the whole screen.
         this.game.battle.allocate(leftAnim, delay, frameDelay, this.game.screenWidth - this.game.imageInfo.widths[leftAnim] >> 1, this.game.screenHeight - this.game.imageInfo.heights[leftAnim] >> 1);
      }

      // The skill's flash mode starts the overlay that tickUnits fades in while the field is busy.
      this.game.battle.flashMode = skill.flashMode;
      // Targets follow the skill's rule: skills flagged targetsDead affect only fallen units, and
      // all others affect only living ones.
      for(int i = start; i < end; ++i) {
         int hit = 0;
         if(this.game.battle.unitIds[i] >= 0) {
            if(skill.targetsDead) {
               if(this.game.battle.stats[i][0] <= 0) {
                  hit = 1;
               }
            } else if(this.game.battle.stats[i][0] > 0) {
               hit = 1;
            }

            if(hit != 0) {
               int targetUnit = this.game.battle.unitIds[i];
               short hurtAnim = this.game.npcTable.hurtAnim[targetUnit];
               short extraAnim = skill.targetAnim;
               if(skill.targetAnim >= 0) {
                  int frameDelay = this.game.imageInfo.frameDurations[extraAnim] / this.game.frameTime;
                  this.game.battle.allocate(skill.targetAnim, delay, frameDelay, this.game.battle.posX[i] + (this.game.imageInfo.widths[hurtAnim] - this.game.imageInfo.widths[extraAnim] >> 1), this.game.battle.posY[i] + (this.game.imageInfo.heights[hurtAnim] - this.game.imageInfo.heights[extraAnim] >> 1));
                  delay += this.game.imageInfo.frameCounts[extraAnim] >> 1;
               }

               // Only opposing-side targets play a hurt animation, delayed so the reactions start
               // one after another.
               if(skill.targetSide == 1) {
                  this.game.battle.animId[i] = hurtAnim;
                  this.game.battle.animFrame[i] = 1;
                  this.game.battle.animDelay[i] = delay;
                  this.game.battle.animFrameTicks[i] = 3;
                  this.game.battle.animTick[i] = 0;
               }
            }
         }
      }

      this.game.waitTicks = 0;
      this.game.waitLimit = 10;
   }

   /**
    * Applies one finished cast. The caster gets the skill's cost lines, and each valid target may
    * have statuses cleared, be stunned or poisoned, and receive the effect lines with any computed
    * damage.
    */
   private void resolveSkill() {
      // This releases the block in tickUnits that holds back the next cast of a repeating skill.
      this.game.pendingCasts--;
      int caster = this.game.activeIdx;
      int unit = this.game.battle.unitIds[caster];
      this.game.getProfession(this.game.npcTable.professionId[unit], this.game.battle.stats[caster][13]);
      SkillEntry skill = this.game.getSkill(this.game.pendingSkill);
      int end = this.game.targetIdx + 1;
      int start;
      if(skill.targetKind == 1) {
         if(this.game.targetIdx >= this.game.battle.partySize) {
            start = this.game.battle.partySize;
            end = this.game.battle.unitIds.length;
         } else {
            start = 0;
            end = this.game.battle.partySize;
         }
      } else {
         start = this.game.targetIdx;
      }

      // The cost lines are applied to the caster with the caster's variables filled in.
      String[] lines = new String[4];
      lines[0] = skill.costKeys;
      lines[1] = skill.altText;
      lines[2] = skill.soundName;
      lines[3] = skill.costValues;
      lines[3] = this.game.substituteVars(lines[3], caster);
      this.game.showAction(lines, caster);
      for(int i = start; i < end; ++i) {
         int hit = 0;
         if(this.game.battle.unitIds[i] >= 0) {
            if(skill.targetsDead) {
               if(this.game.battle.stats[i][0] <= 0) {
                  hit = 1;
               }
            } else if(this.game.battle.stats[i][0] > 0) {
               hit = 1;
            }

            if(hit != 0) {
               String[] effectLines = new String[4];
               int damage = 0;
               byte critBonus = 0;
               int kindValue = 0;
               int costValue = 0;
               // Only the turn counters are cleared here; the next round countdown in phase 6 then
               // zeroes the matching values.
               if(skill.clearsStatus) {
                  this.game.battle.statusTurns[i][0] = 0;
                  this.game.battle.statusTurns[i][1] = 0;
                  this.game.battle.statusTurns[i][3] = 0;
                  this.game.battle.statusTurns[i][5] = 0;
                  this.game.battle.statusTurns[i][7] = 0;
                  this.game.battle.statusTurns[i][9] = 0;
                  this.game.battle.statusTurns[i][11] = 0;
                  this.game.battle.statusTurns[i][13] = 0;
               }

               if(skill.hasCritBonus) {
                  critBonus = skill.critBonus;
               }

               if(skill.flip) {
                  kindValue = skill.delay;
               }

               if(skill.fadeIn) {
                  costValue = skill.duration;
               }

               // A stun sets status 1's turns, which makes phase 7 skip that enemy's turn. Units
               // with rank 1 are immune.
               if(skill.canStun && this.game.rollPercent(skill.stunChance, 100)) {
                  int targetUnit = this.game.battle.unitIds[i];
                  if(this.game.npcTable.rank[targetUnit] == 1) {
                     this.game.showFloatColor(i, "(免疫晕眩)", -8428800);
                  } else {
                     this.game.battle.statusTurns[i][1] = skill.stunTurns;
                     this.game.battle.statusValues[i][1] = 0;
                     this.game.showFloatColor(i, "(晕眩)", -8428800);
                  }
               }

               // Poison lasts 5 turns and deals 3% of pivotY stat 0 per tick: 200 gives 6.
               if(skill.canPoison && this.game.rollPercent(skill.poisonChance, 100)) {
                  this.game.battle.statusTurns[i][0] = 5;
                  this.game.battle.statusValues[i][0] = this.game.battle.pivotY[i][0] * 3 / 100;
                  this.game.showFloatColor(i, "(中毒)", -14065664);
               }

               effectLines[0] = skill.effectKeys;
               effectLines[1] = skill.bgName;
               effectLines[2] = skill.voiceName;
               effectLines[3] = skill.effectValues;
               effectLines[3] = this.game.substituteVars(effectLines[3], caster);
               boolean critical = false;
               // Damage is computed only when the effect keys mention the first stat name;
               // otherwise 0 is passed on.
               if(effectLines[0].indexOf(this.game.statNames[0]) != -1) {
                  int attack = this.game.battle.stats[caster][6];
                  int defence = this.game.battle.stats[i][7];
                  int power = attack + this.game.battle.statusValues[caster][2] + this.game.battle.statusValues[caster][3];
                  int guard = defence + this.game.battle.statusValues[i][4] + this.game.battle.statusValues[i][5];
                  // damageKind 1 uses stat 8 against stat 9 with statuses 6 to 9 instead of the
                  // physical pair.
                  if(skill.damageKind == 1) {
                     int magic = this.game.battle.stats[caster][8];
                     int resist = this.game.battle.stats[i][9];
                     power = magic + this.game.battle.statusValues[caster][6] + this.game.battle.statusValues[caster][7];
                     guard = resist + this.game.battle.statusValues[i][8] + this.game.battle.statusValues[i][9];
                  }

                  // On own-side skills the power is cut to a fifth and guard is ignored: 40 gives
                  // 8.
                  if(skill.targetSide == 0) {
                     power /= 5;
                     guard = 0;
                  }

                  int critChance = critBonus + this.game.battle.stats[caster][12] + this.game.battle.statusValues[caster][10] + this.game.battle.statusValues[caster][11];
                  // A critical roll, out of 1000, drops the guard. Only opposing-side skills mark
                  // the result as critical.
                  if(this.game.rollPercent(critChance, 1000)) {
                     guard = 0;
                     if(skill.targetSide == 1) {
                        critical = true;
                     }
                  }

                  // Damage on opposing targets becomes negative: magic 40 against resist 10 gives
                  // -30, while own-side results stay positive.
                  damage = power - guard;
                  if(skill.targetSide == 1) {
                     damage = -damage;
                  }
               }

               this.game.showActionFull(effectLines, i, false, damage, kindValue, costValue, critical, skill);
            }
         }
      }
   }

   /**
    * Parses a loot count and returns 0 when the text is not a valid integer.
    */
   private static int parseIntSafe(String text) {
      int value = 0;
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }
}
