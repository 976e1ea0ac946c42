package com.talvara.mobi.gerbil;

/**
 * Base of every actor: the body (x, y, width, height) in world units and its hit box (hitX, hitY,
 * hitWidth, hitHeight). visible means in play, and a subclass clears it when the body expires;
 * alive is cleared when the body is shot; setVisible records each frame whether the view shows it.
 * Only a body that is in play, alive and shown is visible. Records keep bytes 1-5 for the position
 * and the in-play state.
 */
public abstract class Body
{
    /** The oldest trail point lags about 15000 behind the camera and the view is about 12800 wide. */
    private static final int RANGE = 32000;

    protected int x = 0;
    protected int y = 0;
    protected int width = 0;
    protected int height = 0;
    protected int hitX = 0;
    protected int hitY = 0;
    protected int hitWidth = 0;
    protected int hitHeight = 0;
    protected boolean visible = true;

    /** Whether touching the body counts as a hit on the player. */
    public boolean harmful = true;

    private boolean alive = true;
    private boolean shown = true;
    private boolean marked = false;

    
    /** Sets the sizes and the hit box from the kind and the position. **/
    protected abstract void onLoaded();

    public abstract byte[] toBytes();

    
    public final int getX() { return this.x; }
    public final int getY() { return this.y; }
    public final int getWidth() { return this.width; }
    public final int getHeight() { return this.height; }
    public final int getHitX() { return this.hitX; }
    public final int getHitY() { return this.hitY; }
    public final int getHitWidth() { return this.hitWidth; }
    public final int getHitHeight() { return this.hitHeight; }
    public final int getCenterX() { return this.x + this.width/2; }
    public final int getCenterY() { return this.y + this.height/2; }
    public final int hitCenterX() { return this.hitX + this.hitWidth/2; }
    public final int hitCenterY() { return this.hitY + this.hitHeight/2; }

    
    /** The middle of the right edge, the side that leads as the view scrolls right. **/
    public final int getFrontX() { return this.x + this.width; }
    public final int getFrontY() { return this.y + this.height/2; }

    
    public final boolean isAlive() { return this.alive && this.visible; }
    public final void setAlive(boolean v) { this.alive = v; }

    
    public final boolean isVisible() { return this.visible && this.alive && this.shown; }

    
    /** Set from the view each frame. A body that has once been shown stays marked. **/
    public final void setVisible(boolean v) {
        this.shown = v;
        if (v)
            this.marked = true;
    }

    
    /** Puts the body out of play (false) or back into it. **/
    public final void hide(boolean v) { this.visible = v; }

    
    public final boolean isMarked() { return this.marked; }

    
    /** Actors act from the oldest trail point x to a range past the view's right edge. **/
    public final boolean isInRange(int x) {
        return this.x + this.width > x && this.x < x + RANGE;
    }

    
    /**
     * Bytes 1-5, high byte first: x in 20 bits, y in 19 bits, then one bit that is set while the
     * body is in play and alive.
     */
    protected final void encodePosition(byte[] data) {
        long v = ((long)(this.x & 0xfffff) << 20) + ((this.y & 0x7ffff) << 1) + (this.isAlive() ? 1 : 0);
        for (int i = 5; i >= 1; i--) {
            data[i] = (byte)v;
            v >>= 8;
        }
    }

    
    protected final void decodePosition(byte[] data) {
        long v = 0;
        for (int i = 1; i <= 5; i++)
            v = (v << 8) + Util.unsigned(data[i]);
        this.x = (int)(v >> 20);
        this.y = (int)((v >> 1) & 0x7ffff);
        this.visible = (v & 1) > 0;
        this.alive = this.visible;
        this.onLoaded();
    }
}
