import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Off-screen tile/sprite renderer for the world view.
 */
public final class TileRenderer {

	private GameCanvas world = null;

	public TileRenderer(GameCanvas world) {
		this.world = world;
	}

	/**
	 * Creates the off-screen image (if needed), fills it with solid black,
	 * then delegates to alignViewport to seed the buffer at the current offset.
	 */
	public final void rebuildBuffer() {
		if (world.offscreen == null) {
			System.gc();
			world.offscreen = Image.createImage(world.bufferWidth, world.bufferHeight);
		}
		Graphics g = world.offscreen.getGraphics();
		// Solid black fill
		g.setColor(0x000000);
		g.setClip(0, 0, world.bufferWidth, world.bufferHeight);
		g.fillRect(0, 0, world.bufferWidth, world.bufferHeight);

		// Now that buffer is clean, place viewport and paint its contents
		alignViewport();
	}

	/**
	 * Snaps the viewport to its tile-grid position and paints the whole view
	 * into the off-screen buffer.
	 */
	private void alignViewport() {
		int snappedX = (world.cameraX / world.tileWidth) * world.tileWidth;
		int snappedY = (world.cameraY / world.tileHeight) * world.tileHeight;
		world.bufferX = snappedX;
		world.bufferY = snappedY;
		renderRegion(world.cameraX, world.cameraY, world.bufferWidth, world.bufferHeight);
	}

	/**
	 * Renders the region [x, y, x+w, y+h] into {@code world.offscreen}.
	 * Computes up to four wraparound rectangles, fills them black (background
	 * first), then draws all visible sprites on top.
	 */
	private void renderRegion(int x, int y, int regionW, int regionH) {
		int startX = (x / world.tileWidth) * world.tileWidth;
		int startY = (y / world.tileHeight) * world.tileHeight;
		int wrapX = wrapCoord(startX, world.bufferWidth);
		int wrapY = wrapCoord(startY, world.bufferHeight);

		// Up to four wrapped rects: {bx,by,bw,bh}
		int[] rects = new int[16];
		for (int k = 0; k < rects.length; rects[k++] = 0);

		// Rect 0 — primary (no wrap)
		rects[0] = wrapX;
		rects[1] = wrapY;
		rects[2] = Math.min(regionW, world.bufferWidth - rects[0]);
		rects[3] = Math.min(regionH, world.bufferHeight - rects[1]);

		// Rect 1 — right-edge overflow: wrap covers from left=0 to right portion
		if (wrapX + regionW > world.bufferWidth) {
			rects[4] = 0;
			rects[5] = wrapY;
			rects[6] = (wrapX + regionW) % world.bufferWidth;
			rects[7] = rects[3];
		}

		// Rect 2 — bottom-edge overflow: wrap covers from top=0 to bottom portion
		if (wrapY + regionH > world.bufferHeight) {
			rects[8] = wrapX;
			rects[9] = 0;
			rects[10] = rects[2];
			rects[11] = (wrapY + regionH) % world.bufferHeight;
		}

		// Rect 3 — right+bottom corner overflow
		if (wrapX + regionW > world.bufferWidth && wrapY + regionH > world.bufferHeight) {
			rects[12] = 0;
			rects[13] = 0;
			rects[14] = rects[6];
			rects[15] = rects[11];
		}

		Graphics g = world.offscreen.getGraphics();
		g.setColor(0x000000);
		g.setClip(0, 0, world.bufferWidth, world.bufferHeight);
		// 1. Fill all sub-rects with black (background)
		for (int r = 0; r < rects.length; r += 4) {
			g.fillRect(rects[r], rects[r + 1], rects[r + 2], rects[r + 3]);
		}

		// 2. Draw sprites on top of the fill
		short count;
		count = world.sprites.firstLayeredIndex;
		for (int k = 0; k < count; k++) {
			short spriteId = world.sprites.objectIds[k];
			if (world.sprites.drawLayer[k] > 0) break;
			if (world.sprites.objectIds[k] < 0 || world.sprites.hidden[k] || world.sprites.kind[k] == 3) continue;
			// Only draw sprites that fall inside the requested region
			if (world.sprites.offsetX[k] < startX || world.sprites.offsetX[k] >= startX + regionW) continue;
			if (world.sprites.offsetY[k] < startY || world.sprites.offsetY[k] >= startY + regionH) continue;
			world.drawSprite(g, spriteId,
				(world.sprites.offsetX[k] - startX + wrapX) % world.bufferWidth,
				(world.sprites.offsetY[k] - startY + wrapY) % world.bufferHeight,
				regionW, regionH);
		}
	}

	// Torus-topology wraparound
	private static int wrapCoord(int coord, int size) {
		int abs = Math.abs(coord);
		int result = abs % size;
		if (coord < 0) result = (size - result) % size;
		return result;
	}

	/**
	 * Main per-frame world-view render. Handles buffer initialisation, edge
	 * redraws, wraparound blitting, sprite overlay, floating-text animation,
	 * and the status text.
	 */
	public final void update() {
		if (world == null || world.sprites == null) return;

		// Without an off-screen buffer (a new screen size drops it), seed the buffer origin from
		// the camera and create and paint the buffer.
		if (world.offscreen == null) {
			world.bufferX = (world.cameraX / world.tileWidth) * world.tileWidth;
			world.bufferY = (world.cameraY / world.tileHeight) * world.tileHeight;
			rebuildBuffer();
		}

		int snappedX = (world.cameraX / world.tileWidth) * world.tileWidth;
		int snappedY = (world.cameraY / world.tileHeight) * world.tileHeight;

		int dirX = 0;
		int dirY = 0;
		if (world.cameraX < world.bufferX) dirX = 1;
		else if (world.cameraX - world.bufferX > world.tileWidth) dirX = 2;
		if (world.cameraY < world.bufferY) dirY = 1;
		else if (world.cameraY + world.screenHeight > world.bufferY + world.bufferHeight) dirY = 2;

		if (dirX > 0 || dirY > 0) {
			if (Math.abs(snappedX - world.bufferX) > world.tileWidth || Math.abs(snappedY - world.bufferY) > world.tileHeight) {
				alignViewport();
			} else {
				// Small scroll: stamp only the edge strip that just became visible.
				if (dirX == 1) {
					renderRegion(world.cameraX, world.bufferY, world.tileWidth, world.bufferHeight);
					world.bufferX = snappedX;
				} else if (dirX == 2) {
					renderRegion(world.cameraX + world.rightEdgeOffset, world.bufferY, world.tileWidth, world.bufferHeight);
					world.bufferX = snappedX;
				}
				if (dirY == 1) {
					renderRegion(world.bufferX, world.cameraY, world.bufferWidth, world.tileHeight);
					world.bufferY = snappedY;
				} else if (dirY == 2) {
					renderRegion(world.bufferX, world.cameraY + world.bottomEdgeOffset, world.bufferWidth, world.tileHeight);
					world.bufferY = snappedY;
				}
			}
		}

		// ---- Build the composite frame ------------------------------------
		// Blit the wrapped off-screen buffer in up to four pieces.
		world.resetClip(false);
		int wrapX = wrapCoord(world.cameraX, world.bufferWidth);
		int wrapY = wrapCoord(world.cameraY, world.bufferHeight);

		int firstW = Math.min(world.screenWidth, world.bufferWidth - wrapX);
		int firstH = Math.min(world.screenHeight, world.bufferHeight - wrapY);
		world.setClip(0, 0, firstW, firstH);
		world.drawImage(world.offscreen, -wrapX, -wrapY, Graphics.TOP | Graphics.LEFT);

		int secondW = world.screenWidth - firstW;
		if (secondW != 0 && firstH != 0) {
			world.setClip(firstW, 0, secondW, firstH);
			world.drawImage(world.offscreen, firstW, -wrapY, Graphics.TOP | Graphics.LEFT);
		}

		int thirdH = world.screenHeight - firstH;
		if (firstW != 0 && thirdH != 0) {
			world.setClip(0, firstH, firstW, thirdH);
			world.drawImage(world.offscreen, -wrapX, firstH, Graphics.TOP | Graphics.LEFT);
		}

		if (secondW != 0 && thirdH != 0) {
			world.setClip(firstW, firstH, secondW, thirdH);
			world.drawImage(world.offscreen, firstW, firstH, Graphics.TOP | Graphics.LEFT);
		}

		// Draw sprites that carry tile data, in draw order, if they overlap the view.
		int camX = world.cameraX;
		int camY = world.cameraY;
		int viewW = world.screenWidth;
		int viewH = world.screenHeight;
		if (world.fieldObjs != null && world.sprites != null) {
			int len = world.fieldObjs.length;
			for (int i = 0; i < len; i++) {
				short spriteIndex = world.fieldObjs[i];
				if (world.sprites.objectIds[spriteIndex] >= 0
					&& !world.sprites.hidden[spriteIndex]
					&& world.sprites.drawLayer[spriteIndex] != 0) {
					short srcIndex = world.sprites.objectIds[spriteIndex];
					if (world.sprites.drawLayer[spriteIndex] != 0) {
						short spriteX = world.sprites.offsetX[spriteIndex];
						int spriteW = 0;
						{
							short type = world.sprites.spriteIds[srcIndex];
							if (world.sprites.kind[srcIndex] == 1) {
								spriteW = world.images.widths[type];
							} else if (world.sprites.kind[srcIndex] == 2) {
								spriteW = world.imageInfo.widths[type];
							} else if (world.sprites.kind[srcIndex] == 3) {
								short state = world.npcTable.currentState[type];
								spriteW = world.imageInfo.widths[state];
							}
						}
						if (spriteX + spriteW >= camX && world.sprites.offsetX[spriteIndex] < camX + viewW) {
							short spriteY = world.sprites.offsetY[spriteIndex];
							int spriteH = 0;
							{
								short type = world.sprites.spriteIds[srcIndex];
								if (world.sprites.kind[srcIndex] == 1) {
									spriteH = world.images.heights[type];
								} else if (world.sprites.kind[srcIndex] == 2) {
									spriteH = world.imageInfo.heights[type];
								} else if (world.sprites.kind[srcIndex] == 3) {
									short state = world.npcTable.currentState[type];
									spriteH = world.imageInfo.heights[state];
								}
							}
							if (spriteY + spriteH - world.sprites.offsetZ[spriteIndex] >= camY
								&& world.sprites.offsetY[spriteIndex] - world.sprites.offsetZ[spriteIndex] < camY + viewH) {
								world.drawSprite(null, (int) world.sprites.objectIds[spriteIndex],
									world.sprites.offsetX[spriteIndex] - camX,
									world.sprites.offsetY[spriteIndex] - camY - world.sprites.offsetZ[spriteIndex], 0, 0);
							}
						}
					}
				}
			}
		}

		// Animate floating texts
		for (int i = 0; i < world.floatTexts.size(); i++) {
			FloatText text = (FloatText) world.floatTexts.elementAt(i);
			text.life--;
			text.x++;
			if (text.life <= -2) {
				world.floatTexts.removeElementAt(i);
				i--;
			} else {
				// rise based on remaining frames
				int quarter = text.duration >> 2;
				if (text.life < text.duration) {
					int fade = (text.duration - text.life) << 1;
					int red = Math.max(((text.color >> 16) & 255) - fade, 0);
					int green = Math.max(((text.color >> 8) & 255) - fade, 0);
					int blue = Math.max((text.color & 255) - fade, 0);
					int whiteRed = Math.max(255 - fade, 0);
					int whiteGreen = Math.max(255 - fade, 0);
					int whiteBlue = Math.max(255 - fade, 0);
					if (text.life > quarter * 3) {
						text.y -= text.life - quarter * 3;
					} else if (text.life > quarter << 1) {
						text.y -= text.life - quarter * 3;
					} else if (text.life > quarter) {
						text.y -= text.life - quarter >> 1;
					} else if (text.life > 0) {
						text.y -= text.life - quarter >> 1;
					}
					int textX = text.x - world.cameraX;
					String displayText = text.text;
					if (displayText.startsWith(world.items.goldName)) {
						int iconId = world.profile.spriteIds[49];
						int frameIdx = world.frame % world.imageInfo.frameCounts[iconId] + 1;
						world.drawSprite(null, iconId, frameIdx, textX,
							text.y - world.cameraY + 10 + (world.fontHeight - world.imageInfo.heights[iconId] >> 1), 0, 0);
						textX += world.imageInfo.widths[iconId];
						displayText = displayText.substring(world.items.goldName.length());
						world.setColor(0);
					} else {
						world.setColor(16711680);
					}
					world.resetClip(false);
					world.drawText(displayText, textX, text.y - world.cameraY + 10, Graphics.TOP | Graphics.LEFT);
				}
				world.floatTexts.setElementAt(text, i);
			}
		}

		// Draw the corner controls and status text
		if (!world.menu.busy) {
			world.drawSoftkeyRight(world.screenWidth - 2, world.screenHeight - world.getSoftkeyHeight() - 2);
			world.drawSoftkeyLeft(2, 2);
		}
		world.drawOutlinedText(world.statusText, world.screenWidth - world.font.stringWidth(world.statusText), 0, 0, 0xFFFFFF);
	}
}
