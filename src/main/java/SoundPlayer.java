/*
 * Plays MIDI and WAV sound resources through MMAPI players, kept in the parallel arrays names and
 * players with count live entries. play checks the track name and records it on the game. It
 * returns early if that track is already playing, and otherwise stops players with the same
 * extension. With maxCount at 1, it also clears the list before adding. It then reuses or creates
 * a player and starts it with the requested loop count. loadTrack builds the player from the file
 * extension and sets its volume on some device types. stopAll closes every player but keeps the
 * names.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   GameCanvas game = null;
   boolean enabled = true;
   private int count = 0;
   /**
    * With a limit of 1, each new track replaces the single cached entry.
    */
   private int maxCount = 1;
   private Player[] players;
   private String[] names;
   private int volume = 60;
   private int current = 0;

   public SoundPlayer(GameCanvas game) {
      this.game = game;
   }

   private void loadTrack(int index) {
      try {
         InputStream input = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.names[index]).toString());
         if(input == null) {
            input = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.names[index]).toString());
         }

         // The type comes from the last three characters of the name: "mid" and "idi" (".midi")
         // map to "midi", and "wav" maps to "x-wav". Anything else is used as it is, so "a.mp3"
         // would request "audio/mp3".
         String type = this.names[index].substring(this.names[index].length() - 3).toLowerCase();
         if(!type.equals("mid") && !type.equals("idi")) {
            if(type.equals("wav")) {
               type = "x-wav";
            }
         } else {
            type = "midi";
         }

         this.players[index] = Manager.createPlayer(input, new StringBuffer().append("audio/").append(type).toString());
         this.players[index].realize();
         this.players[index].prefetch();
         // Device types 1 to 4 skip the volume step. Type 0 sets the volume to 50 (kept for later
         // tracks), and any other type uses the current value, which starts at 60.
         if(this.game.deviceType == 2 || this.game.deviceType == 3 || this.game.deviceType == 4) {
            return;
         }

         if(this.game.deviceType == 1) {
            return;
         }

         if(this.game.deviceType == 0) {
            this.volume = 50;
         }

         VolumeControl control = (VolumeControl)this.players[index].getControl("VolumeControl");
         if(control != null) {
            control.setLevel(this.volume);
            return;
         }

         // With no VolumeControl, the track plays at the device default, and the message is both
         // printed and passed to game.setEntry with 2.
         System.out.println(new StringBuffer().append(this.names[index]).append(" VolumeControl is null").toString());
         this.game.setEntry(new StringBuffer().append(this.names[index]).append(" VolumeControl is null").toString(), 2);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void play(String track) {
      // A loop count of -1 means the track repeats until it is stopped.
      this.play(track, -1);
   }

   public final void play(String track, int loops) {
      // Empty names, null names and the literal text "null" are ignored. Only names ending in
      // ".mid", "midi" or ".wav" play, and only while sound is enabled.
      if(track != null && track.length() != 0 && !track.equals("null")) {
         String suffix = track.substring(track.length() - 4).toLowerCase();
         if((suffix.equals(".mid") || suffix.equals("midi") || suffix.equals(".wav")) && this.enabled) {
            this.game.currentTrack = track;
            this.game.trackLoops = loops;

            try {
               // Returning early while the same track is in the STARTED state lets callers repeat
               // play without restarting the sound.
               if(this.current >= 0 && this.names != null && this.players != null && this.players[this.current] != null && track.equals(this.names[this.current]) && this.players[this.current].getState() == Player.STARTED) {
                  return;
               }

               // A new track with the same three-character extension as the current one stops all
               // players first, so two MIDI files never play at once.
               if(this.current >= 0 && this.names != null && track.substring(track.length() - 3, track.length()).equals(this.names[this.current].substring(this.names[this.current].length() - 3, this.names[this.current].length()))) {
                  this.stopAll();
               }

               // Trace with maxCount 1: the first call finds count 0, appends at index 0 and
               // raises count to 1. A second call finds count 1, stops all, resets count to 0, and
               // loads the new track into slot 0.
               if(this.count >= this.maxCount) {
                  this.stopAll();
                  this.count = 0;
               }

               // The arrays are grown by one and the old entries copied. If an existing name
               // matches, the loop breaks early, the grown copies are discarded, and the old
               // arrays are kept. A player closed by stopAll is reloaded in place.
               Player[] newPlayers = new Player[this.count + 1];
               String[] newNames = new String[this.count + 1];

               int index;
               for(index = 0; index < this.count; ++index) {
                  if(this.players != null) {
                     newPlayers[index] = this.players[index];
                  }

                  if(this.names != null) {
                     newNames[index] = this.names[index];
                  }

                  if(this.names[index].equals(track)) {
                     if(this.players[index] == null) {
                        this.loadTrack(index);
                        newPlayers[index] = this.players[index];
                     }
                     break;
                  }
               }

               // track not loaded yet: append it to the lists
               if(index >= this.count) {
                  newNames[index] = track;
                  this.names = newNames;
                  this.players = newPlayers;
                  this.loadTrack(index);
                  this.count++;
               }

               this.current = index;
               // Exceptions here and from a failed load, including a null player, are caught by
               // the surrounding try, so the track is then silent.
               this.players[this.current].setLoopCount(loops);
               this.players[this.current].start();
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      }
   }

   /**
    * current becomes -1 (when count is above 0), so play's same-track checks are skipped until the
    * next start. count is not reset here, and names stay so that a stopped track can be reloaded.
    */
   public final void stopAll() {
      for(int i = 0; i < this.count; ++i) {
         try {
            this.current = -1;
            if(this.players != null && this.players[i] != null) {
               this.players[i].stop();
               this.players[i].deallocate();
               this.players[i].close();
               this.players[i] = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }
}
