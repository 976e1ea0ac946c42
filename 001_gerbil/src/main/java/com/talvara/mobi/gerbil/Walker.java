package com.talvara.mobi.gerbil;

/**
 * The gerbil's shot. It flies right at its speed per nominal frame (frameDelta 125) and ends by
 * itself after about a view's width. It round-trips through a 10-byte record.
 */
public final class Walker extends Body
{
    private static final int FLIGHT = 13000;

    private int speed = 0;
    private int travelled = 0;

    
    public Walker(int col, int row, int speed) {
        super.x = col;
        super.y = row;
        this.speed = speed;
        this.onLoaded();
    }

    
    protected final void onLoaded() {
        super.width  = 800;
        super.height = 800;
        super.hitX = super.x;
        super.hitY = super.y;
        super.hitWidth = super.width;
        super.hitHeight = super.height;
        super.harmful = false;
    }

    
    /** Bytes 6-7 hold speed and 8-9 the distance flown, both as signed 16 bits. **/
    public Walker(byte[] data) {
        this.decodePosition(data);
        this.speed = (data[6]<<8) + Util.unsigned(data[7]);
        this.travelled = (data[8]<<8) + Util.unsigned(data[9]);
    }

    
    public final byte[] toBytes() {
        byte[] data = new byte[10];
        // 32 is tag 2, which LevelData.decode reads as a shot.
        data[0] = 32;
        this.encodePosition(data);
        data[6] = (byte)((this.speed&0xff00)/256);
        data[7] = (byte)this.speed;
        data[8] = (byte)((this.travelled&0xff00)/256);
        data[9] = (byte)this.travelled;
        return data;
    }

    
    public final void update(int frameDelta) {
        int step = this.speed * frameDelta / 125;
        super.x += step;
        super.hitX += step;
        this.travelled += step;
        if (this.travelled > FLIGHT)
            super.visible = false;
    }
}
