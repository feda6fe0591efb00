/*
 * Runs the game's main thread: each pass waits while the game is suspended or paused, advances the
 * shared frame counter, and dispatches on the shared state's gameState code to one stage. The
 * stages cover loading, key handling, scene start, the field update, battle, field menu and intro.
 * The constructor creates the action, key, intro, starter and sound handlers and stores them on
 * the shared state, so it must run before start(). After each stage the loop clears input flags,
 * repaints the canvas at once, and sleeps for a time tuned to keep the measured fps near
 * maxFrameRate.
 */
import java.io.DataInputStream;

public final class GameLoop extends Thread
{
	/**
	 * Package-visible so that handlers holding this loop can force repaints through it, as the
	 * restart branch in stage 300 does.
	 */
	GameCanvas2 canvas = null;
	private GameCanvas state = null;
	private PressState input = null;
	/**
	 * Target frames per second; frameRate is reset to it every pass and compared with the measured
	 * state.fps when tuning the sleep.
	 */
	private int maxFrameRate = 15;
	private int frameRate = maxFrameRate;
	/**
	 * Milliseconds slept after each frame; stages 300 and 400 adjust it, stage 700 sets it to 100
	 * and other stages set it to 1.
	 */
	private int sleepMillis = 100;
	/**
	 * Checked once per pass, so clearing it ends the loop only after the current frame has
	 * finished.
	 */
	boolean running = true;
	
	public GameLoop
	(
		GameCanvas2 canvas,
		GameCanvas state,
		PressState input
	)
	{
		this.canvas = canvas;
		this.state = state;
		this.input = input;
		// Each handler is given this loop, the shared state and the input, and is stored back on
		// the state; the stages in run() reach them only through the state, so they must exist
		// before the thread starts.
		this.state.actionHandler = new ActionHandler
		(this, this.state, this.input);
		this.state.intro = new GameLoop2
		(this, this.state, this.input);
		this.state.keyHandler = new KeyHandler
		(this, this.state, this.input);
		this.state.starter = new GameStarter
		(this, this.state, this.input);
		this.state.soundPlayer = new SoundPlayer
		(this.state);	
	}
	
	public final void run ()
	{
		try {
		
			while (running) {
				
				// Holds the frame here while either flag is set, polling every millisecond; only a
				// paused game can be resumed from this loop, by key flag 13, which also clears all
				// pending input so the key does not leak into the next frame.
				while (state.suspended ||
				(state.paused)) {
					
					if (state.paused &&
					input.isFlagged ((byte) 13)) {
						state.paused = false;
						input.clearAll();
					}
					
					pause (1);
				}
				
				// Wraps the counter to 0 instead of letting it overflow to a negative number, so
				// the modulo checks below on sortInterval and fps stay non-negative.
				if (state.frame < Integer.MAX_VALUE) {
					state.frame++;
				}
				else {
					state.frame = 0;
				}
				
				// Records the state before this frame's stage runs, because the stages below may
				// change gameState.
				state.lastState = state.gameState;
				
				// The sound player is handed the current track and loop count on every frame,
				// before the stage runs.
				state.soundPlayer.play (state.soundPlayer.game.currentTrack, state.soundPlayer.game.trackLoops);

				gameStates:
				switch (state.gameState) {
					// Stage 0 is one-shot loading: it reads the /Var resource, then loads picture
					// headers, hands state and input to the GameScreen singleton and moves on to
					// stage 700.
					case 0:
					{
						ResourceLoader loader = new ResourceLoader (state);
						state.initData();
						
						// platform settings and start values from /Var
						try {
							// The reads below must follow the exact field order of the /Var file;
							// the calls whose results are discarded only advance the stream past
							// fields this loop does not keep.
							DataInputStream stream = new DataInputStream (loader.getClass().getResourceAsStream ("/Var"));
							
							loader.game.deviceType = (byte) stream.readInt();
							System.out.println ("### intPlat:" + loader.game.deviceType);
							
							// The device type read first picks the screen size; for example type 5
							// gives 320 by 240, types 6 and 7 give 176 by 208, type 8 gives 208 by
							// 208, and any other value gives 240 by 320.
							switch (loader.game.deviceType) {
								case 5:
									loader.game.screenWidth = 320;
									loader.game.screenHeight = 240;
									break;
								case 6:
								case 7:
									loader.game.screenWidth = 176;
									loader.game.screenHeight = 208;
									break;
								case 8:
									loader.game.screenWidth = 208;
									loader.game.screenHeight = 208;
									break;
								default:
									loader.game.screenWidth = 240;
									loader.game.screenHeight = 320;
									break;
							}
							
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							ResourceLoader.readString (stream);
							ResourceLoader.readString (stream);
							ResourceLoader.readString (stream);
							loader.game.helpPageTitle = ResourceLoader.readString (stream);
							loader.game.searchPageTitle = ResourceLoader.readString (stream);
							loader.game.networkPageTitle = ResourceLoader.readString (stream);
							loader.game.smsPageTitle = ResourceLoader.readString (stream);
							loader.game.recommendPageTitle = ResourceLoader.readString (stream);
							loader.game.quitPageTitle = ResourceLoader.readString (stream);
							loader.game.startCharId = loader.readIntString (stream);
							loader.game.currentCharId = loader.game.startCharId;
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.game.listHeight = loader.readIntString (stream);
							loader.game.rowHeight = loader.readIntString (stream);
							loader.game.listWidth = loader.readIntString (stream);
							loader.game.rowCount = loader.readIntString (stream);
							// The list height read from the file is replaced by one derived from
							// rows; for example a row height of 20 and 5 rows give 20 × 5 + 10 =
							// 110.
							loader.game.listHeight =
							loader.game.rowHeight * loader.game.rowCount + 10;
							loader.game.startLevel = loader.readIntString (stream);
							loader.game.level = loader.game.startLevel;
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.game.footerText = ResourceLoader.readString (stream);
							loader.game.headerText = ResourceLoader.readString (stream);
							ResourceLoader.readString (stream);
							ResourceLoader.readString (stream);
							ResourceLoader.readString (stream).equals ("1");
							ResourceLoader.readString (stream).equals ("1");
							ResourceLoader.readString (stream).equals ("1");
							ResourceLoader.readString (stream).equals ("1");
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							ResourceLoader.readString (stream).equals ("1");
							ResourceLoader.readString (stream).equals ("1");
							loader.game.startMap = loader.readIntString (stream);
							loader.game.startX = loader.readIntString (stream);
							loader.game.startY = loader.readIntString (stream);
							loader.game.startDirection = loader.readIntString (stream);
							loader.game.startItems = loader.readIntList (stream);
							loader.game.startGold = loader.readIntString (stream);
							loader.game.startExp = loader.readIntString (stream);
							
							if (loader.readIntString (stream) == 1) {
								loader.game.altItems = true;
							}
							else {
								loader.game.altItems = false;
							}
							
							// The alternate item flag widens the item set from 5 to 6 entries and
							// also selects the other item names in the purchase branches of stage
							// 300.
							if (loader.game.altItems) {
								loader.game.itemSetSize = 6;
							}
							else {
								loader.game.itemSetSize = 5;
							}
							
							loader.game.perBuy = loader.readIntString (stream);
							loader.game.smsLimit = loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							ResourceLoader.readString (stream);
							loader.game.shopItems = loader.readIntList (stream);
							loader.game.shopPrices = loader.readIntList (stream);
							loader.game.levelTable = loader.readIntList (stream);
							loader.game.skillTable = loader.readIntList (stream);
							loader.game.equipTable = loader.readIntList (stream);
							loader.game.enemyTable = loader.readIntList (stream);
							loader.game.dropTables[0] = loader.readShortList (stream);
							loader.game.dropTables[1] = loader.readShortList (stream);
							loader.game.dropTables[2] = loader.readShortList (stream);
							
							if (loader.readIntString (stream) == 1) {
								loader.game.showHints = true;
							}
							else {
								loader.game.showHints = false;
							}
							
							loader.game.hintDelay = loader.readIntString (stream);
							loader.game.textSpeed = loader.readIntString (stream);
							loader.game.scrollSpeed = loader.readIntString (stream);
							loader.game.menuDelay = loader.readIntString (stream);
							loader.game.idleDelay = loader.readIntString (stream);
							
							if (loader.readIntString (stream) == 1) {
								loader.game.vibration = true;
							}
							else {
								loader.game.vibration = false;
							}
							
							loader.game.bgColor = loader.readIntString (stream);
							loader.game.normalColor = loader.readIntString (stream);
							loader.game.borderColor = loader.readIntString (stream);
							loader.game.selectedColor = loader.readIntString (stream);
							loader.game.shadowColor = loader.readIntString (stream);
							loader.game.textColor = loader.readIntString (stream);
							loader.game.panelColor = loader.readIntString (stream);
							loader.game.hintColor = loader.readIntString (stream);
							
							if (loader.readIntString (stream) == 1) {
								loader.game.showFps = true;
							}
							else {
								loader.game.showFps = false;
							}
							
							loader.game.startTrack = ResourceLoader.readString (stream);
							loader.game.startTrack = "";
							loader.game.startScene = loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							loader.readIntString (stream);
							// Called only after every field has been read; any read failure jumps
							// to the catch, so the config is not applied and the fields read so
							// far stay set.
							loader.game.applyConfig();
							stream.close();
						}
						catch (Exception e) {
							// A missing or short /Var file is only printed, and loading still
							// continues with the picture headers and the switch to stage 700.
							System.out.println (e.toString());
						}
						
						loader.loadPicHeaders();
						GameScreen.getInstance().setGame (state);
						GameScreen.getInstance().setKeys (input);
						GameScreen.getInstance().setState (0);
						state.loaded = true;
						// Loading ends by entering the intro stage, which runs with a 100 ms sleep
						// per frame.
						state.gameState = 700;
						System.currentTimeMillis();
					}
					break;
					
					case 100:
					{
						// Stage 100 hands the frame's keys to the key handler and then clears the
						// flags it consumed.
						state.keyHandler.handleInput();
						input.clearFlags();
					}
					break;
					
					case 200:
					{
						// Stage 200 starts the scene once through the starter and goes straight to
						// the field stage 300 on the next frame.
						state.starter.run();
						state.gameState = 300;
					}
					break;
					
					case 300:
					{
						// In mode 413 the whole field update is skipped, including animation,
						// sorting and actions.
						if (state.mode == 413) {
							break;
						}
						
						GameStarter starter = state.starter;
						int count = starter.game.sprites.objectIds.length;
						// The clock is masked to 31 bits so it fits a non-negative int; the stored
						// frame times use the same masked value, so the delay subtraction below
						// compares like with like.
						int now = (int) (System.currentTimeMillis() & 0x7fffffffL);
						
						// advance the animations of sprites (kind 2) and objects (kind 3)
						for (int n = 0; n < count; n++) {
							// Slots with a negative object id are free; only kinds 2 and 3 animate
							// here.
							if (starter.game.sprites.objectIds [n] < 0) {
								continue;
							}
							
							if (starter.game.sprites.kind [n] != 2 &&
							starter.game.sprites.kind [n] != 3) {
								continue;
							}
							
							short defId = -1;
							short objectId = -1;
							
							// Kind 2 slots name their animation definition directly; kind 3 slots
							// name an object whose current state in the NPC table is the
							// definition.
							if (starter.game.sprites.kind [n] == 2) {
								defId = starter.game.sprites.spriteIds [n];
							}
							else if (starter.game.sprites.kind [n] == 3) {
								objectId = starter.game.sprites.spriteIds [n];
								defId = starter.game.npcTable.currentState [objectId];
							}
							
							// if the frame delay is over
							if (now - starter.game.sprites.lastFrameTimes [n] <
							starter.game.imageInfo.frameDurations [defId]) {
								continue;
							}
							
							// if out of repeats
							if (starter.game.sprites.frames [n] >=
							starter.game.imageInfo.frameCounts [defId]) {
								
								if (starter.game.sprites.kind [n] == 3) {
									boolean walking = false;
									short current;
									
									// Only walking set 1 and idle animations count here; any other
									// state, such as set 2 walking, keeps its animation when it
									// finishes.
									if ((current = starter.game.npcTable.currentState [objectId]) ==
									starter.game.npcTable.upAnimSet1 [objectId] ||
									current == starter.game.npcTable.downAnimSet1 [objectId] ||
									current == starter.game.npcTable.leftAnimSet1 [objectId] ||
									current == starter.game.npcTable.rightAnimSet1 [objectId] ||
									current == starter.game.npcTable.idleUpAnim [objectId] ||
									current == starter.game.npcTable.idleDownAnim [objectId] ||
									current == starter.game.npcTable.idleLeftAnim [objectId] ||
									current == starter.game.npcTable.idleRightAnim [objectId]) {
										walking = true;
									}
									
									// fall back to the idle frame of the current direction
									if (walking) {
										short next = current;
										
										// Direction codes map to idle animations: 4 to left, 6 to
										// right, 8 to down, and 2, 0 or -1 to up; any other code
										// keeps the current state.
										switch (starter.game.sprites.directions [n]) {
											case -1:
											case 0:
											case 2:
												next = starter.game.npcTable.idleUpAnim [objectId];
												break;
											case 4:
												next = starter.game.npcTable.idleLeftAnim [objectId];
												break;
											case 6:
												next = starter.game.npcTable.idleRightAnim [objectId];
												break;
											case 8:
												next = starter.game.npcTable.idleDownAnim [objectId];
												break;
											default:
												break;
										}
										
										// The cached corners and rectangle are cleared before
										// being recomputed, so they match the new animation's
										// frame 1.
										if (next != starter.game.npcTable.currentState [objectId]) {
											starter.game.sprites.frames [n] = 1;
											starter.game.npcTable.currentState [objectId] = next;
											starter.game.sprites.cornerCache [n] = null;
											starter.game.sprites.rectCache [n] = null;
											starter.game.sprites.computeCorners (starter.game, n);
											starter.game.sprites.computeRect (starter.game, n);
										}
									}
									
									// Every kind 3 slot whose animation runs out is hidden,
									// whether or not its state changed above.
									starter.game.npcTable.visible [objectId] = false;
								}
								
								// Frame 1 is the restart frame; loops are counted only for endless
								// definitions (maxLoops -1) or removable slots.
								if (starter.game.imageInfo.maxLoops [defId] == -1 || starter.game.sprites.removable [n]) {
									starter.game.sprites.loopsDone [n]++;
									starter.game.sprites.frames [n] = 1;
								}
							}
							else {
								starter.game.sprites.frames [n]++;
							}
							
							starter.game.sprites.lastFrameTimes [n] = now;
							
							byte maxCycles;
							// A removable slot is freed once its loop count reaches a finite
							// maxLoops; for example maxLoops 2 frees it after the second completed
							// loop.
							if ((maxCycles = starter.game.imageInfo.maxLoops [defId]) != -1 &&
							starter.game.sprites.loopsDone [n] >= maxCycles &&
							starter.game.sprites.removable [n]) {
								starter.game.sprites.objectIds [n] = -1;
								n--;
							}
						}
						
						// Sprites are re-sorted every sortInterval frames, for example every 4th
						// frame if it is 4, except in modes 402, 404 and 413.
						if (starter.game.mode != 402 &&
							starter.game.mode != 404 &&
							starter.game.mode != 413 &&
							starter.game.frame % starter.game.sortInterval == 0
						) {
							starter.sortSprites();
						}
						
						ActionHandler handler = starter.game.actionHandler;
						
						if (handler.game.menu.busy) {
							// While the menu is busy its character index advances by one per
							// frame.
							handler.game.menu.charIndex++;
						}
						
						// The buying and activating flags divert this frame to the purchase
						// handling further down.
						if (!handler.game.buying &&
						!handler.game.activating) {
							
							// restart the game track
							if (handler.input.isFlagged ((byte) 12)) {
								// Popups stay locked while the title is restored, and each repaint
								// with serviceRepaints paints at once, so the screen is redrawn
								// both before and after the reset.
								handler.game.soundPlayer.stopAll();
								handler.game.popups.setLocked (true);
								handler.host.canvas.repaint();
								handler.host.canvas.serviceRepaints();
								handler.game.returnToTitle();
								handler.game.currentTrack = handler.game.startTrack;
								// The start track is played with a loop count of -1 and also
								// stored as the current track.
								handler.game.soundPlayer.play (handler.game.startTrack, -1);
								handler.host.canvas.repaint();
								handler.host.canvas.serviceRepaints();
								handler.game.popups.setLocked (false);
								break;
							}
							
							if (!handler.game.popups.active) {
								
								// While a wait is pending, movement steps are zeroed and the rest
								// of the frame is skipped; the wait ends on the first frame at or
								// after waitUntil.
								if (handler.game.waitMs > 0L) {
									handler.game.moveStep = 0;
								
									if (System.currentTimeMillis() >=
									handler.game.waitUntil) {
										handler.game.waitMs = 0L;
									}
									
									break;
								}
								
								// Modes 401, 403 and 411 fall through to processActions below;
								// modes 412 and 414 and any unlisted mode leave the stage without
								// processing actions.
								switch (handler.game.mode) {
									case 401:
										handler.matchKeySequence();
										break;
										
									case 403:
									case 411:
										break;
										
									case 412:
									case 414:
									{
										// A negative moveTarget moves the camera; otherwise it is
										// the sprite slot of the actor to move.
										handler.game.moveStep = 0;
										
										boolean doneX = false;
										boolean doneY = false;
										boolean doneZ = false;
										
										// move the camera towards the focus
										if (handler.game.moveTarget < 0) {
											
											// Each axis moves by at most panSpeed toward the
											// focus; for example panSpeed 4, focusX 100 and
											// cameraX 98 move the camera by 2, which finishes that
											// axis on the next frame.
											if (handler.game.focusX >
											handler.game.cameraX) {							
												handler.game.panCamera
												(
												Math.min
												(handler.game.panSpeed,
												handler.game.focusX -
												handler.game.cameraX),
												0);
											}
											else if (handler.game.focusX <
											handler.game.cameraX) {					
												handler.game.panCamera
												(
												-Math.min
												(handler.game.panSpeed,
												handler.game.cameraX - 
												handler.game.focusX),
												0);
											}
											else {
												doneX = true;
											}
										
											if (handler.game.focusY >
											handler.game.cameraY) {							
												handler.game.panCamera
												(
												0,
												Math.min
												(handler.game.panSpeed,
												handler.game.focusY -
												handler.game.cameraY)
												);
											}
											else if (handler.game.focusY <
											handler.game.cameraY) {					
												handler.game.panCamera
												(
												0,
												-Math.min
												(handler.game.panSpeed,
												handler.game.cameraY - 
												handler.game.focusY)
												);
											}
											else {
												doneY = true;
											}
											
											// The camera is held within 0 to map size minus screen
											// size; for example a 480-wide map on a 240-wide
											// screen allows 0 to 240. A clamped axis counts as
											// done, so a focus beyond the edge still ends the pan.
											int clampedX = Math.max
											(0,
											Math.min
											(handler.game.mapWidth
											- handler.game.screenWidth,
											handler.game.cameraX));
											
											if (handler.game.cameraX != clampedX) {
												handler.game.setCameraX (clampedX);
												doneX = true;
											}
											
											int clampedY = Math.max
											(0,
											Math.min
											(handler.game.mapHeight
											- handler.game.screenHeight,
											handler.game.cameraY));
											
											if (handler.game.cameraY != clampedY) {
												handler.game.setCameraY (clampedY);
												doneY = true;
											}
											
											// Movement modes return to mode 401 once both axes
											// have arrived.
											if (doneX && doneY) {
												handler.game.mode = 401;
											}
											
											break gameStates;
										}
										
										// move the target actor towards the focus
										int dirX = 1, dirY = 1, dirZ = 1;
										
										int amountX = 0,
										amountY = 0, amountZ = 0;
										
										int id =
										handler.game.moveTarget;
										
										// Per axis the direction is +1 or -1 and the step is at
										// most panSpeed; an axis already at the focus is marked
										// done with a step of 0.
										if (handler.game.focusX >
										handler.game.sprites.offsetX [id]) {
											dirX = 1;
											amountX =
											Math.min
											(handler.game.panSpeed,
											handler.game.focusX -
											handler.game.sprites.offsetX [id]);
										}
										else if (handler.game.focusX <
										handler.game.sprites.offsetX [id]) {
											dirX = -1;
											amountX =
											Math.min
											(handler.game.panSpeed,
											handler.game.sprites.offsetX [id] -
											handler.game.focusX);
										}
										else {
											doneX = true;
										}
										
										if (handler.game.focusY >
										handler.game.sprites.offsetY [id]) {
											dirY = 1;
											amountY =
											Math.min
											(handler.game.panSpeed,
											handler.game.focusY -
											handler.game.sprites.offsetY [id]);
										}
										else if (handler.game.focusY <
										handler.game.sprites.offsetY [id]) {
											dirY = -1;
											amountY =
											Math.min
											(handler.game.panSpeed,
											handler.game.sprites.offsetY [id] -
											handler.game.focusY);
										}
										else {
											doneY = true;
										}
										
										if (handler.game.focusZ >
										handler.game.sprites.offsetZ [id]) {
											dirZ = 1;
											amountZ =
											Math.min
											(handler.game.panSpeed,
											handler.game.focusZ -
											handler.game.sprites.offsetZ [id]);
										}
										else if (handler.game.focusZ <
										handler.game.sprites.offsetZ [id]) {
											dirZ = -1;
											amountZ =
											Math.min
											(handler.game.panSpeed,
											handler.game.sprites.offsetZ [id] -
											handler.game.focusZ);
										}
										else {
											doneZ = true;
										}
										
										// one axis at a time unless moving instantly
										if (!handler.game.moveFlag) {
											if (amountX != 0) {
												amountY = 0;
												amountZ = 0;
											}
											else if (amountY != 0) {
												amountZ = 0;
											}
										}
										
										// Object actors face the first unfinished axis: X gives 4
										// (left) or 6 (right), otherwise Y gives 2 (up) or 8
										// (down); movement only along Z keeps direction -1, so no
										// animation is set.
										if (handler.game.sprites.kind [id] == 3) {
											short objectId = handler.game.sprites.spriteIds [id];
											int direction = -1;
											
											if (!doneX) {
												if (dirX < 0) {
													direction = 4;
												}
												else {
													direction = 6;
												}
											}
											else if (!doneY) {
												if (dirY < 0) {
													direction = 2;
												}
												else {
													direction = 8;
												}
											}
											
											short frame = -1;
											
											// frameSet 1 or 2 picks the matching walking set; any
											// other value leaves frame at -1, so no animation is
											// set.
											switch (direction) {
												case 2:
													if (handler.game.frameSet == 1) {
														frame = handler.game.npcTable.upAnimSet1 [objectId];
														break;
													}
													if (handler.game.frameSet == 2) {
														frame = handler.game.npcTable.upAnimSet2 [objectId];
													}
													break;
												case 4:
													if (handler.game.frameSet == 1) {
														frame = handler.game.npcTable.leftAnimSet1 [objectId];
														break;
													}
													if (handler.game.frameSet == 2) {
														frame = handler.game.npcTable.leftAnimSet2 [objectId];
													}
													break;
												case 6:
													if (handler.game.frameSet == 1) {
														frame = handler.game.npcTable.rightAnimSet1 [objectId];
														break;
													}
													if (handler.game.frameSet == 2) {
														frame = handler.game.npcTable.rightAnimSet2 [objectId];
													}
													break;
												case 8:
													if (handler.game.frameSet == 1) {
														frame = handler.game.npcTable.downAnimSet1 [objectId];
														break;
													}
													if (handler.game.frameSet == 2) {
														frame = handler.game.npcTable.downAnimSet2 [objectId];
													}
													break;
												default:
													break;
											}
											
											if (frame >= 0 && objectId >= 0) {
												handler.setUnitState
												(0, 0,
												objectId, 3,
												frame);
											}
										}
										
										// The move is requested only while some axis is
										// unfinished; the same frame's check below then switches
										// back to mode 401 once all three are done.
										if (!doneX || !doneY || !doneZ) {
											handler.moveObject
											(
												handler.game.startCharId,
												handler.game.moveTarget,
												handler.game.startCharId,
												dirX,
												dirY,
												dirZ,
												amountX,
												amountY,
												amountZ,
												false
											);
										}
										
										if (doneX && doneY && doneZ) {
											handler.game.mode = 401;
										}
										
										break gameStates;
									}
									
									default:
										break gameStates;
								}
								
								handler.processActions();
							}
							
							break;
						}
						
						if (handler.input.isFlagged ((byte) 12)) {
							// The selected item's name is reused as the bonus item named in the
							// success message.
							String itemName =
							handler.game.items.names [handler.game.items.selectedIndex].toString();
						
							if (handler.game.buying) {
								boolean purchased = false;
								
								String itemSku = "\u5927\u96d5\u7684\u724c\u7167";
								if (handler.game.altItems) {
									itemSku = "\u9ec4\u91d1\u98de\u9f99";
								}
								
								int itemId =
								handler.game.findItemIdByName (itemSku);
								
								// The number of sends needed is cost divided by perBuy; for
								// example a cost of 6 and perBuy 2 need 3 successful sends.
								handler.game.maxBuys =
								handler.game.items.costs [itemId] /
								handler.game.perBuy;
								
								String code = "12";
								
								// The running count is read from stored slot 2 and saved back
								// after each success when more than one send is needed, so
								// progress survives between attempts.
								handler.game.buyCount =
								handler.game.readCount (2);
								
								if (handler.game.sendSmsReward
								(
								code,
								handler.game.perBuy
								)) {
									handler.game.buyCount++;
								
									if (handler.game.maxBuys > 1) {
										handler.game.multiBuy = true;
										
										handler.game.setCount
										(handler.game.buyCount, 2);
									}
								}
								
								// When the count reaches the needed number, for example 1 of 1 on
								// a single successful send, the stored count is reset and the item
								// is granted.
								if (handler.game.buyCount >=
								handler.game.maxBuys) {
									purchased = true;
									
									handler.game.buyCount = 0;
									
									handler.game.setCount
									(handler.game.buyCount, 2);
									
									handler.game.multiBuy = false;
								}
										
								if (purchased) {
									// The purchase grants the priced item and one of the
									// inventory's last item, and ends buying mode.
									handler.game.addItem
									(itemId, 1);
								
									handler.game.addItem
									(handler.game.items.lastItem, 1);
								
									handler.showMessage
									("\u8d2d\u4e70" + itemSku
									+ "\u6210\u529f\uff01\u8bf7\u6309\uff03\u9a91\u4e58\u3002\u9644\u9001"
									+ itemName
									+ "\u4e00\u9897\uff08\u96c6\u9f50\u4e00\u5b9a\u6570\u91cf\u7684"
									+ itemName
									+ "\u53ef\u5230\u5546\u57ce\u7b2c\u4e8c\u9875\u5151\u6362\u795e\u5175\uff09\u3002");
								
									handler.game.buying = false;
								}
							}
							
							// Activation follows the same counting as buying but keeps its count
							// in slot 3 and uses the other SMS code.
							if (handler.game.activating) {
								boolean purchased = false;
								
								String itemSku = "\u8239\u592b\u7684\u65e7\u8239\u7968";
								if (handler.game.altItems) {
									itemSku = "\u91c7\u96c6\u7cbe\u7075";
								}
								
								int itemId =
								handler.game.findItemIdByName (itemSku);
								
								handler.game.maxBuys =
								handler.game.items.costs [itemId] /
								handler.game.perBuy;
								
								String code = "13";
								
								handler.game.buyCount =
								handler.game.readCount (3);
								
								if (handler.game.sendSmsReward
								(
								code,
								handler.game.perBuy
								)) {
									handler.game.buyCount++;
								
									if (handler.game.maxBuys > 1) {
										handler.game.multiBuy = true;
										
										handler.game.setCount
										(handler.game.buyCount, 3);
									}
								}
								
								if (handler.game.buyCount >=
								handler.game.maxBuys) {
									purchased = true;
									
									handler.game.buyCount = 0;
									
									handler.game.setCount
									(handler.game.buyCount, 3);
									
									handler.game.multiBuy = false;
								}
										
								if (purchased) {
									handler.game.addItem
									(itemId, 1);
								
									handler.game.addItem
									(handler.game.items.lastItem, 1);
								
									handler.showMessage
									("\u8d2d\u4e70" + itemSku
									+ "\u6210\u529f\uff01" + itemSku
									+ "\u5df2\u7ecf\u6fc0\u6d3b\uff0c\u5feb\u53bb\u8bd5\u8bd5\u5427\uff01\u9644\u9001"
									+ itemName
									+ "\u4e00\u9897\uff08\u96c6\u9f50\u4e00\u5b9a\u6570\u91cf\u7684"
									+ itemName
									+ "\u53ef\u5230\u5546\u57ce\u7b2c\u4e8c\u9875\u5151\u6362\u795e\u5175\uff09\u3002");
								
									handler.game.activating = false;
								}
							}
							
							break;
						}
						
						// Key flag 13 cancels both purchase modes and any multi-send in progress.
						if (handler.input.isFlagged ((byte) 13)) {
							handler.game.buying = false;
							handler.game.activating = false;
							handler.game.multiBuy = false;
						}
					}
					break;
					
					case 500:
					{
						// Stages 500 and 600 only update their controller when one has been set on
						// the state.
						if (state.battleController != null) {
							state.battleController.update();
						}
					}
					break;

					case 600:
					
						if (state.fieldMenu != null) {
							state.fieldMenu.update();
						}
						
					break;

					case 700:
					{
						// Stage 700 ticks the intro and clears its key flags.
						state.intro.tick();
						input.clearFlags();
					}
					break;	
				
					default:
						break;
				}
				
				// Flags are cleared after every stage, so key presses last only one frame.
				input.clearFlags();
				
				// serviceRepaints makes the paint finish before the sleep starts.
				canvas.repaint();
				canvas.serviceRepaints();
				
				frameRate = maxFrameRate;
				
				// Only stages 300 and 400 tune the sleep; intro frames sleep 100 ms and other
				// stages 1 ms.
				if (state.gameState != 300 &&
				state.gameState != 400) {
					if (state.gameState == 700) {
						sleepMillis = 100;
					}
					else {
						sleepMillis = 1;
					}
				}
				// adjust the sleep time so the frame rate stays near maxFrameRate
				else if (state.fps > 0 && ((state.frame % state.fps) == 0)) {
					int difference =
					frameRate - state.fps;
					
					if (difference > 0) {
						if (difference > 8) {
							sleepMillis = Math.max (1, sleepMillis >> 2);
						}
						else if (difference > 4) {
							sleepMillis = Math.max (1, sleepMillis >> 1);
						}
						else if (difference > 1) {
							sleepMillis = Math.max (1, sleepMillis - (sleepMillis >> 2));
						}
						else {									
							sleepMillis = Math.max (1, sleepMillis - difference);
						}
					}
					else if (difference < -1) { 
						if (difference < -8) {
							sleepMillis = Math.max (difference, sleepMillis) << 1;
						}
						else if (difference < -5) {
							sleepMillis += Math.max (1, sleepMillis >> 1);
						}
						else if (difference < -2) {
							sleepMillis += Math.max (1, sleepMillis >> 2);
						}
						else {									
							sleepMillis++;
						}
					}
				}
					
				try {
					Thread.sleep (sleepMillis);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			
				// The measured fps is written to entry 0 as text on every frame.
				state.setEntry ("fps:" + state.fps, 0);
			}
		
		}
		catch (OutOfMemoryError e) {
			// the loop ends when memory runs out
		}
	
	}

	/**
	 * Sleeps the calling thread; an interruption is printed and not passed on.
	 */
	public final void pause (long milli) {
		try {
			Thread.sleep (milli);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
