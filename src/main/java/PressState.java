public final class PressState {
   GameCanvas game = null;

   public final boolean hasAnyFlag() {
      int length = this.game.pressed.length;

      for(int index = 0; index < length; ++index) {
         if(this.game.pressed[index]) {
            return true;
         }
      }

      return false;
   }

   public final boolean isActive(byte key) {
      return this.game.pressed[key] | this.game.latched[key];
   }

   public final boolean isFlagged(byte key) {
      return this.game.pressed[key];
   }

   public final int firstFlagIndex() {
      int length = this.game.pressed.length;

      for(int index = 0; index < length; ++index) {
         if(this.game.pressed[index]) {
            return index;
         }
      }

      return -1;
   }

   public final void clearFlags() {
      int length = this.game.pressed.length;

      for(int index = 0; index < length; ++index) {
         this.game.pressed[index] = false;
      }

   }

   public final void clearAll() {
      int length = this.game.latched.length;

      for(int index = 0; index < length; ++index) {
         this.game.latched[index] = false;
         this.game.pressed[index] = false;
      }

   }

   public PressState(GameCanvas game) {
      this.game = null;
      this.game = game;
   }
}
