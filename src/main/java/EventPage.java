/**
 * Plain data record for one event page. Its scalar fields start at -1 or 0. Its array fields (ids,
 * timings, codes, colours, texts) stay null or unset, because this class never assigns them.
 */
public final class EventPage {

	public int pageId;

	public int spriteId = -1;

	short nearMapId;

	short nearSpriteIndex;

	byte modeOffset = -1;

	short mapCheck;

	byte excludedMapCount = 0;

	short[] excludedMapIds;

	byte neededItemCount = 0;

	short[] neededItemIds;

	int[] neededItemMins;

	byte limitedItemCount = 0;

	short[] limitedItemIds;

	int[] itemLimits;

	byte heldKey;

	byte pressIndex;

	byte donePageCount = 0;

	short[] donePageIds;

	byte unstartedPageCount = 0;

	short[] unstartedPageIds;

	short areaMapId;

	short rectX;

	short rectY;

	short rectW;

	short rectH;

	short areaZ;

	short facedImageId = -1;

	short facedAnimId = -1;

	short facedNpcId = -1;

	short facedImageSprite = -1;

	short facedAnimSprite = -1;

	short facedNpcSprite = -1;

	byte[] codes = null;

	byte[] byteArgs = null;

	short[] shortArgs = null;

	int[] intArgs = null;

	StringBuffer[] texts = null;
}
