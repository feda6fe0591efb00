/*
 * Combat figures, plus a growable pool of slots held in parallel arrays indexed by slot number. A
 * slot is free while its slotKind entry is -1. allocate claims the first free slot, adding one
 * more slot when none is free. The slot arrays are not created here, so they must be assigned
 * before allocate is called.
 */
import java.util.Vector;

public final class FightState {

	public int initialCount;

	public int initialLevel;

	public int attackPower;

	public int defense;

	public int speed;

	public int hitCount;

	public int criticalRate;

	public int magic;

	public int turn;

	public int gold;

	public int exp;

	public int level;

	public int hp;

	public int mp;

	public int maxHp;

	int[] slotTargets;

	int[] slotRounds;

	int[] slotHits;

	int[] slotDamage;

	int[] slotCounts;

	int[] slotLinks;

	int[] slotSpeeds;

	int[] slotY;

	int[][] slotLayouts;

	int[][] slotPaths;

	int[][] slotGroups;

	int[][] slotBuffers;

	int[][] slotTables;

	int[] slotKind;

	int[] slotState;

	int[] slotTimer;

	int[] slotX;

	int[] slotFlags;

	int[] slotWidth;

	int[] slotParam;

	int[] slotExtra;

	int[] slotHeights;

	int[] slotColors;

	int[] slotLevels;

	int[] slotIds;

	int[] slotMaxes;

	Vector[] slotQueues;

	int selectedSlot;

	boolean enabled;

	boolean[] slotDone;

	int[] slotTags;

	Marker marker;

	int[] slotScores;

	public FightState() {
		new Vector();
		new Vector();
		initialCount = 5;
		initialLevel = 2;
		selectedSlot = -1;
		enabled = true;
		slotTags = null;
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
		this.slotState[slot] = 1;
		this.slotTimer[slot] = 0;
		this.slotX[slot] = x;
		if (width > 0) {
			this.slotWidth[slot] = width;
		} else {
			this.slotWidth[slot] = 1;
		}
		this.slotFlags[slot] = 0;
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
			this.slotState = copy(this.slotState, emptySlots(newLength));
			this.slotTimer = copy(this.slotTimer, emptySlots(newLength));
			this.slotX = copy(this.slotX, emptySlots(newLength));
			this.slotWidth = copy(this.slotWidth, emptySlots(newLength));
			this.slotFlags = copy(this.slotFlags, emptySlots(newLength));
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
