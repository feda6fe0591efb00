/**
 * Groups level, profession, skill and stat fields with display text.
 */
public final class Marker {
    int maxLevel = 1;
    int[] nextProfessions;
    int[] skillIds;
    int[] stats;
    int professionId = -1;
    int index = -1;
    String text = "";
}
