package racing;

/**
 * Проецирует дорогу и объекты трассы на экран.
 * Каждый вызов {@link #draw(int, short[]) draw()} пересчитывает искривление дороги,
 * точки сегментов и объектов и передает их количество в {@link RaceCanvas RaceCanvas}.
 */
public class RoadRenderer 
{
	short[] trackPoints;
	
	/** позиция камеры на трассе */
	int cameraPosition = 800;
	/** константа, определяющая период между элементами трассы */
    private final int segmentLength = 500;
    /** константа, определяющая количество видимых элементов трассы */    
    private final int visibleCells  = 8;	
	
	/** Базовая позиция точек дороги по X */
	private int[] baseX = new int[(visibleCells + 1) << 1];
	/** Базовая позиция точек дороги по Y */
	private int[] baseY = new int[baseX.length];
	/** Позиция точек дороги по X с учетом искривления */
	private int[] shiftedX = new int[baseX.length];
	/** значение искривления между точками */
	private int[] shifts = new int[visibleCells + 1];
	/** рисовать все сегменты дороги */
	private boolean showAllSegments = true;
	
	/** Координаты x каждого видимого сегмента дороги */
	private int[] polyCoords = new int[4 * (visibleCells + 2)];
	/** Координаты y каждого видимого сегмента дороги */
	private int[] polyY = new int[polyCoords.length];
    	
	/** длина трассы */
	private final int trackLength;
	/** количество видимых сегментов */
	final int segmentCount = visibleCells + 1;    	
	/** делитель для расчета искривления дороги */
	private final long curveScale = 5435817984L;
	/** экран, которому передаются точки */
	RaceCanvas renderer;
	/** координаты объектов для отрисовки */
	private int[] pointBuffer = new int[72];
	/** Внутренние параметры. Высота экрана */
	private int screenHeight;
	/** Внутренние параметры. Ширина экрана */
	private int screenWidth;
	/** Внутренние параметры. Смещение дороги по X */
	private int offsetX;
	/** Внутренние параметры. Смещение дороги по Y */
	private int offsetY;

	
	private int[] sideOffsets = new int[5];	
	
	public RoadRenderer( RaceCanvas arenderer, short[] trackPoints, int xShift, short[] items) 
	{
		this.trackPoints = trackPoints;
		renderer = arenderer;
		renderer.setMarkings(polyCoords, polyY);
		
        
        screenHeight = RaceCanvas.screenHeight;
        screenWidth = RaceCanvas.screenWidth;
        // offsetX is half the width, and offsetY is the height plus one sixth of it.
        offsetX = screenWidth * 300 / 600;
        offsetY = screenHeight - (screenHeight * -100 / 600);

		trackLength = RaceSession.SEG_WIDTH * trackPoints.length;
		initBase(xShift);
		
		renderer.setTrack(shiftedX, baseY);
		renderer.setMarkings(polyCoords, polyY);
		renderer.setSprites(pointBuffer);
	}

	/** toggle whether the entire track is drawn or just certain marked segments */
	public void setShowAll(boolean show) 
	{
		showAllSegments = show;
	}	
	
	/**
	 * Инициализирует базовые точки дороги
	 */
	private void initBase( int xShift ) 
	{
		// i fills one edge and inv its mirror slot, pairing 0 with 17 and 8 with 9. Model y runs
		// from -700 at i 0 to 0 at i 8.
		for (int i = 0; i <= visibleCells; ++i) 
		{
			int inv = ((visibleCells + 1) << 1) - i - 1;
			
            baseY[i] = (((visibleCells << 1) >> 1) - i) * -700 / ((visibleCells << 1) >> 1);
            baseX[i] = baseY[i] * ( -xShift / 2)/-700;
            
            baseY[inv] = (((visibleCells << 1) >> 1) - i) * -700 /((visibleCells << 1) >> 1);
            baseX[inv] = baseY[inv] * (xShift >> 1)/-700;   
		}
		
		for (int i = 0; i < baseX.length; ++i) 
		{
            baseX[i] = baseX[i] * screenWidth / 600 + offsetX;
            // The model is 600 units per screen. With height 320, model y -700 maps to screen row
            // 320 and 0 maps to row -53.
            baseY[i] = screenHeight - ( baseY[i] * screenHeight / 600 + offsetY);
		}
	}
	
	/**
	 * Высчитывает новые точки для текущего искривления дороги
	 */
	private void applyCurve( int xShift ) 
	{
		// long keeps xd squared times i squared, shifted by 16, from overflowing int. The shift
		// takes xShift's sign: xShift 10000 gives 58 pixels at i 8 and none at i 0.
		long xd = xShift;

		for (int i = visibleCells; i >= 0; --i) 
		{
			int shiftValue = (int) ((((((xd * xd * i * i) << 16) / curveScale) * 50) >> 16));
			if (xd < 0) shiftValue = -shiftValue;
			
			int inv = ((visibleCells + 1) << 1) - i - 1;			
			shiftedX[i] = baseX[i] + shiftValue;
			shiftedX[inv] = baseX[inv] + shiftValue;
			
			shifts[i] = shiftValue;
		}
	}
	
	private int buildSegments() 
	{
		int i = 0;
		int offset = 400 - ((cameraPosition - 100) % segmentLength);
		
		int j = 0;
		// j counts stored quads only, and a skipped stripe still advances offset. At most ten
		// quads are built, up to depth 3700.
		for (; offset < 3700 && j < (polyCoords.length / 4); offset += segmentLength)
		{			
			int index = j << 2;
		
			int height = trackLength / segmentLength;
			// A stripe is solid when its segment index is a multiple of height. A trackLength
			// below segmentLength makes height 0 and throws.
			boolean solid = (((cameraPosition + offset) / segmentLength) % height == 0);

			if (!solid && !showAllSegments)
				continue;
			
			int s1 = (offset > 0)? offset : 0;
			int s02 = (solid == false) ? 
                    ((offset-100 > 0)? (offset-100) : 0) : 
                     ((offset-30  > 0)? (offset-30) : 0);
			
			// Depths are clamped at 0 so divisors stay at least 300. Normal stripes are 100 deep
			// and solid ones 30. Model y runs from -700 at depth 0 to -52 at depth 3700.
			polyY[index++] = -210000 / (300 + s02);
			polyY[index++] = -210000 / (300 + s1);
			polyY[index++] = -210000 / (300 + s1);
			polyY[index] = -210000 / (300 + s02);

			int x01, x1, x2, x02;
			if (solid == false) 
			{
				x01 = -3000 / (300 + s02);
				x1 = -3000 / (300 + s1);
				x2 = 3000 / (300 + s1);
				x02 = 3000 / (300 + s02);
			} 
			else 
			{
				int obs = RaceSession.getMaxSpeed() >> 1;
				x01 = -obs * 300 / (300 + s02);
				x1 = -obs * 300 / (300 + s1);
				x2 = obs * 300 / (300 + s1);
				x02 = obs * 300 / (300 + s02);
			}

			index = j << 2;
			polyCoords[index++] = x01;
			polyCoords[index++] = x1;
			polyCoords[index++] = x2;
			polyCoords[index] = x02;
		
			++j;			
		}

		// curveOffset must read polyY in model units before that slot is converted to a screen
		// row.
		for (i = (j << 2) - 1; i >= 0; --i) 
		{
			polyCoords[i] = polyCoords[i] * screenWidth / 600 + offsetX;
			polyCoords[i] += curveOffset(polyY[i]);
			polyY[i] = screenHeight - ( polyY[i] * screenHeight / 600 + offsetY);
		}
		
		return j;
	}
	
	private int curveOffset( int ypos ) 
	{
	    // ypos is expected in -700..0. The result is interpolated in 1/256 steps: ypos -700*cell/8
	    // returns shifts[8-cell], and the next boundary returns shifts[7-cell].
	    int cell = (visibleCells * ypos / -700);
	    
		if (cell >= visibleCells)  cell = visibleCells - 1;
		else if (cell < 0) cell = 0;
		return (((shifts[visibleCells - (cell + 1)] - shifts[visibleCells - cell]) * (((ypos << 16) - (-700 * cell << 13)) / (-700 << 5))) >> 8) + shifts[visibleCells - cell];		
	}
	/**
	 * Пересчитывает искривление дороги и все объекты
	 * @param map Коллекция элементов дороги
	 * @param tilt Кривизна дороги
	 */
	public void draw(int tilt, short[] map ) 
	{
		// Must run first, because buildSegments and buildPoints read shifts through curveOffset.
		applyCurve(tilt);
		
		int pCount = buildSegments();
		int iCount = buildPoints(map);
        
		renderer.setCounts(iCount, pCount);		
	}

	/**
	 * Рассчитывает экранные точки объектов трассы.
	 */
	protected int buildPoints( short[] map ) 
	{
		// Each item is four shorts: track position, lateral x, a value adding 6 per unit to the
		// third output, and one not read here. Positions should ascend, and at least one item is
		// required.
		int mapsize = map.length/4;
		int itemIndex = 0;
		
		// first point to process
		itemIndex = 0;		
		// Starts at the first item at or ahead of the camera, wrapping to item 0. Projection stops
		// at depth 3700, after 24 items, or after one full lap.
		while( itemIndex < mapsize && map[itemIndex*4] < cameraPosition )
			itemIndex++;
		if( itemIndex >= mapsize )
			itemIndex = 0;
		
		// project the items
		int iDelta = map[itemIndex*4] - cameraPosition;
		if (iDelta < 0) iDelta += trackLength;
		
		int iCount = 0;	//  items count
		int j = itemIndex;
		int bufferIndex = 0;
		
		while (iDelta < 3700) 
		{
			bufferIndex = iCount*3;
			
			int r =-210000 / (iDelta + 300);
			int y1 = (r * screenHeight << 8) / 600 >> 8;
			
			int x11 = (300 * map[j*4 + 1] / (iDelta + 300) * screenWidth << 8) / 600 >> 8;
			
			int x2 = x11 + offsetX + curveOffset(r);
			int h = 5 - (5 * r / -700);

			if (iCount >= pointBuffer.length / 3) break;
			pointBuffer[bufferIndex]   = x2;
			pointBuffer[++bufferIndex] = screenHeight - (y1 + offsetY);
			pointBuffer[++bufferIndex] = h + 6 * map[j*4 + 2];
			
			++iCount;

			j = (j+1) % mapsize;
			if( j == itemIndex )
			{
				j = (j+mapsize-1) % mapsize;
				break;
			}
			
			iDelta = map[j*4] - cameraPosition;
			
			if (iDelta < 0)  iDelta += trackLength;
		}
		
		return iCount;
	}
	
	public void setPosition( int position )
	{
		// The camera sits 75 units behind the given position. A negative result wraps once by
		// trackLength.
		cameraPosition = position - 75;
		if( cameraPosition < 0 )
		{
			cameraPosition += trackLength;
		}		
	}
}
