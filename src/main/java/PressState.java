/**
 * Reads and clears the keyHit and keyHeld arrays reached through game. hasAnyFlag and
 * firstFlagIndex scan only keyHit, isActive is true when a key is hit or held, clearFlags resets
 * hits only, and clearAll resets both.
 */
public final class PressState {
   GameCanvas game = null;

   public final boolean hasAnyFlag() {
      int length = this.game.keyHit.length;

      for(int index = 0; index < length; ++index) {
         if(this.game.keyHit[index]) {
            return true;
         }
      }

      return false;
   }

   public final boolean isActive(byte key) {
      return this.game.keyHit[key] | this.game.keyHeld[key];
   }

   public final boolean isFlagged(byte key) {
      return this.game.keyHit[key];
   }

   public final int firstFlagIndex() {
      int length = this.game.keyHit.length;

      for(int index = 0; index < length; ++index) {
         if(this.game.keyHit[index]) {
            return index;
         }
      }

      return -1;
   }

   public final void clearFlags() {
      int length = this.game.keyHit.length;

      for(int index = 0; index < length; ++index) {
         this.game.keyHit[index] = false;
      }

   }

   /**
    * Uses keyHeld's length for both arrays, so keyHit must be at least as long.
    */
   public final void clearAll() {
      int length = this.game.keyHeld.length;

      for(int index = 0; index < length; ++index) {
         this.game.keyHeld[index] = false;
         this.game.keyHit[index] = false;
      }

   }

   public PressState(GameCanvas game) {
      this.game = game;
   }
}
