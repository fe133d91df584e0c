/**
 * A point that moves in one of four directions.
 *
 */
class MovingPoint {

    protected boolean charged = false;
    protected boolean charging = false;
    protected boolean markerDue = false;
    protected boolean leader = false;
    protected boolean busy = false;
    protected boolean flagVisible = true;
    protected boolean completed = false;
    protected boolean fresh = false;
    protected int stepSize;
    protected int width;
    protected int spanLength;
    // Which sheet of my kind is drawn: heroImages[pose] for the hero, spriteImages[kind - 225][pose]
    // for most others
    protected int pose;
    // Toggles between 0 and 1 on each move
    protected int stepParity;
    protected int serial;
    // x,y : my current position
    // direction : my direction
    // kind : my kind, the id that the map and the scenes use (228 is the hero)
    // prevX,prevY : position before the last move
    protected int x, y, direction, kind, prevX, prevY;
    public int lane;

    // Set my kind
    public MovingPoint(int kind) {
        this.kind = kind;
    }

    public void setPosition(int x, int y, int direction) {
        // Previous and current positions match, so no movement is recorded.
        prevX = x;
        this.x = x;
        prevY = y;
        this.y = y;
        this.direction = direction;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    // Moves by 2 * parity pixels in the current direction
    protected void move(int parity) {
        prevX = x;
        prevY = y;

        switch (direction) {
            case 0:
                // Parity 1 moves 2 pixels. Parity 0, or a direction outside 0 to 3, leaves the
                // position unchanged, but prev is still saved and stepParity still toggles.
                y += 2 * parity;
                break;
            case 1:
                y -= 2 * parity;
                break;
            case 2:
                x -= 2 * parity;
                break;
            case 3:
                x += 2 * parity;
                break;
        }

        stepParity++;
        stepParity %= 2;
    }
}
