/*
 * Prints messages to standard output and keeps them in a static history. After any mute call,
 * logging stops entirely.
 */
import java.util.Vector;

public final class Log {
   private static int muteLevel = 0;
   private static Vector history = new Vector();

   private Log() {
   }

   public static void mute(int level) {
      muteLevel = 2;
   }

   public static void info(Object message) {
      if (muteLevel > 0) {
         return;
      }
      System.out.println(message);
      history.addElement(message);
   }
}
