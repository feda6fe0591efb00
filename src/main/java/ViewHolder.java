/**
 * Holds the GameCanvas passed at construction; no other behaviour.
 */
public final class ViewHolder {
   GameCanvas game = null;

   public ViewHolder(GameCanvas game) {
      this.game = game;
   }
}
