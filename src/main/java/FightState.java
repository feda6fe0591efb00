/*
 * Combat figures, plus a growable pool of slots held in parallel arrays indexed by slot number. A
 * slot is free while its effectAnim entry is -1. allocate claims the first free slot, adding one
 * more slot when none is free. The slot arrays are not created here, so they must be assigned
 * before allocate is called.
 */
import java.util.Vector;

public final class FightState {

	public int reserveSlots;

	public int partySize;

	public int defaultSprite;

	public int commandSprite;

	public int activeSprite;

	public int menuSprite;

	public int menuActiveSprite;

	public int highlightSprite;

	public int hpIcon;

	public int mpIcon;

	public int digitSprite;

	public int rewardSprite;

	public int dropSprite;

	public int leftSoftkeySprite;

	public int rightSoftkeySprite;

	int[] unitIds;

	int[] animId;

	int[] animFrame;

	int[] animDelay;

	int[] animFrameTicks;

	int[] animTick;

	int[] posX;

	int[] posY;

	int[][] statusIcons;

	int[][] statusTurns;

	int[][] statusValues;

	int[][] stats;

	int[][] pivotY;

	int[] effectAnim;

	int[] effectFrame;

	int[] effectLoop;

	int[] effectDelay;

	int[] effectTick;

	int[] effectFrameTicks;

	int[] effectX;

	int[] effectY;

	int[] castTotal;

	int[] castDone;

	int[] skillCursor;

	int[] attackTotal;

	int[] attackDone;

	Vector[] skillLists;

	int flashMode;

	boolean escapeOk;

	boolean[] defending;

	int[] expTable;

	Marker marker;

	int[] curSkills;

	public FightState() {
		reserveSlots = 5;
		partySize = 2;
		flashMode = -1;
		escapeOk = true;
		curSkills = new int[0];
		expTable = null;
	}

	/**
	 * A negative anim is ignored. Frame ticks of zero or less are stored as 1.
	 */
	public final void allocate(int anim, int delay, int frameTicks, int x, int y) {
		if (anim < 0) {
			return;
		}
		int slot = this.findFreeSlot();
		this.effectAnim[slot] = anim;
		this.effectFrame[slot] = 1;
		this.effectLoop[slot] = 0;
		this.effectDelay[slot] = delay;
		if (frameTicks > 0) {
			this.effectFrameTicks[slot] = frameTicks;
		} else {
			this.effectFrameTicks[slot] = 1;
		}
		this.effectTick[slot] = 0;
		this.effectX[slot] = x;
		this.effectY[slot] = y;
	}

	// Returns the first slot whose effectAnim is -1, growing the slot arrays by one if none is free
	private int findFreeSlot() {
		for(int index = 0; index < this.effectAnim.length; ++index) {
			if (this.effectAnim[index] == -1) {
				return index;
			}
		}

		// Only the eight arrays that allocate writes are grown. The new last slot reads -1, so the
		// recursive call returns it. For example, with 3 slots all in use, the pool grows to 4 and
		// slot 3 is returned.
		int newLength = this.effectAnim.length + 1;
		if (newLength > this.effectAnim.length) {
			this.effectAnim = copy(this.effectAnim, emptySlots(newLength));
			this.effectFrame = copy(this.effectFrame, emptySlots(newLength));
			this.effectLoop = copy(this.effectLoop, emptySlots(newLength));
			this.effectDelay = copy(this.effectDelay, emptySlots(newLength));
			this.effectFrameTicks = copy(this.effectFrameTicks, emptySlots(newLength));
			this.effectTick = copy(this.effectTick, emptySlots(newLength));
			this.effectX = copy(this.effectX, emptySlots(newLength));
			this.effectY = copy(this.effectY, emptySlots(newLength));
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
