package com.talvara.mobi.gerbil;

/**
 *  A body that turns invisible once its timer has run out.
 **/
public final class TimedSprite extends Body
{
    private int timer = 0;
    

	public final void tick() {
        if (this.timer > 0)
            this.timer--;
        else
            super.visible = false;
    }

    
    /**
     * Centres a 1500 square on the point, so col 6000 gives x 5250.
     */
    public TimedSprite(int col, int row, int time) {
        super.x = col-750;
        super.y = row-750;
        this.timer  = time;
        this.onLoaded();
    }

    
    protected final void onLoaded() {
        super.width  = 1500;
        super.height = 1500;
        super.hitX = super.x;
        super.hitY = super.y;
        super.hitWidth = super.width;
        super.hitHeight = super.height;
    }

    
    public TimedSprite(byte[] data) {
        this.decodePosition(data);
        // The timer travels as one signed byte.
        this.timer = data[6];
    }

    
    public final byte[] toBytes() {
        byte[] data = new byte[7];
        // 16 puts tag 1 in the high nibble, which LevelData.decode reads as a timed sprite.
        data[0] = 16;
        this.encodePosition(data);
        data[6] = (byte)this.timer;
        return data;
    }
}
