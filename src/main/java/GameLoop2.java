/*
 * Runs the start-up sequence one tick at a time. The first tick does a one-time setup: it resets
 * the game and loads save slots, starts the intro, reads the stat-name table from the "/Att"
 * resource when none is loaded yet, then loads data and images before clearing keys. Every tick
 * after that dispatches on the game's introState. States 1 to 3 pass input and updates to the
 * GameScreen singleton. State 4 counts the timer up to the frame count of the first menu sprite
 * and then sets gameState to 100.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class GameLoop2 {
   private GameCanvas game = null;
   private PressState keys = null;
   /**
    * Cleared only at the end of the setup block, so each later tick goes straight to the
    * introState dispatch.
    */
   private boolean firstRun = true;

   /**
    * The loop argument is not stored; only the game and key state are kept.
    */
   public GameLoop2(GameLoop loop, GameCanvas game, PressState keys) {
      this.game = game;
      this.keys = keys;
   }

   public final void tick() {
      if(this.firstRun) {
         ResourceLoader loader = new ResourceLoader(this.game);
         this.game.resetState();
         this.game.loadSaveSlots();
         this.game.startIntro(0);
         // The table layout is a count byte, then for each name a length byte followed by that
         // many two-byte chars. Any exception is swallowed, so statNames can be left null or only
         // partly filled.
         if(loader.game.statNames == null) {
            try {
               DataInputStream stream = null;
               InputStream input;
               if((input = loader.getClass().getResourceAsStream("/Att")) != null) {
                  stream = new DataInputStream(input);
               }

               if(stream != null) {
                  loader.game.statNames = new String[stream.readByte()];

                  for(int i = 0; i < loader.game.statNames.length; ++i) {
                     loader.game.statNames[i] = "";
                     byte length = stream.readByte();

                     for(int j = 0; j < length; ++j) {
                        loader.game.statNames[i] = new StringBuffer().append(loader.game.statNames[i]).append(stream.readChar()).toString();
                     }
                  }

                  stream.close();
               }
            } catch (Exception e) {
            }
         }

         loader.loadOrzData();
         loader.loadMenu();
         // Every menu sprite id and sprite id 68 are registered before loadOrzDetail and
         // loadAllImages run.
         int count = this.game.profile.menuSprites.length;

         for(int i = 0; i < count; ++i) {
            loader.addUniqueId(this.game.profile.menuSprites[i]);
         }

         loader.addUniqueId(this.game.profile.spriteIds[68]);
         loader.loadOrzDetail(true);
         loader.loadAllImages();
         this.firstRun = false;
         // Clearing keys after the slow setup stops a press made during loading from being read by
         // the first dispatch.
         this.keys.clearAll();
      }

      switch(this.game.introState) {
      case 1:
      case 2:
      case 3:
         GameScreen.getInstance().handleInput();
         GameScreen.getInstance().update();
         return;
      case 4:
         int id = this.game.profile.menuSprites[0];
         // The step ends when the timer reaches the first menu sprite's frame count or key 13 is
         // flagged. For example, a count of 30 ends it after 30 ticks. The timer is pinned to that
         // count and slots 0, 13, 14 and 15 are set to -1.
         if(this.game.timer >= this.game.imageInfo.frameCounts[id] || this.keys.isFlagged((byte)13)) {
            this.game.timer = this.game.imageInfo.frameCounts[id];
            this.game.paused = false;
            this.game.gameState = 100;
            this.game.profile.menuSprites[0] = -1;
            this.game.profile.menuSprites[13] = -1;
            this.game.profile.menuSprites[14] = -1;
            this.game.profile.menuSprites[15] = -1;
            return;
         }

         ++this.game.timer;
         return;
      default:
      }
   }
}
