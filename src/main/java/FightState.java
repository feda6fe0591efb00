/*
 * Combat figures, plus a growable pool of slots held in parallel arrays indexed by slot number. A
 * slot is free while its slotKind entry is -1. allocate claims the first free slot, adding one
 * more slot when none is free. The slot arrays are not created here, so they must be assigned
 * before allocate is called.
 */
import java.util.Vector;

public final class FightState {

	public int reserveSlots;

	public int partySize;

	public int defaultSprite;

	public int leftIdx;

	public int activeSprite;

	public int menuSprite;

	public int menuActiveSprite;

	public int highlightSprite;

	public int spawnCap;

	public int cap;

	public int coinSprite;

	public int rewardSprite;

	public int dropSprite;

	public int leftSoftkeySprite;

	public int rightSoftkeySprite;

	int[] label;

	int[] kind;

	int[] hitLayer;

	int[] shadow;

	int[] rank;

	int[] spawnX;

	int[] posX;

	int[] posY;

	int[][] skillSprites;

	int[][] count;

	int[][] effects;

	int[][] visible;

	int[][] pivotY;

	int[] slotKind;

	int[] effectFrame;

	int[] effectLoop;

	int[] effectDelay;

	int[] effectTick;

	int[] slotWidth;

	int[] slotParam;

	int[] slotExtra;

	int[] castTotal;

	int[] castDone;

	int[] skillCursor;

	int[] attackTotal;

	int[] attackDone;

	Vector[] skillLists;

	int shakeMode;

	boolean escapeOk;

	boolean[] defending;

	int[] expTable;

	Marker marker;

	int[] curSkills;

	public FightState() {
		reserveSlots = 5;
		partySize = 2;
		shakeMode = -1;
		escapeOk = true;
		curSkills = new int[0];
		expTable = null;
	}

	/**
	 * A negative kind is ignored. A width of zero or less is stored as 1.
	 */
	public final void allocate(int kind, int x, int width, int param, int extra) {
		if (kind < 0) {
			return;
		}
		int slot = this.findFreeSlot();
		this.slotKind[slot] = kind;
		this.effectFrame[slot] = 1;
		this.effectLoop[slot] = 0;
		this.effectDelay[slot] = x;
		if (width > 0) {
			this.slotWidth[slot] = width;
		} else {
			this.slotWidth[slot] = 1;
		}
		this.effectTick[slot] = 0;
		this.slotParam[slot] = param;
		this.slotExtra[slot] = extra;
	}

	// Returns the first slot whose kind is -1, growing the slot arrays by one if none is free
	private int findFreeSlot() {
		for(int index = 0; index < this.slotKind.length; ++index) {
			if (this.slotKind[index] == -1) {
				return index;
			}
		}

		// Only the eight arrays that allocate writes are grown. The new last slot reads -1, so the
		// recursive call returns it. For example, with 3 slots all in use, the pool grows to 4 and
		// slot 3 is returned.
		int newLength = this.slotKind.length + 1;
		if (newLength > this.slotKind.length) {
			this.slotKind = copy(this.slotKind, emptySlots(newLength));
			this.effectFrame = copy(this.effectFrame, emptySlots(newLength));
			this.effectLoop = copy(this.effectLoop, emptySlots(newLength));
			this.effectDelay = copy(this.effectDelay, emptySlots(newLength));
			this.slotWidth = copy(this.slotWidth, emptySlots(newLength));
			this.effectTick = copy(this.effectTick, emptySlots(newLength));
			this.slotParam = copy(this.slotParam, emptySlots(newLength));
			this.slotExtra = copy(this.slotExtra, emptySlots(newLength));
		}

		return this.findFreeSlot();
	}

	/**
	 * Every entry starts at -1, so new slots count as free.
	 */
	private static int[] emptySlots(int length) {
		int[] slots = new int[length];

		for(int index = 0; index < slots.length; ++index) {
			slots[index] = -1;
		}

		return slots;
	}

	/**
	 * Needs target to be at least as long as source.
	 */
	private static int[] copy(int[] source, int[] target) {
		for(int index = 0; index < source.length; ++index) {
			target[index] = source[index];
		}

		return target;
	}
}
