/**
 * Plain record for one entry. Its index fields and layer start at -1, and its text fields start as
 * empty strings. The two string arrays start null. It has no behaviour of its own.
 */
public final class SkillEntry {

	short skillId = -1;

	String label = "";

	short sceneIndex = 1;

	byte targetSide = 0;

	byte targetKind = 0;

	byte weight = 0;

	short leftSkill = -1;

	short midSkill = -1;

	short extraSkill = -1;

	byte layer = -1;

	boolean requireAlive = false;

	boolean skippable = false;

	boolean useStatus;

	byte statusValue;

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

	String[] costParams = null;

	String[] lineTags = null;
}
