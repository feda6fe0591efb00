import java.util.Vector;

public final class BattleController {
   private GameLoop host = null;
   GameCanvas battleState = null;
   private PressState keyInput = null;
   int[] sides;
   int[] slots;
   int[] order;
   int[] levels;
   boolean canEscape;

   public BattleController(GameLoop host, GameCanvas game, PressState keyInput) {
      this.host = host;
      this.battleState = game;
      this.keyInput = keyInput;
   }

   private void prepareBattle() {
      this.battleState.turnCount = 0;
      ResourceLoader loader = new ResourceLoader(this.battleState);
      if(this.battleState.deviceType == 7 || this.battleState.deviceType == 1 || this.battleState.deviceType == 3) {
         int resourceCount = this.battleState.imageInfo.resourceIds.length;
         this.battleState.savedOpen = new boolean[resourceCount];
         for(int i = 0; i < resourceCount; ++i) {
            if(this.battleState.imageInfo.entries[i] != null) {
               this.battleState.savedOpen[i] = true;
            } else {
               this.battleState.savedOpen[i] = false;
            }
         }

         int flagCount = this.battleState.images.ids.length;
         this.battleState.savedFlags = new boolean[flagCount];
         for(int i = 0; i < flagCount; ++i) {
            this.battleState.savedFlags[i] = this.battleState.images.loaded[i];
            this.battleState.images.loaded[i] = false;
         }
      }

      this.battleState.battleRunning = true;
      this.battleState.actionKind = -1;
      // set when the battle setup places party members itself
      int partyGiven = 0;
      int enemyCount = 0;
      int heroCount = 0;
      loader.addUniqueId(this.battleState.overrideSprite);
      loader.addUniqueId(this.battleState.battle.defaultSprite);
      loader.addUniqueId(this.battleState.battle.leftIdx);
      loader.addUniqueId(this.battleState.battle.activeSprite);
      loader.addUniqueId(this.battleState.battle.menuSprite);
      loader.addUniqueId(this.battleState.battle.menuActiveSprite);
      loader.addUniqueId(this.battleState.battle.highlightSprite);
      loader.addUniqueId(this.battleState.battle.spawnCap);
      loader.addUniqueId(this.battleState.battle.cap);
      loader.addUniqueId(this.battleState.battle.coinSprite);
      loader.addUniqueId(this.battleState.battle.rewardSprite);
      loader.addUniqueId(this.battleState.battle.dropSprite);
      loader.addUniqueId(this.battleState.battle.weaponSlot);
      int memberCount = this.battleState.profile.spriteIds.length;
      for(int i = 0; i < memberCount; ++i) {
         loader.addUniqueId(this.battleState.profile.spriteIds[i]);
      }

      this.battleState.battle.escapeOk = this.canEscape;
      this.battleState.floatTexts.removeAllElements();
      for(int i = this.battleState.battle.partySize; i < this.battleState.battle.label.length; ++i) {
         this.battleState.battle.label[i] = -1;
         this.battleState.battle.kind[i] = -1;
         this.battleState.battle.hitLayer[i] = 1;
         this.battleState.battle.shadow[i] = 0;
         this.battleState.battle.rank[i] = 3;
         this.battleState.battle.spawnX[i] = 0;
         GameCanvas.fillIntArray(this.battleState.battle.count[i], 0);
         GameCanvas.fillIntArray(this.battleState.battle.effects[i], 0);
         GameCanvas.fillIntArray(this.battleState.battle.visible[i], 0);
         GameCanvas.fillIntArray(this.battleState.battle.pivotY[i], 0);
         this.battleState.battle.slotKind[i] = -1;
         this.battleState.battle.effectFrame[i] = 1;
         this.battleState.battle.effectLoop[i] = 1;
         this.battleState.battle.effectDelay[i] = 0;
         this.battleState.battle.slotWidth[i] = 1;
         this.battleState.battle.effectTick[i] = 0;
         this.battleState.battle.castTotal[i] = 0;
         this.battleState.battle.castDone[i] = 0;
         this.battleState.battle.attackTotal[i] = 0;
         this.battleState.battle.attackDone[i] = 0;
      }

      int count = this.sides.length;
      for(int i = 0; i < count; ++i) {
         if(this.order[i] < 0) {
            this.battleState.battleRunning = false;
            return;
         }

         int unit = this.order[i];
         loader.addUniqueId(this.battleState.npcTable.imageId[unit]);
         loader.addUniqueId(this.battleState.npcTable.idleAnim[unit]);
         loader.addUniqueId(this.battleState.npcTable.speed[unit]);
         loader.addUniqueId(this.battleState.npcTable.delay[unit]);
         loader.addUniqueId(this.battleState.npcTable.pivotX[unit]);
         loader.addUniqueId(this.battleState.npcTable.pivotY[unit]);
         loader.addUniqueId(this.battleState.npcTable.spawnX[unit]);
         loader.addUniqueId(this.battleState.npcTable.spawnY[unit]);
         loader.addUniqueId(this.battleState.npcTable.target[unit]);
         loader.addUniqueId(this.battleState.npcTable.hitbox[unit]);
         loader.addUniqueId(this.battleState.npcTable.hitLayer[unit]);
         loader.addUniqueId(this.battleState.npcTable.mask[unit]);
         loader.addUniqueId(this.battleState.npcTable.cost[unit]);
         loader.addUniqueId(this.battleState.npcTable.height[unit]);
         Marker marker = null;
         int slot = -1;
         if(this.sides[i] == 0) {
            enemyCount++;
            slot = this.slots[i] + this.battleState.battle.partySize;
            this.battleState.battle.visible[slot][13] = this.levels[i];
            this.battleState.battle.pivotY[slot][13] = this.levels[i];
            marker = this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.levels[i]);
         } else if(this.sides[i] == 1) {
            partyGiven = 1;
            slot = this.slots[i];
            this.battleState.battle.visible[slot][13] = this.levels[i];
            this.battleState.battle.pivotY[slot][13] = this.levels[i];
            marker = this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.levels[i]);
         }

         this.battleState.battle.label[slot] = this.order[i];
         for(int stat = 0; stat < this.battleState.statNames.length; ++stat) {
            if(stat != 13) {
               this.battleState.battle.visible[slot][stat] = marker.sizesList[stat];
               this.battleState.battle.pivotY[slot][stat] = marker.sizesList[stat];
            }
         }

         this.battleState.battle.kind[slot] = this.battleState.npcTable.idleAnim[unit];
         int[] skillIds = this.battleState.getSkillsFor(this.order[i], this.battleState.battle.visible[slot][13]);
         int skillCount = skillIds.length;
         for(int j = 0; j < skillCount; ++j) {
            SkillEntry skill = this.battleState.getSkill(skillIds[j]);
            loader.addUniqueId(skill.leftSkill);
            loader.addUniqueId(skill.midSkill);
            loader.addUniqueId(skill.extraSkill);
         }
      }

      // carry the current party over into the battle
      for(int i = 0; partyGiven == 0 && i < this.battleState.battle.partySize; ++i) {
         if(this.battleState.battle.label[i] >= 0) {
            heroCount++;
            int unit = this.battleState.battle.label[i];
            loader.addUniqueId(this.battleState.npcTable.imageId[unit]);
            loader.addUniqueId(this.battleState.npcTable.idleAnim[unit]);
            loader.addUniqueId(this.battleState.npcTable.speed[unit]);
            loader.addUniqueId(this.battleState.npcTable.delay[unit]);
            loader.addUniqueId(this.battleState.npcTable.pivotX[unit]);
            loader.addUniqueId(this.battleState.npcTable.pivotY[unit]);
            loader.addUniqueId(this.battleState.npcTable.spawnX[unit]);
            loader.addUniqueId(this.battleState.npcTable.spawnY[unit]);
            loader.addUniqueId(this.battleState.npcTable.target[unit]);
            loader.addUniqueId(this.battleState.npcTable.hitbox[unit]);
            loader.addUniqueId(this.battleState.npcTable.hitLayer[unit]);
            loader.addUniqueId(this.battleState.npcTable.mask[unit]);
            loader.addUniqueId(this.battleState.npcTable.cost[unit]);
            loader.addUniqueId(this.battleState.npcTable.height[unit]);
            this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.battleState.battle.visible[i][13]);
            this.battleState.battle.label[i] = this.battleState.npcTable.group[unit];
            for(int stat = 2; stat < this.battleState.statNames.length - 2; ++stat) {
               this.battleState.battle.visible[i][stat] = this.battleState.battle.pivotY[i][stat];
            }

            if(this.battleState.battle.visible[i][0] == 0) {
               this.battleState.battle.visible[i][0] = 1;
            }

            this.battleState.battle.visible[i][14] = 0;
            this.battleState.battle.kind[i] = this.battleState.npcTable.idleAnim[unit];
            this.battleState.battle.hitLayer[i] = 1;
            GameCanvas.fillIntArray(this.battleState.battle.count[i], 0);
            GameCanvas.fillIntArray(this.battleState.battle.effects[i], 0);
            int[] skillIds = this.battleState.getSkillsFor(this.battleState.battle.label[i], this.battleState.battle.visible[i][13]);
            int skillCount = skillIds.length;
            for(int j = 0; j < skillCount; ++j) {
               SkillEntry skill = this.battleState.getSkill(skillIds[j]);
               loader.addUniqueId(skill.leftSkill);
               loader.addUniqueId(skill.midSkill);
               loader.addUniqueId(skill.extraSkill);
            }
         }
      }

      int placed = 0;
      for(int i = 0; i < this.battleState.battle.partySize; ++i) {
         if(this.battleState.battle.label[i] >= 0) {
            int anim = this.battleState.battle.kind[i];
            placed++;
            this.battleState.battle.posY[i] = this.battleState.screenHeight - 80 - this.battleState.imageInfo.heights[anim];
            short width = this.battleState.imageInfo.widths[anim];
            switch(heroCount) {
            case 1:
               this.battleState.battle.posX[i] = this.battleState.screenWidth - width >> 1;
               if(this.battleState.screenHeight <= 220) {
                  this.battleState.battle.posY[i] = 71;
               } else if(this.battleState.screenHeight <= 300) {
                  this.battleState.battle.posY[i] = 92;
               }
               break;
            case 2:
               this.battleState.battle.posX[i] = this.battleState.screenWidth * placed / 3 - (width >> 1);
               if(this.battleState.screenHeight <= 220) {
                  this.battleState.battle.posY[i] = 71;
               } else if(this.battleState.screenHeight <= 300) {
                  this.battleState.battle.posY[i] = 92;
               }
               break;
            case 3:
               this.battleState.battle.posX[i] = this.battleState.screenWidth * placed / 4 - (width >> 1);
               if(this.battleState.screenHeight <= 220) {
                  this.battleState.battle.posY[i] = 71;
               } else if(this.battleState.screenHeight <= 300) {
                  if(i == 1) {
                     this.battleState.battle.posY[i] = 92;
                  } else {
                     this.battleState.battle.posY[i] = 98;
                  }
               }
               break;
            default:
               break;
            }
         }
      }

      int leadAnim = this.battleState.battle.kind[0];
      short leadWidth = this.battleState.imageInfo.widths[leadAnim];
      int topY = this.battleState.screenHeight >> 4;
      int rowY = this.battleState.screenHeight >> 6;
      if(leadWidth < this.battleState.screenHeight >> 2) {
         topY = this.battleState.screenHeight >> 3;
         rowY = this.battleState.screenHeight >> 3;
      }

      int enemyIndex = 0;
      for(int i = this.battleState.battle.partySize; i < this.battleState.battle.label.length; ++i) {
         if(this.battleState.battle.label[i] >= 0) {
            switch(enemyCount) {
            case 1:
               this.battleState.battle.posX[i] = this.battleState.screenWidth - this.battleState.imageInfo.widths[leadAnim] >> 1;
               if(this.battleState.screenHeight <= 220) {
                  this.battleState.battle.posY[i] = -14;
               } else if(this.battleState.screenHeight <= 300) {
                  this.battleState.battle.posY[i] = -4;
               } else {
                  this.battleState.battle.posY[i] = topY;
               }
               break;
            case 2: {
               int spacing = this.battleState.screenWidth >> 2;
               this.battleState.battle.posX[i] = (this.battleState.screenWidth - (leadWidth + spacing) >> 1) + spacing * enemyIndex;
               if(this.battleState.screenHeight <= 220) {
                  this.battleState.battle.posY[i] = -14;
               } else if(this.battleState.screenHeight <= 300) {
                  this.battleState.battle.posY[i] = -4;
               } else {
                  this.battleState.battle.posY[i] = topY;
               }
               break;
            }
            case 3: {
               int spacing = this.battleState.screenWidth * 18 / 100;
               this.battleState.battle.posX[i] = (this.battleState.screenWidth - (leadWidth + (spacing << 1)) >> 1) + spacing * enemyIndex;
               if(this.battleState.screenHeight <= 220) {
                  this.battleState.battle.posY[i] = -15;
               } else if(this.battleState.screenHeight <= 300) {
                  if(enemyIndex == 1) {
                     this.battleState.battle.posY[i] = -4;
                  } else {
                     this.battleState.battle.posY[i] = -13;
                  }
               } else {
                  this.battleState.battle.posY[i] = rowY + enemyIndex % 2 * 25;
               }
               break;
            }
            case 4: {
               int span = leadWidth + 50;
               int margin = this.battleState.screenWidth - span >> 1;
               this.battleState.battle.posX[i] = this.battleState.screenWidth - span - margin >> 1;
               if(enemyIndex % 2 == 1) {
                  this.battleState.battle.posX[i] = this.battleState.battle.posX[i - 1] + (margin >> 1);
               } else if(enemyIndex == 2) {
                  this.battleState.battle.posX[i] = this.battleState.battle.posX[i - 1] + 50;
               }

               if(this.battleState.screenHeight <= 220) {
                  if(enemyIndex != 1 && enemyIndex != 3) {
                     this.battleState.battle.posY[i] = -25;
                  } else {
                     this.battleState.battle.posY[i] = -1;
                  }
               } else if(this.battleState.screenHeight <= 300) {
                  if(enemyIndex != 0 && enemyIndex != 3) {
                     this.battleState.battle.posY[i] = -19;
                  } else {
                     this.battleState.battle.posY[i] = 6;
                  }
               } else {
                  this.battleState.battle.posY[i] = rowY + Math.min(1, enemyIndex % 3) * 25;
               }
               break;
            }
            case 5:
               this.battleState.battle.posX[i] = (this.battleState.screenWidth - (leadWidth + 120) >> 1) + enemyIndex * 30;
               if(this.battleState.screenHeight <= 220) {
                  if(enemyIndex != 1 && enemyIndex != 3) {
                     this.battleState.battle.posY[i] = -1;
                  } else {
                     this.battleState.battle.posY[i] = -25;
                  }
               } else if(this.battleState.screenHeight <= 300) {
                  if(enemyIndex != 1 && enemyIndex != 3) {
                     this.battleState.battle.posY[i] = 6;
                  } else {
                     this.battleState.battle.posY[i] = -19;
                  }
               } else {
                  this.battleState.battle.posY[i] = rowY + Math.min(1, enemyIndex % 2) * 25;
               }
               break;
            default:
               break;
            }

            enemyIndex++;
         }
      }

      loader.loadOrzDetail(true);
      loader.loadAllImages();
   }

   public final void update() {
      int busy = this.tickUnits();
      switch(this.battleState.phase) {
      case 1:
         this.battleState.enemyPos = -this.battleState.screenWidth;
         if(this.battleState.stateTimer == 0) {
            this.battleState.soundPlayer.stopAll();
            this.battleState.targetIdx = 0;
            this.battleState.activeIdx = -1;
            for(int i = 0; i < this.battleState.battle.partySize; ++i) {
               if(this.battleState.battle.label[i] >= 0 && this.battleState.battle.visible[i][0] > 0) {
                  this.battleState.activeIdx = i;
                  break;
               }
            }

            this.prepareBattle();
            if(this.battleState.activeIdx == -1) {
               this.endBattle(true);
            }
         } else if(this.battleState.stateTimer >= 9) {
            if(this.battleState.deviceType == 2 || this.battleState.deviceType == 3) {
               System.gc();
            }

            this.battleState.currentTrack = "buluomi.mid";
            this.battleState.soundPlayer.play(this.battleState.currentTrack);
            this.battleState.phase = 2;
            this.battleState.stateTimer = 0;
         }

         this.battleState.stateTimer++;
         return;
      case 2:
         this.battleState.stateTimer++;
         if(this.keyInput.isFlagged((byte)14)) {
            if(this.battleState.menuCursor == 0) {
               this.battleState.menuCursor = this.battleState.commandCount;
            } else {
               this.battleState.menuCursor--;
            }
         } else if(this.keyInput.isFlagged((byte)15)) {
            if(this.battleState.menuCursor == this.battleState.commandCount) {
               this.battleState.menuCursor = 0;
            } else {
               this.battleState.menuCursor++;
            }
         } else if(this.keyInput.isFlagged((byte)17) || this.keyInput.isFlagged((byte)18) || this.keyInput.isFlagged((byte)12)) {
            this.battleState.battle.defending[this.battleState.activeIdx] = false;
            switch(this.battleState.menuCursor) {
            case 1: {
               int unit = this.battleState.battle.label[this.battleState.activeIdx];
               this.battleState.battle.marker = this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.battleState.battle.visible[this.battleState.activeIdx][13]);
               this.battleState.battle.curSkills = this.battleState.getSkillsFor(unit, this.battleState.battle.visible[this.battleState.activeIdx][13]);
               this.battleState.skillMax = this.battleState.battle.curSkills.length - 1;
               if(this.battleState.battle.skillCursor[this.battleState.activeIdx] >= 0) {
                  this.battleState.skillCursor = this.battleState.battle.skillCursor[this.battleState.activeIdx];
               }

               this.battleState.skillCursor = Math.min(this.battleState.skillMax, this.battleState.skillCursor);
               if(this.battleState.skillMax >= 0) {
                  if(this.battleState.skillCursor < 0) {
                     this.battleState.skillCursor = 0;
                  }

                  this.battleState.phase = 3;
                  this.battleState.stateTimer = 0;
               } else {
                  this.battleState.showWarning("没有任何技能");
               }
               break;
            }
            case 2:
               this.battleState.itemMax = this.battleState.getUsableItems(1).length - 1;
               if(this.battleState.itemMax >= 0) {
                  this.battleState.itemCursor = Math.min(this.battleState.itemMax, this.battleState.itemCursor);
                  if(this.battleState.itemCursor < 0) {
                     this.battleState.itemCursor = 0;
                  }

                  this.battleState.phase = 4;
                  this.battleState.stateTimer = 0;
                  this.battleState.waitTicks = 0;
               } else {
                  this.battleState.showWarning("没有任何道具");
               }
               break;
            case 3: {
               this.battleState.battle.defending[this.battleState.activeIdx] = true;
               int unit = this.battleState.battle.label[this.battleState.activeIdx];
               this.battleState.showWarning(this.battleState.npcTable.names[unit] + "防御");
               this.battleState.waitTicks = 0;
               this.battleState.phase = 6;
               this.battleState.stateTimer = 0;
               break;
            }
            case 4:
               this.battleState.stateTimer = 0;
               this.battleState.openBattleShop(null);
               break;
            case 5: {
               int failChance = 0;
               for(int i = this.battleState.battle.partySize; i < this.battleState.battle.label.length; ++i) {
                  if(this.battleState.battle.label[i] >= 0) {
                     failChance += 20;
                  }
               }

               if(this.battleState.battle.escapeOk) {
                  if(this.battleState.rollPercent(failChance, 100)) {
                     this.battleState.showWarning("逃跑失败");
                     this.battleState.phase = 6;
                     this.battleState.stateTimer = 0;
                     this.battleState.waitTicks = 0;
                  } else {
                     this.endBattle(true);
                  }
               } else {
                  this.battleState.showWarning("无法逃跑");
               }
               break;
            }
            default:
               if(this.battleState.targetIdx < this.battleState.battle.partySize || this.battleState.battle.partySize >= this.battleState.battle.label.length || this.battleState.battle.visible[this.battleState.targetIdx][0] <= 0) {
                  for(int i = this.battleState.battle.partySize; i < this.battleState.battle.label.length; ++i) {
                     if(this.battleState.battle.label[i] >= 0 && this.battleState.battle.visible[i][0] > 0) {
                        this.battleState.targetIdx = i;
                        break;
                     }
                  }
               }

               this.battleState.phase = 5;
               this.battleState.stateTimer = 0;
               break;
            }
         }

         this.keyInput.clearFlags();
         return;
      case 3:
         this.battleState.stateTimer++;
         if(this.keyInput.isFlagged((byte)14)) {
            if(this.battleState.skillCursor == 0) {
               this.battleState.skillCursor = this.battleState.skillMax;
            } else {
               this.battleState.skillCursor--;
            }
         } else if(this.keyInput.isFlagged((byte)15)) {
            if(this.battleState.skillCursor == this.battleState.skillMax) {
               this.battleState.skillCursor = 0;
            } else {
               this.battleState.skillCursor++;
            }
         } else if(!this.keyInput.isFlagged((byte)16) && !this.keyInput.isFlagged((byte)13)) {
            if(this.keyInput.isFlagged((byte)18) || this.keyInput.isFlagged((byte)12)) {
               this.battleState.battle.skillCursor[this.battleState.activeIdx] = this.battleState.skillCursor;
               int unit = this.battleState.battle.label[this.battleState.activeIdx];
               this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.battleState.battle.visible[this.battleState.activeIdx][13]);
               this.battleState.pickIdx = this.battleState.skillCursor;
               SkillEntry skill = this.battleState.getSkill(this.battleState.battle.curSkills[this.battleState.pickIdx]);
               this.battleState.pendingSkill = skill.skillId;
               int hpCost = this.battleState.evaluateExpr(this.battleState.substituteVars(skill.costParams[0], this.battleState.activeIdx));
               int mpCost = this.battleState.evaluateExpr(this.battleState.substituteVars(skill.costParams[1], this.battleState.activeIdx));
               if(this.battleState.battle.visible[this.battleState.activeIdx][1] + mpCost >= 0 && this.battleState.battle.visible[this.battleState.activeIdx][0] + hpCost >= 0) {
                  if(skill.targetKind == 1) {
                     int first = 0;
                     if(skill.targetSide == 0) {
                        first = 0;
                     } else if(skill.targetSide == 1) {
                        first = this.battleState.battle.partySize;
                     }

                     this.battleState.targetIdx = first;
                     this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.battleState.battle.visible[this.battleState.activeIdx][13]);
                     this.battleState.battle.castDone[this.battleState.activeIdx] = 0;
                     this.battleState.battle.castTotal[this.battleState.activeIdx] = 1;
                     if(skill.useStatus) {
                        this.battleState.battle.castTotal[this.battleState.activeIdx] = skill.statusValue;
                     }

                     this.battleState.phase = 6;
                     this.battleState.stateTimer = 0;
                  } else {
                     int from = 0;
                     int to = 0;
                     if(skill.targetSide == 0) {
                        from = 0;
                        to = this.battleState.battle.partySize;
                     } else if(skill.targetSide == 1) {
                        from = this.battleState.battle.partySize;
                        to = this.battleState.battle.label.length;
                     }

                     if(this.battleState.targetIdx < from || this.battleState.targetIdx >= to || this.battleState.battle.label[this.battleState.targetIdx] < 0 || this.battleState.battle.visible[this.battleState.targetIdx][0] <= 0) {
                        for(int i = from; i < to; ++i) {
                           if(this.battleState.battle.label[i] >= 0 && this.battleState.battle.visible[i][0] > 0) {
                              this.battleState.targetIdx = i;
                              break;
                           }
                        }
                     }

                     this.battleState.phase = 5;
                     this.battleState.stateTimer = 0;
                  }
               } else {
                  if(this.battleState.battle.visible[this.battleState.activeIdx][1] + mpCost < 0) {
                     this.battleState.showWarning(this.battleState.npcTable.names[unit] + this.battleState.statNames[1] + "不足");
                  }

                  if(this.battleState.battle.visible[this.battleState.activeIdx][0] + hpCost < 0) {
                     this.battleState.showWarning(this.battleState.npcTable.names[unit] + this.battleState.statNames[0] + "不足");
                  }
               }
            }
         } else {
            this.battleState.phase = 2;
            this.battleState.stateTimer = 0;
         }

         this.keyInput.clearFlags();
         return;
      case 4:
         this.battleState.stateTimer++;
         if(this.keyInput.isFlagged((byte)14)) {
            if(this.battleState.itemCursor == 0) {
               this.battleState.itemCursor = this.battleState.itemMax;
            } else {
               this.battleState.itemCursor--;
            }
         } else if(this.keyInput.isFlagged((byte)15)) {
            if(this.battleState.itemCursor == this.battleState.itemMax) {
               this.battleState.itemCursor = 0;
            } else {
               this.battleState.itemCursor++;
            }
         } else if(!this.keyInput.isFlagged((byte)16) && !this.keyInput.isFlagged((byte)13)) {
            if(this.keyInput.isFlagged((byte)17) || this.keyInput.isFlagged((byte)18) || this.keyInput.isFlagged((byte)12)) {
               int item = this.battleState.getUsableItems(1)[this.battleState.itemCursor];
               // a revive item is useless while nobody in the party is down
               boolean blocked = false;
               if(this.battleState.items.hasFlag(item, this.battleState.items.reviveFlag)) {
                  blocked = true;
                  for(int i = 0; i < this.battleState.battle.partySize; ++i) {
                     if(this.battleState.battle.label[i] >= 0 && this.battleState.battle.visible[i][0] <= 0) {
                        blocked = false;
                        break;
                     }
                  }
               }

               if(this.battleState.items.levels[item] > this.battleState.battle.visible[this.battleState.activeIdx][13]) {
                  this.battleState.showWarning("等级不足");
               } else if(blocked) {
                  this.battleState.showWarning("无法使用");
               } else if(this.battleState.items.targetType[item] == 1) {
                  this.useBattleItem(this.battleState.activeIdx, 0, item);
                  this.battleState.phase = 6;
                  this.battleState.stateTimer = 0;
               } else {
                  if(this.battleState.targetIdx < 0 || this.battleState.targetIdx >= this.battleState.battle.partySize) {
                     this.battleState.targetIdx = 0;
                  }

                  if(this.battleState.items.hasFlag(item, this.battleState.items.reviveFlag)) {
                     for(int i = 0; i < this.battleState.battle.partySize; ++i) {
                        if(this.battleState.battle.label[i] >= 0 && this.battleState.battle.visible[i][0] <= 0) {
                           this.battleState.targetIdx = i;
                           break;
                        }
                     }
                  } else if(this.battleState.battle.label[this.battleState.targetIdx] < 0 || this.battleState.battle.visible[this.battleState.targetIdx][0] <= 0) {
                     for(int i = 0; i < this.battleState.battle.partySize; ++i) {
                        if(this.battleState.battle.label[i] >= 0 && this.battleState.battle.visible[i][0] > 0) {
                           this.battleState.targetIdx = i;
                           break;
                        }
                     }
                  }

                  this.battleState.phase = 5;
                  this.battleState.stateTimer = 0;
               }
            }
         } else {
            this.battleState.phase = 2;
            this.battleState.stateTimer = 0;
         }

         this.keyInput.clearFlags();
         return;
      case 5: {
         this.battleState.stateTimer++;
         int item = -1;
         if(this.battleState.menuCursor == 2) {
            item = this.battleState.getUsableItems(1)[this.battleState.itemCursor];
         }

         if(this.keyInput.isFlagged((byte)16)) {
            int start = this.battleState.targetIdx;
            do {
               if(this.battleState.targetIdx == this.battleState.battle.partySize) {
                  this.battleState.targetIdx = this.battleState.battle.partySize + this.battleState.battle.reserveSlots - 1;
               } else if(this.battleState.targetIdx == 0) {
                  this.battleState.targetIdx = this.battleState.battle.partySize - 1;
               } else {
                  this.battleState.targetIdx--;
               }
            } while(start != this.battleState.targetIdx && (this.battleState.battle.label[this.battleState.targetIdx] < 0 || (item < 0 || !this.battleState.items.hasFlag(item, this.battleState.items.reviveFlag)) && this.battleState.battle.visible[this.battleState.targetIdx][0] <= 0 || item >= 0 && this.battleState.items.hasFlag(item, this.battleState.items.reviveFlag) && this.battleState.battle.visible[this.battleState.targetIdx][0] > 0));

            return;
         }

         if(this.keyInput.isFlagged((byte)17)) {
            int start = this.battleState.targetIdx;
            do {
               if(this.battleState.targetIdx == this.battleState.battle.partySize + this.battleState.battle.reserveSlots - 1) {
                  this.battleState.targetIdx = this.battleState.battle.partySize;
               } else if(this.battleState.targetIdx == this.battleState.battle.partySize - 1) {
                  this.battleState.targetIdx = 0;
               } else {
                  this.battleState.targetIdx++;
               }
            } while(start != this.battleState.targetIdx && (this.battleState.battle.label[this.battleState.targetIdx] < 0 || (item < 0 || !this.battleState.items.hasFlag(item, this.battleState.items.reviveFlag)) && this.battleState.battle.visible[this.battleState.targetIdx][0] <= 0 || item >= 0 && this.battleState.items.hasFlag(item, this.battleState.items.reviveFlag) && this.battleState.battle.visible[this.battleState.targetIdx][0] > 0));

            return;
         }

         if(this.keyInput.isFlagged((byte)13)) {
            switch(this.battleState.menuCursor) {
            case 1:
               this.battleState.phase = 3;
               this.battleState.stateTimer = 0;
               return;
            case 2:
               this.battleState.phase = 4;
               this.battleState.stateTimer = 0;
               return;
            default:
               this.battleState.phase = 2;
               this.battleState.stateTimer = 0;
               return;
            }
         }

         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12)) {
            break;
         }

         switch(this.battleState.menuCursor) {
         case 1: {
            SkillEntry skill = this.battleState.getSkill(this.battleState.pendingSkill);
            this.battleState.battle.castDone[this.battleState.activeIdx] = 0;
            this.battleState.battle.castTotal[this.battleState.activeIdx] = 1;
            if(skill.useStatus) {
               this.battleState.battle.castTotal[this.battleState.activeIdx] = skill.statusValue;
            }

            this.battleState.phase = 6;
            this.battleState.stateTimer = 0;
            return;
         }
         case 2: {
            int chosen = this.battleState.getUsableItems(1)[this.battleState.itemCursor];
            this.useBattleItem(this.battleState.activeIdx, this.battleState.targetIdx, chosen);
            this.battleState.phase = 6;
            this.battleState.stateTimer = 0;
            break;
         }
         case 3:
         case 4:
         case 5:
            break;
         default:
            this.battleState.battle.attackDone[this.battleState.activeIdx] = 0;
            this.battleState.battle.attackTotal[this.battleState.activeIdx] = 1;
            this.battleState.phase = 6;
            this.battleState.stateTimer = 0;
            return;
         }

         return;
      }
      case 6:
         this.battleState.stateTimer++;
         if(busy == 0) {
            // poison ticks once the last living enemy has acted
            int last = this.battleState.battle.label.length - 1;
            while(last >= this.battleState.battle.partySize) {
               if(this.battleState.battle.label[last] < 0) {
                  last--;
                  continue;
               }

               if(this.battleState.activeIdx == last) {
                  for(int i = 0; i < this.battleState.battle.label.length; ++i) {
                     if(this.battleState.battle.count[i][0] != 0 && this.battleState.battle.visible[i][0] > 0) {
                        this.battleState.battle.visible[i][0] -= this.battleState.battle.effects[i][0];
                        this.battleState.battle.visible[i][0] = Math.max(0, this.battleState.battle.visible[i][0]);
                        this.battleState.addFloat(i, "(毒)" + this.battleState.battle.effects[i][0]);
                     }
                  }
               }
               break;
            }

            int partyDown = 1;
            for(int i = 0; i < this.battleState.battle.partySize; ++i) {
               if(this.battleState.battle.label[i] >= 0 && this.battleState.battle.visible[i][0] > 0) {
                  partyDown = 0;
               }
            }

            int enemiesDown = 1;
            for(int i = this.battleState.battle.partySize; i < this.battleState.battle.label.length; ++i) {
               if(this.battleState.battle.label[i] >= 0 && this.battleState.battle.visible[i][0] > 0) {
                  enemiesDown = 0;
               }
            }

            if(partyDown == 0 && enemiesDown == 0) {
               this.battleState.actionKind = -1;
               int next = this.battleState.activeIdx + 1;
               int tries = 0;
               while(tries < this.battleState.battle.label.length) {
                  nextSlot: {
                     if(next >= this.battleState.battle.label.length) {
                        // a new round begins: count down all status effects
                        next = 0;
                        for(int i = 0; i < this.battleState.battle.skillSprites.length; ++i) {
                           for(int j = 0; j < this.battleState.battle.skillSprites[i].length; ++j) {
                              if(this.battleState.battle.count[i][j] > 0) {
                                 this.battleState.battle.count[i][j]--;
                              }

                              if(this.battleState.battle.count[i][j] == 0) {
                                 this.battleState.battle.count[i][j] = 0;
                                 this.battleState.battle.effects[i][j] = 0;
                              }
                           }
                        }
                     } else if(this.battleState.battle.label[next] < 0) {
                        break nextSlot;
                     }

                     if(this.battleState.battle.visible[next][0] > 0) {
                        this.battleState.activeIdx = next;
                        break;
                     }
                  }

                  tries++;
                  next++;
               }

               if(this.battleState.activeIdx < this.battleState.battle.partySize) {
                  this.battleState.phase = 2;
               } else {
                  this.battleState.phase = 7;
               }

               this.battleState.stateTimer = 0;
               return;
            }

            this.battleState.activeIdx = 0;
            this.battleState.stateTimer = 0;
            boolean won = true;
            if(partyDown != 0) {
               won = false;
            }

            if(this.battleState.floatTexts.size() == 0) {
               if(partyDown == 0) {
                  this.beginSettlement(won);
                  break;
               }

               this.battleState.defeatFlag = 0;
               this.beginSettlement(false);
               return;
            }
         }
         break;
      case 7: {
         this.battleState.stateTimer++;
         if(this.battleState.battle.count[this.battleState.activeIdx][1] != 0) {
            this.battleState.phase = 6;
            this.battleState.stateTimer = 0;
            return;
         }

         int unit = this.battleState.battle.label[this.battleState.activeIdx];
         this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.battleState.battle.visible[this.battleState.activeIdx][13]);
         this.battleState.actionKind = 0;
         if(this.battleState.npcTable.rank[unit] > 0) {
            if(this.battleState.randomInt(10) < 7) {
               this.battleState.actionKind = 1;
            }
         } else if(this.battleState.randomInt(10) < 3) {
            this.battleState.actionKind = 1;
         }

         int[] skillIds;
         if((skillIds = this.battleState.getSkillsFor(unit, this.battleState.battle.visible[this.battleState.activeIdx][13])).length == 0) {
            this.battleState.actionKind = 0;
         }

         switch(this.battleState.actionKind) {
         case 1: {
            int fallback = 0;
            if(skillIds.length != 0) {
               int selfChance = 20;
               if(this.battleState.npcTable.rank[unit] > 0) {
                  selfChance = 50;
               }

               int preferSelf = 0;
               if(this.battleState.rollPercent(selfChance, 100)) {
                  preferSelf = 1;
               }

               Vector attackSkills = new Vector();
               Vector selfSkills = new Vector();
               for(int i = 0; i < skillIds.length; ++i) {
                  SkillEntry skill;
                  if((skill = this.battleState.getSkill(skillIds[i])).targetSide == 0) {
                     // keep self skills sorted by effect strength
                     int value = this.battleState.evaluateExpr(this.battleState.substituteVars(skill.lineTags[0], this.battleState.activeIdx));
                     int pos;
                     for(pos = 0; pos < selfSkills.size(); ++pos) {
                        int otherId = ((Integer)selfSkills.elementAt(pos)).intValue();
                        SkillEntry other = this.battleState.getSkill(otherId);
                        if(value < this.battleState.evaluateExpr(this.battleState.substituteVars(other.lineTags[0], this.battleState.activeIdx))) {
                           break;
                        }
                     }

                     selfSkills.insertElementAt(new Integer(skill.skillId), pos);
                  } else {
                     attackSkills.addElement(new Integer(skill.skillId));
                  }
               }

               if(preferSelf != 0 && selfSkills.size() > 0 && this.battleState.battle.visible[this.battleState.activeIdx][0] < this.battleState.battle.pivotY[this.battleState.activeIdx][0] - (this.battleState.battle.pivotY[this.battleState.activeIdx][0] >> 2)) {
                  int step = this.battleState.battle.pivotY[this.battleState.activeIdx][0] / selfSkills.size();
                  int band = this.battleState.battle.visible[this.battleState.activeIdx][0] / step;
                  int index = selfSkills.size() - band - 1;
                  this.battleState.pickIdx = Math.max(0, Math.min(selfSkills.size() - 1, index));
                  this.battleState.pendingSkill = ((Integer)selfSkills.elementAt(this.battleState.pickIdx)).intValue();
               } else if(attackSkills.size() > 0) {
                  this.battleState.pickIdx = this.battleState.randomInt(attackSkills.size());
                  this.battleState.pendingSkill = ((Integer)attackSkills.elementAt(this.battleState.pickIdx)).intValue();
               } else {
                  this.battleState.pickIdx = -1;
                  this.battleState.pendingSkill = -1;
                  fallback = 1;
               }

               if(this.battleState.pickIdx >= 0) {
                  SkillEntry skill = this.battleState.getSkill(this.battleState.pendingSkill);
                  this.battleState.pendingSkill = skill.skillId;
                  int hpCost = this.battleState.evaluateExpr(this.battleState.substituteVars(skill.costParams[0], this.battleState.activeIdx));
                  int mpCost = this.battleState.evaluateExpr(this.battleState.substituteVars(skill.costParams[1], this.battleState.activeIdx));
                  if(this.battleState.battle.visible[this.battleState.activeIdx][1] + mpCost >= 0 && this.battleState.battle.visible[this.battleState.activeIdx][0] + hpCost >= 0) {
                     if(skill.targetKind == 1) {
                        int first = 0;
                        if(skill.targetSide == 0) {
                           first = this.battleState.battle.partySize;
                        } else if(skill.targetSide == 1) {
                           first = 0;
                        }

                        this.battleState.targetIdx = first;
                        this.battleState.battle.castDone[this.battleState.activeIdx] = 0;
                        this.battleState.battle.castTotal[this.battleState.activeIdx] = 1;
                        if(skill.useStatus) {
                           this.battleState.battle.castTotal[this.battleState.activeIdx] = skill.statusValue;
                        }

                        this.battleState.phase = 6;
                        this.battleState.stateTimer = 0;
                     } else if(skill.targetSide == 0) {
                        this.battleState.targetIdx = this.battleState.activeIdx;
                     } else if(skill.targetSide == 1) {
                        int end = this.battleState.battle.partySize;
                        if(this.battleState.targetIdx < 0 || this.battleState.targetIdx >= end || this.battleState.battle.label[this.battleState.targetIdx] < 0 || this.battleState.battle.visible[this.battleState.targetIdx][0] <= 0) {
                           for(int i = 0; i < end; ++i) {
                              if(this.battleState.battle.label[i] >= 0 && this.battleState.battle.visible[i][0] > 0) {
                                 this.battleState.targetIdx = i;
                                 break;
                              }
                           }
                        }
                     }

                     this.battleState.battle.castDone[this.battleState.activeIdx] = 0;
                     this.battleState.battle.castTotal[this.battleState.activeIdx] = 1;
                     if(skill.useStatus) {
                        this.battleState.battle.castTotal[this.battleState.activeIdx] = skill.statusValue;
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
               int pick = this.battleState.randomInt(this.battleState.randomBound()) % this.battleState.battle.partySize;
               int alive = 0;
               for(int i = 0; i < this.battleState.battle.partySize; ++i) {
                  if(this.battleState.battle.visible[i][0] > 0) {
                     if(pick == alive) {
                        this.battleState.targetIdx = i;
                        break;
                     }

                     alive++;
                  }

                  if(i == this.battleState.battle.partySize - 1) {
                     i = -1;
                  }
               }

               this.battleState.battle.attackDone[this.battleState.activeIdx] = 0;
               this.battleState.battle.attackTotal[this.battleState.activeIdx] = 1;
            }
            break;
         }
         case 2:
         case 3:
         case 4:
         case 5:
            return;
         default: {
            int pick = this.battleState.randomInt(this.battleState.randomBound()) % this.battleState.battle.partySize;
            int alive = 0;
            for(int i = 0; i < this.battleState.battle.partySize; ++i) {
               if(this.battleState.battle.visible[i][0] > 0) {
                  if(pick == alive) {
                     this.battleState.targetIdx = i;
                     break;
                  }

                  alive++;
               }

               if(i == this.battleState.battle.partySize - 1) {
                  i = -1;
               }
            }

            this.battleState.battle.attackDone[this.battleState.activeIdx] = 0;
            this.battleState.battle.attackTotal[this.battleState.activeIdx] = 1;
            break;
         }
         }

         this.battleState.phase = 6;
         this.battleState.stateTimer = 0;
         return;
      }
      case 8:
         this.battleState.stateTimer++;
         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12) && !this.keyInput.isFlagged((byte)13)) {
            break;
         }

         if(this.battleState.scrollY < this.battleState.lootList.size()) {
            this.battleState.scrollY += this.battleState.scrollStep;
            return;
         }

         if(this.battleState.scrollTarget < this.battleState.maxScroll) {
            this.battleState.scrollTarget = this.battleState.maxScroll;
            return;
         }

         this.battleState.scrollY = 0;
         this.battleState.scrollTarget = 0;
         this.battleState.maxScroll = 0;
         this.battleState.panelY = -(this.battleState.screenWidth << 1);
         for(int i = 0; i < this.battleState.battle.partySize; ++i) {
            if(this.battleState.battle.label[i] >= 0) {
               this.battleState.battle.visible[i][14] = 0;
               this.battleState.battle.pivotY[i][13] = this.battleState.battle.visible[i][13];
            }
         }

         this.endBattle(this.battleState.victory);
         break;
      case 9: {
         this.battleState.stateTimer++;
         if(this.keyInput.isFlagged((byte)14)) {
            this.battleState.subCursor = 0;
            if(this.battleState.tabIndex == 1) {
               this.battleState.menuMax = this.battleState.getItemCounts().length - 1;
            }

            if(this.battleState.listCursor == 0) {
               this.battleState.listCursor = this.battleState.menuMax;
               return;
            }

            this.battleState.listCursor--;
            return;
         }

         if(this.keyInput.isFlagged((byte)15)) {
            this.battleState.subCursor = 0;
            if(this.battleState.tabIndex == 1) {
               this.battleState.menuMax = this.battleState.getItemCounts().length - 1;
            }

            if(this.battleState.listCursor == this.battleState.menuMax) {
               this.battleState.listCursor = 0;
               return;
            }

            this.battleState.listCursor++;
            return;
         }

         if(this.keyInput.isFlagged((byte)16)) {
            this.battleState.subCursor = 0;
            if(this.battleState.tabIndex > 0) {
               this.battleState.tabIndex--;
               this.battleState.listCursor = 0;
            }

            if(this.battleState.tabCount != 0 && this.battleState.tabIndex != 2) {
               if(this.battleState.tabIndex == 0) {
                  this.battleState.menuMax = this.battleState.getItemIds().length - 1;
                  return;
               }

               if(this.battleState.tabIndex == 1) {
                  this.battleState.menuMax = this.battleState.getItemCounts().length - 1;
                  return;
               }
               break;
            }

            this.battleState.menuMax = this.battleState.getShopItems().length - 1;
            return;
         }

         if(this.keyInput.isFlagged((byte)17)) {
            this.battleState.subCursor = 0;
            if(this.battleState.tabIndex < this.battleState.tabCount) {
               this.battleState.tabIndex++;
               this.battleState.listCursor = 0;
            }

            if(this.battleState.tabCount != 0 && this.battleState.tabIndex != 2) {
               if(this.battleState.tabIndex == 0) {
                  this.battleState.menuMax = this.battleState.getItemIds().length - 1;
                  return;
               }

               if(this.battleState.tabIndex == 1) {
                  this.battleState.menuMax = this.battleState.getItemCounts().length - 1;
                  return;
               }
               break;
            }

            this.battleState.menuMax = this.battleState.getShopItems().length - 1;
            return;
         }

         if(this.keyInput.isFlagged((byte)13)) {
            this.battleState.stateTimer = 0;
            this.battleState.phase = 2;
            return;
         }

         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12)) {
            break;
         }

         if(this.battleState.tabIndex < this.battleState.tabCount && this.battleState.tabIndex == 0) {
            this.battleState.stateTimer = 0;
            this.battleState.phase = 10;
            this.battleState.costPaid = 0;
            this.battleState.requiredCount = 1;
            int itemId = -1;
            if(this.battleState.altItems) {
               if(this.battleState.listCursor == 2) {
                  itemId = this.battleState.findItemIdByName("4倍经验");
                  if(this.battleState.getItemCount(itemId) > 0) {
                     this.battleState.phase = 13;
                  } else {
                     this.battleState.phase = 10;
                  }
               } else if(this.battleState.listCursor == 4) {
                  itemId = this.battleState.findItemIdByName("黄金飞龙");
                  if(this.battleState.getItemCount(itemId) > 0) {
                     this.battleState.phase = 13;
                  } else {
                     this.battleState.phase = 10;
                  }
               } else if(this.battleState.listCursor == 7) {
                  itemId = this.battleState.findItemIdByName("采集精灵");
                  if(this.battleState.getItemCount(itemId) > 0) {
                     this.battleState.phase = 13;
                  } else {
                     this.battleState.phase = 10;
                  }
               } else if(this.battleState.listCursor == 9) {
                  itemId = this.battleState.findItemIdByName("无敌作弊组合");
                  if(this.battleState.getItemCount(itemId) > 0) {
                     this.battleState.phase = 13;
                  } else {
                     this.battleState.phase = 10;
                  }
               } else if(this.battleState.listCursor == 6) {
                  // only offered while some party member is below the level cap
                  int belowCap = 0;
                  itemId = this.battleState.findItemIdByName("立刻升10级");
                  if(this.battleState.getItemCount(itemId) == 0) {
                     for(int i = 0; i < this.battleState.battle.partySize; ++i) {
                        if(this.battleState.battle.label[i] >= 0) {
                           int unit = this.battleState.battle.label[i];
                           Marker marker = this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.battleState.battle.visible[i][13]);
                           if(this.battleState.battle.visible[i][13] < marker.scale) {
                              belowCap = 1;
                           }

                           if(belowCap != 0) {
                              break;
                           }
                        }
                     }
                  }

                  if(belowCap != 0) {
                     this.battleState.phase = 10;
                  } else {
                     this.battleState.phase = 13;
                  }
               } else {
                  this.battleState.phase = 10;
               }
            } else {
               if(this.battleState.listCursor == 0 && this.battleState.getItemCount(this.battleState.findItemIdByName("快乐大礼包")) > 0 || this.battleState.listCursor == 1 && this.battleState.getItemCount(this.battleState.findItemIdByName("《碎碎神功》")) > 0 || this.battleState.listCursor == 2 && this.battleState.getItemCount(this.battleState.findItemIdByName("大雕的牌照")) > 0 || this.battleState.listCursor == 3 && this.battleState.getItemCount(this.battleState.findItemIdByName("船夫的旧船票")) > 0 || this.battleState.listCursor == 4 && this.battleState.getItemCount(this.battleState.findItemIdByName("《易筋经》")) > 0 || this.battleState.listCursor == 5 && this.battleState.getItemCount(this.battleState.findItemIdByName("经验双倍")) > 0) {
                  this.battleState.phase = 13;
               } else {
                  this.battleState.phase = 10;
               }

               itemId = this.battleState.getItemIds()[this.battleState.listCursor];
            }

            if(this.battleState.phase == 10) {
               this.battleState.costPaid = this.battleState.getCost(this.battleState.listCursor);
               if(itemId >= 0) {
                  this.battleState.requiredCount = this.battleState.items.costs[itemId] / this.battleState.perBuy;
               }

               if(this.battleState.costPaid > 0 && this.battleState.costPaid < this.battleState.requiredCount && this.battleState.requiredCount > 1) {
                  this.battleState.needsConfirm = true;
               }
            }

            return;
         }

         if(this.battleState.tabIndex < this.battleState.tabCount && this.battleState.tabIndex == 1) {
            int itemId = this.battleState.getItemCounts()[this.battleState.listCursor];
            int currency = this.battleState.items.lastItem;
            if(this.battleState.getItemCount(this.battleState.items.specialId) > 0) {
               this.battleState.exchangeNotice = 0;
               this.battleState.phase = 13;
               break;
            }

            if(this.battleState.getItemCount(currency) < this.battleState.items.costs[itemId]) {
               this.battleState.stateTimer = 0;
               this.battleState.phase = 11;
               break;
            }

            this.battleState.stateTimer = 0;
            this.battleState.phase = 10;
            return;
         }

         int itemId = this.battleState.getShopItems()[this.battleState.listCursor];
         if(this.battleState.getGold() < this.battleState.items.costs[itemId]) {
            this.battleState.stateTimer = 0;
            this.battleState.phase = 11;
            break;
         }

         this.battleState.stateTimer = 0;
         this.battleState.phase = 12;
         if(this.battleState.items.costs[itemId] <= 0) {
            this.battleState.maxCountAll = 999;
         } else {
            this.battleState.maxCountAll = this.battleState.getGold() / this.battleState.items.costs[itemId];
         }

         this.battleState.pickCount = 1;
         this.battleState.totalCost = this.battleState.pickCount * this.battleState.items.costs[itemId];
         return;
      }
      case 10: {
         this.battleState.stateTimer++;
         if(this.keyInput.isFlagged((byte)13)) {
            this.battleState.needsConfirm = false;
            this.battleState.stateTimer = 0;
            this.battleState.phase = 9;
         }

         if(this.battleState.tabIndex < this.battleState.tabCount) {
            if(this.battleState.tabIndex == 0) {
               if(this.keyInput.isFlagged((byte)12)) {
                  int result;
                  if((result = this.battleState.tryEvent(this.battleState.listCursor)) == 1) {
                     this.battleState.phase = 11;
                     this.battleState.needsConfirm = false;
                  } else if(result == 0) {
                     this.battleState.needsConfirm = false;
                     this.battleState.phase = 9;
                  }
               }
            } else if(this.battleState.tabIndex == 1 && (this.keyInput.isFlagged((byte)18) || this.keyInput.isFlagged((byte)12))) {
               this.battleState.applySkill(this.battleState.listCursor);
               this.battleState.phase = 9;
            }

            this.battleState.stateTimer = 0;
            return;
         }

         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12)) {
            break;
         }

         if(this.battleState.getGold() - this.battleState.totalCost < 0) {
            this.battleState.stateTimer = 0;
            this.battleState.phase = 11;
            return;
         }

         int itemId = this.battleState.getShopItems()[this.battleState.listCursor];
         this.battleState.addItem(itemId, this.battleState.pickCount);
         this.battleState.removeItem(this.battleState.getGoldItemId(), this.battleState.totalCost);
         this.battleState.totalCost = 0;
         this.battleState.pickCount = 1;
         this.battleState.stateTimer = 0;
         this.battleState.phase = 9;
         return;
      }
      case 11:
         this.battleState.stateTimer++;
         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12) && !this.keyInput.isFlagged((byte)13)) {
            break;
         }

         this.battleState.stateTimer = 0;
         this.battleState.phase = 9;
         return;
      case 12:
         this.battleState.stateTimer++;
         if(this.keyInput.isFlagged((byte)13)) {
            this.battleState.stateTimer = 0;
            this.battleState.phase = 9;
            return;
         }

         if(this.keyInput.isFlagged((byte)16)) {
            this.battleState.pickDecreased = 1;
            if(this.battleState.pickCount > 1) {
               this.battleState.pickCount--;
            }

            int itemId = this.battleState.getShopItems()[this.battleState.listCursor];
            this.battleState.totalCost = this.battleState.items.costs[itemId] * this.battleState.pickCount;
            return;
         }

         if(this.keyInput.isFlagged((byte)17)) {
            this.battleState.pickIncreased = 1;
            if(this.battleState.pickCount < this.battleState.maxCountAll) {
               this.battleState.pickCount++;
            }

            int itemId = this.battleState.getShopItems()[this.battleState.listCursor];
            this.battleState.totalCost = this.battleState.items.costs[itemId] * this.battleState.pickCount;
            return;
         }

         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12)) {
            break;
         }

         if(this.battleState.pickCount > 0) {
            this.battleState.phase = 10;
         } else {
            this.battleState.phase = 9;
         }

         this.battleState.stateTimer = 0;
         return;
      case 13:
         this.battleState.stateTimer++;
         if(!this.keyInput.isFlagged((byte)18) && !this.keyInput.isFlagged((byte)12) && !this.keyInput.isFlagged((byte)13)) {
            break;
         }

         this.battleState.stateTimer = 0;
         this.battleState.phase = 9;
         return;
      default:
         break;
      }
   }

   // advances unit and effect animations; returns 1 while something is still playing
   private int tickUnits() {
      int idle = 1;
      for(int i = 0; i < this.battleState.battle.label.length; ++i) {
         int unit;
         if(this.battleState.battle.label[i] >= 0 && (unit = this.battleState.battle.label[i]) >= 0) {
            int anim;
            if(unit >= 0 && (anim = this.battleState.battle.kind[i]) >= 0) {
               if(this.battleState.battle.hitLayer[i] >= this.battleState.imageInfo.frameCounts[anim]) {
                  if(this.battleState.battle.kind[i] != this.battleState.npcTable.pivotY[unit]) {
                     if(this.battleState.battle.visible[i][0] <= 0) {
                        if(this.battleState.battle.spawnX[i] < this.battleState.battle.rank[i]) {
                           this.battleState.battle.spawnX[i]++;
                        } else {
                           this.battleState.battle.spawnX[i] = 0;
                           this.battleState.battle.kind[i] = this.battleState.npcTable.pivotY[unit];
                           this.battleState.battle.hitLayer[i] = 1;
                        }

                        idle = 0;
                     } else if(this.battleState.battle.spawnX[i] < this.battleState.battle.rank[i]) {
                        this.battleState.battle.spawnX[i]++;
                     } else {
                        this.battleState.battle.spawnX[i] = 0;
                        this.battleState.battle.kind[i] = this.battleState.npcTable.idleAnim[unit];
                        this.battleState.battle.hitLayer[i] = 1;
                     }
                  }
               } else {
                  if(this.battleState.battle.shadow[i] > 0) {
                     this.battleState.battle.shadow[i]--;
                  } else if(this.battleState.battle.spawnX[i] < this.battleState.battle.rank[i]) {
                     this.battleState.battle.spawnX[i]++;
                  } else {
                     this.battleState.battle.hitLayer[i]++;
                  }

                  if(this.battleState.battle.kind[i] != this.battleState.npcTable.idleAnim[unit]) {
                     idle = 0;
                  }
               }
            }
         }
      }

      for(int i = 0; i < this.battleState.battle.slotKind.length; ++i) {
         int anim;
         if((anim = this.battleState.battle.slotKind[i]) >= 0) {
            if(this.battleState.battle.effectFrame[i] >= this.battleState.imageInfo.frameCounts[anim]) {
               if(this.battleState.battle.effectTick[i] < this.battleState.battle.slotWidth[i]) {
                  idle = 0;
                  this.battleState.battle.effectTick[i]++;
               } else {
                  this.battleState.battle.effectTick[i] = 0;
                  this.battleState.battle.effectLoop[i]++;
                  if(this.battleState.imageInfo.flags[anim] != -1 && this.battleState.battle.effectLoop[i] >= this.battleState.imageInfo.flags[anim]) {
                     this.battleState.battle.slotKind[i] = -1;
                  } else {
                     this.battleState.battle.effectFrame[i] = 1;
                     idle = 0;
                  }
               }
            } else {
               idle = 0;
               if(this.battleState.battle.effectDelay[i] > 0) {
                  this.battleState.battle.effectDelay[i]--;
               } else if(this.battleState.battle.effectTick[i] < this.battleState.battle.slotWidth[i]) {
                  this.battleState.battle.effectTick[i]++;
               } else {
                  this.battleState.battle.effectTick[i] = 0;
                  this.battleState.battle.effectFrame[i]++;
               }
            }
         }
      }

      if(idle != 0 && this.battleState.battle.attackDone[this.battleState.activeIdx] < this.battleState.battle.attackTotal[this.battleState.activeIdx]) {
         idle = 0;
         this.battleState.battle.attackDone[this.battleState.activeIdx]++;
         int attacker = this.battleState.activeIdx;
         int target = this.battleState.targetIdx;
         int unit = this.battleState.battle.label[attacker];
         short attackAnim = this.battleState.npcTable.speed[unit];
         this.battleState.showWarning(this.battleState.npcTable.names[unit] + "发起了进攻");
         this.battleState.battle.kind[attacker] = attackAnim;
         this.battleState.battle.hitLayer[attacker] = 1;
         this.battleState.battle.rank[attacker] = 3;
         this.battleState.battle.spawnX[attacker] = 0;
         int hitChance = this.battleState.battle.visible[attacker][10] - (this.battleState.battle.visible[target][11] + this.battleState.battle.effects[target][12] + this.battleState.battle.effects[target][13]);
         if(this.battleState.rollPercent(hitChance, 1000)) {
            this.battleState.pendingHits++;
            int targetUnit = this.battleState.battle.label[target];
            short hurtAnim = this.battleState.npcTable.pivotX[targetUnit];
            this.battleState.battle.kind[target] = hurtAnim;
            this.battleState.battle.hitLayer[target] = 1;
            this.battleState.battle.rank[target] = this.battleState.animSpeed >> 1;
            this.battleState.battle.rank[target] = 3;
            this.battleState.battle.spawnX[target] = 0;
         } else {
            this.battleState.addFloat(target, "(闪避)");
         }

         this.battleState.waitTicks = 0;
         this.battleState.waitLimit = 10;
      }

      if(idle != 0 && this.battleState.pendingCasts == 0 && this.battleState.battle.castDone[this.battleState.activeIdx] < this.battleState.battle.castTotal[this.battleState.activeIdx]) {
         int unit = this.battleState.battle.label[this.battleState.activeIdx];
         this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.battleState.battle.visible[this.battleState.activeIdx][13]);
         SkillEntry skill = this.battleState.getSkill(this.battleState.pendingSkill);
         if(this.battleState.battle.visible[this.battleState.activeIdx][0] + this.battleState.evaluateExpr(this.battleState.substituteVars(skill.costParams[0], this.battleState.activeIdx)) < 0) {
            this.battleState.showWarning(this.battleState.npcTable.names[unit] + this.battleState.statNames[0] + "不足");
            this.battleState.battle.castDone[this.battleState.activeIdx] = this.battleState.battle.castTotal[this.battleState.activeIdx];
         } else if(this.battleState.battle.visible[this.battleState.activeIdx][1] + this.battleState.evaluateExpr(this.battleState.substituteVars(skill.costParams[1], this.battleState.activeIdx)) < 0) {
            this.battleState.showWarning(this.battleState.npcTable.names[unit] + this.battleState.statNames[1] + "不足");
            this.battleState.battle.castDone[this.battleState.activeIdx] = this.battleState.battle.castTotal[this.battleState.activeIdx];
         } else {
            idle = 0;
            this.battleState.pendingCasts++;
            this.battleState.battle.castDone[this.battleState.activeIdx]++;
            this.castSkill();
         }
      }

      // screen flash overlay fades in while busy and out when idle
      if(this.battleState.battle.shakeMode >= 0) {
         int color;
         if(this.battleState.battle.shakeMode == 0) {
            color = 0;
         } else {
            color = 16777215;
         }

         if(idle != 0) {
            if(this.battleState.shakeBuf == null) {
               this.battleState.battle.shakeMode = -1;
            } else {
               int alpha;
               if((alpha = this.battleState.shakeBuf[0] >>> 24) > 0) {
                  int pixel = Math.max(0, alpha - 32) << 24 & ~0xffffff | color;
                  GameCanvas.fillIntArray(this.battleState.shakeBuf, pixel);
               } else {
                  this.battleState.battle.shakeMode = -1;
                  this.battleState.shakeBuf = null;
               }
            }
         } else if(this.battleState.shakeBuf == null) {
            this.battleState.shakeBuf = new int[this.battleState.screenWidth * this.battleState.screenHeight];
            GameCanvas.fillIntArray(this.battleState.shakeBuf, color);
         } else {
            int alpha;
            if((alpha = this.battleState.shakeBuf[0] >>> 24) < 128) {
               int pixel = Math.min(128, alpha + 32) << 24 & ~0xffffff | color;
               GameCanvas.fillIntArray(this.battleState.shakeBuf, pixel);
            }
         }
      }

      int busy = 1;
      if(idle != 0) {
         busy = 0;
         if(this.battleState.pendingCasts > 0) {
            this.resolveSkill();
            if(this.battleState.battle.castDone[this.battleState.activeIdx] < this.battleState.battle.castTotal[this.battleState.activeIdx]) {
               busy = 1;
            }
         }

         if(this.battleState.pendingHits > 0) {
            this.battleState.pendingHits--;
            int attacker = this.battleState.activeIdx;
            int target = this.battleState.targetIdx;
            int attack = this.battleState.battle.visible[attacker][6];
            int defence = this.battleState.battle.visible[target][7];
            int power = attack + this.battleState.battle.effects[attacker][2] + this.battleState.battle.effects[attacker][3];
            int damage = Math.max(1, power - (defence + this.battleState.battle.effects[target][4] + this.battleState.battle.effects[target][5]));
            if(target < this.battleState.battle.partySize && this.battleState.battle.defending[target]) {
               damage /= 2;
            }

            String text = damage + "";
            int critChance = this.battleState.battle.visible[attacker][12] + this.battleState.battle.effects[attacker][10] + this.battleState.battle.effects[attacker][11];
            if(this.battleState.rollPercent(critChance, 1000)) {
               damage = Math.max(1, power);
               text = this.battleState.critPrefix + damage;
            }

            this.battleState.battle.visible[target][0] = Math.max(0, this.battleState.battle.visible[target][0] - damage);
            this.battleState.addFloat(target, text);
         }

         if(busy == 0 && this.battleState.waitTicks < this.battleState.waitLimit) {
            this.battleState.waitTicks++;
            busy = 1;
         }
      }

      return busy;
   }

   private void endBattle(boolean survived) {
      this.battleState.soundPlayer.stopAll();
      this.battleState.phase = 14;
      this.host.canvas.repaint();
      this.host.canvas.serviceRepaints();
      this.battleState.pendingAction = null;
      if(survived) {
         this.battleState.battleRunning = false;
         if(this.battleState.deviceType == 7 || this.battleState.deviceType == 1 || this.battleState.deviceType == 3) {
            ResourceLoader loader = new ResourceLoader(this.battleState);
            int resourceCount = this.battleState.savedOpen.length;
            for(int i = 0; i < resourceCount; ++i) {
               if(this.battleState.savedOpen[i]) {
                  loader.addUniqueId(this.battleState.imageInfo.resourceIds[i]);
               }
            }

            int flagCount = this.battleState.images.ids.length;
            for(int i = 0; i < flagCount; ++i) {
               this.battleState.images.loaded[i] = this.battleState.savedFlags[i];
            }

            loader.loadOrzDetail(true);
            loader.loadAllImages();
         }

         for(int i = 0; i < this.battleState.battle.partySize; ++i) {
            if(this.battleState.battle.label[i] >= 0 && this.battleState.battle.visible[i][0] <= 0) {
               this.battleState.battle.visible[i][0] = 1;
            }
         }

         this.battleState.gameState = 300;
         this.battleState.scene.enter();
         this.battleState.scene.update();
         this.battleState.currentTrack = this.battleState.startTrack;
         this.battleState.soundPlayer.play(this.battleState.startTrack, -1);
         this.battleState.savedFlags = null;
         this.battleState.savedOpen = null;
      } else {
         this.battleState.encounterActive = false;
         this.battleState.resetState();
         this.battleState.reloadMap();
         this.battleState.currentTrack = this.battleState.menuTrack;
         this.battleState.soundPlayer.play(this.battleState.menuTrack, -1);
      }

      this.battleState.lastTick = System.currentTimeMillis();
      this.battleState.stateTimer = 0;
   }

   private void beginSettlement(boolean victory) {
      this.battleState.victory = victory;
      this.battleState.goldGained = 0;
      this.battleState.phase = 8;
      this.battleState.lootList.removeAllElements();
      for(int i = 0; i < this.battleState.battle.skillLists.length; ++i) {
         this.battleState.battle.skillLists[i].removeAllElements();
      }

      if(victory) {
         for(int i = 0; i < this.battleState.battle.partySize; ++i) {
            if(this.battleState.battle.label[i] >= 0) {
               this.battleState.battle.visible[i][14] = 0;
            }
         }

         // experience share, scaled by the level gap to each enemy
         for(int enemy = this.battleState.battle.partySize; victory && enemy < this.battleState.battle.label.length; ++enemy) {
            if(this.battleState.battle.label[enemy] >= 0) {
               int baseExp = this.battleState.battle.visible[enemy][14] * 3 >> 2;
               for(int hero = 0; hero < this.battleState.battle.partySize; ++hero) {
                  if(this.battleState.battle.label[hero] >= 0) {
                     int bonus;
                     if((bonus = -baseExp * (this.battleState.battle.visible[hero][13] - this.battleState.battle.visible[enemy][13]) / 10) < 0) {
                        bonus = Math.max(-baseExp * 9 / 10, bonus);
                     } else if(bonus > 0) {
                        bonus = Math.min(baseExp << 1, bonus);
                     }

                     int gained = Math.max(1, baseExp + bonus) * this.battleState.expMultiplier;
                     this.battleState.battle.visible[hero][14] += gained;
                     this.battleState.battle.pivotY[hero][14] += gained;
                  }
               }
            }
         }

         int leveled = 0;
         boolean[] leveledUp = new boolean[this.battleState.battle.partySize];
         for(int hero = 0; hero < this.battleState.battle.partySize; ++hero) {
            if(this.battleState.battle.label[hero] >= 0) {
               int unit = this.battleState.battle.label[hero];
               Marker marker = this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.battleState.battle.visible[hero][13]);
               while(this.battleState.battle.pivotY[hero][14] >= this.battleState.battle.expTable[this.battleState.battle.visible[hero][13] - 1]) {
                  if(this.battleState.battle.visible[hero][13] >= marker.scale) {
                     this.battleState.battle.pivotY[hero][14] = this.battleState.battle.expTable[this.battleState.battle.visible[hero][13] - 1];
                     break;
                  }

                  leveled = 1;
                  leveledUp[hero] = true;
                  this.battleState.battle.pivotY[hero][14] -= this.battleState.battle.expTable[this.battleState.battle.visible[hero][13] - 1];
                  this.battleState.battle.visible[hero][13]++;
                  this.battleState.maxScroll++;
                  for(int j = 0; j < marker.xs.length; ++j) {
                     SkillEntry skill;
                     if((skill = this.battleState.getSkill(marker.xs[j])).sceneIndex == this.battleState.battle.visible[hero][13]) {
                        this.battleState.battle.skillLists[hero].addElement(new Integer(skill.skillId));
                     }
                  }
               }
            }
         }

         if(leveled != 0) {
            this.battleState.refreshStats();
            for(int hero = 0; hero < this.battleState.battle.partySize; ++hero) {
               if(leveledUp[hero]) {
                  this.battleState.battle.visible[hero][0] = this.battleState.battle.pivotY[hero][0];
                  this.battleState.battle.visible[hero][1] = this.battleState.battle.pivotY[hero][1];
               }
            }
         }

         for(int enemy = this.battleState.battle.partySize; enemy < this.battleState.battle.label.length; ++enemy) {
            int unit;
            if((unit = this.battleState.battle.label[enemy]) >= 0) {
               for(int drop = 0; drop < this.battleState.npcTable.count[unit]; ++drop) {
                  if(this.battleState.rollPercent(this.battleState.npcTable.frameTimes[unit][drop], 1000000)) {
                     int itemId = this.battleState.npcTable.frames[unit][drop];
                     int amount = this.battleState.npcTable.offsets[unit][drop];
                     if(itemId != this.battleState.getGoldItemId()) {
                        if((itemId = this.battleState.pickRandomItem(itemId)) < 0) {
                           continue;
                        }

                        // merge with an existing "name x count" line
                        int found = 0;
                        for(int line = 0; line < this.battleState.lootList.size(); ++line) {
                           String entry;
                           int sep = (entry = (String)this.battleState.lootList.elementAt(line)).indexOf(" x ");
                           String name = entry.substring(0, sep);
                           int current = parseIntSafe(entry.substring(sep + 3));
                           if(name.equals(this.battleState.items.names[itemId].toString())) {
                              found = 1;
                              String updated = entry.substring(0, sep + 3) + (current + amount);
                              this.battleState.lootList.setElementAt(updated, line);
                              break;
                           }
                        }

                        if(found == 0) {
                           this.battleState.lootList.addElement(this.battleState.items.names[itemId] + " x " + amount);
                        }
                     } else {
                        amount *= this.battleState.goldMultiplier;
                        this.battleState.goldGained += amount;
                     }

                     this.battleState.addSpoil(itemId, amount, false);
                  }
               }
            }
         }
      }

      this.battleState.stateTimer = 0;
   }

   private void useBattleItem(int user, int target, int itemId) {
      int applied = 0;
      int unit = this.battleState.battle.label[user];
      short castAnim = this.battleState.npcTable.delay[unit];
      this.battleState.battle.kind[user] = castAnim;
      this.battleState.battle.hitLayer[user] = 1;
      this.battleState.battle.rank[user] = 3;
      this.battleState.battle.spawnX[user] = 0;
      int end = target + 1;
      this.battleState.items.loadItem(this.battleState, itemId);
      if(this.battleState.items.targetType[itemId] == 1) {
         if(target == 0) {
            end = this.battleState.battle.partySize;
         } else {
            end = this.battleState.battle.label.length;
         }
      }

      String[] lines = new String[4];
      for(int i = target; i < end; ++i) {
         if(this.battleState.battle.label[i] >= 0) {
            lines[0] = this.battleState.items.currentEffect;
            lines[1] = this.battleState.items.currentHint;
            lines[2] = this.battleState.items.currentTag;
            lines[3] = this.battleState.items.currentLabel;
            if(this.battleState.items.hasFlag(itemId, this.battleState.items.reviveFlag) && this.battleState.battle.visible[i][0] <= 0) {
               this.battleState.battle.spawnX[i] = 0;
               int targetUnit = this.battleState.battle.label[i];
               this.battleState.battle.kind[i] = this.battleState.npcTable.idleAnim[targetUnit];
               this.battleState.battle.hitLayer[i] = 1;
               lines[3] = this.battleState.substituteVars(lines[3], i);
               this.battleState.showItemAction(lines, i, this.battleState.items.hasFlag(itemId, this.battleState.items.effectFlag));
               applied = 1;
            } else if(this.battleState.battle.visible[i][0] > 0) {
               lines[3] = this.battleState.substituteVars(lines[3], i);
               this.battleState.showItemAction(lines, i, this.battleState.items.hasFlag(itemId, this.battleState.items.effectFlag));
               applied = 1;
            }
         }
      }

      if(applied != 0) {
         lines[0] = this.battleState.items.currentNote;
         lines[1] = this.battleState.items.currentDetail;
         lines[2] = this.battleState.items.currentRareness;
         lines[3] = this.battleState.items.currentStats;
         lines[3] = this.battleState.substituteVars(lines[3], user);
         this.battleState.showItemAction(lines, user, this.battleState.items.hasFlag(itemId, this.battleState.items.effectFlag));
         this.battleState.refreshStats();
      }

      if(applied != 0) {
         this.battleState.removeItem(itemId, 1);
      }
   }

   private void castSkill() {
      int caster = this.battleState.activeIdx;
      int unit = this.battleState.battle.label[caster];
      this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.battleState.battle.visible[caster][13]);
      SkillEntry skill = this.battleState.getSkill(this.battleState.pendingSkill);
      this.battleState.showWarning(this.battleState.npcTable.names[unit] + "使用了" + skill.label);
      int end = this.battleState.targetIdx + 1;
      int start;
      if(skill.targetKind == 1) {
         if(this.battleState.targetIdx >= this.battleState.battle.partySize) {
            start = this.battleState.battle.partySize;
            end = this.battleState.battle.label.length;
         } else {
            start = 0;
            end = this.battleState.battle.partySize;
         }
      } else {
         start = this.battleState.targetIdx;
      }

      short casterAnim = this.battleState.npcTable.delay[unit];
      this.battleState.battle.kind[caster] = casterAnim;
      this.battleState.battle.hitLayer[caster] = 1;
      this.battleState.battle.shadow[caster] = 0;
      int delay = 0 + (this.battleState.imageInfo.frameCounts[casterAnim] >> 1);
      this.battleState.battle.rank[caster] = 0;
      this.battleState.battle.spawnX[caster] = 0;
      short midAnim;
      if((midAnim = skill.midSkill) >= 0) {
         int frameDelay = this.battleState.imageInfo.sizes[midAnim] / this.battleState.frameTime;
         this.battleState.battle.allocate(midAnim, delay, frameDelay, this.battleState.battle.posX[caster] + (this.battleState.imageInfo.widths[casterAnim] - this.battleState.imageInfo.widths[midAnim] >> 1), this.battleState.battle.posY[caster] + (this.battleState.imageInfo.heights[casterAnim] - this.battleState.imageInfo.heights[midAnim] >> 1));
         delay += this.battleState.imageInfo.frameCounts[midAnim] >> 1;
      }

      short leftAnim;
      if((leftAnim = skill.leftSkill) >= 0) {
         int frameDelay = this.battleState.imageInfo.sizes[leftAnim] / this.battleState.frameTime;
         this.battleState.battle.allocate(leftAnim, delay, frameDelay, this.battleState.screenWidth - this.battleState.imageInfo.widths[leftAnim] >> 1, this.battleState.screenHeight - this.battleState.imageInfo.heights[leftAnim] >> 1);
      }

      this.battleState.battle.shakeMode = skill.layer;
      for(int i = start; i < end; ++i) {
         int hit = 0;
         if(this.battleState.battle.label[i] >= 0) {
            if(skill.requireAlive) {
               if(this.battleState.battle.visible[i][0] <= 0) {
                  hit = 1;
               }
            } else if(this.battleState.battle.visible[i][0] > 0) {
               hit = 1;
            }

            if(hit != 0) {
               int targetUnit = this.battleState.battle.label[i];
               short hurtAnim = this.battleState.npcTable.pivotX[targetUnit];
               short extraAnim = skill.extraSkill;
               if(skill.extraSkill >= 0) {
                  int frameDelay = this.battleState.imageInfo.sizes[extraAnim] / this.battleState.frameTime;
                  this.battleState.battle.allocate(skill.extraSkill, delay, frameDelay, this.battleState.battle.posX[i] + (this.battleState.imageInfo.widths[hurtAnim] - this.battleState.imageInfo.widths[extraAnim] >> 1), this.battleState.battle.posY[i] + (this.battleState.imageInfo.heights[hurtAnim] - this.battleState.imageInfo.heights[extraAnim] >> 1));
                  delay += this.battleState.imageInfo.frameCounts[extraAnim] >> 1;
               }

               if(skill.targetSide == 1) {
                  this.battleState.battle.kind[i] = hurtAnim;
                  this.battleState.battle.hitLayer[i] = 1;
                  this.battleState.battle.shadow[i] = delay;
                  this.battleState.battle.rank[i] = 3;
                  this.battleState.battle.spawnX[i] = 0;
               }
            }
         }
      }

      this.battleState.waitTicks = 0;
      this.battleState.waitLimit = 10;
   }

   private void resolveSkill() {
      this.battleState.pendingCasts--;
      int caster = this.battleState.activeIdx;
      int unit = this.battleState.battle.label[caster];
      this.battleState.getProfession(this.battleState.npcTable.levelOf[unit], this.battleState.battle.visible[caster][13]);
      SkillEntry skill = this.battleState.getSkill(this.battleState.pendingSkill);
      int end = this.battleState.targetIdx + 1;
      int start;
      if(skill.targetKind == 1) {
         if(this.battleState.targetIdx >= this.battleState.battle.partySize) {
            start = this.battleState.battle.partySize;
            end = this.battleState.battle.label.length;
         } else {
            start = 0;
            end = this.battleState.battle.partySize;
         }
      } else {
         start = this.battleState.targetIdx;
      }

      String[] lines = new String[4];
      lines[0] = skill.textLine;
      lines[1] = skill.altText;
      lines[2] = skill.soundName;
      lines[3] = skill.portraitName;
      lines[3] = this.battleState.substituteVars(lines[3], caster);
      this.battleState.showAction(lines, caster);
      for(int i = start; i < end; ++i) {
         int hit = 0;
         if(this.battleState.battle.label[i] >= 0) {
            if(skill.requireAlive) {
               if(this.battleState.battle.visible[i][0] <= 0) {
                  hit = 1;
               }
            } else if(this.battleState.battle.visible[i][0] > 0) {
               hit = 1;
            }

            if(hit != 0) {
               String[] effectLines = new String[4];
               int damage = 0;
               byte critBonus = 0;
               int kindValue = 0;
               int costValue = 0;
               if(skill.skippable) {
                  this.battleState.battle.count[i][0] = 0;
                  this.battleState.battle.count[i][1] = 0;
                  this.battleState.battle.count[i][3] = 0;
                  this.battleState.battle.count[i][5] = 0;
                  this.battleState.battle.count[i][7] = 0;
                  this.battleState.battle.count[i][9] = 0;
                  this.battleState.battle.count[i][11] = 0;
                  this.battleState.battle.count[i][13] = 0;
               }

               if(skill.isNarration) {
                  critBonus = skill.shake;
               }

               if(skill.flip) {
                  kindValue = skill.delay;
               }

               if(skill.fadeIn) {
                  costValue = skill.duration;
               }

               if(skill.isChoice && this.battleState.rollPercent(skill.frame, 100)) {
                  int targetUnit = this.battleState.battle.label[i];
                  if(this.battleState.npcTable.rank[targetUnit] == 1) {
                     this.battleState.showFloatColor(i, "(免疫晕眩)", -8428800);
                  } else {
                     this.battleState.battle.count[i][1] = skill.group;
                     this.battleState.battle.effects[i][1] = 0;
                     this.battleState.showFloatColor(i, "(晕眩)", -8428800);
                  }
               }

               if(skill.isEnd && this.battleState.rollPercent(skill.channel, 100)) {
                  this.battleState.battle.count[i][0] = 5;
                  this.battleState.battle.effects[i][0] = this.battleState.battle.pivotY[i][0] * 3 / 100;
                  this.battleState.showFloatColor(i, "(中毒)", -14065664);
               }

               effectLines[0] = skill.effectName;
               effectLines[1] = skill.bgName;
               effectLines[2] = skill.voiceName;
               effectLines[3] = skill.extraText;
               effectLines[3] = this.battleState.substituteVars(effectLines[3], caster);
               boolean critical = false;
               if(effectLines[0].indexOf(this.battleState.statNames[0]) != -1) {
                  int attack = this.battleState.battle.visible[caster][6];
                  int defence = this.battleState.battle.visible[i][7];
                  int power = attack + this.battleState.battle.effects[caster][2] + this.battleState.battle.effects[caster][3];
                  int guard = defence + this.battleState.battle.effects[i][4] + this.battleState.battle.effects[i][5];
                  if(skill.weight == 1) {
                     int magic = this.battleState.battle.visible[caster][8];
                     int resist = this.battleState.battle.visible[i][9];
                     power = magic + this.battleState.battle.effects[caster][6] + this.battleState.battle.effects[caster][7];
                     guard = resist + this.battleState.battle.effects[i][8] + this.battleState.battle.effects[i][9];
                  }

                  if(skill.targetSide == 0) {
                     power /= 5;
                     guard = 0;
                  }

                  int critChance = critBonus + this.battleState.battle.visible[caster][12] + this.battleState.battle.effects[caster][10] + this.battleState.battle.effects[caster][11];
                  if(this.battleState.rollPercent(critChance, 1000)) {
                     guard = 0;
                     if(skill.targetSide == 1) {
                        critical = true;
                     }
                  }

                  damage = power - guard;
                  if(skill.targetSide == 1) {
                     damage = -damage;
                  }
               }

               this.battleState.showActionFull(effectLines, i, false, damage, kindValue, costValue, critical, skill);
            }
         }
      }
   }

   private static int parseIntSafe(String text) {
      int value = 0;
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }
}
