public final class Marker {
    int scale = 1;
    int[] coords;
    int[] xs;
    int[] sizesList;
    int priority = -1;
    int index = -1;
    String text = "";
}
