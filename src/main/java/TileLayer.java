/*
 * Loads a binary tile table and tracks navigation between tiles. The constructor parses a header,
 * a table of command links, per-tile group bytes and record offsets, then builds sub-tile lists
 * and tile pairs from those records. Tile indices fall into three ranges: static tiles first, then
 * extra tiles, then pair tiles. applyTile turns a command into a pending tile, keeping a
 * back-stack in history, and getProgress reports a transition's progress as a percentage.
 */
import javax.microedition.lcdui.Image;

public final class TileLayer {
  GameScreen owner;
  byte[] tileData;
  byte[] tileGroups;
  /**
   * Indexed by command; each entry is the target tile, or -1 when the command does not navigate.
   */
  private short[] tileLinks;
  short[] recordOffsets;
  int currentTile = -1;
  int pendingTile = -1;
  ListItem currentPanel;
  short[] chainTargets;
  short[] cells;
  ListItem[] panels;
  short[][] slotPairs;
  short[][] subTiles;
  short[][] pairTiles;
  int staticCount;
  int baseIndex;
  int extraCount;
  int pairBase;
  boolean active;
  boolean recording;
  short[] history;
  int historyDepth;
  boolean inTransition;
  int duration;
  int elapsed;
  int phase;
  int cycles;
  int remaining;
  boolean awaitingResources;
  short[] pendingPanels;
  /**
   * One byte per static tile: the panel's selected index, stored when navigation leaves that tile.
   */
  byte[] savedSelections;
  boolean[] visited;
  boolean holding;
  long lastTime;

  public TileLayer(int resourceId, GameScreen owner) {
    load(resourceId, owner);
  }

  private void load(int numb, GameScreen owner) {
    this.owner = owner;
    byte[] tileData = this.tileData = Device.readBytes(numb);
    // Byte 0 holds the link count and byte 1 is skipped; each link, offset and multi-byte value is
    // big-endian.
    int linkCount = tileData[0] & 0xFF;
    // the link table starts after a two-byte header
    int pos = 2;

    this.tileLinks = new short[linkCount];
    for (int index = 0; index < linkCount; index++) {
      this.tileLinks[index] = (short) ((tileData[(pos++)] & 0xFF) << 8 | tileData[(pos++)] & 0xFF);
    }

    int visitCount = tileData[(pos++)] & 0xFF;
    this.visited = new boolean[visitCount];

    this.staticCount = tileData[(pos++)] & 0xFF;
    this.baseIndex = this.staticCount;

    this.extraCount = tileData[(pos++)] & 0xFF;
    this.pairBase = (this.baseIndex + this.extraCount);

    int pairCount = tileData[(pos++)] & 0xFF;

    int totalCount = this.staticCount + this.extraCount + pairCount;
    this.tileGroups = new byte[totalCount];
    for (int index = 0; index < totalCount; index++) {
      this.tileGroups[index] = tileData[(pos++)];
    }

    this.recordOffsets = new short[totalCount];
    for (int index = 0; index < totalCount; index++) {
      this.recordOffsets[index] = (short) ((tileData[(pos++)] & 0xFF) << 8 | tileData[(pos++)] & 0xFF);
    }

    // The byte after the offset table is the tile shown first.
    this.pendingTile = (tileData[pos] & 0xFF);

    this.panels = new ListItem[this.staticCount];
    this.slotPairs = new short[this.staticCount][];
    this.subTiles = new short[this.extraCount][];
    this.pairTiles = new short[pairCount][];
    this.savedSelections = new byte[this.staticCount];

    // The indices passed here are global tile indices, so each builder reads recordOffsets at that
    // same index; for example, the first pair tile is at pairBase and fills pairTiles[0].
    int index = this.staticCount;
    for (int i = 0; i < this.extraCount; i++) {
      buildSubTiles(index++);
    }
    for (int i = 0; i < pairCount; i++) {
      buildPairTiles(index++);
    }

    // One slot per tile.
    this.history = new short[this.staticCount + pairCount + this.extraCount];
    this.historyDepth = 0;
    this.recording = false;
  }

  final boolean isStatic(int index) {
    return index >= 0 && index < this.staticCount;
  }

  /**
   * Each entry is 5 bytes: a 4-byte image id, where -1 means none, and a 1-byte type. If any type
   * is 2 or 3, the whole set loads as one animation. Otherwise types 0 and 1 load single images,
   * and other types leave null. Results go out through one-element arrays. If every id is -1, both
   * arrays stay null. Returns the offset past the entries, for example 10 + 3*5 = 25.
   */
  static int loadImages(byte[] dataBuffer, int offset, int count, Image[][] imageArray, AnimationPlayer[] animationPlayer) {
    imageArray[0] = null;
    animationPlayer[0] = null;
    int[] imageIds = new int[count];
    byte[] typeIds = new byte[count];
    boolean isAnimation = false;
    boolean isImage = false;

    for (int i = 0; i < count; i++) {
      imageIds[i] = readInt(dataBuffer, offset);
      offset += 4;

      isImage = (isImage) || (imageIds[i] != -1);

      typeIds[i] = dataBuffer[(offset++)];

      isAnimation = (isAnimation) || (typeIds[i] == 2) || (typeIds[i] == 3);
    }

    if (isImage) {
      if (isAnimation) {
        animationPlayer[0] = new AnimationPlayer(ResourceReader.loadFrames(imageIds), true);
      } else {
        imageArray[0] = new Image[count];
        for (int i = 0; i < count; i++) {
          Image image = null;

          if (typeIds[i] == 0) {
            image = Device.getImage(imageIds[i]);
          } else if (typeIds[i] == 1) {
            image = ResourceReader.loadImage(imageIds[i]);
          }
          imageArray[0][i] = image;
        }
      }
    }

    return offset;
  }

  final void buildSubTiles(int index) {
    byte[] data = this.tileData;
    // baseIndex equals staticCount, so this reads recordOffsets[index]. The record is a count byte
    // followed by that many tile bytes.
    int pos = this.recordOffsets[this.staticCount + index - this.baseIndex];
    int count = data[(pos++)] & 0xFF;
    short[] result = new short[count];
    for (int i = 0; i < count; i++) {
      result[i] = toTileIndex(data[(pos++)]);
    }
    this.subTiles[(index - this.baseIndex)] = result;
  }

  static short toTileIndex(byte value) {
    // A byte of 0xFF (255) marks no tile and maps to -1; for example, 0x10 maps to 16.
    int tile = (short) (value & 0xFF);
    if (tile == 255) {
      return -1;
    }
    return (short) tile;
  }

  public static int readInt(byte[] buffer, int offset) {
    // The first byte is not masked, so its sign carries; bytes FF FF FF FF give -1.
    return buffer[(offset++)] << 24 | (buffer[(offset++)] & 0xFF) << 16 | (buffer[(offset++)] & 0xFF) << 8 | buffer[offset] & 0xFF;
  }

  final void buildPairTiles(int index) {
    byte[] data = this.tileData;
    int pos = this.recordOffsets[this.staticCount + this.extraCount + index - this.pairBase];
    short[] result = new short[2];
    result[0] = toTileIndex(data[(pos++)]);
    result[1] = toTileIndex(data[pos]);
    this.pairTiles[(index - this.pairBase)] = result;
  }

  final void applyTile(int tile) {
    // prev is the top of the back-stack, read before the stack changes.
    short prev = -1;
    if (this.historyDepth > 0) {
      prev = this.history[(this.historyDepth - 1)];
    }
    if (tile == -1) {
      return;
    }
    // -2 follows the first chain target, -3 goes back one tile, and other non-negative values are
    // commands.
    if (tile == -2) {
      if ((this.chainTargets != null) && (this.chainTargets.length > 0)) {
        applyTile(this.chainTargets[0]);
      }
    } else if (tile == -3) {
      this.active = false;
      this.pendingTile = prev;
      if (this.historyDepth > 0) {
        this.historyDepth -= 1;
      }
    } else if (tile >= 0) {
      short next = this.tileLinks[tile];
      if (next != -1) {
        this.active = true;
        this.pendingTile = next;
        if (isStatic(this.currentTile)) {
          this.savedSelections[this.currentTile] = ((byte) this.currentPanel.selectedIndex);
        }
        // prev == next is only possible when history is non-empty, since next is never -1 here.
        // Moving to the tile just left is treated as going back, so the stack is popped rather
        // than pushed.
        if (prev == next) {
          this.active = false;
          this.historyDepth -= 1;
        } else if (this.recording) {
          this.history[(this.historyDepth++)] = ((short) this.currentTile);
        }
      }
      // The owner is notified of every non-negative command, even one with no link.
      this.owner.onCommand(tile);
    }
  }

  final void releasePanel(int index) {
    if (this.panels[index] != null) {
      this.panels[index].release();
      // Clearing the slot makes a second release of the same index do nothing.
      this.panels[index] = null;
    }
  }

  public final int getProgress() {
    if (!this.inTransition) {
      return -1;
    }
    if (this.holding) {
      return 100;
    }
    // The first stage covers 0..base and the resource wait covers base..100. With remaining 40 and
    // elapsed 5 of 10, the result is 30 in the first stage, or 60 + 20 = 80 while awaiting
    // resources.
    int base = 100 - this.remaining;
    if (this.awaitingResources) {
      return base + this.elapsed * this.remaining / this.duration;
    }
    return this.elapsed * base / this.duration;
  }
}
