/**
 * Plain holder of profile text and int tables with no behaviour; menuSprites entries 23 and 24
 * supply the sprite ids of the menu's back and next buttons.
 */
public final class Profile {

   public String name = "";
   public int[] menuSprites = new int[26];
   public int[] defense = new int[26];
   public int[] speed = new int[26];
   int menuItemCount = 7;
   public String helpText = "";
   public String searchText = "";
   public String tipText = "";
   public String promptText = "";
   public String[] labels = new String[4];
   public String[] inputs = new String[2];
   public String quitText = "";
   public int[] spriteIds = null;
   public int[] scores = null;
   public int[] stats = null;
}
