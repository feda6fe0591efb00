/**
 * Plain record for one entry. Its ids and flash mode start at -1, and its text fields start as
 * empty strings. The two string arrays start null. It has no behaviour of its own.
 */
public final class SkillEntry {

	short skillId = -1;

	String label = "";

	short learnLevel = 1;

	byte targetSide = 0;

	byte targetKind = 0;

	byte damageKind = 0;

	short screenAnim = -1;

	short casterEffectAnim = -1;

	short targetAnim = -1;

	byte flashMode = -1;

	boolean targetsDead = false;

	boolean clearsStatus = false;

	boolean repeats;

	byte castCount;

	boolean hasCritBonus;

	byte critBonus;

	boolean flip;

	int delay;

	boolean fadeIn;

	int duration;

	boolean canStun;

	byte stunChance = 0;

	byte stunTurns;

	boolean canPoison;

	byte poisonChance = 0;

	String description = "";

	String costKeys = "";

	String altText = "";

	String soundName = "";

	String costValues = "";

	String effectKeys = "";

	String bgName = "";

	String voiceName = "";

	String effectValues = "";

	String[] statCosts = null;

	String[] statEffects = null;
}
