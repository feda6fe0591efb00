/**
 * Holds entries as parallel arrays, where one index selects the same entry in every array. Every
 * array field starts out null, so allocate must run before anything is read. allocate sizes each
 * array to the entry count and writes the defaults. snapshot then copies thirteen image and
 * animation ids of one entry into a new array.
 */
public final class ItemTable2 {
    short[] ids;
    String[] names;
    short[] professionId;
    byte[] flags;
    byte[] layer;
    int[] ticks;
    byte[] kind;
    short[] link;
    short[] dropCount;
    /**
     * Rows of these three jagged arrays stay null after allocate, while dropCount starts at zero,
     * so callers must create a row before indexing into it.
     */
    short[][] dropItemIds;
    int[][] dropChances;
    int[][] dropAmounts;
    /**
     * The world renderer reads this value as an index into image widths and heights for kind-3
     * sprites, so the -1 default is not a valid index there.
     */
    short[] currentState;
    short[] imageId;
    short[] idleUpAnim;
    short[] upAnimSet1;
    short[] upAnimSet2;
    short[] idleLeftAnim;
    short[] height;
    short[] idleAnim;
    short[] attackAnim;
    short[] castAnim;
    short[] hurtAnim;
    short[] deathAnim;
    short[] spawnX;
    short[] spawnY;
    short[] target;
    short[] hitbox;
    short[] hitLayer;
    short[] leftAnimSet1;
    short[] leftAnimSet2;
    short[] idleRightAnim;
    short[] rightAnimSet1;
    short[] rightAnimSet2;
    short[] idleDownAnim;
    short[] downAnimSet1;
    short[] downAnimSet2;
    short[] headIcon;

	short[] levelUpPortrait;

	short[] rank;
	boolean[] visible;
	/**
	 * allocate gives each entry seven slots, each set to -1.
	 */
	short[][] slotIds = null;
	short[][] secondaryList = null;
	/**
	 * allocate gives each entry fifteen ints, left at zero.
	 */
	int[][] extras = null;
	int[][] statBonus;
	int[][] weights;

	/**
	 * Replaces every array, so any earlier contents are dropped. A count of zero gives empty
	 * arrays and skips the loop, and a negative count throws NegativeArraySizeException.
	 */
	public final void allocate(int count) {
		ids = new short[count];
		names = new String[count];
		professionId = new short[count];
		flags = new byte[count];
		layer = new byte[count];
		ticks = new int[count];
		kind = new byte[count];
		link = new short[count];
		this.dropCount = new short[count];
		dropItemIds = new short[count][];
		dropChances = new int[count][];
		dropAmounts = new int[count][];
		currentState = new short[count];
		imageId = new short[count];
		idleUpAnim = new short[count];
		upAnimSet1 = new short[count];
		upAnimSet2 = new short[count];
		idleLeftAnim = new short[count];
		height = new short[count];
		idleAnim = new short[count];
		attackAnim = new short[count];
		castAnim = new short[count];
		hurtAnim = new short[count];
		deathAnim = new short[count];
		spawnX = new short[count];
		spawnY = new short[count];
		target = new short[count];
		hitbox = new short[count];
		hitLayer = new short[count];
		leftAnimSet1 = new short[count];
		leftAnimSet2 = new short[count];
		idleRightAnim = new short[count];
		rightAnimSet1 = new short[count];
		rightAnimSet2 = new short[count];
		idleDownAnim = new short[count];
		downAnimSet1 = new short[count];
		downAnimSet2 = new short[count];
		headIcon = new short[count];
		levelUpPortrait = new short[count];
		rank = new short[count];
		visible = new boolean[count];
		slotIds = new short[count][7];
		// These rows stay null, unlike slotIds and extras, which get fixed-length rows.
		secondaryList = new short[count][];
		extras = new int[count][15];
		statBonus = new int[count][];
		weights = new int[count][];

		// ids.length equals count, so this visits every entry once.
		for (int index = 0; index < ids.length; index++) {
			for (int sub = 0; sub < slotIds[index].length; sub++) {
				slotIds[index][sub] = -1;
			}

			ids[index] = -1;
			// Names default to an empty string rather than null.
			names[index] = "";
			professionId[index] = -1;
			flags[index] = 0;
			// Layer defaults to 1, while most other fields default to -1 or 0.
			layer[index] = 1;
			ticks[index] = 0;
			kind[index] = 0;
			link[index] = -1;
			this.dropCount[index] = 0;
			currentState[index] = -1;
			imageId[index] = -1;
			idleUpAnim[index] = -1;
			upAnimSet1[index] = -1;
			upAnimSet2[index] = -1;
			idleLeftAnim[index] = -1;
			height[index] = -1;
			idleAnim[index] = -1;
			attackAnim[index] = -1;
			castAnim[index] = -1;
			hurtAnim[index] = -1;
			deathAnim[index] = -1;
			spawnX[index] = -1;
			spawnY[index] = -1;
			target[index] = -1;
			hitbox[index] = -1;
			hitLayer[index] = -1;
			leftAnimSet1[index] = -1;
			leftAnimSet2[index] = -1;
			idleRightAnim[index] = -1;
			rightAnimSet1[index] = -1;
			rightAnimSet2[index] = -1;
			idleDownAnim[index] = -1;
			downAnimSet1[index] = -1;
			downAnimSet2[index] = -1;
			headIcon[index] = -1;
			levelUpPortrait[index] = -1;
			rank[index] = -1;
			visible[index] = false;
		}
	}

	/**
	 * The result is a new array, so writing to it does not change the table. Its order is imageId,
	 * then the idle, set 1 and set 2 ids for up, left, right and down. An index outside the table
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public final short[] snapshot(int index) {
    	 int slot = index;
         short[] result = new short[13];
         result[0] = this.imageId[slot];
         result[1] = this.idleUpAnim[slot];
         result[2] = this.upAnimSet1[slot];
         result[3] = this.upAnimSet2[slot];
         result[4] = this.idleLeftAnim[slot];
         result[5] = this.leftAnimSet1[slot];
         result[6] = this.leftAnimSet2[slot];
         result[7] = this.idleRightAnim[slot];
         result[8] = this.rightAnimSet1[slot];
         result[9] = this.rightAnimSet2[slot];
         result[10] = this.idleDownAnim[slot];
         result[11] = this.downAnimSet1[slot];
         result[12] = this.downAnimSet2[slot];
         return result;
    }
}
