package com.talvara.mobi.gerbil;

/** A flying object that moves on its own path and may catch the player. **/
public final class ChaserSprite extends Body
{
    public static final int       PATROL = 0;
    public static final int       PLANE  = 1;

    /* State values. */
    private boolean launched  = false;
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
            super.hitX = super.x+100;
            super.hitY = super.y;
            super.hitWidth  = super.width-200;
            super.hitHeight = super.height;
            return;
        }
        super.hitX = super.x;
        super.hitY = super.y;
        super.hitWidth  = super.width;
        super.hitHeight = super.height;
    }

    
    /**
     * Uses the same layout as PatrolSprite, with launched at bit 3 and remaining as signed 16 bits.
     */
    public ChaserSprite(byte[] data) {
        this.kind = data[0]&7;
        this.launched = (data[0]&8)>0;
        this.decodePosition(data);
        this.remaining = (data[6]<<8) + Util.unsigned(data[7]);
    }

    
    public final byte[] toBytes() {
        byte[] data = new byte[8];
        // 128 is tag 8, which LevelData.decode reads as a chaser.
        data[0] = (byte)(128+(this.launched ? 8 : 0)+this.kind);
        this.encodePosition(data);
        data[6] = (byte)((this.remaining&0xff00)/256/*high parts*/);
        data[7] = (byte)this.remaining;
        return data;
    }

    
    /**
     * The sprite moves up only while y stays above factor, but remaining always drops, so a
     * stalled sprite still expires. PLANE uses twice the factor.
     */
    public final boolean update(int factor) {
		if (this.kind == ChaserSprite.PLANE) 
			factor = factor<<1; /* move faster. */
        if (super.y > factor) {
            super.y -= factor;
            super.hitY -= factor;
        }
        this.remaining -= factor;
        this.visible = (this.remaining > 0);
        return this.visible;
    }
    
    
    /**
     * A launch needs |dx - dy| < 500 with dx = hitCenterX()-pc and dy = hitCenterY()-pr, and
     * PLANE doubles dx. For example, dx 300 with dy 0 launches. There is never a launch while
     * hitX is more than 1500 left of pc.
     */
    public final boolean shouldLaunch(int pc, int pr) {
        if (this.hitX < pc-1500)
            return false;
        int dist;
        if (this.kind == ChaserSprite.PLANE)
            dist = ((this.hitCenterX()-pc)<<1) - (this.hitCenterY() - pr);
        else
            dist = (this.hitCenterX()-pc) - (this.hitCenterY() - pr);
        if (Math.abs(dist) < 500)
            return true;
        return false;
    }

    
    public final void setLaunched(boolean v) { this.launched = v; }
    public final boolean isLaunched() { return this.launched; }
    
    
    public final int getType() { return this.kind; }
    public final int getScore() { return (this.kind == ChaserSprite.PATROL ? 12 : 15); }
}
