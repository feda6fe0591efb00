/**
 * Constructing one stores the host and target canvases. It then gives the target new stage, view,
 * menu renderer, panel, tile renderer and menu objects, each built on the target.
 */
public final class GameRenderer {
   GameCanvas2 host = null;
   GameCanvas game = null;

   public GameRenderer(GameCanvas2 host, GameCanvas target) {
      this.host = host;
      this.game = target;
      this.game.stage = new StageHolder(this.game);
      this.game.view = new ViewHolder(this.game);
      this.game.menuRenderer = new MenuRenderer(this.game);
      this.game.panel = new PanelPainter(this.game);
      this.game.scene = new TileRenderer(this.game);
      this.game.menu = new Menu(this.game);
   }
}
