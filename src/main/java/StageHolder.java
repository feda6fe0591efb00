public final class StageHolder {
   public StageHolder(GameCanvas game) {
      this.game = null;
      this.game = game;
   }

   GameCanvas game = null;
}
