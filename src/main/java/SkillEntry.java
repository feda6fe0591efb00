/**
 * Plain record for one entry. Its index fields and layer start at -1, and its text fields start as
 * empty strings. The two string arrays start null. It has no behaviour of its own.
 */
public final class SkillEntry {

	short entryId = -1;

	String title = "";

	short sceneIndex = 1;

	byte mode = 0;

	byte kind = 0;

	byte weight = 0;

	short leftIndex = -1;

	short rightIndex = -1;

	short centerIndex = -1;

	byte layer = -1;

	boolean autoPlay = false;

	boolean skippable = false;

	boolean locked;

	byte emotion;

	boolean isNarration;

	byte shake;

	boolean flip;

	int delay;

	boolean fadeIn;

	int duration;

	boolean isChoice;

	byte frame = 0;

	byte group;

	boolean isEnd;

	byte channel = 0;

	String speakerName = "";

	String textLine = "";

	String altText = "";

	String soundName = "";

	String portraitName = "";

	String effectName = "";

	String bgName = "";

	String voiceName = "";

	String extraText = "";

	String[] lineTexts = null;

	String[] lineTags = null;
}
