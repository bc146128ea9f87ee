/*
 * Turns one touch into a gesture code, using the press point, the latest drag or release point,
 * three horizontal bands and a set of soft-key columns. pointerPressed records the start,
 * pointerDragged and pointerReleased update the end, and getGesture classifies the pair. Until
 * both points are set and setArea has given a nonzero width and height, it returns 0. A recognized
 * swipe moves the press point to the current point, so one long drag can report several swipes in
 * a row.
 */
package prilavel.com;

public final class GestureDetector
{
    public static final byte TOP_TAP = 10;
    public static final byte TOUCH = 20;
    public static final byte NEXT = 21;
    public static final byte SWIPE_RIGHT = 22;
    public static final byte PREVIOUS = 23;
    public static final byte SWIPE_LEFT = 24;
    public static final byte DIAGONAL = 25;
    public static final byte EDGE_TAP = 26;
    public static final byte SOFT_NONE = 30;
    public static final byte SOFT_LEFT = 31;
    public static final byte SOFT_CENTER = 32;
    public static final byte SOFT_RIGHT = 33;

    /**
     * -1 marks a coordinate as unset, and the zero sizes keep getGesture returning 0 until setArea
     * is called.
     */
    public GestureDetector()
    {
        topInset = 0;
        bottomInset = 0;
        sideSize = 0;
        centerWidth = 0;
        flickThreshold = 0;
        pressX = -1;
        pressY = -1;
        curX = -1;
        curY = -1;
        areaWidth = 0;
        areaHeight = 0;
        swipeLength = 0;
    }

    public final byte getGesture()
    {
        boolean available=false;
        
        byte result;
        // Negative inputs were stored as -1 by the pointer methods, so this test also rejects
        // off-screen coordinates.
        if(pressX != -1 && pressY != -1 && curX != -1 && curY != -1 && areaWidth != 0 && areaHeight != 0)
        {
        	available = true;
        }
        if(available)
        {
        	
	    	result=0;
	    	// An identical press and end point is a tap, classified by the band of that point.
	    	if((pressX==curX)&&(pressY==curY))
	    	{
		        switch(zoneOfY(curY))
		        {
		            case 1: // top
		                result = TOP_TAP;
		                break;
		
		            case 2: // middle
		                // A tap in the middle band whose x is left of flickThreshold counts as
		                // EDGE_TAP instead of TOUCH.
		                if(isBelowThreshold(curX))
		                {
		                    result = EDGE_TAP;
		                } 
		                else
		                {
		                	result = TOUCH;
		                }
		                break;
		
		            case 3: // bottom, soft keys
		                switch(zoneOfPoint(curX, curX))
		                {
		                    case 1: // left soft key
		                        result = SOFT_LEFT;
		                        break;
		
		                    case 2: // center soft key
		                        result = SOFT_CENTER;
		                        break;
		
		                   case 3: // right soft key
		                       result = SOFT_RIGHT;
		                       break;
		
		                    default:
		                       result = SOFT_NONE;
		                       break;
		                }
		                break;
		
		            default:
		                result = 0;
		                break;
		        }
	    		
	    	}
	    	
	    	else
	    	{
		        int _x = pressX;
		        int _y = pressY;
		        int x1 = curX;
		        int y1 = curY;
		        int pressZone = zoneOfY(pressY);
		        int releaseZone = zoneOfY(curY);
		        
		        // Both are in the middle zone
		        if(pressZone == 2 && releaseZone == 2)
		        {
		            // For a movement, the edge test uses the press x, so a drag starting near the
		            // left edge is EDGE_TAP whatever its direction.
		            if(isBelowThreshold(_x))
		            {
		                result = EDGE_TAP;
		            } 
		            else 
		            {
			            int deltaX = x1 - _x;
			            int deltaY = y1 - _y;
			            // Squared lengths are compared, so no square root is needed. With
			            // swipeLength 45, a move of (30, 40) gives 2500 > 2025 and counts as a
			            // swipe.
			            if(deltaX * deltaX + deltaY * deltaY > swipeLength * swipeLength)
			            {
			                // Restarting from the current point lets a continued drag be measured
			                // as a new swipe.
			                pressX = curX;
			                pressY = curY;
			                int m;
			                if(deltaX != 0)
			                {
			                    // m is |dy/dx| times 100, and a vertical move takes the largest
			                    // int so it reaches the vertical branch. Example: dx 50, dy 20
			                    // gives m = 40, which is below 58, so SWIPE_RIGHT. Example: dx 20,
			                    // dy 50 gives m = 250, so NEXT for a downward move.
			                    m = deltaY * 100 / deltaX;
			                    if(m < 0)
			                        m = -m;
			                } else
			                {
			                    m = 0x7fffffff;
			                }
			                if(m < 58) // 30 degrees
			                {
			                    if(x1 > _x)
			                    { // swipe right
			                        result = SWIPE_RIGHT;
			                    } else
			                    { // swipe left
			                        result = SWIPE_LEFT;
			                    }
			                } 
			                else if(m < 172) // 60 degrees
			                {
			                    result = DIAGONAL;
			                } else if(y1 > _y)
			                { // swipe down
			                    result = NEXT;
			                } else
			                { // swipe up
			                    result = PREVIOUS;
			                }
			            } 
			            else 
			            {
			                // A move no longer than swipeLength still counts as a touch.
			                result = TOUCH;
			            }
		            }
		        } 
		        else if(pressZone == 3 && releaseZone == 3)
		        {	// Touch on the bottom zone, and release on the same one
		        	
		            // When both ends are in the bottom band, the press x and end x must fall in
		            // the same soft-key column.
		            switch(zoneOfPoint(pressX, curX))
		            {
		                case 1: // left soft key
		                	result = SOFT_LEFT;
		                    break;
		
		                case 2: // center soft key
		                	result = SOFT_CENTER;
		                    break;
		
		                case 3: // right soft key
		                	result = SOFT_RIGHT;
		                    break;
		
		                default:
		                	result = SOFT_NONE;
		                    break;
		            }
		        } else
		        {
		            // A press and end in different bands, or both in the top band, give no
		            // gesture.
		            result = 0;
		        }
	    	}
        } 
	    else
        {
            result = 0;	// no gesture
        }
        return result;
    }

    /**
     * Above topInset is the top band, below areaHeight - bottomInset is the bottom band, and in
     * between is the middle band.
     */
    private byte zoneOfY(int y)
    {
        // A y equal to topInset or to areaHeight - bottomInset belongs to the middle band.
        byte result;
        if(y < topInset)
        {
            result = 1; // top
        } else if(y > (areaHeight - bottomInset))
        {
            result = 3; // bottom
        } else
        {
            result = 2; // middle
        }
        return result;
    }

    private byte zoneOfPoint(int x, int y)
    {
        byte result = 0;
        // With both sizes 0 there are no key columns and the result stays 0. Example: width 240,
        // sideSize 60, centerWidth 40 gives left at or below 60, center from 100 to 140, and right
        // at or above 180. Both arguments must lie in the same column, and the columns are tested
        // right, left, then center.
        if(sideSize > 0 || centerWidth > 0)
        {
            int shortSide = sideSize;
            int centerStart = areaWidth / 2 - centerWidth / 2;
            int centerEnd = centerStart + centerWidth;
            int longSide = areaWidth - shortSide;
            if(x >= longSide && y >= longSide)
            {
                result = 3; // Right
            } else if(x <= shortSide && y <= shortSide)
            {
                result = 1; // left
            } else if(x >= centerStart && x <= centerEnd && y >= centerStart && y <= centerEnd)
            {
                result = 2; // Mid 
            }
        }
        return result;
    }

    private boolean isBelowThreshold(int x)
    {
        if(x < (flickThreshold))
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void pointerPressed(int x, int y)
    {
        int _x = x;
        int _y = y;
        // Negative coordinates become the -1 unset marker.
        if(_x < 0)
            _x = -1;
        if(_y < 0)
            _y = -1;
        pressX = _x;
        pressY = _y;
    }

    public final void pointerReleased(int x, int y)
    {
        int _x = x;
        int _y = y;
        // Release and drag both overwrite the end point, so getGesture sees the latest position.
        if(_x < 0)
            _x = -1;
        if(_y < 0)
            _y = -1;
        curX = _x;
        curY = _y;
    }

    public final void pointerDragged(int x, int y)
    {
        int _x = x;
        int _y = y;
        if(_x < 0)
            _x = -1;
        if(_y < 0)
            _y = -1;
        curX = _x;
        curY = _y;
    }

    public final void setTopBound(int value)
    {
        int sideBound = value;
        // Negative insets are clamped to 0.
        if(value < 0)
            sideBound = 0;
        topInset = sideBound;
    }

    public final void setBottomBound(int value)
    {
        int sideBound = value;
        if(value < 0)
            sideBound = 0;
        bottomInset = sideBound;
    }

    public final void setEdgeZones(int sideSize, int centerWidth)
    {
        int _sideSize = sideSize;
        int _centerWidth = centerWidth;
        // Each size is clamped to 0 on its own.
        if(sideSize < 0)
            _sideSize = 0;
        if(_centerWidth < 0)
            _centerWidth = 0;
        this.sideSize = _sideSize;
        this.centerWidth = _centerWidth;
    }

    public final void setFlickThreshold(int value)
    {
        flickThreshold = 4;
    }

    public final void updateSwipeLength(int screenWidth, int screenHeight)
    {
    	int swipeLengthPer = 15;
        if(screenHeight <= 0) {
            return;
        }
        
        // The swipe length is 15% of the middle band height. Example: height 320 with insets 20
        // and 40 gives 260 * 15 / 100 = 39 px. It uses the insets as currently set, and a
        // non-positive height keeps the old value.
        swipeLength = ((screenHeight-bottomInset-topInset) * swipeLengthPer)/100;
    }

    public final void setArea(int width, int height)
    {
        int _width = width;
        int _height = height;
        // Negative sizes are clamped to 0, and a zero side disables getGesture.
        if(_width < 0)
            _width = 0;
        if(_height < 0)
            _height = 0;
        areaWidth = _width;
        areaHeight = _height;
    }

    
    private int topInset;
    private int bottomInset;
    private int sideSize;
    private int centerWidth;
    private int flickThreshold;
    private int pressX;
    private int pressY;
    private int curX;
    private int curY;
    private int areaWidth;
    private int areaHeight;
    private int swipeLength;
}
