/*
 * Rocket moves along the track by flightSpeed per update while its segment's item type is 8. It
 * sets that segment to type 9 and schedules it when its time runs out or a cell event hits it.
 */
package racing;

/** vehicle with a limited lifetime on the track */
class Rocket extends Vehicle
{
	private int flightSpeed;
	private int timeLeft = 10000;
	
	Rocket( int aSpeed )
	{
		flightSpeed = aSpeed;
	}

	public void update() 
	{
		int cell = track.getItemType(getSegment());
        boolean onTop = cell == 8;
        
        // Starting at 10000 and losing 150 per update, timeLeft first drops below 0 on the 67th
        // update.
        timeLeft -= 150;
        
        if( timeLeft < 0 && onTop )
        {
        	track.setItemType( getSegment(), (short) 9 );
        	track.scheduleItem(getSegment(), 500, -1);
        }
        
        if( onTop)
        setPosition((short) (getPosition()+flightSpeed), getCenter());
	}

	
	protected void onCellEvent( int aCell, int aEvent ) 
    {
        int bonusType = track.getItemType(aCell);
        if( bonusType>= 12 && bonusType < 17 ) return;
         
        // Nothing further happens while the current segment is already type 9.
        if( track.getItemType(getSegment()) == 9 ) return;

        GameUtils.sound.playSound(1, false);        
        
		// mark the current segment
    	track.setItemType( getSegment(), (short) 9 );
    	track.scheduleItem(getSegment(), 500, -1);    	
    	
    	setPosition(getPosition(), track.getItemLane(aCell));
	}
	
	public int getSpeed() {return flightSpeed;}
}
