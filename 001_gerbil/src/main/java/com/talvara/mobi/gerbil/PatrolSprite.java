package com.talvara.mobi.gerbil;

public final class PatrolSprite extends Body
{
    public static final int       PATROL = 0;
    public static final int         WAIT = 1;
    public static final int       EXIT   = 4;
    
    /** State flags. **/
    private int     kind    = PatrolSprite.PATROL;
    private boolean active  = false;

    /* Further attributes. */
    private int velocity    = -750;

    
    public PatrolSprite(int type, int col, int row) {
        super.x = col;
        super.y = row;
        this.kind = type;
        this.onLoaded();
    }

    
    protected final void onLoaded() {
        if (this.kind == PatrolSprite.EXIT) {
            super.width  = 1700;
            super.height = 2900;
        } else {
            super.width  = 1500;
            super.height = 1500;
        }
        super.lastX = super.x;
        super.lastY = super.y;
        super.lastWidth = super.width;
        super.lastHeight = super.height;
    }

    
    /**
     * Byte 0 holds kind (bits 0-2) and active (bit 3). Bytes 6-7 hold velocity as signed 16 bits,
     * so 0xFD, 0x12 give -768+18 = -750.
     */
    public PatrolSprite(byte[] data) {
        this.kind   = data[0]&7;
        this.active = (data[0]&8)>0;
        this.decodePosition(data);
        this.velocity = (data[6]<<8) + Util.unsigned(data[7]);
    }

    
    public final byte[] toBytes() {
        byte[] data = new byte[8];
        // 96 is tag 6, which LevelData.decode reads as a patrol record.
        data[0] = (byte)(96+(this.active ? 8 : 0)+this.kind);
        this.encodePosition(data);
        data[6] = (byte)((this.velocity&0xff00)/256/*high parts*/);
        data[7] = (byte)this.velocity;
        return data;
    }

    
    /**
     * Only an active sprite moves: v/2 is added to velocity, y and lastY follow, and it hides once
     * velocity passes 1000. Starting from -750 with v 400, velocity becomes -550.
     */
    public final boolean advance(int v) {
        if (this.active == true) {
            this.velocity += (v/2);
            super.y += this.velocity;
            super.lastY += this.velocity;
            if (this.velocity > 1000)
                super.visible = false;
        }
        return super.visible;
    }

    
    public final int getKind() { return this.kind; }

    
    public final void setActive(boolean v) { this.active = v; }
    public final boolean isActive() { return this.active; }

    
    public final int getRange() {
        return ((this.kind == PatrolSprite.WAIT) ? 8 : 50);
    }
}
