/*
 * Reads the game's packed binary resources from the jar and writes the results into arrays on the
 * shared GameCanvas: picture headers and image bytes, sprite animation tables, NPC and item
 * tables, fight settings, professions, monster spawns, menu data, event pages, maps and saved
 * games. Loading is driven by the images.needed flags and the queuedSpriteIds list. Map, menu and
 * event loading mark pictures as needed and queue sprite ids, loadOrzDetail turns queued sprites
 * into frame data and marks their pictures, and loadAllImages then decodes exactly the needed
 * pictures and drops the others. loadPicHeaders has to run before anything reads or sets a needed
 * flag, loadOrzData before loadOrzDetail, and the NPC table and menu profile before loadMap.
 * loadSavedGame ties the map and event loaders together when a save is restored or a new game
 * starts.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
  /**
   * The canvas whose fields every loader reads and replaces; it is set once by the constructor,
   * and all loaded state lives there rather than in this object.
   */
  GameCanvas game = null;
  /**
   * Integer sprite ids with no negatives and no duplicates, built up by addUniqueId from maps, the
   * menu and event pages. loadOrzDetail reads it to decide which sprites get frame data; nothing
   * in this class removes entries, so every id queued so far stays selected.
   */
  Vector queuedSpriteIds = new Vector();
  
  public ResourceLoader(GameCanvas parent)
  {
    game = parent;
  }
  
  /**
   * Resets every needed flag, over the length of images.ids, so loadPicHeaders must already have
   * allocated the picture arrays. The flags are set true again by loadMap, loadEvents and
   * loadOrzDetail for whatever the next screen uses.
   */
  public final void clearNeededFlags()
  {
    int upper = game.images.ids.length;
    for (int index = 0; index < upper; index++)
      game.images.needed[index] = false;
  }
  
  /**
   * Reads only the title of "/<name>.map" into game.mapTitle, stepping over the same header fields
   * loadMap reads: map id, the tag characters, width, height and a boolean. A missing resource
   * leaves mapTitle as it was; a read error is swallowed and can leave a partly built title.
   */
  public final void loadMapName(String name)
  {
    try
    {
      DataInputStream fileStream = null;
      InputStream inputStream = getClass().getResourceAsStream("/" + name + ".map");
      if (inputStream != null)
        fileStream = new DataInputStream(inputStream);
      if (fileStream != null)
      {
        fileStream.readUnsignedShort();
        // The tag length is a signed byte and each character is a two-byte readChar, so a length
        // byte above 127 reads as negative and no characters are skipped.
        int magicLength = fileStream.readByte();
        for (int index = 0; index < magicLength; index++)
          fileStream.readChar();
        fileStream.readUnsignedShort();
        fileStream.readUnsignedShort();
        fileStream.readBoolean();
        int titleLength = fileStream.readByte();
        game.mapTitle = "";
        for (int index = 0; index < titleLength; index++)
          game.mapTitle = (new StringBuffer()).append(game.mapTitle).append(fileStream.readChar()).toString();
        fileStream.close();
        inputStream.close();
      }
      return;
    }
    catch (Exception exception)
    {
      return;
    }
  }
  
  /**
   * Rebuilds game.sprites from "/<name>.map". Objects go into parallel arrays indexed by their own
   * object id, sized one larger than the object count so the spare last slot can take the hero
   * carried over from the previous map. The fields of the current player slot are saved first, the
   * map is read, event overrides from game.eventList for this map are applied, and NPC objects
   * with no state yet get their idle animation.
   */
  public final void loadMap(String name)
  {
    parseIntOrDefault(name);
    // These defaults stay in force when no sprites exist yet; savedPlayerIndex left at -1 is what
    // later tells the loader that no hero is carried over.
    short savedPlayerSlot = -1;
    short savedPlayerIndex = -1;
    byte savedKind = -1;
    short savedOffsetX = -1;
    short savedOffsetY = -1;
    short savedOffsetZ = -1;
    byte savedDrawLayer = -1;
    short savedSpriteId = -1;
    byte savedFrame = -1;
    byte savedDirection = -1;
    boolean savedHidden = false;
    short[] savedCornerCache = null;
    short[] savedRectCache = null;
    boolean savedRemovable = false;
    short savedLoopsDone = -1;
    int savedLastFrameTime = 0;
    // game.sprites is null on the very first load and after loadSavedGame clears it for a new
    // game, and in both cases nothing is carried into the new map.
    if (game.sprites != null)
    {
      savedPlayerSlot = game.sprites.playerSlot;
      savedPlayerIndex = game.sprites.playerIndex;
      savedKind = game.sprites.kind[savedPlayerSlot];
      savedOffsetX = game.sprites.offsetX[savedPlayerSlot];
      savedOffsetY = game.sprites.offsetY[savedPlayerSlot];
      savedOffsetZ = game.sprites.offsetZ[savedPlayerSlot];
      savedDrawLayer = game.sprites.drawLayer[savedPlayerSlot];
      savedSpriteId = game.sprites.spriteIds[savedPlayerSlot];
      savedFrame = game.sprites.frames[savedPlayerSlot];
      savedDirection = game.sprites.directions[savedPlayerSlot];
      savedHidden = game.sprites.hidden[savedPlayerSlot];
      savedCornerCache = game.sprites.cornerCache[savedPlayerSlot];
      savedRectCache = game.sprites.rectCache[savedPlayerSlot];
      savedRemovable = game.sprites.removable[savedPlayerSlot];
      savedLoopsDone = game.sprites.loopsDone[savedPlayerSlot];
      savedLastFrameTime = game.sprites.lastFrameTimes[savedPlayerSlot];
    }
    // The old sprite set is replaced before the file is opened, so its objects are gone even when
    // the resource is missing or the read fails.
    game.sprites = new SpriteFrame();
    try
    {
      DataInputStream fileStream = null;
      InputStream inputStream = getClass().getResourceAsStream("/" + name + ".map");
      if (inputStream != null)
        fileStream = new DataInputStream(inputStream);
      if (fileStream != null)
      {
        game.mapList = new Vector();
        // The map id read here is the one the event overrides below are matched against, and
        // loadSavedGame writes into the same field.
        game.currentMapId = fileStream.readUnsignedShort();
        int magicLength = fileStream.readByte();
        game.mapTag = "";
        for (int index = 0; index < magicLength; index++)
          game.mapTag = (new StringBuffer()).append(game.mapTag).append(fileStream.readChar()).toString();
        game.mapWidth = fileStream.readUnsignedShort();
        game.mapHeight = fileStream.readUnsignedShort();
        fileStream.readBoolean();
        int titleLength = fileStream.readByte();
        game.mapTitle = "";
        for (int index = 0; index < titleLength; index++)
          game.mapTitle = (new StringBuffer()).append(game.mapTitle).append(fileStream.readChar()).toString();
        int pathLength = fileStream.readByte();
        game.mapPath = "";
        for (int index = 0; index < pathLength; index++)
          game.mapPath = (new StringBuffer()).append(game.mapPath).append(fileStream.readChar()).toString();
        game.overrideSprite = fileStream.readShort();
        int objectCount = 0;
        game.mapPathBackup = game.mapPath;
        // A count of -10 marks an extended header: a short count of tile ids follows, then the
        // real object count as an unsigned short. For example -10, 3, three shorts, then 40 gives
        // 40 objects; any other value is itself the object count.
        if ((objectCount = fileStream.readShort()) == -10)
        {
          int tileCount = fileStream.readShort();
          Vector tileList = new Vector();
          int rawTileId = 0;
          for (int index = 0; index < tileCount; index++)
          {
            rawTileId = fileStream.readShort();
            tileList.addElement(new Integer(rawTileId));
          }
          objectCount = fileStream.readUnsignedShort();
        }
        parseIntOrDefault(name);
        // One slot more than the map has objects; the carried-over hero is written at index
        // objectCount.
        int frameCount = objectCount + 1;
        game.sprites.objectIds = new short[frameCount];
        game.sprites.kind = new byte[frameCount];
        game.sprites.offsetX = new short[frameCount];
        game.sprites.offsetY = new short[frameCount];
        game.sprites.offsetZ = new short[frameCount];
        game.sprites.drawLayer = new byte[frameCount];
        game.sprites.spriteIds = new short[frameCount];
        game.sprites.frames = new byte[frameCount];
        game.sprites.directions = new byte[frameCount];
        game.sprites.hidden = new boolean[frameCount];
        game.sprites.cornerCache = new short[frameCount][];
        game.sprites.rectCache = new short[frameCount][];
        game.sprites.removable = new boolean[frameCount];
        game.sprites.loopsDone = new short[frameCount];
        game.sprites.lastFrameTimes = new int[frameCount];
        // Slots the file never fills keep object id -1, which the rest of the game reads as an
        // empty slot.
        fillMinusOne(game.sprites.objectIds, -1);
        // queueFlags gets one entry per sprite slot, matching the object arrays.
        game.queueFlags = new short[frameCount];
        // maxSrcX tracks the largest object id read; after the increment below it becomes the id
        // given to a carried-over hero, one past every id in the file. firstLayeredIndex counts
        // read order, not ids.
        int maxSrcX = -1;
        int firstLayeredIndex = -1;
        for (int index = 0; index < objectCount; index++)
        {
          // Each record is stored at the index equal to its own id, so ids must lie in
          // 0..objectCount; a larger id throws, the outer catch prints it, and the remaining
          // objects stay unread.
          short tileId = (short)fileStream.readUnsignedShort();
          game.sprites.objectIds[tileId] = tileId;
          if (game.sprites.objectIds[tileId] > maxSrcX)
            maxSrcX = game.sprites.objectIds[tileId];
          // kind and drawLayer are stored as shorts in the file but narrowed to bytes here.
          game.sprites.kind[tileId] = (byte)fileStream.readShort();
          game.sprites.offsetX[tileId] = fileStream.readShort();
          game.sprites.offsetY[tileId] = fileStream.readShort();
          game.sprites.offsetZ[tileId] = fileStream.readShort();
          game.sprites.drawLayer[tileId] = (byte)fileStream.readShort();
          if (game.sprites.drawLayer[tileId] != 0 && firstLayeredIndex == -1)
            firstLayeredIndex = index;
          short spriteId = fileStream.readShort();
          game.sprites.spriteIds[tileId] = spriteId;
          // Every map object starts at frame 1, visible, with both caches null so its corners and
          // rectangle are computed again on first use.
          game.sprites.frames[tileId] = 1;
          game.sprites.hidden[tileId] = false;
          game.sprites.cornerCache[tileId] = null;
          game.sprites.rectCache[tileId] = null;
          // Kind 1 marks one picture needed directly, kind 2 queues its sprite id, and kind 3
          // queues every sprite id that the NPC table's snapshot gives for that NPC; other kinds
          // load nothing.
          switch (game.sprites.kind[tileId])
          {
            case 1:
              game.images.needed[spriteId] = true;
              break;
            case 2:
            case 3:
            {
              // Kinds 2 and 3 share one block, and this test separates them so kind 2 leaves
              // before the NPC snapshot is taken.
              if (game.sprites.kind[tileId] == 2)
              {
                addUniqueId(spriteId);
                break;
              }
              short[] npcSpriteIds = game.npcTable.snapshot(spriteId);
              int spriteCount = npcSpriteIds.length;
              for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++)
                addUniqueId(npcSpriteIds[spriteIndex]);
              break;
            }
            default:
              break;
          }
          // Only the first kind 3 object whose NPC id equals game.currentCharId and whose NPC
          // flags are 0 becomes the player, and only while playerIndex is still negative; its
          // object id becomes both playerIndex and playerSlot and currentFrame restarts at 0.
          if (game.sprites.kind[tileId] == 3 && game.sprites.spriteIds[tileId] == game.currentCharId)
          {
            short npcId = game.sprites.spriteIds[tileId];
            if (game.sprites.playerIndex < 0 && game.npcTable.flags[npcId] == 0)
            {
              game.sprites.playerIndex = game.sprites.objectIds[tileId];
              game.sprites.playerSlot = game.sprites.playerIndex;
              game.currentFrame = 0;
            }
          }
        }
        // Math.max stores 0 when no object had a nonzero draw layer.
        game.sprites.firstLayeredIndex = (short)Math.max(0, firstLayeredIndex);
        // With no objects in the file maxSrcX goes from -1 to 0, so a carried hero gets id 0.
        maxSrcX++;
        if (savedPlayerIndex != -1)
        {
          // the hero who walked in is the player: the map's own hero object leaves the field
          if (game.sprites.playerIndex >= 0)
          {
            game.sprites.hidden[game.sprites.playerIndex] = true;
            game.sprites.objectIds[game.sprites.playerIndex] = -1;
          }
          // The hero's data is written at array index objectCount but given object id maxSrcX, and
          // playerIndex takes that id; the two agree when the file's ids run 0..objectCount-1. For
          // ids 0..9 in a 10-object map, the hero sits at index 10 with id 10.
          game.sprites.playerIndex = (short) maxSrcX;
          game.sprites.playerSlot = savedPlayerSlot;
          game.sprites.objectIds[objectCount] = (short) maxSrcX;
          game.sprites.kind[objectCount] = savedKind;
          game.sprites.offsetX[objectCount] = savedOffsetX;
          game.sprites.offsetY[objectCount] = savedOffsetY;
          game.sprites.offsetZ[objectCount] = savedOffsetZ;
          game.sprites.drawLayer[objectCount] = savedDrawLayer;
          game.sprites.spriteIds[objectCount] = savedSpriteId;
          game.sprites.frames[objectCount] = savedFrame;
          game.sprites.directions[objectCount] = savedDirection;
          game.sprites.hidden[objectCount] = savedHidden;
          game.sprites.cornerCache[objectCount] = savedCornerCache;
          game.sprites.rectCache[objectCount] = savedRectCache;
          game.sprites.removable[objectCount] = savedRemovable;
          game.sprites.loopsDone[objectCount] = savedLoopsDone;
          game.sprites.lastFrameTimes[objectCount] = savedLastFrameTime;
          // The carried hero's animation sprites are queued again so loadOrzDetail keeps their
          // frame data on the new map.
          short[] npcSpriteIds = game.npcTable.snapshot(savedSpriteId);
          int spriteCount = npcSpriteIds.length;
          for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++)
            addUniqueId(npcSpriteIds[spriteIndex]);
        }
        // playerSlot follows playerIndex whenever a player was found in the file or carried over;
        // otherwise it keeps whatever the new SpriteFrame holds.
        if (game.sprites.playerIndex >= 0)
          game.sprites.playerSlot = game.sprites.playerIndex;
        // Eight fixed entries of the menu profile's sprite table are queued on every map load, so
        // loadMenu must have filled game.profile.spriteIds before this runs.
        addUniqueId(game.profile.spriteIds[49]);
        addUniqueId(game.profile.spriteIds[72]);
        addUniqueId(game.profile.spriteIds[73]);
        addUniqueId(game.profile.spriteIds[50]);
        addUniqueId(game.profile.spriteIds[68]);
        addUniqueId(game.profile.spriteIds[67]);
        addUniqueId(game.profile.spriteIds[51]);
        addUniqueId(game.profile.spriteIds[52]);
        fileStream.close();
        inputStream.close();
      }
    }
    catch (Exception exception)
    {
      // After a read error the method still goes on to apply event overrides to whatever arrays
      // were built.
      System.out.println(exception.toString());
    }
    // Only events for the current map with a non-negative spriteIndex are applied; spriteIndex is
    // the object slot that the event rewrites.
    for (int index = 0; index < game.eventList.size(); index++)
    {
      TileData eventData = (TileData)game.eventList.elementAt(index);
      if (eventData == null || eventData.spriteIndex < 0 || eventData.mapId != game.currentMapId)
        continue;
      short tileId = eventData.spriteIndex;
      if (tileId < 0)
        continue;
      // A non-negative type replaces the object's kind, and a negative spriteId turns any such
      // override into type 4, which hides the object and clears its object and sprite ids. Types 1
      // to 3 load resources the same way as the map loop and restart the animation counters at 1.
      if (eventData.type >= 0)
      {
        if (eventData.spriteId < 0)
          eventData.type = 4;
        game.sprites.kind[tileId] = eventData.type;
        switch (eventData.type)
        {
          case 1:
          case 2:
          case 3:
            if (eventData.type == 1)
              game.images.needed[eventData.spriteId] = true;
            else if (eventData.type == 2)
              addUniqueId(eventData.spriteId);
            else
            {
              short[] npcSpriteIds = game.npcTable.snapshot(eventData.spriteId);
              int spriteCount = npcSpriteIds.length;
              for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++)
                addUniqueId(npcSpriteIds[spriteIndex]);
            }
            game.sprites.spriteIds[tileId] = eventData.spriteId;
            game.sprites.cornerCache[tileId] = null;
            game.sprites.rectCache[tileId] = null;
            game.sprites.frames[tileId] = 1;
            game.sprites.loopsDone[tileId] = 1;
            game.sprites.lastFrameTimes[tileId] = 1;
            // Type 2 takes its frame count from imageInfo, so loadOrzData must have run before
            // maps are loaded.
            if (eventData.type == 2)
              game.sprites.frames[tileId] =
              game.imageInfo.frameCounts[eventData.spriteId];
            break;
          case 4:
            game.sprites.objectIds[tileId] = -1;
            game.sprites.spriteIds[tileId] = -1;
            game.sprites.cornerCache[tileId] = null;
            game.sprites.rectCache[tileId] = null;
            game.sprites.hidden[tileId] = true;
            break;
          default:
            break;
        }
      }
      // A stored position moves the object and clears its caches; it is applied after any kind
      // change, so even a hidden type 4 object gets the new coordinates.
      if (eventData.hasPosition && game.sprites != null)
      {
        game.sprites.cornerCache[tileId] = null;
        game.sprites.rectCache[tileId] = null;
        game.sprites.offsetX[tileId] = eventData.offsetX;
        game.sprites.offsetY[tileId] = eventData.offsetY;
        game.sprites.offsetZ[tileId] = eventData.offsetZ;
      }
    }
    // objects the table has not placed yet (-1) stand in their idle animation
    for (int index = 0; index < game.sprites.kind.length; index++)
    {
      // For kind 3 objects the sprite id is an NPC id into the NPC table; a state below zero means
      // the NPC has not been placed yet.
      short npcId = game.sprites.spriteIds[index];
      if (game.sprites.kind[index] == 3 && npcId >= 0 && game.npcTable.currentState[npcId] < 0)
        game.npcTable.currentState[npcId] = game.npcTable.idleUpAnim[npcId];
    }
    game.lastTick = System.currentTimeMillis();
  }
  
  /**
   * Does nothing while the game is paused. When a load is pending it reads the record store, and
   * if the current slot holds more than four bytes it restores a save; otherwise it starts a new
   * game on game.currentMapId. Both paths end by loading events and the map, then resetting the
   * experience multiplier and the event runner. Field order in the save must match the writer
   * exactly, since every value is read back by position alone.
   */
  public final void loadSavedGame()
  {
    if (game.paused)
      return;
    game.popups.startFadeIn();
    boolean restored = false;
    if (game.loadPending)
    {
      game.loadRmsData();
      game.loadPending = false;
      // Slots of four bytes or fewer count as empty and fall through to the new-game branch.
      if (game.slotLengths[game.slotIndex] > 4)
        try
        {
          // restored is set before anything is read, so a parse that fails partway still skips the
          // new-game branch and keeps whatever fields were already restored.
          restored = true;
          ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(game.slotData[game.slotIndex]);
          DataInputStream dataInputStream = new DataInputStream(byteArrayStream);
          // An int and a long at the start of the save are stepped over without being kept.
          dataInputStream.readInt();
          dataInputStream.readLong();
          int titleLength = dataInputStream.readInt();
          game.mapTitle = "";
          for (int index = 0; index < titleLength; index++)
            game.mapTitle = (new StringBuffer()).append(game.mapTitle).append(dataInputStream.readChar()).toString();
          // These effect and save flags only last if the read fails before the end; a full read
          // replaces effectFlags and saveFlag from the save.
          game.effectFlags[0] = true;
          game.effectFlags[1] = false;
          game.saveFlag = 0;
          // Bag contents are a short count followed by pairs of a short item id and an int amount.
          int bonusCount = dataInputStream.readShort();
          game.bagItemIds = new short[bonusCount];
          game.bagItemCounts = new int[bonusCount];
          for (int index = 0; index < bonusCount; index++)
          {
            game.bagItemIds[index] = dataInputStream.readShort();
            game.bagItemCounts[index] = dataInputStream.readInt();
          }
          // Event overrides come back as fixed records of map id, object slot, type byte, sprite
          // id, position flag, target map and three offsets; these are the entries loadMap applies
          // to each map it loads.
          int eventCount = dataInputStream.readShort();
          game.eventList = new Vector();
          for (int eventIndex = 0; eventIndex < eventCount; eventIndex++)
          {
            TileData eventData = new TileData();
            eventData.mapId = dataInputStream.readShort();
            eventData.spriteIndex = dataInputStream.readShort();
            eventData.type = dataInputStream.readByte();
            eventData.spriteId = dataInputStream.readShort();
            eventData.hasPosition = dataInputStream.readBoolean();
            eventData.targetMapId = dataInputStream.readShort();
            eventData.offsetX = dataInputStream.readShort();
            eventData.offsetY = dataInputStream.readShort();
            eventData.offsetZ = dataInputStream.readShort();
            game.eventList.addElement(eventData);
          }
          game.currentMapId = dataInputStream.readShort();
          // The map key is the decimal map id, which is the name loadMap opens as "/<id>.map".
          game.mapKey = (new StringBuffer()).append(game.currentMapId).append("").toString();
          // Events and the map are loaded before the rest of the save is read, because the player
          // position and frame fields that follow index into the new map's sprite arrays.
          game.clearNpcs();
          game.eventCursor = 0;
          loadEvents(game.currentMapId);
          // game.sprites is not cleared on this path, so a hero from an already loaded map is
          // carried into the saved map by loadMap; its position is overwritten from the save just
          // below.
          loadMap(game.mapKey);
          System.out.println("*****LOADSAVE:111111");
          // Active NPC ids are re-added one by one through addNpcWith.
          short activeNpcCount = dataInputStream.readShort();
          for (int npcIndex = 0; npcIndex < activeNpcCount; npcIndex++)
          {
            short npcId = dataInputStream.readShort();
            game.addNpcWith(npcId, this);
          }
          game.currentFrame = dataInputStream.readShort();
          short frameIndex = game.sprites.playerSlot;
          game.sprites.offsetX[frameIndex] = dataInputStream.readShort();
          game.sprites.offsetY[frameIndex] = dataInputStream.readShort();
          game.sprites.offsetZ[frameIndex] = dataInputStream.readShort();
          // eventVars only grows: when the save holds more variables than the array, old values
          // are copied and the new tail is zeroed, then every saved value is read over the front.
          // For 10 existing and 14 saved, all 14 end up from the save.
          int requiredVars = dataInputStream.readInt();
          if (requiredVars > game.eventVars.length)
          {
            int oldSize = 0;
            if (game.eventVars != null)
              oldSize = game.eventVars.length;
            byte[] tempVars = new byte[oldSize];
            for (int varIndex = 0; varIndex < oldSize; varIndex++)
              tempVars[varIndex] = game.eventVars[varIndex];
            game.eventVars = new byte[requiredVars];
            for (int varIndex = 0; varIndex < oldSize; varIndex++)
              game.eventVars[varIndex] = tempVars[varIndex];
            for (int varIndex = oldSize; varIndex < game.eventVars.length;
              varIndex++)
              game.eventVars[varIndex] = 0;
          }
          for (int varIndex = 0; varIndex < requiredVars; varIndex++)
            game.eventVars[varIndex] = dataInputStream.readByte();
          // Battle unit data is read only when a battle object exists; each unit is a short id
          // followed by one pair of ints per stat, filling stats and pivotY together.
          for (int unitIndex = 0;
            game.battle != null && unitIndex < game.battle.unitIds.length;
            unitIndex++)
          {
            game.battle.unitIds[unitIndex] = dataInputStream.readShort();
            for (int statIndex = 0; statIndex < game.battle.stats[unitIndex].length;
              statIndex++)
            {
              game.battle.stats[unitIndex][statIndex] = dataInputStream.readInt();
              game.battle.pivotY[unitIndex][statIndex] = dataInputStream.readInt();
            }
          }
          game.pendingActions.removeAllElements();
          // Each NPC record rewrites that NPC's profession, state, image and visibility. Slot and
          // secondary lists are replaced only when their saved count is above zero, so a zero
          // count keeps the arrays already held.
          int entryCount = dataInputStream.readInt();
          for (int entryIndex = 0; entryIndex < entryCount; entryIndex++)
          {
            short npcId = dataInputStream.readShort();
            game.npcTable.professionId[npcId] = dataInputStream.readShort();
            game.npcTable.currentState[npcId] = dataInputStream.readShort();
            game.npcTable.imageId[npcId] = dataInputStream.readShort();
            game.npcTable.visible[npcId] = dataInputStream.readBoolean();
            short slotCount = dataInputStream.readShort();
            if (slotCount > 0)
            {
              game.npcTable.slotIds[npcId] = new short[slotCount];
              for (int slotIdx = 0;
                game.npcTable.slotIds[npcId] != null &&
                slotIdx < slotCount; slotIdx++)
                game.npcTable.slotIds[npcId][slotIdx] = dataInputStream.readShort();
            }
            short secondaryCount = dataInputStream.readShort();
            if (secondaryCount > 0)
            {
              game.npcTable.secondaryList[npcId] = new short[secondaryCount];
              for (int secondaryIdx = 0;
                game.npcTable.secondaryList[npcId] != null &&
                secondaryIdx < secondaryCount; secondaryIdx++)
                game.npcTable.secondaryList[npcId][secondaryIdx] = dataInputStream.readShort();
            }
            // statBonusCount only says whether bonuses follow; when it does, exactly
            // statNames.length pairs of ints are read into statBonus and weights.
            short statBonusCount = dataInputStream.readShort();
            if (statBonusCount > 0)
            {
              game.npcTable.statBonus[npcId] = new int[game.statNames.length];
              game.npcTable.weights[npcId] = new int[game.statNames.length];
              for (int statIdx = 0;
                game.npcTable.statBonus[npcId] != null &&
                statIdx < game.npcTable.statBonus[npcId].length; statIdx++)
              {
                game.npcTable.statBonus[npcId][statIdx] = dataInputStream.readInt();
                game.npcTable.weights[npcId][statIdx] = dataInputStream.readInt();
              }
            }
          }
          game.playerX = dataInputStream.readShort();
          game.playerY = dataInputStream.readShort();
          // Extras are read for each NPC whose flags are 0, statNames.length ints apiece, so the
          // NPC table and stat names must match those used when the save was written.
          int npcCount = game.npcTable.ids.length;
          int statCount = game.statNames.length;
          for (int npcId = 0; npcId < npcCount; npcId++)
            if (game.npcTable.flags[npcId] == 0)
              for (int statIndex = 0; statIndex < statCount; statIndex++)
                game.npcTable.extras[npcId][statIndex] = dataInputStream.readInt();
          // The player object restarts at frame 1 on draw layer 2 with both caches cleared.
          if (game.sprites.playerIndex >= 0)
          {
            frameIndex = game.sprites.playerSlot;
            game.sprites.frames[frameIndex] = 1;
            game.sprites.drawLayer[frameIndex] = 2;
            game.sprites.cornerCache[frameIndex] = null;
            game.sprites.rectCache[frameIndex] = null;
          }
          // The new effect flag array keeps the length of the old one, so that length decides how
          // many booleans are read.
          game.effectFlags = new boolean[game.effectFlags.length];
          for (int flagIndex = 0; flagIndex < game.effectFlags.length;
            flagIndex++)
            game.effectFlags[flagIndex] = dataInputStream.readBoolean();
          game.saveFlag = dataInputStream.readByte();
        }
        catch (Exception rmsException)
        {
          System.out.println((new StringBuffer()).append("readRMS:")
		.append(rmsException.toString()).toString());
        }
      // Any slot data held, up to lastSaveSlot, is dropped after a pending load, whether or not
      // the slot was restored.
      for (int slot = 0; slot <= game.lastSaveSlot; slot++)
        game.slotData[slot] = null;
    }
    if (!restored)
    {
      game.mapKey = (new StringBuffer()).append(game.currentMapId).append("").toString();
      game.eventCursor = 0;
      loadEvents(game.currentMapId);
      System.gc();
      // a new game takes its hero from the start map as at first start: none is carried over (loadMap)
      // from the game that was left
      game.sprites = null;
      // Clearing sprites just before means loadMap reads the start map with no hero carried over,
      // exactly as on first start.
      loadMap(game.mapKey);
      short frameIndex = game.sprites.playerSlot;
      // When no NPC is active, the player object's sprite id, its NPC id, is added as the first
      // one.
      if (game.countActiveNpcs() == 0)
        game.addNpc(game.sprites.spriteIds[frameIndex]);
      // /Var's start point is the centre of the hero's box, its direction the facing (2 up, 4 left,
      // 6 right, 8 down) that the event probes read
      int[] box = game.sprites.getCorners(game, frameIndex);
      // The hero is shifted so the centre of its box lands on the start point: a box of 10,20 to
      // 30,40 has centre 20,30, so a startX of 100 adds 80 to offsetX and a startY of 50 adds 20
      // to offsetY.
      game.sprites.offsetX[frameIndex] += game.startX - (box[0] + box[2]) / 2;
      game.sprites.offsetY[frameIndex] += game.startY - (box[1] + box[3]) / 2;
      game.sprites.directions[frameIndex] = (byte)game.startDirection;
      game.sprites.cornerCache[frameIndex] = null;
      game.sprites.rectCache[frameIndex] = null;
    }
    // Both restore and new game finish here; a paused call has already returned before reaching
    // this.
    game.expMultiplier = game.heldMultiplier();
    game.resetEventRunner();
  }
  
  /**
   * Negative image ids are ignored; others set their needed flag for the next loadAllImages pass.
   */
  private void markImageUsed(short imageId)
  {
    if (imageId >= 0)
      game.images.needed[imageId] = true;
  }
  
  public final void queueId(short value)
  {
    addUniqueId(value);
  }
  
  /**
   * Appends the id only when it is non-negative and not already listed. The linear scan makes each
   * call cost the length of the queue; adding 7, 3, 7 and -1 leaves the queue as 7, 3.
   */
  public final void addUniqueId(int value)
  {
    if (value < 0)
      return;
    boolean exist = false;
    int size = queuedSpriteIds.size();
    for (int idx = 0; idx < size; idx++)
    {
      int item = ((Integer) queuedSpriteIds.elementAt(idx)).intValue();
      if (item == value)
      {
        exist = true;
        break;
      }
    }
    if (!exist)
      queuedSpriteIds.addElement(new Integer(value));
  }
  
  /**
   * Reads a length-prefixed string and returns one value per comma, each taken from the text
   * between the previous comma and this one, trimmed and parsed; text after the last comma is not
   * read. "3, 5,7," gives 3, 5, 7; a field that is not a number gives -1, and an empty string
   * gives an empty array.
   */
  public final int[] readIntList(DataInputStream fileStream)
  {
    String rawString = readString(fileStream);
    int length = rawString.length();
    int commaCount = 0;
    for (int index = 0; index < length; index++)
    {
      // index jumps to the comma just found, and the loop increment then starts the next search
      // one character past it.
      index = rawString.indexOf(",", index);
      if (index < 0)
        break;
      commaCount++;
    }
    int[] values = new int[commaCount];
    int startIndex = 0;
    int commaIndex = rawString.indexOf(",");
    int count = 0;
    for (; count < commaCount; count++)
    {
      if (commaIndex < 0)
        break;
      values[count] = parseIntOrDefault(rawString.substring(startIndex,commaIndex).trim());
      startIndex = commaIndex + 1;
      commaIndex = rawString.indexOf(",", startIndex);
    }
    return values;
  }
  
  /**
   * Same parsing as readIntList, with each value narrowed to a short, so numbers outside the short
   * range wrap.
   */
  public final short[] readShortList(DataInputStream fileStream)
  {
    String rawString = readString(fileStream);
    int length = rawString.length();
    int commaCount = 0;
    for (int index = 0; index < length; index++)
    {
      index = rawString.indexOf(",", index);
      if (index < 0)
        break;
      commaCount++;
    }
    short[] values = new short[commaCount];
    int startIndex = 0;
    int commaIndex = rawString.indexOf(",");
    int count = 0;
    for (; count < commaCount; count++)
    {
      if (commaIndex < 0)
        break;
      values[count] = (short)parseIntOrDefault(rawString.substring(startIndex,commaIndex).trim());
      startIndex = commaIndex + 1;
      commaIndex = rawString.indexOf(",", startIndex);
    }
    return values;
  }
  
  /**
   * Reads an int length and then that many characters from the named resource. On any error it
   * prints the exception and returns what was read so far, which is empty when the resource is
   * missing; the close in finally swallows its own errors.
   */
  public final String readResourceText(String fileName)
  {
    String result = new String();
    DataInputStream fileStream = null;
    try
    {
      InputStream inputStream = getClass().getResourceAsStream("/" + fileName);
      fileStream = new DataInputStream(inputStream);
      int length = fileStream.readInt();
      for (int index = 0; index < length; index++)
        result = (new StringBuffer()).append(result).append(fileStream.readChar()).toString();
    }
    catch (Exception exception)
    {
      System.out.println(exception.toString());
    }
    finally
    {
      try
      {
        fileStream.close();
      }
      catch (Exception closeException) {}
    }
    return result;
  }
  
  /**
   * The Tips resource holds a tip count, then one int offset per tip, then the tip texts. The
   * method skips to the offset entry of a tip chosen by game.randomInt, reads it, and skips that
   * many bytes, so each offset counts from just after its own entry. Any failure keeps the
   * previous tip text or a partial one.
   */
  public final void loadTips()
  {
    try
    {
      InputStream inputStream = getClass().getResourceAsStream("/Tips");
      DataInputStream fileStream = new DataInputStream(inputStream);
      int tipCount = fileStream.readInt();
      fileStream.skip(game.randomInt(tipCount) * 4);
      fileStream.skip(fileStream.readInt());
      game.profile.tipText = "";
      int length = fileStream.readInt();
      for (int index = 0; index < length; index++)
        game.profile.tipText = (new StringBuffer()).append(game.profile.tipText)
	  .append(fileStream.readChar()).toString();
      fileStream.close();
    }
    catch (Exception exception) {}
  }
  
  /**
   * Parses a length-prefixed string as an int; a read error or text that is not a number gives -1,
   * and "42" gives 42.
   */
  public final int readIntString(DataInputStream fileStream)
  {
    String rawValue = "";
    try
    {
      int length = fileStream.readInt();
      for (int index = 0; index < length; index++)
        rawValue = (new StringBuffer()).append(rawValue).append(fileStream.readChar()).toString();
    }
    catch (Exception exception) {}
    return parseIntOrDefault(rawValue);
  }
  
  /**
   * An int length followed by that many two-byte characters; on a read error it returns the
   * characters read so far.
   */
  public static String readString(DataInputStream fileStream)
  {
    String result = "";
    try
    {
      int length = fileStream.readInt();
      for (int index = 0; index < length; index++)
        result = (new StringBuffer()).append(result).append(fileStream.readChar()).toString();
    }
    catch (Exception exception) {}
    return result;
  }
  
  /**
   * Runs once: when image ids already exist it returns at once. The Pic header is an ignored int,
   * the picture count, then one record per picture with its id, data offset, data length, size,
   * position and box sizes. Arrays are indexed by picture id while indexes keeps file order for
   * loadAllImages. It returns true even when the read fails.
   */
  public final boolean loadPicHeaders()
  {
    if (game.images.ids != null)
      return true;
    try
    {
      DataInputStream fileStream = null;
      InputStream inputStream = getClass().getResourceAsStream("/Pic");
      if (inputStream != null)
        fileStream = new DataInputStream(inputStream);
      if (fileStream != null)
      {
        fileStream.readInt();
        int count = fileStream.readInt();
        game.images.ids = new short[count];
        game.images.indexes = new short[count];
        game.images.dataOffsets = new int[count];
        game.images.dataLengths = new int[count];
        game.images.widths = new short[count];
        game.images.heights = new short[count];
        game.images.xs = new short[count];
        game.images.ys = new short[count];
        game.images.boxWidths = new short[count];
        game.images.boxHeights = new short[count];
        game.images.boxDepths = new short[count];
        game.images.images = new Image[count];
        game.images.needed = new boolean[count];
        for (short index = 0; index < count; index++)
        {
          short imageId = fileStream.readShort();
          // Picture ids must lie below the count; a larger id throws and leaves the remaining
          // headers unread.
          game.images.ids[imageId] = imageId;
          game.images.indexes[index] = imageId;
          game.images.dataOffsets[imageId] = fileStream.readInt();
          game.images.dataLengths[imageId] = fileStream.readInt();
          game.images.widths[imageId] = fileStream.readShort();
          game.images.heights[imageId] = fileStream.readShort();
          game.images.xs[imageId] = fileStream.readShort();
          game.images.ys[imageId] = fileStream.readShort();
          game.images.boxWidths[imageId] = fileStream.readShort();
          game.images.boxHeights[imageId] = fileStream.readShort();
          game.images.boxDepths[imageId] = fileStream.readShort();
          game.images.needed[imageId] = false;
        }
        fileStream.close();
      }
    }
    catch (Exception exception) {}
    return true;
  }
  
  /**
   * Decodes one picture on demand; an already decoded picture returns true with no reading. The
   * resource is opened afresh and skipped forward to the picture's data offset, which counts from
   * the start of Pic. Buffer allocation and decoding each retry once after a garbage collection; a
   * second out-of-memory error or any exception returns false.
   */
  public final boolean loadImage(int imageIdx)
  {
    if (game.images.images[imageIdx] != null)
      return true;
    boolean result = true;
    DataInputStream inputStream = null;
    try
    {
      InputStream resourceStream = getClass().getResourceAsStream("/Pic");
      if (resourceStream != null)
        inputStream = new DataInputStream(resourceStream);
      if (inputStream != null)
      {
        inputStream.skip(game.images.dataOffsets[imageIdx]);
        byte[] buffer = null;
        try
        {
          buffer = new byte[game.images.dataLengths[imageIdx]];
        }
        catch (OutOfMemoryError memoryError)
        {
          System.gc();
          buffer = new byte[game.images.dataLengths[imageIdx]];
        }
        inputStream.readFully(buffer);
        try
        {
          // The needed flag is set before decoding so the next loadAllImages pass keeps this
          // picture.
          game.images.needed[imageIdx] = true;
          game.images.images[imageIdx] = Image.createImage(buffer, 0,
	     game.images.dataLengths[imageIdx]);
        }
        catch (OutOfMemoryError memoryError)
        {
          System.gc();
          game.images.needed[imageIdx] = true;
          game.images.images[imageIdx] = Image.createImage(buffer, 0,
	     game.images.dataLengths[imageIdx]);
        }
      }
    }
    catch (Exception ex)
    {
      result = false;
    }
    catch (OutOfMemoryError memoryError)
    {
      result = false;
    }
    finally
    {
      try
      {
        if (inputStream != null)
          inputStream.close();
      }
      catch (Exception exception) {}
    }
    return result;
  }
  
  /**
   * Brings the decoded pictures in line with the needed flags: every decoded picture not needed is
   * dropped, then the pictures still missing are read in file order through one stream. lastOffset
   * records the end of the last read so each skip is relative. With picture A at offset 100 and
   * length 50, lastOffset becomes 150 and a picture at 400 needs a skip of 250. Stream errors and
   * out-of-memory errors return false.
   */
  public final boolean loadAllImages()
  {
    boolean result = true;
    DataInputStream fileStream = null;
    try
    {
      InputStream inputStream = getClass().getResourceAsStream("/Pic");
      fileStream = new DataInputStream(inputStream);
      int lastOffset = 0;
      int imageCount = game.images.ids.length;
      for (int index = 0; index < imageCount; index++)
        if (game.images.ids[index] >= 0 &&
           !game.images.needed[index])
          game.images.images[index] = null;
      for (int index = 0; index < imageCount; index++)
      {
        short imageId;
        // Walking in the file order stored by loadPicHeaders keeps most reads moving forward, so
        // the stream is reopened only when offsets are not ascending.
        if ((imageId = game.images.indexes[index]) >= 0)
        {
          if (game.images.needed[imageId])
          {
            if (game.images.images[imageId] == null)
            {
              // the stream only moves forward, so reopen it to go back
              if (game.images.dataOffsets[imageId] < lastOffset)
              {
                lastOffset = 0;
                inputStream = getClass().getResourceAsStream("/Pic");
                fileStream.close();
                fileStream = new DataInputStream(inputStream);
              }
              fileStream.skip(
                   game.images.dataOffsets[imageId] - lastOffset);
              byte[] buffer = null;
              try
              {
                buffer = new byte[game.images.dataLengths[imageId]];
              }
              catch (OutOfMemoryError memoryError)
              {
                System.gc();
                buffer = new byte[game.images.dataLengths[imageId]];
              }
              fileStream.readFully(buffer);
              try
              {
                game.images.images[imageId] = Image.createImage(buffer,
	         0, game.images.dataLengths[imageId]);
              }
              catch (OutOfMemoryError memoryError)
              {
                System.gc();
                game.images.images[imageId] = Image.createImage(buffer,
	         0, game.images.dataLengths[imageId]);
              }
              catch (Exception ex)
              {
                // A picture whose data fails to decode is printed and left null while the loop
                // carries on; lastOffset still advances because its bytes were read.
                System.out.println(ex.toString());
              }
              lastOffset =
                 game.images.dataOffsets[imageId] +
                 game.images.dataLengths[imageId];
            }
          }
          else
            game.images.images[imageId] = null;
        }
      }
    }
    catch (Exception ex)
    {
      result = false;
    }
    catch (OutOfMemoryError memoryError)
    {
      result = false;
    }
    finally
    {
      try
      {
        fileStream.close();
      }
      catch (Exception exception) {}
    }
    return result;
  }
  
  /**
   * Reads the sprite table from Orz: a count, then per sprite its size, frame count, frame
   * duration and loop limit, stored at the index of its own id. Results go into game.imageInfo,
   * and the method returns false on any error or out-of-memory error, after printing it.
   */
  public final boolean loadOrzData()
  {
    boolean result = true;
    DataInputStream fileStream = null;
    try
    {
      InputStream inputStream = getClass().getResourceAsStream("/Orz");
      fileStream = new DataInputStream(inputStream);
      short spriteCount = fileStream.readShort();
      game.imageInfo.resourceIds = new short[spriteCount];
      game.imageInfo.widths = new short[spriteCount];
      game.imageInfo.heights = new short[spriteCount];
      game.imageInfo.frameCounts = new byte[spriteCount];
      game.imageInfo.frameDurations = new short[spriteCount];
      game.imageInfo.maxLoops = new byte[spriteCount];
      game.imageInfo.posX = new short[spriteCount];
      game.imageInfo.posY = new short[spriteCount];
      game.imageInfo.boxWidths = new short[spriteCount];
      game.imageInfo.boxHeights = new short[spriteCount];
      game.imageInfo.boxDepths = new short[spriteCount];
      game.imageInfo.entries = new TableData.Row[spriteCount];
      for (int index = 0; index < spriteCount; index++)
      {
        short spriteId = fileStream.readShort();
        game.imageInfo.resourceIds[spriteId] = spriteId;
        game.imageInfo.widths[spriteId] = fileStream.readShort();
        game.imageInfo.heights[spriteId] =
          fileStream.readShort();
        game.imageInfo.frameCounts[spriteId] =
          (byte)fileStream.readShort();
        game.imageInfo.frameDurations[spriteId] =
          fileStream.readShort();
        game.imageInfo.maxLoops[spriteId] =
          (byte)fileStream.readShort();
        // For these device types every Orz record continues with its full frame data, which is
        // loaded here; for the other types frames come later from OrzDet through loadOrzDetail.
        // Each frame's picture is marked not needed, so only queued sprites mark pictures again.
        if (game.deviceType == 0 ||
           game.deviceType == 2 ||
           game.deviceType == 4 ||
           game.deviceType == 5 ||
           game.deviceType == 6 ||
           game.deviceType == 8)
        {
          short frameCount = fileStream.readShort();
          // The loop below writes straight into entries[spriteId] after this call, one element per
          // frame.
          game.imageInfo.allocate(spriteId, frameCount);
          game.imageInfo.posX[spriteId] =
            fileStream.readShort();
          game.imageInfo.posY[spriteId] =
            fileStream.readShort();
          game.imageInfo.boxWidths[spriteId] =
            fileStream.readShort();
          game.imageInfo.boxHeights[spriteId] =
            fileStream.readShort();
          game.imageInfo.boxDepths[spriteId] = fileStream.readShort();
          for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
          {
            game.imageInfo.entries[spriteId].frameNumbers[frameIndex] =
              (byte)fileStream.readShort();
            game.imageInfo.entries[spriteId].imageIds[frameIndex] =
              fileStream.readShort();
            game.images.needed[game.imageInfo.entries[spriteId].imageIds[frameIndex]] = false;
            game.imageInfo.entries[spriteId].srcX[frameIndex] =
              fileStream.readShort();
            game.imageInfo.entries[spriteId].srcY[frameIndex] =
              fileStream.readShort();
            game.imageInfo.entries[spriteId].srcWidths[frameIndex] =
              fileStream.readShort();
            game.imageInfo.entries[spriteId].srcHeights[frameIndex] =
              fileStream.readShort();
            game.imageInfo.entries[spriteId].posX[frameIndex] =
              fileStream.readShort();
            game.imageInfo.entries[spriteId].posY[frameIndex] =
              fileStream.readShort();
            game.imageInfo.entries[spriteId].mirrored[frameIndex] =
              fileStream.readBoolean();
          }
        }
      }
    }
    catch (Exception ex)
    {
      result = false;
      System.out.println(ex.toString());
    }
    catch (OutOfMemoryError memoryError)
    {
      result = false;
      System.out.println(memoryError.toString());
    }
    finally
    {
      try
      {
        fileStream.close();
      }
      catch (Exception exception) {}
    }
    return result;
  }
  
  /**
   * Loads frame data for the sprites in queuedSpriteIds and marks their pictures needed. OrzDet
   * starts with one int offset per sprite, counted from the start of the file; a queued sprite
   * with no entries is read at its offset, while one already loaded only re-marks its pictures.
   * With cleanupInactive on device types 1, 3 and 7, sprites that are not queued lose their frame
   * data. It returns false after printing any error.
   */
  public final boolean loadOrzDetail(boolean cleanupInactive)
  {
    boolean result = true;
    DataInputStream fileStream = null;
    try
    {
      boolean[] queued = new
         boolean[game.imageInfo.resourceIds.length];
      for (int index = 0; index < queued.length;
        index++)
        queued[index] = false;
      int queueLength = queuedSpriteIds.size();
      for (int index = 0; index < queueLength; index++)
      {
        int spriteId = ((Integer) queuedSpriteIds.elementAt(index)).intValue();
        // Queued ids must be below the sprite count, or this throws and the method returns false.
        queued[spriteId] = true;
      }
      int spriteCount = game.imageInfo.resourceIds.length;
      int[] offsets = null;
      InputStream inputStream = getClass().getResourceAsStream("/OrzDet");
      // With no OrzDet resource, offsets stays null, and the first queued sprite that still needs
      // reading ends the method with false.
      if (inputStream != null)
      {
        fileStream = new DataInputStream(inputStream);
        offsets = new int[spriteCount];
        for (int index = 0; index < spriteCount; index++)
          offsets[index] = fileStream.readInt();
        fileStream.close();
      }
      for (int index = 0; index < spriteCount; index++)
        if (queued[index])
        {
          if (game.imageInfo.entries[index] == null)
          {
            // The resource is reopened for each sprite because skipBytes only moves forward from
            // the current position.
            inputStream = getClass().getResourceAsStream("/OrzDet");
            (fileStream = new DataInputStream(inputStream))
                  .skipBytes(offsets[index]);
            short frameCount = fileStream.readShort();
            game.imageInfo.allocate(index, frameCount);
            game.imageInfo.posX[index] =
              fileStream.readShort();
            game.imageInfo.posY[index] =
              fileStream.readShort();
            game.imageInfo.boxWidths[index] =
              fileStream.readShort();
            game.imageInfo.boxHeights[index] = fileStream.readShort();
            game.imageInfo.boxDepths[index] = fileStream.readShort();
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
            {
              game.imageInfo.entries[index].frameNumbers[frameIndex] =
                (byte)fileStream.readShort();
              game.imageInfo.entries[index].imageIds[frameIndex] =
                fileStream.readShort();
              game.images.needed[game.imageInfo.entries[index].imageIds[frameIndex]] = true;
              game.imageInfo.entries[index].srcX[frameIndex] =
                fileStream.readShort();
              game.imageInfo.entries[index].srcY[frameIndex] =
                fileStream.readShort();
              game.imageInfo.entries[index].srcWidths[frameIndex] =
                fileStream.readShort();
              game.imageInfo.entries[index].srcHeights[frameIndex] =
                fileStream.readShort();
              game.imageInfo.entries[index].posX[frameIndex] =
                fileStream.readShort();
              game.imageInfo.entries[index].posY[frameIndex] =
                fileStream.readShort();
              game.imageInfo.entries[index].mirrored[frameIndex] =
                fileStream.readBoolean();
            }
            fileStream.close();
          }
          else
          {
            int frameCount = game.imageInfo.entries[index].imageIds.length;
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
              game.images.needed[game.imageInfo.entries[index].imageIds[frameIndex]] = true;
          }
        }
        else if (cleanupInactive &&
           (game.deviceType == 1 ||
           game.deviceType == 3 ||
           game.deviceType == 7))
        {
          game.imageInfo.entries[index] = null;
          game.imageInfo.posX[index] = 0;
          game.imageInfo.posY[index] = 0;
          game.imageInfo.boxWidths[index] = 0;
          game.imageInfo.boxHeights[index] = 0;
          game.imageInfo.boxDepths[index] = 0;
        }
    }
    catch (Exception ex)
    {
      result = false;
      System.out.println(ex.toString());
    }
    catch (OutOfMemoryError memoryError)
    {
      result = false;
      System.out.println(memoryError.toString());
    }
    finally
    {
      try
      {
        if (fileStream != null)
          fileStream.close();
      }
      catch (Exception exception) {}
    }
    return result;
  }
  
  /**
   * Builds a new NPC table from Npc: a count, then one record per NPC at the index of its own id,
   * holding a byte-length name, profession, flags, layer, ticks, kind, image, the animation ids,
   * spawn point, target, hit data, icons, rank and a drop list. The table is replaced only when
   * the resource opens; errors end the read silently with the table partly filled.
   */
  public final void loadNpcs()
  {
    new Vector();
    try
    {
      DataInputStream fileStream = null;
      InputStream inputStream = getClass().getResourceAsStream("/Npc");
      if (inputStream != null)
        fileStream = new DataInputStream(inputStream);
      if (fileStream != null)
      {
        game.npcTable = new ItemTable2();
        int npcCount = fileStream.readInt();
        game.npcTable.allocate(npcCount);
        for (int index = 0; index < npcCount; index++)
        {
          short npcId = fileStream.readShort();
          game.npcTable.ids[npcId] = npcId;
          StringBuffer nameBuffer = new StringBuffer();
          int nameLength = fileStream.readByte();
          for (int charIndex = 0; charIndex < nameLength; charIndex++)
            nameBuffer.append(fileStream.readChar());
          game.npcTable.names[npcId] = nameBuffer.toString();
          game.npcTable.professionId[npcId] = fileStream.readByte();
          game.npcTable.flags[npcId] = fileStream.readByte();
          game.npcTable.layer[npcId] = fileStream.readByte();
          game.npcTable.ticks[npcId] = fileStream.readInt();
          game.npcTable.kind[npcId] = fileStream.readByte();
          game.npcTable.imageId[npcId] = fileStream.readShort();
          game.npcTable.idleUpAnim[npcId] = fileStream.readShort();
          game.npcTable.upAnimSet1[npcId] = fileStream.readShort();
          game.npcTable.upAnimSet2[npcId] = fileStream.readShort();
          game.npcTable.idleLeftAnim[npcId] = fileStream.readShort();
          game.npcTable.idleAnim[npcId] = fileStream.readShort();
          game.npcTable.attackAnim[npcId] = fileStream.readShort();
          game.npcTable.castAnim[npcId] = fileStream.readShort();
          game.npcTable.hurtAnim[npcId] = fileStream.readShort();
          game.npcTable.deathAnim[npcId] = fileStream.readShort();
          game.npcTable.spawnX[npcId] = fileStream.readShort();
          game.npcTable.spawnY[npcId] = fileStream.readShort();
          game.npcTable.target[npcId] = fileStream.readShort();
          game.npcTable.hitbox[npcId] = fileStream.readShort();
          game.npcTable.hitLayer[npcId] = fileStream.readShort();
          game.npcTable.leftAnimSet1[npcId] = fileStream.readShort();
          game.npcTable.leftAnimSet2[npcId] = fileStream.readShort();
          game.npcTable.idleRightAnim[npcId] = fileStream.readShort();
          game.npcTable.rightAnimSet1[npcId] = fileStream.readShort();
          game.npcTable.rightAnimSet2[npcId] = fileStream.readShort();
          game.npcTable.idleDownAnim[npcId] = fileStream.readShort();
          game.npcTable.downAnimSet1[npcId] = fileStream.readShort();
          game.npcTable.downAnimSet2[npcId] = fileStream.readShort();
          game.npcTable.headIcon[npcId] = fileStream.readShort();
          game.npcTable.levelUpPortrait[npcId] = fileStream.readShort();
          game.npcTable.rank[npcId] = fileStream.readShort();
          game.npcTable.dropCount[npcId] = fileStream.readShort();
          // A drop list is a short count followed by triples of a short item id, an int chance and
          // an int amount.
          game.npcTable.dropItemIds[npcId] = new
            short[game.npcTable.dropCount[npcId]];
          game.npcTable.dropChances[npcId] = new
            int[game.npcTable.dropCount[npcId]];
          game.npcTable.dropAmounts[npcId] = new
            int[game.npcTable.dropCount[npcId]];
          for (int frameIndex = 0;
             frameIndex < game.npcTable.dropCount[npcId];
            frameIndex++)
          {
            game.npcTable.dropItemIds[npcId][frameIndex] =
              fileStream.readShort();
            game.npcTable.dropChances[npcId][frameIndex] =
              fileStream.readInt();
            game.npcTable.dropAmounts[npcId][frameIndex] =
              fileStream.readInt();
          }
        }
      }
      if (fileStream != null)
        fileStream.close();
      return;
    }
    catch (Exception ex)
    {
      return;
    }
  }
  
  /**
   * Creates the fight state only when none exists, so later calls change nothing. Per-unit arrays
   * have reserveSlots plus partySize entries, while skill lists and defend flags cover the party
   * only. The experience table is filled, then Fight supplies sprite ids and the status and stat
   * arrays are sized and cleared. The battle object is stored before Fight is read, so a failed
   * read is not retried.
   */
  public final void initFight()
  {
    if (game.battle == null)
    {
      game.battle = new FightState();
      game.battle.partySize = game.partyCount;
      game.battle.unitIds = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.animId = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.animFrame = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.animDelay = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.animFrameTicks = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.animTick = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.posX = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.posY = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.effectAnim = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.effectFrame = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.effectLoop = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.effectDelay = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.effectTick = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.effectFrameTicks = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.effectX = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.effectY = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.castTotal = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.castDone = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.skillCursor = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.attackTotal = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.attackDone = new
        int[game.battle.reserveSlots +
         game.battle.partySize];
      game.battle.skillLists = new
        Vector[game.battle.partySize];
      game.battle.defending = new
        boolean[game.battle.partySize];
      for (int unitIndex = 0;
        unitIndex < game.battle.unitIds.length;
        unitIndex++)
      {
        game.battle.unitIds[unitIndex] = -1;
        game.battle.animId[unitIndex] = 99;
        game.battle.animFrame[unitIndex] = 1;
        game.battle.animDelay[unitIndex] = 0;
        game.battle.animFrameTicks[unitIndex] = 3;
        game.battle.animTick[unitIndex] = 0;
        // Units start in a row 20 apart: 20, 40, 60 and so on, all at y 50.
        game.battle.posX[unitIndex] = 20 + unitIndex * 20;
        game.battle.posY[unitIndex] = 50;
        game.battle.effectAnim[unitIndex] = -1;
        game.battle.castTotal[unitIndex] = 0;
        game.battle.castDone[unitIndex] = 0;
        game.battle.attackDone[unitIndex] = 0;
        game.battle.attackTotal[unitIndex] = 0;
        game.battle.skillCursor[unitIndex] = -1;
        // Only party units, the first partySize indexes, get a skill list.
        if (unitIndex < game.battle.skillLists.length)
          game.battle.skillLists[unitIndex] = new Vector();
      }
      game.battle.hpIcon = 99;
      game.battle.mpIcon = 99;
      // In hard mode levels below 49 need 1 and later ones need 200 + 50*(i-48)*(i-49): index 49
      // gives 200, 50 gives 300, 99 gives 127700.
      game.battle.expTable = new int[100];
      for (int expIndex = 0;
        expIndex < game.battle.expTable.length;
        expIndex++)
        if (expIndex >= 49)
        {
          game.battle.expTable[expIndex] = 200 + 50 * (expIndex + 1 - 49) *
            (expIndex + 1 - 50);
        }
        else
        {
          game.battle.expTable[expIndex] = 1;
        }
      if (game.hardMode)
      {
        for (int expIndex = 0;
          expIndex < game.battle.expTable.length;
          expIndex++)
        {
          if (expIndex >= 49)
          {
            game.battle.expTable[expIndex] = 200 + 50 * (expIndex + 1 - 49) *
              (expIndex + 1 - 50);
          }
          else
          {
            game.battle.expTable[expIndex] = 1;
          }
        }
      }
      else
      {
        // The normal curve is 200 + 50*i*(i-1) for every index: 0 and 1 give 200, 2 gives 300, 10
        // gives 4700.
        for (int expIndex = 0;
          expIndex < game.battle.expTable.length;
          expIndex++)
          game.battle.expTable[expIndex] =
            200 + (expIndex * 50 * (expIndex - 1));
      }
      try
      {
        DataInputStream fileStream = null;
        InputStream inputStream = getClass().getResourceAsStream("/Fight");
        if (inputStream != null)
          fileStream = new DataInputStream(inputStream);
        if (fileStream != null)
        {
          // After an ignored int, Fight holds thirteen ints of sprite ids used by the battle
          // screens.
          fileStream.readInt();
          game.battle.defaultSprite = fileStream.readInt();
          game.battle.commandSprite = fileStream.readInt();
          game.battle.activeSprite = fileStream.readInt();
          game.battle.menuSprite = fileStream.readInt();
          game.battle.menuActiveSprite = fileStream.readInt();
          game.battle.highlightSprite = fileStream.readInt();
          game.battle.hpIcon = fileStream.readInt();
          game.battle.mpIcon = fileStream.readInt();
          game.battle.digitSprite = fileStream.readInt();
          game.battle.rewardSprite = fileStream.readInt();
          game.battle.dropSprite = fileStream.readInt();
          game.battle.leftSoftkeySprite = fileStream.readInt();
          game.battle.rightSoftkeySprite = fileStream.readInt();
          game.battle.statusIcons = new
            int[game.battle.partySize +
              game.battle.reserveSlots][14];
          game.battle.statusTurns = new
            int[game.battle.partySize +
              game.battle.reserveSlots][14];
          game.battle.statusValues = new
            int[game.battle.partySize +
              game.battle.reserveSlots][14];
          game.battle.stats = new
            int[game.battle.partySize +
               game.battle.reserveSlots][game.statNames.length];
          game.battle.pivotY = new
            int[game.battle.partySize +
               game.battle.reserveSlots][game.statNames.length];
          // Extras of every NPC with flags 0 restart at zero for the new fight state.
          for (int groupIndex = 0;
            groupIndex < game.npcTable.ids.length;
            groupIndex++)
          {
            if (game.npcTable.flags[groupIndex] == 0)
              clearInts(
                 game.npcTable.extras[groupIndex], 0);
          }
          for (int unitIndex = 0;
            unitIndex < game.battle.unitIds.length;
            unitIndex++)
          {
            clearInts(
                 game.battle.statusTurns[unitIndex], 0);
            clearInts(
                 game.battle.statusValues[unitIndex], 0);
            clearInts(
                 game.battle.stats[unitIndex], 0);
            clearInts(
                 game.battle.pivotY[unitIndex], 0);
            // Each unit's fourteen status icons come from profile sprite table entries 53 to 66.
            for (int statIndex = 0;
              statIndex < game.battle.statusIcons[0].length;
              statIndex++)
              game.battle.statusIcons[unitIndex][statIndex]
                = game.profile.spriteIds[statIndex + 53];
          }
          // The command and menu panels start at minus their sprite widths from imageInfo, so
          // loadOrzData must have run first.
          game.menuX = -game.imageInfo.widths[
             game.battle.commandSprite];
          game.panelX = -game.imageInfo.widths[
             game.battle.menuSprite];
          game.skillMenuX = game.panelX;
        }
        if (fileStream != null)
          fileStream.close();
        return;
      }
      catch (Exception ex)
      {
        return;
      }
    }
  }
  
  /**
   * Runs once. Creates one Marker per profession with only its id and maximum level; the rest of
   * each record is skipped. Stats 0, 1 and 14 take 4 bytes per level and the others 2, so a
   * maximum level of 50 with 16 stat names skips 13*100 + 3*200 = 1900 bytes. Errors are printed
   * and end the read.
   */
  public final void loadProfessions()
  {
    if (game.professions != null)
      return;
    new Vector();
    try
    {
      DataInputStream fileStream = null;
      InputStream inputStream = getClass().getResourceAsStream("/Profession");
      if (inputStream != null)
        fileStream = new DataInputStream(inputStream);
      if (fileStream != null)
      {
        short professionCount = fileStream.readShort();
        game.professions = new
          Marker[professionCount];
        for (int index = 0; index < professionCount; index++)
        {
          short professionId = fileStream.readShort();
          game.professions[professionId] = new
            Marker();
          game.professions[professionId].professionId = professionId;
          int nameLength = fileStream.readByte();
          for (int charIndex = 0; charIndex < nameLength;
            charIndex++)
            fileStream.readChar();
          // The byte count is shifted by one, so each skipped list holds two-byte entries, here
          // and in the list after the stats.
          fileStream.skipBytes(fileStream.readShort() << 1);
          game.professions[professionId].maxLevel = fileStream.readShort();
          int attrCount = game.statNames.length;
          for (int attrIndex = 0; attrIndex < attrCount;
            attrIndex++)
            if (attrIndex != 0 &&
               attrIndex != 1 &&
               attrIndex != 14)
            {
              fileStream.skipBytes(game.professions[professionId].maxLevel << 1);
            }
            else
            {
              fileStream.skipBytes(game.professions[professionId].maxLevel << 2);
            }
          fileStream.skipBytes(fileStream.readShort() << 1);
        }
      }
      if (fileStream != null)
        fileStream.close();
      return;
    }
    catch (Exception ex)
    {
      System.out.println(ex.toString());
      return;
    }
  }
  
  /**
   * Fills the item property arrays, sized by game.items.ids, from Item. The file opens with one
   * int per item, skipped here, then a record per item: an ignored short, eight single-byte or int
   * properties, a byte-counted list of allowed profession bytes, and nine byte-counted lists of
   * two-byte values that are skipped. Errors end the read silently.
   */
  public final void loadItems()
  {
    Vector equipmentList = new Vector();
    int index = 0;
    try
    {
      DataInputStream fileStream = null;
      InputStream inputStream = null;
      int itemCount = game.items.ids.length;
      game.items.typeIcons = new byte[itemCount];
      game.items.costs = new byte[itemCount];
      game.items.kinds = new byte[itemCount];
      game.items.targetType = new byte[itemCount];
      game.items.counts = new int[itemCount];
      game.items.levels = new int[itemCount];
      game.items.weights = new byte[itemCount];
      game.items.flagMasks = new byte[itemCount];
      game.items.allowedProfessions = new
        byte[itemCount][];
      game.items.description = new String();
      game.items.currentEffect = new String();
      game.items.currentHint = new String();
      game.items.currentTag = new String();
      game.items.currentLabel = new String();
      game.items.currentNote = new String();
      game.items.currentDetail = new String();
      game.items.currentRareness = new String();
      game.items.currentStats = new String();
      inputStream = getClass().getResourceAsStream("/Item");
      if (inputStream != null)
        fileStream = new DataInputStream(inputStream);
      if (fileStream != null)
      {
        // One int per item: with 120 items this skips 480 bytes.
        fileStream.skipBytes(itemCount << 2);
        for (index = 0; index < itemCount; index++)
        {
          fileStream.readShort();
          game.items.typeIcons[index] = fileStream.readByte();
          game.items.costs[index] = fileStream.readByte();
          game.items.kinds[index] = fileStream.readByte();
          game.items.targetType[index] = fileStream.readByte();
          game.items.counts[index] = fileStream.readInt();
          game.items.levels[index] = fileStream.readInt();
          game.items.weights[index] = fileStream.readByte();
          game.items.flagMasks[index] = fileStream.readByte();
          int nameLength = fileStream.readByte();
          game.items.allowedProfessions[index] = new byte[nameLength];
          for (int charIndex = 0; charIndex < nameLength;
            charIndex++)
            game.items.allowedProfessions[index][charIndex] =
              fileStream.readByte();
          if (game.items.hasFlag(index, game.items.equipType))
          {
            // keep the list sorted by count
            int insertIndex;
            // The scan stops at the first listed item with a larger count, so items with equal
            // counts keep file order; listed ids are used as indexes into counts.
            for (insertIndex = 0; insertIndex < equipmentList.size();
              insertIndex++)
            {
              int listedId =
                ((Integer) equipmentList.elementAt(insertIndex)).intValue();
              if (game.items.counts[listedId] >
                 game.items.counts[index])
                break;
            }
            equipmentList.insertElementAt(new
               Integer(game.items.ids[index]), insertIndex);
          }
          fileStream.skipBytes(fileStream.readByte() << 1);
          fileStream.skipBytes(fileStream.readByte() << 1);
          fileStream.skipBytes(fileStream.readByte() << 1);
          fileStream.skipBytes(fileStream.readByte() << 1);
          fileStream.skipBytes(fileStream.readByte() << 1);
          fileStream.skipBytes(fileStream.readByte() << 1);
          fileStream.skipBytes(fileStream.readByte() << 1);
          fileStream.skipBytes(fileStream.readByte() << 1);
          fileStream.skipBytes(fileStream.readByte() << 1);
        }
      }
      if (fileStream != null)
        fileStream.close();
      return;
    }
    catch (Exception ex)
    {
      return;
    }
  }
  
  /**
   * Runs once. Reads fixed records of twelve shorts, 24 bytes each, until the end of the stream
   * throws, so the count is the file length divided by 24 and a partial last record is dropped.
   * The catch closes the stream. A missing resource gives an empty zone array, which still stops
   * later calls.
   */
  public final void loadMonsterSpawns()
  {
    if (game.encounterZones != null)
      return;
    Vector monsterList = new Vector();
    DataInputStream fileStream = null;
    try
    {
      InputStream inputStream = getClass().getResourceAsStream("/Mongen");
      if (inputStream != null)
        fileStream = new DataInputStream(inputStream);
      // read entries until the end of the stream throws
      while (fileStream != null)
      {
        Counters spawn = new Counters();
        fileStream.readShort();
        spawn.kind = fileStream.readShort();
        spawn.mapId = fileStream.readShort();
        spawn.x = fileStream.readShort();
        spawn.y = fileStream.readShort();
        spawn.w = fileStream.readShort();
        spawn.h = fileStream.readShort();
        spawn.z = fileStream.readShort();
        spawn.unitId = fileStream.readShort();
        spawn.level = fileStream.readShort();
        spawn.minCount = fileStream.readShort();
        spawn.maxCount = fileStream.readShort();
        monsterList.addElement(spawn);
      }
    }
    catch (Exception ex)
    {
      try
      {
        if (fileStream != null)
          fileStream.close();
      }
      catch (Exception closeEx) {}
    }
    game.encounterZones = new
      Counters[monsterList.size()];
    monsterList.copyInto(game.encounterZones);
  }
  
  /**
   * Runs once: the profile is created before reading, so a failed read is not retried. MenuUI
   * holds an ignored int, a byte-length name, three ints per fixed menu entry, then a counted
   * table of three ints per sprite. Every sprite id in the table is queued for frame loading.
   */
  public final void loadMenu()
  {
    if (game.profile != null)
      return;
    game.profile = new Profile();
    try
    {
      DataInputStream fileStream = null;
      InputStream inputStream = getClass().getResourceAsStream("/MenuUI");
      if (inputStream != null)
        fileStream = new DataInputStream(inputStream);
      if (fileStream != null)
      {
        fileStream.readInt();
        int nameLen = fileStream.readByte();
        for (int index = 0; index < nameLen; index++)
          game.profile.name = (new StringBuffer()).append(
	    game.profile.name).append(fileStream.readChar()).toString();
        for (int index = 0;
          index < game.profile.menuSprites.length; index++)
        {
          game.profile.menuSprites[index] = fileStream.readInt();
          game.profile.defense[index] = fileStream.readInt();
          game.profile.speed[index] = fileStream.readInt();
          Log.info((new StringBuffer()).append("intObjectID = ")
	    .append(game.profile.menuSprites[index]).toString());
        }
        int spriteCount = fileStream.readInt();
        game.profile.spriteIds = new
          int[spriteCount];
        game.profile.scores = new
          int[spriteCount];
        game.profile.stats = new
          int[spriteCount];
        for (int index = 0;
          index < game.profile.spriteIds.length; index++)
        {
          game.profile.spriteIds[index] = fileStream.readInt();
          addUniqueId(game.profile.spriteIds[index]);
          game.profile.scores[index] = fileStream.readInt();
          game.profile.stats[index] = fileStream.readInt();
        }
        Log.info((new StringBuffer()).append("loading intMenu is : ")
	  .append(game.profile.menuItemCount).toString());
      }
      if (fileStream != null)
        fileStream.close();
      return;
    }
    catch (Exception ex)
    {
      System.out.println(ex.toString());
      return;
    }
  }
  
  /**
   * Loads event pages from "/Event<id>". Id -1 holds the common pages: it resizes eventVars and
   * replaces eventPages, setting pageCount. Any other id keeps the first pageCount common pages
   * and replaces everything after them with this map's pages. Each page's commands are flattened
   * into typed argument arrays, pages for other maps are filtered out, pictures and sprites used
   * are marked, hidden pages move to the end, and eventRan and eventOrder are sized to the largest
   * page id.
   */
  public final void loadEvents(int eventId)
  {
    Vector eventList = new Vector();
    int maxPageId = 0;
    try
    {
      DataInputStream fileStream = null;
      InputStream inputStream = getClass().getResourceAsStream("/Event" + eventId);
      if (inputStream != null)
        fileStream = new DataInputStream(inputStream);
      if (fileStream != null)
      {
        short pageCount = fileStream.readShort();
        if (eventId == -1)
        {
          // Variables grow to the count read plus one, keeping old values and zeroing the new
          // ones: 20 existing with a count of 30 gives 31 slots with the first 20 kept.
          short varCount = fileStream.readShort();
          int oldSize = 0;
          if (game.eventVars != null)
            oldSize = game.eventVars.length;
          byte[] tempVars = new byte[oldSize];
          for (int index = 0; index < oldSize; index++)
            tempVars[index] = game.eventVars[index];
          game.eventVars = new byte[varCount + 1];
          for (int index = 0; index < oldSize; index++)
            game.eventVars[index] = tempVars[index];
          int varsLength = game.eventVars.length;
          for (int index = oldSize;
            index < varsLength;
            index++)
            game.eventVars[index] = 0;
        }
        for (int pageIndex = 0; pageIndex < pageCount;
          pageIndex++)
        {
          EventPage page = new EventPage();
          page.pageId = fileStream.readShort();
          if (page.pageId > maxPageId)
            maxPageId = page.pageId;
          page.spriteId = fileStream.readShort();
          page.nearMapId = fileStream.readShort();
          // Optional fields are present only when their leading value allows: a near-object index
          // follows a near map id of 0 or more, and the area rectangle follows an area map id of 0
          // or more.
          if (page.nearMapId >= 0)
            page.nearSpriteIndex = fileStream.readShort();
          page.modeOffset = fileStream.readByte();
          page.mapCheck = fileStream.readShort();
          page.excludedMapCount = fileStream.readByte();
          // A negative count means no list and leaves the array null; zero gives an empty array.
          if (page.excludedMapCount >= 0)
          {
            page.excludedMapIds = new short[page.excludedMapCount];
            for (int idx = 0; idx < page.excludedMapCount; idx++)
              page.excludedMapIds[idx] = fileStream.readShort();
          }
          page.neededItemCount = fileStream.readByte();
          if (page.neededItemCount >= 0)
          {
            page.neededItemIds = new short[page.neededItemCount];
            page.neededItemMins = new int[page.neededItemCount];
            for (int idx = 0; idx < page.neededItemCount; idx++)
            {
              page.neededItemIds[idx] = fileStream.readShort();
              page.neededItemMins[idx] = fileStream.readInt();
            }
          }
          page.limitedItemCount = fileStream.readByte();
          if (page.limitedItemCount >= 0)
          {
            page.limitedItemIds = new short[page.limitedItemCount];
            page.itemLimits = new int[page.limitedItemCount];
            for (int idx = 0; idx < page.limitedItemCount;
              idx++)
            {
              page.limitedItemIds[idx] = fileStream.readShort();
              page.itemLimits[idx] = fileStream.readInt();
            }
          }
          page.heldKey = fileStream.readByte();
          page.pressIndex = fileStream.readByte();
          page.donePageCount = fileStream.readByte();
          if (page.donePageCount >= 0)
          {
            page.donePageIds = new short[page.donePageCount];
            for (int idx = 0; idx < page.donePageCount; idx++)
              page.donePageIds[idx] = fileStream.readShort();
          }
          page.unstartedPageCount = fileStream.readByte();
          if (page.unstartedPageCount >= 0)
          {
            page.unstartedPageIds = new short[page.unstartedPageCount];
            for (int idx = 0; idx < page.unstartedPageCount; idx++)
              page.unstartedPageIds[idx] = fileStream.readShort();
          }
          page.areaMapId = fileStream.readShort();
          if (page.areaMapId >= 0)
          {
            page.rectX = fileStream.readShort();
            page.rectY = fileStream.readShort();
            page.rectW = fileStream.readShort();
            page.rectH = fileStream.readShort();
            page.areaZ = fileStream.readShort();
          }
          page.facedImageId = fileStream.readShort();
          page.facedAnimId = fileStream.readShort();
          page.facedNpcId = fileStream.readShort();
          Vector opcodeList = new Vector();
          Vector byteArgList = new Vector();
          Vector shortArgList = new Vector();
          Vector intArgList = new Vector();
          Vector textList = new Vector();
          byte opcode;
          // Commands are read until an opcode of -1. Each opcode's arguments go, in reading order,
          // into four shared pools for bytes, shorts, ints and texts, with no per-command offsets,
          // so anything that reads a page must step through the pools in the same order. Opcodes
          // without a case carry no arguments.
          while ((opcode = fileStream.readByte()) != -1)
          {
            opcodeList.addElement(new Integer(opcode));
            switch (opcode)
            {
              // Opcode 0 has two bytes, then a count of entries, each a value type, a short value
              // and an int-length text; type 1 marks a picture and type 2 queues a sprite id.
              case 0:
              {
                byte first = fileStream.readByte();
                byte second = fileStream.readByte();
                byteArgList.addElement(new Integer(first));
                byteArgList.addElement(new Integer(second));
                int pairCount = fileStream.readUnsignedShort();
                shortArgList.addElement(new Integer(pairCount));
                for (int idx = 0; idx < pairCount; idx++)
                {
                  byte valueType = fileStream.readByte();
                  short value = fileStream.readShort();
                  if (valueType == 1)
                    markImageUsed(value);
                  else if (valueType == 2)
                    addUniqueId(value);
                  byteArgList.addElement(new Integer(valueType));
                  shortArgList.addElement(new Integer(value));
                  int textLength = fileStream.readInt();
                  StringBuffer textBuffer = new StringBuffer();
                  for (int textIdx = 0; textIdx < textLength; textIdx++)
                    textBuffer.append(fileStream.readChar());
                  textList.addElement(textBuffer);
                }
                break;
              }
              case 1:
              {
                byte first = fileStream.readByte();
                byte second = fileStream.readByte();
                short c0 = fileStream.readShort();
                short c1 = fileStream.readShort();
                byte subType = fileStream.readByte();
                short compareValue = fileStream.readShort();
                // The compared value is loaded as a picture or sprite only when the second byte is
                // 0.
                if (second == 0)
                {
                  if (subType == 1)
                    markImageUsed(compareValue);
                  else if (subType == 2)
                    addUniqueId(compareValue);
                }
                byteArgList.addElement(new Integer(first));
                byteArgList.addElement(new Integer(second));
                shortArgList.addElement(new Integer(c0));
                shortArgList.addElement(new Integer(c1));
                byteArgList.addElement(new Integer(subType));
                shortArgList.addElement(new Integer(compareValue));
                break;
              }
              case 2:
              {
                byte first = fileStream.readByte();
                byte second = fileStream.readByte();
                short flagValue = fileStream.readShort();
                byte subType = fileStream.readByte();
                short compareValue = fileStream.readShort();
                if (second == 0)
                {
                  if (subType == 1)
                    markImageUsed(compareValue);
                  else if (subType == 2)
                    addUniqueId(compareValue);
                }
                byteArgList.addElement(new Integer(first));
                byteArgList.addElement(new Integer(second));
                shortArgList.addElement(new Integer(flagValue));
                byteArgList.addElement(new Integer(subType));
                shortArgList.addElement(new Integer(compareValue));
                break;
              }
              case 3:
              {
                // Opcode 3 has a fixed layout of seven shorts and four bytes, interleaved as read
                // here.
                shortArgList.addElement(new Integer(fileStream.readShort()));
                shortArgList.addElement(new Integer(fileStream.readShort()));
                shortArgList.addElement(new Integer(fileStream.readShort()));
                byteArgList.addElement(new Integer(fileStream.readByte()));
                shortArgList.addElement(new Integer(fileStream.readShort()));
                byteArgList.addElement(new Integer(fileStream.readByte()));
                byteArgList.addElement(new Integer(fileStream.readByte()));
                byteArgList.addElement(new Integer(fileStream.readByte()));
                short b0 = fileStream.readShort();
                short b1 = fileStream.readShort();
                short b2 = fileStream.readShort();
                shortArgList.addElement(new Integer(b0));
                shortArgList.addElement(new Integer(b1));
                shortArgList.addElement(new Integer(b2));
                break;
              }
              case 9:
              {
                short listLen = fileStream.readShort();
                shortArgList.addElement(new Integer(listLen));
                for (int idx = 0; idx < listLen; idx++)
                {
                  byteArgList.addElement(new Integer(fileStream.readByte()));
                  byteArgList.addElement(new Integer(fileStream.readByte()));
                  shortArgList.addElement(new Integer(fileStream.readShort()));
                  shortArgList.addElement(new Integer(fileStream.readShort()));
                }
                break;
              }
              case 10:
              {
                short subLen = fileStream.readShort();
                shortArgList.addElement(new Integer(subLen));
                for (int subIdx = 0; subIdx < subLen; subIdx++)
                {
                  byteArgList.addElement(new Integer(fileStream.readByte()));
                  shortArgList.addElement(new Integer(fileStream.readShort()));
                }
                break;
              }
              case 13:
              {
                short listLen = fileStream.readShort();
                shortArgList.addElement(new Integer(listLen));
                for (int idx = 0; idx < listLen; idx++)
                  shortArgList.addElement(new Integer(fileStream.readShort()));
                break;
              }
              // Opcode 15 puts its leading bytes and ints in their pools, then a count of entries,
              // each a byte, a short and two ints.
              case 15:
              {
                byteArgList.addElement(new Integer(fileStream.readByte()));
                intArgList.addElement(new Integer(fileStream.readInt()));
                intArgList.addElement(new Integer(fileStream.readInt()));
                byteArgList.addElement(new Integer(fileStream.readByte()));
                byteArgList.addElement(new Integer(fileStream.readByte()));
                short subCount = fileStream.readShort();
                shortArgList.addElement(new Integer(subCount));
                for (int subIdx = 0; subIdx < subCount; subIdx++)
                {
                  byteArgList.addElement(new Integer(fileStream.readByte()));
                  short flagValue = fileStream.readShort();
                  int subValueA = fileStream.readInt();
                  int subValueB = fileStream.readInt();
                  shortArgList.addElement(new Integer(flagValue));
                  intArgList.addElement(new Integer(subValueA));
                  intArgList.addElement(new Integer(subValueB));
                }
                break;
              }
              case 16:
              {
                short listLen = fileStream.readShort();
                shortArgList.addElement(new Integer(listLen));
                for (int idx = 0; idx < listLen; idx++)
                {
                  shortArgList.addElement(new Integer(fileStream.readShort()));
                  intArgList.addElement(new Integer(fileStream.readInt()));
                  shortArgList.addElement(new Integer(fileStream.readShort()));
                }
                break;
              }
              case 17:
              {
                // Opcode 17 text has a byte length, while opcode 25 below uses an int length.
                byte len = fileStream.readByte();
                byteArgList.addElement(new Integer(len));
                StringBuffer stringBuffer = new StringBuffer();
                for (int idx = 0; idx < len; idx++)
                  stringBuffer.append(fileStream.readChar());
                textList.addElement(stringBuffer);
                break;
              }
              case 18:
              {
                short first = fileStream.readShort();
                short second = fileStream.readShort();
                shortArgList.addElement(new Integer(first));
                shortArgList.addElement(new Integer(second));
                break;
              }
              case 19:
                shortArgList.addElement(new Integer(fileStream.readShort()));
                break;
              case 20:
              {
                short itemListLen = fileStream.readShort();
                shortArgList.addElement(new Integer(itemListLen));
                for (int idx = 0; idx < itemListLen; idx++)
                  shortArgList.addElement(new Integer(fileStream.readShort()));
                break;
              }
              case 21:
                shortArgList.addElement(new Integer(fileStream.readShort()));
                break;
              case 24:
              {
                short first = fileStream.readShort();
                short second = fileStream.readShort();
                shortArgList.addElement(new Integer(first));
                shortArgList.addElement(new Integer(second));
                break;
              }
              case 25:
              {
                int textLength = fileStream.readInt();
                StringBuffer textBuffer = new StringBuffer();
                for (int idx = 0; idx < textLength; idx++)
                  textBuffer.append(fileStream.readChar());
                textList.addElement(textBuffer);
                break;
              }
              default:
                break;
            }
          }
          // The pools become fixed arrays on the page, keeping the reading order that the command
          // walk below relies on.
          int codeCount = opcodeList.size();
          int byteArgCount = byteArgList.size();
          int shortArgCount = shortArgList.size();
          int intArgCount = intArgList.size();
          int textCount = textList.size();
          page.codes = new byte[codeCount];
          page.byteArgs = new byte[byteArgCount];
          page.shortArgs = new short[shortArgCount];
          page.intArgs = new int[intArgCount];
          page.texts = new StringBuffer[textCount];
          for (int idx = 0; idx < codeCount; idx++)
            page.codes[idx] = (byte)((Integer) opcodeList.elementAt(
               idx)).intValue();
          for (int idx = 0; idx < byteArgCount; idx++)
            page.byteArgs[idx] = (byte)((Integer) byteArgList.elementAt(
               idx)).intValue();
          for (int idx = 0; idx < shortArgCount; idx++)
            page.shortArgs[idx] = (short)((Integer) shortArgList.elementAt(
               idx)).intValue();
          for (int idx = 0; idx < intArgCount; idx++)
            page.intArgs[idx] = ((Integer) intArgList.elementAt(idx)).
               intValue();
          for (int idx = 0; idx < textCount; idx++)
            page.texts[idx] = (StringBuffer) textList.elementAt(idx);
          // A page is kept only when its near map, map check and area map are each negative or
          // equal to the loaded id, and the loaded id is not in its exclusion list.
          if ((page.nearMapId < 0 ||
             page.nearMapId == eventId) &&
             (page.mapCheck < 0 ||
             page.mapCheck == eventId) &&
             (page.areaMapId < 0 ||
             page.areaMapId == eventId))
          {
            boolean include = true;
            if (page.excludedMapCount >= 0)
              for (int idx = 0; idx < page.excludedMapCount;
                idx++)
              {
                if (page.excludedMapIds[idx] ==
                   eventId)
                {
                  include = false;
                  break;
                }
              }
            if (include)
              eventList.addElement(page);
          }
        }
      }
      if (fileStream != null)
        fileStream.close();
    }
    catch (Exception ex)
    {
      System.out.println((new StringBuffer()).append("readEvent:").append(
		ex.toString()).toString());
    }
    int size = eventList.size();
    // For the common file, the pages read here become the whole array and pageCount becomes their
    // number.
    if (eventId == -1)
    {
      game.eventPages = new
        EventPage[size];
      eventList.copyInto(game.eventPages);
      game.pageCount = size;
    }
    else
    {
      int length = game.eventPages.length;
      // When hidden ids are set and map pages follow the common ones, each common page with a
      // sprite id other than -1 trades places with an entry counted from length minus the number
      // of hidden ids; only the first pageCount entries are kept afterwards.
      if (game.hiddenIds != null && game.hiddenIds.length > 0 && length > game.pageCount)
      {
        int hidden = 0;
        for (int idx = 0; idx < game.pageCount; idx++)
        {
          EventPage page = game.eventPages[idx];
          if (page.spriteId != -1 && 0 < game.hiddenIds.length)
          {
            game.eventPages[idx] = game.eventPages[length - game.hiddenIds.length + hidden];
            game.eventPages[length - game.hiddenIds.length + hidden] = page;
            hidden++;
          }
        }
      }
      EventPage[] oldEventPages = new
        EventPage[game.pageCount];
      for (int idx = 0; idx < game.pageCount; idx++)
        oldEventPages[idx] = game.eventPages[idx];
      game.eventPages = new
        EventPage[size + game.pageCount];
      for (int idx = 0; idx < game.pageCount; idx++)
      {
        game.eventPages[idx] = oldEventPages[idx];
        // maxPageId also covers the kept common pages, so eventRan and eventOrder stay large
        // enough for every page present.
        if (game.eventPages[idx].pageId > maxPageId)
          maxPageId = game.eventPages[idx].pageId;
      }
      for (int idx = game.pageCount; idx < game.eventPages.length; idx++)
      {
        game.eventPages[idx] = (EventPage)eventList.elementAt(idx - game.pageCount);
      }
    }
    // walk the commands of the common pages to mark the images and ids they use
    int commonPageCount = game.pageCount;
    // The walk runs on every call, so needed flags cleared between maps are set again for the
    // common pages; map pages were marked while being read.
    for (int idx = 0; idx < commonPageCount; idx++)
    {
      EventPage page = game.eventPages[idx];
      int byteArgIndex = 0;
      int shortArgIndex = 0;
      int length = page.codes.length;
      for (int codeIndex = 0; codeIndex < length; codeIndex++)
      {
        // Each case advances the pool indexes by exactly what that opcode consumed. Cases ending
        // in continue advance fully themselves, while cases ending in break get one more short
        // step after the switch. For commands 19 then 18 the short index goes 0, 1, then 3.
        switch (page.codes[codeIndex])
        {
          case 0:
          {
            byteArgIndex++;
            byteArgIndex++;
            short count = page.shortArgs[shortArgIndex];
            shortArgIndex++;
            for (int j = 0; j < count; j++)
            {
              if (page.byteArgs[byteArgIndex] == 1)
                markImageUsed(page.shortArgs[shortArgIndex]);
              else if (page.byteArgs[byteArgIndex] == 2)
                addUniqueId(page.shortArgs[shortArgIndex]);
              byteArgIndex++;
              shortArgIndex++;
            }
            continue;
          }
          case 1:
          {
            byteArgIndex++;
            boolean validate = true;
            // A second byte of 1 turns off marking for this command, while reading skipped marking
            // for any value other than 0.
            if (page.byteArgs[byteArgIndex] == 1)
              validate = false;
            byteArgIndex++;
            shortArgIndex++;
            shortArgIndex++;
            if (validate)
            {
              if (page.byteArgs[byteArgIndex] == 1)
                markImageUsed(page.shortArgs[shortArgIndex]);
              else if (page.byteArgs[byteArgIndex] == 2)
                addUniqueId(page.shortArgs[shortArgIndex]);
            }
            byteArgIndex++;
            break;
          }
          case 2:
          {
            byteArgIndex++;
            boolean validate = true;
            if (page.byteArgs[byteArgIndex] == 1)
              validate = false;
            byteArgIndex++;
            shortArgIndex++;
            if (validate)
            {
              if (page.byteArgs[byteArgIndex] == 1)
                markImageUsed(page.shortArgs[shortArgIndex]);
              else if (page.byteArgs[byteArgIndex] == 2)
                addUniqueId(page.shortArgs[shortArgIndex]);
            }
            byteArgIndex++;
            break;
          }
          // Opcode 3 consumes seven shorts and four bytes; six short steps are here and the
          // seventh follows the break.
          case 3:
            shortArgIndex++;
            shortArgIndex++;
            shortArgIndex++;
            byteArgIndex++;
            shortArgIndex++;
            byteArgIndex++;
            byteArgIndex++;
            byteArgIndex++;
            shortArgIndex++;
            shortArgIndex++;
            break;
          case 9:
          {
            short count = page.shortArgs[shortArgIndex];
            shortArgIndex++;
            for (int j = 0; j < count; j++)
            {
              byteArgIndex++;
              byteArgIndex++;
              shortArgIndex++;
              shortArgIndex++;
            }
            continue;
          }
          case 10:
          {
            short count = page.shortArgs[shortArgIndex];
            shortArgIndex++;
            for (int j = 0; j < count; j++)
            {
              byteArgIndex++;
              shortArgIndex++;
            }
            continue;
          }
          case 13:
          {
            short count = page.shortArgs[shortArgIndex];
            shortArgIndex++;
            for (int j = 0; j < count; j++)
              shortArgIndex++;
            continue;
          }
          case 15:
          {
            byteArgIndex++;
            byteArgIndex++;
            byteArgIndex++;
            short count = page.shortArgs[shortArgIndex];
            shortArgIndex++;
            for (int j = 0; j < count; j++)
            {
              byteArgIndex++;
              shortArgIndex++;
            }
            continue;
          }
          case 16:
          {
            short count = page.shortArgs[shortArgIndex];
            shortArgIndex++;
            for (int j = 0; j < count; j++)
            {
              shortArgIndex++;
              shortArgIndex++;
            }
            continue;
          }
          // Opcode 17 stores only its length in the byte pool, its text being in the text pool
          // that this walk does not read.
          case 17:
            byteArgIndex++;
            continue;
          case 18:
            shortArgIndex++;
            break;
          case 19:
            shortArgIndex++;
            continue;
          case 20:
          {
            short count = page.shortArgs[shortArgIndex];
            shortArgIndex++;
            for (int j = 0; j < count; j++)
              shortArgIndex++;
            continue;
          }
          case 24:
            shortArgIndex++;
            break;
          // Opcode 21 has one short argument, stepped over by the increment after the switch.
          case 21:
            break;
          default:
            continue;
        }
        shortArgIndex++;
      }
    }
    if (game.hiddenIds != null && game.hiddenIds.length > 0)
    {
      // Pages whose id is in hiddenIds are swapped to the end one by one. The index is checked
      // again because a new page just arrived there, and end shrinks so moved pages are not
      // revisited. Pages A, B, C, D with B hidden become A, D, C, B.
      int end = game.eventPages.length - 1;
      int pageTotal = game.eventPages.length;
      for (int idx = 0; idx < (end + 1) && idx < pageTotal; idx++)
      {
        EventPage page = game.eventPages[idx];
        for (int hidden = 0; hidden < game.hiddenIds.length; hidden++)
        {
          if (page.pageId != game.hiddenIds[hidden])
            continue;
          game.eventPages[idx] = game.eventPages[end];
          game.eventPages[end] = page;
          idx--;
          end--;
          break;
        }
      }
    }
    // the page states the conditions read (0 never started, 1 started, 2 finished) cover every page id
    if (game.eventRan == null || game.eventRan.length <= maxPageId)
    {
      // States grow to maxPageId plus one, keeping earlier states and starting new pages at 0; the
      // array never shrinks.
      byte[] states = new byte[maxPageId + 1];
      if (game.eventRan != null)
        System.arraycopy(game.eventRan, 0, states, 0, game.eventRan.length);
      game.eventRan = states;
    }
    // eventOrder maps each page id to its final position after the hidden-page moves: a page with
    // id 7 at position 3 gives eventOrder[7] = 3. Ids with no page read as 0.
    game.eventOrder = new int[maxPageId + 1];
    int length = game.eventPages.length;
    for (int idx = 0; idx < length; idx++)
      game.eventOrder[game.eventPages[idx].pageId] = idx;
  }
  
  /**
   * Returns -1 for null, empty or non-numeric text, so a failure looks the same as a parsed "-1".
   */
  private static int parseIntOrDefault(String value)
  {
    int result = -1;
    try
    {
      result = Integer.parseInt(value);
    }
    catch (Exception ex) {}
    return result;
  }
  
  /**
   * Sets every element to 0 whatever the second argument is; a null array throws.
   */
  private static void clearInts(int[] array, int unused)
  {
    for (int index = 0; index < array.length; index++)
      array[index] = 0;
  }
  
  /**
   * Every element receives the same reference.
   */
  public static void fillArray(String[] array, String value)
  {
    for (int index = 0; index < array.length; index++)
      array[index] = value;
  }
  
  /**
   * Every element becomes -1 whatever the second argument is; loadMap uses it to mark every object
   * slot empty before the map's objects are read in.
   */
  private static void fillMinusOne(short[] array, int unused)
  {
    for (int index = 0; index < array.length; index++)
      array[index] = -1;
  }
}
