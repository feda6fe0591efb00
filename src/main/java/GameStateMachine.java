/**
 * Runs the in-game menu as a state machine, one step per call to update. Each call reads that
 * tick's key flags from the PressState and changes fields on the shared GameCanvas, above all
 * menuState, which picks the branch that runs on the next tick. The sub-screens are the main menu,
 * member status, equipment slots, the item list and its actions, save slots, the shop, profession
 * change, and a two-slot workbench that merges or enchants items. Each sub-screen goes back to its
 * parent by setting menuState, and most transitions also reset stateTimer, which the active branch
 * counts up each tick. State 1 must run first, because it places the panels and loads images.
 */
public final class GameStateMachine {
	
	/**
	 * Every menu field read or written below lives on this object, so the state machine keeps no
	 * menu data of its own.
	 */
	private GameCanvas state = null;
	
	/**
	 * Holds the key flags for one tick. update reads them through isFlagged with a numeric code
	 * and clears them all at the end of the call.
	 */
	private PressState keys = null;
	
	/**
	 * Both stored references are dereferenced on every update, so they must be non-null before the
	 * first tick.
	 */
	public GameStateMachine(GameLoop loop
			, GameCanvas state
			, PressState keys) {
		this.state = state;
		this.keys = keys;
	}	
	
	/**
	 * Only gameState changes here; menuState stays as it is. A caller that wants the menu reset on
	 * return must set menuState itself, as the shop exit does.
	 */
	private void backToMap() {
		state.gameState = 300;
	}	

	public final void update() {
		// When only one member is active, the selection is pinned to index 0 before dispatch.
		// Every branch that indexes the battle arrays by selected then reads that member.
		if(state.countActiveNpcs() == 1) {
			state.selected = 0;
			state.savedSelected = 0;
		}
		switch(state.menuState) {
		case 1:
			//some setup - an entrance animation
			state.menuState = 2;
			state.stateTimer = 0;
			// Each panel offset starts at minus slideDistance, which is where the entrance slide
			// begins.
			state.menuX = -state.slideDistance;
			state.titleX = -state.slideDistance;
			state.listX = -state.slideDistance;
			state.infoX = -state.slideDistance;
			state.detailX = -state.slideDistance;
			state.footerX = -state.slideDistance;
			state.statusX = -state.slideDistance;
			//load images/data we may not already have from the map
			ResourceLoader loader = new ResourceLoader(state);
			// Party slots whose unit id is negative are empty and are skipped. For each filled
			// slot, three image ids from the NPC table are queued, and profile sprite ids are
			// added after them.
			for(int i = 0; i < state.battle.partySize; ++i) {
				int npcId = state.battle.unitIds[i];
				if(npcId >= 0) {
					loader.queueId(state.npcTable.imageId[npcId]);
					loader.queueId(state.npcTable.headIcon[npcId]);
					loader.queueId(state.npcTable.levelUpPortrait[npcId]);
				}
			}
			int count = state.profile.spriteIds.length;
			for(int i = 0; i < count; ++i) {
				loader.addUniqueId(state.profile.spriteIds[i]);
			}
			loader.loadOrzDetail(false);
			// The images are loaded before refreshStats, so the menu's first drawn frame has both
			// images and up-to-date stats.
			loader.loadAllImages();
			state.refreshStats();
			break;
		case 2:	
			//main menu
			++state.stateTimer;
			// The main menu cursor wraps over 0..menuCount inclusive. For example, with menuCount
			// 6, a flag 14 press at cursor 0 moves it to 6, and a flag 15 press at 6 moves it back
			// to 0.
			if(keys.isFlagged((byte) 14)) {
				state.idleTicks = 0;
				if(state.menuCursor == 0) {
					state.menuCursor = state.menuCount;
				} else {
					--state.menuCursor;
				}
			} else if(keys.isFlagged((byte) 15)) {
				state.idleTicks = 0;
				if(state.menuCursor == state.menuCount) {
					state.menuCursor = 0;
				} else {
					++state.menuCursor;
				}
			} else if(keys.isFlagged((byte) 13)) {
				// Flag 13 leaves for the map with menuState unchanged, so the menu comes back on
				// its main screen.
				backToMap();
			}
			else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				// A negative lastMemberIndex means there is no party member to act on, so no
				// sub-menu can be opened.
				if(state.lastMemberIndex >= 0) {
					state.stateTimer = 0;
					switch(state.menuCursor) {
						case 0:
							// Cursor 0 hands control to openMall; this branch sets no menuState of
							// its own.
							state.openMall(null);
							break;
						case 1:
							state.menuState = 4;
							// slotMax 6 gives seven equipment slots, numbered 0 to 6.
							// savedSelected starts from the current member so that member
							// switching in state 4 begins there.
							state.slotMax = 6;
							state.slot = 0;
							state.savedSelected = state.selected;
							break;
						case 2:
							state.menuState = 5;
							state.listPage = 0;
							// lastItem holds the index of the last entry on the page. An empty
							// page gives -1, and itemIndex -1 then tells later branches that there
							// is nothing to pick.
							state.lastItem = state.getPageIds(0).length - 1;
							if(state.lastItem >= 0) {
								state.itemIndex = 0;
							} else {
								state.itemIndex = -1;
							}
							break;
						case 3:
							//ready to save when opening the sub-menu
							state.maxPage = state.lastSaveSlot;
							state.saveSlot = 0;
							state.menuState = 6;
							state.listPage = 0;
							break;
						case 4:
							state.refreshStats();
							state.menuState = 3;
							state.savedSelected = state.selected;
							break;
						case 5:
						case 6:
							// Cursor 5 with altItems opens profession change (state 8). Every
							// other case here, including cursor 6, opens the workbench (state 11)
							// with all slots cleared to -1.
							if(state.altItems && state.menuCursor == 5) {
								int npcId = state.battle.unitIds[state.selected];
								Marker marker = state.getProfession(state.npcTable.professionId[npcId]
									, state.battle.stats[state.selected][13]);
								if(marker.nextProfessions.length > 0) {
									state.subIndex = 0;
									state.subMax = marker.nextProfessions.length - 1;
									state.npcIndex = 0;
								} else {
									// When no next profession exists, subIndex is -1 and subMax is
									// -1, which blocks confirming in state 8.
									state.subIndex = -1;
									state.subMax = marker.nextProfessions.length - 1;
									state.npcIndex = 0;
								}
								state.menuState = 8;
								state.stateTimer = 0;
								// This overwrites the npcIndex of 0 set above, so state 8 opens on
								// the member currently selected.
								state.npcIndex = state.selected;
							} else {
								state.slotIndex = 0;
								GameCanvas.fillIntArray(state.partySlots, -1);
								state.groupIndex = 0;
								state.rowIndex = -1;
								state.menuState = 11;
							}
							break;
						default:
							break;
					}
				}
			}
			break;
		case 3:
			//player status
			++state.stateTimer;
			// Status paging moves savedSelected within 0..lastMemberIndex without wrapping, and
			// selected follows it.
			if(keys.isFlagged((byte) 16)) {
				if(state.savedSelected > 0) {
					--state.savedSelected;
				}
				state.selected = state.savedSelected;
			} else if(keys.isFlagged((byte) 17)) {
				if(state.savedSelected < state.lastMemberIndex) {
					++state.savedSelected;
				}
				state.selected = state.savedSelected;
			} else if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 2;
			}
			break;
		case 4:
			//choosing a slot and hitting it
			++state.stateTimer;
			// Switching members needs at least two of them (lastMemberIndex greater than 0). The
			// slot cursor wraps over 0..slotMax.
			if(keys.isFlagged((byte) 16)
					&& state.lastMemberIndex > 0) {
				if(state.savedSelected > 0) {
					--state.savedSelected;
				}
				state.selected = state.savedSelected;
			} else if(keys.isFlagged((byte) 17)
					&& state.lastMemberIndex > 0) {
				if(state.savedSelected < state.lastMemberIndex) {
					++state.savedSelected;
				}
				state.selected = state.savedSelected;
			} else if(keys.isFlagged((byte) 14)) {
				if(state.slot == 0) {
					state.slot = state.slotMax;
				} else {
					--state.slot;
				}
			} else if(keys.isFlagged((byte) 15)) {
				if(state.slot == state.slotMax) {
					state.slot = 0;
				} else {
					++state.slot;
				}
			} else if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 2;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				int npcId = state.battle.unitIds[state.selected];
				//empty slot: pick something to put in it
				if(state.npcTable.slotIds[npcId][state.slot] < 0) {
					state.skillMax = state.getSlotItems(state.slot).length - 1;
					if(state.skillMax >= 0) {
						state.stateTimer = 0;
						state.menuState = 9;
						state.skillIndex = 0;
					}
				} else {
					state.stateTimer = 0;
					state.menuState = 14;
					state.subAction = 0;
				}
			}
			break;
		case 5:
			//using items
			++state.stateTimer;
			if(keys.isFlagged((byte) 16)) {
				state.idleTicks = 0;
				// Pages wrap over 0..listPageMax. Each page change recomputes lastItem and resets
				// the cursor to the page's first entry, or to -1 when the page is empty.
				if(state.listPage == 0) {
					state.listPage = state.listPageMax;
				} else {
					--state.listPage;
				}
				state.lastItem = state.getPageIds(state.listPage).length - 1;
				if(state.lastItem >= 0) {
					state.itemIndex = 0;
				} else {
					state.itemIndex = -1;
				}
			} else if(keys.isFlagged((byte) 17)) {
				state.idleTicks = 0;
				if(state.listPage == state.listPageMax) {
					state.listPage = 0;
				} else {
					++state.listPage;
				}
				state.lastItem = state.getPageIds(state.listPage).length - 1;
				if(state.lastItem >= 0) {
					state.itemIndex = 0;
				} else {
					state.itemIndex = -1;
				}
			} else if(keys.isFlagged((byte) 14) && state.lastItem >= 0) {
				state.idleTicks = 0;
				if(state.itemIndex == 0) {
					state.itemIndex = state.lastItem;
				} else {
					--state.itemIndex;
				}
			} else if(keys.isFlagged((byte) 15) && state.lastItem >= 0) {
				if(state.itemIndex == state.lastItem) {
					state.itemIndex = 0;
				} else {
					++state.itemIndex;	
				}
			} else if(keys.isFlagged((byte) 13)) {
				state.idleTicks = 0;
				state.stateTimer = 0;
				state.menuState = 2;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				if(state.lastItem >= 0) {
					int itemId = state.getPageIds(state.listPage)[state.itemIndex];
					int totalActions = 0;
					// This first pass only counts the actions that the second pass will fill in.
					// Kinds 1 and 0 exclude each other, so at most one of these two adds an
					// action, and the list never has more than four entries.
					if(state.items.kinds[itemId] == 1) {
						++totalActions;
					}
					if(state.items.kinds[itemId] == 0) {
						++totalActions;
					}
					if(state.items.hasFlag(itemId, (byte) 0)) {
						++totalActions;
					}
					if(state.items.hasFlag(itemId, state.items.refineFlag)) {
						// substring(0, 2) requires every item name with refineFlag to have at
						// least two characters. A name starting with "+3" is at the refine cap and
						// gets no refine action.
						String label = state.items.names[itemId].toString().substring(0, 2);
						//not once already at +3
						if(!label.equals("+3")) {
							++totalActions;
						}
					}
					if(state.items.hasFlag(itemId, state.items.openFlag)) {
						++totalActions;
					}
					if(totalActions > 0) {
						//create the actions
						state.actionIndex = 0;
						//zero-indexed
						state.actionMax = totalActions - 1;
						// The second pass must test the same conditions in the same order as the
						// count above; otherwise offset would not match the array length. Example:
						// a kind 0 item with refineFlag named "+1..." gets actions {1, 3} and
						// actionMax 1.
						state.actions = new int[totalActions];
						int offset = 0;
						if(state.items.kinds[itemId] == 1) {
							state.actions[0] = 0;
							++offset;
						}
						if(state.items.kinds[itemId] == 0) {
							state.actions[offset] = 1;
							++offset;
						}
						if(state.items.hasFlag(itemId, (byte) 0)) {
							state.actions[offset] = 2;
							++offset;
						}
						if(state.items.hasFlag(itemId, state.items.refineFlag)) {
							String label = state.items.names[itemId].toString().substring(0, 2);
							if(!label.equals("+3")) {
								state.actions[offset] = 3;
								++offset;
							}
						}
						if(state.items.hasFlag(itemId, state.items.openFlag)) {
							// offset is not advanced here because this is the last possible entry.
							state.actions[offset] = 4;
						}
						state.stateTimer = 0;
						state.menuState = 10;
					}
				}
			}
			break;
		case 6:
			//choosing a save slot
			++state.stateTimer;
			// The save-slot cursor wraps over 0..maxPage and ignores movement when maxPage is
			// negative. Confirming goes to state 12, which does the actual save.
			if(keys.isFlagged((byte) 14) && state.maxPage >= 0) {
				if(state.saveSlot == 0) {
					state.saveSlot = state.maxPage;
				} else {
					--state.saveSlot;
				}
			} else if(keys.isFlagged((byte) 15) && state.maxPage >= 0) {
				if(state.saveSlot == state.maxPage) {
					state.saveSlot = 0;
				} else {
					++state.saveSlot;
				}
			} else if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 2;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				state.stateTimer = 0;
				state.menuState = 12;
			}
			break;
		case 7:
			//shop
			++state.stateTimer;
			if(keys.isFlagged((byte) 14)) {
				state.idleTicks = 0;
				// The row cursor wraps over 0..rowMax. On tab 1, when more tabs exist, wrapping up
				// jumps to row 13, and a flag 15 press forces rowMax to 13 before the wrap test.
				if(state.tabRow == 0) {
					state.tabRow = state.rowMax;
					if(state.tabIndex == 1 && state.tabMax > 0) {
						state.tabRow = 13;
					}
				} else {
					--state.tabRow;
				}
			} else if(keys.isFlagged((byte) 15)) {
				if(state.tabIndex == 1 && state.tabMax > 0) {
					state.rowMax = 13;
				}
				state.idleTicks = 0;
				if(state.tabRow == state.rowMax) {
					state.tabRow = 0;
				} else {
					++state.tabRow;
				}
			} else if(keys.isFlagged((byte) 16)) {
				state.idleTicks = 0;
				// Tabs step without wrapping, within 0..tabMax. rowMax is rebuilt from the list
				// the new tab shows: shop items when tabMax is 0 or on tab 2, item ids on tab 0,
				// item counts on tab 1.
				if(state.tabIndex > 0) {
					--state.tabIndex;
					state.tabRow = 0;
				}
				if(state.tabMax == 0 || state.tabIndex == 2) {
					state.rowMax = state.getShopItems().length - 1;
				} else if(state.tabIndex == 0) {
					state.rowMax = state.getItemIds().length - 1;
				} else if(state.tabIndex == 1) {
					state.rowMax = state.getItemCounts().length - 1;
				}
			} else if(keys.isFlagged((byte) 17)) {
				state.idleTicks = 0;
				if(state.tabIndex < state.tabMax) {
					++state.tabIndex;
					state.tabRow = 0;
				}
				if(state.tabMax == 0 || state.tabIndex == 2) {
					state.rowMax = state.getShopItems().length - 1;
				} else if(state.tabIndex == 0) {
					state.rowMax = state.getItemIds().length - 1;
				} else if(state.tabIndex == 1) {
					state.rowMax = state.getItemCounts().length - 1;
				}
			} else if(keys.isFlagged((byte) 13)) {
				// When the shop was opened for a return to the map, flag 13 goes back to the map
				// and sets menuState 0. No branch here handles 0, so update does nothing until
				// menuState is set elsewhere. The break leaves the switch and still reaches
				// clearFlags.
				if(state.returnToMap) {
					state.returnToMap = false;
					backToMap();
					state.stateTimer = 0;
					state.menuState = 0;
					break;
				}
				state.stateTimer = 0;
				state.menuState = 2;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				// On tab 0, a row whose named item is already owned goes to state 29, and any
				// other row goes to the purchase confirmation in state 19.
				if(state.tabIndex < state.tabMax
						&& state.tabIndex == 0) {
					state.stateTimer = 0;
					state.costPaid = 0;
					state.requiredCount = 1;
					int itemId = -1;
					// With altItems, rows 2, 4, 7 and 9 each test ownership of one item found by
					// name. Row 6 goes to 19 only when its item is not owned and some party
					// member's level is below marker.maxLevel for their profession. Every other
					// row goes to 19 and leaves itemId at -1.
					if(state.altItems) {
						if(state.tabRow == 2) {
							itemId = state.findItemIdByName("4\u500d\u7ecf\u9a8c");
							if(state.getItemCount(itemId) > 0) {
								state.menuState = 29;	
							} else {
								state.menuState = 19;
							}
						} else if(state.tabRow == 4) {
							itemId = state.findItemIdByName("\u9ec4\u91d1\u98de\u9f99");
							if(state.getItemCount(itemId) > 0) {
								state.menuState = 29;
							} else {
								state.menuState = 19;
							}
						} else if(state.tabRow == 7) {
							itemId = state.findItemIdByName("\u91c7\u96c6\u7cbe\u7075");
							if(state.getItemCount(itemId) > 0) {
								state.menuState = 29;
							} else {
								state.menuState = 19;
							}
						} else if(state.tabRow == 9) {
							itemId = state.findItemIdByName("\u65e0\u654c\u4f5c\u5f0a\u7ec4\u5408");
							if(state.getItemCount(itemId) > 0) {
								state.menuState = 29;
							} else {
								state.menuState = 19;
							}
						} else if(state.tabRow == 6) {
							itemId = state.findItemIdByName("\u7acb\u523b\u534710\u7ea7");
							//only offered while some member is still below the cap
							boolean hasLevel = false;
							if(state.getItemCount(itemId) == 0) {
								for(int i = 0; i < state.battle.partySize; ++i) {
									if(state.battle.unitIds[i] >= 0) {
										int npcId = state.battle.unitIds[i];
										Marker marker = state.getProfession(state.npcTable.professionId[npcId]
											, state.battle.stats[i][13]);
										if(state.battle.stats[i][13] < marker.maxLevel) {
											hasLevel = true;
											break;
										}
									}
								}
							}
							if(hasLevel) {
								state.menuState = 19;
							} else {
								state.menuState = 29;
							}
						} else {
							state.menuState = 19;
						}
					} else {
						if(state.tabRow == 0 && state.getItemCount(state.findItemIdByName("\u5feb\u4e50\u5927\u793c\u5305")) > 0
								|| state.tabRow == 1 && state.getItemCount(state.findItemIdByName("\u300a\u788e\u788e\u795e\u529f\u300b")) > 0
								|| state.tabRow == 2 && state.getItemCount(state.findItemIdByName("\u5927\u96d5\u7684\u724c\u7167")) > 0
								|| state.tabRow == 3 && state.getItemCount(state.findItemIdByName("\u8239\u592b\u7684\u65e7\u8239\u7968")) > 0
								|| state.tabRow == 4 && state.getItemCount(state.findItemIdByName("\u300a\u6613\u7b4b\u7ecf\u300b")) > 0
								|| state.tabRow == 5 && state.getItemCount(state.findItemIdByName("\u7ecf\u9a8c\u53cc\u500d")) > 0) {
							state.menuState = 29;
						} else {
							state.menuState = 19;
						}
						// On this path itemId always comes from getItemIds at the current row,
						// whatever the ownership test decided.
						itemId = state.getItemIds()[state.tabRow];
					}
					if(state.menuState == 19) {
						// requiredCount is the item cost divided by perBuy, so perBuy must be
						// nonzero. Confirmation is needed when 0 < costPaid < requiredCount and
						// requiredCount > 1. Example: cost 50 and perBuy 10 give 5, so a costPaid
						// of 2 sets needsConfirm.
						state.costPaid = state.getCost(state.tabRow);
						if(itemId >= 0) {
							state.requiredCount = state.items.costs[itemId] / state.perBuy;
						}
						if(state.costPaid > 0
								&& state.costPaid < state.requiredCount
								&& state.requiredCount > 1) {
							state.needsConfirm = true;
						}
					}
				} else if(state.tabIndex < state.tabMax
						&& state.tabIndex == 1) {
					int itemId = state.getItemCounts()[state.tabRow];
					// On tab 1 the price is checked against the count of the item id stored in
					// items.lastItem, not against getGold. specialId can be owned only once, so
					// owning it already goes to state 29.
					int goldId = state.items.lastItem;
					//the special item can only be owned once
					if(itemId == state.items.specialId
							&& state.getItemCount(itemId) > 0) {
						state.stateTimer = 0;
						state.menuState = 29;
					} else if(state.getItemCount(goldId) < state.items.costs[itemId]) {
						state.stateTimer = 0;
						state.menuState = 20;
					} else {
						state.stateTimer = 0;
						state.menuState = 19;
					}
				} else { 
					//buy selects a pack, do total cost or insufficient
					int itemId = state.getShopItems()[state.tabRow];
					// When the buyer can afford one unit, maxCount is gold divided by cost. A cost
					// of zero or less uses 999, which also avoids dividing by zero. Example: gold
					// 250 and cost 60 give maxCount 4 and an initial totalCost of 60.
					if(state.getGold() < state.items.costs[itemId]) {
						state.stateTimer = 0;
						state.menuState = 20;
					} else {
						state.stateTimer = 0;
						state.menuState = 28;
						if(state.items.costs[itemId] <= 0) {
							//free items
							state.maxCount = 999;
						} else {
							state.maxCount = state.getGold() / state.items.costs[itemId];
						}
						state.buyAmount = 1;
						state.totalCost = state.buyAmount * state.items.costs[itemId];
					}
				}
			}
			break;
		case 8:
			//NPC selection state
			++state.stateTimer;
			// subIndex wraps within 0..subMax and lists the next professions open to the member.
			if(keys.isFlagged((byte) 14)) {
				if(state.subIndex == 0) {
					state.subIndex = state.subMax;
				} else if(state.subIndex > 0) {
					--state.subIndex;
				}
			} else if(keys.isFlagged((byte) 15)) {
				if(state.subIndex == state.subMax) {
					state.subIndex = 0;
				} else if(state.subIndex < state.subMax) {
					++state.subIndex;
				}
			} else if(keys.isFlagged((byte) 16)) {
				int npcId = 0;
				Marker marker = null;
				// npcIndex steps down with a floor at 0. subMax is then rebuilt from the newly
				// selected member's profession, and the choice returns to the first option.
				if(state.npcIndex > 0) {
					--state.npcIndex;
				}
				state.selected = state.npcIndex;
				npcId = state.battle.unitIds[state.selected];
				marker = state.getProfession(state.npcTable.professionId[npcId]
					, state.battle.stats[state.selected][13]);
				state.subMax = marker.nextProfessions.length - 1;
				state.subIndex = 0;
			} else if(keys.isFlagged((byte) 17)) {
				int npcId = 0; 
				Marker marker = null;
				// maxPlayers ends as the number of occupied party slots minus one and is used as
				// the highest npcIndex. For example, three occupied slots give 2.
				int maxPlayers = -1;
				for(int i = 0; i < state.battle.partySize; ++i) {
					if(state.battle.unitIds[i] >= 0) {
						++maxPlayers;
					}
				}
				if(state.npcIndex < maxPlayers) {
					++state.npcIndex;
				}
				state.selected = state.npcIndex;
				npcId = state.battle.unitIds[state.selected];
				marker = state.getProfession(state.npcTable.professionId[npcId]
					, state.battle.stats[state.selected][13]);
				state.subMax = marker.nextProfessions.length - 1;
				state.subIndex = 0;
			} else if((keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) && state.subIndex >= 0) {
				state.stateTimer = 0;
				//confirm change
				state.menuState = 21;
			}
			// This is tested separately from the chain above, so flag 13 returns to the main menu
			// even in a tick where another flag already acted.
			if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 2;
			}
			break;
		case 9:
			++state.stateTimer;
			// The candidate cursor is clamped to 0..skillMax without wrapping, and it moves only
			// when there are at least two candidates.
			if(keys.isFlagged((byte) 14)
					&& state.skillMax > 0) {
				state.idleTicks = 0;
				if(state.skillIndex > 0) {
					--state.skillIndex;
				} else {
					state.skillIndex = 0;
				}
			} else if(keys.isFlagged((byte) 15)
					&& state.skillMax > 0) {
				state.idleTicks = 0;
				if(state.skillIndex < state.skillMax) {
					++state.skillIndex;
				} else {
					state.skillIndex = state.skillMax;
				}
			} else if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 4;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				if(state.skillMax >= 0) {
					int[] slotItemIds = state.getSlotItems(state.slot);
					int itemId = slotItemIds[state.skillIndex];
					// canEquip is checked first (failure goes to state 24), then the item level
					// against the member's level (failure goes to state 22). Only when both pass
					// is the item put into the chosen slot.
					if(!state.canEquip(state.battle.unitIds[state.selected], itemId)) {
						state.stateTimer = 0;
						state.menuState = 24;
					} else if(state.items.levels[itemId] > state.battle.stats[state.selected][13]) {
						state.stateTimer = 0;
						state.menuState = 22;
					} else {
						state.equipInSlot(state.battle.unitIds[state.selected]
							, slotItemIds[state.skillIndex]
							, state.slot);
						state.stateTimer = 0;
						state.menuState = 4;
					}
				}
			}
			break;
		case 10:
			//item actions
			++state.stateTimer;
			// The action cursor wraps over 0..actionMax, indexing the codes that state 5 built.
			if(keys.isFlagged((byte) 14)) {
				if(state.actionIndex == 0) {
					state.actionIndex = state.actionMax;
				} else {
					--state.actionIndex;
				}
			} else if(keys.isFlagged((byte) 15)) {
				if(state.actionIndex == state.actionMax) {
					state.actionIndex = 0;
				} else {
					++state.actionIndex;
				}
			} else if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 5;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				int itemId = state.getPageIds(state.listPage)[state.itemIndex];
				state.stateTimer = 0;
				// Codes 0 and 1 pick a target member in state 13. Codes 2 and 3 take one unit out
				// of the bag into workbench slot 0 and open the workbench with the cursor on slot
				// 1. Code 4 uses the item at once.
				switch(state.actions[state.actionIndex]) {
					case 0:
						state.targetMax = state.lastMemberIndex;
						state.targetIndex = 0;
						state.menuState = 13;//select target
						break;
					case 1:
						state.targetMax = state.lastMemberIndex;
						state.targetIndex = 0;
						state.menuState = 13;//select target
						break;
					case 2:
						state.menuState = 11;
						GameCanvas.fillIntArray(state.partySlots, -1);
						state.partySlots[0] = itemId;
						state.removeItem(itemId, 1);
						state.slotIndex = 1;
						break;
					case 3:
						state.menuState = 11;
						GameCanvas.fillIntArray(state.partySlots, -1);
						state.partySlots[0] = itemId;
						state.removeItem(itemId, 1);
						state.slotIndex = 1;
						break;
					case 4:
						state.removeItem(itemId, 1);
						// One unit is consumed, and applyEffect is called on the gold item id with
						// this item's counts value.
						state.applyEffect(state.getGoldItemId()
							, state.items.counts[itemId], false);
						//set list bounds
						state.lastItem = state.getPageIds(state.listPage).length - 1;
						if(state.lastItem >= 0
								&& state.itemIndex > state.lastItem) {
							state.itemIndex = 0;
						} else if(state.lastItem < 0) {
							state.itemIndex = -1;
						}
						state.menuState = 5;
						break;
					default:
						break;
				}
			}
			break;
		case 11:
			//workbench slots
			++state.stateTimer;
			// The workbench cursor stays within 0..slotLast without wrapping.
			if(keys.isFlagged((byte) 14)
					&& state.slotIndex > 0) {
				--state.slotIndex;
			} else if(keys.isFlagged((byte) 15)
					&& state.slotIndex < state.slotLast) {
				++state.slotIndex;
			} else if(keys.isFlagged((byte) 13)) {
				//give back the items
				for(int i = 0; i <= state.slotLast; ++i) {
					state.addItem(state.partySlots[i], 1);
					state.partySlots[i] = -1;
				}
				state.stateTimer = 0;
				state.menuState = 2;
			} else if(keys.isFlagged((byte) 18)) {
				int itemId = -1;
				int itemSlot = -1;
				// The first filled slot decides what the picker offers.
				for(int i = 0; i <= state.slotLast; ++i) {
					if(state.partySlots[i] >= 0) {
						itemSlot = i;
						itemId = state.partySlots[i];
						break;
					}
				}
				// When no slot is filled, or the cursor is on that first filled slot, three groups
				// are offered: held equipment, filterItems(1) and filterItems(0), each with its
				// own groupX/groupY values.
				if(itemId < 0 || itemSlot == state.slotIndex) {
					state.groups = new int[3][];
					state.groups[0] = state.getHeldEquipment();
					state.groups[1] = state.filterItems(1);
					state.groups[2] = state.filterItems(0);
					state.groupX = new int[3];
					state.groupY = new int[3];
					state.groupX[0] = 25;
					state.groupX[1] = 28;
					state.groupX[2] = 27;
					state.groupY[0] = 8;
					state.groupY[1] = 23;
					state.groupY[2] = 18;
				} else {
					state.groups = new int[1][];
					// Otherwise a single group is offered to match the first item: kind 0 pairs
					// with filterItems(1), kind 3 with refineFlag pairs with held equipment, and
					// flag 0 pairs with filterItems(0).
					if(state.items.kinds[itemId] == 0) {
						state.groups[0] = state.filterItems(1);
						state.groupX = new int[1];
						state.groupY = new int[1];
						state.groupX[0] = 28;
						state.groupY[0] = 23;
					} else if(state.items.kinds[itemId] == 3
							&& state.items.hasFlag(itemId, state.items.refineFlag)) {
						state.groups[0] = state.getHeldEquipment();
						state.groupX = new int[1];
						state.groupY = new int[1];
						state.groupX[0] = 25;
						state.groupY[0] = 8;
					} else if(state.items.hasFlag(itemId, (byte) 0)) {
						state.groups[0] = state.filterItems(0);
						state.groupX = new int[1];
						state.groupY = new int[1];
						state.groupX[0] = 27;
						state.groupY[0] = 18;
					}
				}
				state.groupIndex = 0;
				// rowIndex -1 marks an empty group, and state 16 ignores confirm while it is -1.
				if(state.groups[state.groupIndex].length > 0) {
					state.rowIndex = 0;
				} else {
					state.rowIndex = -1;
				}
				state.stateTimer = 0;
				state.menuState = 16;
			} else if(keys.isFlagged((byte) 12)) {
				// A merge starts only when every slot 0..slotLast holds an item. For example,
				// slotLast 1 needs two items.
				int totalItems = 0;
				for(int i = 0; i <= state.slotLast; ++i) {
					if(state.partySlots[i] >= 0) {
						++totalItems;
					}
				}
				if(totalItems == state.slotLast + 1) {
					state.stateTimer = 0;
					state.menuState = 17;
				}
			}
			break;
		case 12:
			//saving data
			++state.stateTimer;
			if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 6;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				// menuState is set to the result screen 27 before saveRmsData runs on the chosen
				// slot.
				state.saveIndex = state.saveSlot;
				state.stateTimer = 0;
				state.menuState = 27;
				state.saveRmsData(state.saveIndex);
			}
			break;
		case 13:
			//choosing the party member an item goes to
			++state.stateTimer;
			if(keys.isFlagged((byte) 14)) {
				if(state.targetIndex == 0) {
					state.targetIndex = state.targetMax;
				} else {
					--state.targetIndex;
				}
			} else if(keys.isFlagged((byte) 15)) {
				if(state.targetIndex == state.targetMax) {
					state.targetIndex = 0;
				} else {
					++state.targetIndex;
				}
			} else if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 10;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				int targetId = state.battle.unitIds[state.targetIndex];
				int itemId = state.getPageIds(state.listPage)[state.itemIndex];
				// loadItem fills the items.current* text fields that are read below for this item.
				state.items.loadItem(state, itemId);
				switch(state.actions[state.actionIndex]) {
					case 0:
						// An item whose level is above the target's level goes to state 23 without
						// being used.
						if(state.items.levels[itemId] > state.battle.stats[state.targetIndex][13]) {
							state.stateTimer = 0;
							state.menuState = 23;
							break;
						}
						// A revive item on a target whose stats column 0 is above zero goes back
						// to the list without being consumed. On a target at zero, that column is
						// first set to 1.
						if(state.items.hasFlag(itemId, state.items.reviveFlag)
								&& state.battle.stats[state.targetIndex][0] > 0) {
							state.stateTimer = 0;
							state.menuState = 5;
							break;
						}
						if(state.items.hasFlag(itemId, state.items.reviveFlag)) {
							state.battle.stats[state.targetIndex][0] = 1;
						}
						// The stat texts are applied in two batches of four; the fourth text of
						// each batch is formatted for the target before applyStatTexts runs. Only
						// after both batches is one unit removed.
						String[] statTexts = new String[4];
						statTexts[0] = state.items.currentEffect;
						statTexts[1] = state.items.currentHint;
						statTexts[2] = state.items.currentTag;
						statTexts[3] = state.items.currentLabel;
						statTexts[3] = state.formatStatText(statTexts[3], state.targetIndex);
						state.applyStatTexts(statTexts, state.targetIndex
							, state.items.hasFlag(itemId, state.items.percentFlag));
						statTexts[0] = state.items.currentNote;
						statTexts[1] = state.items.currentDetail;
						statTexts[2] = state.items.currentRareness;
						statTexts[3] = state.items.currentStats;
						statTexts[3] = state.formatStatText(statTexts[3], state.targetIndex);
						state.applyStatTexts(statTexts, state.targetIndex
							, state.items.hasFlag(itemId, state.items.percentFlag));
						state.removeItem(itemId, 1);
						state.stateTimer = 0;
						state.menuState = 5;
						break;
					case 1:
						// Equipping checks canEquip (failure goes to state 25), then the level
						// (failure goes to state 23), and only then calls equipItem.
						if(!state.canEquip(targetId, itemId)) {
							state.stateTimer = 0;
							state.menuState = 25;
							break;
						}
						if(state.items.levels[itemId] > state.battle.stats[state.targetIndex][13]) {
							state.stateTimer = 0;
							state.menuState = 23;
							break;
						}
						state.equipItem(targetId, itemId);
						state.stateTimer = 0;
						state.menuState = 5;
						break;
					case 2:
						state.stateTimer = 0;
						state.menuState = 11;
						break;
					case 3:
						state.stateTimer = 0;
						state.menuState = 11;
						break;
					case 4:
						state.removeItem(itemId, 1);
						state.applyEffect(state.getGoldItemId()
							, state.items.counts[itemId], false);
						state.stateTimer = 0;
						state.menuState = 5; 
						break;
					default:
						break;
				}
				//reset the list selection
				state.lastItem = state.getPageIds(state.listPage).length - 1;
				if(state.lastItem >= 0
						&& state.itemIndex > state.lastItem) {
					state.itemIndex = 0;
				} else if(state.lastItem < 0) {
					state.itemIndex = -1;
				}
			}
			break;
		case 14:
			//choosing what to do with a filled slot
			++state.stateTimer;
			// subAction wraps over 0..subActionMax.
			if(keys.isFlagged((byte) 14)) {
				if(state.subAction == 0) {
					state.subAction = state.subActionMax;
				} else {
					--state.subAction;
				}
			} else if(keys.isFlagged((byte) 15)) {
				if(state.subAction == state.subActionMax) {
					state.subAction = 0;
				} else {
					++state.subAction;
				}
			} else if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 4;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				// Option 0 opens state 15, which any of the three keys closes back to state 4.
				// Option 1 reopens the candidate picker only when candidates exist. Option 2
				// unequips the slot.
				switch(state.subAction) {
					case 0:
						state.stateTimer = 0;
						state.menuState = 15;
						break;
					case 1:
						state.skillMax = state.getSlotItems(state.slot).length - 1;
						if(state.skillMax >= 0) {
							state.skillIndex = 0;
							state.stateTimer = 0;
							state.menuState = 9;
						}
						break;
					case 2:
						state.unequipItem(state.battle.unitIds[state.selected], state.slot);
						state.stateTimer = 0;
						state.menuState = 4;
						break;
					default:
						break;
				}
			}
			break;
		case 15:
			++state.stateTimer;
			if(keys.isFlagged((byte) 13)
					|| keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				state.stateTimer = 0;
				state.menuState = 4;
			}
			break;
		case 16:
			//picking an item for the current workbench slot
			++state.stateTimer;
			// Groups wrap over their count. Each group change puts the row cursor on the first
			// entry, or on -1 when the group is empty.
			if(keys.isFlagged((byte) 16)) {
				if(state.groupIndex == 0) {
					state.groupIndex = state.groups.length - 1;
				} else {
					--state.groupIndex;
				}
				if(state.groups[state.groupIndex].length > 0) {
					state.rowIndex = 0;
				} else {
					state.rowIndex = -1;
				}
			} else if(keys.isFlagged((byte) 17)) {
				if(state.groupIndex == state.groups.length - 1) {
					state.groupIndex = 0;
				} else {
					++state.groupIndex;
				}
				if(state.groups[state.groupIndex].length > 0) {
					state.rowIndex = 0;
				} else {
					state.rowIndex = -1;
				}
			} else if(keys.isFlagged((byte) 14)
					&& state.groups[state.groupIndex].length > 0) {
				if(state.rowIndex == 0) {
					state.rowIndex = state.groups[state.groupIndex].length - 1;
				} else {
					--state.rowIndex;
				}
			} else if(keys.isFlagged((byte) 15)
					&& state.groups[state.groupIndex].length > 0) {
				if(state.rowIndex == state.groups[state.groupIndex].length - 1) {
					state.rowIndex = 0;
				} else {
					++state.rowIndex;
				}
			} else if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 11;
				state.rowIndex = -1;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				//store in slot, back
				if(state.rowIndex >= 0) {
					int selectedId = state.groups[state.groupIndex][state.rowIndex];
					//return the previous occupant of the slot
					state.addItem(state.partySlots[state.slotIndex], 1);
					state.partySlots[state.slotIndex] = selectedId;
					state.removeItem(selectedId, 1);
					state.stateTimer = 0;
					state.menuState = 11;
					state.rowIndex = -1;
				}
			}
			break;
		case 17:
			++state.stateTimer;
			if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				//merge the items or show no match
				int found = 0;
				int basicId = state.partySlots[0];
				int rareId = state.partySlots[1];
				int chance = 0;
				// When neither item is kind 0, the pair is looked up in a merge table. Otherwise
				// the kind 0 item is enchanted.
				if(state.items.kinds[basicId] != 0
						&& state.items.kinds[rareId] != 0) {
					//look the pair up in the merge table, in either order
					state.merged = false;
					// Rows 0 and 1 of dropTables hold the two inputs and row 2 holds the result.
					// Pass i=0 searches row 0 for the slot 0 item and checks row 1 at the same
					// offset; pass i=1 swaps the rows, so either order of the pair matches.
					for(int i = 0; found == 0 && i <= state.slotLast; ++i) {
						int nextSlot = (i + 1) % 2;
						int offset = 0;
						while(true) {
							// findShort returns a hit at or after offset, or a negative value. A
							// hit whose partner does not match advances the search by one.
							// Example: row 0 {5,5}, row 1 {7,9} and slots {5,9} reject offset 0,
							// then match at offset 1.
							offset = GameCanvas.findShort(state.dropTables[i], (short)state.partySlots[0], offset);
							if(offset >= 0
									&& state.dropTables[nextSlot][offset] == (short)state.partySlots[1]) {
								found = 1;
								state.mergeResult = state.dropTables[2][offset];
								state.merged = true;
								break;
							}
							if(offset < 0) {
								break;
							}
							++offset;
						}
					}
					// With no match, nothing is added, and the inputs already taken from the bag
					// are cleared below without being returned.
					if(state.merged) {
						state.addItem(state.mergeResult, 1);
					}
				} else {
					//enchant: the kind 0 item is the one being upgraded
					basicId = state.partySlots[0];
					rareId = state.partySlots[1];
					if(state.items.kinds[rareId] == 0) {
						basicId = state.partySlots[1];
						rareId = state.partySlots[0];
					}
					chance = 0;
					// The success chance comes from enemyTable at the index where equipTable
					// equals the rare item's id. The last matching index wins, and no match leaves
					// the chance at 0.
					for(int i = 0; i < state.equipTable.length; ++i) {
						if(state.items.ids[rareId] == state.equipTable[i]) {
							chance = state.enemyTable[i];
						}
					}
					if(state.rollPercent(chance, 100)) {
						int modifier = 0;
						String newLabel = state.items.names[basicId].toString().trim();
						// A leading "+" with one digit gives the current modifier, and the rest of
						// the name is the base. Example: "+1" followed by a base name becomes "+2"
						// with the same base.
						if(newLabel.charAt(0) == '+') {
							modifier = GameCanvas.parseIntSafe(newLabel.substring(1, 2));
							newLabel = newLabel.substring(2);
						}
						//capped at +3
						modifier = Math.min(modifier + 1, 3);
						newLabel = new StringBuffer().append("+").append(modifier).append(newLabel).toString();
						int id = state.findItemIdByName(newLabel);
						// When no item has the upgraded name, the result is items.ids of the basic
						// item and merged stays false.
						if(id < 0) {
							state.mergeResult = state.items.ids[basicId];
							state.merged = false;
						} else {
							state.mergeResult = id;
							state.merged = true;
						}
					} else {
						//failure drops the item back to its base label
						String newLabel = state.items.names[basicId].toString();
						if(newLabel.charAt(0) == '+') {
							newLabel = newLabel.substring(2);
						}
						state.mergeResult = state.findItemIdByName(newLabel);
						state.merged = false;
					}
					state.addItem(state.mergeResult, 1);
				}
				//clean out the array
				GameCanvas.fillIntArray(state.partySlots, -1);
				state.slotIndex = 0;
				state.stateTimer = 0;
				state.menuState = 18;
			} else if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 11;
			}
			break;
		case 18:
			++state.stateTimer;
			if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)
					|| keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 11;
				state.mergeResult = -1;
			}
			break;
		case 19:
			//confirmation of a purchase
			++state.stateTimer;
			// Cancelling sets menuState 7, but the tab checks below still run in the same tick.
			if(keys.isFlagged((byte) 13)) {
				state.needsConfirm = false;
				state.stateTimer = 0;
				state.menuState = 7;
			}
			if(state.tabIndex < state.tabMax) {
				if(state.tabIndex == 0) {
					// On tab 0 only flag 12 confirms. A tryEvent result of 1 goes to state 20 and
					// 0 returns to the shop; any other value stays on this screen.
					if(keys.isFlagged((byte) 12)) {
						int success = state.tryEvent(state.tabRow);
						if(success == 1) {
							state.needsConfirm = false;
							state.menuState = 20;
						} else if(success == 0) {
							state.needsConfirm = false;
							state.menuState = 7;
						}
					}
				} else if(state.tabIndex == 1
						&& (keys.isFlagged((byte) 18)
						|| keys.isFlagged((byte) 12))) {
					state.applySkill(state.tabRow);
					state.menuState = 7;
				}
				// This runs on every tick while tab 0 or tab 1 is active, so stateTimer stays at
				// zero on this screen for those tabs.
				state.stateTimer = 0;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				// Gold is checked again before buying. Example: a cost of 60 with buyAmount 3
				// gives totalCost 180, which 200 gold covers and leaves 20.
				if(state.getGold() - state.totalCost < 0) {
					state.stateTimer = 0;
					state.menuState = 20;
				} else {
					int itemId = state.getShopItems()[state.tabRow];
					state.addItem(itemId, state.buyAmount);
					state.removeItem(state.getGoldItemId(), state.totalCost);
					state.totalCost = 0;
					state.buyAmount = 1;
					state.stateTimer = 0;
					state.menuState = 7;
				}
			}
			break;
		case 20:
			++state.stateTimer;
			if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)
					|| keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 7;//back to shop
			}
			break;
		case 21:
			//apply the chosen profile to the selected member
			++state.stateTimer;
			if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				// The member at npcIndex takes the chosen next profession; nextProfessions values
				// are cast to byte when stored.
				int npcId = state.battle.unitIds[state.npcIndex];
				Marker marker = state.getProfession(state.npcTable.professionId[npcId]
					, state.battle.stats[state.npcIndex][13]);
				state.npcTable.professionId[npcId] = (byte) marker.nextProfessions[state.subIndex];
				Marker updated = state.getProfession(state.npcTable.professionId[npcId]
					, state.battle.stats[state.npcIndex][13]);
				// The option range is rebuilt from the new profession, with -1 marking that no
				// further change is available.
				if(updated.nextProfessions.length > 0) {
					state.subIndex = 0;
					state.subMax = updated.nextProfessions.length - 1;
				} else {
					state.subIndex = -1;
					state.subMax = updated.nextProfessions.length - 1;
				}
				//return everything in the member's slots to the bag
				for(int i = 0; i < state.npcTable.slotIds[npcId].length; ++i) {
					short slotItem = state.npcTable.slotIds[npcId][i];
					if(slotItem >= 0) {
						state.addItem(slotItem, 1);
						state.npcTable.slotIds[npcId][i] = -1;
					}
				}
				state.refreshStats();
				state.stateTimer = 0;
				state.menuState = 26;
			} else if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 8;
			}
			break;
		case 22:
			++state.stateTimer;
			// States 22 and 24 come from equip errors in state 9 and return to it on any of the
			// three keys.
			if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)
					|| keys.isFlagged((byte) 13)) {
				state.menuState = 9;
				state.stateTimer = 0;
			}
			break;
		case 23:
			++state.stateTimer;
			// States 23 and 25 come from use or equip errors in state 13 and return to the item
			// list.
			if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 13)
					|| keys.isFlagged((byte) 12)) {
				state.stateTimer = 0;
				state.menuState = 5;
			}
			break;
		case 24:
			++state.stateTimer;
			if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)
					|| keys.isFlagged((byte) 13)) {
				state.menuState = 9;
				state.stateTimer = 0;
			}
			break;
		case 25:
			++state.stateTimer;
			if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 13)
					|| keys.isFlagged((byte) 12)) {
				state.stateTimer = 0;
				state.menuState = 5;
			}
			break;
		case 26:
			++state.stateTimer;
			// The return to state 8 rebuilds the option range for selected, which earlier branches
			// keep equal to npcIndex.
			if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				state.stateTimer = 0;
				state.menuState = 8;
				int npcId = state.battle.unitIds[state.selected];
				Marker marker = state.getProfession(state.npcTable.professionId[npcId]
					, state.battle.stats[state.selected][13]);
				state.subMax = marker.nextProfessions.length - 1;
				if(marker.nextProfessions.length > 0) {
					state.subIndex = 0;
					state.subMax = marker.nextProfessions.length - 1;
				} else {
					state.subIndex = -1;
					state.subMax = marker.nextProfessions.length - 1;
				}
			}
			break;
		case 27:
		case 30:
			++state.stateTimer;
			// After saving, any of the three keys returns to the save-slot list.
			if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)
					|| keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 6;
			}
			break;
		case 28:
			//choosing how many to buy
			++state.stateTimer;
			if(keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 7;//back to shop
			} else if(keys.isFlagged((byte) 16)) {
				// buyAmount stays within 1..maxCount, and totalCost is recomputed from the unit
				// cost on each step. The decreased and increased flags are set here but not
				// cleared in this method.
				state.decreased = 1;
				if(state.buyAmount > 1) {
					--state.buyAmount;
				}
				int itemId = state.getShopItems()[state.tabRow];
				state.totalCost = state.items.costs[itemId] * state.buyAmount;
			} else if(keys.isFlagged((byte) 17)) {
				state.increased = 1;
				if(state.buyAmount < state.maxCount) {
					++state.buyAmount;
				}
				int itemId = state.getShopItems()[state.tabRow];
				state.totalCost = state.items.costs[itemId] * state.buyAmount;
			} else if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)) {
				// Confirming moves to the purchase confirmation in state 19, which performs the
				// buy.
				if(state.buyAmount > 0) {
					state.menuState = 19;
				} else {
					state.menuState = 7;
				}
				state.stateTimer = 0;
			}
			break;
		case 29:
			++state.stateTimer;
			// State 29 is the screen for an item that is already owned, and any of the three keys
			// returns to the shop.
			if(keys.isFlagged((byte) 18)
					|| keys.isFlagged((byte) 12)
					|| keys.isFlagged((byte) 13)) {
				state.stateTimer = 0;
				state.menuState = 7;
			}
			break;
		default:
			break;
		}
		// Every path through the switch reaches this line, so each flagged key is acted on in a
		// single tick only.
		keys.clearFlags();
	}	
}
