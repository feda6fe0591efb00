public final class ItemTable2 {
    short[] group;
    String[] names;
    short[] levelOf;
    byte[] flags;
    byte[] layer;
    int[] ticks;
    byte[] kind;
    short[] link;
    short[] count;
    short[][] frames;
    int[][] frameTimes;
    int[][] offsets;
    short[] currentState;
    short[] imageId;
    short[] animId;
    short[] parent;
    short[] tint;
    short[] width;
    short[] height;
    short[] idleAnim;
    short[] speed;
    short[] delay;
    short[] pivotX;
    short[] pivotY;
    short[] spawnX;
    short[] spawnY;
    short[] target;
    short[] hitbox;
    short[] hitLayer;
    short[] shadow;
    short[] sound;
    short[] nameId;
    short[] style;
    short[] rotation;
    short[] scale;
    short[] alpha;
    short[] blend;
    short[] mask;

	short[] cost;

	short[] rank;
	boolean[] visible;
	short[][] slotIds = null;
	short[][] secondaryList = null;
	int[][] extras = null;
	int[][] statBonus;
	int[][] weights;

	public final void allocate(int count) {
		group = new short[count];
		names = new String[count];
		levelOf = new short[count];
		flags = new byte[count];
		layer = new byte[count];
		ticks = new int[count];
		kind = new byte[count];
		link = new short[count];
		this.count = new short[count];
		frames = new short[count][];
		frameTimes = new int[count][];
		offsets = new int[count][];
		currentState = new short[count];
		imageId = new short[count];
		animId = new short[count];
		parent = new short[count];
		tint = new short[count];
		width = new short[count];
		height = new short[count];
		idleAnim = new short[count];
		speed = new short[count];
		delay = new short[count];
		pivotX = new short[count];
		pivotY = new short[count];
		spawnX = new short[count];
		spawnY = new short[count];
		target = new short[count];
		hitbox = new short[count];
		hitLayer = new short[count];
		shadow = new short[count];
		sound = new short[count];
		nameId = new short[count];
		style = new short[count];
		rotation = new short[count];
		scale = new short[count];
		alpha = new short[count];
		blend = new short[count];
		mask = new short[count];
		cost = new short[count];
		rank = new short[count];
		visible = new boolean[count];
		slotIds = new short[count][7];
		secondaryList = new short[count][];
		extras = new int[count][15];
		statBonus = new int[count][];
		weights = new int[count][];

		for (int index = 0; index < group.length; index++) {
			for (int sub = 0; sub < slotIds[index].length; sub++) {
				slotIds[index][sub] = -1;
			}

			group[index] = -1;
			names[index] = "";
			levelOf[index] = -1;
			flags[index] = 0;
			layer[index] = 1;
			ticks[index] = 0;
			kind[index] = 0;
			link[index] = -1;
			this.count[index] = 0;
			currentState[index] = -1;
			imageId[index] = -1;
			animId[index] = -1;
			parent[index] = -1;
			tint[index] = -1;
			width[index] = -1;
			height[index] = -1;
			idleAnim[index] = -1;
			speed[index] = -1;
			delay[index] = -1;
			pivotX[index] = -1;
			pivotY[index] = -1;
			spawnX[index] = -1;
			spawnY[index] = -1;
			target[index] = -1;
			hitbox[index] = -1;
			hitLayer[index] = -1;
			shadow[index] = -1;
			sound[index] = -1;
			nameId[index] = -1;
			style[index] = -1;
			rotation[index] = -1;
			scale[index] = -1;
			alpha[index] = -1;
			blend[index] = -1;
			mask[index] = -1;
			cost[index] = -1;
			rank[index] = -1;
			visible[index] = false;
		}
	}

	public final short[] snapshot(int index) {
    	 int slot = index;
         short[] result = new short[13];
         result[0] = this.imageId[slot];
         result[1] = this.animId[slot];
         result[2] = this.parent[slot];
         result[3] = this.tint[slot];
         result[4] = this.width[slot];
         result[5] = this.shadow[slot];
         result[6] = this.sound[slot];
         result[7] = this.nameId[slot];
         result[8] = this.style[slot];
         result[9] = this.rotation[slot];
         result[10] = this.scale[slot];
         result[11] = this.alpha[slot];
         result[12] = this.blend[slot];
         return result;
    }
}
