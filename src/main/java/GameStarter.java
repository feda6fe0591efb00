/*
 * Runs the one-time game start: it sets gameState to 200, stops all sound and loads content
 * through a ResourceLoader, with loading set to true for the whole load. When a save exists, it
 * copies the saved image-needed flags back and loads images. Otherwise it builds the menu, reads
 * the item table from /Item.Orz and loads every data set in a fixed order while stepping a
 * progress bar. Both paths then center the camera and rebuild the visible sprite order with
 * sortSprites. Last, they redraw the scene and replay the current track.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class GameStarter {
    private GameLoop loop = null;
    GameCanvas game = null;

    /**
     * The input argument is accepted but not stored.
     */
    public GameStarter(GameLoop loop, GameCanvas game, PressState input) {
        this.loop = loop;
        this.game = game;
    }

    public final int run() {
        this.game.gameState = 200;
        this.game.soundPlayer.stopAll();
        ResourceLoader loader = new ResourceLoader(this.game);
        this.game.loading = true;
        loader.loadTips();
        if (this.game.hasSave) {
            this.game.finishProgress();
            // Copies one saved flag per image id, so savedFlags must hold at least
            // images.ids.length entries.
            int count = this.game.images.ids.length;

            for(int i = 0; i < count; ++i) {
                this.game.images.needed[i] = this.game.savedFlags[i];
            }

            // Only device types 7, 3 and 1 queue the resource ids of opened entries and load
            // detail data before the images.
            if (this.game.deviceType == 7 || this.game.deviceType == 3 || this.game.deviceType == 1) {
                int flagCount = this.game.savedOpen.length;

                for(int i = 0; i < flagCount; ++i) {
                    if (this.game.savedOpen[i]) {
                        short resourceId = this.game.imageInfo.resourceIds[i];
                        loader.addUniqueId(resourceId);
                    }
                }

                loader.loadOrzDetail(true);
            }

            loader.loadAllImages();
            // The saved arrays are released once their values are in the image and loader state.
            this.game.savedFlags = null;
            this.game.savedOpen = null;
        } else {
            // This path steps the progress bar four times before finishProgress.
            this.game.startProgress(100, 25);
            this.game.stepProgress();
            this.game.menu = new Menu(this.game);
            loader.clearNeededFlags();

            // item table: count, then per item its id, name length and name chars
            try {
                DataInputStream stream = null;
                InputStream input;
                // A missing resource leaves stream null, so no item table is built and items keeps
                // its previous value.
                if ((input = loader.getClass().getResourceAsStream("/Item.Orz")) != null) {
                    stream = new DataInputStream(input);
                }

                if (stream != null) {
                    loader.game.items = new ItemTable();
                    int itemCount = stream.readInt();
                    // Both arrays are sized by the count, but each record goes into the slot named
                    // by its own id, not by read order; a record with id 3 fills ids[3] and
                    // names[3].
                    loader.game.items.ids = new short[itemCount];
                    loader.game.items.names = new StringBuffer[itemCount];

                    for(int i = 0; i < itemCount; ++i) {
                        short id = stream.readShort();
                        loader.game.items.ids[id] = id;
                        byte nameLength = stream.readByte();
                        StringBuffer buffer = new StringBuffer();

                        // Each character is a two-byte char as read by readChar.
                        for(int j = 0; j < nameLength; ++j) {
                            buffer.append(stream.readChar());
                        }

                        loader.game.items.names[id] = buffer;
                        String name = buffer.toString();
                        // Each record is checked against the five configured item ids; a match
                        // copies that id into the table, and for the first, second and fourth also
                        // the slot it sits in.
                        if (loader.game.goldItemId == loader.game.items.ids[id]) {
                            loader.game.items.primaryItemId = loader.game.goldItemId;
                            loader.game.items.goldIndex = id;
                            loader.game.items.goldName = name;
                        }

                        if (loader.game.items.ids[id] == loader.game.secondaryItemId) {
                            loader.game.items.lastItem = loader.game.secondaryItemId;
                            loader.game.items.selectedIndex = id;
                        }

                        if (loader.game.items.ids[id] == loader.game.tertiaryItemId) {
                            loader.game.items.specialId = loader.game.tertiaryItemId;
                        }

                        if (loader.game.items.ids[id] == loader.game.quaternaryItemId) {
                            loader.game.items.condVar = loader.game.quaternaryItemId;
                            loader.game.items.condIndex = id;
                        }

                        if (loader.game.items.ids[id] == loader.game.quinaryItemId) {
                            loader.game.items.rewardVar = loader.game.quinaryItemId;
                        }
                    }
                }

                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }

            this.game.stepProgress();
            // Loaders run in this fixed order, with garbage collection requested between the
            // heavier steps.
            loader.loadProfessions();
            loader.loadItems();
            loader.loadMonsterSpawns();
            loader.loadNpcs();
            loader.initFight();
            System.gc();
            loader.loadEvents(-1);
            this.game.stepProgress();
            loader.loadSavedGame();
            this.game.stepProgress();
            System.gc();
            loader.loadOrzDetail(true);
            System.gc();
            loader.loadAllImages();
            // The queued sprite ids are cleared once all images are loaded.
            loader.queuedSpriteIds.removeAllElements();
            this.game.finishProgress();
            // Mode 401 is set only on the new-game path.
            this.game.mode = 401;
        }

        this.game.centerCamera();
        this.sortSprites();
        this.game.loading = false;
        this.game.scene.rebuildBuffer();
        // Device types 2 and 3 rebuild the scene buffer a second time.
        if (this.game.deviceType == 2 || this.game.deviceType == 3) {
            this.game.scene.rebuildBuffer();
        }

        this.game.scene.update();
        this.loop.canvas.repaint();
        // serviceRepaints blocks until the pending repaint is painted, so the first frame shows
        // before music starts.
        this.loop.canvas.serviceRepaints();
        this.game.soundPlayer.play(this.game.currentTrack, -1);

        return 1;
    }

    /**
     * Builds game.fieldObjs from the indexes starting at firstLayeredIndex whose corner box
     * overlaps the camera view. The view is grown by offsetScale*offsetUnit on every side, and the
     * result is insertion-sorted into drawing order. With the camera at (100, 50), a 240x320
     * screen and a margin of 16, the kept range is x 84..356 and y 34..386.
     */
    public final void sortSprites() {
        if (this.game.sprites == null) {
            return;
        }

        short firstSprite = this.game.sprites.firstLayeredIndex;
        int spriteCount = this.game.sprites.objectIds.length;
        int margin = this.game.offsetScale * this.game.offsetUnit;
        int left = this.game.cameraX - margin;
        int top = this.game.cameraY - margin;
        int right = this.game.cameraX + this.game.screenWidth + margin;
        int bottom = this.game.cameraY + this.game.screenHeight + margin;
        // Sized for every candidate; only the first visibleCount entries are filled.
        short[] sorted = new short[spriteCount - firstSprite];
        int visibleCount = 0;

        // collect the sprites whose bounds reach into the visible area
        for(short index = firstSprite; index < spriteCount; ++index) {
            int[] bounds;
            // Bounds are read as left, top, right, bottom. A sprite is kept when its right and
            // bottom reach the view's left and top and its left and top do not pass the view's
            // right and bottom. Negative object ids and null bounds are skipped.
            if (this.game.sprites.objectIds[index] >= 0 && (bounds = this.game.sprites.getCorners(this.game, this.game.sprites.objectIds[index])) != null && bounds[2] >= left && bounds[3] >= top && bounds[0] <= right && bounds[1] <= bottom) {
                sorted[visibleCount] = index;
                ++visibleCount;
            }
        }

        // insertion sort into drawing order
        for(int i = 0; i < visibleCount; ++i) {
            short sprite;
            int[] area;
            // A sprite with no rect, or with a rect of zero width or height, is not moved and
            // keeps the slot the collection loop gave it.
            if ((sprite = sorted[i]) >= 0 && (area = this.game.sprites.getRect(this.game, sprite)) != null && area[0] != area[2] && area[1] != area[3]) {
                int j;
                int[] other;
                // Walks left past each earlier entry that is negative, has no rect, has an empty
                // rect, or that the tests on rect entries 1, 3, 4 and 5 place after this sprite.
                // It stops at the first entry this sprite must draw after.
                for(j = i - 1; j >= 0 && (sorted[j] < 0 || (other = this.game.sprites.getRect(this.game, sorted[j])) == null || other[0] == other[2] || other[1] == other[3] || (area[4] < other[4] + other[5] || (other[4] != other[5] || other[5] != 0) && (other[5] <= 0 || area[3] + area[4] <= other[1] + other[4] + other[5])) && (area[4] + area[5] <= other[4] || area[3] < other[3])); --j) {
                }

                // Entries j+1 to i-1 shift one slot right to open the gap at j+1.
                if (j != i - 1) {
                    for(int k = i; k > j + 1; --k) {
                        sorted[k] = sorted[k - 1];
                    }
                }

                sorted[j + 1] = sprite;
            }
        }

        // The finished array of sprite indexes, in drawing order, replaces fieldObjs.
        this.game.fieldObjs = null;
        this.game.fieldObjs = sorted;
    }
}
