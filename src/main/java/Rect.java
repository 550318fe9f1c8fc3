/**
 * Rectangle with an overlap test where touching edges count as intersecting, because the
 * comparisons are strict.
 */
public final class Rect {
    public int left;
    public int top;
    public int width;
    public int height;

    public final boolean intersects(Rect rect) {
        if(left + width < rect.left || left > rect.left + rect.width
                || top + height < rect.top || top > rect.top + rect.height)
            return false;
        return true;
    }

}
