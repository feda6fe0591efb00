/*
 * Shows a chain of pre-game screens on a 240x320 layout, with the current screen held in `state`.
 * Screen 0 asks whether to play sound. Screen 1 is a timed splash animation that ends by setting
 * the game's introState to 4. Screens 2 and 3 are two further yes/no prompts that can end the
 * canvas loop. The shared instance from getInstance needs setKeys and setGame before handleInput
 * or update runs. setState loads each screen's image group. handleInput and update change the
 * state, and paint draws the current screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
   private Image logoImage;
   private Image logo2Image;
   private Image yesImage;
   private Image noImage;
   private Image lineImage;
   private Image tagImage;
   private Image backImage;
   private Image splashImage1;
   private Image splashImage2;
   private Image splashImage3;
   private Image splashImage4;
   private Image exitMoreImage;
   private Image text1Image;
   private Image text2Image;
   private Image moveGameImage;
   /**
    * Set when sound is chosen on screen 0, and stays null if "sound1.mid" could not be created.
    * stopMusic closes it and resets it to null.
    */
   Player midiPlayer;
   private GameScreen.Painter painter = new GameScreen.Painter();
   private int state;
   /**
    * 0 draws no splash overlay, and 1 to 4 pick splashImage1 to splashImage4. tickCounter and
    * phase step only in update on screen 1.
    */
   private int splashFrame = 0;
   private int tickCounter = 0;
   private int phase = 0;
   private PressState keys;
   private GameCanvas game;
   private static GameScreen instance = null;
   /**
    * Appended to every image name, which is looked up under "/g/".
    */
   private static String resourceExt = ".io";

   /**
    * Created lazily on first call, with no synchronisation.
    */
   public static GameScreen getInstance() {
      if(instance == null) {
         instance = new GameScreen();
      }

      return instance;
   }

   public final void setKeys(PressState keys) {
      this.keys = keys;
   }

   public final void setGame(GameCanvas game) {
      this.game = game;
   }

   /**
    * For states 1 and 3 the previous group is dropped first. This matters because loadImage keeps
    * any non-null field, so the new screen's yes/no images load only after the old ones are
    * cleared. Going from 0 to 1 clears them for state 2.
    */
   public final void setState(int state) {
      this.state = state;
      switch(this.state) {
      case 0:
         this.loadImages(0);
         return;
      case 1:
         this.unloadImages(0);
         this.loadImages(1);
         return;
      case 2:
         this.loadImages(2);
         return;
      case 3:
         this.unloadImages(2);
         this.loadImages(3);
      default:
      }
   }

   public final void handleInput() {
      switch(this.state) {
      case 0:
         // Keys 12 and 18 are checked before 13, so if both are flagged, sound is turned off. Both
         // paths set saveMode (1 without sound, 0 with it) and move on to screen 1.
         if(!this.keys.isFlagged((byte)12) && !this.keys.isFlagged((byte)18)) {
            if(this.keys.isFlagged((byte)13)) {
               this.game.soundPlayer.enabled = true;
               this.game.currentTrack = this.game.menuTrack;
               this.midiPlayer = this.createPlayer("sound1.mid");
               if(this.midiPlayer != null) {
                  this.midiPlayer.setLoopCount(1);
                  // The listener closes the player when it finishes playing once. start() runs on
                  // a new thread, so this tick returns without waiting for it.
                  this.midiPlayer.addPlayerListener(this.new MediaEndListener());
                  (new Thread() {
                     public final void run() {
                        try {
                           GameScreen.this.midiPlayer.start();
                        } catch (IllegalStateException e) {
                           e.printStackTrace();
                        } catch (MediaException e) {
                           e.printStackTrace();
                        }

                     }
                  }).start();
               }
               this.game.saveMode = 0;
               this.setState(1);
               return;
            }
            break;
         }

         this.game.soundPlayer.enabled = false;
         this.game.saveMode = 1;
         this.setState(1);
         return;
      case 1:
         return;
      case 2:
         // On screen 2, key 12 blanks the profile's texts, labels and inputs when a profile
         // exists, and sets subState to 0. It leaves this screen's state unchanged. Key 13 moves
         // on to screen 3.
         if(this.keys.isFlagged((byte)12)) {
            if(this.game.profile != null) {
               this.game.profile.helpText = "";
               this.game.profile.searchText = "";
               this.game.profile.promptText = "";

               int i;
               for(i = 0; i < this.game.profile.labels.length; ++i) {
                  this.game.profile.labels[i] = new String();
               }

               for(i = 0; i < this.game.profile.inputs.length; ++i) {
                  this.game.profile.inputs[i] = new String();
               }

               this.game.profile.quitText = "";
            }

            this.game.subState = 0;
            return;
         }

         if(this.keys.isFlagged((byte)13)) {
            this.setState(3);
            return;
         }
         break;
      case 3:
         // On screen 3, both keys set canvas2.running to false. Key 12 first asks the platform to
         // open a web page, and the result of openUrl is ignored.
         if(this.keys.isFlagged((byte)12)) {
            openUrl(this.game.canvas2.midlet, "http://go.publisher.example/portal/spchannel.do?url=http://games.publisher.example/wap/s.do?j=3channel");
            this.game.canvas2.running = false;
            return;
         }

         if(this.keys.isFlagged((byte)13)) {
            this.game.canvas2.running = false;
         }
      default:
      }
   }

   /**
    * Only screen 1 animates. Phase 0 waits until tickCounter reaches 16 and then shows splash
    * frame 1. Phase 1 steps through frames 2, 3 and 4, one per tick. Phase 2 waits another 16
    * ticks, then frees the splash images and sets introState to 4, after which GameLoop2 no longer
    * calls this class.
    */
   public final void update() {
      switch(this.state) {
      case 0:
      default:
         break;
      case 1:
         if(this.phase == 0) {
            ++this.tickCounter;
            if(this.tickCounter > 15) {
               this.splashFrame = 1;
               ++this.phase;
               this.tickCounter = 0;
            }
         } else if(this.phase == 1) {
            ++this.splashFrame;
            if(this.splashFrame >= 4) {
               ++this.phase;
            }
         } else if(this.phase == 2) {
            ++this.tickCounter;
            if(this.tickCounter > 15) {
               this.unloadImages(1);
               this.game.introState = 4;
            }
         }
      case 2:
      case 3:
      }

   }

   /**
    * Coordinates assume a 240x320 canvas, with x 120 as the horizontal centre and y 160 as the
    * vertical centre.
    */
   public final void paint(Graphics graphics) {
      // the painter keeps the first Graphics it is given
      if(this.painter.graphics == null) {
         this.painter.graphics = graphics;
      }

      switch(this.state) {
      case 0:
         this.drawFrame(this.painter);
         this.painter.drawImage(this.logoImage, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
         this.painter.drawImage(this.text1Image, 120, 245, Graphics.TOP | Graphics.HCENTER);
         this.painter.drawImage(this.tagImage, 120, 230, Graphics.BOTTOM | Graphics.HCENTER);
         return;
      case 1:
         // Draws backImage in 24 columns at x = 0, 10, ..., 230.
         for(int i = 0; i < 24; ++i) {
            this.painter.drawImage(this.backImage, i * 10, 0, Graphics.TOP | Graphics.LEFT);
         }

         this.painter.drawImage(this.logo2Image, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
         // With splashFrame 0 (phase 0), only logo2 is drawn over the background.
         switch(this.splashFrame) {
         case 1:
            this.painter.drawImage(this.splashImage1, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            return;
         case 2:
            this.painter.drawImage(this.splashImage2, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            return;
         case 3:
            this.painter.drawImage(this.splashImage3, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            return;
         case 4:
            this.painter.drawImage(this.splashImage4, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            return;
         default:
            return;
         }
      case 2:
         this.drawFrame(this.painter);
         this.painter.drawImage(this.text2Image, 120, 160, Graphics.TOP | Graphics.HCENTER);
         return;
      case 3:
         this.drawFrame(this.painter);
         this.painter.drawImage(this.exitMoreImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
      default:
      }
   }

   /**
    * Clears the whole 240x320 area to black, draws the divider line above the soft-key row, and
    * places "no" at the bottom left and "yes" at the bottom right.
    */
   private void drawFrame(GameScreen.Painter painter) {
      painter.graphics.setColor(0);
      painter.graphics.fillRect(0, 0, 240, 320);
      painter.drawImage(this.lineImage, 120, 270, Graphics.BOTTOM | Graphics.HCENTER);
      painter.drawImage(this.noImage, 20, 310, Graphics.BOTTOM | Graphics.LEFT);
      painter.drawImage(this.yesImage, 220, 310, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Each field is loaded only if it is still null. The "movegame" image from group 0 is never
    * cleared by unloadImages, so getMoveGameImage keeps returning it after screen 0 is gone.
    */
   private void loadImages(int group) {
      switch(group) {
      case 0:
         this.logoImage = loadImage(this.logoImage, "g_logo1");
         this.tagImage = loadImage(this.tagImage, "g_tag");
         this.yesImage = loadImage(this.yesImage, "g_yes1");
         this.noImage = loadImage(this.noImage, "g_no1");
         this.lineImage = loadImage(this.lineImage, "g_line");
         this.text1Image = loadImage(this.text1Image, "g_text1");
         this.moveGameImage = loadImage(this.moveGameImage, "movegame");
         return;
      case 1:
         this.backImage = loadImage(this.backImage, "g_back");
         this.logo2Image = loadImage(this.logo2Image, "g_logo2");
         this.splashImage1 = loadImage(this.splashImage1, "g_splashImage1");
         this.splashImage2 = loadImage(this.splashImage2, "g_splashImage2");
         this.splashImage3 = loadImage(this.splashImage3, "g_splashImage3");
         this.splashImage4 = loadImage(this.splashImage4, "g_splashImage4");
         return;
      case 2:
         this.yesImage = loadImage(this.yesImage, "g_yes2");
         this.noImage = loadImage(this.noImage, "g_no2");
         this.lineImage = loadImage(this.lineImage, "g_line");
         this.text2Image = loadImage(this.text2Image, "g_text2");
         return;
      case 3:
         this.yesImage = loadImage(this.yesImage, "g_yes3");
         this.noImage = loadImage(this.noImage, "g_no3");
         this.lineImage = loadImage(this.lineImage, "g_line");
         this.exitMoreImage = loadImage(this.exitMoreImage, "g_exitmore");
      default:
      }
   }

   /**
    * Group 2 leaves lineImage in place, so group 3 reuses the same "g_line" image without
    * reloading it.
    */
   private void unloadImages(int group) {
      switch(group) {
      case 0:
         this.logoImage = null;
         this.tagImage = null;
         this.text1Image = null;
         this.yesImage = null;
         this.noImage = null;
         this.lineImage = null;
         return;
      case 1:
         this.backImage = null;
         this.logo2Image = null;
         this.splashImage1 = null;
         this.splashImage2 = null;
         this.splashImage3 = null;
         this.splashImage4 = null;
         return;
      case 2:
         this.text2Image = null;
         this.yesImage = null;
         this.noImage = null;
         return;
      case 3:
         this.yesImage = null;
         this.noImage = null;
         this.lineImage = null;
         this.exitMoreImage = null;
      default:
      }
   }

   private static Image loadImage(Image image, String name) {
      if(image == null) {
         image = createImage(name);
      }

      return image;
   }

   /**
    * The path is built as "/g/" + name + resourceExt, so "g_tag" becomes "/g/g_tag.io". An
    * IOException gives null, and the Painter skips null images.
    */
   private static Image createImage(String name) {
      Image image = null;

      try {
         image = Image.createImage(new StringBuffer().append("/g/").append(name).append(resourceExt).toString());
      } catch (IOException e) {
         e.printStackTrace();
      }

      return image;
   }

   /**
    * Returns false when platformRequest throws, and true otherwise.
    */
   public static boolean openUrl(MIDlet midlet, String url) {
      boolean success = true;

      try {
         midlet.platformRequest(url);
      } catch (Exception e) {
         success = false;
         e.printStackTrace();
      }

      return success;
   }

   /**
    * A relative resource name is resolved against this class's package, which is the default
    * package here, so "sound1.mid" comes from the archive root. The player is realized and
    * prefetched up front. On any failure the error and name are printed and null is returned, so
    * no music is started.
    */
   private Player createPlayer(String name) {
      Player player = null;

      try {
         player = Manager.createPlayer(this.getClass().getResourceAsStream(name), "audio/midi");
         player.realize();
         player.prefetch();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(new StringBuffer().append("\u521b\u5efa\u58f0\u97f3\u6587\u4ef6\u9519\u8bef\uff01").append(name).toString());
      }

      return player;
   }

   /**
    * Only a player that is not already closed is closed and cleared. A closed player stays
    * referenced.
    */
   public final void stopMusic() {
      if(this.midiPlayer != null && this.midiPlayer.getState() != Player.CLOSED) {
         this.midiPlayer.close();
         this.midiPlayer = null;
      }

   }

   public final Image getMoveGameImage() {
      return this.moveGameImage;
   }

   // draws images, skipping the ones that failed to load
   final class Painter {
      Graphics graphics;

      public final void drawImage(Image image, int x, int y, int anchor) {
         if(image != null) {
            this.graphics.drawImage(image, x, y, anchor);
         }

      }
   }

   final class MediaEndListener implements PlayerListener {
      public final void playerUpdate(Player player, String event, Object eventData) {
         // "endOfMedia" is the standard PlayerListener end-of-media event, so the player is
         // released once its single play has finished.
         if("endOfMedia".equals(event)) {
            GameScreen.this.stopMusic();
         }

      }
   }
}
