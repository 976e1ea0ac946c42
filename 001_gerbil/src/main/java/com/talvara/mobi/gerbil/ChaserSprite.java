package com.talvara.mobi.gerbil;

/** A flying object that moves on its own path and may catch the player. **/
public final class ChaserSprite extends Body
{
    public static final int       PATROL = 0;
    public static final int       PLANE  = 1;

    /* State values. */
    private boolean done      = false;
    private int     kind      = ChaserSprite.PATROL;
    private int     remaining = 0;

    
    public ChaserSprite(int type, int col, int row, int time) {
        this.kind = type;
        this.remaining = time;
        super.x = col;
        super.y = row;
        this.onLoaded();
    }

    
    /**
     * PATROL and PLANE get a hit box inset by 100 on each side, while other kinds keep Body's
     * width and the full box.
     */
    protected final void onLoaded() {
        super.height = 1500;
        if (this.kind == ChaserSprite.PATROL)
            super.width = 1200;
        else if (this.kind == ChaserSprite.PLANE)
            super.width = 1000;
        if (this.kind == ChaserSprite.PATROL || this.kind == ChaserSprite.PLANE) {
            super.lastX = super.x+100;
            super.lastY = super.y;
            super.lastWidth  = super.width-200;
            super.lastHeight = super.height;
            return;
        }
        super.lastX = super.x;
        super.lastY = super.y;
        super.lastWidth  = super.width;
        super.lastHeight = super.height;
    }

    
    /**
     * Uses the same layout as PatrolSprite, with done at bit 3 and remaining as signed 16 bits.
     */
    public ChaserSprite(byte[] data) {
        this.kind = data[0]&7;
        this.done = (data[0]&8)>0;
        this.decodePosition(data);
        this.remaining = (data[6]<<8) + Util.unsigned(data[7]);
    }

    
    public final byte[] toBytes() {
        byte[] data = new byte[8];
        // 128 is tag 8, which LevelData.decode reads as a glider.
        data[0] = (byte)(128+(this.done ? 8 : 0)+this.kind);
        this.encodePosition(data);
        data[6] = (byte)((this.remaining&0xff00)/256/*high parts*/);
        data[7] = (byte)this.remaining;
        return data;
    }

    
    /**
     * The sprite moves up only while y stays above factor, but remaining always drops, so a
     * stalled sprite still expires. PLANE uses twice the factor.
     */
    public final boolean advance(int factor) {
		if (this.kind == ChaserSprite.PLANE) 
			factor = factor<<1; /* move faster. */
        if (super.y > factor) {
            super.y -= factor;
            super.lastY -= factor;
        }
        this.remaining -= factor;
        this.visible = (this.remaining > 0);
        return this.visible;
    }
    
    
    /**
     * A catch needs |dx - dy| < 500 with dx = lastCenterX()-pc and dy = lastCenterY()-pr, and
     * PLANE doubles dx. For example, dx 300 with dy 0 is a catch. There is never a catch while
     * lastX is more than 1500 left of pc.
     */
    public final boolean canCatch(int pc, int pr) {
        if (this.lastX < pc-1500)
            return false;
        int dist;
        if (this.kind == ChaserSprite.PLANE)
            dist = ((this.lastCenterX()-pc)<<1) - (this.lastCenterY() - pr);
        else
            dist = (this.lastCenterX()-pc) - (this.lastCenterY() - pr);
        if (Math.abs(dist) < 500)
            return true;
        return false;
    }

    
    public final void setDone(boolean v) { this.done = v; }
    public final boolean isDone() { return this.done; }
    
    
    public final int getKind() { return this.kind; }
    public final int getRange() { return (this.kind == ChaserSprite.PATROL ? 12 : 15); }
}
