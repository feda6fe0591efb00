/**
 * Plain data record for one event page. Its scalar fields start at -1 or 0. Its array fields (ids,
 * timings, codes, colours, texts) stay null or unset, because this class never assigns them.
 */
public final class EventPage {

	public int pageId;

	public int frameCount = -1;

	short triggerId;

	short endFrame;

	byte state = -1;

	short speed;

	byte loopMode = 0;

	short[] stepIds;

	byte pending = 0;

	short[] targetIds;

	int[] scores;

	byte phase = 0;

	short[] offsets;

	int[] tileIds;

	byte repeat;

	byte direction;

	byte flags = 0;

	short[] spriteIds;

	byte mode = 0;

	short[] timings;

	short startX;

	short startY;

	short endX;

	short endY;

	short radius;

	short width;

	short parentId = -1;

	short kindId = -1;

	short lastIndex = -1;

	short slot = -1;

	short tick = -1;

	short subId = -1;

	byte[] codes = null;

	byte[] args = null;

	short[] params = null;

	int[] colors = null;

	StringBuffer[] texts = null;
}
