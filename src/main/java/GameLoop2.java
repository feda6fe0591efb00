import java.io.DataInputStream;
import java.io.InputStream;

public final class GameLoop2 {
   private GameCanvas game = null;
   private PressState keys = null;
   private boolean firstRun = true;

   public GameLoop2(GameLoop loop, GameCanvas game, PressState keys) {
      this.game = game;
      this.keys = keys;
   }

   public final void tick() {
      if(this.firstRun) {
         ResourceLoader loader = new ResourceLoader(this.game);
         this.game.resetState();
         this.game.loadSaveSlots();
         this.game.setStage(0);
         if(loader.game.attrNames == null) {
            try {
               DataInputStream stream = null;
               InputStream input;
               if((input = loader.getClass().getResourceAsStream("/Att")) != null) {
                  stream = new DataInputStream(input);
               }

               if(stream != null) {
                  loader.game.attrNames = new String[stream.readByte()];

                  for(int i = 0; i < loader.game.attrNames.length; ++i) {
                     loader.game.attrNames[i] = "";
                     byte length = stream.readByte();

                     for(int j = 0; j < length; ++j) {
                        String[] names = loader.game.attrNames;
                        names[i] = new StringBuffer().append(names[i]).append(stream.readChar()).toString();
                     }
                  }

                  stream.close();
               }
            } catch (Exception e) {
            }
         }

         loader.loadOrzData();
         loader.loadMenu();
         int count = this.game.profile.attack.length;

         for(int i = 0; i < count; ++i) {
            loader.addUniqueId(this.game.profile.attack[i]);
         }

         loader.addUniqueId(this.game.profile.skillIds[68]);
         loader.loadOrzDetail(true);
         loader.loadAllImages();
         this.firstRun = false;
         this.keys.clearAll();
      }

      switch(this.game.gameState) {
      case 1:
      case 2:
      case 3:
         GameScreen.getInstance().handleInput();
         GameScreen.getInstance().update();
         return;
      case 4:
         int id = this.game.profile.attack[0];
         if(this.game.timer >= this.game.imageInfo.maxCounts[id] || this.keys.isFlagged((byte)13)) {
            this.game.timer = this.game.imageInfo.maxCounts[id];
            this.game.paused = false;
            this.game.delayTicks = 100;
            this.game.profile.attack[0] = -1;
            this.game.profile.attack[13] = -1;
            this.game.profile.attack[14] = -1;
            this.game.profile.attack[15] = -1;
            return;
         }

         ++this.game.timer;
         return;
      default:
      }
   }
}
