/**
 * Constructing one stores the host and target canvases. It then gives the target new stage, view,
 * menu renderer, panel, tile renderer and menu objects, each built on the target.
 */
public final class GameRenderer {
   GameCanvas2 host = null;
   GameCanvas target = null;

   public GameRenderer(GameCanvas2 host, GameCanvas target) {
      this.host = host;
      this.target = target;
      this.target.stage = new StageHolder(this.target);
      this.target.view = new ViewHolder(this.target);
      this.target.menuRenderer = new MenuRenderer(this.target);
      this.target.panel = new PanelPainter(this.target);
      this.target.scene = new TileRenderer(this.target);
      this.target.menu = new Menu(this.target);
   }
}
