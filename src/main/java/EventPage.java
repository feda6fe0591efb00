/**
 * Plain data record for one event page. Its scalar fields start at -1 or 0. Its array fields (ids,
 * timings, codes, colours, texts) stay null or unset, because this class never assigns them.
 */
public final class EventPage {

	public int pageId;

	public int spriteId = -1;

	short npcId;

	short endFrame;

	byte modeOffset = -1;

	short mapCheck;

	byte conditionCount = 0;

	short[] conditionIds;

	byte actionCount = 0;

	short[] actionIds;

	int[] actionArgs;

	byte triggerCount = 0;

	short[] triggerIds;

	int[] triggerArgs;

	byte flagIndex;

	byte pressIndex;

	byte dialogCount = 0;

	short[] dialogIds;

	byte itemCount = 0;

	short[] itemIds;

	short hasRange;

	short rectX;

	short rectY;

	short rectW;

	short rectH;

	short width;

	short moveIndex = -1;

	short lastIndex = -1;

	short objectIndex = -1;

	short moveResult = -1;

	short lastResult = -1;

	short objectResult = -1;

	byte[] codes = null;

	byte[] byteArgs = null;

	short[] shortArgs = null;

	int[] intArgs = null;

	StringBuffer[] texts = null;
}
