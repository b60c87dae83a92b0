/**
 * Frame data of one sprite sheet as Sprite.loadSpriteData reads it from a .bin file.
 */
public final class SpriteData
{
    /**
     * Five entries a part: resource slot, source x, source y, width, height.
     */
    public short[] parts;
    /**
     * One list a frame, four entries a part: part index, flip bits, x offset, y offset.
     */
    public short[][] partLists;
    /**
     * The flipped sets serve fish drawn mirrored, as PlayTest checks for one entering from the top
     * left.
     */
    public byte[][] rects1, rects2, rects1Flipped, rects2Flipped;
    public byte[] frameCounts;
    /**
     * One array an animation: pairs of frame index and ticks shown.
     */
    public short[][] animData;
}
