public final class Profile {

   public String name = "";
   public int[] attack = new int[26];
   public int[] defense = new int[26];
   public int[] speed = new int[26];
   int level = 7;
   public String nickname = "";
   public String portrait = "";
   public String title = "";
   public String description = "";
   public String[] slots = new String[4];
   public String[] equipNames = new String[2];
   public String className = "";
   public int[] skillIds = null;
   public int[] scores = null;
   public int[] stats = null;
}
