/*
 * Immutable record of a pointer position, its display and a token. The constructor takes the token
 * last.
 */
package app.input2;

public final class TouchRecord {
    public final long token;
    public final int pointerX;
    public final int pointerY;
    public final int displayId;

    public TouchRecord(int pointerX, int pointerY, int displayId, long token) {
        this.token = token;
        this.pointerX = pointerX;
        this.pointerY = pointerY;
        this.displayId = displayId;
    }
}
