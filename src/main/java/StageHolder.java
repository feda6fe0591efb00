/**
 * Holds the GameCanvas passed at construction; no other behaviour.
 */
public final class StageHolder {
   public StageHolder(GameCanvas game) {
      this.game = game;
   }

   GameCanvas game = null;
}
