package com.talvara.mobi.gerbil;

public final class PatrolSprite extends Body
{
    public static final int       TREASURE    = 0;
    public static final int       FIXED_THING = 1;
    public static final int       END_MARKER  = 4;
    
    /** State flags. **/
    private int     kind    = PatrolSprite.TREASURE;
    private boolean collected = false;

    /* Further attributes. */
    private int velocity    = -750;

    
    public PatrolSprite(int type, int col, int row) {
        super.x = col;
        super.y = row;
        this.kind = type;
        this.onLoaded();
    }

    
    protected final void onLoaded() {
        if (this.kind == PatrolSprite.END_MARKER) {
            super.width  = 1700;
            super.height = 2900;
        } else {
            super.width  = 1500;
            super.height = 1500;
        }
        super.hitX = super.x;
        super.hitY = super.y;
        super.hitWidth = super.width;
        super.hitHeight = super.height;
    }

    
    /**
     * Byte 0 holds kind (bits 0-2) and collected (bit 3). Bytes 6-7 hold velocity as signed 16 bits,
     * so 0xFD, 0x12 give -768+18 = -750.
     */
    public PatrolSprite(byte[] data) {
        this.kind   = data[0]&7;
        this.collected = (data[0]&8)>0;
        this.decodePosition(data);
        this.velocity = (data[6]<<8) + Util.unsigned(data[7]);
    }

    
    public final byte[] toBytes() {
        byte[] data = new byte[8];
        // 96 is tag 6, which LevelData.decode reads as a patrol record.
        data[0] = (byte)(96+(this.collected ? 8 : 0)+this.kind);
        this.encodePosition(data);
        data[6] = (byte)((this.velocity&0xff00)/256/*high parts*/);
        data[7] = (byte)this.velocity;
        return data;
    }

    
    /**
     * Only a collected sprite moves: v/2 is added to velocity, y and hitY follow, and it hides once
     * velocity passes 1000. Starting from -750 with v 400, velocity becomes -550.
     */
    public final boolean update(int v) {
        if (this.collected) {
            this.velocity += (v/2);
            super.y += this.velocity;
            super.hitY += this.velocity;
            if (this.velocity > 1000)
                super.visible = false;
        }
        return super.visible;
    }

    
    public final int getType() { return this.kind; }

    
    public final void setCollected(boolean v) { this.collected = v; }
    public final boolean isCollected() { return this.collected; }

    
    public final int getScore() {
        return ((this.kind == PatrolSprite.FIXED_THING) ? 8 : 50);
    }
}
